/*
 * Downloads FROM_URI into the file at TO_PATH on IntentService's worker thread and reports each
 * step as a local broadcast: DOWNLOADING, then PROGRESS while bytes arrive, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL intents are recorded in cancelTimes from onStartCommand on the main
 * thread. The worker checks that map before connecting and after each read, so a running download
 * can stop between buffers.
 */
package com.nordeto.gdragonmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras.
 */
public class FileDownloader
	extends IntentService
{
	/**
	 * TIMESTAMP of the latest CANCEL for each URI; a download of that URI requested no later is
	 * cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// acted on here, as onHandleIntent only gets to it after the running download
		if( intent != null &&
			"com.nordeto.gdragonmusicofalbum.FileDownloader.action.CANCEL".equals(intent.getAction()) )
		{
			String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");

			// A CANCEL without FROM_URI is ignored. One without TIMESTAMP stores Long.MAX_VALUE,
			// which no request timestamp can exceed, so it cancels every request for that URI,
			// later ones too.
			if( from != null )
				cancelTimes.put(from,
					intent.getLongExtra("com.nordeto.gdragonmusicofalbum.extra.TIMESTAMP", Long.MAX_VALUE));
		}

		// CANCEL intents still go through super so they are queued; onHandleIntent returns at once
		// for them.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String from, long timestamp)
	{
		Long cancelTime = cancelTimes.get(from);
		// Example: a CANCEL stamped 1000 stops requests stamped 1000 or earlier but not one
		// stamped 1001, so a URI can be requested again after a cancel.
		return (cancelTime != null && cancelTime >= timestamp);
	}

	private void broadcast(Intent request, String action, Intent broadcastIntent)
	{
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are added after the caller's, so receivers get FROM_URI, TO_PATH
		// and the rest of the request alongside the result.
		broadcastIntent.putExtras(request.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL was handled in onStartCommand
		if( intent == null ||
			"com.nordeto.gdragonmusicofalbum.FileDownloader.action.CANCEL".equals(intent.getAction()) )
			return;

		String from = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.TO_PATH"));
		// A missing TIMESTAMP reads as 0, so any CANCEL recorded for the URI with a non-negative
		// time cancels it.
		long timestamp = intent.getLongExtra("com.nordeto.gdragonmusicofalbum.extra.TIMESTAMP", 0);

		if( isCancelled(from, timestamp) )
		{
			broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.CANCELLED", new Intent());
			return;
		}

		// An existing file counts as already downloaded unless OVERWRITE is set; no connection is
		// opened in that case.
		if( file.exists() &&
			!(intent.getBooleanExtra("com.nordeto.gdragonmusicofalbum.extra.OVERWRITE", false)) )
		{
			broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADED", new Intent());
			return;
		}

		broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADING", new Intent());

		OutputStream out = null;

		try
		{
			URLConnection connection = new URL(from).openConnection();

			String accept = intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra.ACCEPT_HEADER");
			if( accept != null )
				connection.setRequestProperty("Accept", accept);

			// compared without parameters such as "; charset=utf-8"
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes =
				intent.getStringArrayListExtra("com.nordeto.gdragonmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES");

			if( type != null && unacceptableTypes != null )
			{
				type = type.split(";")[0].trim();

				// A match throws into the catch below, which broadcasts ERROR; out is still null,
				// so no file is deleted.
				for( String unacceptable : unacceptableTypes )
				{
					if( unacceptable.equalsIgnoreCase(type) )
						throw new IOException("Unacceptable MIME type " + type + " for " + from);
				}
			}

			// This is -1 when the server gives no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = 0;
			byte[] buffer = new byte[16384];
			int n;

			// Opened before out, so a failure here reaches the catch with out null and leaves any
			// existing file alone.
			InputStream in = connection.getInputStream();
			try
			{
				out = new FileOutputStream(file);

				while( (n = in.read(buffer)) > 0 )
				{
					if( isCancelled(from, timestamp) )
					{
						// Closed before the delete; in is closed by the finally even though this
						// path returns.
						out.close();
						file.delete();
						broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.CANCELLED", new Intent());
						return;
					}

					out.write(buffer, 0, n);
					progressBytes += n;

					// at most two progress broadcasts a second
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always broadcasts. After
					// that, chunks arriving 200 and 400 ms later are skipped and one at 500 ms is
					// sent.
					if( now - lastProgressTime >= 500 )
					{
						lastProgressTime = now;

						Intent progressIntent = new Intent();
						progressIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.PROGRESS_BYTES", progressBytes);
						progressIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.TOTAL_BYTES", totalBytes);
						broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.PROGRESS", progressIntent);
					}
				}

				// Closed inside the try so that a failing close is reported as ERROR and the file
				// is deleted.
				out.close();
			}
			finally
			{
				in.close();
			}

			// No final PROGRESS is sent, so the last one received may show fewer bytes than were
			// written.
			broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.DOWNLOADED", new Intent());
		}
		catch( IOException e )
		{
			// drop a partial file
			if( out != null )
			{
				// A failing close is ignored so that the delete and the ERROR broadcast still
				// happen.
				try { out.close(); } catch( IOException ce ) { }
				file.delete();
			}

			Intent errorIntent = new Intent();
			// toString carries the exception's class name as well as its message.
			errorIntent.putExtra("com.nordeto.gdragonmusicofalbum.extra.ERROR_MESSAGE", e.toString());
			broadcast(intent, "com.nordeto.gdragonmusicofalbum.FileDownloader.broadcast.ERROR", errorIntent);
		}
	}
}
