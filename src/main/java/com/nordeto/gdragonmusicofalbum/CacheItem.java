package com.nordeto.gdragonmusicofalbum;

/**
 * One entry of an AudioCacheMap: the state of a single downloaded audio file
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public CacheStatus status = CacheStatus.READY;

	public int progress;

	// true once the file has been downloaded completely
	public boolean finished;

	public String path = "";

	/**
	 * A new item standing for a key that has no entry
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
