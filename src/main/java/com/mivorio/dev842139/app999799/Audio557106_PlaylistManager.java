/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A cancel request is handled at
 * once on the main thread in onStartCommand: it flags the service and cancels the active loader or
 * expander, which the worker thread checks once its call returns. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * progress through the static helpers. Loaded or expanded playlists are published in a static
 * currentPlaylist before the broadcast that announces them.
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

public class Audio557106_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread in loadPlaylist and savePlaylist, and read or cancelled from
     * the main thread in onStartCommand and onDestroy, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; the worker tests it after a load and before an expansion to
     * tell a cancelled run from a failed one.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Live copy of the last status; broadcastError and the not-loaded broadcast send its name, so
     * callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio557106_PlaylistManager() {
        super("Audio557106_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, with an action, no data URI, and this service as the target class.
        Intent loadIntent = new Intent(Audio557106_PlaylistManager.ACTION_LOAD, null, context, Audio557106_PlaylistManager.class);
        loadIntent.putExtra(Audio557106_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, so a file from this
        // intent is used however old it is.
        loadIntent.putExtra(Audio557106_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, because every broadcast method sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(Audio557106_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Stop any loader or expander that is still working, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio557106_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel the current playlist loading
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel the current playlist expansion
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(Audio557106_PlaylistManager.EXTRA_FILENAME);
                // With no age extra the limit is one day; createLoadIntent always sends 0, which
                // disables the check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (playlistFilename != null && ! "".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    // A cancel can come from the flag, from the loader's own state or from the
                    // expander, so all three are checked before a null result is treated as "not
                    // loaded" rather than "cancelled".
                    if ( ! cancelled && ((loader == null) || ! loader.isCancelled()) && ((expander == null) || ! expander.isCancelled())) {
                        // If the load operation was not cancelled
                        if (playlist != null) {
                            broadcastLoaded(playlistFilename, playlist);
                        } else {
                            // Broadcast that the playlist could not be loaded
                            Intent loadedNothing = new Intent();
                            // The status extra carries whatever loadPlaylist left, such as STALE
                            // or NOT_FOUND, so receivers can tell why nothing was loaded.
                            loadedNothing.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            loadedNothing.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedNothing.putExtra(Audio557106_PlaylistManager.EXTRA_STATUS, status.name());
                            loadedNothing.putExtra(Audio557106_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(loadedNothing);
                        }
                    } else {
                        // Cancelled load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as an
                    // error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already published by an earlier load or
                // expansion, so a load must have succeeded first.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistID = playlist.id;

                    // Each array resource id defaults to 0 when its extra is absent, and that id
                    // is passed to getStringArray as it is.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String smartPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag; for example a filename of "" gives false whatever
                    // the flag says, while a missing filename (null) falls through to the flag.
                    boolean smartPlaylist = "".equals(smartPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist customPlaylist = null;
                    // Checked before the arrays are read and the expander is built, so a cancel
                    // that arrived earlier skips the expansion work.
                    if (cancelled) {
                        // The expansion of the playlist was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The context is set on the class itself rather than on the instance,
                            // so it must be set before the expander is constructed.
                            Playlist.PlaylistExpander.setContext(this);
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResID);
                                String[] titlesArray = resources.getStringArray(titlesResID);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                                // The expanded playlist keeps the source playlist's metadata; only
                                // its tracks come from the four resource arrays, which are passed
                                // in parallel.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                customPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result so that a cancelled expansion
                    // is reported as CANCELLED_EXPANDING, not as an error.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion of the playlist was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (customPlaylist == null) {
                        // The playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);

                    } else {
                        // Broadcast that the playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, which becomes current in
                        // broadcastExpanded.
                        AudioService.onPlaylistExpanded(customPlaylist);

                        // The service is told first, then broadcastExpanded makes the result
                        // current and announces it, and only after that is it saved to a file.
                        if (customPlaylist != null) {
                            broadcastExpanded(customPlaylist);
                        }
                        if (smartPlaylist) {
                            savePlaylist(customPlaylist, smartPlaylistFilename);
                        }
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(Audio557106_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a missing filename is
                // reported by savePlaylist as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: Cancel is handled in onStartCommand
            }
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast is queued, so receivers that call
        // getCurrentPlaylist see the new one.
        Audio557106_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        loadedIntent.putExtra(Audio557106_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastLoaded(String filename, Playlist loadedPlaylist) {

        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with expansion, the playlist becomes current before the loaded broadcast is sent.
        Audio557106_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
        loadedIntent.putExtra(Audio557106_PlaylistManager.EXTRA_FILENAME, filename);
        loadedIntent.putExtra(Audio557106_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Audio557106_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Static, so any component in the process reads the playlist last published by a load or
     * expansion, or null if none has been.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader finished without cancelling or failing and the file
     * is fresh enough; every other path returns null, leaving a status to explain it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long startTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age is measured from when loading started. For example, with the default limit
                // of 86,400,000 ms and a timestamp 90,000,000 ms earlier, the age is over the
                // limit and the result is STALE; a timestamp later than the start gives a negative
                // age, which is also STALE.
                long ageMillis = startTimeMillis - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;

                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told only about a fresh playlist; it becomes current later,
                    // in broadcastLoaded, and only if the load was not cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch because FileNotFoundException is a subclass
            // of IOException; only this case is reported as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is reused for the save, which is what onDestroy's SAVING check protects.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            // Broadcast that the playlist could not be saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra comes from the status field, so each caller sets the error or cancel status
     * before calling; the filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio557106_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio557106_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(Audio557106_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The returned prefix is the start of every action and broadcast name below, but not of the
     * extra keys, which leave out the "Audio557106." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.";
    }
    /**
     * Reads the persisted status rather than the field, so callers outside the service see the
     * last value written, or UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * Updates the field and the preferences together, so the broadcast extras and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made just after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.action.EXPAND";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app999799" + "." + "" + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_ERROR = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app999799" + "." + "Audio557106." + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PREFS_FILE_NAME = "com.mivorio.dev842139.app999799.Audio557106.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is in progress; any end state such as FRESH or
     * ERROR_LOADING returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
