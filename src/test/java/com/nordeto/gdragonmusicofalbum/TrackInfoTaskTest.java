/*
 * Robolectric tests that open a saved Audio471013 screen titled "Plain" on a given file path and
 * tap its first track. An empty temp file gives an info dialog showing the title alone; a missing
 * file or an HTML file gives the "unable to get track info" toast, no dialog, and a status message
 * naming the problem.
 */
package com.nordeto.gdragonmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.reset();
	}

	private static Audio471013 launch(String path) throws Exception {
		return (Audio471013) AlbumScreenTest.launchSaved("Audio471013", "Plain", path).get();
	}

	/** Taps the first track and waits for the toast that no info was found. */
	private static void tapForToast(Audio471013 screen) {
		AlbumScreenTest.tracks(screen).performItemClick(null, 0, 0);
		// Polls until a toast exists, so the assertion below does not read null before the result
		// arrives.
		Host.run(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.infoDialogRequested);
	}

	@Test
	public void aTrackWithoutTagsShowsItsTitleAlone() throws Exception {
		Audio471013 screen = launch(folder.newFile("plain.mp3").getPath());
		assertEquals("Plain", AlbumScreenTest.tapForInfo(screen, 0));
		assertTrue(screen.infoDialogRequested);
	}

	@Test
	public void aMissingFileShowsTheToastAndKeepsTheMessage() throws Exception {
		// The File is never created, so the path names a file that does not exist.
		Audio471013 screen = launch(new File(folder.getRoot(), "missing.mp3").getPath());
		tapForToast(screen);
		assertTrue(screen.statusMessage, screen.statusMessage.contains("missing.mp3"));
	}

	@Test
	public void aWebPageIsNoTrack() throws Exception {
		// The file is empty, so "text/html" in the message can only come from its name.
		Audio471013 screen = launch(folder.newFile("page.html").getPath());
		tapForToast(screen);
		assertTrue(screen.statusMessage, screen.statusMessage.contains("text/html"));
	}
}
