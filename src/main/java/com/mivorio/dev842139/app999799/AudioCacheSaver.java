/*
 * Saves one registered cache map to its file on request. Requests run one at a time on
 * IntentService's worker thread while the service is in the foreground. The map is found by file
 * name in AudioCacheService's registry. The result, SAVED, ERROR or CANCELLED, becomes the suffix
 * of the broadcast action, and the file name goes back as an extra.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files. A name with no registered map is cancelled.
 */
public class AudioCacheSaver
extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's id 3, so each service keeps its own notification.
	 */
	private static final int NOTIFICATION_ID = 2;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(NOTIFICATION_ID, workNotification(this));
	}
	
	/**
	 * The notification the cache's file services show while they work in the foreground.
	 */
	static Notification workNotification(Context context)
	{
		// Posts on the audio_cache channel, with only a small icon set.
		return new NotificationCompat.Builder(context, "audio_cache")
			   .setSmallIcon(android.R.drawable.stat_notify_sync)
			   .build();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		// CANCELLED stays when no map is registered under the name, and no file is touched.
		String result = "CANCELLED";
		if (map != null)
		{
			try
			{
				map.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (Exception e)
			{
				// Any failure while writing reports ERROR, and the file may then be only partly
				// written.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
