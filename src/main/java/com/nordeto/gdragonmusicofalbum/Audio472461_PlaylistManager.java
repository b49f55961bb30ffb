package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 * 
 * The intent extra FILENAME has a String value:
 * - ACTION_SAVE: The playlist's filename to save the current playlist to. 
 * - ACTION_LOAD: The playlist's filename to load.
 * - ACTION_EXPAND: The filename to save the expanded playlist to, if
 *   SAVE_AFTER_EXPANDING is set.
 * 
 * The current status is kept in shared preferences.
 */
public class Audio472461_PlaylistManager extends IntentService {

	// IntentService implementation spec.

	/** Prefix of all actions handled and broadcast by this service */
	private static final String actionPrefix = "com.nordeto.gdragonmusicofalbum.Audio472461.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// IntentService filename parameter.

	/** The IntentService's filename key */
	public static final String FILENAME = "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The IntentService's resource parameters, all are resource ids of string
	 * arrays holding one playlist component (for example, files).
	 */
	public static final String TITLES_RES_ID =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String FILES_RES_ID =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String TRACK_TYPES_RES_ID =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// IntentService activity broadcast intent spec.

	/**
	 * The IntentService ACTION_PLAYLIST_LOADED action; broadcast when the
	 * playlist has been loaded successfully.
	 */
	public static final String ACTION_PLAYLIST_LOADED = actionPrefix
		+ "broadcast.PLAYLIST_LOADED";

	/**
	 * The IntentService ACTION_ERROR action; broadcast when loading,
	 * expanding or saving fails or is cancelled.
	 */
	public static final String ACTION_ERROR = actionPrefix
		+ "broadcast.ERROR";
	public static final String STATUS =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID =
		"com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";

	// IntentService playlist saved broadcast intent spec.
	/**
	 * The IntentService ACTION_PLAYLIST_SAVED action; broadcast when the
	 * playlist has been saved successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED = actionPrefix
		+ "broadcast.PLAYLIST_SAVED";

	/**
	 * The IntentService ACTION_PLAYLIST_EXPANDED action; broadcast when the
	 * playlist has been expanded successfully.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = actionPrefix
		+ "broadcast.PLAYLIST_EXPANDED";

	// IntentService activity broadcast intent spec.
	/**
	 * The IntentService ACTION_PLAYLIST_NOT_LOADED action; broadcast when no
	 * playlist could be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix
		+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The IntentService's name.
	 */
	private static final String IntentServiceName = Audio472461_PlaylistManager.class
		.getSimpleName();

	// Playlist loader and expander.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The loader, expander and cancelled flag are written on the main thread by onStartCommand and
	 * onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	//
	// Playlist.
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472461_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(IntentServiceName);
	}

	// Intent factories.
	/**
	 * Create a startService intent for the load action with a max allowed age
	 * of 0, which disables the age check.
	 * 
	 * @param filename
	 *                the playlist's filename to load
	 */
	 static Intent createLoadIntent(Context context, String filename) {
		Intent startIntent = new Intent(ACTION_LOAD, null, context,
			Audio472461_PlaylistManager.class);
		startIntent.putExtra(FILENAME, filename);
		// This must be a long: getLongExtra returns its default for an extra stored as an int,
		// which would turn this 0 into the one-day limit.
		startIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	// Load the specified playlist file; returns null if it is missing, stale,
	// unreadable or the load was cancelled.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) {
			return null;
		}

		Playlist playlist = null;

		try {
			// Set the fresh cut-off time.
			long timeAtStart = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Cancelled or failed.
				return playlist;
			}
			// Age is measured from the moment before loading began, so slow reads do not count
			// against the playlist. For example, with a one-day limit of 86,400,000 ms, a
			// timestamp 25 hours old gives an age of 90,000,000 ms and the result is STALE.
			long age = timeAtStart - playlistLoader.timestamp;

			// A limit of 0 or less disables the age check. A timestamp in the future (negative
			// age) counts as stale.
			if (maxAgeMilliSecs > 0) {
				if (age < 0 || age > maxAgeMilliSecs) {
					// Playlist is too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// The playlist is fresh enough to use.
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// Playlist not found.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Playlist could not be read.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Read the status from shared preferences.
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.nordeto.gdragonmusicofalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
		// Without a stored value, UNKNOWN is returned.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Allow the service to set the current playlist, for example after
	 * expansion.
	 * 
	 * @param value
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader also performs saves, which is why onDestroy leaves it alone while the status
		// is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Let the activity know the playlist has been saved.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Save the status to shared preferences.
	 * 
	 * @param value
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(
			"com.nordeto.gdragonmusicofalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored by enum name, and readStatus parses it with valueOf.
				// Renaming a constant makes an older stored value throw IllegalArgumentException.
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param ctx
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio472461_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * @param ctx
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio472461_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * @param ctx
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio472461_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Called when the service is creating.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the IntentService is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Get the filename of the playlist to load from the intent
				// parameters
				final String filename = intent.getStringExtra(FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
					MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist data held within the filename
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// A cancel that arrives during loading discards even a successfully loaded
				// playlist.
				if ((cancelled)
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// Let the activity know the playlist has been loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(
								Audio472461_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(
							PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Let the activity know the playlist has not been loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent
						.setAction(
							Audio472461_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS, status
						.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					// The id is taken up front so that error broadcasts after expansion can still
					// name the playlist.
					String currentPlaylistId = currentPlaylist.id;
					// All four ids are required. 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
						FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
							false);
					// A cancel that arrives before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources
									.getStringArray(filesResId);
								String[] titles = resources
									.getStringArray(titlesResId);
								String[] descriptions = resources
									.getStringArray(descriptionsResId);
								String[] trackTypes = resources
									.getStringArray(trackTypesResId);
								// Copy the playlist's settings to the expander.
								playlistExpander.type = currentPlaylist.type;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.artwork = currentPlaylist.artwork;
								expandedPlaylist = playlistExpander
									.expand(files, titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// onStartCommand may cancel the expander while expand or build is running.
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						// Cancelled. Don't broadcast, just send an
						// error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Let the activity know the playlist has been
							// expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(
									Audio472461_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is made current before the broadcast, so
							// receivers read the new playlist.
							Audio472461_PlaylistManager
								.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Save the expanded playlist under the given
							// filename.
							savePlaylist(expandedPlaylist, filename);
							// After a save, the final status is SAVED or ERROR_SAVING, and
							// savePlaylist sends its own broadcast.
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio472461_PlaylistManager.getCurrentPlaylist(), intent
					.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here, not in onHandleIntent, because onHandleIntent runs one
				// request at a time on the worker thread, so a queued cancel would only be seen
				// after the running load or expand had finished. Setting the flags here reaches
				// the work that is running now.
				cancelled = true;
				// Cancel the loader.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel the expander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Without a start id, stopSelf stops the service even if intents are still queued.
				// onDestroy then cancels again.
				stopSelf();
			}
		}
		// The cancel intent is still queued by IntentService, and it reaches onHandleIntent as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
