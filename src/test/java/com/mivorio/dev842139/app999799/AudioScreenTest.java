/*
 * Tests the launcher's Audio557078 screen: its playlist rows, the shuffle and repeat controls,
 * share, row context menus, downloads, refresh, and the jump to the current track. Most tests
 * first save a playlist under Audio557078_playlist.json, then launch through StartScreen so the
 * screen shows that list; the rest launch with nothing saved and get the sample list. A loopback
 * HTTP server serves tune.mp3 as 5000 zero bytes for the URL row. The options menu is rebuilt for
 * every check through the activity's create, prepare and select hooks. Row menus are opened by
 * long-click and read from the latest dialog, and Host.runStartedServices runs whatever services
 * the screen started.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3, 6, 7 and 8 through the launcher's Audio557078: list, shuffle, repeat, share, refresh. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
   /**
    * Row of the asset item Song in the saved list.
    */
   private static final int SONG = 0;
   /**
    * Row of the URL item Tune, which the server behind tuneUri serves.
    */
   private static final int TUNE = 1;
   /**
    * The download test compares the cached file's length with this length.
    */
   private static final byte[] TUNE_FILE = new byte[5000];

   private HttpServer server;
   private String tuneUri;
   private Audio557078 activity;

   @Before
   public void setUp() throws Exception {
      // Serves the URL item's file to downloads
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Answers with a fixed 5000-byte length and no content type set.
      server.createContext("/tune.mp3", ex -> {
         ex.sendResponseHeaders(200, TUNE_FILE.length);
         ex.getResponseBody().write(TUNE_FILE);
         ex.close();
      });
      server.start();
      // Also the text a Tune share must contain and the cache key the download test looks up.
      tuneUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tune.mp3";
   }

   @After
   public void tearDown() {
      server.stop(0);
   }

   private void launchWithSavedPlaylist() throws Exception {
      launchWithSavedPlaylist(0);
   }

   /** Saves an asset "Song" with album, artist and year, a URL "Tune" and more URL rows, then starts the screen. */
   private void launchWithSavedPlaylist(int moreRows) throws Exception {
      // The same string serves as both arguments; the first expand gives rows 0 and 1.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio557078/playlist_0", "Audio557078/playlist_0")
            .expand(new String[] {"sample/intro.wav", tuneUri}, new String[] {"Song", "Tune"},
                  new String[] {"A tone", "A file"}, new String[] {"asset", "url"});
      // Each extra row gets its own query string so every uri differs; goToCurrentTrack asks for
      // 30 to make the list longer than the laid-out rows.
      for (int i = 0; i < moreRows; i++) {
         expander.expand(new String[] {tuneUri + "?" + i}, new String[] {"Tune " + i}, new String[] {""}, new String[] {"url"});
      }
      Playlist playlist = expander.build();
      // Set before saving, so the share text for Song reads "(Album, Artist, 1999)".
      AudioItem song = playlist.getItem(SONG);
      song.album = "Album";
      song.artist = "Artist";
      song.year = "1999";
      // The screen launched next shows this saved list, two rows when moreRows is 0.
      new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio557078_playlist.json");
      activity = (Audio557078)StartScreen.launch("Audio557078");
   }

   /** The options menu as the screen builds and prepares it. */
   private Menu optionsMenu() {
      // The PopupMenu only supplies an empty Menu anchored on the recycler; a fresh one each call
      // makes checked states reflect the playlist now, not an older menu.
      Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
      activity.onCreateOptionsMenu(menu);
      activity.onPrepareOptionsMenu(menu);
      return menu;
   }

   private void select(int itemId) {
      Menu menu = optionsMenu();
      // findItem returns null for an id the prepared menu lacks, and that null would go on to
      // onOptionsItemSelected.
      MenuItem item = menu.findItem(itemId);
      activity.onOptionsItemSelected(item);
   }

   private View row(int position) {
      RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
      // Gives null for a position not currently laid out, which goToCurrentTrack relies on.
      return recycler.getLayoutManager().findViewByPosition(position);
   }

   /** Long-presses the row; the context menu shows as a dialog of its items. */
   private AlertDialog contextMenu(int position) {
      assertTrue(row(position).performLongClick());
      return (AlertDialog)ShadowDialog.getLatestDialog();
   }

   private static List<String> titles(AlertDialog menu) {
      List<String> titles = new ArrayList<String>();
      ListAdapter items = menu.getListView().getAdapter();
      for (int i = 0; i < items.getCount(); i++) {
         // Entries are MenuItems in menu order, so indexOf on this list gives the position that
         // clickOnItem expects.
         titles.add(((MenuItem)items.getItem(i)).getTitle().toString());
      }
      return titles;
   }

   private String sharedText() {
      // Pops the next started activity, so each share is checked against its own intent.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("text/plain", intent.getType());
      return intent.getStringExtra(Intent.EXTRA_TEXT);
   }

   private boolean isChecked(int itemId) {
      return optionsMenu().findItem(itemId).isChecked();
   }

   @Test
   public void listShowsThePlaylistRows() throws Exception {
      launchWithSavedPlaylist();
      assertEquals(2, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
      assertEquals("Song", ((TextView)row(SONG).findViewById(android.R.id.text1)).getText().toString());
      assertEquals("A tone", ((TextView)row(SONG).findViewById(android.R.id.text2)).getText().toString());
      assertEquals("Tune", ((TextView)row(TUNE).findViewById(android.R.id.text1)).getText().toString());
      assertEquals("A file", ((TextView)row(TUNE).findViewById(android.R.id.text2)).getText().toString());
   }

   @Test
   public void shuffleButtonTogglesAndTheChoiceSurvivesANewScreen() throws Exception {
      launchWithSavedPlaylist();
      View shuffle = activity.findViewById(R.id.indicator_shuffle);
      // A fresh playlist starts with shuffle off.
      assertTrue(isChecked(R.id.shuffle_mode_off));

      shuffle.performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio557078_PlaylistManager.getCurrentPlaylist().shuffleMode);
      assertTrue(isChecked(R.id.shuffle_mode_on));

      // A new screen reads shuffle from the playlist, so the checked item shows whether the choice
      // persisted.
      activity = (Audio557078)StartScreen.launch("Audio557078");
      assertTrue(isChecked(R.id.shuffle_mode_on));
      activity.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertTrue(isChecked(R.id.shuffle_mode_off));
   }

   @Test
   public void shuffleMenuTurnsShuffleOnAndOff() throws Exception {
      launchWithSavedPlaylist();
      select(R.id.shuffle_mode_on);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio557078_PlaylistManager.getCurrentPlaylist().shuffleMode);
      activity = (Audio557078)StartScreen.launch("Audio557078");
      assertTrue(isChecked(R.id.shuffle_mode_on));

      select(R.id.shuffle_mode_off);
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Audio557078_PlaylistManager.getCurrentPlaylist().shuffleMode);
      assertTrue(isChecked(R.id.shuffle_mode_off));
   }

   @Test
   public void withShuffleOnTheRowsStayAndATapPlaysThatRow() throws Exception {
      launchWithSavedPlaylist();
      // Each turn makes a new order of play; a reordering of the two rows would show within a few
      for (int turn = 0; turn < 10; turn++) {
         select(R.id.shuffle_mode_on);
         row(TUNE).performClick();
         // Runs the play request the tap started, so the service's current item can be checked.
         Host.runStartedServices();
         assertEquals("Tune", ((TextView)row(TUNE).findViewById(android.R.id.text1)).getText().toString());
         assertEquals("Tune", Host.service(AudioService.class).getCurrentItem().title);
      }
   }

   @Test
   public void repeatButtonCyclesOffOneTrackAllTracks() throws Exception {
      launchWithSavedPlaylist();
      View repeat = activity.findViewById(R.id.indicator_repeat);
      assertTrue(isChecked(R.id.repeat_mode_off));

      repeat.performClick();
      assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio557078_PlaylistManager.getCurrentPlaylist().repeatMode);
      assertTrue(isChecked(R.id.repeat_mode_single));

      repeat.performClick();
      assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
      assertTrue(isChecked(R.id.repeat_mode_all));

      repeat.performClick();
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.OFF, Audio557078_PlaylistManager.getCurrentPlaylist().repeatMode);
      assertTrue(isChecked(R.id.repeat_mode_off));
   }

   @Test
   public void menuShareSendsTheCurrentTrackWithItsUri() throws Exception {
      launchWithSavedPlaylist();
      // For a URL item the text is the title followed by its uri; for the asset it is the title
      // with album, artist and year in brackets.
      Audio557078_PlaylistManager.getCurrentPlaylist().setCurrentIndex(TUNE);
      select(R.id.share);
      assertEquals("Listening to Tune " + tuneUri, sharedText());

      Audio557078_PlaylistManager.getCurrentPlaylist().setCurrentIndex(SONG);
      select(R.id.share);
      assertEquals("Listening to Song (Album, Artist, 1999)", sharedText());
   }

   @Test
   public void menuShareWithoutCurrentTrackSendsTheAppName() throws Exception {
      launchWithSavedPlaylist();
      // With no current index set, the text falls back to the app's name.
      select(R.id.share);
      assertEquals("Listening to Mivorio", sharedText());
   }

   @Test
   public void rowShareSendsThatRow() throws Exception {
      launchWithSavedPlaylist();
      AlertDialog menu = contextMenu(SONG);
      shadowOf(menu).clickOnItem(titles(menu).indexOf("Share"));
      assertEquals("Listening to Song (Album, Artist, 1999)", sharedText());
   }

   @Test
   public void rowContextMenuOffersRingtoneOnlyOnPhones() throws Exception {
      launchWithSavedPlaylist();
      // The shadowed phone type decides whether the Ringtone entry appears.
      TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

      shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
      List<String> onPhone = titles(contextMenu(TUNE));
      // Track info comes first on a phone.
      assertEquals("Track info", onPhone.get(0));
      assertTrue(onPhone.containsAll(Arrays.asList("Ringtone", "Notification sound", "Alarm sound", "Share", "Play")));

      ShadowDialog.getLatestDialog().dismiss();
      shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      List<String> items = titles(contextMenu(TUNE));
      assertFalse(items.contains("Ringtone"));
      // Only Ringtone drops off without a phone; Notification sound and Alarm sound stay.
      assertEquals(onPhone.size() - 1, items.size());
   }

   @Test
   public void downloadEntriesShowOnUrlRowsAndNotOnLiveStreams() throws Exception {
      // The sample list: Intro (asset), Song (URL), Live radio (live stream), ...
      activity = (Audio557078)StartScreen.launch("Audio557078");
      List<String> download = Arrays.asList("Download and play", "Download", "Cancel download", "Delete download");
      // Row 1 is a URL item and offers all four download entries, while row 2, a live stream,
      // offers none of them.
      assertTrue(titles(contextMenu(1)).containsAll(download));
      ShadowDialog.getLatestDialog().dismiss();
      assertTrue(Collections.disjoint(download, titles(contextMenu(2))));
   }

   @Test
   public void downloadFromTheRowMenuPutsTheFileInTheCache() throws Exception {
      launchWithSavedPlaylist();
      AlertDialog menu = contextMenu(TUNE);
      // The Download entry starts cache work, which runStartedServices carries to a finished file.
      shadowOf(menu).clickOnItem(titles(menu).indexOf("Download"));
      Host.runStartedServices();
      AudioCacheService cache = Host.service(AudioCacheService.class);
      assertTrue(cache.isReady(tuneUri));
      assertEquals(TUNE_FILE.length, new File(cache.getLocalPath(tuneUri)).length());
   }

   @Test
   public void pauseAndStopShowOnlyOnTheCurrentTrackAndAct() throws Exception {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
      launchWithSavedPlaylist();
      AudioService service = Host.service(AudioService.class);
      // Tapping the song makes it current and playing, so Pause must not show on the Tune row.
      row(SONG).performClick();
      Host.runStartedServices();
      assertEquals(AudioService.State.Playing, service.getState());
      assertFalse(titles(contextMenu(TUNE)).contains("Pause"));
      ShadowDialog.getLatestDialog().dismiss();

      AlertDialog menu = contextMenu(SONG);
      // Pause and Stop each go through a started service, run before the state is read.
      shadowOf(menu).clickOnItem(titles(menu).indexOf("Pause"));
      Host.runStartedServices();
      assertEquals(AudioService.State.Paused, service.getState());
      menu = contextMenu(SONG);
      shadowOf(menu).clickOnItem(titles(menu).indexOf("Stop"));
      Host.runStartedServices();
      assertEquals(AudioService.State.Stopped, service.getState());
   }

   @Test
   public void refreshStartsTheManagersExpand() throws Exception {
      activity = (Audio557078)StartScreen.launch("Audio557078");
      select(R.id.refresh);
      Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.action.EXPAND", expand.getAction());
      assertEquals(Audio557078_PlaylistManager.class.getName(), expand.getComponent().getClassName());
   }

   @Test
   public void goToCurrentTrackScrollsToItsRowOrSaysThereIsNone() throws Exception {
      // 30 extra rows make 32 rows, indices 0 to 31.
      launchWithSavedPlaylist(30);
      select(R.id.goto_current_track);
      // No current index is set yet, so the screen can only toast.
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());

      int last = 31;
      // Row 31 is off screen before the jump, so a row found afterwards proves the scroll.
      assertNull(row(last));
      Audio557078_PlaylistManager.getCurrentPlaylist().setCurrentIndex(last);
      select(R.id.goto_current_track);
      // The scroll is posted, so idling the main looper lays out the target row.
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(row(last));
   }
}
