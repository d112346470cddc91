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

/**
 * IntentService that loads, expands and saves playlists.
 * <p/>
 * <h3>Asynchronous Loading</h3>
 * <p/>
 * IntentService is used for asynchronous loading of playlists to prevent blocking the UI thread.
 * <p/>
 * <h3>Playlist Expansion</h3>
 * <p/>
 * Expansion is also done via IntentService. When expansion is complete, a local broadcast
 * message is sent to notify any interested receivers. If requested, the expanded playlist
 * is saved afterwards.
 * <p/>
 * <h3>Saving Playlists</h3>
 * <p/>
 * Playlists can be saved with the SAVE action.
 */
public class Audio557104_PlaylistManager extends IntentService {
    // Public methods
    /**
     * Returns the prefix of this manager's actions and broadcasts.
     */
    public static String getPrefix() {
        // Every action and broadcast name in this class begins with this prefix. The extra keys
        // use a shorter prefix without "Audio557104".
        return "com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.";
    }

    // Protected and private methods

    // Creates an intent to load a playlist with the given ID
    static Intent createLoadIntent(Context context, String playlistId) {
        // Sending a MAX_AGE of 0 skips the age check. Without this extra, onHandleIntent would use
        // 86400000 ms (24 * 60 * 60 * 1000, one day).
        final Intent intent = new Intent(context, Audio557104_PlaylistManager.class);
        intent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", playlistId);
        intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        // This is a static cache that is set only inside this process, so other processes never
        // see it.
        return currentPlaylist;
    }

    /**
     * Returns true iff the status is STATUS_EXPANDING.
     */
    static boolean isExpanding(ContextWrapper source) {
        // The status is read from stored preferences, so it reflects the last value written, even
        // one from an earlier run of the service.
        return readStatus(source) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the status is STATUS_LOADING or STATUS_EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper source) {
        final PlaylistStatus status = readStatus(source);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the status is STATUS_SAVING or STATUS_EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper source) {
        final PlaylistStatus status = readStatus(source);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from the source (e.g., an application, activity, fragment or service).
     */
    static PlaylistStatus readStatus(ContextWrapper source) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storedStatus=source.getSharedPreferences("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager", Context.MODE_PRIVATE);
        if (storedStatus != null && storedStatus.contains("STATUS")) {
            // A missing key yields UNKNOWN. A stored string that is not a PlaylistStatus constant
            // name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(storedStatus.getString("STATUS", status.name()));
        }
        return status;
    }

    // Cache to speed up access within service, but updated only in this process
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;


    /**
     * Constructor
     */
    public Audio557104_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio557104_PlaylistManager");
    }

    /**
     * Loads the playlist.
     *
     * @param playlistId  the filename of the playlist to load.
     * @param maxTimeMS   the maximum age, in milliseconds, of a playlist that is still used.
     *                    Older playlists are reported as STALE. Set this parameter to 0 to
     *                    skip the age check.
     */
    private Playlist loadPlaylist(String playlistId, long maxTimeMS) {
        Playlist playlist = null;
        // The loader is kept in a field before loading so a CANCEL in onStartCommand or onDestroy
        // can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when this
                // request began.
                final long startTimeMS = System.currentTimeMillis();
                loader.load(this, playlistId);

                // Check to see whether we've been cancelled
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns without setting a status. The caller's cancel check then reports
                    // CANCELLED_LOADING, but a failure alone leaves the status at LOADING.
                    return null;
                }

                // Calculate the age of the playlist and compare with the maximum age
                final long deltaTimerMS = startTimeMS - loader.timestamp;
                if (maxTimeMS > 0L && (deltaTimerMS<0L || deltaTimerMS > maxTimeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Create the playlist from the loaded file
                playlist = loader.createPlaylist(this);
                // FRESH is set only after createPlaylist succeeds. An IOException from
                // createPlaylist ends as ERROR_LOADING.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves the playlist.
     *
     * @param p          The playlist to be saved
     * @param playlistId The playlist ID or filename (including extension) to write the playlist to
     */
    private void savePlaylist(Playlist p, String playlistId) {
        // If playlist is null then send message back stating that save failed
        if (p == null || playlistId == null || "".equals(playlistId)) {
            // Mark as error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING must be set before this call.
            broadcastError(playlistId, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a running save is not
        // marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so any earlier loader can no longer be reached by
        // CANCEL.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            // Save the file using the loader
            loader.save(this, playlistId);

            // Playlist is now SAVED
            setStatus(PlaylistStatus.SAVED);

            // Broadcast message that file has been saved
            broadcastPlaylistSaved(playlistId);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Mark the playlist 'ERROR'
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistId, null);
    }

    /**
     * Sets the playlist status (in both memory and stored cache)
     */
    private void setStatus(PlaylistStatus s) {
        // The in-memory field is set first. Broadcasts read it, and other components read only the
        // stored copy.
        this.status = s;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences storedStatus = getSharedPreferences("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager", MODE_PRIVATE);
        if (storedStatus != null) {
            final SharedPreferences.Editor editor = storedStatus.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistId, String expandedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the status before calling.
        intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS", status.name());
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", playlistId);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any intent is handled, so onHandleIntent can use
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set flag on loader/expander to cancel operation if it is still executing
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistId = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
                final long maxAgeMS = intent.getLongExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistId != null && !"".equals(playlistId)) {
                    final Playlist playlist = loadPlaylist(playlistId, maxAgeMS);
                    // Cancellation takes priority: even a successfully loaded playlist is
                    // discarded. A cancelled expander counts as well.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistId, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated ahead of the PLAYLIST_LOADED intent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", playlistId);
                            loadedIntent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Report that the playlist could not be loaded
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                        // loader failed without setting one.
                        loadedIntent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME", playlistId);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId, null);
                }
            } else if ("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the cached playlist, so a LOAD in this process must have set it
                // first. Otherwise the result is ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Load the resources from all arguments
                    final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename passes this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            Playlist.PlaylistExpander.setContext(this);
                            // The expander is kept in a field so CANCEL or onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the playlist's attributes over to the expanded playlist
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.copyright = playlist.copyright;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expanding and overrides any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist
                        // switches to it just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED intent, so the status then moves on to
                        // SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or an empty filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Override so that we can intercept cancel messages
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, because onHandleIntent takes intents one
            // at a time and would reach a queued CANCEL only after the running load or expansion
            // finished.
            if ("com.mivorio.dev842139.app999799.Audio557104.PlaylistManager.action.CANCEL".equals(action)) {
                // Mark as cancelled and prevent further loading or expanding
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super so it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
