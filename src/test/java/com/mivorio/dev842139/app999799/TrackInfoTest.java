/*
 * Checks the Track info dialog of the audio screen's row context menu for a live stream item and
 * for an asset item. setUp starts a local HttpServer that counts requests to /7.html and answers
 * with the current code and answer. startScreen saves a two-item playlist whose live URL points at
 * that server and starts the screen. AsyncTask work goes to a PausedExecutorService, so a lookup
 * runs only when background.runAll is called, and idling the main looper afterwards brings the
 * result to the dialog. Tests read the dialog's text fields, where a hidden field counts as null.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Job 4: the row context menu's Track info, through the real screen and a local stream server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   /**
    * Row indexes in the saved playlist: startScreen expands the live stream as item 0 and the
    * asset as item 1.
    */
   private static final int LIVE = 0;
   private static final int ASSET = 1;

   /**
    * The counter is atomic and the answer fields volatile because the handler runs on the server's
    * threads while the test thread sets and reads them.
    */
   private final AtomicInteger hits = new AtomicInteger();
   private volatile int code = 200;
   private volatile String answer = "";
   private HttpServer server;
   private PausedExecutorService background;
   private ActivityController<Audio557078> controller;
   private Audio557078 activity;

   @Before
   public void setUp() throws IOException {
      // Port 0 picks a free port; startScreen reads it back from server.getAddress.
      serve(new InetSocketAddress("127.0.0.1", 0));
      background = new PausedExecutorService();
      // Lookups stay queued until runAll, which lets the cancel and recreate tests act while a
      // lookup is still pending.
      ShadowPausedAsyncTask.overrideExecutor(background);
   }

   private void serve(InetSocketAddress address) throws IOException {
      server = HttpServer.create(address, 0);
      server.createContext("/7.html", exchange -> {
         hits.incrementAndGet();
         byte[] body = answer.getBytes("UTF-8");
         // The header carries the UTF-8 byte count of the body, not the string length.
         exchange.sendResponseHeaders(code, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }

   @After
   public void tearDown() {
      // stop(0) closes the server at once; shutdownNow drops lookups still queued on the paused
      // executor.
      server.stop(0);
      background.shutdownNow();
   }

   /** Saves a playlist with a live item on the test server and an asset, then starts the screen. */
   private void startScreen() throws Exception {
      // The live URL names /stream on the test server. The hits counter shows that the lookup
      // requests /7.html on the same host and port.
      String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
      Playlist playlist = new Playlist.PlaylistExpander("Audio557078/playlist_0", "Audio557078/playlist_0")
            .expand(new String[] {live, "sample/intro.wav"}, new String[] {"Live radio", "Intro"},
                  new String[] {"A live stream", "A short tone"}, new String[] {"live", "asset"})
            .build();
      // Saved under the name the screen loads from, so the screen shows this playlist; the assert
      // below confirms it.
      new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio557078_playlist.json");
      Host.provideBoundServices();
      controller = Robolectric.buildActivity(Audio557078.class).setup();
      activity = controller.get();
      Host.runStartedServices();
      // Item 0's URI equals the server URL only if the screen took the saved playlist.
      assertEquals(live, Audio557078_PlaylistManager.getCurrentPlaylist().getUri(LIVE));
   }

   private void chooseTrackInfo(int index) {
      RoboMenuItem item = new RoboMenuItem(index);
      // Group 6, with the row index as item id, is how the screen recognises Track info.
      // onContextItemSelected returns true when it handles the item.
      item.setGroupId(6);
      assertTrue(activity.onContextItemSelected(item));
      // Idling shows the progress dialog and queues the lookup on the paused executor.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Opens Track info on a row (the screen started once), runs the lookup, returns the dialog. */
   private Dialog trackInfo(int index) throws Exception {
      // The screen is started only on the first call, so a second call in the same test sees what
      // the screen kept from the first lookup.
      if (activity == null) {
         startScreen();
      }
      chooseTrackInfo(index);
      background.runAll();
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      // Once the lookup finishes, the info dialog must have replaced the progress dialog.
      assertFalse(dialog instanceof ProgressDialog);
      return dialog;
   }

   private static String text(Dialog dialog, int id) {
      TextView view = (TextView)dialog.findViewById(id);
      // Hidden fields read as null, so a test can assert that a section is not shown.
      return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
   }

   @Test
   public void liveItemShowsStreamStatistics() throws Exception {
      // The statistics come in the comma-separated body. In the expectations below, 12 is shown as
      // listeners, 9 as unique, 40 as peak, 100 as max, 128 as the bitrate in kbps and the last
      // field as the song.
      answer = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,9,128,Band - Song</body></html>";
      Dialog dialog = trackInfo(LIVE);
      assertEquals(1, hits.get());
      String nl = System.getProperty("line.separator");
      // The title field holds the item title, a blank line and the current song from the
      // statistics.
      assertEquals("Live radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
      assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
            + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
      assertEquals("A live stream", text(dialog, R.id.description_text));
   }

   @Test
   public void notFoundShowsNoStatistics() throws Exception {
      code = 404;
      // A valid statistics body under a 404 still shows no statistics, so the status code is
      // checked before the body is used.
      answer = "12,1,40,100,9,128,Song";
      Dialog dialog = trackInfo(LIVE);
      assertEquals(1, hits.get());
      assertEquals("Live radio", text(dialog, R.id.title_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals("A live stream", text(dialog, R.id.description_text));
   }

   @Test
   public void pageThatIsNotStatisticsIsNotAskedForAgain() throws Exception {
      answer = "<html><body>not,a,statistics,page</body></html>";
      assertNull(text(trackInfo(LIVE), R.id.shoutcast_text));
      trackInfo(LIVE);
      // One hit over two lookups: a page that answers but holds no statistics is not requested
      // again.
      assertEquals(1, hits.get());
   }

   @Test
   public void unreachableServerIsAskedAgain() throws Exception {
      server.stop(0);
      assertNull(text(trackInfo(LIVE), R.id.shoutcast_text));
      // Restarting on the same address lets the second lookup reach the server. Its single hit
      // shows that the failed first try did not stop a retry.
      serve(server.getAddress());
      trackInfo(LIVE);
      assertEquals(1, hits.get());
   }

   @Test
   public void taggedAssetShowsArtistAlbumAndYearAndNoStatistics() throws Exception {
      // The shadow retriever keys metadata by data source. Mapping every file descriptor to
      // intro-asset makes the asset's descriptor find the tags added below.
      DataSource.setFileDescriptorTransform((fd, offset) -> "intro-asset");
      DataSource intro = DataSource.toDataSource("intro-asset");
      String[] tags = {"Intro tone", "Band", "Tones", "2001"};
      int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR};
      for (int i = 0; i < keys.length; i++) {
         ShadowMediaMetadataRetriever.addMetadata(intro, keys[i], tags[i]);
      }
      Dialog dialog = trackInfo(ASSET);
      // The title comes from the playlist (Intro, not the tag Intro tone), while artist, album and
      // year come from the tags.
      assertEquals("Intro", text(dialog, R.id.title_text));
      assertEquals("Band", text(dialog, R.id.artist_text));
      assertEquals("Tones", text(dialog, R.id.album_text));
      assertEquals("2001", text(dialog, R.id.year_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals("A short tone", text(dialog, R.id.description_text));
      // No request reached the server, so an asset item makes no statistics lookup.
      assertEquals(0, hits.get());
   }

   @Test
   public void assetLookupPendingWhenTheScreenTurnsWhileTheListLoadsEndsInTheDialog() throws Exception {
      startScreen();
      chooseTrackInfo(ASSET);
      // The playlist manager is still loading the list when the turned screen starts
      activity.getSharedPreferences("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager", 0)
            .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
      // recreate destroys and rebuilds the activity as a configuration change does, with the
      // lookup still queued on the paused executor.
      activity = controller.recreate().get();
      // Android brings the progress dialog back through onPrepareDialog; Robolectric keeps no
      // managed dialogs, so the screen is asked for it here
      activity.showDialog(3);
      // The queued lookup runs only now, so its result must reach the rebuilt activity's dialog,
      // not the destroyed one.
      background.runAll();
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
      assertEquals("Intro", text(dialog, R.id.title_text));
   }

   @Test
   public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
      answer = "12,1,40,100,9,128,Song";
      startScreen();
      chooseTrackInfo(LIVE);
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog && progress.isShowing());
      // pendingTask is read before the cancel, because the cancel is expected to clear the field.
      TrackInfoTask task = activity.pendingTask;
      // Cancelling the progress dialog fires its cancel listener, which cancels the task.
      progress.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      // Running the executor after the cancel shows that the cancelled task sends no request, so
      // hits stays at 0.
      background.runAll();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(task.isCancelled());
      assertNull(activity.pendingTask);
      assertEquals(0, hits.get());
      assertFalse(progress.isShowing());
      // No dialog followed the progress dialog, so a cancelled lookup opens no info dialog.
      assertTrue(ShadowDialog.getLatestDialog() == progress);
   }
}
