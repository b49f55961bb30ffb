/*
 * Keeps a map of cached audio files for the cache file currently selected, hands downloading,
 * saving and loading to other services, and turns their local broadcasts back into its own
 * AudioCache broadcasts. Requests arrive as start intents or as calls through the binder.
 * enqueueDownload raises a foreground notification and counts active downloads, and the four
 * receivers update the map, the pending set and that count, leaving the foreground and saving a
 * changed map once the count reaches zero. currentFileName names the map in use, savingFileName
 * and loadingFileName name the running save and load, and a static table lets maps be found by
 * cache file name. Whether a save is due is decided by comparing lastChangeTime with lastSaveTime.
 */
package com.nordeto.gdragonmusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheApi
{
	/**
	 * Raised in enqueueDownload before startForeground and lowered once for each download that
	 * ends as done, cancelled or failed, or that turns out not to need downloading. It is clamped
	 * at zero, and reaching zero is what makes the service save a changed map and leave the
	 * foreground.
	 */
	private int activeDownloads; // for keeping the service alive

	/**
	 * Stamped by the status listener and by applied loads. Both times start at 0, so no save is
	 * due until the first change; a change at 5000 ms after a save stamped at 4000 ms makes
	 * isChangedSinceSave true.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the name held in savingFileName.
	 */
	private long lastSaveTime;

	// current cache file
	private String currentFileName = "";

	// filename of the cache being saved
	private String savingFileName;

	/**
	 * Static, so maps survive a destroyed service instance. Keyed by cache file name; the save
	 * intent carries only that name, and loaded maps are looked up here by name after a LOADED
	 * broadcast. Created lazily by putCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Records status changes and rebroadcasts them
	 */
	private StatusListener cacheStatusListener =
		new StatusListener() {
			@Override
			public final void onStatusChanged(String key, CacheStatus status)
			{
				// Any status change marks the map as changed, so the next saveIfChanged call
				// writes it.
				lastChangeTime = System.currentTimeMillis();

				// and rebroadcast
				Intent broadcastIntent = new Intent();
				// The status travels as the enum constant's name and the key as FILE, so receivers
				// need no access to CacheStatus.
				broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILE", key);
				// This listener is attached to a map only in onCreate and later, after broadcaster
				// has been set.
				broadcaster.sendBroadcast(broadcastIntent);

				// allow our listener to operate as well
				if( statusListener != null )
					statusListener.onStatusChanged(key, status);
			}
		}
	;

	/**
	 * Cache file to load once the running save has ended
	 */
	private String pendingLoadFileName = "";

	/**
	 * Cache file currently being loaded
	 */
	private String loadingFileName;

	// set of pending downloads
	private Set<String> pendingDownloads;

	// broadcast manager for our events
	LocalBroadcastManager broadcaster;

	// our receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Reports a deletion done by the map itself as DELETED, or as ERROR with a message that names
	 * the path it failed to delete.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onFileDeleted(String key, String path, boolean deleted)
			{
				// deleted is the result the map reports for removing the file at path.
				if( deleted )
					sendDeleted(key, path);
				else
				{
					sendErrorFor(key,
						getString(R.string.unable_to_delete_file, path));
				}
			}
		}
	;

	/**
	 * The map for currentFileName. It is replaced by switchCache and by merge-and-delete loads and
	 * set to null in onDestroy, which is why the accessors below test it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	// notifications
	private NotificationManager notificationManager;

	// general notification
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional second listener, called after each rebroadcast; while it is null only the broadcast
	 * goes out.
	 */
	private StatusListener statusListener;

	/**
	 * An IBinder callers of the service may use to retrieve this service
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this instance wrapped in the binder and call the public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any receiver is registered or any status listener can fire, since
		// both send through it.
		broadcaster = LocalBroadcastManager.getInstance(this);

		// prepare notifications
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the channel id "audio_cache" is the one
		// getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
		// and shows no badge, lights or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel channel =
				new NotificationChannel("audio_cache", 
					getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// prepare the cache
		if( cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap(deleteListener);

		// The field initializer gives the map only its delete listener; the status listener is
		// attached here, once broadcaster exists.
		cache.statusListener = cacheStatusListener;

		// register receivers
		if( downloaderReceiver == null )
		{
			// The null checks let a repeated onCreate skip registering a receiver a second time;
			// onDestroy sets each one back to null after unregistering it.
			IntentFilter filter =
				new IntentFilter("com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// The five FileDownloader results all go to this one receiver, which picks the branch
			// by action.
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
				broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if( saverReceiver == null )
		{
			IntentFilter filter =
				new IntentFilter("com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				// An empty savingFileName means no save is running; an empty loadingFileName means
				// no load is running.
				savingFileName = "";
			}
		}

		// Loader results are matched against loadingFileName, which is reset to empty here.
		if( loaderReceiver == null )
		{
			IntentFilter filter =
				new IntentFilter("com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Results from the updater, which records downloads that belong to a cache file other than
		// the current one.
		if( updaterReceiver == null )
		{
			IntentFilter filter =
				new IntentFilter("com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
				broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so no result arriving during teardown touches the map.
	 * savingFileName is reset to empty before the last save, so a save of the same name can still
	 * start. saveIfChanged must run while cache is still set, because startSaver does nothing
	 * without a map; the map it publishes stays in the static table after cache is cleared.
	 */
	@Override
	public void onDestroy()
	{
		if( downloaderReceiver != null )
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if( saverReceiver != null )
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if( loaderReceiver != null )
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if( updaterReceiver != null )
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// request a last save if suitable
		saveIfChanged();

		if( cache != null )
		{
			// The map may live on in the static table, so its listeners are detached to stop it
			// from calling into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
	 * when FILENAME is missing or empty. DOWNLOAD and DELETE take the audio key from FROM_URI.
	 * START and SET_ITEM do no work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		String fileName = null;

		// start doesn't really do anything other than restart the service
		// in case it wasn't running
		if( !(action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.START")) )
		{
			if( action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.SAVE_CACHE") )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				if( (fileName == null || fileName.length() == 0)
					&& currentFileName != null &&
						currentFileName.length() > 0 )
					fileName = currentFileName;

				// With ONLY_IF_CHANGED set, the save runs only if a change came after the last
				// save. For example, a save stamped at 2000 ms with the last change at 1500 ms is
				// skipped.
				if( !(intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.ONLY_IF_CHANGED",
					false)) || isChangedSinceSave() )
					saveCache(fileName);
			}
			else if( action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.LOAD_CACHE") )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				if( (fileName == null || fileName.length() == 0)
					&& currentFileName != null &&
						currentFileName.length() > 0 )
					fileName = currentFileName;

				// loadCache ignores an empty name and a name that is already being loaded.
				loadCache(fileName);
			}
			else if( action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.SET_ITEM") )
			{
				// nothing to do for this action
			}
			else if( action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.DOWNLOAD") )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				// OVERWRITE and AUTOPLAY default to false when the extras are absent; the autoplay
				// PendingIntent may be null.
				enqueueDownload(fileName,
					intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY_INTENT"));
			}
			else if( action.equals("com.nordeto.gdragonmusicofalbum.AudioCache.action.DELETE") )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				deleteCachedFile(fileName);
			}
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed while
		// no start intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Each of these three setters passes straight through to the current map and does nothing once
	 * onDestroy has cleared it.
	 */
	public final void setItemStatus(String fileName, CacheStatus status)
	{
		if( cache != null )
			cache.setStatus(fileName, status);
	}

	public final void setItemProgress(String fileName, int progress)
	{
		if( cache != null )
			cache.setProgress(fileName, progress);
	}

	public final void setItemFinished(String fileName, boolean finished)
	{
		if( cache != null )
			cache.setFinished(fileName, finished);
	}

	/**
	 * A null or empty key is ignored, and a null map removes the entry under that key. The table
	 * is created on first use.
	 */
	public static void putCache(String key, AudioCacheMap cache)
	{
		if( key != null && key.length() > 0 )
		{
			if( caches == null )
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if( caches != null )
			{
				if( cache != null )
					caches.put(key, cache);
				else
					caches.remove(key);
			}
		}
	}

	/**
	 * Returns null for an empty key, before anything has been put, or when no map is registered
	 * under the key.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if( key != null && key.length() > 0 && caches != null )
			return caches.get(key);
		return null;
	}

	// remembers that a cache file could not be found
	private static void markNotFound(Context context, String fileName)
	{
		// Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences,
		// which preload reads before asking for that file again. apply() writes asynchronously.
		if( fileName != null && fileName.length() > 0 )
		{
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Asks the loader to load fileName with MERGE_AND_DELETE. Its LOADED result merges the current
	 * map into that older map, which then takes the current name, while the older file is deleted
	 * and marked as not found. loadingFileName is not touched, so this runs beside a regular load.
	 */
	public final void preload(String fileName)
	{
		if( fileName.length() > 0 )
		{
			boolean notFound = false;

			// skip files already known to be missing
			if( fileName.length() > 0 )
			{
				SharedPreferences prefs =
					this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if( prefs != null )
				{
					notFound = prefs.getBoolean("notfound_" +
						fileName, false);
				}
			}

			// A file marked as missing, or the current file itself, is never merged this way.
			if( !(notFound) && !(fileName.equals(currentFileName)) )
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
				loadIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Switches the service to the map for fileName. The same name does nothing. With no current
	 * name yet, switchCache keeps the entries gathered so far. Otherwise the old map is published
	 * and saved under its old name first. A null map goes straight to switchCache with firstRun
	 * false.
	 */
	public final void selectFile(String fileName)
	{
		if( fileName.length() > 0 )
		{
			if( cache != null )
			{
				// if we already have a cache loaded, and it's the same
				// as requested, do nothing
				if( fileName.equals(currentFileName) )
					return;

				// no current file yet: keep the loaded entries in the new cache
				if( currentFileName == null || currentFileName.length() <= 0 )
				{
					switchCache(fileName, true);
					return;
				}

				// Published here as well because startSaver publishes only when it starts a save,
				// and it skips a name that is already being saved; either way the old map stays
				// reachable by name for a later switchCache.
				putCache(currentFileName, cache);
				saveCache(currentFileName);
			}

			switchCache(fileName, false);
		}
	}

	/**
	 * loadingFileName is set before the loader starts so that its CANCELLED, ERROR and
	 * FILE_NOT_FOUND results can be matched to this request. A second request for the same name
	 * while it is loading is dropped.
	 */
	final void loadCache(String fileName)
	{
		if( fileName != null && fileName.length() > 0 &&
			!(fileName.equals(loadingFileName)) )
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);

			// fileName is no longer waiting as the pending load
			if( fileName.equals(pendingLoadFileName) )
				pendingLoadFileName = "";
		}
	}

	/**
	 * Saves under the given name regardless of whether anything changed; startSaver ignores an
	 * empty name or a null map.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	/**
	 * Saves under currentFileName, so before a file has been selected (empty name) nothing is
	 * saved.
	 */
	private void saveIfChanged()
	{
		if( isChangedSinceSave() )
		{
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * The save intent carries only the file name, so the map is published in the shared caches
	 * under that name first. A request for the name already being saved is dropped, not queued. A
	 * different name replaces savingFileName, so the earlier save's result broadcasts no longer
	 * match.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if( fileName != null && fileName.length() > 0 && cache != null )
		{
			// skip if this file is already being saved
			if( !(fileName.equals(savingFileName)) )
			{
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, cache);
				saveIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
				savingFileName = fileName;
				// ContextCompat uses startForegroundService on API 26 and later and plain
				// startService below it.
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * With no registered map for fileName, a new empty map (or, on the first run, the current map)
	 * is registered and a load is requested. Otherwise the stored map is reused and the listeners
	 * are reattached. currentFileName is updated in both cases.
	 */
	private void switchCache(String fileName, boolean firstRun)
	{
		// A map is found here if selectFile published it earlier, if the loader registered one, or
		// if a previous switchCache put one.
		AudioCacheMap nextCache = getCache(fileName);

		if( nextCache == null )
		{
			// the first run keeps the entries gathered so far, for the loaded map to merge
			if( !firstRun || cache == null )
				cache = new AudioCacheMap(deleteListener);
			// The listener is set again because on the first run the current map is kept rather
			// than replaced.
			cache.statusListener = cacheStatusListener;
			putCache(fileName, cache);
			// When the loader later reports LOADED for this name, the receiver calls switchCache
			// again with firstRun true. If the registered map is by then a different object, this
			// map's entries are merged into it.
			loadCache(fileName);
		}
		else
		{
			nextCache.deleteListener = deleteListener;
			nextCache.statusListener = cacheStatusListener;

			// when asked, merge the current cache into the stored one
			if( firstRun && cache != null && nextCache != cache )
				nextCache.merge(cache);

			cache = nextCache;
		}

		currentFileName = fileName;
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save counts as
	 * saved.
	 */
	private boolean isChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused for both the start notification and the progress updates; content text
	 * set by one call carries over until another call replaces it, so enqueueDownload clears it to
	 * "". The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null )
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * No overwrite, no autoplay and no autoplay listener.
	 */
	public final boolean enqueueDefaultDownload(String fileName)
	{
		return enqueueDownload(fileName, false, false, null);
	}

	/**
	 * Returns true when the download is already pending, already cached with its file present, or
	 * handed to the downloader. Returns false for an empty name, no map, or no network. The
	 * foreground notification is raised in every case except a pending one, and kept only for a
	 * download handed on.
	 */
	public final boolean enqueueDownload(String fileName, boolean overwrite,
		boolean autoplay, PendingIntent autoplayListener)
	{
		// check if download is pending;
		// if so, don't pass to downloader
		if( isDownloadPending(fileName) )
			return true;

		// instead, already bring up the progress
		// notification here
		Notification notification = getNotificationBuilder().
			setContentText("").build();

		// Raised before anything is checked; every return below except the hand-off to the
		// downloader lowers it again.
		activeDownloads++;

		// The foreground notification goes up before the checks, so the service is already in the
		// foreground while the request is handled.
		startForeground(R.id.audio_download_notification, notification);

		if( this.cache != null && fileName != null && fileName.length() > 0 )
		{
			String filePath;

			// A cached entry whose file is gone from disk falls through to a fresh download, as
			// does any entry when overwrite is set.
			if( !overwrite && this.cache.isCached(fileName) )
			{
				filePath =
					this.cache.getPath(fileName);

				if( new File(filePath).exists() )
				{
					// mark as ready
					this.cache.setStatus(fileName, CacheStatus.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", fileName);
					broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH",
						filePath);
					broadcaster.sendBroadcast(broadcastIntent);

					// Undoes the increment above; at zero the service saves a changed map and
					// leaves the foreground.
					activeDownloads--;
					if( activeDownloads <= 0 )
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

					return true;
				}
			}

			// Without a network the request falls through to the undo at the end and returns
			// false.
			if( NetworkCheck.isAvailable() )
			{
				this.cache.setStatus(fileName, CacheStatus.QUEUED);

				// The target directory is created before a path inside it is made.
				new File(this.cache.getDirectory()).mkdirs();

				filePath = this.cache.createPath(fileName);

				// The path is stored in the map before the downloader starts, so getCachedPath and
				// the receivers see it.
				this.cache.setPath(fileName, filePath);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", fileName);
				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH", this.cache.getPath(fileName));

				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY", autoplay);

				// Tags the download with the cache file that is current now. When results come
				// back, the receiver compares this tag with currentFileName and hands results for
				// any other cache file to the updater.
				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);

				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());

				if( autoplayListener != null )
					downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY_INTENT", autoplayListener);

				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.OVERWRITE", false);

				// The downloader is told not to accept text/html responses.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.nordeto.gdragonmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes);
				startService(downloaderIntent);

				// Recording the key as pending makes a repeated enqueue of it return true at the
				// top without counting it again.
				addPendingDownload(fileName);

				return true;
			}
		}

		// Reached for an empty name, a null map or no network, each of which undoes the earlier
		// increment.
		activeDownloads--;
		if( activeDownloads <= 0 )
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}

		return false;
	}

	/**
	 * Needs a map, a non-empty name, a network, a cached entry and a non-empty path; otherwise it
	 * returns false. It returns true both when a delete task was started and when there was no
	 * file to delete. Only the threaded path sends DELETED or ERROR.
	 */
	public final boolean deleteCachedFile(String fileName)
	{
		if( cache != null && fileName != null && fileName.length() > 0 &&
			NetworkCheck.isAvailable() && cache.isCached(fileName) )
		{
			// get the path
			final String path = cache.getPath(fileName);
			// the map to update once the delete ends, even if the service is destroyed by then
			final AudioCacheMap deleteCache = cache;

			// deleteCache keeps the map captured, so the callback updates the map that held the
			// entry even if cache has been switched or cleared by the time the delete ends.
			if( path != null && path.length() > 0 )
			{
				// we first check, if the file is actually there,
				// its delete doesn't even need a thread
				if( new File(path).exists() )
				{
					// it exists on disk, do the delete in a seperate thread
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean deleted)
						{
							if( deleted )
							{
								// On success the entry goes back to unfinished and READY, so it
								// can be downloaded again.
								deleteCache.setFinished(fileName, false);
								deleteCache.setStatus(fileName, CacheStatus.READY);
								sendDeleted(fileName, path);
							}
							else
							{
								sendErrorFor(fileName,
									getString(R.string.unable_to_delete_file,
										path));
							}
						}
					}).execute(path);
				}
				else
				{
					// we can just directly update the status, there wasn't
					// a file there, so it is deleted
					cache.setFinished(fileName, false);
					cache.setStatus(fileName, CacheStatus.READY);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled. The active count and the pending set are
	 * not touched here; that happens when the downloader answers with CANCELLED.
	 */
	public final void cancelDownload(String fileName)
	{
		if( cache != null && fileName != null && fileName.length() > 0 )
		{
			CacheStatus status = cache.getStatus(fileName);

			if( status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING )
			{
				Intent downloaderIntent = new Intent(
					"com.nordeto.gdragonmusicofalbum.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);

				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", fileName);

				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TIMESTAMP",
					System.currentTimeMillis());

				// The cache tag lets the CANCELLED result be routed the same way as the other
				// results of this download.
				downloaderIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.AUDIO_CACHE_FILENAME",
					currentFileName);

				startService(downloaderIntent);
			}
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null once the map has been cleared.
	 */
	public final CacheItem getCacheItem(
		String fileName)
	{
		if( cache != null )
			return cache.getItem(fileName);
		return CacheItem.empty();
	}

	public final boolean containsItem(String fileName)
	{
		if( cache != null )
			return cache.contains(fileName);
		return false;
	}

	public final boolean isFileCached(String fileName)
	{
		if( cache != null )
			return cache.isCached(fileName);
		return false;
	}

	public final String getCachedPath(String fileName)
	{
		if( cache != null )
			return cache.getPath(fileName);
		return "";
	}

	/**
	 * All the send helpers post local broadcasts under AudioCache action names with the DEFAULT
	 * category, through the broadcaster set in onCreate.
	 */
	final void sendLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void sendCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void sendDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void sendDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The FILE extra is empty and no message is attached; callers use it when they have nothing
	 * more specific.
	 */
	final void sendError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILE", "");
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void sendErrorFor(String fileName, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILE", fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The set is created lazily; the receivers set it back to null when it empties, so null means
	 * nothing is pending.
	 */
	private void addPendingDownload(String fileName)
	{
		if( pendingDownloads == null )
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fileName);
	}

	final boolean isDownloadPending(String fileName)
	{
		// Returns false for a null name or while no set exists.
		return (pendingDownloads != null && fileName != null &&
			pendingDownloads.contains(fileName));
	}

	// handles FileDownloader broadcasts: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, ERROR
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles one downloader result, chosen by action, against the current map.
			String action = intent.getAction();
			String fileName;
			Intent broadcastIntent;
			Intent cacheUpdaterIntent;

			// true when the download belongs to the current cache file; otherwise its result goes to
			// the updater
			boolean isCurrent = false;

			// fileName here is the cache file the download was tagged with, not the audio key,
			// which comes in FROM_URI.
			fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.AUDIO_CACHE_FILENAME");
			if( fileName != null && fileName.equals(currentFileName) )
				isCurrent = true;

			if( "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				// A result is applied to the current map when its tag is the current file or when
				// the key is already in the current map.
				if( from != null && from.length() > 0 &&
					(isCurrent || cache.contains(from)) )
				{
					String toPath = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH");

					cache.setStatus(from, CacheStatus.DOWNLOADING);
					// A repeated add of the same key is ignored by the set.
					addPendingDownload(from);

					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI", from);
					broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH", toPath);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				if( from != null && from.length() > 0 )
				{
					if( isCurrent || cache.contains(from) )
					{
						String toPath = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH");

						// The entry is marked finished before its status changes, so status
						// listeners already see it as finished.
						cache.setFinished(from, true);
						cache.setStatus(from, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY", false);

						if( autoplay )
						{
							PendingIntent autoplayListener =
								intent.getParcelableExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY_INTENT");
							if( autoplayListener != null )
							{
								try { autoplayListener.send(); } catch( PendingIntent.CanceledException ce ) { }
							}
						}

						// in case this was the last active download, leave the foreground
						boolean active =
							(isCurrent || isDownloadPending(from));

						if( pendingDownloads != null )
						{
							pendingDownloads.remove(from);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						sendDownloaded(from, toPath);

						// A download that was neither tagged current nor pending does not lower
						// the count.
						if( active )
						{
							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache file; let the updater record it there
					if( !(isCurrent) )
					{
						String toPath = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH");

						if( fileName != null && fileName.length() > 0 &&
							from != null && from.length() > 0 &&
							toPath != null && toPath.length() > 0 )
						{
							cacheUpdaterIntent =
								new Intent("com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class);

							// The updater gets every extra of the downloader result, including
							// AUTOPLAY and the autoplay intent, plus the cache name, key and path
							// under its own extra names.
							if( intent != null )
								cacheUpdaterIntent.putExtras(intent.getExtras());

							cacheUpdaterIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.AUDIO_CACHE_FILENAME", fileName);
							cacheUpdaterIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.KEY", from);
							cacheUpdaterIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
						}
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				if( from != null && from.length() > 0 )
				{
					if( isCurrent || cache.contains(from) )
					{
						long progressBytes =
							intent.getLongExtra("com.nordeto.gdragonmusicofalbum.extra.PROGRESS_BYTES", 0);

						long totalBytes =
							intent.getLongExtra("com.nordeto.gdragonmusicofalbum.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH");

						// Only the file name is shown in the notification; for example
						// "/files/a/b/song.mp3" becomes "song.mp3". When there is no '/', a '\' is
						// tried, and a path with neither is shown whole.
						String path = "";
						if( toPath != null )
						{
							path = toPath;

							// strip filename from path, if needed
							int separator = path.lastIndexOf('/');

							if( separator < 0 )
								separator = path.lastIndexOf('\\');

							if( separator >= 0 )
								path = path.substring(separator + 1);
						}

						// The shared builder is updated in place and the notification reissued
						// under the same id as the one given to startForeground, so the foreground
						// notification shows the progress.
						Notification notification =
							getNotificationBuilder().setContentText(path).
							setProgress((int)totalBytes,(int)progressBytes,false).
							build();
						notificationManager.notify(
							R.id.audio_download_notification, notification);
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				if( from != null && from.length() > 0 )
				{
					if( isCurrent || cache.contains(from) )
					{
						// Status changes reach the map even for a download that is not counted as
						// active; only the bookkeeping below depends on active.
						cache.setStatus(from, CacheStatus.CANCELLED);

						// Same bookkeeping as for DOWNLOADED: remove the key from the pending set,
						// lower the count, and at zero save and leave the foreground.
						if( isCurrent || isDownloadPending(from) )
						{
							if( pendingDownloads != null )
							{
								pendingDownloads.remove(from);
								if( pendingDownloads.isEmpty() )
									pendingDownloads = null;
							}

							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

				if( from != null && from.length() > 0 )
				{
					if( isCurrent || cache.contains(from) )
					{
						// update status
						cache.setStatus(from, CacheStatus.ERROR);

						String message =
							intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.ERROR_MESSAGE");
						// With a message, the ERROR broadcast names the key and carries the
						// message; without one, sendError sends an ERROR with an empty FILE.
						if( message != null && message.length() > 0 )
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.ERROR_MESSAGE", message);
							broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILE", from);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
							sendError();

						// in case this was the last active download, leave the foreground
						if( isCurrent || isDownloadPending(from) )
						{
							if( pendingDownloads != null )
							{
								pendingDownloads.remove(from);
								if( pendingDownloads.isEmpty() )
									pendingDownloads = null;
							}

							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results are matched against savingFileName only, never against currentFileName.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		/**
		 * Each branch matches the result's FILENAME against savingFileName and clears it, so a
		 * later save of the same name can start. A load waiting in pendingLoadFileName is then
		 * started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName;
			Intent broadcastIntent;

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				// don't send the event if the filename doesn't match,
				// we do NOT take the currentFileName into consideration as well
				if( fileName != null && fileName.equals(savingFileName) )
				{
					// From here isChangedSinceSave stays false until a change is stamped after
					// this moment.
					lastSaveTime = System.currentTimeMillis();

					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nordeto.gdragonmusicofalbum.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);

					savingFileName = "";

					// The pending load is started only after savingFileName is cleared, so the
					// save has ended by the time it loads.
					if( pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0 )
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				if( fileName != null && fileName.equals(savingFileName) )
				{
					// CANCELLED and ERROR do not stamp lastSaveTime, so the map still counts as
					// changed and saveIfChanged will try again.
					sendCancelled(fileName);

					savingFileName = "";

					if( pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0 )
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				if( fileName != null && fileName.equals(savingFileName) )
				{
					sendError();

					savingFileName = "";

					if( pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0 )
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Regular loads are matched to currentFileName or loadingFileName. Merge-and-delete
			// loads from preload are told apart by the MERGE_AND_DELETE extra copied back in the
			// result.
			String action = intent.getAction();
			String fileName;

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				// results without a file name are ignored
				if( fileName != null && fileName.length() > 0 )
				{
					if( !(intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE",
						false)) )
					{
						// A regular load is applied only if its file is still the current one.
						if( fileName.equals(currentFileName) )
						{
							// With firstRun true, switchCache adopts the map the loader registered
							// and merges the entries gathered before the load into it.
							switchCache(fileName, true);

							if( fileName.equals(pendingLoadFileName) )
								pendingLoadFileName = "";

							// Stamped so the merged map counts as changed and is saved at the next
							// chance.
							lastChangeTime = System.currentTimeMillis();

							sendLoaded(fileName);

							loadingFileName = "";
						}
					}
					else
					{
						boolean merged = false;

						// The current file itself is never merged into itself and deleted.
						if( fileName != null && fileName.length() > 0 &&
							!(fileName.equals(currentFileName)) )
						{
							AudioCacheMap loadedCache = getCache(fileName);

							if( loadedCache != null )
							{
								loadedCache.deleteListener = deleteListener;
								loadedCache.statusListener = cacheStatusListener;

								// The current map's entries go into the older loaded map, which
								// then becomes the current map and is registered under
								// currentFileName in place of the old one.
								if( loadedCache != cache && cache != null )
									loadedCache.merge(cache);

								cache = loadedCache;

								putCache(currentFileName, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();

								// delete the merged cache file if it exists
								if( file.exists() )
								{
									// The callback is empty, so the outcome of this delete is not
									// reported.
									new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onDeleted(boolean deleted)
											{
											}
										}).execute(path);
								}

								// set the notfound for the file to true
								markNotFound(AudioCacheService.this, fileName);

								// drop the cache map from the shared caches
								if( fileName != null && fileName.length() > 0 && caches != null )
									caches.remove(fileName);

								// The loaded file has now been folded in, deleted and marked
								// missing, so preload will not ask for it again.
								merged = true;
							}
						}
							
						if( merged )
						{
							lastChangeTime = System.currentTimeMillis();

							sendLoaded(fileName);
						}
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				// Only the result of the load that is still running is reported; the results of
				// earlier, replaced loads are dropped.
				if( fileName != null && fileName.equals(loadingFileName) )
				{
					sendCancelled(fileName);

					loadingFileName = "";
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				// errors of merge-and-delete loads are not reported
				if( !(intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE", false)) )
				{
					if( fileName != null && fileName.equals(loadingFileName) )
					{
						sendError();

						loadingFileName = "";
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
			{
				fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");

				// A missing file asked for by preload is only marked, so preload skips it from now
				// on; a missing file for a regular load is reported as an error.
				if( intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE", false) )
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if( fileName != null && fileName.equals(loadingFileName) )
					{
						sendError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		/**
		 * The updater answers for downloads tagged with another cache file. Each branch lowers the
		 * active count only if the key is still pending, and at zero saves and leaves the
		 * foreground.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	
			if( "com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				// KEY is the audio key and PATH the downloaded file, as set by the downloader
				// receiver on the updater intent.
				String key = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.KEY");
	
				if( key != null && key.length() > 0 )
				{
					String toPath = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.PATH");

					boolean autoplay =
						intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY", false);
	
					// Autoplay is fired from the extras copied from the downloader result, whether
					// or not the key is pending.
					if( autoplay )
					{
						PendingIntent autoplayListener =
							intent.getParcelableExtra("com.nordeto.gdragonmusicofalbum.extra.AUTOPLAY_INTENT");
						if( autoplayListener != null )
						{
							try { autoplayListener.send(); } catch( PendingIntent.CanceledException ce ) { }
						}
					}

					// in case this was the last active download, leave the foreground
					boolean active = isDownloadPending(key);

					if( active )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						// DOWNLOADED is broadcast in both branches; being pending decides only
						// whether the count and the pending set change.
						sendDownloaded(key, toPath);

						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						sendDownloaded(key, toPath);
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				// A cancelled update sends no broadcast of its own; only the count bookkeeping
				// runs.
				String key = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.KEY");

				if( key != null && key.length() > 0 )
				{
					// in case this was the last active download, leave the foreground
					boolean active = isDownloadPending(key);

					if( active )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if( "com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				// A failed update likewise sends no error broadcast; only the pending set and the
				// count are updated.
				String key = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.KEY");

				if( key != null && key.length() > 0 )
				{
					// in case this was the last active download, leave the foreground
					boolean active = isDownloadPending(key);

					if( active )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(key);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
