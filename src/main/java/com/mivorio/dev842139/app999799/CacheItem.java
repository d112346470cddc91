/*
 * A plain mutable record with no behaviour of its own: every field is public, and empty() gives
 * one with state NONE, an empty path and zero size and position.
 */
package com.mivorio.dev842139.app999799;

/**
 * One cache record: the state of a track's download or playback, and its file once cached.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	/**
	 * True while the item's file is in the cache.
	 */
	public boolean local;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int size;
	public int position;
	
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
