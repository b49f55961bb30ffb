/*
 * Called by AudioCacheMap.setStatus after it stores a key's new status.
 */
package com.nordeto.gdragonmusicofalbum;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;

public interface StatusListener
{
	void onStatusChanged(String key, CacheStatus status);
}
