/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status queries can read progress from any
 * context. A load reads the file through a PlaylistLoader, checks the age of its timestamp and
 * keeps the result in the static loadedPlaylist. An expand builds a new playlist from that stored
 * one plus four string-array resources, and can then save it; a save writes loadedPlaylist. Cancel
 * requests are caught in onStartCommand before queuing, and onDestroy also cancels work unless a
 * save is under way.
 */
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audio472452_PlaylistManager extends IntentService
{
	/**
	 * Names the SharedPreferences file that holds "STATUS" and also starts every action and
	 * broadcast name; getPrefix returns it with a trailing dot.
	 */
	private static final String PREFIX = "com.nordeto.gdragonmusicofalbum.Audio472452.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.nordeto.gdragonmusicofalbum.PlaylistManager";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PREFIX = PREFIX + ".action";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread.
	 * updateStatus also mirrors it into SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These hold the current job's loader or expander so that onStartCommand and onDestroy, on the
	 * main thread, can cancel it; savePlaylist also puts its writing loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance. Load and expand replace it, expand and save
	 * read it, and other classes reach it through setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio472452_PlaylistManager()
	{
		super(Audio472452_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that starts this service to load the playlist from the given file.
	 *
	 * @see android.app.IntentService
	 *
	 * @return An intent starting this service/loading action with the given parameters.
	 * @param filename File name of datafile.
	 * @param context The context of the current activity.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts cached data of any age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or when load ends cancelled or
	 * failed. A cancelled load leaves the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Stored in the field before loading starts, so a cancel that arrives during the load can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// just load from cache if it's not too old
				long nowMilliseconds = System.currentTimeMillis();

				// The load can end cancelled or failed without throwing, so both flags are checked
				// afterwards.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					 // handle modified date
					long lastModifiedDateMilliseconds = loader.timestamp;

					long ageMilliseconds = nowMilliseconds - lastModifiedDateMilliseconds;

					// Example: with maxAge of one day (86,400,000) and a timestamp 1,000 ms old,
					// the age is 1,000 and the playlist is accepted. A timestamp in the future
					// gives a negative age, which counts as STALE unless maxAge is 0 or less.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
					{
						playlist = loader.createPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value persisted by updateStatus, or returns UNKNOWN if none has been written yet.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusToGet = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			statusToGet = PlaylistStatus.valueOf(statusName);
		}

		return statusToGet;
	}

	/**
	 * These checks read the persisted status, so they reflect the last step any instance recorded,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusToCheck = getStatus(context);

		return (statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusToCheck = getStatus(context);

		return (statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus statusToCheck = getStatus(context);

		return statusToCheck == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix()
	{
		return PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Trigger cancellation status
		if (status != PlaylistStatus.SAVING)
		{
			// During a save the loader is left alone. Otherwise, a running or pending loader is
			// marked cancelled by setting its state directly.
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so an empty filename moves
				// the status from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any of the three flags counts as a cancel. Receivers then get an ERROR
					// broadcast whose status is CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast goes out, so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// A null playlist follows STALE, NOT_FOUND or ERROR_LOADING, or FRESH
							// if createPlaylist returned null. The status name is sent so
							// receivers can tell these cases apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the static loadedPlaylist. Without an earlier load, it ends
				// with ERROR_EXPANDING and an error broadcast that carries no id.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;
					// A missing resource-id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received before this job ran stops it here, before any expander is
					// created.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander takes the old playlist's locations, base path, base
								// URL and default track type before it builds the new playlist.
								expander.locations = oldPlaylist.locations;
								expander.basePath = oldPlaylist.basePath;
								expander.baseUrl = oldPlaylist.baseUrl;
								expander.defaultTrackType = oldPlaylist.defaultTrackType;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand never
					// replaces loadedPlaylist.
					if (expander != null && expander.isCancelled())
					{
						  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						  broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// EXPANDED is recorded and AudioService notified before the broadcast.
							// An optional save then moves the status on to SAVING, and then to
							// SAVED or ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							// Replace the loaded Playlist with the expanded one and announce it.
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								loadedPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							 // Save the expanded playlist if requested
							if (saveAfterExpand)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// Saves whatever loadedPlaylist holds; if that is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// success becomes true only when the playlist is non-null, the filename is not empty and
		// save throws no IOException. Every other path sends an ERROR broadcast carrying the
		// filename.
		boolean success = false;
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Kept in the loader field, where onDestroy sees it but skips cancelling while the
				// status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
				   try
				   {
					   loader.save(this, filename);
					   success = true;
				   }
				   catch (IOException e)
				   {
					   e.printStackTrace();
				   }
				}
			}
		}

		if (success)
		{
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(PlaylistStatus statusValue)
	{
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		// commit writes synchronously, so getStatus returns the new value as soon as this method
		// returns.
		status = statusValue;

		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + ".ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Takes the status from the field, so each caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Get control events before IntentService handles them
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
		   	  // Cancel operations
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
			   stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
