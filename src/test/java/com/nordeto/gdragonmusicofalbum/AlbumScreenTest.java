/*
 * Runs each of the six album screens, launched as the launcher would, through three checks. A
 * first launch lists three tracks expanded from its resources and writes a playlist file named
 * after the screen. A saved playlist file is listed instead, and tapping a track shows its tags in
 * an alert dialog. Leaving while a load runs sends the manager's CANCEL action. The static helpers
 * launchSaved, tracks and tapForInfo take the screen name or activity and need no test instance.
 */
package com.nordeto.gdragonmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
	/**
	 * "{0}" labels each parameterised run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each entry is a screen's simple class name. Host.launch matches it against the end of
		// the launcher activity names, and the tests build preference, playlist file and action
		// names from it.
		return Arrays.asList(new Object[][] {{"Audio471013"}, {"Audio472452"}, {"Audio472455"},
				{"Audio472457"}, {"Audio472459"}, {"Audio472461"}});
	}

	/**
	 * A fresh folder per test holds the empty audio files whose paths the saved playlist points
	 * at.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final String screen;

	public AlbumScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		// Drops the services, started intents and LocalBroadcastManager singleton left by the
		// previous run, so started-service checks see only this test's intents.
		Host.reset();
	}

	/** Saves the album's playlist with a track for each title and path, then launches the screen. */
	static ActivityController<? extends Activity> launchSaved(String screen, String... titlesAndPaths)
			throws Exception {
		// The id is the screen name and the title is "Saved". The file name below, screen +
		// ".playlist", is the one a launch finds, so the screen lists this playlist instead of
		// expanding its arrays.
		Playlist playlist = new Playlist(screen, "Saved");
		// Arguments alternate title and path: for ("A", "/x", "B", "/y"), i takes 0 and 2, giving
		// two tracks. An odd count throws ArrayIndexOutOfBoundsException at the last title.
		for (int i = 0; i < titlesAndPaths.length; i += 2) {
			AudioItem track = new AudioItem();
			track.title = titlesAndPaths[i];
			track.path = titlesAndPaths[i + 1];
			playlist.tracks.add(track);
		}
		new Playlist.PlaylistLoader(playlist).save(Host.app(), screen + ".playlist");
		ActivityController<? extends Activity> controller = Host.launch(screen);
		// Runs the started LOAD service and the main looper, so the list is filled before the
		// controller is returned.
		Host.run();
		return controller;
	}

	static ListView tracks(Activity activity) {
		return (ListView) activity.findViewById(R.id.tracks);
	}

	/** Taps the track at position and waits for dialog 2. */
	static String tapForInfo(Activity activity, int position) {
		// No row view is passed, and the position doubles as the row id.
		tracks(activity).performItemClick(null, position, position);
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; only a showing plain
		// alert counts as the info dialog.
		Host.run(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return (dialog instanceof AlertDialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		// The shadow's message is the text set on the dialog, the tags as shown.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void listsTheAlbumExpandedFromItsArraysAndSavesIt() throws Exception {
		Activity activity = Host.launch(screen).get();
		Host.run();
		// The title is "Album " plus the screen name without its five-letter "Audio" prefix:
		// substring(5) of Audio471013 is 471013.
		assertEquals("Album " + screen.substring(5), activity.getTitle());
		// Three entries come from the screen's resource arrays, and the first title is "Track 1".
		assertEquals(3, tracks(activity).getCount());
		assertEquals("Track 1", tracks(activity).getItemAtPosition(0));
		// The expanded playlist is saved to files/<screen>.playlist on first launch.
		assertTrue(new File(Host.app().getFilesDir(), screen + ".playlist").exists());
	}

	@Test
	public void listsTheSavedPlaylistAndShowsTheTagsOfATappedTrack() throws Exception {
		String path = folder.newFile("my tagged song.mp3").getPath();
		// The shadow retriever returns these tags for this exact path; the second file gets only
		// an artist.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		String second = folder.newFile("second.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Next Artist");
		Activity activity = launchSaved(screen, "Saved song", path, "Second", second).get();
		assertEquals(2, tracks(activity).getCount());
		assertEquals("Saved song", tracks(activity).getItemAtPosition(0));
		String info = tapForInfo(activity, 0);
		assertTrue(info, info.contains("The Artist") && info.contains("The Album"));
		// The first dialog is dismissed so the wait in tapForInfo does not end at once on a dialog
		// that is still showing.
		ShadowDialog.getLatestDialog().dismiss();
		// Dialog 2 is built again from the second track's info.
		info = tapForInfo(activity, 1);
		assertTrue(info, info.contains("Next Artist") && !info.contains("The Artist"));
	}

	@Test
	public void leavingWhileTheManagerLoadsSendsCancel() throws Exception {
		ActivityController<? extends Activity> controller = Host.launch(screen);
		String manager = "com.nordeto.gdragonmusicofalbum." + screen + ".PlaylistManager";
		// Launching the screen starts its manager with the LOAD action, whose name is the manager
		// name plus ".action.LOAD".
		assertEquals(manager + ".action.LOAD", shadowOf(Host.app()).getNextStartedService().getAction());
		// The status that the manager keeps while it reads.
		Host.app().getSharedPreferences(manager, 0).edit().putString("STATUS", "LOADING").commit();
		// The screen is torn down while the stored STATUS is LOADING, and the next started service
		// must carry CANCEL.
		controller.pause().stop().destroy();
		assertEquals(manager + ".action.CANCEL", shadowOf(Host.app()).getNextStartedService().getAction());
	}
}
