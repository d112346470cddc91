/*
 * Drives one MediaPlayer through a playlist, one track at a time. A PLAY resumes a paused player,
 * plays an index at once, or parks the request in the waiting fields. A waiting request ends when
 * a playlist manager hands a loaded list to the static instance. playIndex always releases the old
 * player and prepares a new one asynchronously, and onPrepared, onCompletion and onError move
 * playback on from there. Only setState writes state, and each change is mirrored into the
 * playlist and broadcast locally.
 */
package com.mivorio.dev842139.app999799;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. The screen binds it (action START) and sends
 * it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change goes back to the screen as a
 * local broadcast. The playlist's currentIndex, currentPosition and playerState follow the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   
   public enum State { Preparing, Playing, Paused, Stopped }
   
   private static final String PREFIX = "com.mivorio.dev842139.app999799.";
   private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
   private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
   
   // The running service, for the managers' static hand-over calls
   private static AudioService instance;
   
   /**
    * A positive value is the seek target for every onPrepared while it stays set, ahead of any
    * resumed position.
    */
   public int startPosition;
   
   private MediaPlayer player;
   private Playlist playlist;
   private AudioItem currentItem;
   private State state = State.Stopped;
   /**
    * When set, onPrepared seeks to the playlist's saved currentPosition, unless startPosition
    * wins.
    */
   private boolean resumeRequested;
   /**
    * Set only for non-asset items, so it can be stale while an asset plays. isStreaming checks
    * isUrl first and never reads the stale value.
    */
   private boolean playingCachedFile;
   /**
    * A non-null id marks a waiting PLAY; handOver adopts only a list with this id.
    */
   private String waitingPlaylistId;
   private int waitingIndex = -1;
   private String waitingTitle;
   
   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
   }
   
   @Override
   public void onDestroy() {
      releasePlayer();
      // The reference is cleared only if it still points here, so a newer instance is not lost.
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }
   
   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent counts as no action. START_NOT_STICKY keeps the system from restarting the
      // service with a null intent after killing it.
      String action = intent != null ? intent.getAction() : null;
      if (ACTION_PLAY.equals(action)) {
         onPlay(intent);
      } else if (ACTION_PAUSE.equals(action)) {
         pause();
      } else if (ACTION_STOP.equals(action)) {
         stop();
      } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
         // -1: no track before or after this one, playback goes on
         int index = playlist == null ? -1 :
               ACTION_NEXT.equals(action) ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous();
         if (index != -1) {
            playIndex(index);
         }
      }
      return START_NOT_STICKY;
   }
   
   /**
    * A PLAY naming another playlist than the one held waits for the playlist manager: the load
    * intent is sent, and the track plays once onPlaylistLoaded/onPlaylistExpanded hands it over.
    */
   private void onPlay(Intent intent) {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      
      // Waiting needs both an id and a load intent. Example: holding list a, a PLAY naming b
      // waits, while a PLAY naming a plays from the held list.
      if (playlistId != null && loadIntent != null &&
          (playlist == null || !playlistId.equals(playlist.id))) {
         waitingPlaylistId = playlistId;
         waitingIndex = index;
         waitingTitle = intent.getStringExtra(EXTRA_TITLE);
         try {
            loadIntent.send();
         } catch (PendingIntent.CanceledException e) {
            // With the id cleared, a later hand-over of that list is ignored.
            waitingPlaylistId = null;
            error("Unable to load the playlist");
         }
         return;
      }
      // With no playlist and nothing to wait for, the PLAY is dropped.
      if (playlist == null) {
         return;
      }
      if (index == -1) {
         // If the current index is negative, track 0 plays.
         index = Math.max(playlist.getCurrentIndex(), 0);
      }
      // Resuming keeps the player's position. It needs a paused player on the same index with the
      // same uri and title; anything else starts the track afresh through playIndex.
      if (state == State.Paused && index == playlist.getCurrentIndex() &&
          AudioItem.same(playlist.getItem(index), currentItem)) {
         player.start();
         setState(State.Playing);
      } else {
         playIndex(index);
      }
   }
   
   public static void onPlaylistLoaded(Playlist p) {
      handOver(p);
   }
   
   public static void onPlaylistExpanded(Playlist p) {
      handOver(p);
   }
   
   // The managers call from their worker threads; the playlist is taken over on the main thread.
   private static void handOver(final Playlist p) {
      // The id check also runs on the main thread. A list loaded for another reason, or after the
      // wait was dropped, is ignored.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            AudioService service = instance;
            if (service != null && p != null && p.id != null && p.id.equals(service.waitingPlaylistId)) {
               service.adopt(p);
            }
         }
      });
   }
   
   private void adopt(Playlist p) {
      int index = waitingIndex;
      AudioItem item = p.getItem(index);
      // The title tells the track apart when the loaded list has another order
      if (waitingTitle != null && (item == null || !waitingTitle.equals(item.title))) {
         // The first track with the wanted title wins; if none matches, waitingIndex is kept.
         for (int i = 0; i < p.size(); i++) {
            if (waitingTitle.equals(p.getItem(i).title)) {
               index = i;
               break;
            }
         }
      }
      // The wait is cleared before playback, so a second hand-over of the same list is ignored.
      waitingPlaylistId = null;
      waitingIndex = -1;
      waitingTitle = null;
      setPlaylist(p);
      // Example: waitingIndex -1 with no title match plays the list's current track, or track 0.
      playIndex(index != -1 ? index : Math.max(p.getCurrentIndex(), 0));
   }
   
   private void playIndex(int index) {
      AudioItem item = playlist.getItem(index);
      // An index with no item stops playback instead of preparing anything.
      if (item == null) {
         stop();
         return;
      }
      // The old player is released first, so at most one MediaPlayer exists at a time.
      releasePlayer();
      // The saved position belongs to the old track, so it is reset only when the index changes;
      // replaying the same index keeps it for a resume seek.
      if (index != playlist.getCurrentIndex()) {
         playlist.currentPosition = 0;
      }
      playlist.setCurrentIndex(index);
      currentItem = item;
      broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
      
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try {
         if (item.isAsset()) {
            // Example: folder music and uri a.mp3 open music/a.mp3 in the assets; an empty or null
            // folder uses the uri as it is.
            String path = playlist.folder != null && !playlist.folder.isEmpty() ?
                  playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
         } else {
            // A URL item that the app's cache holds locally plays from its file
            String localPath = AudioCacheService.instance != null ?
                  AudioCacheService.instance.getLocalPath(item.uri) : "";
            playingCachedFile = !localPath.isEmpty();
            player.setDataSource(playingCachedFile ? localPath : item.uri);
         }
      } catch (IOException | IllegalArgumentException e) {
         // error releases the new player and reports Stopped, so no half-set player is left
         // behind.
         error("Unable to play " + getNowPlayingText());
         return;
      }
      // Preparing is set before prepareAsync, so isTrackLoaded stays false and getDuration returns
      // -1 until onPrepared.
      setState(State.Preparing);
      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
      player.prepareAsync();
   }
   
   @Override
   public void onPrepared(MediaPlayer mp) {
      // Example: with startPosition 0, resumeRequested true and a saved 42000 ms, playback seeks
      // to 42000; with resumeRequested false it starts at 0.
      int position = startPosition > 0 ? startPosition :
            resumeRequested && playlist != null ? playlist.currentPosition : 0;
      if (position > 0) {
         mp.seekTo(position);
      }
      mp.start();
      setState(State.Playing);
   }
   
   /**
    * Playlist.next applies the repeat and shuffle modes; -1 is the end of the list.
    */
   @Override
   public void onCompletion(MediaPlayer mp) {
      int next = -1;
      if (playlist != null) {
         // Cleared first because playIndex keeps currentPosition when next returns the same index,
         // and a resume would then seek into the finished track.
         playlist.currentPosition = 0;
         next = playlist.next(Playlist.Advance.AUTOMATIC);
      }
      if (next == -1) {
         stop();
      } else {
         playIndex(next);
      }
   }
   
   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      error("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
      // Returning true marks the error handled, so MediaPlayer does not also call onCompletion and
      // advance.
      return true;
   }
   
   private void error(String message) {
      releasePlayer();
      setState(State.Stopped);
      broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
   }
   
   private void pause() {
      // A pause while Preparing or Stopped is ignored.
      if (state == State.Playing) {
         player.pause();
         savePosition();
         setState(State.Paused);
      }
   }
   
   private void stop() {
      // The position is read only while Playing or Paused, when the player exists and is prepared.
      if (isTrackLoaded()) {
         savePosition();
      }
      releasePlayer();
      setState(State.Stopped);
   }
   
   /**
    * Callers must hold a non-null player; both callers check the state first.
    */
   private void savePosition() {
      if (playlist != null) {
         playlist.currentPosition = player.getCurrentPosition();
      }
   }
   
   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }
   
   private void setState(State newState) {
      state = newState;
      if (playlist != null) {
         // Only the playlist held at this moment gets the state; a playlist set later does not.
         playlist.playerState = newState;
      }
      // PLAYER_TYPE is always 0 from this service.
      broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
            .putExtra(PREFIX + "extra.STATE", newState.name())
            .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
   }
   
   private void broadcast(Intent intent) {
      // A local broadcast reaches only receivers inside this app's process.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
   
   public Playlist getPlaylist() {
      return playlist;
   }
   
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }
   
   public AudioItem getCurrentItem() {
      // Before any track plays, callers get an empty asset item rather than null.
      return currentItem != null ? currentItem : AudioItem.empty();
   }
   
   public State getState() {
      return state;
   }
   
   public boolean isPlaying() {
      return state == State.Playing;
   }
   
   public boolean isPaused() {
      return state == State.Paused;
   }
   
   public boolean isStopped() {
      return state == State.Stopped;
   }
   
   public boolean isStreaming() {
      // A URL item playing from its cached local file does not count as streaming.
      return isPlaying() && currentItem != null && currentItem.isUrl() && !playingCachedFile;
   }
   
   public boolean isTrackLoaded() {
      // Preparing does not count, so duration and position read -1 until the player is prepared.
      return player != null && (state == State.Playing || state == State.Paused);
   }
   
   public int getDuration() {
      return isTrackLoaded() ? player.getDuration() : -1;
   }
   
   public int getCurrentPosition() {
      return isTrackLoaded() ? player.getCurrentPosition() : -1;
   }
   
   public void seekTo(int position) {
      // A seek before preparation or after a stop is dropped, with no broadcast.
      if (isTrackLoaded()) {
         player.seekTo(position);
         broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
               .putExtra(PREFIX + "extra.SEEK_POSITION", position));
      }
   }
   
   public void setResumeRequested(boolean resumeRequested) {
      this.resumeRequested = resumeRequested;
   }
   
   public String getNowPlayingText() {
      if (currentItem == null) {
         return "";
      }
      // Falls back to the uri when the title is null or empty.
      return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
   }
   
   public Playlist.RepeatMode getRepeatMode() {
      // Without a playlist, the repeat mode reads OFF and setRepeatMode has no effect.
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }
   
   public void setRepeatMode(Playlist.RepeatMode mode) {
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }
   
   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }
   
   /**
    * These accessors let callers build intents for onStartCommand without reading the private
    * constants.
    */
   public String getPlayAction() {
      return ACTION_PLAY;
   }
   
   public String getPauseAction() {
      return ACTION_PAUSE;
   }
   
   public String getStopAction() {
      return ACTION_STOP;
   }
   
   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }
   
   public String getNextAction() {
      return ACTION_NEXT;
   }
}
