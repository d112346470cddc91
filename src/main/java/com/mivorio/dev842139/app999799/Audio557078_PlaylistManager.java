/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * stores each step's status in shared preferences and reports results through local broadcasts.
 * LOAD reads a playlist file and accepts it only if it is recent enough. EXPAND rebuilds the
 * current playlist from four string-array resources and may then save it. SAVE writes the current
 * playlist to a file. The static current playlist is replaced whenever a load or expansion is
 * broadcast, and a CANCEL intent is caught in onStartCommand so it can stop tasks while another
 * intent is still running.
 */
package com.mivorio.dev842139.app999799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557078_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives each service instance and is shared with any code calling the static
   * accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by the
   * same instance also reports cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio557078_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, so any file that is read
    // successfully is accepted.
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the file is
   * recent enough; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    Playlist ret = null;
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null)
      try {
        // Taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        loadTask.load(this, filename);
        if (loadTask.isCancelled() || loadTask.hasFailed()) {
          // no op
        } else {
          long age = now - loadTask.timestamp;
          // Example with the one-day default of 86,400,000 ms: a timestamp two hours old gives an
          // age of 7,200,000 and is FRESH. A timestamp in the future gives a negative age and is
          // STALE.
          if (max_age_millisecs <= 0L || (0 <= age && age <= max_age_millisecs)) {
            ret = loadTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException x) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException x) {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return ret;
  }

  public Audio557078_PlaylistManager() {
    super("Audio557078_PlaylistManager");
  }

  /**
   * Reads the stored status, so callers can ask even when no service instance exists; it is
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager",
        Context.MODE_PRIVATE);
    if (null != prefs && prefs.contains("STATUS"))
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return ret;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Keeps the in-memory value that broadcasts and onDestroy read in step with the stored value
   * that the static checks read.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    putStatus("STATUS", value);
  }

  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus stat = getStatus(context);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus stat = getStatus(context);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist reuses loadTask for saving, so this check stops destroy from marking a running
    // save as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loadTask != null) {
        if (loadTask.isPending() || loadTask.isRunning())
          loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expandTask != null) {
      if (expandTask.isPending() || expandTask.isRunning())
        expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
        // Falls back to one day only when the extra is absent; createLoadIntent always sets it to
        // 0.
        long max_age_millisecs = intent.getLongExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename is reported as a load error before any file is touched.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, max_age_millisecs);
          // Checked after loading returns, so a cancel overrides even a loaded playlist and no
          // PLAYLIST_LOADED broadcast is sent. An expander left over from an earlier EXPAND in
          // this instance also counts.
          if (cancelled ||
              (loadTask != null && loadTask.isCancelled()) ||
              (expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastLoaded(filename, playlist);
          } else {
            // The broadcast status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed without throwing.
            broadcastNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currPlaylist = getCurrentPlaylist();
        if (currPlaylist != null) {
          Playlist playlist = null;
          String playlistId = currPlaylist.id;
          // Each id must name a string-array resource; the defaults of 0 name none.
          int files_array_res_id = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_array_res_id = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions_array_res_id = intent
            .getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int track_types_array_res_id = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
          // The check only excludes an empty name. With a null filename and the flag set this is
          // true, and savePlaylist then reports ERROR_SAVING.
          boolean save_after_expanding = !"".equals(filename) && intent
            .getBooleanExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Checked before any resources are read, so a cancel that arrives first skips the
          // expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              // The expander's static context is set before it is built.
              Playlist.PlaylistExpander.setContext(this);
              Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(currPlaylist.id,
                  currPlaylist.name);
              expandTask = expander;
              if (expander != null) {
                String[] files = res.getStringArray(files_array_res_id);
                String[] titles = res.getStringArray(titles_array_res_id);
                String[] descriptions = res.getStringArray(descriptions_array_res_id);
                String[] trackTypes = res.getStringArray(track_types_array_res_id);
                // Copies the playback state so the expanded playlist resumes at the same track,
                // position, shuffle and repeat settings.
                expandTask.shuffleMode = currPlaylist.shuffleMode;
                expandTask.currentIndex = currPlaylist.currentIndex;
                expandTask.repeatMode = currPlaylist.repeatMode;
                expandTask.currentPosition = currPlaylist.currentPosition;
                playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion overrides a built playlist.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told first, then the broadcast makes the result the current
            // playlist, and only after that is it saved.
            AudioService.onPlaylistExpanded(playlist);
            broadcastExpanded(playlist);
            if (save_after_expanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist see the newly loaded
      // playlist.
      setCurrentPlaylist(playlist);
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sending the status name lets receivers tell a stale file from a missing or unreadable one.
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Shared by all failure paths; the filename and playlist id extras are added only when known, so
   * receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    // commit writes synchronously, so a static status check that runs right after sees the new
    // value.
    if (null != prefs && null != (editor = prefs.edit())) {
      editor.putString(key, value.name());
      editor.commit();
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces loadTask with a loader that wraps the playlist, which is why onDestroy skips
      // cancelling loadTask while SAVING.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask != null)
        try {
          loadTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist expanded_playlist) {
    if (expanded_playlist != null) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(expanded_playlist);
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches tasks the
    // worker thread is running now. The CANCEL intent is still handed to super and queued, and
    // onHandleIntent then ignores it.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (loadTask != null) {
        loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      // Asks the service to stop, which leads to onDestroy cancelling any task that is still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
