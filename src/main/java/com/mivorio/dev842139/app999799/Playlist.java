/*
 * Holds the tracks in row order and keeps the order of play separately. next and previous move
 * currentIndex through position and at, which map between row indices and places in the shuffled
 * order when shuffle is on. A playlist is built in one of two ways: by PlaylistExpander, from
 * resource arrays where M3U playlist entries are read in place of their tracks, or by
 * PlaylistLoader, which reads back what its save wrote to a private file. Both builders share the
 * LoadState values and check them between steps, so a cancel from another thread can stop
 * background work; that is why their state fields are volatile.
 */
package com.mivorio.dev842139.app999799;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes it is played
 * with; shuffle changes the order of play, never the order of the tracks. Two lists with the same
 * id are the same playlist.
 */
public class Playlist {
   
   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
   
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
   
   public enum LoadMode { AUTOMATIC, MANUAL }
   
   // A MANUAL advance moves on even when the current track repeats
   public enum Advance { MANUAL, AUTOMATIC }
   
   // Track type of an entry whose tracks are listed in an M3U file, in the assets or at a URL
   static final String EXPANDABLE_TYPE = "playlist";
   
   public String id;
   public String name;
   // Asset items are opened under this folder when it is set
   public String folder;
   public String description;
   public String author;
   public String copyright;
   public String category;
   public String imageUrl;
   public String activityClass;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public LoadMode loadMode = LoadMode.AUTOMATIC;
   public AudioService.State playerState = AudioService.State.Stopped;
   /**
    * -1 means no current track. From there next starts at the first place in the order of play,
    * and previous starts at the first place too, or at the last with ALL_TRACKS.
    */
   public int currentIndex = -1;
   public int currentPosition;
   /**
    * Only PlaylistExpander.build and PlaylistLoader.createPlaylist add to this list, and its row
    * order never changes after that.
    */
   private final List<AudioItem> items = new ArrayList<AudioItem>();
   // Row indices in the order of play while shuffle is on; made by shuffle()
   private List<Integer> order;
   
   public int size() {
      return items.size();
   }
   
