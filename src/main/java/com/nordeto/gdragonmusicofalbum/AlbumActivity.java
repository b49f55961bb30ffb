package com.nordeto.gdragonmusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the album art above the album's tracks, the playlist that
 * the screen's own PlaylistManager loads (or else expands from the album's arrays and saves), and
 * the track-info lookup behind a tap, with dialog 3 (progress) and dialog 2 (the info).
 */
abstract class AlbumActivity extends Activity {
	private static final String EXTRA_PREFIX = "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.";

	private final Class<?> manager;
	private final String prefix;
	private final int[] arrays;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> adapter;
	/** What dialog 2 shows. */
	private String info = "";

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expand();
			} else {
				refreshList();
			}
		}
	};

	/**
	 * @param manager the screen's PlaylistManager
	 * @param prefix its action prefix
	 * @param files, titles, descriptions, types the album's string arrays
	 */
	AlbumActivity(Class<?> manager, String prefix, int files, int titles, int descriptions, int types) {
		this.manager = manager;
		this.prefix = prefix;
		this.arrays = new int[] {files, titles, descriptions, types};
	}

	abstract Intent createLoadIntent(String filename);

	/** Whether the manager still loads or expands. */
	abstract boolean isLoading();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** The screen's own listener for a lookup of the track. */
	abstract TrackInfoTask.ResultListener createListener(AudioItem item);

	/** The album's saved playlist file. */
	String getFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioItem item = tracks.get(position);
				showDialog(3);
				new TrackInfoTask(item, createListener(item)).execute();
			}
		});
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(createLoadIntent(getFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (isLoading()) {
			startService(new Intent(prefix + "action.CANCEL", null, this, manager));
		}
		super.onDestroy();
	}

	/** Sets the album as a template playlist and has the manager expand it from the arrays. */
	private void expand() {
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		Intent intent = new Intent(prefix + "action.EXPAND", null, this, manager);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getFilename());
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Lists the tracks of the current playlist. */
	void refreshList() {
		tracks.clear();
		adapter.clear();
		Playlist playlist = getCurrentPlaylist();
		if (playlist != null) {
			for (AudioItem track : playlist.tracks) {
				tracks.add(track);
				adapter.add(track.title);
			}
		}
	}

	/** Puts the given fields, those that are set, into dialog 2, which is built anew on its next show. */
	void showInfo(String... fields) {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			if ((field != null) && (field.length() > 0)) {
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		info = text.toString();
		removeDialog(2);
	}

	/**
	 * Takes a lookup's result: none runs error, one without tags runs withoutTags, and one with
	 * tags goes to withTags.
	 */
	void onTrackInfo(TrackInfo trackInfo, InfoCallback withTags, Runnable withoutTags, Runnable error) {
		if (trackInfo == null) {
			error.run();
		} else if (trackInfo.meta == null) {
			withoutTags.run();
		} else {
			withTags.onTrackMeta(trackInfo.meta);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(info)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
