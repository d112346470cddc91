/*
 * Tests Playlist directly, without services. Helpers build playlists of asset tracks named
 * sample/i.wav and serve one M3U file from a local HttpServer, which stopServer shuts down after
 * each test. The tests cover next and previous under each repeat mode and under shuffle, matching
 * by id, a save-and-load round trip through PlaylistLoader, the errors from loading missing or
 * malformed files, and expanding an M3U entry fetched over HTTP.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   private HttpServer server;
   
   @After
   public void stopServer() {
      if (server != null) {
         // A delay of 0 stops the server at once, without waiting for open exchanges.
         server.stop(0);
      }
   }
   
   private static Playlist playlist(String id, int tracks, Playlist.RepeatMode repeatMode) {
      String[] files = new String[tracks];
      String[] titles = new String[tracks];
      String[] descriptions = new String[tracks];
      String[] types = new String[tracks];
      for (int i = 0; i < tracks; i++) {
         files[i] = "sample/" + i + ".wav";
         titles[i] = "Track " + i;
         descriptions[i] = "";
         types[i] = "asset";
      }
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name");
      expander.repeatMode = repeatMode;
      return expander.expand(files, titles, descriptions, types).build();
   }
   
   private static List<String> uris(Playlist playlist) {
      List<String> uris = new ArrayList<String>();
      for (int i = 0; i < playlist.size(); i++) {
         uris.add(playlist.getUri(i));
      }
      return uris;
   }
   
   // Serves one M3U file at /list.m3u on 127.0.0.1
   private String serve(final String m3u) throws IOException {
      // Port 0 lets the system pick a free port; the base URL returned carries the real one.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/list.m3u", exchange -> {
         byte[] body = m3u.getBytes("UTF-8");
         // The length is that of the encoded bytes, not the character count.
         exchange.sendResponseHeaders(200, body.length);
         // Closing the response body ends the exchange.
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }
   
   @Test
   public void repeatOffStopsAtTheEnds() {
      Playlist p = playlist("p", 3, Playlist.RepeatMode.OFF);
      p.setCurrentIndex(0);
      // With OFF, previous from the first track stays at 0.
      assertEquals(0, p.previous());
      assertEquals(1, p.next(Playlist.Advance.AUTOMATIC));
      assertEquals(2, p.next(Playlist.Advance.MANUAL));
      // Next past the last track returns -1 and leaves the current index at 2.
      assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
      assertEquals(2, p.getCurrentIndex());
      assertEquals(1, p.previous());
   }
   
   @Test
   public void repeatAllWrapsBothWays() {
      Playlist p = playlist("p", 3, Playlist.RepeatMode.ALL_TRACKS);
      p.setCurrentIndex(2);
      // Wraps 2 to 0 going forward, and previous wraps 0 back to 2.
      assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
      assertEquals(2, p.previous());
   }
   
   @Test
   public void repeatOneReplaysOnlyAutomaticAdvances() {
      Playlist p = playlist("p", 3, Playlist.RepeatMode.ONE_TRACK);
      p.setCurrentIndex(1);
      // An automatic advance replays track 1, a manual one moves on to 2, and a manual next from
      // the last track returns -1 because manual advances do not wrap.
      assertEquals(1, p.next(Playlist.Advance.AUTOMATIC));
      assertEquals(2, p.next(Playlist.Advance.MANUAL));
      assertEquals(-1, p.next(Playlist.Advance.MANUAL));
      assertEquals(1, p.previous());
   }
   
   @Test
   public void shuffledNextPlaysEveryTrackOnceThenRepeatAllWraps() {
      Playlist p = playlist("p", 20, Playlist.RepeatMode.OFF);
      p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      p.setCurrentIndex(7);
      p.shuffle();
      // Shuffling leaves the stored track order untouched, since only the play order changes.
      assertEquals(uris(playlist("p", 20, Playlist.RepeatMode.OFF)), uris(p));
      List<Integer> played = new ArrayList<Integer>(Collections.singletonList(7));
      // Collects indexes until -1; twenty distinct values, including the starting 7, mean every
      // track played exactly once.
      for (int index; (index = p.next(Playlist.Advance.MANUAL)) != -1; ) {
         played.add(index);
      }
      assertEquals(20, played.size());
      assertEquals(20, new HashSet<Integer>(played).size());
      
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // With ALL_TRACKS, the next automatic advance after the end returns to 7, and the following
      // manual one repeats the earlier shuffled order.
      assertEquals(7, p.next(Playlist.Advance.AUTOMATIC));
      assertEquals(played.get(1).intValue(), p.next(Playlist.Advance.MANUAL));
      assertEquals(7, p.previous());
      p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      // In SEQUENTIAL mode the next track after 7 is 8.
      assertEquals(8, p.next(Playlist.Advance.MANUAL));
   }
   
   @Test
   public void listsWithTheSameIdMatch() {
      Playlist p = playlist("a", 3, Playlist.RepeatMode.OFF);
      // Only the id counts: a different size and repeat mode still match, while a null playlist
      // never does.
      assertTrue(p.matches(playlist("a", 1, Playlist.RepeatMode.ALL_TRACKS)));
      assertFalse(p.matches(playlist("b", 3, Playlist.RepeatMode.OFF)));
      assertFalse(p.matches(null));
   }
   
   @Test
   public void savedPlaylistLoadsBackAsSaved() throws IOException {
      Context app = RuntimeEnvironment.getApplication();
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-9", "Saved");
      expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      expander.currentIndex = 2;
      Playlist saved = expander.expand(
            new String[] { "sample/intro.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live" },
            new String[] { "Intro", "Song", "Radio" }, new String[] { "d1", "d2", "d3" },
            new String[] { "asset", "url", "live" }).build();
      Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
      saver.save(app, "saved.json");
      
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "saved.json");
      Playlist loaded = loader.createPlaylist(app);
      // The timestamp written by save is read back unchanged.
      assertEquals(saver.timestamp, loader.timestamp);
      assertEquals("id-9", loaded.id);
      assertEquals("Saved", loaded.name);
      assertEquals(uris(saved), uris(loaded));
      assertEquals("Radio", loaded.getItem(2).title);
      assertEquals("d2", loaded.getItem(1).description);
      assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
      assertEquals(AudioItem.Type.LIVE, loaded.getItem(2).type);
      assertEquals(2, loaded.getCurrentIndex());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
   }
   
   @Test
   public void loadOfMissingOrGarbageFileThrows() throws IOException {
      Context app = RuntimeEnvironment.getApplication();
      try {
         // A missing file throws FileNotFoundException.
         new Playlist.PlaylistLoader().load(app, "missing.json");
         fail("missing file loaded");
      } catch (FileNotFoundException expected) {
      }
      
      try (OutputStream out = app.openFileOutput("garbage.json", Context.MODE_PRIVATE)) {
         out.write("not a playlist".getBytes("UTF-8"));
      }
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      try {
         // Malformed content must throw an IOException other than FileNotFoundException, and the
         // loader then reports that it has failed.
         loader.load(app, "garbage.json");
         fail("garbage file loaded");
      } catch (FileNotFoundException unexpected) {
         fail("garbage file reported missing");
      } catch (IOException expected) {
      }
      assertTrue(loader.hasFailed());
   }
   
   @Test
   public void expandListsTheTracksOfAnM3uAtAUrl() throws IOException {
      // Two entries: duration 120 should give a URL item and duration -1 a LIVE one, as the
      // assertions below check.
      String base = serve("#EXTM3U\n#EXTINF:120,Song\nhttp://127.0.0.1/song.mp3\n\n" +
            "#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n");
      Playlist p = new Playlist.PlaylistExpander("m", "M3U").expand(
            new String[] { "sample/intro.wav", base + "/list.m3u" }, new String[] { "Intro", "List" },
            new String[] { "", "From the server" }, new String[] { "asset", "playlist" }).build();
      
      // One asset plus the two listed entries gives 3 items; the listed entries take the playlist
      // entry's description.
      assertEquals(3, p.size());
      assertEquals("Intro", p.getItem(0).title);
      assertEquals("http://127.0.0.1/song.mp3", p.getUri(1));
      assertEquals("Song", p.getItem(1).title);
      assertEquals(AudioItem.Type.URL, p.getItem(1).type);
      assertEquals("Radio", p.getItem(2).title);
      assertEquals(AudioItem.Type.LIVE, p.getItem(2).type);
      assertEquals("From the server", p.getItem(2).description);
   }
   
   @Test
   public void unreadablePlaylistEntryBuildsNothing() throws IOException {
      // Only /list.m3u is served, so /absent.m3u gets an error response and build returns null.
      String base = serve("");
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("m", "M3U").expand(
            new String[] { base + "/absent.m3u" }, new String[] { "List" }, new String[] { "" },
            new String[] { "playlist" });
      assertNull(expander.build());
   }
}
