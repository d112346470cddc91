/*
 * Listener through which a playlist load reports a named file's new CacheItem state.
 */
package com.mivorio.dev842139.app999799;

public interface PlaylistLoadTask
{
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.CacheState state);
	}
}
