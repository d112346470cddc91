/*
 * Tests that the audio cache's rows follow the files on disk, using Host to create the bound
 * services and run the started ones. The first test marks a real temporary file as DOWNLOADED,
 * stops and restarts the screen so its binding runs the sync, and checks that the row becomes
 * local, then stops being local after the file is deleted. The second test writes a playlist and a
 * saved cache map before any screen exists, then cold-starts the screen. Host.provideBoundServices
 * must run before the activity's setup so that the screen's bindService calls are answered.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {
   
   @Test
   public void downloadedItemWithItsFileBecomesLocalAndLosesTheFlagWhenTheFileIsGone()
         throws Exception {
      // AsyncTask bodies run on the calling thread, so the sync's background step has finished
      // before the main looper is idled.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      Host.provideBoundServices();
      ActivityController<Audio557078> screen = Robolectric.buildActivity(Audio557078.class).setup();
      Host.runStartedServices();
      AudioCacheService cache = Host.service(AudioCacheService.class);
      String uri = "http://localhost:8000/song.mp3";
      // createTempFile throws if the directory does not exist, so the directory is created first.
      new File(cache.getCacheDirectory()).mkdirs();
      File file = File.createTempFile("song", ".mp3", new File(cache.getCacheDirectory()));
      cache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
      // The row's path names the real temporary file, so the sync finds it on disk.
      cache.getItem(uri).path = file.getPath();
      
      // Binding the cache service again runs the sync
      screen.stop().restart();
      // Idling delivers the work the sync posted to the main looper before the row is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(cache.getItem(uri).local);
      
      // The delete is asserted so that the next check really sees a missing file and not one that
      // survived.
      assertTrue(file.delete());
      screen.stop().restart();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(cache.getItem(uri).local);
   }
   
   @Test
   public void coldStartBringsTheRowsInLineOnceTheSavedCacheFileHasLoaded() throws Exception {
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      Application app = RuntimeEnvironment.getApplication();
      String uri = "http://localhost:8000/song.mp3";
      // The one-track playlist holding the same uri is saved first, so the cold start has a row
      // for it.
      new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio557078/playlist_0", "Audio557078/playlist_0")
            .expand(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {"url"})
            .build()).save(app, "Audio557078_playlist.json");
      // The saved cache still flags the track local, but its file is gone
      AudioCacheMap saved = new AudioCacheMap(10, null);
      saved.setFilePath(uri, new File(app.getCacheDir(), "gone.mp3").getPath());
      saved.setItemFlag(uri, true);
      saved.writeTo(app.getFileStreamPath("audio_cache.dat"));
      // Registered before provideBoundServices creates the cache service.
      AudioCacheService.registerCacheMap("audio_cache.dat", null);
      
      Host.provideBoundServices();
      Robolectric.buildActivity(Audio557078.class).setup();
      Host.runStartedServices();
      // The saved map flagged the track local, but its file was never written, so after start-up
      // the row must read false.
      assertFalse(Host.service(AudioCacheService.class).getItem(uri).local);
   }
}
