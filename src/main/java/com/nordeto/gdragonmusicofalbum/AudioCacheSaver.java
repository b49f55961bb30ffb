/*
 * For each save request, looks up the map that AudioCacheService holds under the FILENAME extra
 * and writes it with AudioCacheMap.write. It then sends a local SAVED or ERROR broadcast carrying
 * the same file name. IntentService handles requests one at a time on its worker thread, so each
 * request enters and leaves the foreground on its own.
 */
package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files
 */
public class AudioCacheSaver
	extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));

		String fileName = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Stays ERROR unless write returns normally, so a name with no registered map (null) and
		// an IOException or JSONException all report ERROR.
		String action = "com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.ERROR";

		if( map != null )
		{
			try
			{
				AudioCacheMap.write(this, fileName, map);
				action = "com.nordeto.gdragonmusicofalbum.AudioCacheSaver.broadcast.SAVED";
			}
			catch( IOException | JSONException e )
			{
			}
		}

		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		// Passing true also removes the notification that startForeground posted.
		stopForeground(true);
	}
}
