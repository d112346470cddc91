/*
 * Tests playback through the real Audio557078 screen and AudioService, with a MediaPlayer shadow
 * that reports DURATION for every source and a create listener that records each MediaPlayer made,
 * so tests can count players. setUp provides the bound services through Host and keeps the
 * AudioService; launch builds and sets up the activity and runs the services it started. Every tap
 * or click runs started services again before the test asserts. Time passes only by idling the
 * main looper for a span, which advances shadow playback and lets tracks reach their end.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the real screen and AudioService; the MediaPlayer shadow plays every source
 * for DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
   /**
    * Playback tests idle DURATION + 500 to pass the end of a track.
    */
   private static final int DURATION = 3000;
   
   /**
    * One entry per player created: after pause and resume the count stays 1, while next or a
    * one-track replay adds a second.
    */
   private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
   private Audio557078 activity;
   private AudioService service;
   
   @Before
   public void setUp() {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      // Runs before the service is fetched, so the screen and the test work with services Host
      // supplies.
      Host.provideBoundServices();
      service = Host.service(AudioService.class);
   }
   
   private void launch() throws Exception {
      activity = Robolectric.buildActivity(Audio557078.class).setup().get();
      Host.runStartedServices();
   }
   
   private RecyclerView list() {
      return (RecyclerView)activity.findViewById(R.id.recycler);
   }
   
   private int lastRow() {
      // Adapter position of the last row; -1 for an empty list.
      return list().getAdapter().getItemCount() - 1;
   }
   
   private void tapRow(int index) throws Exception {
      // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
      // scrolls and the looper idles first.
      list().scrollToPosition(index);
      shadowOf(Looper.getMainLooper()).idle();
      list().findViewHolderForAdapterPosition(index).itemView.performClick();
      Host.runStartedServices();
   }
   
   private void click(int id) throws Exception {
      activity.findViewById(id).performClick();
      Host.runStartedServices();
   }
   
   private void playFor(int millis) throws Exception {
      // Advances the main looper's clock by millis and runs tasks due in that span, which moves
      // shadow playback forward.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      Host.runStartedServices();
   }
   
   private String text(int id) {
      return ((TextView)activity.findViewById(id)).getText().toString();
   }
   
   private int currentIndex() {
      return service.getPlaylist().getCurrentIndex();
   }
   
   @Test
   public void rowTapPlaysTrack() throws Exception {
      launch();
      tapRow(0);
      
      assertEquals(AudioService.State.Playing, service.getState());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
      assertEquals(service.getPlaylist().getItem(0).title, text(R.id.track_title));
   }
   
   @Test
   public void pauseThenPlayResumes() throws Exception {
      launch();
      tapRow(0);
      playFor(1000);
      click(R.id.pause);
      int position = service.getCurrentPosition();
      
      assertEquals(AudioService.State.Paused, service.getState());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      click(R.id.play);
      assertEquals(AudioService.State.Playing, service.getState());
      assertEquals(1, players.size());
      // After 1000 ms of play the paused position is at least 1000, and resuming must not move it
      // back.
      assertTrue(service.getCurrentPosition() >= position && position >= 1000);
   }
   
   @Test
   public void nextAndPreviousMoveTheServiceTrack() throws Exception {
      launch();
      tapRow(0);
      click(R.id.next);
      assertEquals(1, currentIndex());
      assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
      // Moving to the next track builds a second player.
      assertEquals(2, players.size());
      
      click(R.id.prev);
      assertEquals(0, currentIndex());
      assertEquals(service.getPlaylist().getItem(0).title, text(R.id.track_title));
   }
   
   @Test
   public void nextAndPreviousMoveOnlyTheListWhenTheServicePlaysAnother() throws Exception {
      // The service is given another playlist before launch, so the screen's list is not the one
      // playing.
      Playlist other = new Playlist.PlaylistExpander("other", "Other")
            .expand(new String[] {"http://127.0.0.1/a.mp3"}, new String[] {"A"}, new String[] {""},
                  new String[] {"url"}).build();
      service.setPlaylist(other);
      launch();
      // The screen's playlist field, read by reflection.
      Playlist shown = ReflectionHelpers.getField(activity, "playlist");
      shown.setCurrentIndex(0);
      
      click(R.id.next);
      assertEquals(1, shown.getCurrentIndex());
      click(R.id.prev);
      assertEquals(0, shown.getCurrentIndex());
      assertEquals(other, service.getPlaylist());
      // The service keeps its own list and never plays, so no player is created.
      assertEquals(AudioService.State.Stopped, service.getState());
      assertEquals(0, players.size());
   }
   
   @Test
   public void endOfLastTrackStopsWithRepeatOff() throws Exception {
      launch();
      tapRow(lastRow());
      // Passing the end of the last track with repeat off stops playback and brings back the play
      // button.
      playFor(DURATION + 500);
      
      assertEquals(AudioService.State.Stopped, service.getState());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
   }
   
   @Test
   public void endOfLastTrackWrapsWithAllTracks() throws Exception {
      launch();
      // Repeat all is chosen before the tap, so the end of the last row wraps to row 0.
      shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
      tapRow(lastRow());
      playFor(DURATION + 500);
      
      assertEquals(0, currentIndex());
      assertEquals(AudioService.State.Playing, service.getState());
   }
   
   @Test
   public void oneTrackReplays() throws Exception {
      launch();
      shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
      tapRow(0);
      playFor(DURATION + 500);
      
      assertEquals(0, currentIndex());
      // The replay builds a second player for the same row.
      assertEquals(2, players.size());
      assertEquals(AudioService.State.Playing, service.getState());
   }
   
   @Test
   public void trackThePlayerCannotOpenShowsTheError() throws Exception {
      launch();
      int row = 0;
      // Finds the first row that is not an asset, so the failure is tied to a uri source.
      while (service.getPlaylist().getItem(row).isAsset()) {
         row++;
      }
      // The shadow player throws this IOException when given that source, so the tap ends Stopped
      // with an error title.
      ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUri(row)),
            new IOException("no such file"));
      tapRow(row);
      
      assertEquals(AudioService.State.Stopped, service.getState());
      assertTrue(text(R.id.track_title).startsWith("Unable to play"));
      assertNotEquals(service.getPlaylist().getItem(row).title, text(R.id.track_title));
   }
   
   @Test
   public void draggingTheSeekBarSeeks() throws Exception {
      launch();
      tapRow(0);
      SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
      // fromUser true stands for a drag; 2000 ms shows as "0:02".
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
      shadowOf(Looper.getMainLooper()).idle();
      
      assertEquals(2000, service.getCurrentPosition());
      assertEquals("0:02", text(R.id.time_current));
   }
}
