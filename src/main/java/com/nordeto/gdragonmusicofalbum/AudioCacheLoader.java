/*
 * Loads one saved cache map per intent on the IntentService worker thread, registers it with the
 * service, and reports the outcome by a local broadcast that carries the file name and the
 * request's merge flag.
 */
package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService.putCache
 */
public class AudioCacheLoader
	extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");
		String action;

		try
		{
			// putCache runs only if the read succeeds, so a failed read makes no putCache call.
			AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
			action = "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.LOADED";
		}
		catch( FileNotFoundException e )
		{
			action = "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch( IOException | JSONException e )
		{
			action = "com.nordeto.gdragonmusicofalbum.AudioCacheLoader.broadcast.ERROR";
		}

		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
		// Copied through with a false default, whatever the outcome.
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
