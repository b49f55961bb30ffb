package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one, in that file's
 * map, and saves the file. The result broadcast carries the request's extras.
 */
public class AudioCacheUpdater
	extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));

		String fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.KEY");
		String action = "com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.ERROR";

		try
		{
			// the registered map, or else the one saved in the file
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if( map == null )
				map = AudioCacheMap.read(this, fileName);

			map.setPath(key, intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.PATH"));
			map.setFinished(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);

			AudioCacheMap.write(this, fileName, map);
			action = "com.nordeto.gdragonmusicofalbum.AudioCacheUpdater.broadcast.SAVED";
		}
		catch( IOException | JSONException e )
		{
		}

		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		stopForeground(true);
	}
}
