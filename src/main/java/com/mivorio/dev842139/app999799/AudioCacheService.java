/*
 * Runs an Android service that owns the in-memory audio cache map for the currently selected cache
 * file and turns requests into work for other services: FileDownloader for downloads,
 * AudioCacheSaver and AudioCacheLoader for saving and loading cache files, and AudioCacheUpdater
 * for recording downloads in a file that is no longer current. Four inner receivers, registered in
 * onCreate on the local broadcast manager, take those services' result broadcasts and update the
 * shared state: the current map and file name, the pending-download set and activeCount. Each
 * started download raises activeCount and each ending lowers it. When it reaches zero the cache is
 * saved if it changed and the foreground notification is dropped. Save and load results are acted
 * on only when their file name matches the one recorded as in flight, and everything the service
 * reports goes out again as its own AudioCache broadcasts.
 */
package com.mivorio.dev842139.app999799;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev842139.app999799.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements PlaylistLoadTask
{
	/**
	 * Handles results from AudioCacheUpdater, which records a download in a cache file other than
	 * the current one (started from the downloader receiver's DOWNLOADED branch). SAVED relays a
	 * DOWNLOADED broadcast and fires any autoplay intent. CANCELLED and ERROR only release the
	 * bookkeeping held for the key.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", false);
					// CanceledException is swallowed so that a dead autoplay intent cannot stop
					// the pending-set and activeCount bookkeeping that follows.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{}
						}
					}
					// Only a key recorded by trackDownload holds a slot in activeCount, so
					// activeCount is lowered only for downloads this instance started or saw
					// start; other keys just get the broadcast.
					if (isDownloadPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							// The set is dropped to null once empty; trackDownload recreates it
							// and isDownloadPending treats null as empty.
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeCount;
						// Clamped at zero so extra end events cannot drive the count negative;
						// when the last active download ends, unsaved changes are saved and
						// stopForeground(true) removes the download notification.
						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.KEY");
				// For the updater's CANCELLED, as for its ERROR below, nothing is broadcast; a
				// pending key only gives back its slot.
				if (key != null
				&& key.length() > 0
				&& isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeCount;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.KEY");
				if (key != null
				&& key.length() > 0
				&& isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeCount;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Tracks FileDownloader events. valuesMatch is true when the download was started while its
	 * tagged cache file (AUDIO_CACHE_FILENAME, set in download) is still current; otherwise an
	 * event is still handled if the current map already holds the URI.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while "a" was current, then switchFile("b"); cacheFile
			// "a" differs from "b", so valuesMatch is false and the event touches this map only if
			// map "b" has the URI.
			boolean valuesMatch = (cacheFile != null)
								  &&
								  (cacheFile.equals(currentFileName));
			if ("com.mivorio.dev842139.app999799.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& (valuesMatch || cache.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.TO_PATH");
					// trackDownload is a set add, so a URI already tracked by download() stays as
					// one entry; activeCount was already raised when download() showed the
					// notification.
					cache.setItemState(fromUri, CacheState.DOWNLOADING);
					trackDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev842139.app999799.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0)
				{
					// This flag decides whether this event gives back an activeCount slot.
					boolean decrementActiveCount = false;
					if (valuesMatch
					|| cache.hasItem(fromUri))
					{
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", false);
						String toPath = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.TO_PATH");
						cache.setItemFlag(fromUri, true);
						cache.setItemState(fromUri, CacheState.DOWNLOADED);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException cex)
								{}
							}
						}
						// Computed before the URI is removed from the pending set below, since
						// after removal isDownloadPending would always be false.
						decrementActiveCount = ((valuesMatch) || (isDownloadPending(fromUri)));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrementActiveCount)
						{
							--activeCount;
							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!valuesMatch)
					{
						//
						// The download belongs to another cache file; have the
						// updater record it in that file.
						//
						String toPath = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.TO_PATH");
						// A download that belongs to another file and is also held by the current
						// map is handled twice: the current map is updated above and the updater
						// is asked to record it in its own file here.
						if (cacheFile != null && !cacheFile.isEmpty()
						&& fromUri != null && !fromUri.isEmpty()
						&& toPath != null && !toPath.isEmpty())
						{
							Intent i = new Intent("com.mivorio.dev842139.app999799.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
								// copied first and the three keys the updater needs are then set
								// over them.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.mivorio.dev842139.app999799.extra.AUDIO_CACHE_FILENAME", cacheFile);
							i.putExtra("com.mivorio.dev842139.app999799.extra.KEY", fromUri);
							i.putExtra("com.mivorio.dev842139.app999799.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& (valuesMatch || cache.hasItem(fromUri)))
				{
					// Missing byte extras default to 0; the values are cast to int for the
					// determinate progress bar.
					long bytesLoaded = intent.getLongExtra("com.mivorio.dev842139.app999799.extra.PROGRESS_BYTES", 0L);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev842139.app999799.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.TO_PATH");
					// The shown name is the part after the last '/', or after the last '\\' if
					// there is no '/'; "music/track1.mp3" becomes "track1.mp3", and a path without
					// separators is shown whole.
					String fileName = "";
					if (toPath != null)
					{
						fileName = toPath;
						int index = fileName.lastIndexOf('/');
						if (index < 0)
						{
							index = fileName.lastIndexOf('\\');
						}
						if (index >= 0)
						{
							fileName = fileName.substring(index + 1);
						}
					}
					// The shared builder keeps title, icon and channel; posting under the id used
					// by startForeground updates the foreground notification in place.
					Notification notification = getNotificationBuilder()
										.setContentText(fileName)
										.setProgress((int)bytesTotal, (int)bytesLoaded, false)
										.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev842139.app999799.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& (valuesMatch || cache.hasItem(fromUri)))
				{
					// A cancel always marks the item, but releases a slot only for a current-file
					// or pending download, as in DOWNLOADED.
					cache.setItemState(fromUri, CacheState.CANCELLED);
					if ((valuesMatch) || (isDownloadPending(fromUri)))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
				if (fromUri != null
				&& fromUri.length() > 0
				&& (valuesMatch || cache.hasItem(fromUri)))
				{
					cache.setItemState(fromUri, CacheState.ERROR);
					// A non-empty message is sent in the FILE extra of the AudioCache ERROR
					// broadcast; without one, broadcastError sends an empty FILE.
					String message = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev842139.app999799.extra.FILE", message);
						broadcaster.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					if ((valuesMatch) || (isDownloadPending(fromUri)))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results for two kinds of load: merge-and-delete loads from
	 * loadAndMerge, which fold another file's map into the current cache and delete that file, and
	 * plain loads from startLoad, which finish a switch to currentFileName.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE", false);
				if (fileName != null && fileName.length() > 0)
				{
					if (mergeAndDelete)
					{
						// Merges only when the loaded file is not the current one and a map is
						// registered under its name.
						boolean wasMerged = false;
						if (fileName != null
						&& fileName.length() > 0
						&& !fileName.equals(currentFileName))
						{
							AudioCacheMap newCache = findCacheMap(fileName);
							if (newCache != null)
							{
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;
								if ((newCache != cache)
								&& (cache != null))
								{
									// The loaded map absorbs the current map's items, then becomes
									// the current map and is registered under the current name.
									// Example: current "main", merging "old": map "old" takes in
									// map "main"'s items, is registered as "main", then file "old"
									// is deleted and its entry removed.
									newCache.mergeFrom(cache);
								}
								cache = newCache;
								registerCacheMap(currentFileName, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File f = getFileStreamPath(fileName);
								final String filePath = f.getAbsolutePath();
								if (f.exists())
								{
									// The delete result is not used; the file is marked not found
									// below whatever the delete does.
									FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									});
									fdt.execute(filePath);
								}
								// The mark makes loadAndMerge skip this name from now on, and the
								// registry entry under the old name is dropped.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null
								&& fileName.length() > 0
								&& cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
								wasMerged = true;
							}
						}
						if (wasMerged)
						{
							// Setting lastChangeTime makes hasUnsavedChanges true, so the merged
							// map is written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// A plain load counts only for the file that is still current; a load for
						// a file switched away from is ignored. The merge copies the current map's
						// items into the map now registered under the name when that map is a
						// different one.
						switchCache(fileName, true);
						if (fileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// Cleared so startLoad, which rejects the name of the load in flight,
						// accepts this file again.
						loadFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				// Only the load in flight is reported as cancelled; stale cancels are ignored.
				if (fileName != null && fileName.equals(loadFileName))
				{
					broadcastCancelled(fileName);
					loadFileName = "";
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only marked, so loadAndMerge will not try it again,
				// and no error is broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadFileName))
				{
					broadcastError();
					loadFileName = "";
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are silent; only the plain load in flight reports one.
				if (!mergeAndDelete
				&& (fileName != null && fileName.equals(loadFileName)))
				{
					broadcastError();
					loadFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				// Only the result for the save in flight counts. Clearing saveFileName lets
				// startSave accept this name again, and on every outcome a queued file, if any, is
				// loaded next.
				if (fileName != null && fileName.equals(saveFileName))
				{
					// A successful save sets lastSaveTime to the time the save started, so
					// hasUnsavedChanges stays false until the next status change, and changes made
					// while the save was in flight still count.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName))
				{
					broadcastCancelled(fileName);
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName))
				{
					broadcastError();
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Static registry of maps by cache file name, created lazily and shared beyond one service
	 * instance. The saver intent carries only the file name, and startSave registers the map under
	 * that name just before starting it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	// The running service, for AudioService to find cached files
	static AudioCacheService instance;
	/**
	 * An empty name means no file is selected yet; switchFile then merges the in-memory items
	 * instead of saving first.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight and of the load in flight; "" means none. Both stay null until
	 * onCreate registers the receivers.
	 */
	private String saveFileName;
	private String loadFileName;
	/**
	 * Name waiting for a load after the current save ends; startLoad clears it when it starts that
	 * name.
	 */
	private String queuedFileName = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * hasUnsavedChanges compares these two times. Example: a change at t=100, a save starting at
	 * t=150, a change at t=170; on success lastSaveTime becomes 150, and 170 > 150 keeps the
	 * second change unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Every broadcast in and out of this service goes through this process-local manager, set in
	 * onCreate.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs of downloads started or seen starting; null stands for an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the foreground notification: raised once per download() that
	 * starts FileDownloader, lowered by each end event and never below zero.
	 */
	private int activeCount;
	/**
	 * Given to each map the service uses; turns the result of a delete reported by the map into a
	 * DELETED or an ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String filePath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, filePath);
			}
			else
			{
				String message = getString(R.string.unable_to_delete_file, filePath);
				broadcastErrorMessage(key, message);
			}
		}
	};
	private PlaylistLoadTask.StatusListener externalListener;
	/**
	 * Every item status change marks the cache as changed, which is what lets saveIfChanged write
	 * it, and is rebroadcast as STATUS_CHANGE.
	 */
	private PlaylistLoadTask.StatusListener statusListener = new PlaylistLoadTask.StatusListener()
	{
		@Override
		public void onStatusChanged(String fileName, CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(fileName, state);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(fileName, state);
			}
		}
	};
	/**
	 * Starts with the same size as defaultCacheSize; onCreate attaches the status listener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

	static int defaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Each call takes one activeCount slot; because every call uses the same id, all downloads
	 * share one notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Empty names are ignored. A null map removes the entry, since ConcurrentHashMap does not
	 * accept null values.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(fileName, cacheMap);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, an unknown name, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap findCacheMap(String fileName)
	{
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0
		&& cacheMaps != null)
		{
			cacheMap = cacheMaps.get(fileName);
		}
		return cacheMap;
	}
	
	/**
	 * Sets a lasting flag in the private "AudioCacheService" preferences under "notfound_" plus
	 * the name, for example "notfound_old.cache"; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * False for a null or empty name or when no flag was written.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName)
	{
		boolean result = false;
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}
	
	/**
	 * A request for the file already being saved is dropped. A different file replaces
	 * saveFileName: while "a" saves, startSave("b") makes the later SAVED for "a" be ignored by
	 * the receiver.
	 */
	private void startSave(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0
		&& cache != null
		&& !fileName.equals(saveFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cache);
			intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
			saveFileName = fileName;
			// The start time, not the end time, becomes lastSaveTime on success, so changes made
			// during the save stay unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * With no current file, startSave rejects the empty name and nothing happens.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSave(currentFileName, cache);
		}
	}
	
	/**
	 * Saves the current file whether or not it changed.
	 */
	private void saveCurrent()
	{
		registerCacheMap(currentFileName, cache);
		saveFile(currentFileName);
	}
	
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused by the progress updates and the foreground notification. Its channel
	 * id matches the one created in onCreate, and setOnlyAlertOnce keeps each progress update from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			Context appContext = getApplicationContext();
			notificationBuilder =
						new NotificationCompat.Builder(appContext, "audio_cache")
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Ignores a null or empty name and the name already loading; the load is tracked by
	 * loadFileName until the loader's result arrives.
	 */
	final void startLoad(String fileName)
	{
		if (fileName != null && fileName.length() > 0
		&& !fileName.equals(loadFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
			loadFileName = fileName;
			startService(intent);
			if (fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}
	
	private void saveFile(String fileName)
	{
		startSave(fileName, this.cache);
	}
	
	/**
	 * fileName must not be null. Switching to the current name does nothing. With no current file
	 * the in-memory items are carried into the target's map; otherwise the current file is saved
	 * first and the switch does not merge. With a null cache it goes straight to switchCache
	 * without merging.
	 */
	public final void switchFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			//
			// Save the current cache before switching; with no current file,
			// the items in memory are merged into the new cache.
			//
			if (cache != null)
			{
				if (!fileName.equals(currentFileName))
				{
					if (currentFileName != null && currentFileName.length() > 0)
					{
						saveCurrent();
					}
					else
					{
						switchCache(fileName, true);
						return;
					}
				}
				else
				{
					return;
				}
			}
			switchCache(fileName, false);
		}
	}
	
	/**
	 * With no map registered under the name, a fresh map is registered and a load started, and the
	 * merge flag has no effect here; the LOADED handler calls this again with merge once the load
	 * ends. With a registered map, it gets this service's listeners and becomes current, absorbing
	 * the old map when merge is set.
	 */
	private void switchCache(String fileName, boolean merge)
	{
		AudioCacheMap newCache = findCacheMap(fileName);
		if (newCache == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			registerCacheMap(fileName, cache);
			startLoad(fileName);
		}
		else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (merge
			&& (cache != null)
			&& (newCache != cache))
			{
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFileName = fileName;
	}
	
	private void trackDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isDownloadPending(String fromUri)
	{
		return (pendingDownloads != null)
				&&
				(fromUri != null)
				&&
				(pendingDownloads.contains(fromUri));
	}
	
	/**
	 * Sent when download() finds a cached file that still exists, instead of downloading it again.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastStatusChange(String fileName, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILE", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The deleted file's path is sent under the TO_PATH key, the same key the download broadcasts
	 * use.
	 */
	final void broadcastDeleted(String fromUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sends an ERROR with an empty FILE extra, for failures that have no file or message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Unlike broadcastError, carries the key in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILE", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app999799.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning true from onUnbind below makes the system call onRebind when clients bind
		// again.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Static handle to the running service; onDestroy clears it only if it still points to
		// this instance.
		instance = this;
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		//
		// Create channels for Android 8.0 and up.
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
																  getString(R.string.audio_manager_notification_channel),
																  NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// A null or EMPTY map is replaced before the status listener is attached.
		if (cache == null
		|| cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;
		
		// Each receiver is registered only if absent. Resetting saveFileName and loadFileName here
		// means no stale in-flight name outlives a restart.
		if (downloaderReceiver == null)
		{
			IntentFilter filter =
						new IntentFilter("com.mivorio.dev842139.app999799.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app999799.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app999799.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev842139.app999799.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app999799.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter =
						new IntentFilter("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				saveFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter =
						new IntentFilter("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadFileName = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter =
						new IntentFilter("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app999799.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Receivers go first, so results arriving after this point are not handled.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// saveFileName was reset just above, so this save starts even if one for the same file was
		// in flight; its result is no longer received.
		saveIfChanged();
		
		if (cache != null)
		{
			// The map may live on in the static registry, so the listeners that call back into
			// this service are detached.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		if (instance == this)
		{
			instance = null;
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		// intent and its action must be non-null here.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.START"))
		{
			// START and SET_ITEM only make sure the service is running.
			;
		}
		else if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
			// A missing name falls back to the current file. Example: SAVE_CACHE with no name and
			// ONLY_IF_CHANGED, current "main", lastChangeTime 100 and lastSaveTime 150: nothing is
			// saved.
			if ((fileName == null || fileName.length() == 0)
			&& (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveFile(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
			&& (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			startLoad(fileName);
		}
		else if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.SET_ITEM"))
		{
			;
		}
		else if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev842139.app999799.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// The service is not restarted with these commands if the process is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * fileName must not be null. Names marked not found and the current file are skipped.
	 * loadFileName is not set, so results come back through the merge-and-delete branches of the
	 * loader receiver.
	 */
	public final void loadAndMerge(String fileName)
	{
		if (fileName.length() > 0
		&& !isMarkedNotFound(this, fileName)
		&& !fileName.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app999799.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev842139.app999799.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	public final boolean downloadItem(String fromUri)
	{
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Returns true when the URI is already pending, a cached file for it still exists, or a
	 * download was started. Returns false with no cache, an empty URI, or caching disabled. The
	 * loop runs once and serves as a block that can be left with break.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = (false);
		
		if (isDownloadPending(fromUri))
		{
			//
			// Don't permit duplicate downloads.
			//
			return true;
		}
		
		while (cache != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				// An entry marked cached whose file is gone falls through to a new download;
				// overwrite skips this check.
				if (!overwrite && cache.isCached(fromUri))
				{
					File file;
					String filePath = cache.getFilePath(fromUri);
					if ((file = new File(filePath)) != null
					&& file.exists())
					{
						cache.setItemState(fromUri, CacheState.READY);
						broadcastAlreadyCached(fromUri, filePath);
						result = true;
						break;
					}
				}
				if (CacheSettings.isCacheEnabled())
				{
					cache.setItemState(fromUri, CacheState.QUEUED);
					// Makes sure the cache directory exists; the mkdirs result is not checked.
					new File(cache.getDirectory()).mkdirs();
					String toPath = cache.getNewFilePath(fromUri);
					cache.setFilePath(fromUri, toPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev842139.app999799.extra.TO_PATH", cache.getFilePath(fromUri));
					intent.putExtra("com.mivorio.dev842139.app999799.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", autoplay);
					// The file current at start time is sent along so the downloader receiver can
					// tell, through valuesMatch, whether a later switch happened.
					intent.putExtra("com.mivorio.dev842139.app999799.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.mivorio.dev842139.app999799.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					
					//
					// The new path from "cache.getNewFilePath" is never overwritten.
					//
					intent.putExtra("com.mivorio.dev842139.app999799.extra.OVERWRITE", false);
					
					//
					// Mime types that are never accepted from a response.
					//
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev842139.app999799.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					
					// This raises activeCount, which the download's end lowers again.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(intent);
					// The download is tracked right after the start, so a second download() for
					// the same URI returns true without starting again.
					trackDownload(fromUri);
					result = true;
				}
			}
			break;
		}
		return result;
	}
	
	/**
	 * Returns true for any cached item, even when the path is empty or the asynchronous delete
	 * later fails; false when caching is off or the item is not cached.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		boolean didDelete = false;
		
		if (cache != null
		&& fromUri != null && fromUri.length() > 0
		&& CacheSettings.isCacheEnabled())
		{
			if (cache.isCached(fromUri))
			{
				String filePath = cache.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0)
				{
					File file = new File(filePath);
					if (file.exists())
					{
						// The map is held here, as the field is cleared if the service is destroyed
						// before the delete ends.
						final AudioCacheMap map = cache;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onDeleteResult(boolean success)
							{
								if (success)
								{
									map.setItemFlag(fromUri, false);
									map.setItemState(fromUri, CacheState.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else
								{
									String message = getString(R.string.unable_to_delete_file, filePath);
									broadcastErrorMessage(fromUri, message);
								}
							}
						});
						task.execute(filePath);
					}
					else
					{
						// A cached item whose file is already gone is reset at once, with no
						// broadcast.
						cache.setItemFlag(fromUri, false);
						cache.setItemState(fromUri, CacheState.READY);
					}
				}
				didDelete = true;
			}
		}
		
		return didDelete;
	}
	
	/**
	 * Acts only on QUEUED or DOWNLOADING items. The FileDownloader CANCELLED broadcast that
	 * follows updates the state and frees the slot.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null
		&& (fromUri != null && fromUri.length() > 0))
		{
			CacheState state = cache.getState(fromUri);
			if (state == CacheState.QUEUED
			|| state == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev842139.app999799.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev842139.app999799.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev842139.app999799.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	/**
	 * These delegates do nothing while the cache is null, which is the case after onDestroy.
	 */
	public final void setItemState(String fromUri, CacheState state)
	{
		if (cache != null)
		{
			cache.setItemState(fromUri, state);
		}
	}
	
	public final void setItemSize(String fromUri, int size)
	{
		if (cache != null)
		{
			cache.setItemSize(fromUri, size);
		}
	}
	
	public final void setItemSizeAndState(String fromUri, int size, CacheState state)
	{
		if (cache != null)
		{
			cache.setItemSizeAndState(fromUri, size, state);
		}
	}
	
	public final void setItemFlag(String fromUri, boolean isCached)
	{
		if (cache != null)
		{
			cache.setItemFlag(fromUri, isCached);
		}
	}
	
	public final CacheItem getItem(String fromUri)
	{
		// CacheItem.empty() stands in for the item when there is no cache.
		CacheItem item;
		if (cache != null)
		{
			item = cache.getItem(fromUri);
		}
		else
		{
			item = CacheItem.empty();
		}
		return item;
	}
	
	public final boolean hasItem(String fromUri)
	{
		boolean hasItem = false;
		if (cache != null)
		{
			hasItem = cache.hasItem(fromUri);
		}
		return hasItem;
	}
	
	public final boolean isReady(String fromUri)
	{
		boolean isReady = false;
		// Ready here means the map reports the item cached; the file's presence on disk is not
		// checked.
		if (cache != null)
		{
			isReady = cache.isCached(fromUri);
		}
		return isReady;
	}
	
	public final String getFilePath(String fromUri)
	{
		String filePath = "";
		if (cache != null)
		{
			filePath = cache.getFilePath(fromUri);
		}
		return filePath;
	}
	
	public final String getLocalPath(String fromUri)
	{
		String localPath = "";
		if (cache != null)
		{
			localPath = cache.getLocalPath(fromUri);
		}
		return localPath;
	}
	
	public final String getCacheDirectory()
	{
		String directory = "";
		if (cache != null)
		{
			directory = cache.getDirectory();
		}
		return directory;
	}
	
	/**
	 * A path relative to the cache directory is resolved against it. An absolute path is returned
	 * as it is.
	 */
	public final String getCachedFilePath(String path)
	{
		// Example: "track1.mp3" with cache directory "/files/audio" gives
		// "/files/audio/track1.mp3"; with no cache the directory is "" and the name is resolved
		// against the working directory.
		return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getAbsolutePath();
	}
	
	public final void setResumePosition(String fromUri, int position)
	{
		// Only items already in the map get a position. The field is written directly, so
		// lastChangeTime is not touched and this alone does not make saveIfChanged write the
		// cache.
		if (cache != null && cache.hasItem(fromUri))
		{
			cache.getItem(fromUri).position = position;
		}
	}
}
