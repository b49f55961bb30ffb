/*
 * Measures AspectRatioImageView under different measure specs and aspectBehavior flags, using a
 * ShapeDrawable whose intrinsic size sets the image ratio. The cases are height from width in the
 * album layout, width from height with padding, and both flags fitting the image into a box. The
 * last case uses a reference ancestor whose width, scaled by widthRatio, sets the width used to
 * derive the height.
 */
package com.nordeto.gdragonmusicofalbum;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	/**
	 * Flags are given as the attribute's text, joined with | as in XML.
	 */
	private static Robolectric.AttributeSetBuilder behavior(String flags) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectBehavior, flags);
	}

	/** A view with the given attributes, showing a width x height drawable. */
	private static AspectRatioImageView view(Robolectric.AttributeSetBuilder attributes, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(Host.app(), attributes.build());
		// A ShapeDrawable has no intrinsic size until one is set, so width and height here are the
		// only ratio the view sees.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void albumArtTakesItsHeightFromTheScreenWidth() {
		View album = LayoutInflater.from(Host.app()).inflate(R.layout.album, null);
		// The height spec is a loose upper bound, so the ratio rather than the spec decides the
		// height.
		album.measure(exactly(480), atMost(2000));
		AspectRatioImageView art = (AspectRatioImageView) album.findViewById(R.id.album_art);
		int width = art.getDrawable().getIntrinsicWidth();
		int height = art.getDrawable().getIntrinsicHeight();
		assertEquals(480, art.getMeasuredWidth());
		// The expected height is the width scaled by the art's own ratio: a 640x480 drawable gives
		// 480 * 480 / 640 = 360.
		assertEquals(Math.round(480f * height / width), art.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		AspectRatioImageView view = view(behavior("widthFromHeight"), 400, 200);
		view.setPadding(5, 0, 5, 0);
		view.measure(atMost(1000), exactly(100));
		// Padding sits outside the ratio. A height of 100 gives 100 * 400 / 200 = 200 of content
		// width, plus 5 + 5 of padding = 210.
		assertEquals(210, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void bothFlagsFitTheBox() {
		AspectRatioImageView view = view(behavior("heightFromWidth|widthFromHeight"), 100, 100);
		view.measure(exactly(300), exactly(200));
		// With both flags the image fits the box. In a 300x200 box a 1:1 image is limited by the
		// 200 height, so it measures 200x200.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());

		// in a scrolling list the height is unspecified, so the width alone sets the size
		view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorLimitsTheWidth() {
		// The reference id is given as a resource reference string, and widthRatio 0.5 scales the
		// reference's width.
		AspectRatioImageView view = view(behavior("heightFromWidth")
				.addAttribute(R.attr.referenceView, "@com.nordeto.gdragonmusicofalbum:id/tracks")
				.addAttribute(R.attr.widthRatio, "0.5"), 400, 200);
		// The reference is never measured here; only its 400-wide layout params carry a width.
		FrameLayout reference = new FrameLayout(Host.app());
		reference.setId(R.id.tracks);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		FrameLayout parent = new FrameLayout(Host.app());
		reference.addView(parent);
		parent.addView(view);
		view.measure(exactly(1000), atMost(1000));
		// 400 * 0.5 = 200 wide, so 100 high for a 2:1 image; the width spec passes through.
		assertEquals(100, view.getMeasuredHeight());
		assertEquals(1000, view.getMeasuredWidth());
	}
}
