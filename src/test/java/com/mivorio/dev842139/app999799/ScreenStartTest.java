/*
 * Launches two launcher screens through StartScreen.launch and checks what each shows first. The
 * audio screen's RecyclerView adapter holds the expanded five-item playlist, and the web screen's
 * WebView last loaded its asset start page.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
   
   @Test
   public void audioScreenShowsTheExpandedPlaylist() throws Exception {
      Activity activity = StartScreen.launch("Audio557078");
      PlaylistAdapter adapter =
            (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
      // Five rows after expansion; the first and last titles pin the order the playlist keeps.
      assertEquals(5, adapter.getItemCount());
      assertEquals("Intro", adapter.getItem(0).title);
      assertEquals("Night", adapter.getItem(4).title);
   }
   
   @Test
   public void webScreenRequestsItsStartPage() throws Exception {
      Activity activity = StartScreen.launch("Facebook69040");
      assertEquals("file:///android_asset/Facebook69040/index.html",
            shadowOf((WebView)activity.findViewById(R.id.webView1)).getLastLoadedUrl());
   }
}
