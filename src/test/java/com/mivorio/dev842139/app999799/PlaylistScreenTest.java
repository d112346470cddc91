/*
 * Runs the real audio screen through Host and records the manager's broadcasts to check the
 * first-start and second-start paths. The first launch finds no saved list, expands the sample and
 * saves it; its rows are then read through the RecyclerView adapter. The screen is torn down and
 * the started services drained, and StartScreen.launch opens the screen again, which should load
 * the saved list as FRESH with the same titles. The receiver must be registered after
 * provideBoundServices, which may replace the broadcaster.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 1: the audio screen's first start expands its list and saves it; a later start loads the
 * saved copy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
   /**
    * Broadcast actions are this prefix followed by "broadcast." and a name.
    */
   private static final String PREFIX = "com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.";
   private final Application app = RuntimeEnvironment.getApplication();
   // Each broadcast as "ACTION" or "ACTION STATUS"; PLAYLIST_LOADED with the status stored then
   private final List<String> broadcasts = new ArrayList<String>();
   
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction().substring((PREFIX + "broadcast.").length());
         // The status is read with the application as context at the moment of delivery; every
         // other action takes the STATUS extra, which may be absent.
         String status = action.equals("PLAYLIST_LOADED") ?
               Audio557078_PlaylistManager.getStatus(app).name() :
               intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS");
         broadcasts.add(status == null ? action : action + " " + status);
      }
   };
   
   private void listen() {
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR" }) {
         filter.addAction(PREFIX + "broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }
   
   private static List<String> rows(Activity activity) {
      // Assumes the recycler's adapter is a PlaylistAdapter.
      PlaylistAdapter adapter =
            (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
      List<String> titles = new ArrayList<String>();
      for (int i = 0; i < adapter.getItemCount(); i++) {
         titles.add(adapter.getItem(i).title);
      }
      return titles;
   }
   
   @Test
   public void firstStartExpandsAndSavesAndTheNextLoadsTheSavedList() throws Exception {
      // Titles of the five tracks the expansion yields, in row order.
      List<String> expanded = Arrays.asList("Intro", "Song", "Live radio", "Evening", "Night");
      // No playlist is left in memory from earlier tests, so the first start must look for a file.
      Audio557078_PlaylistManager.setCurrentPlaylist(null);
      // As StartScreen.launch does, keeping the controller to end the screen afterwards; Host
      // starts this test's broadcaster, so the receiver comes after it
      Host.provideBoundServices();
      listen();
      ActivityController<Audio557078> first = Robolectric.buildActivity(Audio557078.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio557078.class))
            .setup();
      // Drains the manager's load, then the expansion and save that follow it.
      Host.runStartedServices();
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
      assertEquals(expanded, rows(first.get()));
      
      // The full teardown and drain let self-stopped services be destroyed; their broadcasts are
      // then cleared so only the second launch's broadcasts are checked.
      first.pause().stop().destroy();
      Host.runStartedServices();
      broadcasts.clear();
      
      Activity second = StartScreen.launch("Audio557078");
      // After loading, the second start also broadcasts a save.
      assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), broadcasts);
      assertEquals(expanded, rows(second));
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
   }
}
