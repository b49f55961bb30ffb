/*
 * Declares cache operations that each address an entry by file name: updating its status, progress
 * and finished flag, preloading or selecting it, queueing, cancelling or deleting its download,
 * and querying it, whether it is held or cached and its cached path.
 */
package com.nordeto.gdragonmusicofalbum;

import android.app.PendingIntent;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;

/**
 * The cache calls a bound client makes on AudioCacheService
 */
public interface AudioCacheApi
{
	void setItemStatus(String fileName, CacheStatus status);

	void setItemProgress(String fileName, int progress);

	void setItemFinished(String fileName, boolean finished);

	void preload(String fileName);

	void selectFile(String fileName);

	boolean enqueueDefaultDownload(String fileName);

	boolean enqueueDownload(String fileName, boolean overwrite,
		boolean autoplay, PendingIntent autoplayListener);

	boolean deleteCachedFile(String fileName);

	void cancelDownload(String fileName);

	CacheItem getCacheItem(String fileName);

	boolean containsItem(String fileName);

	boolean isFileCached(String fileName);

	String getCachedPath(String fileName);
}
