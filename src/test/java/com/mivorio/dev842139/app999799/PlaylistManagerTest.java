/*
 * Runs one set of tests against each of five IntentService playlist managers, chosen by the
 * parameterized runner. The Manager record holds what differs between them: the service class, the
 * static setter and getter of the handed-over playlist, and the status reader. Before each test
 * the static playlist and the broadcaster are reset, the service is created, and a receiver is
 * registered for the five broadcast actions. start() then feeds one intent through onStartCommand
 * and both loopers, and returns that intent's broadcasts, so each test compares the broadcast
 * sequence and the status stored afterwards.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers run as started services: each intent goes through the manager's own
 * onStartCommand to its worker, and the broadcasts are caught on the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Extras share this one prefix for every manager, while actions and broadcasts use each
    * manager's own prefix.
    */
   private static final String EXTRA = "com.mivorio.dev842139.app999799.PlaylistManager.extra.";
   private static final String FILE = "playlist.json";
   
   // What differs between the managers: how each hands its playlist over and reads its status
   static final class Manager {
      final Class<? extends IntentService> type;
      /**
       * Static setter of the playlist the manager works on; null means none was handed over.
       */
      final Consumer<Playlist> publish;
      final Supplier<Playlist> published;
      final Function<ContextWrapper, PlaylistStatus> status;
      
      Manager(Class<? extends IntentService> type, Consumer<Playlist> publish,
              Supplier<Playlist> published, Function<ContextWrapper, PlaylistStatus> status) {
         this.type = type;
         this.publish = publish;
         this.published = published;
         this.status = status;
      }
      
      // e.g. com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.
      String prefix() {
         // The trailing dot lets callers append "action." or "broadcast." followed by the name.
         return "com.mivorio.dev842139.app999799." + type.getSimpleName().replace('_', '.') + ".";
      }
      
      @Override
      public String toString() {
         // Gives the parameterized test names through the {0} pattern.
         return type.getSimpleName();
      }
   }
   
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> managers() {
      // One row per manager; the setter and status-reader names differ between the classes, which
      // is why they are passed as method references.
      return Arrays.asList(new Object[][] {
         { new Manager(Audio557078_PlaylistManager.class, Audio557078_PlaylistManager::setCurrentPlaylist,
               Audio557078_PlaylistManager::getCurrentPlaylist, Audio557078_PlaylistManager::getStatus) },
         { new Manager(Audio557084_PlaylistManager.class, Audio557084_PlaylistManager::setLoadedPlaylist,
               Audio557084_PlaylistManager::getLoadedPlaylist, Audio557084_PlaylistManager::readStatus) },
         { new Manager(Audio557099_PlaylistManager.class, Audio557099_PlaylistManager::setSharedPlaylist,
               Audio557099_PlaylistManager::getSharedPlaylist, Audio557099_PlaylistManager::readStatus) },
         { new Manager(Audio557104_PlaylistManager.class, Audio557104_PlaylistManager::setCurrentPlaylist,
               Audio557104_PlaylistManager::getCurrentPlaylist, Audio557104_PlaylistManager::readStatus) },
         { new Manager(Audio557106_PlaylistManager.class, Audio557106_PlaylistManager::setCurrentPlaylist,
               Audio557106_PlaylistManager::getCurrentPlaylist, Audio557106_PlaylistManager::getStatus) },
      });
   }
   
   private final Manager manager;
   private IntentService service;
   /**
    * JUnit creates a new instance for each test, so ids start again at 1.
    */
   private int startId;
   // Each broadcast as "ACTION" or "ACTION STATUS", e.g. "PLAYLIST_NOT_LOADED NOT_FOUND"
   private final List<String> broadcasts = new ArrayList<String>();
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Cuts the manager prefix and "broadcast." from the action, e.g. a manager prefix
         // followed by "broadcast.ERROR" leaves "ERROR"; the filter only admits actions of that
         // form.
         String action = intent.getAction().substring(manager.prefix().length() + "broadcast.".length());
         String status = intent.getStringExtra(EXTRA + "STATUS");
         broadcasts.add(status == null ? action : action + " " + status);
      }
   };
   
   public PlaylistManagerTest(Manager manager) {
      this.manager = manager;
   }
   
   @Before
   public void startManager() {
      // As in a fresh process: no playlist handed over, and no receivers left in the broadcaster
      // by screens of earlier tests
      manager.publish.accept(null);
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      // Only onCreate runs; each test sends its intents through start().
      service = Robolectric.buildService(manager.type).create().get();
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR" }) {
         filter.addAction(manager.prefix() + "broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // getInstance is keyed to the application context, so the receiver sits in the same
      // broadcaster the manager sends through.
      LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
   }
   
   @After
   public void stopReceiving() {
      LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
   }
   
   private Intent intent(String action) {
      // Explicit intent naming the manager class, like the ones a screen would start.
      return new Intent(manager.prefix() + "action." + action, null, service, manager.type);
   }
   
   private Intent load(String file, long maxAgeMillis) {
      return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
   }
   
   // The app's own expandable sample: three tracks and an M3U asset listing two more
   private Intent expandAndSave() {
      // The resource arrays are the app's own track lists; FILENAME with SAVE_AFTER_EXPANDING asks
      // the manager to write the result to FILE.
      return intent("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557078_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557078_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557078_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557078_track_types)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
   }
   
   // As the system does: onStartCommand on the main thread, onHandleIntent on the worker
   private List<String> start(Intent intent) {
      // The same list object is returned each time, so a caller must compare it before the next
      // start clears it.
      broadcasts.clear();
      service.onStartCommand(intent, 0, ++startId);
      // Idling the worker looper runs onHandleIntent; the main looper is idled next because
      // LocalBroadcastManager delivers on the main thread.
      shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      shadowOf(Looper.getMainLooper()).idle();
      return broadcasts;
   }
   
   private PlaylistStatus status() {
      // The service itself is the ContextWrapper the status reader needs.
      return manager.status.apply(service);
   }
   
   // Handed to the manager as the screen does, before it asks for the expansion
   private static Playlist emptyPlaylist() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
      // Only the name is set and nothing is expanded, so the playlist is built with no tracks.
      expander.name = "Audio557078/playlist_0";
      return expander.build();
   }
   
   private static List<String> uris(Playlist playlist) {
      List<String> uris = new ArrayList<String>();
      for (int i = 0; i < playlist.size(); i++) {
         uris.add(playlist.getUri(i));
      }
      return uris;
   }
   
   @Test
   public void loadOfMissingFileOrEmptyNameIsNotLoaded() {
      // A missing file and an empty name give different outcomes: NOT_FOUND for the first,
      // ERROR_LOADING for the second.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start(load("missing.json", 0L)));
      assertEquals(PlaylistStatus.NOT_FOUND, status());
      
      assertEquals(Arrays.asList("ERROR ERROR_LOADING"), start(load("", 0L)));
      assertEquals(PlaylistStatus.ERROR_LOADING, status());
   }
   
   @Test
   public void expandWithoutPlaylistIsAnError() {
      // startManager handed over null, so there is nothing to expand into.
      assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), start(expandAndSave()));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
      // A failed expansion leaves the handed-over playlist null.
      assertNull(manager.published.get());
   }
   
   @Test
   public void expandSavesAndLaterLoadGivesTheSameItems() {
      manager.publish.accept(emptyPlaylist());
      // A PLAY of the last track waits in the player for this playlist
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
      AudioService player = Robolectric.buildService(AudioService.class).create().get();
      // Track index 4 is the last of the five expanded tracks; the pending intent is the same
      // EXPAND request the test starts below.
      player.onStartCommand(new Intent(player.getPlayAction())
            .putExtra("com.mivorio.dev842139.app999799.extra.PLAYLIST_ID", "Audio557078/playlist_0")
            .putExtra("com.mivorio.dev842139.app999799.extra.TRACK_INDEX", 4)
            .putExtra("com.mivorio.dev842139.app999799.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(service, 0, expandAndSave(), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
      // As when EXPAND is the first playlist work of a fresh process
      ReflectionHelpers.setStaticField(Playlist.PlaylistExpander.class, "appContext", null);
      // The expansion is broadcast before the save, in that order.
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start(expandAndSave()));
      assertEquals(PlaylistStatus.SAVED, status());
      Playlist expanded = manager.published.get();
      // The waiting player received the same list and started playing it.
      assertEquals(uris(expanded), uris(player.getPlaylist()));
      assertTrue(player.isPlaying());
      assertEquals(Arrays.asList("sample/intro.wav", "http://localhost:8000/song.mp3",
            "http://localhost:8000/live", "sample/evening.wav", "sample/night.wav"), uris(expanded));
      assertEquals("Audio557078/playlist_0", expanded.id);
      assertEquals(AudioItem.Type.LIVE, expanded.getItem(2).type);
      assertEquals("Night", expanded.getItem(4).title);
      
      // Clearing the playlist makes the later load read the file written above.
      manager.publish.accept(null);
      // The file was written moments ago and the limit is 60000 ms, so it counts as FRESH.
      assertEquals(Arrays.asList("PLAYLIST_LOADED"), start(load(FILE, 60000L)));
      assertEquals(PlaylistStatus.FRESH, status());
      assertEquals(uris(expanded), uris(manager.published.get()));
      assertEquals("Audio557078/playlist_0", manager.published.get().id);
   }
   
   @Test
   public void fileOlderThanTheAgeLimitIsStale() throws Exception {
      manager.publish.accept(emptyPlaylist());
      // SAVE writes the handed-over empty playlist to FILE.
      assertEquals(Arrays.asList("PLAYLIST_SAVED"), start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
      // After sleeping at least 20 ms the file is older than the 10 ms limit used below, so the
      // load reports STALE.
      Thread.sleep(20);
      
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), start(load(FILE, 10L)));
      assertEquals(PlaylistStatus.STALE, status());
   }
   
   @Test
   public void cancelWinsOverALaterLoadOrExpand() {
      manager.publish.accept(emptyPlaylist());
      // The file exists, so a load that fails later does so because of the cancel and not because
      // the file is missing.
      start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
      
      // CANCEL itself broadcasts nothing.
      assertEquals(Arrays.asList(), start(intent("CANCEL")));
      // The cancel still applies to the intents started after it: both the load and the expansion
      // report as cancelled.
      assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), start(load(FILE, 0L)));
      assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
      
      assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), start(expandAndSave()));
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
   }
}