   public AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }
   
   public String getUri(int index) {
      AudioItem item = getItem(index);
      return item != null ? item.uri : null;
   }
   
   /**
    * Scans the rows in order and returns the first that AudioItem.same accepts, or -1; the shuffle
    * order plays no part.
    */
   public int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         if (AudioItem.same(items.get(i), item)) {
            return i;
         }
      }
      return -1;
   }
   
   public int indexOfUri(String uri) {
      for (int i = 0; i < items.size(); i++) {
         // TextUtils.equals lets a null uri match a track whose uri is null.
         if (TextUtils.equals(items.get(i).uri, uri)) {
            return i;
         }
      }
      return -1;
   }
   
   public boolean isValidIndex(int index) {
      return index >= 0 && index < items.size();
   }
   
   public int getCurrentIndex() {
      return currentIndex;
   }
   
   /**
    * The index isn't checked against the size; for an index out of range, getCurrentItem gives
    * null and isCurrent gives false.
    */
   public void setCurrentIndex(int index) {
      currentIndex = index;
   }
   
   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }
   
   public boolean isCurrent(int index) {
      return isValidIndex(index) && index == currentIndex;
   }
   
   // The current track's place in the order of play, which is made when shuffle has none yet
   private int position() {
      // Without shuffle the row index is the place, so currentIndex is returned as it is, -1
      // included.
      if (shuffleMode != ShuffleMode.SHUFFLE) {
         return currentIndex;
      }
      if (order == null) {
         shuffle();
      }
      // An index that isn't in the order, such as -1, gives -1, which next turns into place 0.
      return order.indexOf(currentIndex);
   }
   
   // The row index of the track at that place in the order of play
   private int at(int position) {
      // If order was never made, places map to rows one to one even with shuffle on. next and
      // previous call position first, so by the time they get here an order always exists.
      return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order.get(position) : position;
   }
   
   /**
    * Moves to the track before the current one in the order of play; from the first track only
    * ALL_TRACKS wraps to the last. Returns the new current index, -1 for an empty list.
    */
   public int previous() {
      if (items.isEmpty()) {
         return -1;
      }
      int position = position();
      // With four tracks and no shuffle, previous from index 2 gives 1; from index 0 it stays at
      // 0, or goes to 3 with ALL_TRACKS.
      if (position > 0) {
         position--;
      } else {
         // A place of -1, meaning no current track, also lands here.
         position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
      }
      currentIndex = at(position);
      return currentIndex;
   }
   
   /**
    * Moves to the track after the current one in the order of play. Returns the new current
    * index, or -1 when the list ends: after the last track with repeat OFF
    * or ONE_TRACK (the index then stays). An AUTOMATIC advance stays on the track with ONE_TRACK.
    */
   public int next(Advance advance) {
      if (items.isEmpty()) {
         return -1;
      }
      // Only a valid current track repeats; with currentIndex -1 the advance still moves to the
      // first track.
      if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
          isValidIndex(currentIndex)) {
         return currentIndex;
      }
      int index = position() + 1;
      // With four tracks at index 3, repeat OFF gives -1 and currentIndex stays 3, while
      // ALL_TRACKS moves to place 0, which is row 0 without shuffle.
      if (index >= items.size()) {
         if (repeatMode != RepeatMode.ALL_TRACKS) {
            return -1;
         }
         index = 0;
      }
      currentIndex = at(index);
      return currentIndex;
   }
   
   // Makes a new random order of play that starts with the current track; the tracks stay put
   public void shuffle() {
      order = new ArrayList<Integer>();
      for (int i = 0; i < items.size(); i++) {
         order.add(i);
      }
      Collections.shuffle(order);
      if (isValidIndex(currentIndex)) {
         // Shuffled [3, 0, 2, 1] with current track 2: track 2 sits at place 2, and the swap gives
         // [2, 0, 3, 1], so next plays the other three before the list ends.
         Collections.swap(order, 0, order.indexOf(currentIndex));
      }
   }
   
   /**
    * Compares uris place by place in each list's order of play, so the same tracks shuffled
    * differently don't match. A null list or one of a different size never matches.
    */
   public boolean hasSameOrder(Playlist other) {
      if (other == null || other.size() != size()) {
         return false;
      }
      for (int i = 0; i < items.size(); i++) {
         if (!TextUtils.equals(getUri(at(i)), other.getUri(other.at(i)))) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Compares ids only, so two lists whose ids are both null match.
    */
   public boolean matches(Playlist other) {
      return other != null && TextUtils.equals(id, other.id);
   }
   
   /**
    * Identity only, unlike matches.
    */
   public boolean isSame(Object other) {
      return this == other;
   }
   
   /**
    * True when one of the tracks is a playlist entry whose tracks must be listed first.
    */
   static boolean isExpandable(Context context, int typesId, int filesId) {
      Resources res = context.getResources();
      String[] types = res.getStringArray(typesId);
      String[] files = res.getStringArray(filesId);
      // Entries are paired by index, and only up to the shorter array. The type is trimmed, and an
      // entry with an empty file doesn't count.
      for (int i = 0; i < types.length && i < files.length; i++) {
         if (EXPANDABLE_TYPE.equals(types[i].trim()) && files[i].length() > 0) {
            return true;
         }
      }
      return false;
   }
   
   // Kept for callers that check the lists before handing them over; nothing to check here.
   static void verify() {
   }
   
   /**
    * Builds a playlist from the four track arrays, listing the tracks of playlist entries.
    */
   public static class PlaylistExpander {
      // Assets of playlist entries are opened through the application
      private static Context appContext;
      
      /**
       * Read by isCancelled while expand runs, so a cancel from another thread is seen between
       * entries and between lines.
       */
      private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      public String id;
      public String name;
      public String folder;
      public String description;
      public String author;
      public String copyright;
      public String category;
      public String imageUrl;
      public String activityClass;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public LoadMode loadMode = LoadMode.AUTOMATIC;
      public int currentIndex = -1;
      public int currentPosition;
      
      /**
       * Stores the context for later M3U asset reads; the (id, name) constructor relies on an
       * earlier setContext.
       */
      public PlaylistExpander(Context context) {
         setContext(context);
      }
      
      public PlaylistExpander(String id, String name) {
         this.id = id;
         this.name = name;
      }
      
      static void setContext(Context context) {
         // Only the application context is kept, so the static field never holds on to an
         // activity.
         appContext = context.getApplicationContext();
      }
      
      // The entries as they stand, on the caller's thread
      public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                           int descriptionsId, int typesId) {
         Resources res = context.getResources();
         String[] files = res.getStringArray(filesId);
         String[] titles = res.getStringArray(titlesId);
         String[] descriptions = res.getStringArray(descriptionsId);
         String[] types = res.getStringArray(typesId);
         // The arrays are indexed together, so titles, descriptions and types must be at least as
         // long as files. Playlist entries are added as they are, without being read, and the
         // state becomes DONE at once.
         for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                  AudioItem.Type.fromName(types[i])));
         }
         state = PlaylistLoader.LoadState.DONE;
         return this;
      }
      
      // The entries with the tracks of each playlist entry in its place
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                     String[] types) {
         state = PlaylistLoader.LoadState.RUNNING;
         try {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
               // A playlist entry is replaced by the tracks its M3U file lists, which all get the
               // entry's description; the entry's own title isn't used.
               if (EXPANDABLE_TYPE.equals(types[i].trim())) {
                  readPlaylist(files[i], descriptions[i]);
               } else {
                  items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromName(types[i])));
               }
            }
            // After a cancel the state stays CANCELLED, so build returns null.
            if (!isCancelled()) {
               state = PlaylistLoader.LoadState.DONE;
            }
         } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            state = PlaylistLoader.LoadState.FAILED;
         }
         return this;
      }
      
      /**
       * Reads an M3U list: each "#EXTINF:seconds,title" line names the track below it, and a
       * duration of -1 marks a live stream.
       */
      private void readPlaylist(String location, String description) throws IOException {
         // Locations starting with http: or https: are fetched over the network. Anything else is
         // opened from the assets through appContext, which must already be set.
         InputStream in = location.startsWith("http:") || location.startsWith("https:") ?
               new URL(location).openStream() : appContext.getAssets().open(location);
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         try {
            String title = null;
            boolean live = false;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
               line = line.trim();
               if (line.startsWith("#EXTINF:")) {
                  int comma = line.indexOf(',');
                  // "#EXTINF:" is eight characters long, so the duration starts at index 8: for
                  // "#EXTINF:-1,Radio One" the duration is "-1", live is true and the title is
                  // "Radio One".
                  live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                  title = comma < 0 ? null : line.substring(comma + 1).trim();
               } else if (line.length() > 0 && !line.startsWith("#")) {
                  AudioItem.Type type = live ? AudioItem.Type.LIVE :
                        line.contains("://") ? AudioItem.Type.URL : AudioItem.Type.ASSET;
                  items.add(new AudioItem(line, title != null ? title : line, description, type));
                  // Both are reset so that an #EXTINF line describes only the track right after
                  // it.
                  title = null;
                  live = false;
               }
            }
         } finally {
            reader.close();
         }
      }
      
      // Null when the expansion failed or was cancelled
      public Playlist build() {
         // A PENDING or RUNNING expander still builds, with whatever items it has so far.
         if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
            return null;
         }
         Playlist playlist = new Playlist();
         // When no id was set the name is used, so matches then compares names.
         playlist.id = id != null ? id : name;
         playlist.name = name;
         playlist.folder = folder;
         playlist.description = description;
         playlist.author = author;
         playlist.copyright = copyright;
         playlist.category = category;
         playlist.imageUrl = imageUrl;
         playlist.activityClass = activityClass;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.loadMode = loadMode;
         playlist.items.addAll(items);
         // An index outside the built items becomes -1, meaning no current track.
         playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
         playlist.currentPosition = currentPosition;
         return playlist;
      }
      
      public void cancel() {
         state = PlaylistLoader.LoadState.CANCELLED;
      }
      
      public boolean isCancelled() {
         return state == PlaylistLoader.LoadState.CANCELLED;
      }
      
      public boolean isPending() {
         return state == PlaylistLoader.LoadState.PENDING;
      }
      
      public boolean isRunning() {
         return state == PlaylistLoader.LoadState.RUNNING;
      }
   }
   
   /**
    * Saves a playlist to an app-private JSON file and reads it back, with the time it was saved.
    */
   public static class PlaylistLoader {
      public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }
      
      /**
       * Public and volatile: another thread may set it to CANCELLED directly, and load checks it
       * between reads.
       */
      public volatile LoadState state = LoadState.PENDING;
      /**
       * Milliseconds since the epoch of the save; save sets it, and load reads it back from the
       * file.
       */
      public long timestamp;
      private Playlist playlist;
      private JSONObject json;
      
      public PlaylistLoader() {
      }
      
      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }
      
      public void load(Context context, String file) throws IOException {
         // Also stores the context for PlaylistExpander's asset reads.
         PlaylistExpander.setContext(context);
         state = LoadState.RUNNING;
         InputStream in = context.openFileInput(file);
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // A cancel stops the reading, and the text read so far is still parsed.
            while ((n = in.read(buffer)) > 0 && !isCancelled()) {
               bytes.write(buffer, 0, n);
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            // The timestamp is required, so a file without it fails the same way bad JSON does.
            timestamp = json.getLong("timestamp");
         } catch (JSONException e) {
            state = LoadState.FAILED;
            throw new IOException(e);
         } finally {
            in.close();
         }
         if (!isCancelled()) {
            state = LoadState.DONE;
         }
      }
      
      /**
       * Needs a load to have succeeded first, because it reads the json that load parsed; it
       * doesn't check state.
       */
      public Playlist createPlaylist(Context context) throws IOException {
         try {
            Playlist p = new Playlist();
            // optString with a null fallback gives null for keys that save left out because their
            // values were null.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.copyright = json.optString("copyright", null);
            p.category = json.optString("category", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.activityClass = json.optString("activityClass", null);
            // Enums are stored by name(). An unknown name throws IllegalArgumentException, which
            // is wrapped just like a JSON error.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
               JSONObject o = array.getJSONObject(i);
               AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                     o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
               item.album = o.optString("album", null);
               item.artist = o.optString("artist", null);
               item.year = o.optString("year", null);
               p.items.add(item);
            }
            // Required, unlike the text fields, and not checked against the items read.
            // playerState isn't stored, so a loaded list always comes back Stopped.
            p.currentIndex = json.getInt("currentIndex");
            p.currentPosition = json.getInt("currentPosition");
            return p;
         } catch (JSONException | IllegalArgumentException e) {
            state = LoadState.FAILED;
            throw new IOException(e);
         }
      }
      
      /**
       * Needs the constructor that takes a playlist.
       */
      public void save(Context context, String file) throws IOException {
         PlaylistExpander.setContext(context);
         state = LoadState.RUNNING;
         try {
            JSONObject o = new JSONObject();
            // org.json's put removes a key whose value is null, so null fields are left out of the
            // file.
            o.put("id", playlist.id);
            o.put("name", playlist.name);
            o.put("folder", playlist.folder);
            o.put("description", playlist.description);
            o.put("author", playlist.author);
            o.put("copyright", playlist.copyright);
            o.put("category", playlist.category);
            o.put("imageUrl", playlist.imageUrl);
            o.put("activityClass", playlist.activityClass);
            o.put("shuffleMode", playlist.shuffleMode.name());
            o.put("repeatMode", playlist.repeatMode.name());
            o.put("loadMode", playlist.loadMode.name());
            o.put("currentIndex", playlist.currentIndex);
            o.put("currentPosition", playlist.currentPosition);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
               array.put(new JSONObject()
                     .put("uri", item.uri).put("title", item.title)
                     .put("description", item.description).put("type", item.type.name())
                     .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            o.put("items", array);
            // Taken just before writing and stored in the file, so a later load gives back the
            // same value.
            timestamp = System.currentTimeMillis();
            o.put("timestamp", timestamp);
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
               out.write(o.toString().getBytes("UTF-8"));
            } finally {
               out.close();
            }
            // An IOException from opening or writing propagates with the state still RUNNING.
            state = LoadState.DONE;
         } catch (JSONException e) {
            state = LoadState.FAILED;
            throw new IOException(e);
         }
      }
      
      public boolean isPending() {
         return state == LoadState.PENDING;
      }
      
      public boolean isRunning() {
         return state == LoadState.RUNNING;
      }
      
      public boolean isCancelled() {
         return state == LoadState.CANCELLED;
      }
      
      public boolean hasFailed() {
         return state == LoadState.FAILED;
      }
   }
}
