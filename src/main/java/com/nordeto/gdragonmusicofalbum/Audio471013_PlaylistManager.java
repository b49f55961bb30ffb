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
 * A service to perform playlist-related operations in a background thread.
 */
public class Audio471013_PlaylistManager extends IntentService {

    /**
     * Also the SharedPreferences file name. Status stored there is read through readStatus, so it
     * outlives any single service instance.
     */
    private static final String PREF_NAME = "com.nordeto.gdragonmusicofalbum.Audio471013.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * All action and broadcast names start with this prefix, which getActionPrefix exposes.
     */
    private static final String NAME_PREFIX = PREF_NAME + ".";
    private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extra keys lack the Audio471013 segment, so they do not share NAME_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";

    /** default maxAge value */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000L * 60 * 60 * 24; // 24 hours

    /**
     * Static, so it survives across service instances; ACTION_EXPAND and ACTION_SAVE operate on
     * whatever it holds.
     */
    private static Playlist currentPlaylist; // current/last loaded or expanded playlist
    /**
     * Volatile fields are written on the worker thread and read from onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // playlist status
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor
     */
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * Returns intent for loading playlist data from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. An intent without this extra would instead get the 24-hour
        // default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L); // no age check by default
        return intent;
    }

    /**
     * Loads existing playlist info.
     * @param   filepath    pathname of file containing playlist info
     * @param   maxAge      max age (in milliseconds) allowed for playlist (0 or less if no check required)
     * @return  new playlist object (or null if an error occurred)
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis(); // current time (in milliseconds)
                // Read playlist data from the file:
                loader.load(this, filepath);
                // A cancelled read leaves the status as set by the caller, and a failed one sets
                // ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long dataAge = now - loader.timestamp;
                    // With a positive maxAge, a timestamp in the future (negative age) also counts
                    // as stale. Example: maxAge 86400000 with data saved 25 hours ago gives STALE
                    // and a null result.
                    if ((maxAge > 0) && ((dataAge < 0) || (dataAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // playlist newly-loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND, kept apart from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last persisted playlist manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when nothing is stored. valueOf throws if a stored name matches no
        // constant.
        return ((preferences != null) && preferences.contains(STATUS_KEY) ?
                PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    /**
     * Returns the common prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist data to a file.
     * @param   playlist    data to save
     * @param   savePath    filename for data storage
     */
    private void savePlaylist(Playlist playlist, String savePath) {
        // Missing input sets ERROR_SAVING and sends an error broadcast carrying whatever path was
        // given.
        if ((playlist == null) || (savePath == null) || ("".equals(savePath))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing. onDestroy checks for status SAVING so that a
        // save in progress is not cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, savePath);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Add data needed by receiver:
            broadcast.putExtra(EXTRA_FILENAME, savePath);
            localBroadcastManager.sendBroadcast(broadcast);
            // Returning here leaves the error handling below for the IOException path only.
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePath, null);
    }

    /**
     * Updates preferences.
     *
     * @param status desired status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts playlist error information.
     * @param filepath  pathname of playlist file (if any)
     * @param playlistId    applicable playlist ID
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Add data needed by receiver:
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns current/last loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether a playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they work from any component without a
        // service instance.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a playlist is currently loading or expanding (i.e., is busy).
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether a playlist is currently saving or expanding, in which case
     * a subsequent save operation should wait until the current save or expanding operation
     * is finished.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onHandleIntent only runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal loading to cancel (if applicable), but don't cancel save:
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Setting the state directly signals the running loader. A save is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Signal expanding to cancel (if applicable):
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    // Called serially (single-threaded) in non-UI worker thread - blocks until finished
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored without any status change.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Load existing playlist info:
            setStatus(PlaylistStatus.LOADING); // broadcast current status
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return; // no filename supplied
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after loading, so a cancel arriving mid-read is reported as
            // CANCELLED_LOADING even if a playlist was produced.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // loading or expanding cancelled
            }

            // currentPlaylist changes only on success. A stale, missing or unreadable file keeps
            // the previous playlist and reports its status.
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expand template into standard playlist format:
            setStatus(PlaylistStatus.EXPANDING); // broadcast current status
            Playlist playlist = null;
            String playlistId = null;
            // Expansion works on the playlist already in currentPlaylist. Without one it fails
            // with ERROR_EXPANDING and no playlist ID.
            Playlist existing = currentPlaylist;
            if (existing != null) {
                // Expand template bundle into standard playlist:
                int filesResId = 0; // default
                int titlesResId = 0; // default
                int descriptionsResId = 0; // default
                int typesResId = 0; // default
                String savePath = null;
                boolean saveAfterExpand = false;
                playlistId = existing.id; // save for error notification (in case of cancelation)
                // All four extras are required resource IDs; with the default 0, getStringArray
                // throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, typesResId);
                savePath = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty path blocks the save flag. A null path reaches savePlaylist, which
                // reports ERROR_SAVING.
                if (!"".equals(savePath)) {
                    saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpand);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existing.id);
                    return;
                } else if (existing != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(existing.id, existing.title);
                        if (expander != null) {
                            // Expand template into standard playlist info:
                            String[] fileList = res.getStringArray(filesResId);
                            String[] titleList = res.getStringArray(titlesResId);
                            String[] descList =  res.getStringArray(descriptionsResId);
                            String[] typeList = res.getStringArray(typesResId);
                            // Preserve existing playlist settings:
                            expander.looping = existing.looping;
                            expander.auxiliaryInfo = existing.auxiliaryInfo;
                            expander.albumName = existing.albumName;
                            expander.albumArtist = existing.albumArtist;

                            // Create regular playlist using expanded info:
                            playlist = expander.expand(fileList, titleList, descList, typeList).build();
                        }
                    }
                }
                // Checked before the result, so a cancel during expand() is reported even if a
                // playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED); // successfully expanded
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs in this same call, so status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        // Save playlist info after expanding (if applicable):
                        savePlaylist(playlist, savePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this point; null gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING); // broadcast current status
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_CANCEL.equals(action))) {
                // Handled here on the main thread because onHandleIntent runs queued intents one
                // at a time, so a cancel queued there would run only after the current work
                // finished.
                cancelled = true;
                // Signal loading/expanding to cancel (if applicable):
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
                }
                if (expander != null) {
                    expander.cancel(); // cancel expanding
                }
                // Stopping triggers onDestroy, which repeats the cancel signals.
                stopSelf();
            }
        }
        // The CANCEL intent still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
