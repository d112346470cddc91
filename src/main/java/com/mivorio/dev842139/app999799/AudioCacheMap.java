/*
 * Keeps cache records per URI in insertion order, so the first entries are the ones trimmed when
 * the limit is passed. Every getter and setter locks the map. A setter on a new key creates the
 * record through obtain, which may evict the oldest record and delete its file. State changes
 * reach statusListener after the lock is released. writeTo and readFrom store the records as a
 * counted binary list in one fixed field order.
 */
package com.mivorio.dev842139.app999799;

import android.net.Uri;

import com.mivorio.dev842139.app999799.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps track URIs to their cache records, oldest first. It holds at most size items; the oldest
 * is dropped to make room, and its file is deleted with it.
 */
public class AudioCacheMap
{
	/**
	 * deleted carries File.delete's result. The listener runs inside trim, so it runs while this
	 * map's lock is held.
	 */
	public interface DeleteListener
	{
		void onDelete(String key, String filePath, boolean deleted);
	}
	
	/**
	 * With size 0, every record obtain adds is trimmed away at once, so setters on EMPTY store
	 * nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public DeleteListener deleteListener;
	public PlaylistLoadTask.StatusListener statusListener;
	private final int size;
	/**
	 * Putting an existing key again keeps its place, so a record that is updated often can still
	 * be evicted first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	
	public AudioCacheMap(int size, DeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * Returns the key's item, adding a new one when there is none. Must hold the lock.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			// Trimming right after the put can evict older records, or with size 0 this new
			// record, which the caller then changes outside the map.
			item = CacheItem.empty();
			items.put(key, item);
			trim();
		}
		return item;
	}
	
	private void trim()
	{
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Example: with size 2 and keys a, b, c, only a is removed.
		while (items.size() > size && it.hasNext())
		{
			Map.Entry<String, CacheItem> eldest = it.next();
			it.remove();
			String path = eldest.getValue().path;
			File file = new File(path);
			// A record with no path, or whose file is already gone, is dropped without telling the
			// listener.
			if (path.length() > 0 && file.exists())
			{
				boolean deleted = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDelete(eldest.getKey(), path, deleted);
				}
			}
		}
	}
	
	/**
	 * Called only after the callers' synchronized blocks, so the status listener never runs with
	 * this map's lock held.
	 */
	private void notifyStatus(String key, CacheState state)
	{
		PlaylistLoadTask.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}
	
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	
	/**
	 * The stored item itself, or a new empty item when the key is unknown.
	 */
	public synchronized CacheItem getItem(String key)
	{
		// The returned record is live, and changing its fields bypasses the lock; the empty record
		// for an unknown key is not stored.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}
	
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.local;
	}
	
	/**
	 * Returns the path even when the record is not marked local; getLocalPath gives only paths of
	 * cached files.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}
	
	public synchronized void setFilePath(String key, String path)
	{
		obtain(key).path = path;
	}
	
	/**
	 * A fresh file name under the cache directory, keeping the extension of the URI's last
	 * segment.
	 */
	public String getNewFilePath(String key)
	{
		// Example: a last segment of song.mp3 gives .mp3. A segment of track.backup1 has seven
		// word characters after the dot, fails the pattern and gets no extension.
		String name = Uri.parse(key).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		String ext = (dot >= 0) ? name.substring(dot) : "";
		if (!ext.matches("\\.\\w{1,5}"))
		{
			ext = "";
		}
		// The directory itself is not created here.
		return new File(getDirectory(), UUID.randomUUID().toString() + ext).getAbsolutePath();
	}
	
	/**
	 * The app's cache directory: Android points java.io.tmpdir at it for every app process.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}
	
	/**
	 * The file path of a cached item, else "".
	 */
	public synchronized String getLocalPath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null && item.local) ? item.path : "";
	}
	
	public synchronized CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}
	
	public void setItemState(String key, CacheState state)
	{
		synchronized (this)
		{
			obtain(key).state = state;
		}
		notifyStatus(key, state);
	}
	
	public synchronized void setItemSize(String key, int size)
	{
		obtain(key).size = size;
	}
	
	/**
	 * Size and state change in one locked step, then a single notification follows.
	 */
	public void setItemSizeAndState(String key, int size, CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = obtain(key);
			item.size = size;
			item.state = state;
		}
		notifyStatus(key, state);
	}
	
	public synchronized void setItemFlag(String key, boolean isCached)
	{
		obtain(key).local = isCached;
	}
	
	/**
	 * Takes over the other map's items. Where both know a key, the other's item wins unless only
	 * this one has the file cached.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Each lock is taken separately, never both together. The CacheItem objects are then
		// shared by both maps, not copied.
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : entries)
			{
				CacheItem mine = items.get(e.getKey());
				// Example: if this map has k local and the other has k not local, this map's
				// record stays. If both or neither are local, the other's record wins.
				if (mine == null || !mine.local || e.getValue().local)
				{
					items.put(e.getKey(), e.getValue());
				}
			}
			trim();
		}
	}
	
	/**
	 * Writes the count, then per record the key, local flag, state name, path, size and position.
	 * writeUTF throws on a string over 65535 encoded bytes, leaving a partial file.
	 */
	synchronized void writeTo(File file) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try
		{
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(item.local);
				out.writeUTF(item.state.name());
				out.writeUTF(item.path);
				out.writeInt(item.size);
				out.writeInt(item.position);
			}
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Adds to the records already held and overwrites same keys. An unknown state name makes
	 * valueOf throw, and a short file throws EOFException, keeping the records read so far.
	 */
	synchronized void readFrom(File file) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			for (int n = in.readInt(); n > 0; n--)
			{
				CacheItem item = CacheItem.empty();
				String key = in.readUTF();
				item.local = in.readBoolean();
				item.state = CacheState.valueOf(in.readUTF());
				item.path = in.readUTF();
				item.size = in.readInt();
				item.position = in.readInt();
				items.put(key, item);
			}
			// Starting from an empty map, this keeps the file's last size records and deletes the
			// others' files.
			trim();
		}
		finally
		{
			in.close();
		}
	}
}
