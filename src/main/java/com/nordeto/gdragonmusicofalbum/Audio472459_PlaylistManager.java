package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing and asynchronously loading
 * external media playlist files and expanding them with track information
 * read from resource arrays, then broadcasting intents to notify registered
 * receivers when the playlists have been loaded and expanded and providing
 * static access functions to read the current playlist and status of the loading
 * and expanding of playlists.
 * 
 */
public class Audio472459_PlaylistManager extends IntentService {
	
	/** Flag for whether the loading or expanding has been cancelled. */
	private volatile boolean cancelled;
	/** Instance of PlaylistLoader for loading and saving external playlists. */
	private volatile Playlist.PlaylistLoader loader;
	/** Instance of PlaylistExpander for expanding the current playlist. */
	private volatile Playlist.PlaylistExpander expander;
	/** Local broadcast manager for sending notification broadcast intents. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /** The currently active playlist. */
    private static Playlist currentPlaylist;
    /** Flag for the status of the current operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Intent actions and extra keys/tags
	private static final String ACTION_LOAD 			= "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND 		= "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 			= "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 		= "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME 		= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS 		= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MS 	= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 			= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 			= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID 	= "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	// Status preferences and broadcast intents
	private static final String PREF_FILE = "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager";
	private static final String NAME_PLAYLIST_STATUS = "STATUS";
	private static final String BROADCAST_ERROR 			= getPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED 		= getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED 		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Creates a new Intent with ACTION_LOAD and the specified external
	 * playlist filename for starting this service.
	 * 
	 * @param fileName the external playlist file to load.
	 * @return the new Intent with details of the external playlist file
	 * specified for loading.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		// A max age of 0 switches off the age check in loadPlaylist, so intents from this builder
		// load the file however old it is. The 24-hour default in onHandleIntent applies only when
		// the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and leaves
	 * the reason in status. The caller reads status for the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	try {
        		long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed read returns null without an exception. A cancel leaves
				// status at LOADING, and a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86400000 ms and a timestamp 25 hours old, the age
					// is 90000000 ms, which exceeds the limit and gives STALE.
					if (maxAgeMilliseconds > 0) {
						// Age check
						long ageMilliseconds = nowMilliseconds - loader.timestamp;
						// A negative age means the timestamp is later than now, and that is also
						// treated as stale.
						if (ageMilliseconds < 0 
								|| ageMilliseconds > maxAgeMilliseconds) {
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.createPlaylist(this);
					// FRESH is set only after the playlist has been built from the loader.
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status of the Service to determine the results of loading or expanding
	 * the external playlist.
	 * 
	 * @param context the application context to use to get the playlist status from the
	 * SharedPreferences.
	 * @return the playlist status, which will be PlaylistStatus.UNKNOWN
	 * if it was not possible to read the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(NAME_PLAYLIST_STATUS)) {
				// Reads back the enum name written by setStatus, so every stored value must be a
				// PlaylistStatus name for valueOf to succeed.
				status = PlaylistStatus.valueOf(sp.getString(NAME_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * The broadcast action constants are built from this prefix in static initializers. Receivers
	 * must register for those full strings.
	 */
	public static String getPrefix() {
		return "com.nordeto.gdragonmusicofalbum.Audio472459.PlaylistManager.";
	}

	/**
	 * Sets the currently active playlist.
	 * 
	 * @param playlist the current playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Save playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name is rejected before any write, and an error broadcast carrying
		// ERROR_SAVING is sent.
		if (playlist == null 
				|| fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
		}
		// SAVING is set before the write so that onDestroy leaves this loader running instead of
		// cancelling a save in progress.
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
        	this.setStatus(PlaylistStatus.SAVED);
			// Notify receivers
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the field and the shared preference in step. commit() writes synchronously, so
	 * readers in other components see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(NAME_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		// Playlist ID
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets whether the status is PlaylistStatus.EXPANDING.
	 * 
	 * @param context the application context to use to get the playlist status from the
	 * SharedPreferences.
	 * @return true if the status is PlaylistStatus.EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so callers can check it
		// without a service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the status is either PlaylistStatus.EXPANDING or
	 * PlaylistStatus.LOADING.
	 * 
	 * @param context the application context to use to get the playlist status from the
	 * SharedPreferences.
	 * @return true if the status is either PlaylistStatus.EXPANDING or
	 * PlaylistStatus.LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the status is either PlaylistStatus.EXPANDING or
	 * PlaylistStatus.SAVING.
	 * 
	 * @param context the application context to use to get the playlist status from the
	 * SharedPreferences.
	 * @return true if the status is either PlaylistStatus.EXPANDING or
	 * PlaylistStatus.SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio472459_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio472459_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get local broadcast manager for sending broadcast intents
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is reading is marked cancelled, but a save in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending()
						|| loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Cancellation therefore
	 * arrives through onStartCommand, which sets volatile fields read here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing. buildLoadIntent
				// always supplies 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Load playlist
				if (fileName != null 
						&& !"".equals(fileName)) {
					// Load playlist
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked in three places: the cancel flag, the loader state,
					// and any expander still referenced from an earlier expand.
					if ((!cancelled)
							&& (loader == null
									|| !loader.isCancelled())
							&& (expander == null
									|| !expander.isCancelled())) {
						if (playlist != null) {
							// Playlist loaded
							if (playlist != null) {
								// Notify receivers
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so that
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Playlist not loaded
				    		Intent playlistNotLoadedIntent = new Intent();
				    		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The status here is what loadPlaylist left: STALE, NOT_FOUND or
				    		// ERROR_LOADING.
				    		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				    		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Check the current playlist
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expansion so that cancel and error broadcasts name the
				// playlist that was being expanded.
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Expanding resources
				int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName			= intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name still gives save = true when the flag is set. savePlaylist
				// then rejects the null name with ERROR_SAVING.
				boolean save			= !"".equals(fileName) 
											&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (playlist != null
							&& resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filePaths 					= resources.getStringArray(filesResId);
							String[] trackTitles 				= resources.getStringArray(titlesResId);
							String[] trackDescriptions			= resources.getStringArray(descriptionsResId);
							String[] playlistTrackTypesArray 	= resources.getStringArray(trackTypesResId);
							// Copy the remaining properties of the original playlist
							expander.createdTime = playlist.createdTime;
							expander.category = playlist.category;
							expander.modifiedTime = playlist.modifiedTime;
							expander.description = playlist.description;
							expandedPlaylist = expander.expand(
									filePaths, 
									trackTitles, 
									trackDescriptions, 
									playlistTrackTypesArray).build();
						}
					}
				}
				if (expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Notify receivers
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// notified.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Leave the handling of this to onStartCommand()
			}
		}

	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued. This lets a cancel
	 * reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop loader
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop expander
				if (expander != null) {
					expander.cancel();
				}
				// Stop service
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
