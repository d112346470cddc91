/*
 * An IntentService that handles queued intents one at a time on its worker thread. A download
 * intent streams the URL's body into the file and reports each step as a local broadcast named
 * BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the
 * main thread for every intent before it is queued, and that is where cancels enter the shared
 * cancelled set. onHandleIntent consumes an entry at the start of a download or between buffer
 * reads, so each cancel request stops at most one download of its URI.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast echoes the request's
 * extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME). A CANCEL for a URI
 * is seen at once by its running or queued download, which deletes the partial file.
 */
public class FileDownloader
extends IntentService
{
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app999799.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev842139.app999799.FileDownloader.broadcast.";
	
	/**
	 * URIs with a cancel request not handled yet. It is read by the worker thread while a download
	 * runs.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel is recorded before it is queued, so the download it targets sees it without
		// waiting its turn. Its queued copy then clears whatever is left of it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
			if (fromUri != null)
			{
				cancelled.add(fromUri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			if (fromUri != null)
			{
				cancelled.remove(fromUri);
			}
			return;
		}
		File file = new File(intent.getStringExtra("com.mivorio.dev842139.app999799.extra.TO_PATH"));
		// A cancel that arrived while this request was still queued ends it here, before any
		// connection is made.
		if (cancelled.remove(fromUri))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// ACCEPT_HEADER is optional; without it the connection sends its default Accept
			// header.
			String accept = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 ends the request with an ERROR that carries the code and
			// message. This happens before the file is opened.
			if (code != HttpURLConnection.HTTP_OK)
			{
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev842139.app999799.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null)
			{
				// Only the media type is compared, with its parameters removed and in lower case:
				// "Audio/MPEG; charset=x" becomes "audio/mpeg". The list's entries must be in
				// lower case to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType))
				{
					error(intent, "Unacceptable content type " + mimeType + " from " + fromUri);
					return;
				}
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long loaded = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean stopped;
			try
			{
				byte[] buffer = new byte[16384];
				int n;
				// The cancel check comes before each read and removes the entry it finds, so
				// stopped is true only when this download consumed a cancel.
				while (!(stopped = cancelled.remove(fromUri))
				&& (n = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, n);
					loaded += n;
					long now = System.currentTimeMillis();
					// Progress goes out at most once every 500 ms. lastProgress starts at 0, so
					// the first chunk is always reported.
					if (now - lastProgress >= 500)
					{
						lastProgress = now;
						broadcastProgress(intent, loaded, total);
					}
				}
			}
			finally
			{
				// Both streams are closed before the file is deleted or reported as downloaded.
				out.close();
				in.close();
			}
			if (stopped)
			{
				file.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// A last progress broadcast with the final count, because the throttle may have
			// skipped the latest chunks.
			broadcastProgress(intent, loaded, total);
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// A failed read or write can leave a partial file, so it is removed before the ERROR
			// goes out.
			file.delete();
			error(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	private void broadcast(Intent request, String result)
	{
		// putExtras copies all of the request's extras, so receivers can tell which download a
		// result belongs to.
		sendResult(new Intent(BROADCAST + result).putExtras(request));
	}
	
	private void broadcastProgress(Intent request, long loaded, long total)
	{
		sendResult(new Intent(BROADCAST + "PROGRESS").putExtras(request)
				   .putExtra("com.mivorio.dev842139.app999799.extra.PROGRESS_BYTES", loaded)
				   .putExtra("com.mivorio.dev842139.app999799.extra.TOTAL_BYTES", total));
	}
	
	private void error(Intent request, String message)
	{
		sendResult(new Intent(BROADCAST + "ERROR").putExtras(request)
				   .putExtra("com.mivorio.dev842139.app999799.extra.ERROR_MESSAGE", message));
	}
	
	private void sendResult(Intent broadcast)
	{
		// Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category of an intent
		// has to appear in a filter for the intent to match it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
