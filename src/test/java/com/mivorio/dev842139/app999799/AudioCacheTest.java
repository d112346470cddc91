/*
 * Tests the audio download cache end to end against an in-process HTTP server on a loopback port,
 * which serves a full track, an HTML page, and a stalled track whose body waits on a latch. Each
 * test builds AudioCacheService by hand and calls its methods directly. The services that it
 * starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) are driven by popping the next
 * started-service intent, building that service with it, then idling its worker looper and the
 * main looper so its broadcasts get delivered. A local receiver registered in setUp appends every
 * cache broadcast to a list that find and await scan. Order matters: the call that queues work
 * must come before start or run, and the queued intent must be of the class asserted.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app999799.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache against a local HTTP server: AudioCacheService with the services it starts,
 * each run here by hand from the started-service queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix for every action and extra name; the receiver filter and the lookups compare
	 * full strings built as P plus a suffix.
	 */
	private static final String P = "com.mivorio.dev842139.app999799.";
	/**
	 * 100000 zero bytes; tests compare the downloaded file's length with this length.
	 */
	private static final byte[] AUDIO = new byte[100000];
	
	private HttpServer server;
	private String base;
	/**
	 * Counted down by the slow handler once the first 1000 bytes are flushed, so a test knows the
	 * download is mid-body.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the rest of the slow body until a test or tearDown counts it down, with a 10
	 * second cap in the handler.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private Application app;
	/**
	 * Filled in delivery order; find returns the first match, so a repeated action yields its
	 * earliest broadcast.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	
	@Before
	public void setUp() throws IOException
	{
		// Port 0 makes the OS pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool thread per exchange lets the slow handler block on its latch without holding up
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		// The full track is sent as audio/mpeg, while /page.mp3 sends an HTML content type, which
		// htmlAnswerEndsError expects to end in ERROR.
		server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Content-Length announces all 100000 bytes while only 1000 go out first, so the
			// client keeps reading and waits in the middle of the body.
			ex.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = ex.getResponseBody();
			out.write(AUDIO, 0, 1000);
			out.flush();
			slowStarted.countDown();
			try
			{
				// On timeout await returns false and the remaining 99000 bytes are still written;
				// write failures, such as a connection the client already closed, are swallowed
				// and the exchange is still closed.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			}
			catch (InterruptedException | IOException e)
			{}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// The manager is a static singleton: drop the one holding earlier tests' services.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// Each of the four names becomes P + "AudioCache.broadcast." + name, the same form find
		// compares against.
		for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED"})
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent's categories must all be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}
	
	@After
	public void tearDown()
	{
		// Frees a slow handler still waiting, so stopping the server does not leave it blocked for
		// up to 10 seconds.
		slowRelease.countDown();
		server.stop(0);
	}
	
	private static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
	
	/** Starts the next started service, which must be of class cls, without waiting for it. */
	private <T extends IntentService> T start(Class<T> cls)
	{
		// Pops the oldest intent recorded by startService; the class check fails the test if
		// another service was queued first.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The intent reaches onStartCommand and the instance comes back at once; its
		// onHandleIntent work is left for finish to run.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}
	
	/** Waits for the service's worker, then delivers its broadcasts. */
	private static void finish(IntentService service)
	{
		// IntentService's private worker looper, read by reflection; idling it runs the queued
		// intents, and the main-looper idle after it delivers broadcasts they posted.
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void run(Class<? extends IntentService> cls)
	{
		finish(start(cls));
	}
	
	/** Runs main-looper work until the condition holds (file deletes finish on other threads). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so results
		// posted from other threads arrive; the final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
	
	/**
	 * Waits until a broadcast with this action suffix has arrived, then returns the first one.
	 */
	private Intent await(String action) throws InterruptedException
	{
		waitFor(() -> find(action) != null);
		return find(action);
	}
	
	private Intent find(String action)
	{
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
			{
				return intent;
			}
		}
		return null;
	}
	
	/**
	 * downloadItem must accept the uri and queue a FileDownloader, which run carries to
	 * completion; the full uri is returned for later lookups.
	 */
	private String download(AudioCacheService service, String path)
	{
		String uri = base + path;
		assertTrue(service.downloadItem(uri));
		run(FileDownloader.class);
		return uri;
	}
	
	@Test
	public void downloadEndsDownloadedWithFile() throws Exception
	{
		// Created but never started; the test calls the service's methods directly.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = download(service, "/track.mp3");
		CacheItem item = service.getItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.local);
		assertEquals(AUDIO.length, new File(item.path).length());
		assertEquals(item.path, await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// Asked again, the cached track starts no download and leaves no notification behind
		assertTrue(service.downloadItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void htmlAnswerEndsError() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = download(service, "/page.mp3");
		assertEquals(CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.isReady(uri));
		// The rejected download leaves nothing at the item's cache path.
		assertFalse(new File(service.getFilePath(uri)).exists());
		// The FILE extra carries text that includes the rejected content type.
		assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
	}
	
	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The download helper is not used because the downloader must be started but left
		// unfinished, so the cancel arrives while bytes are still pending.
		String uri = base + "/slow.mp3";
		service.downloadItem(uri);
		FileDownloader downloader = start(FileDownloader.class);
		// Blocks until the server has flushed the first 1000 bytes, so the download is provably
		// running before the cancel.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		service.cancelDownload(uri);
		// cancelDownload queues a CANCEL intent; it is handed to the already running downloader
		// with a new start id instead of building a second instance.
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		downloader.onStartCommand(cancel, 0, 2);
		// Lets the server finish its side; finish then waits for the worker to end.
		slowRelease.countDown();
		finish(downloader);
		assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}
	
	@Test
	public void deleteRemovesFile() throws Exception
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = download(service, "/track.mp3");
		String path = service.getFilePath(uri);
		// DELETED carries the removed file's path as TO_PATH, which is compared with the path read
		// before the delete.
		assertTrue(service.deleteCachedFile(uri));
		assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isReady(uri));
	}
	
	@Test
	public void savedCacheLoadsInNewService() throws Exception
	{
		AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
		// switchFile queues a loader for saved.dat; it runs now so its intent is consumed before
		// the download's intents are popped and class-checked.
		first.switchFile("saved.dat");
		run(AudioCacheLoader.class);
		String uri = download(first, "/track.mp3");
		String path = first.getFilePath(uri);
		// The finished download saves the cache; an item changes after the write, before the
		// SAVED result arrives, and the service saves it again when it is destroyed.
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		first.setItemState("http://late/a.mp3", CacheState.READY);
		shadowOf(Looper.getMainLooper()).idle();
		// onDestroy queues a second save, which run executes, so the file ends up holding the late
		// item too.
		first.onDestroy();
		run(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath("saved.dat").exists());
		// A static call, so what it holds under saved.dat outlives the first service; null is
		// registered there before the second service is built.
		AudioCacheService.registerCacheMap("saved.dat", null);
		
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.switchFile("saved.dat");
		run(AudioCacheLoader.class);
		assertEquals("saved.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(second.isReady(uri));
		assertEquals(CacheState.DOWNLOADED, second.getItem(uri).state);
		assertEquals(path, second.getFilePath(uri));
		// The item set after the first save is only in the second save, so finding it shows the
		// destroy-time save reached the file.
		assertTrue(second.hasItem("http://late/a.mp3"));
	}
	
	@Test
	public void loadAndMergeTakesOtherFileAndDeletesIt() throws Exception
	{
		// A separate map is filled and written straight to other.dat with one downloaded local
		// item, with no service involved.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFilePath("http://other/b.mp3", "/b.mp3");
		other.setItemFlag("http://other/b.mp3", true);
		other.setItemState("http://other/b.mp3", CacheState.DOWNLOADED);
		File otherFile = app.getFileStreamPath("other.dat");
		other.writeTo(otherFile);
		
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.switchFile("main.dat");
		run(AudioCacheLoader.class);
		// An item added to the main map after its load, to show the merge keeps it.
		service.setItemState("http://main/a.mp3", CacheState.READY);
		// Queues another loader for other.dat, which the next run executes.
		service.loadAndMerge("other.dat");
		run(AudioCacheLoader.class);
		assertEquals("other.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.hasItem("http://main/a.mp3"));
		assertTrue(service.isReady("http://other/b.mp3"));
		assertEquals("/b.mp3", service.getFilePath("http://other/b.mp3"));
		// The merged file is removed afterwards off the main thread, hence polling instead of a
		// direct check.
		waitFor(() -> !otherFile.exists());
	}
	
	@Test
	public void downloadedUrlTrackPlaysFromItsFile() throws Exception
	{
		// Every data source reports 3000 ms, so the shadow player can prepare and play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = download(cache, "/track.mp3");
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// A one-row playlist whose only item is the downloaded uri, typed as url.
		player.setPlaylist(new Playlist.PlaylistExpander("list", "List")
				.expand(new String[] {uri}, new String[] {"Track"}, new String[] {""}, new String[] {"url"})
				.build());
		// The play action is sent through onStartCommand; the main-looper idle lets the player
		// prepare and start.
		player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
		// The player must have opened the cached local path rather than the http uri, and
		// isStreaming must be false.
		assertEquals(DataSource.toDataSource(cache.getLocalPath(uri)), shadowOf(mediaPlayer).getDataSource());
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}
}
