package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading and
 * expanding of static playlist data in a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action and broadcast name. getPrefix() returns it so receivers can build
	 * matching intent filters.
	 */
	private static final String PREFIX = "com.nordeto.gdragonmusicofalbum.Audio472455.PlaylistManager.";

	/**
	 * SharedPreferences file holding the status under the key "STATUS". getStatus() reads it
	 * without needing a service instance.
	 */
	private static final String PREFS_NAME = "com.nordeto.gdragonmusicofalbum.Audio472455.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extras use a namespace without the "Audio472455." part
	private static final String EXTRA_PREFIX = "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist() reuses the loader field, so a load is marked cancelled only when no save
		// is under way.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * See docs for Service.onStartCommand().
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect even
		// while the worker is busy. cancelRequested is never cleared here, so later LOAD and
		// EXPAND intents handled by this instance end as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
	 * Creates an intent for loading the playlist regardless of the cache age.
	 * @param context context to use
	 * @param filename name of the locally saved file cache
	 *              
	 * @return an intent to load the playlist
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist(), which applies only to a positive
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	/**
	 * Loads the static playlist data.
	 * 
	 * @param filename name of the locally saved file cache
	 * @param maxAgeMillisecs maximum age in milliseconds (86400000 = 1 day)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null on cancel, failure, stale cache or I/O error. On cancel the status is
		// left as LOADING.
		Playlist playlist = null;

		// Create a new PlaylistLoader for processing the input stream
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus exceptionStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before loading, so time spent parsing is not counted in the age.
				final long fromTime = System.currentTimeMillis();
				// Get the InputStream and parse the playlist
				loader.load(this, filename);

				// Return null if canceled or failed
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
					
				// Estimated local cache age
				final long ageMillisecs = (fromTime - loader.timestamp);
			
				// With the one-day default of 86400000, a cache stamped 90000000 ms ago is stale.
				// A negative age means the stamp lies after fromTime.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				// Too old or generated in the future (!?!) to use
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				// Success
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
					
			} catch (FileNotFoundException e) {
				// A missing cache file is an expected case, so it is reported as NOT_FOUND without
				// a stack trace.
				exceptionStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				exceptionStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN marks "no exception caught"; any other value is persisted.
			if (exceptionStatus != PlaylistStatus.UNKNOWN) {
				setStatus(exceptionStatus);
			}
		}
		return playlist;
	}

	/**
	 * Handles intents for loading, expanding, canceling, or saving the
	 * current playlist.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. createLoadIntent()
				// always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// Load static playlist data
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if canceled
					if ((!cancelRequested && 
							(loader == null || !loader.isCancelled())) &&
							(expander == null || !expander.isCancelled())) {
						// Reached only when nothing was cancelled. A null playlist means stale,
						// missing or failed, and EXTRA_STATUS carries which.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Return the status
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								// Broadcast success to registered receivers
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist() see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
					} else {
						// Any playlist loadPlaylist() returned is dropped here, although
						// AudioService was already notified of it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever an earlier LOAD or setCurrentPlaylist() left. If that is null,
				// this ends in ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// Every resource extra must be set: an id of 0 makes getStringArray() throw
					// Resources.NotFoundException, which nothing here catches.
					final int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(
							EXTRA_TYPES_RES_ID, 0);
					// A null filename is not caught by the empty check. savePlaylist() then
					// rejects it with ERROR_SAVING.
					String saveFilename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Do not save if output filename is empty
					boolean saveAfter = !"".equals(saveFilename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (!cancelRequested) {
						final Resources resources = getResources();
						if (resources != null) {
							// Expand the loaded playlist data
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander != null) {
								final String [] files =
										resources.getStringArray(filesId);
								final String [] titles =
										resources.getStringArray(titlesId);
								final String [] descriptions =
										resources.getStringArray(descriptionsId);
								final String [] types =
										resources.getStringArray(typesId);
								// The expander is constructed from id and name only, so the
								// remaining metadata is copied across.
								expander.baseUrl =
										playlist.baseUrl;
								expander.version = playlist.version;
								expander.language = playlist.language;
								expander.created = playlist.created;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, types).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Checked after expanding, so a cancel that arrives mid-expansion overrides a
					// built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast success
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread, so the status passes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING before the next intent is handled.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
    
	/**
	 * Broadcasts an error message with status, filename, and playlist ID.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Reads the status field, so callers set the status first. Filename and id are added only
		// when non-null.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Saves the given playlist to a local file cache.
	 * Updates and broadcasts a status messages.
	 * 
	 * @param playlist   playlist to save
	 * @param filename   File cache name
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy() sees SAVING and leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only when save() threw an IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Changes and persists the playlist manager service status.
	 * Broadcasting is handled elsewhere.
	 * 
	 * @param newStatus status to set
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit() writes synchronously, so getStatus() from another component sees the new value
		// at once. It runs on the worker thread.
		status = newStatus;
		final SharedPreferences prefs =
			this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Retrieves the persisted playlist manager service status.
	 * This may be called from outside the service classes statically.
	 * 
	 * @param contextWrapper     context
	 * 
	 * @return the status, which may be PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf() throws IllegalArgumentException if the stored name no longer matches a
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus =
				PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Prefix of the action and broadcast names.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Determines if the playlist manager is currently loading or expanding
	 * static playlist data.
	 * 
	 * @param contextWrapper     context
	 * 
	 * @return true if it is working on it
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the playlist manager is currently expanding static playlist data.
	 * 
	 * @param contextWrapper     context
	 * 
	 * @return true if it is working on it
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist manager is currently saving/expanding playlist data.
	 * 
	 * @param contextWrapper     context
	 * 
	 * @return true if it is working on it
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
}
