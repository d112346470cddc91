/*
 * Applies a finished download to a cache file in one request. It uses the live registered map or
 * builds a temporary map from the file, then marks the key and writes the whole map back. Without
 * the SET_DOWNLOADED action and non-empty file name, key and path, it touches nothing and reports
 * CANCELLED.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app999799.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached
 * and DOWNLOADED at PATH in the file named in AUDIO_CACHE_FILENAME (its registered map when
 * there is one), and the file is saved. The broadcast echoes the request's extras.
 */
public class AudioCacheUpdater
extends IntentService
{
	/**
	 * Differs from AudioCacheSaver's id 2, so the two notifications stay separate.
	 */
	private static final int NOTIFICATION_ID = 3;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.PATH");
		String result = "CANCELLED";
		if ("com.mivorio.dev842139.app999799.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
		&& fileName != null && fileName.length() > 0
		&& key != null && key.length() > 0
		&& path != null && path.length() > 0)
		{
			try
			{
				File file = getFileStreamPath(fileName);
				AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
				if (map == null)
				{
					// The temporary map has no listeners, so records trimmed to the default size
					// lose their files without notice.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try
					{
						map.readFrom(file);
					}
					catch (FileNotFoundException e)
					{
						// A file not saved yet starts empty.
					}
				}
				// Each setter may create the record and trim. setItemState calls a registered
				// map's status listener on this worker thread.
				map.setFilePath(key, path);
				map.setItemFlag(key, true);
				map.setItemState(key, CacheState.DOWNLOADED);
				// The full map is rewritten, so the file holds every record, not just this key's.
				map.writeTo(file);
				result = "SAVED";
			}
			catch (Exception e)
			{
				// A read error other than a missing file, or a write error, reports ERROR; a
				// registered map keeps the change in memory either way.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so receivers get the same KEY, PATH and file name.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
