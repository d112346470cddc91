package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {
   
   @Test
   public void downloadedItemWithItsFileBecomesLocalAndLosesTheFlagWhenTheFileIsGone()
         throws Exception {
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      Host.provideBoundServices();
      ActivityController<Audio557078> screen = Robolectric.buildActivity(Audio557078.class).setup();
      Host.runStartedServices();
      AudioCacheService cache = Host.service(AudioCacheService.class);
      String uri = "http://localhost:8000/song.mp3";
      new File(cache.getCacheDirectory()).mkdirs();
      File file = File.createTempFile("song", ".mp3", new File(cache.getCacheDirectory()));
      cache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
      cache.getItem(uri).path = file.getPath();
      
      // Binding the cache service again runs the sync
      screen.stop().restart();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(cache.getItem(uri).local);
      
      assertTrue(file.delete());
      screen.stop().restart();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(cache.getItem(uri).local);
   }
}
