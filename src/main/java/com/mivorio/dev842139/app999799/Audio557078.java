package com.mivorio.dev842139.app999799;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 *   Activity for audio streams organized as a playlist.
 */

public class Audio557078 extends MivorioActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
   
   // Name of the analytics event emitted by this activity
   private static String getEventName() {
      // Lowercases the literal and appends the suffix, so the result is "audio_event".
      return "Audio".toLowerCase()+"_event";
   }
   
   /**
    * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them, so
    * the service broadcasts only reach this activity while it is started.
    */
   private LocalBroadcastManager broadcastManager;
   
   // The app name's string id, then the toolbar colors
   int appNameResId = -1;
   /**
    * Set by onToolbarSwatchReady when a swatch color arrives, and then painted onto the music
    * controls bar.
    */
   private int toolbarColor;
   /**
    * Start values only; applyToolbarColors, called at the end of onCreate and again when a swatch
    * arrives, replaces both from the toolbar theme or the swatch's contrast color.
    */
   private int iconColor = 0xdfffffff;
   /**
    * Dimmer tint used for the shuffle and repeat indicators in their off state, so on and off
    * differ only by color.
    */
   private int tintColor = 0xdfffffff;
   
   private static boolean enabledByDefault = true;
   /**
    * Static and shared by every instance of this activity; isParentReachable asks it with the
    * "material" key.
    */
   private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();
   
   // For permission requests
   private int pendingRequestCode = -1;
   /**
    * Together with pendingRequestCode, holds a ringtone, notification or alarm menu group and the
    * playlist index chosen, across the write-settings screen and the storage permission dialog; -1
    * in either means no request is pending.
    */
   private int pendingRequestValue = -1;
   
   /**
    * Refreshed from PodcastPreferences each time the activity starts.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * True from cacheConnection's connect callback until onStop unbinds or the service disconnects;
    * audioCacheService is only usable while it is set.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   
   private SetRingtoneReceiver setRingtoneReceiver;
   private Toast toast = null;
   
   /**
    * serviceBound is set when the playback connection succeeds; serviceBinding marks a bindService
    * call that may still be in flight, so onStart and playTrack do not bind twice and onStop
    * unbinds even before the connection callback has run.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Last text written to the track title; it is saved in the instance state and compared with the
    * no_track string to decide whether a newer title may overwrite it.
    */
   private String statusText;
   
   /**
    * These four flags decide which row context menu entries are offered and which selections are
    * acted on.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the share action.
    */
   private boolean shareMenuEnabled = true;
  
   /**
    * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
    * new one, and onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
  
   /**
    * Background pass over every playlist row that rewrites its cache record: local and downloaded
    * entries are checked against the file system, queued downloads are restarted, and stale
    * playing states are reset or set from the service's live state. doInBackground returns whether
    * any record changed so onPostExecute only refreshes the list when it must.
    */
   final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
      
      /**
       * Assigned by startCacheSync before execute; the task reads the activity's fields from the
       * worker thread.
       */
      Audio557078 activity;
   
      @Override
      protected Boolean doInBackground(Void... voids) {
         // Local copies are tested for null before any work; if either is missing the task reports
         // no change.
         Playlist playlist = activity.playlist;
         AudioCacheService cacheService = activity.audioCacheService;
         boolean changed = false;
         boolean autoCache;
         boolean downloadQueueEnabled;
   
         if (playlist != null && cacheService != null) {
            String uri;
            // Both settings are read once per run, so a change in the middle of a pass takes
            // effect on the next sync.
            autoCache = CacheSettings.isAutoCacheEnabled();
            downloadQueueEnabled = CacheSettings.isDownloadQueueEnabled();
            
            // With a playback service bound the pass also aligns play states; without one (the
            // else branch) it only reconciles local and downloaded entries.
            if (activity.audioService != null) {
               // When the service plays a different list, samePlaylist alone keeps every row out
               // of the current-track handling below, and an empty item stands in for the current
               // item.
               boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = samePlaylist ?
                     activity.audioService.getCurrentItem() : AudioItem.empty();
               int n = activity.playlist.size();
               int i;
               AudioItem item;
            
               // Checking isCancelled on each step lets startCacheSync or onStop stop a long pass
               // between rows.
               for (i = 0; i < n && !isCancelled(); i++) {
                  item = activity.playlist.getItem(i);
                  if (item != null) {
                     uri = item.uri;
                     boolean sameTrack = item.isSameItem(currentItem);
               
                     if (cacheService.hasItem(uri)) {
                        CacheItem ci = cacheService.getItem(uri);
                  
                        // A local item keeps its cache flag only when auto-caching is on and its
                        // cached path exists; for example, with auto-cache off every local entry
                        // is cleared and the pass reports a change.
                        if (ci.local) {
                           // Local content need not be cached, but may in fact BE a cache file
                           if (!autoCache || !existsInFileSystem(activity, ci.path)) {
                              cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (ci.state ==
                              CacheItem.CacheState.DOWNLOADED) {
                           if (autoCache && existsInFileSystem(activity, ci.path)) {
                              cacheService.setItemFlag(uri, true);
                           } else {
                              // No need to keep the info, by default it's not cached
                              cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        
                           changed = true;
                        }
                  
                        // Assure that play states are valid
                        CacheItem.CacheState currentState = ci.state;
                  
                        // With the download queue enabled, a QUEUED entry for a cacheable,
                        // non-live item is handed back to the cache service to download.
                        if (downloadQueueEnabled &&
                            currentState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLive()) {
                              cacheService.downloadItem(item.uri);
                           }
                        } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                            (!samePlaylist || !sameTrack)) {
                           cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
               
                     // For the service's current track the state is set fresh from the service:
                     // STREAMING or PLAYING while playing, PAUSED while paused; a stopped service
                     // leaves the row as it is.
                     if (samePlaylist && sameTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }
                     
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a playback service only the local and downloaded reconciliation runs;
               // queue and play states are left for a pass that runs after binding.
               int n = activity.playlist.size();
               int i;
               AudioItem item;
            
               for (i = 0; i < n && !isCancelled(); i++) {
                  item = activity.playlist.getItem(i);
                  if (item != null) {
                     uri = item.uri;
                     if (cacheService.hasItem(uri)) {
                        CacheItem ci = cacheService.getItem(uri);
                  
                        if (ci.local) {
                           // Local content need not be cached
                           if (!autoCache || !existsInFileSystem(activity, ci.path)) {
                              cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (ci.state ==
                              CacheItem.CacheState.DOWNLOADED) {
                           if (autoCache && existsInFileSystem(activity, ci.path)) {
                              cacheService.setItemFlag(uri, true);
                           } else {
                              // No need to keep the info, by default it's not cached
                              cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else {
            if (activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
            }
         }
      
         return changed;
      }
   
      @Override
      protected void onPostExecute(Boolean changed) {
         // Runs on the main thread, so the adapter can be refreshed here; a cancelled task or a
         // pass with no changes leaves the list untouched.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter a = activity.recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
         }
      }
      
      @Override
      protected void onCancelled() {
      }
   }
   
   /**
    * On connect it switches the service to the shared cache file, merges this activity's own cache
    * file into it, and then starts a sync; AudioCacheServiceReceiver runs the sync again when the
    * cache reports LOADED.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder sb = (ServiceBinder)binder;
         audioCacheService = (AudioCacheService)sb.serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio557078_cache.dat");
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         pendingPlaylistLoad = null;
      }
   };
   
   /**
    * Once playback is bound, the controls are refreshed, the paused blink is restarted, the
    * activity's list is linked to the service's list, and any pending auto-play is carried out.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
    
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
       
         updateControls();
      
         // Make sure we start the blinking if paused
         if (audioService != null && isCurrentPlaylistPlaying() &&
             audioService.getState() == AudioService.State.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
      
         // Hook our list to the one played if one exists
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null &&
                serviceList.size() != 0) {
               if (playlist.matches(serviceList)) {
                  
                  playlist = serviceList;
                  audioService.startPosition = 0;
                  audioService.setResumeRequested(false);
               
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumeRequested(false);
            }
            
            // autoPlayTrack comes from the launching intent and is played once here, after
            // binding, then cleared along with autoPlayPending; otherwise a pending auto-play
            // starts at the first track.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      
         // Indicators are redrawn from the stored modes, since the service may have changed them
         // while the activity was away.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }
   
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   
   /**
    * -1 means no track was requested; refreshList or the playback connection consume it, whichever
    * finds both a playlist and a service first.
    */
   private int autoPlayTrack = -1;
   /**
    * Decided in onCreate from the track type and file arrays, and kept in the instance state so a
    * recreated activity does not need to recompute it while the manager is busy.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   /**
    * Set when a configuration change retains the instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   private int displayRotation = -1;
   
   boolean showingTrackInfo;
   // We can't hand Dialog methods things at orientation change, stash the metadata here
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Restored from the instance state and applied in onPrepareDialog by a posted scrollTo, then
    * reset to 0 whenever fresh track info is shown.
    */
   int trackInfoScrollY;
         
   private PlaylistLoadTask pendingPlaylistLoad;
   /**
    * needRefreshAction decides whether the refresh action stays in the options menu;
    * startProgressWhenReady remembers a showRefreshItem call made before the menu existed.
    */
   private boolean needRefreshAction;
   private boolean startProgressWhenReady;
   /**
    * Null until onCreateOptionsMenu runs, and also null when the refresh action was removed, so
    * every use is null-checked.
    */
   private MenuItem refreshItem;
   
   /**
    * Toggled by the blink timer: it holds the visibility the next tick will apply.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the main thread with the activity, so track info callbacks from background tasks
    * use it to post dialog work back to the UI.
    */
   private final Handler handler = new Handler();
   
   /**
    * The list shown in the adapter; it may be replaced by the service's matching instance on
    * binding or by the manager's list after a load or expansion.
    */
   private Playlist playlist;
   
   /**
    * The views below are looked up lazily and cached; seekBar and trackTitleView are dropped in
    * onStop and found again on the next use.
    */
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * pendingItem is the row whose track info is being fetched and survives recreation as the
    * "GettingTrackInfo" parcelable; pendingTask lets the progress dialog or onDestroy cancel the
    * fetch; lastBadHtml is volatile because listeners running off the main thread may write it.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   volatile String lastBadHtml;
   
   /**
    * True for any non-null uri other than the last one recorded as failing; for example, after a
    * failed lookup of a stream, reopening its info skips the lookup and shows the dialog without
    * statistics.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }
   
   // Brings the rows' cache records in line once both the playlist and the cache service are here
   private void startCacheSync() {
      // A sync needs both the playlist and the cache service, so it is requested from the cache
      // connection, from refreshList and from the cache LOADED receiver, and starts once both are
      // present; an AsyncTask runs only once, hence a new task each time.
      if (playlist != null && audioCacheService != null) {
         if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
         }
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }
   
   /**
    * Context menu group ids; the ringtone, notification and alarm groups double as permission
    * request codes, which is why onRequestPermissionsResult switches on them.
    */
   private static final int RINGTONE_MENU_GROUP = 1;
   private static final int NOTIFICATION_MENU_GROUP = 2;
   private static final int ALARM_MENU_GROUP = 3;
   private static final int SHARE_MENU_GROUP = 4;
   private static final int TRACK_INFO_MENU_GROUP = 6;
   private static final int INTENT_DOWNLOAD_MENU_GROUP = 11;
   private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
   private static final int CACHE_STOP_MENU_GROUP = 13;
   private static final int PLAY_FROM_START_GROUP = 14;
   private static final int PLAY_MENU_GROUP = 15;
   private static final int PAUSE_MENU_GROUP = 16;
   private static final int STOP_MENU_GROUP = 17;
   private static final int ERASE_RESUME_INFO_MENU_GROUP = 18;
   private static final int DELETE_DOWNLOADED_GROUP = 19;
   
   /**
    * Returns true when no TelephonyManager is available, and false only when the device reports
    * PHONE_TYPE_NONE.
    */
   private boolean isPhoneCapable() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      
      if (tm == null) {
      } else {
         int phoneType = tm.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Compares the external storage state with MEDIA_MOUNTED, so read-only or missing storage
    * counts as not mounted.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   
   /**
    * Builds "Title (Album, Artist, Year)" with empty parts dropped, appends the uri for URL items,
    * and falls back to the bare uri when the title is empty; for example, title "Song", artist
    * "Band", year "1999" and no album give "Song (Band, 1999)". The text is then wrapped in the
    * listening_to string.
    */
   private String describeItem(AudioItem item) {
      String description = "";
      
      if (item != null) {
         String title = item.title;
         
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            
            if (haveAlbum || haveArtist || haveYear) {
               title += " (";
               if (haveAlbum) {
                  title += album;
                  if (haveArtist) {
                     title += ", "+artist;
                  }
                  
                  if (haveYear) {
                     title += ", "+year;
                  }
               } else if (haveArtist) {
                  title += artist;
                  if (haveYear) {
                     title += ", "+year;
                  }
               } else if (haveYear) {
                  title += year;
               }
               
               title += ")";
            }
         
            description = title;
            
            if (item.isUrl()) {
               if (description.length() > 0) {
                  description += " ";
               }
               description += item.uri;
            }
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               description = item.uri;
            }
         }
      }
      
      return getString(R.string.listening_to, description);
   }
   
   /**
    * Before Android M, writing system settings is granted at install, so the check only asks
    * Settings.System.canWrite on M and later.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }
   
   /**
    * Records the pending action, then asks for confirmation; OK opens the system write-settings
    * screen for this package with request code 50, which onActivityResult picks up, while Cancel,
    * Back or any other button clears the pending action.
    */
   private void requestWriteSettings(int requestCode, int requestValue) {
      pendingRequestCode = requestCode;
      pendingRequestValue = requestValue;
      DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE:
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app999799"));
                  startActivityForResult(settingsIntent, 50);
                  break;
    
               case Dialog.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRequestValue = -1;
                  break;
                  
            }
         }
      };
      
      DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestValue = -1;
         }
      };
   
      showConfirmDialog(getString(R.string.write_settings_permission_request), ocl, ocl2);
   }
   
   /**
    * Both buttons share one listener, which tells them apart by the button code it receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener ocl,
                                  DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, ocl)
         .setNegativeButton(android.R.string.cancel, ocl)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev842139.app999799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No feedback needed
         } else if ("com.mivorio.dev842139.app999799.SetRingtoneService.ERROR".equals(action)) {
            // No feedback needed
         }
      }
   }
   
   /**
    * Static and given the activity explicitly so CacheSyncTask can call it; it returns false for a
    * missing cache service or an empty path, and otherwise checks that the file the service maps
    * the path to exists.
    */
   private static boolean existsInFileSystem(Audio557078 activity, String path) {
      return activity.audioCacheService != null && path != null && path.length() > 0 &&
             new File(activity.audioCacheService.getCachedFilePath(path)).exists();
   }
   
   /**
    * Reacts to the playback service's state, position, text and error broadcasts, but only while
    * the service holds this activity's playlist; broadcasts about any other list are dropped at
    * the top.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
         
         String action = intent.getAction();
         if (!isCurrentPlaylistPlaying()) {
            return;
         }
         
         if ("com.mivorio.dev842139.app999799.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.STATE");
            intent.getIntExtra("com.mivorio.dev842139.app999799.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws if the extra is missing or names no AudioService.State, so the
            // sender must put a valid state name.
            AudioService.State state = AudioService.State.valueOf(stateStr);
            
            switch (state) {
               // On Preparing the title is taken from the service, the pause button shown and the
               // blink stopped, and the seek bar and time are reset because the new track starts
               // from zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  
                  // Doesn't start at 0
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               // Paused starts the blinking time label; Playing and Preparing stop it and leave
               // the label visible.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               // Stopped may arrive after onStop dropped the seek bar reference, so it is looked
               // up again before resetting; the title is cleared unless it already shows the
               // no_track text.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Rows show per-track play state, so every state change redraws the list.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
               a.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev842139.app999799.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar and the time label are both set from the same position extra, which
            // defaults to 0 when it is missing.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev842139.app999799.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev842139.app999799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string; a non-empty text that arrives while the
            // service is stopped and a real title is showing is blanked instead.
            if (statusString == null || statusString.length() == 0) {
               statusString = getString(R.string.no_track);
            } else {
               // Starting a stream
               if (audioService != null &&
                   audioService.getState() == AudioService.State.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  statusString = "";
               }
            }
            
            setTrackTitle(statusString);
         } else if ("com.mivorio.dev842139.app999799.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev842139.app999799.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev842139.app999799.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
   
      }
   }
   
   /**
    * True whenever the service holds a list matching this one, whether it is playing, paused or
    * stopped.
    */
   private boolean isCurrentPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }
   
   /**
    * statusText is updated even when the view cannot be found, so the value saved in the instance
    * state stays current.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }
   
   /**
    * Exactly one of play and pause is visible when both views exist; pause is shown only when
    * playing is true and the service holds this activity's list.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean playingThisList = playing && isCurrentPlaylistPlaying();
      
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingThisList) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingThisList) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Re-finds the seek bar and takes one of two paths: with this list in the service it enables
    * seeking, copies duration, position and title from a loaded track and starts the one-second
    * progress loop while playing; otherwise it resets the controls and shows no_track.
    */
   private void updateControls() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      
      if (seekBar != null) {
         if (audioService != null &&
             isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
               seekBar.setMax(audioService.getDuration());
               
               // The service's now-playing text only replaces the title when nothing is shown yet
               // or only the no_track placeholder is.
               if (trackTitleView == null || statusText == null ||
                   statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               String time;
               int position = audioService.getCurrentPosition();
               // A position or duration of -1 is shown as "0:00"; time is reset to that
               // placeholder between the two labels so a missing duration does not show the
               // current position.
               if (position != -1) {
                  seekBar.setProgress(position);
                  time = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTime(time);
               time = "0:00";
               int duration = audioService.getDuration();
               if (duration != -1) {
                  time = TimeFormatter.format(duration);
               }
               setTotalTime(time);
            
               // Starts the progressUpdater chain, which keeps rescheduling itself once a second
               // while the service plays.
               if (audioService.isPlaying()) {
                  int delay = 1000;
                  seekBar.postDelayed(progressUpdater, delay);
               }
            } else {
               seekBar.setProgress(0);
            }
         
            // Users can drag the slider
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
               @Override
               public void onProgressChanged(SeekBar seekBar,
                                             int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {}
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {}
            });
         
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         } else {
            // Disabled path: slider, buttons, times and title are reset and the blink stopped,
            // then the list redraws so no row keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            String time = "0:00";
            setCurrentTime(time);
            setTotalTime(time);
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
         
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
               a.notifyDataSetChanged();
            }
         }
      }
   }
   
   /**
    * The time label is found lazily so this works before and after the music controls stub is
    * inflated.
    */
   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }
   
   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }
   
   /**
    * Runs a new cache sync whenever the cache service broadcasts that its file has loaded.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context c, Intent i) {
         startCacheSync();
      }
   }
   
   /**
    * The playlist is handed over through Audio557078_PlaylistManager.setCurrentPlaylist before the
    * service starts. The intent carries only the file name.
    */
   private void savePlaylist() {
      // Store as a file
      Intent i = new Intent("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.action.SAVE", null, this, Audio557078_PlaylistManager.class);
      
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", "Audio557078_playlist.json");

      // The hand-off must be set before startService, since the manager service takes the list
      // from it rather than from the intent.
      Audio557078_PlaylistManager.setCurrentPlaylist(playlist);
      startService(i);
   }
   
   /**
    * Asks the manager to read the saved playlist file if it is younger than maxAgeMillis; the
    * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.action.LOAD", null, this, Audio557078_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", "Audio557078_playlist.json");
      intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }
   
   // Hands the loaded playlist to the service, keeping the current track where possible
   private void replacePlaylistFrom(Playlist source) {
      // Callers assign source to the playlist field first, so the isSame test compares the
      // service's list with source itself. A different list that does not match source leaves the
      // service untouched; a matching one passes its current track on, using the service list's
      // index if it still points at the playing item, or else searching source by item and then by
      // uri.
      if (audioService != null && source != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.verify();
            if (!serviceList.isSame(playlist)) {
               if (!serviceList.matches(source)) {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               // Example: the service list's index 2 holds item A but the service plays B; B is
               // looked up in source, say at 5, and source's current index becomes 5. If B is not
               // found the index stays -1 and isValidIndex skips the update.
               if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = source.indexOf(current);
                     if (index == -1) {
                        index = source.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (source.isValidIndex(index)) {
                  source.setCurrentIndex(index);
               }
            }
            // The service's player state is copied onto the new list before the service receives
            // it, so the rows show the right play state straight away.
            source.playerState = audioService.getState();
         }
         audioService.setPlaylist(source);
         audioService.startPosition = 0;
      }
   }
   
   /**
    * Starts expansion of the resource arrays in the manager service: an empty named list carrying
    * the current modes is handed over statically, the array ids go in the intent, and the manager
    * saves after expanding and replies with PLAYLIST_EXPANDED or an ERROR status. The refresh
    * spinner shows until then.
    */
   private void expandPlaylist() {
      Intent i = new Intent("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557078_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio557078/playlist_0";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.activityClass = getClass().getName();
      Audio557078_PlaylistManager.setCurrentPlaylist(expander.build());
      
      // Resource ids for the data to expand
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557078_track_files);
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557078_track_titles);
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557078_track_descriptions);
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557078_track_types);
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", "Audio557078_playlist.json");
      i.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);
      showRefreshItem();
   }
   
   /**
    * The list's cursor moves even when nothing can play; playback starts only when the adapter
    * returns an item for the position and the service is known.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
   
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      
      if (item != null && audioService != null) {
         // The service is given this list with start position and resume cleared, so the chosen
         // track plays from its beginning instead of a saved position.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setResumeRequested(false);
         
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev842139.app999799.extra.TRACK_INDEX", position);
         startService(intent);
         
         // Dropping the cached title view forces setTrackTitle to look it up again.
         trackTitleView = null;
         
         // When not bound, binding with the play intent makes the connection callback run
         // updateControls later; when bound, the controls are refreshed at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // Stuff gets done when binding succeeds
         } else {
            updateControls();
         }
      }
   }
   
   @Override
   public void onBackPressed () {
      super.onBackPressed();
   }
   
   // Blinks the elapsed time while paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick applies the stored visibility and flips it, so the label alternates between
         // visible and invisible while the timer runs; stopTimeBlink leaves it visible.
         if (currentTimeView != null) {
            int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(vis);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /**
    * Polls the service once a second while it plays; the chain stops on its own once the service
    * is no longer playing, or when the seek bar or service reference is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               // A position of -1 is passed to the seek bar unchanged, while the label shows
               // "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
            
               if (audioService.isPlaying()) {
                  int delay = 1000;
                  seekBar.postDelayed(progressUpdater, delay);
               }
            }
         }
      }
   };
   
   /**
    * A named file separate from the activity's own getPreferences file, which saveScrollPosition
    * uses; only the shuffle and repeat modes are stored here.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev842139.app999799.AudioActivity", MODE_PRIVATE);
   }
   
   /**
    * A missing key yields SEQUENTIAL through the default; a stored name that matches no
    * ShuffleMode makes valueOf throw.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;
      
      if (prefs != null) {
         String modeStr =
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeStr);
      }
      
      return mode;
   }
   
   // Shuffle modes for playlist and service kept in sync
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = loadShuffleMode();
   
      // The playlist, service and SEQUENTIAL fallbacks are only reached when no preferences object
      // was returned, since a missing key is already filled by the default.
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return mode;
   }
   
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;
      
      // A missing key yields OFF; a stored name that matches no RepeatMode makes valueOf throw.
      if (prefs != null) {
         String modeStr =
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeStr);
      }
   
      return mode;
   }
   // Repeat mode for playlist and service kept in sync
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = loadRepeatMode();
   
      // As with shuffle, the playlist, service and OFF fallbacks only apply when no preferences
      // object is returned.
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      
      return mode;
   }
   
   // This arrives when app returns from PlaylistManager with a playlist
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
         // Handles the manager's replies: a loaded or expanded list replaces the activity's list
         // and is linked to the service, a missing saved copy starts an expansion, and an
         // expansion error hides the spinner.
         String action = intent.getAction();
         if ("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced: true when the service has no list or
            // its list matches the old one, meaning the service should follow the new list.
            boolean matchesService = audioService != null &&
                              (audioService.getPlaylist() == null ||
                              audioService.getPlaylist().matches(playlist));

            // Modes are read from the preferences and stamped onto the loaded list, so the user's
            // saved modes win over whatever the file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist p = Audio557078_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               replacePlaylistFrom(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded list is written back at once through savePlaylist; the expanded branch
               // below skips this because the manager already saves after expanding.
               savePlaylist();
               // Setting the list again after replacePlaylistFrom covers a service whose list did
               // not match the new one but did match the old one.
               if (matchesService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateControls();
               // Restarts the blink if the loaded list is the one the service holds paused.
               if (audioService != null &&
                   isCurrentPlaylistPlaying() &&
                   audioService.getState() == AudioService.State.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         
         // Couldn't find it
         } else if ("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved copy, so the list is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean matchesService = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().matches(playlist));
   
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist p = Audio557078_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               replacePlaylistFrom(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (matchesService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
   
            // The spinner is hidden even when the manager left no list in its slot, so the refresh
            // action does not stay busy.
            hideRefreshItem();
         } else if ("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                      /* Noop, no feedback needed */) {
         } else if ("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // valueOf throws if the status extra names no PlaylistStatus; only ERROR_EXPANDING
               // has an effect, clearing the spinner started by expandPlaylist.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  default:
                     break;
               }
               
            }
         }
      }
   }
   
   /**
    * Scrolls to the row saved by saveScrollPosition, or to the top when nothing was saved.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int scrollPosition = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
         }
      }
   }
   
   private void saveScrollPosition() {
      if (layoutManager != null) {
         // The first fully visible row is stored; -1, returned when no row is fully visible, is
         // saved as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            // Nothing showing
            index = 0;
         }
      
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
               e.putInt("listIndex", index);
     
               if (playlist != null) {
                  // The player state and current track are stored next to the scroll index; commit
                  // writes synchronously before the activity pauses.
                  e.putString("playerState", playlist.playerState.name());
                  e.putInt("currentTrack", playlist.getCurrentIndex());
               }
     
               e.commit();
            }
         }
      }
   }
   
   /**
    * Without a menu yet the request is remembered in startProgressWhenReady and replayed by
    * onCreateOptionsMenu.
    */
   private void showRefreshItem() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }
   
   private void hideRefreshItem() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      // Clearing the flag also cancels a deferred start, so a spinner requested before the menu
      // existed does not appear after the work has finished.
      startProgressWhenReady = false;
   }
   
   @Override
   public void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // super.onCreate runs first, since the base class sets the content view that the lookups
      // below search.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio557078_activity_title);
   
      // The music controls are inflated from a stub; the inflated root keeps the stub's id because
      // the inflated id is set to NO_ID.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      
      // Listeners for click
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
   
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
   
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
   
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
   
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      // The layout must contain the recycler view: it is used without a null check here and in
      // later adapter lookups.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      boolean hasTrackInfoCache = false;
      
      if (appNameResId == -1) {
         appNameResId = AppName.getResourceId(this);
      }
      
      // Restores the track info fields, status text and refresh flags; the "LastBad7Html" key must
      // stay identical to the one written in onSaveInstanceState.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            hasTrackInfoCache = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
   
      Intent intent = getIntent();
      if (intent != null) {
         // A track index passed by the launcher is played once both the list and the service are
         // ready; -1 means none.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
   
      autoPlayPending = false;
      
      // If the manager is not already working, an expandable list is loaded from its saved copy,
      // at most 86400000 ms (24 hours) old, or of age 0 when track info was showing or being
      // fetched; a fixed list is built from the resource arrays right here and shown at once.
      if (!Audio557078_PlaylistManager.isLoadingOrExpanding(this)) {
         // Recreate the playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio557078_track_types, R.array.Audio557078_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !hasTrackInfoCache ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio557078"+"/playlist_0";
            Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio557078_track_files, R.array.Audio557078_track_titles, R.array.Audio557078_track_descriptions, R.array.Audio557078_track_types);
            filled.loadMode = Playlist.LoadMode.AUTOMATIC;
            filled.shuffleMode = getShuffleMode();
            filled.repeatMode = getRepeatMode();
            filled.activityClass = getClass().getName();
            playlist = filled.build();
            refreshList();
         }
      } else {
         // While the manager is busy its result comes through PlaylistManagerReceiver once onStart
         // registers it; a fresh start recomputes the expandable flag, while a recreation keeps
         // the saved one, and an ongoing expansion shows the spinner.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557078_track_types, R.array.Audio557078_track_files);
            needRefreshAction = playlistExpandable;
         }
         
         if (Audio557078_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
         }
      }
   
      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdLoader.load(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
      
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         displayRotation = display.getRotation();
      }
      
      // -1 means no swatch color yet, so the controls take their colors from the toolbar theme
      // until onToolbarSwatchReady supplies one.
      applyToolbarColors(-1);
   }
   
   @Override
   protected void setContentView() {
      super.setContentView(R.layout.audio_main);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // Saving here keeps the scroll index and play state for the next onCreate or refresh.
      saveScrollPosition();
      retainingInstance = false;
   }
   
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   public void onDestroy() {
      // The track info fetch is cancelled so its listener cannot show a dialog on a destroyed
      // activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }
   
   // Activity may stop before service exits
   @Override
   public void onStop() {
      super.onStop();
      // An expandable list is saved when the activity stops, unless the manager is already saving
      // or expanding it.
      if (playlistExpandable && !Audio557078_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
   
      // The sync is cancelled before the cache service is unbound below, since the task reads that
      // service from the worker thread.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
   
      // Unbinds when binding is done or still pending, so a bind started just before stopping is
      // released too.
      if (serviceBound || serviceBinding) {
         unbindService(playbackConnection);
         this.serviceBound = false;
         serviceBinding = false;
      }
      
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         audioCacheService = null;
      }
   
      // Each receiver is unregistered and nulled so onStart registers a fresh one and no broadcast
      // reaches a stopped activity.
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
   
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
   
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
   
      if (audioCacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
   
      // Remaining refs
      trackTitleView = null;
      // Views are dropped and looked up again after restart; the refresh spinner is cleared so it
      // does not stay busy in the background.
      seekBar = null;
      
      hideRefreshItem();
   }
   
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioService audioService;

   @Override
   public void onStart() {
      super.onStart();
      
      // The player type is re-read on every start so preference changes take effect when the user
      // returns.
      playerType = PodcastPreferences.getPlayerType(this);
     
      // Create binding to playback service
      if (!serviceBound && !serviceBinding) {
         // Binding with BIND_AUTO_CREATE creates the service if needed; its connection callback
         // links the playlist and refreshes the screen later.
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev842139.app999799.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYER_TYPE", 0);
         
         // Service will probably finish loading after activity is active.  We'll refresh
         // the screen if it does.
         bindService(intent, playbackConnection,
               Context.BIND_AUTO_CREATE);
      }
      
      if (!cacheServiceBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
   
      // Receivers are created and registered only when missing, so repeated starts do not register
      // duplicates.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app999799.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev842139.app999799.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev842139.app999799.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev842139.app999799.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev842139.app999799.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver,
                      filter);
         }
      }
   
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app999799.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev842139.app999799.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver,
                      filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev842139.app999799.Audio557078.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver,
                  filter);
         }
      }
   
      // The rows are brought in line again once the cache file has loaded
      if (audioCacheServiceReceiver == null) {
         // The cache service broadcasts LOADED when its file is read, which triggers another cache
         // sync.
         IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app999799.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
   
      // Runs before either binding completes, so the controls first show the disabled state until
      // the playback connection refreshes them.
      updateControls();
   }
   
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }
      // The activity serves as the item click and context menu listener of the adapter created on
      // first use; later calls only swap its list.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this,
               this, this, playlist, R.layout.audio_list_row_audio557078));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      
      restoreScrollPosition();
      // A new list needs its cache records reconciled, so the sync restarts whenever the list is
      // refreshed.
      startCacheSync();
      
      // Auto-play only starts when the service is stopped, or paused on another list, so it does
      // not interrupt playback of this list; autoPlayTrack is cleared whether or not it played,
      // and without a service both requests wait for the playback connection.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
   
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }
         } else {
            return;
         }
         
         autoPlayPending = false;
      }
   }
  
   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are reloaded on restart: EXPANDED status expands again and SAVED
      // status loads the saved copy with the 24-hour limit; other statuses are left alone.
      if (playlistExpandable) {
         AdLoader.resume();
         PlaylistStatus status = Audio557078_PlaylistManager.getStatus(this);
         
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is kept across a configuration change; onPause clears the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      // The dialog's scroll offset is read from the live view, and only while the track info
      // dialog is showing; otherwise the last stored offset is not written.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
  
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      
      // The refresh action is kept only for expandable lists; a deferred spinner request is
      // replayed now that the item exists.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
   
         if (startProgressWhenReady) {
            showRefreshItem();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
   
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         
         if (sub != null) {
            Playlist.ShuffleMode mode =
                  getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" entry.
            int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = sub.findItem(resId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         
         if (sub != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
            int resId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = sub.findItem(resId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed;
      
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      
      switch (item.getItemId()) {
         case R.id.refresh:
            // The scroll position is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
         case R.id.goto_current_track:
            // Jumps to the list's current index with no offset, or explains with a toast that
            // there is none (-1).
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
         case R.id.share:
            String nowPlayingText = "";
            
            // The shared text comes from the service's now-playing text plus the stream uri for
            // URL items, or from the list's current item through describeItem, and falls back to a
            // "listening to" line with the app name when both are empty.
            if (audioService != null && audioService.isTrackLoaded()) {
               String track = audioService.getNowPlayingText();
               if (track != null && track.length() > 0 &&
                   !track.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, track);
               }
               
               AudioItem streamItem = audioService.getCurrentItem();
               if (streamItem != null &&
                   streamItem.isUrl()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += streamItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               nowPlayingText = describeItem(playlist.getCurrentItem());
            }
            
            String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppName.getString(this, appNameResId)) : nowPlayingText;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            
            startActivity(shareIntent);
            processed = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            processed = true;
            break;
         // The shuffle entries return false, so the base class also receives the selection.
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            processed = false;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            processed = false;
            break;
         case R.id.repeat_mode_all:
            // Repeat entries are applied and consumed only when a playlist exists; otherwise they
            // go to the base class.
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               processed = true;
            } else {
               processed = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               processed = true;
            } else {
               processed = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               processed = true;
            } else {
               processed = false;
            }
            break;
         default:
            processed = false;
      }
   
      return processed || super.onOptionsItemSelected(item);
   }
   
   /**
    * Applies the mode to the service and the playlist, redraws the indicator, stores it with a
    * synchronous commit and shows the optional feedback as a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      
      updateRepeatIndicator(mode);
      
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            e.putString("REPEAT_MODE", mode.name());
            e.commit();
         }
      }
      
      if (feedback != null && feedback.length() > 0) {
         showToast(feedback);
      }
   }
   
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
       int resId;
       if (repeatIndicator != null) {
         // ONE_TRACK and ALL_TRACKS use the full icon color and OFF the dimmer tint, so the repeat
         // icon shows whether repeat is active.
         switch (mode) {
            case ONE_TRACK:
               resId = R.drawable.ic_repeat_one_black_24dp;
               repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
               repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               resId = R.drawable.ic_repeat_black_24dp;
               repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
               int repeatColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
               repeatIndicator.setColorFilter(repeatColor);
               repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
               resId = R.drawable.ic_repeat_black_24dp;
               repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
               repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               resId = R.drawable.ic_repeat_black_24dp;
               repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
               repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
      // Shuffling the activity's list and the service's list are separate steps; the service list
      // is only reshuffled when its order differs from the activity's list, for example not when
      // the service holds this same instance already shuffled above.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
             (playlist == null || !serviceList.hasSameOrder(playlist))) {
            serviceList.shuffle();
         }
      }
      
      updateShuffleIndicator(mode);
      
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            // Stored as the enum name, which loadShuffleMode turns back into a mode with valueOf.
            e.putString("PLAYLIST_MODE", mode.name());
            e.commit();
         }
      }
      
      if (feedback != null && feedback.length() > 0) {
         showToast(feedback);
      }
   }
   
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
       if (shuffleIndicator != null) {
         int resId;
         // SHUFFLE only recolors the current drawable; the other modes reset the drawable and
         // apply the dimmer tint.
         switch (mode) {
            case SHUFFLE:
               shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               resId = R.drawable.ic_shuffle_black_24dp;
               shuffleIndicator.setImageDrawable(getResources().getDrawable(resId));
               shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               resId = R.drawable.ic_shuffle_black_24dp;
               shuffleIndicator.setImageDrawable(getResources().getDrawable(resId));
               shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   /**
    * A single Toast is reused, so quick repeated taps replace its text instead of queueing several
    * toasts.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   @Override
   protected void onToolbarSwatchReady(int color, int onColor) {
      // A color of -1 means no swatch, leaving the controls bar background unchanged; onColor is
      // passed on and -1 there selects the theme's text color.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout mcLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (mcLayout != null) {
            mcLayout.setBackgroundColor(toolbarColor);
         }
      }
   
      applyToolbarColors(onColor);
   }
   
   /**
    * The icon color is the given contrast color, or the toolbar theme's primary text color when -1
    * is given; the tint is the theme's secondary text color derived from it, and equals the icon
    * color when no toolbar theme is set.
    */
   private void applyToolbarColors(int onColor) {
      if (onColor == -1) {
         int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            onColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getStyledContext(this, toolbarTheme));
            iconColor = onColor;
         }
      } else {
         iconColor = onColor;
      }
      
      tintColor = iconColor;
      
      int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getStyledContext(this, toolbarTheme), iconColor);
      }
      
      ImageView img = (ImageView)findViewById(R.id.play);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.pause);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView txv = (TextView)findViewById(R.id.track_title);
      if (txv != null) {
         txv.setTextColor(iconColor);
      }
      txv = (TextView)findViewById(R.id.time_current);
      if (txv != null) {
         txv.setTextColor(iconColor);
      }
      img = (ImageView)findViewById(R.id.prev);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.next);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.indicator_shuffle);
      if (img != null) {
         img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView)findViewById(R.id.indicator_repeat);
      if (img != null) {
         img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      txv = (TextView)findViewById(R.id.time_total);
      if (txv != null) {
         txv.setTextColor(iconColor);
      }
   }

   
   /**
    * Only acts once the time label has been found, and leaves it visible so a stop during an
    * invisible tick does not hide the time.
    */
   private void stopTimeBlink() {
      if (blinkTimer != null) {
         if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }
   
   @Override
   public void onClick(View v) {
      Intent intent;
      int trackIndex;

      if (v != null) {
       int viewId = v.getId();
       
       // Play hands the activity's list to the service with a zero start position and starts the
       // list's current index, or index 0 when there is no list.
       if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
           
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev842139.app999799.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYER_TYPE", 0);
           
            startService(intent);
           
            getEventName();
            getActivityTitleForAnalytics();
         }
       } else if (viewId == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
       } else if (viewId == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
       } else if (viewId == R.id.prev) {
         // With this list in the service, previous and next go to the service; otherwise only the
         // activity's list cursor moves and the rows redraw, without starting playback.
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.previous();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
       } else if (viewId == R.id.next) {
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.next(Playlist.Advance.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
       } else if (viewId == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
         // mode.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
       } else if (viewId == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
         // for each step.
         switch (mode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
       }
      }
   }
   
   // Called whenever any resource is clicked on the list.
   @Override
   public void onItemClicked(int position) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }
   
   private String getRingtoneTypeName(int type) {
      int typeName;
      // Only the ringtone, notification and alarm types are accepted; any other value throws
      // IllegalArgumentException.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: "+type);
      }
      
      return getString(typeName);
   }
   
   private void setAsRingtone(int index, int type) {
      // Checks run in order: mounted storage, a playlist, a valid index, a non-live item and, for
      // ringtones only, telephony; the first failure shows a toast, and success hands the item,
      // its folder and the type to SetRingtoneService.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            
            if (item != null) {
               if (item.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev842139.app999799.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev842139.app999799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev842139.app999799.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * The pending action is recorded first because the permission result arrives later in
    * onRequestPermissionsResult; when a rationale is due, a confirm dialog precedes the request,
    * and a granted permission acts at once and clears the pending action.
    */
   private void ensureStoragePermissionAndSet(int settingChannel, int selectedIndex) {
      pendingRequestCode = settingChannel;
      pendingRequestValue = selectedIndex;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio557078.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
          
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
         
                  }
               }
            };
   
            DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestValue = -1;
               }
            };
   
            showConfirmDialog(getString(R.string.file_save_permission_request), ocl, ocl2);
   
         } else {
            // The menu group id serves as the request code, so the result can be mapped back to
            // the ringtone type.
            ActivityCompat.requestPermissions(Audio557078.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  settingChannel);
         }
      } else {
         int type;
         switch (settingChannel) {
            case RINGTONE_MENU_GROUP:
               type = RingtoneManager.TYPE_RINGTONE;
               setAsRingtone(selectedIndex, type);
               break;
            case NOTIFICATION_MENU_GROUP:
               type = RingtoneManager.TYPE_NOTIFICATION;
               setAsRingtone(selectedIndex, type);
               break;
            case ALARM_MENU_GROUP:
               type = RingtoneManager.TYPE_ALARM;
               setAsRingtone(selectedIndex, type);
               break;
            default:
               break;
         }
   
         pendingRequestCode = -1;
         pendingRequestValue = -1;
      }
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 comes from the write-settings screen; the decision rests on
      // canWriteSettings rather than the result code, and a granted permission continues to the
      // storage permission step.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestValue != -1) {
               ensureStoragePermissionAndSet(pendingRequestCode, pendingRequestValue);
            }
         } else {
            pendingRequestCode = -1;
            pendingRequestValue = -1;
         }
      }
   
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
      int type;
      
      // A grant for the ringtone, notification or alarm code applies the stored index; any other
      // code goes to the base class, and the pending action is cleared in every case.
      switch (requestCode) {
         case RINGTONE_MENU_GROUP:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               type = RingtoneManager.TYPE_RINGTONE;
               setAsRingtone(pendingRequestValue, type);
            }
      
            break;
         case NOTIFICATION_MENU_GROUP:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               type = RingtoneManager.TYPE_NOTIFICATION;
               setAsRingtone(pendingRequestValue, type);
            }
      
            break;
         case ALARM_MENU_GROUP:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               type = RingtoneManager.TYPE_ALARM;
               setAsRingtone(pendingRequestValue, type);
            }
      
            break;
            
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   
      pendingRequestCode = -1;
      pendingRequestValue = -1;
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Menu items carry the playlist index as their item id and the action as their group id, as
      // set in onCreateItemContextMenu.
      int index = item.getItemId();
      Intent intent;
      AudioItem audioItem;
      
      if (index == -1) {
         return super.onContextItemSelected(item);
      } else {
       int groupId = item.getGroupId();
       
       // Ringtone, notification and alarm entries first need system write-settings access, then
       // storage permission, before setAsRingtone runs.
       if (groupId == RINGTONE_MENU_GROUP) {
         if (ringtoneAllowed) {
            if (canWriteSettings()) {
               ensureStoragePermissionAndSet(RINGTONE_MENU_GROUP, index);
            } else {
               requestWriteSettings(RINGTONE_MENU_GROUP, index);
            }
         }
       } else if (groupId == SHARE_MENU_GROUP) {
         if (shareAllowed) {
            intent = null;
            if (playlist != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  String description = describeItem(audioItem);
                  if (description.length() == 0) {
                     description = getString(R.string.listening_to, AppName.getString(this,
                           appNameResId));
                  }
               
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, description);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         
            if (intent != null) {
               startActivity(intent);
            }
         }
       } else if (groupId == NOTIFICATION_MENU_GROUP) {
         if (notificationAllowed) {
            if (canWriteSettings()) {
               ensureStoragePermissionAndSet(NOTIFICATION_MENU_GROUP, index);
            } else {
               requestWriteSettings(NOTIFICATION_MENU_GROUP, index);
            }
         }
       } else if (groupId == TRACK_INFO_MENU_GROUP) {
         // Track info opens the progress dialog, whose onPrepareDialog starts the fetch for
         // pendingItem.
         if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
               pendingItem = selectedItem;
               showDialog(3);
            }
         }
       } else if (groupId == ALARM_MENU_GROUP) {
         if (alarmAllowed) {
            if (canWriteSettings()) {
               ensureStoragePermissionAndSet(ALARM_MENU_GROUP, index);
            } else {
               requestWriteSettings(ALARM_MENU_GROUP, index);
            }
         }
       } else if (groupId == INTENT_DOWNLOAD_MENU_GROUP) {
       if (playlist != null) {
             AudioItem pItem = playlist.getItem(index);
             if (pItem != null && pItem.isCacheable()) {
               if (!pItem.type.isLive()) {
                  // Two PendingIntents are built: one that plays this index through the service
                  // once the download finishes, and one that reloads the saved playlist; each gets
                  // its own code from RequestCodes so they are not merged with other
                  // PendingIntents for the same service.
                  int requestCode = RequestCodes.next();
                  String title = pItem.title;
                  String uri = pItem.uri;
                  Intent playIntent = new Intent("com.mivorio.dev842139.app999799.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev842139.app999799.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio557078_PlaylistManager.getActionPrefix());
                  
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev842139.app999799.extra.TITLE", title);
                  }
                  
                  Intent loadIntent = Audio557078_PlaylistManager.createLoadIntent(this, "Audio557078_playlist.json");
                  playIntent.putExtra("com.mivorio.dev842139.app999799.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent playPI = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                  
                  if (playPI != null) {
                     // Without a bound cache service the download is started by intent with
                     // auto-play; otherwise the bound service downloads directly with the play
                     // PendingIntent.
                     if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev842139.app999799.AudioCache.action.DOWNLOAD", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY_INTENT", playPI);
                        startService(intent);
                     } else {
                        audioCacheService.download(pItem.uri, false, true, playPI);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                  }
               }
             }
          }
       } else if (groupId == CACHE_DOWNLOAD_MENU_GROUP) {
          // A plain download skips auto-play and goes through the intent or the bound service the
          // same way.
          if (playlist != null) {
             AudioItem actualItem = playlist.getItem(index);
             if (actualItem != null && actualItem.isCacheable()) {
               if (!actualItem.type.isLive()) {
                  if (audioCacheService == null) {
                     intent = new Intent("com.mivorio.dev842139.app999799.AudioCache.action.DOWNLOAD", null,
                           this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI",
                           actualItem.uri);
                     intent.putExtra("com.mivorio.dev842139.app999799.extra.AUTOPLAY", false);
                     startService(intent);
                  } else {
                     audioCacheService.downloadItem(actualItem.uri);
                  }
               }
             }
          }
       } else if (groupId == CACHE_STOP_MENU_GROUP) {
          if (playlist != null && audioCacheService != null) {
             AudioItem cItem = playlist.getItem(index);
             if (cItem != null) {
                audioCacheService.cancelDownload(cItem.uri);
             }
          }
       } else if (groupId == PLAY_FROM_START_GROUP || groupId == PLAY_MENU_GROUP) {
             // Play and play-from-start both go through playTrack, which clears the resume
             // position, so both start at the beginning.
             playTrack(index);
             getEventName();
             getActivityTitleForAnalytics();
             
       } else if (groupId == PAUSE_MENU_GROUP) {
          if (audioService != null) {
             if (playlist != null) {
                // Pause and stop only act when the chosen row is the current track of the list the
                // service holds.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                   audioService.startPosition = 0;
                   audioService.setResumeRequested(false);
                
                   startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
             }
          }
       } else if (groupId == STOP_MENU_GROUP) {
         if (audioService != null) {
            if (playlist != null) {
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                  audioService.startPosition = 0;
                  audioService.setResumeRequested(false);
               
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
         }
       } else if (groupId == ERASE_RESUME_INFO_MENU_GROUP) {
         if (audioService != null) {
            if (playlist != null) {
               boolean positionReset = false;

               // For the service's current track the position is also reset by seeking to 0; for
               // any other row only the cache record's resume position is cleared, which needs the
               // cache service.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                  audioService.startPosition = 0;
                  audioService.setResumeRequested(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setResumePosition(playlist.getUri(index), 0);
                  }
                  positionReset = true;
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.setResumePosition(playlist.getUri(index), 0);
                     positionReset = true;
                  }
               }

               if (positionReset) {
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if (a != null) {
                     a.notifyDataSetChanged();
                  }
               }
            }
         }
       } else if (groupId == DELETE_DOWNLOADED_GROUP) {
       if (playlist != null) {
             AudioItem pItem = playlist.getItem(index);
             if (pItem != null) {
               // Without a bound cache service the delete is sent as an intent; otherwise the
               // service deletes the file directly.
               if (audioCacheService == null) {
                  intent = new Intent("com.mivorio.dev842139.app999799.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev842139.app999799.extra.FROM_URI", pItem.uri);
                  startService(intent);
               } else {
                  audioCacheService.deleteCachedFile(pItem.uri);
               }
             }
          }
       } else {
          return super.onContextItemSelected(item);
       }
   
      }
      
      // Every recognized group counts as handled, even when a check above stopped it from acting.
      return true;
   }
   
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index) {
      AudioItem item;
      
      // Entries are added only for a valid index; track info needs the item, play-from-start,
      // pause and stop need the row to be the service's current track of this list, and the four
      // download entries need a cacheable non-live item.
      if (playlist != null && playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
       
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, index, 0,
                  R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(NOTIFICATION_MENU_GROUP, index, 0,
                  R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
         }
         menu.add(PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_play);
         // Play from start, pause and stop act on the service's current track of this list
         if (isCurrentPlaylistPlaying() && playlist.isCurrent(index)) {
            menu.add(PLAY_FROM_START_GROUP, index, 0, R.string.audio_context_menu_play_from_start);
            menu.add(PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause);
            menu.add(STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop);
         }
         if (audioService != null) {
            menu.add(ERASE_RESUME_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_erase_resume_position);
         }
         if (item != null && item.isCacheable() && !item.type.isLive()) {
            menu.add(INTENT_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CACHE_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_download);
            menu.add(CACHE_STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(DELETE_DOWNLOADED_GROUP, index, 0, R.string.audio_context_menu_delete_download);
         }
      }
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio557078_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   @Override
   protected boolean isParentReachable() {
      // Uses the shared static helper with the "material" key.
      return sHelper.isReachable(this, "material");
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The ad is loaded again into the same layout when the base class signals a delayed load.
      AdLoader.load(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      switch (id) {
         case 2: // track info
            // Each section's heading, divider and text are shown only when its stored value is
            // non-empty and hidden otherwise; missing views are skipped.
            if (showingTrackInfo && trackInfoView != null) {
               TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (view != null) {
                  view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (artistView != null) {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (artistView != null) {
                     artistView.setVisibility(View.GONE);
                  }
               }
               
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (albumView != null) {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (albumView != null) {
                     albumView.setVisibility(View.GONE);
                  }
               }
               
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (yearView != null) {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (yearView != null) {
                     yearView.setVisibility(View.GONE);
                  }
               }
               
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }
               
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (descriptionView != null) {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted because the dialog has not been laid out yet when
                        // it is prepared.
                        scrollView.post(new Runnable() {
                           
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (descriptionView != null) {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3: // track info progress
            final AudioItem item = pendingItem;
            if (item != null) {
               
               // Live items use a lookup task unless their uri last failed, in which case the info
               // is shown without statistics; other items are probed from an asset file descriptor
               // or from their uri.
               if (item.type.isLive()) {
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     // Audio557078_ItemLoadListener shows the statistics through showTrackInfo and
                     // keeps a bad page's uri in lastBadHtml; after a failure
                     // Audio557078_ResetRunnable shows the dialog.
                     CacheLookupTask task = new CacheLookupTask(new Audio557078_ItemLoadListener(this, item),
                                                                new Audio557078_ResetRunnable(this, item));
                     pendingTask = task;
                     task.execute(new String[] {item.uri});
                  } else {
                     showTrackInfo(item, TrackMetadata.none());
                  }
               } else {
                  pendingItem = item;
                  
                  MetadataListener listener = new Audio557078_MetadataListener(this, item);
                  
                  if (item.isAsset()) {
                     AssetProbeTask fileTask = new AssetProbeTask(listener);
                     pendingTask = fileTask;
                     try {
                        String name = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        // Asset names are resolved under the playlist's folder when it is
                        // non-empty; for example folder "music" and name "a.mp3" open
                        // "music/a.mp3".
                        String targetFile = prefix != null && !"".equals(prefix) ?
                                               prefix+"/"+name : name;
                        fileTask.execute(new AssetFileDescriptor[] {getAssets().openFd(targetFile)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // Removing the progress dialog is posted because this runs inside
                        // onPrepareDialog for that same dialog; the info is then shown without
                        // metadata.
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 Audio557078.this.removeDialog(3);
                                 showTrackInfo(item, TrackMetadata.none());
                              }
                           });
                        }
                     }
                  } else {
                     ProbeTask task = new ProbeTask(listener);
                     pendingTask = task;
                     task.execute(new String[] {item.uri});
                  }
               }
            } else {
               // With no pending item, for example after a recreation with nothing to fetch, the
               // progress dialog is removed on the next loop pass.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Audio557078.this.removeDialog(3);
                     }
                  });
               }
            }
            break;
      }
   }
   
   // Fills the track info fields shown by the track info dialog
   private void fillTrackInfo(AudioItem item, TrackMetadata info) {
      String shoutcastDetails;
      
      // With metadata, the title gains the song title after a blank line and the details list
      // status, current and unique listeners, peak, maximum and bitrate on separate lines; without
      // it only the item title remains. Artist, album and year are blanked so those sections are
      // hidden.
      if (info != null && info != TrackMetadata.none()) {
         String separator = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0 ?
               item.title+separator+separator+info.getSongTitle() : item.title;
         
         String description = getString(info.status != 0 ?
               R.string.metadata_status_online : R.string.metadata_status_offline);
         description += separator;
         description += getString(R.string.metadata_current_listeners,
               Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
         description += separator;
         description += getString(R.string.metadata_peak_listeners,
               Integer.valueOf(info.peakListeners));
         description += separator;
         description += getString(R.string.metadata_max_listeners,
               Integer.valueOf(info.maxListeners));
         description += separator;
         description += getString(R.string.metadata_bitrate,
               Integer.valueOf(info.bitrate));
         shoutcastDetails = description;
      } else {
         trackInfoTitle = item.title;
         shoutcastDetails = "";
      }
      
      trackInfoShoutcast = shoutcastDetails;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
   
   /**
    * May be called from listeners off the main thread, so all dialog work is posted to the
    * handler: the progress dialog is removed, the fields filled, the scroll reset and the info
    * dialog shown.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      pendingTask = null;
      pendingItem = null;
      
      if (handler != null) {
         handler.post(new Runnable() {
            
            @Override
            public void run() {
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               
               showingTrackInfo = true;
               
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
      switch (id) {
         case 2: // track info
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
   
            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // OK and Cancel both clear showingTrackInfo, so a later recreation does not
                  // reopen the dialog.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
         
            break;
         case 3: // track info progress
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
      }
      
      return dialog;
   }
}
