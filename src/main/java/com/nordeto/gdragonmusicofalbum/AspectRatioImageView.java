package com.nordeto.gdragonmusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that maintains its bitmap's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /** whether to fill the height based on the image's aspect ratio and current width */
    private final boolean heightFromWidth;
    /** whether to fill the width based on the image's aspect ratio and current height */
    private final boolean widthFromHeight;
    /** view ID of reference view for determining width/height (e.g., parent/ancestor view) */
    private final int referenceViewId;
    /** relative multiplier for reference view width */
    private final double widthRatio;
    /** relative multiplier for reference view height */
    private final double heightRatio;

    /**
     * Inflation constructor; delegates with no default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Attributes come from the AspectRatioImageView styleable with defStyle as the default
        // style attribute; the array is recycled once all four values are read.
        TypedArray attributeValues = context.obtainStyledAttributes(attrs,
                                                    R.styleable.AspectRatioImageView,
                                                    defStyle, 0);
        heightFromWidth = (attributeValues.getInt(R.styleable.AspectRatioImageView_aspectBehavior, 0) & 0x01) == 1;
        // Bit 0x01 of the flags turns on height-from-width and bit 0x02 width-from-height; with
        // both set the image is fitted inside the available box.
        widthFromHeight = (attributeValues.getInt(R.styleable.AspectRatioImageView_aspectBehavior, 0) & 0x02) == 2;
        // View.NO_ID means no reference view, and the ancestor lookup in onMeasure is then skipped.
        referenceViewId = attributeValues.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0; when both are 1.0 the reference view is ignored even if an
        // ID is set.
        widthRatio = attributeValues.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributeValues.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributeValues.recycle();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingLR = getPaddingLeft() + getPaddingRight();
        final int paddingTB = getPaddingTop() + getPaddingBottom();

        // Content size left for the image after padding. It can be 0 for an UNSPECIFIED spec, or
        // negative when padding exceeds the spec size.
        double specWidth = widthSpecSize - paddingLR;
        double specHeight = heightSpecSize - paddingTB;

        // Get reference view for width/height (if applicable):
        if ((referenceViewId != View.NO_ID) && !((widthRatio == 1.0) && (heightRatio == 1.0))) {
            // Only ancestors are searched. The first one whose ID matches ends the search, even if
            // it has no layout params.
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == referenceViewId) {
                    // Get specified/measured width/height properties of referenced view:
                    ViewGroup.LayoutParams refViewLParams = parentView.getLayoutParams();
                    if (refViewLParams == null) {
                        break;
                    }
                    // A positive layout width is a fixed pixel size and takes priority.
                    // MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to the last measured
                    // width. Example: width 400, widthRatio 0.5, padding 20 gives refWidth 180.
                    double refWidth = (refViewLParams.width > 0 ? refViewLParams.width : parentView.getMeasuredWidth()) * widthRatio
                                      - paddingLR;
                    double refHeight = (refViewLParams.height > 0 ? (refViewLParams.height * heightRatio) : (parentView.getMeasuredHeight() * heightRatio))
                                      - paddingTB;
                    // The reference can only shrink the available size, never enlarge it. A
                    // non-positive result, such as an unmeasured reference, is ignored.
                    if ((refWidth > 0) && (specWidth > refWidth)) {
                        specWidth = refWidth;
                    }
                   if ((refHeight > 0) && (specHeight > refHeight)) {
                       specHeight = refHeight;
                   }
                   break;
               }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {

            // With both flags the smaller scale factor is used, so both limits hold. Example: a
            // 300x200 box and a 100x100 drawable give factors 3 and 2, so 200x200 plus padding.
            if ((heightFromWidth) && (widthFromHeight)) {
            	// Get and resize based on smallest scale ratio for height or width:
                double dWidth =  d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size, such as colors reporting -1, give no aspect
                // ratio, so normal measuring applies.
                if ((dWidth <= 0) || (dHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                double widthScale = specWidth / dWidth;
                double heightScale = specHeight / dHeight;

                // An UNSPECIFIED side, as in a scrolling list, sets no limit: the other side's
                // factor alone is used.
                double ratio = (widthMode == MeasureSpec.UNSPECIFIED) ? Math.abs(heightScale)
                        : (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(widthScale)
                        : (Math.min(Math.abs(widthScale), Math.abs(heightScale)));

                // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                // back because the spec sizes above exclude it.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(((int) (dWidth * ratio + 0.5) + paddingLR), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(((int) (dHeight * ratio + 0.5) + paddingTB), MeasureSpec.EXACTLY));
            }
            else if (heightFromWidth) {
                // Get and resize based on aspect ratio and view width:
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec passes through unchanged, and the height is forced EXACTLY to
                    // specWidth * height / width, rounded, plus padding. Example: specWidth 300
                    // and a 400x200 drawable give 150 + paddingTB.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(((int) (0.5 + (specWidth * intrinsicHeight) / intrinsicWidth) + paddingTB), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthFromHeight) {
                // Get and resize based on aspect ratio and view height:
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the branch above. Example: specHeight 200 and a 400x200 drawable
                    // give width 400 + paddingLR.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int) (0.5 + (specHeight * intrinsicWidth) / intrinsicHeight) + paddingLR), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Default measurement:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
