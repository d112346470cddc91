/*
 * Three constant switches with no state; every call returns the same answer.
 */
package com.mivorio.dev842139.app999799;

/**
 * The download cache settings. The app ships them fixed: caching and auto caching on, the
 * download queue off.
 */
public final class CacheSettings
{
	public static boolean isCacheEnabled()
	{
		return true;
	}
	
	public static boolean isAutoCacheEnabled()
	{
		return true;
	}
	
	public static boolean isDownloadQueueEnabled()
	{
		return false;
	}
}
