package com.nordeto.gdragonmusicofalbum;

import android.content.Context;
import android.os.Environment;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The downloaded audio files of one cache file, keyed by each file's URI. Its methods may be called
 * from worker threads; the listeners are called on the calling thread.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String key, String name, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public StatusListener statusListener;

	// told when setPath deletes a replaced file
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	// the entry for key, created if missing
	private synchronized CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if( item == null )
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public final void setStatus(String key, CacheStatus status)
	{
		StatusListener listener = statusListener;

		item(key).status = status;

		if( listener != null )
			listener.onStatusChanged(key, status);
	}

	public final void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public final void setFinished(String key, boolean finished)
	{
		item(key).finished = finished;
	}

	/**
	 * An existing file at the entry's former path is deleted, and deleteListener told the outcome.
	 */
	public final void setPath(String key, String path)
	{
		CacheItem item = item(key);
		String oldPath = item.path;

		item.path = path;

		if( oldPath.length() > 0 && !(oldPath.equals(path)) && new File(oldPath).exists() )
		{
			boolean deleted = new File(oldPath).delete();

			DeleteListener listener = deleteListener;
			if( listener != null )
				listener.onFileDeleted(key, oldPath, deleted);
		}
	}

	public final String getPath(String key)
	{
		return getItem(key).path;
	}

	public final CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	/**
	 * Returns CacheItem.empty() for a key with no entry.
	 */
	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item : CacheItem.empty());
	}

	public final synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public final boolean isCached(String key)
	{
		CacheItem item = getItem(key);
		return (item.finished && item.path.length() > 0);
	}

	/**
	 * Takes in every entry of other, replacing the entry of a key both hold.
	 */
	public final synchronized void merge(AudioCacheMap other)
	{
		synchronized( other )
		{
			items.putAll(other.items);
		}
	}

	/**
	 * The folder downloads go into
	 */
	public final String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.nordeto.gdragonmusicofalbum/cache/audio").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the key's last segment, that neither exists nor belongs
	 * to an entry.
	 */
	public final synchronized String createPath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		File file = new File(getDirectory(), name);

		for( int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++ )
			file = new File(getDirectory(), i + "_" + name);

		return file.getAbsolutePath();
	}

	private boolean isUsed(String path)
	{
		for( CacheItem item : items.values() )
		{
			if( item.path.equals(path) )
				return true;
		}
		return false;
	}

	/**
	 * Reads a map saved by write from the app's private file fileName; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName)
		throws IOException, JSONException
	{
		File file = context.getFileStreamPath(fileName);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		byte[] data = new byte[(int)file.length()];

		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}

		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);

		for( Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = map.item(key);

			item.status = CacheStatus.valueOf(entry.getString("status"));
			item.progress = entry.getInt("progress");
			item.finished = entry.getBoolean("finished");
			item.path = entry.getString("path");
		}

		return map;
	}

	/**
	 * Writes map to the app's private file fileName as one JSON object: each key holds its entry's
	 * status, progress, finished and path.
	 */
	static void write(Context context, String fileName, AudioCacheMap map)
		throws IOException, JSONException
	{
		JSONObject json = new JSONObject();

		// held while writing too, so the saver and the updater never write one map's file at once
		synchronized( map )
		{
			for( Map.Entry<String, CacheItem> e : map.items.entrySet() )
			{
				CacheItem item = e.getValue();
				JSONObject entry = new JSONObject();

				entry.put("status", item.status.name());
				entry.put("progress", item.progress);
				entry.put("finished", item.finished);
				entry.put("path", item.path);
				json.put(e.getKey(), entry);
			}

			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
	}
}
