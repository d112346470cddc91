/*
 * Loads one saved cache map on IntentService's worker thread and makes it available through
 * AudioCacheService's registry under its file name. The outcome is reported as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and
 * the request's MERGE_AND_DELETE flag.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named in FILENAME from the app's files, registers its map with
 * AudioCacheService and broadcasts the outcome.
 */
public class AudioCacheLoader
extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
		String result;
		try
		{
			// The map has no delete listener, so files of records trimmed to the default size are
			// removed without notice.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.readFrom(getFileStreamPath(fileName));
			// Registration happens only after a complete read; a failed read leaves the registry
			// unchanged.
			AudioCacheService.registerCacheMap(fileName, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// This is caught before the general Exception because FileNotFoundException is a
			// subclass of it.
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
		// The flag defaults to false when the request had none.
		broadcast.putExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE",
						   intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
