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
 * IntentService: onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand runs on the main thread. That is why ACTION_CANCEL is acted on in onStartCommand,
 * where it can reach an operation that is already running.
 */
public class Audio472457_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.nordeto.gdragonmusicofalbum.Audio472457.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age. A load intent
        // without this extra gets a one day (86400000 ms) limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

/*
 * 
 * INTENT SERVICE ACTIONS
 * 
 */
    // load playlist from a file
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // expand loaded playlist with the resource arrays
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // save current playlist to a file
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // cancel current operation
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

/*
 * 
 * BROADCAST ACTIONS
 * 
 */
    static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

/*
 * 
 * EXTRA FIELDS
 * 
 */
    static final String EXTRA_FILENAME = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.gdragonmusicofalbum.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";

    /**
     * Every change goes through setStatus so the persisted copy read by readStatus matches this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * setCurrentPlaylist/getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist = null;

    // local broadcast interface
    private LocalBroadcastManager broadcastManager = null;

    // playlist loader
    private volatile Playlist.PlaylistLoader loader = null;

    // playlist expander
    private volatile Playlist.PlaylistExpander expander = null;

    // cancelled
    private volatile boolean cancelled = false;

    public Audio472457_PlaylistManager() {
	super(Audio472457_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left to finish; only a load is cancelled when the service is
	// destroyed.
	if (status != PlaylistStatus.SAVING) {
	    // if loading playlist - stop it
	    if (loader != null) {
		if (loader.isPending() || loader.isRunning()) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }	    
	}
	// if expanding playlist - stop it
	if (expander != null) {
	    if (expander.isRunning() || expander.isPending()) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * commit() writes synchronously, so readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences prefs = getSharedPreferences(
		"com.nordeto.gdragonmusicofalbum.Audio472457.PlaylistManager",
		Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	    }
	}
    }

    /**
     * static method for reading last playlist manager status
     *
     * @param context to read SharedPreferences (note: use getApplicationContext())
     * @return last playlist manager status, or UNKNOWN if status not found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(
		"com.nordeto.gdragonmusicofalbum.Audio472457.PlaylistManager",
		Context.MODE_PRIVATE);
	if (prefs != null) {
	    if (prefs.contains("STATUS")) {
		// The stored string must be the name of a current PlaylistStatus constant, or valueOf
		// throws IllegalArgumentException.
		status = PlaylistStatus.valueOf(prefs.getString("STATUS",
			PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    private void broadcastError(String filename, String playlistId) {
	Intent bi = new Intent();
	bi.setAction(BROADCAST_ERROR);
	bi.addCategory(Intent.CATEGORY_DEFAULT);
	// Receivers use the status name to tell which operation failed and how.
	bi.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    bi.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    bi.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(bi);
    }

    private void savePlaylist(Playlist savingPlaylist, String filenameToSave) {
	if (savingPlaylist == null 
		|| filenameToSave == null || "".equals(filenameToSave)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filenameToSave, null);
	    return;
	}
	setStatus(PlaylistStatus.SAVING);
	loader = new Playlist.PlaylistLoader(savingPlaylist);
	if (loader == null) {
	    return;
	}
	try {
	    loader.save(this, filenameToSave);
	    setStatus(PlaylistStatus.SAVED);
	    Intent bi = new Intent();
	    bi.setAction(BROADCAST_PLAYLIST_SAVED);
	    bi.addCategory(Intent.CATEGORY_DEFAULT);
	    bi.putExtra(EXTRA_FILENAME, filenameToSave);
	    broadcastManager.sendBroadcast(bi);
	} 
	catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filenameToSave, null);
	    return;
	}
    }

    // loads the playlist stored in the given file, unless it is older than
    // the given age (an age of 0 or less accepts any version)
    private Playlist loadPlaylist(String filename,
	    long maxAgeMillis) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader == null) {
	    return playlist;
	}
	// restore a version of playlist
	try {
	    // Age is measured from the time the load started. With timestamp 1000, now 5000 and
	    // max age 3000, the age is 4000 and the file is STALE. A negative age (saved time in the
	    // future) is also STALE.
	    long now = System.currentTimeMillis();
	    loader.load(this, filename);
	    // check that loading was not cancelled or stopped
	    if (loader.isCancelled() || loader.isFailed()) {
		if (loader.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	    }
	    // check that loaded version is recent enough
	    long ageInMillisecs = now - loader.timestamp;
            // Only a positive limit is enforced, matching createLoadIntent's 0.
            if (maxAgeMillis > 0L) {
	        if (ageInMillisecs < 0L || ageInMillisecs > maxAgeMillis) {
		    setStatus(PlaylistStatus.STALE);
		    return playlist;
	        }
            }
	    playlist = loader.createPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    // AudioService is notified only after a fresh, successful load.
	    AudioService.onPlaylistLoaded(playlist);
	} 
	catch (FileNotFoundException e) {
	    // FileNotFoundException is an IOException, so it must be caught first to map to NOT_FOUND
	    // rather than ERROR_LOADING.
	    setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}
	return playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    // cancel current operation
	    if (ACTION_CANCEL.equals(action)) {
		// The flag is set on the main thread and read by the worker in onHandleIntent, hence
		// volatile.
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		stopSelf();
	    }
	}
	// The cancel intent is still queued to onHandleIntent, where no branch matches it.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    // load playlist
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		// get parameters from the intent
		String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		if (filenameToLoad == null || "".equals(filenameToLoad)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filenameToLoad, null);
		    return;
		}
		Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillis);
		// A cancelled load also returns null, so this check must come before the null check to
		// report a cancellation rather than NOT_LOADED.
		if (cancelled || 
			(loader != null && loader.isCancelled())
			|| (expander != null && expander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filenameToLoad, null);
		    return;
		}
		if (loadedPlaylist == null) {
		    // notify we couldn't read playlist
		    Intent bi = new Intent();
		    bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    bi.addCategory(Intent.CATEGORY_DEFAULT);
		    // status here is STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
		    bi.putExtra(EXTRA_STATUS, status.name());
		    bi.putExtra(EXTRA_FILENAME, filenameToLoad);
		    broadcastManager.sendBroadcast(bi);
		    return;
		}
		// notify we successfully loaded playlist
		if (loadedPlaylist != null) {
		    Intent bi = new Intent();
		    bi.setAction(BROADCAST_PLAYLIST_LOADED);
		    bi.addCategory(Intent.CATEGORY_DEFAULT);
		    // currentPlaylist is replaced only when a load succeeds.
		    currentPlaylist = loadedPlaylist;
		    bi.putExtra(EXTRA_FILENAME, filenameToLoad);
		    bi.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    broadcastManager.sendBroadcast(bi);
		}
		return;
	    }
	    // expand current loaded playlist
	    if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// get current playlist
		Playlist loadedPlaylist = currentPlaylist;
		if (loadedPlaylist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}
		String playlistID = loadedPlaylist.id;
		Playlist expandedPlaylist = null;
		// All four resource IDs must be supplied. A missing extra leaves 0, and getStringArray(0)
		// throws Resources.NotFoundException.
		int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename counts as present here. savePlaylist then rejects it with ERROR_SAVING.
		boolean isFilenameToSave = !"".equals(filenameToSave);
		boolean saveExpandedPlaylist = isFilenameToSave 
			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		// A single-pass loop: each break skips the rest and falls through to the cancellation and
		// result checks below. A cancel before expanding ends the intent here.
		while (true) {
		    // check that the service was not cancelled before expanding
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylist.id);
			return;
		    }
		    // check that we have some playlist data to use
		    if (loadedPlaylist == null) {
			break;
		    }
		    // get application resources
		    Resources resources = getResources();
		    if (resources == null) {
			break;
		    }
		    // create playlist expander with simple playlist data
		    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
			    loadedPlaylist.title);
		    if (expander == null) {
			break;
		    }
		    // FINALLY, expand the playlist
		    String [] files = resources.getStringArray(filesResID);
		    String [] titles = resources.getStringArray(titlesResID);
		    String [] descriptions = resources.getStringArray(descriptionsResID);
		    String [] trackTypes = resources.getStringArray(trackTypesResID);
		    // Metadata not taken by the constructor is copied over so the expanded playlist keeps
		    // it.
		    expander.author = loadedPlaylist.author;
		    expander.created = loadedPlaylist.created;
		    expander.info = loadedPlaylist.info;
		    expander.updated = loadedPlaylist.updated;
		    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    break;
		}
		// check that we were not cancelled either BEFORE we started to
		// expand loaded playlist or WHILE we were expanding playlist
		if (expander != null && expander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistID);
		    return;
		}
		// notify we successfully expanded current loaded playlist
		if (expandedPlaylist != null) {
		    setStatus(PlaylistStatus.EXPANDED);
		    // pass the expanded version of the playlist
		    AudioService.onPlaylistExpanded(expandedPlaylist);
		    if (expandedPlaylist != null) {
			Intent bi = new Intent();
			bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before saving, so a later ACTION_SAVE writes the expanded version.
			currentPlaylist = expandedPlaylist;
			bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(bi);
		    }
		    // save expanded playlist right now if was asked for
		    if (saveExpandedPlaylist) {
			// savePlaylist sends its own SAVED or error broadcast after the EXPANDED one.
			savePlaylist(expandedPlaylist, filenameToSave);
			return;
		    }
		}
		else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistID);
		    return;
		}
	    }
	    // save playlist
	    if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
		Playlist savingPlaylist = currentPlaylist;
		savePlaylist(savingPlaylist, filenameToSave);
		return;
	    }
	}
    }
}
