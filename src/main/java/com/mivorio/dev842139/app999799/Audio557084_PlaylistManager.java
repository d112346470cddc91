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
 * A Service for loading, expanding, and saving playlists.
 * 
 * When this Service has finished loading, expanding, or saving a playlist,
 * it sends a local broadcast describing the result. Receivers can use this
 * message as a notification for subsequent operations that rely on the
 * playlist being complete.
 * 
 * See the onHandleIntent() method below for more on what Intents this class
 * can handle.
 * 
 * Playlists are loaded from and saved to files. Expanding a playlist uses
 * string-array resources named by the Intent's extras.
 */
public class Audio557084_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of every action and broadcast name; getActionPrefix() returns it. The extras
	 * use their own prefix, so build names from these constants rather than by hand.
	 */
	public static final String INTENT_ACTION_BASE = 
					"com.mivorio.dev842139.app999799.Audio557084.PlaylistManager.";
	
	/**
	 * Intent Action that directs the service to open a playlist file and load the
	 * playlist data into memory.
	 */
	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_BASE + "action.LOAD";
	/**
	 * Intent Action that directs the service to expand the playlist loaded by a
	 * previous "LOAD" intent, using the string-array resources given in the extras.
	 */
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_BASE + "action.EXPAND";
	/**
	 * Intent Action that directs the service to save the loaded playlist. 
	 */
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_BASE + "action.SAVE";
	/**
	 * Intent action that directs the service to cancel its work and stop itself.
	 */
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_BASE + "action.CANCEL";
	
	/**
	 * String extra that contains the name of the playlist file to load or save.
	 */
	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev842139.app999799.PlaylistManager.extra.FILENAME";
	/**
	 * Optional long extra that contains the max acceptable age of the saved playlist, 
	 * as a number of milliseconds. If the saved playlist is older than this, the service
	 * does not use it. A value of 0 or less accepts a playlist of any age.
	 */
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app999799.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Int extra that contains the resource ID of the string array of 
	 * file names corresponding to the tracks in the playlist.
	 */
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app999799.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Int extra that contains the resource ID of the string array of 
	 * titles corresponding to the tracks in the playlist.
	 */
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app999799.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Int extra that contains the resource ID of the string array of 
	 * descriptions corresponding to the tracks in the playlist.
	 */
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app999799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Int extra that contains the resource ID of the string array of 
	 * the track types corresponding to the tracks in the playlist.
	 */
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app999799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Optional boolean extra. If 'true', an Intent with action INTENT_ACTION_EXPAND 
	 * also saves the expanded playlist to the file named by its INTENT_EXTRA_FILENAME extra.
	 */
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app999799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * String extra that identifies the current status of the Service. 
	 */
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev842139.app999799.PlaylistManager.extra.STATUS";
	/**
	 * String extra that identifies the ID of the playlist a broadcast refers to.
	 */
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app999799.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast that indicates a playlist has been successfully expanded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast that indicates a playlist has been loaded from a file. 
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = INTENT_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast that indicates an attempt to load a saved playlist was not
	 * successful, for example because the file did not exist or was too old.
	 * The Intent contains the INTENT_EXTRA_STATUS and INTENT_EXTRA_FILENAME extras.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast that indicates the service failed or cancelled loading, expanding
	 * or saving a playlist. The Intent contains the INTENT_EXTRA_STATUS
	 * extra to help identify the task that failed. It may also contain 
	 * an INTENT_EXTRA_FILENAME extra for a playlist that could not be loaded
	 * or saved, or an INTENT_EXTRA_PLAYLIST_ID extra for a playlist that could
	 * not be expanded.
	 */
	public static final String BROADCAST_ACTION_ERROR = INTENT_ACTION_BASE + "broadcast.ERROR";
	/**
	 * Broadcast that indicates a playlist that was being saved was successfully saved.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = INTENT_ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * The name of the shared preferences file that contains some basic info
	 * about the current state of the Service.
	 */
	public static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev842139.app999799.Audio557084.PlaylistManager";
	/**
	 * Key under which the current status of this Service is stored
	 * in the shared preferences.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the IntentService worker thread, and all of them read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader used by the most recent load or save.  
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander used by the most recent expansion.  
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Whether the service has been cancelled
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate(); every broadcast helper depends on onCreate() having run first.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * The most recently loaded or expanded playlist. 
	 */
	private static Playlist loadedPlaylist;

	public Audio557084_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio557084_PlaylistManager");
	}

	/**
	 * Sets up an Intent that tells the service to load a playlist from a file,
	 * regardless of the playlist's age.
	 * 
	 * @param context The Context that will send this Intent to the Audio557084_PlaylistManager Service. 
	 * @param filename The name of the playlist file to load.
	 * @return an Intent instructing this Service to load the playlist data from 
	 * 	the file indicated by the FILENAME Extra.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent result = new Intent(Audio557084_PlaylistManager.INTENT_ACTION_LOAD, null, 
				context, Audio557084_PlaylistManager.class);
		result.putExtra(Audio557084_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist no matter how old it is.
		result.putExtra(Audio557084_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}

	/**
	 * Loads a playlist from a file and updates the status accordingly
	 * (STALE, FRESH, NOT_FOUND or ERROR_LOADING).
	 * 
	 * @param filename The name of the playlist file to be loaded. 
	 * @param maxAgeMillis max age (in milliseconds) of file to be acceptable. 
	 * 	If a file was created longer than this many milliseconds ago, the file
	 *  will be considered too old to load. 0 or less accepts any age.
	 * @return The loaded playlist. Will be null if the file did not exist, 
	 *  was too old, could not be read, or loading was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null ) {
			try {
				// The time is taken before load(), so the playlist's age is measured from when
				// loading began, not from when the file finished opening.
				long timeBeforeLoad = System.currentTimeMillis();
				this.loader.load(this, filename);
			
				// If load() was cancelled or failed, result stays null and the status is left as
				// the caller set it, normally LOADING.
				if ( !this.loader.isCancelled() && !this.loader.hasFailed() ) {
					// If the playlist is too old to use, reject it.
					// If max age is <= 0, treat this as "reuse it no matter how old it is". 
					long playlistAgeMillis = timeBeforeLoad - this.loader.timestamp;
					if ( maxAgeMillis > 0 &&
						 ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis)) ) {
						setStatus(PlaylistStatus.STALE);
						result = null;							
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent() stores the playlist
						// in the static field and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the PlaylistStatus stored in this Service's SharedPreferences.
	 * 
	 * @param context The Context whose stored status value should be read.
	 * @return the most recently stored status value for this Service, or
	 * 	UNKNOWN if none is stored. 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences config = context.getSharedPreferences
									(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ( config != null ) {
			if ( config.contains(Audio557084_PlaylistManager.PREFS_STATUS) ) {
				String statusName = config.getString(Audio557084_PlaylistManager.PREFS_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				// valueOf() throws IllegalArgumentException for a name that is not a
				// PlaylistStatus constant. Renaming or removing a constant breaks reading a status
				// stored under the old name.
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	/**
	 * @return the common prefix of this Service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return INTENT_ACTION_BASE;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio557084_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves a playlist to file storage and broadcasts an Intent to note that it was saved.
	 * Updates the current Status to SAVING, SAVED, or ERROR_SAVING as appropriate.
	 * This method will abandon the save if no filename is provided or
	 * no playlist object provided. 
	 * 
	 * @param playlist The Playlist object to be saved to a file. 
	 * @param filename The new filename to save on the file system. Must not
	 * 	be null or the empty string.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING below.
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			// SAVING is set before the loader is replaced, so onDestroy() does not mark the saving
			// loader as cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if ( this.loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Yes, code flows down to here on error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null or empty here, in which case no FILENAME extra is added.
		broadcastError(filename, null);
		return;
	}

	/**
	 * Updates both the in-memory status and the serialized status to the value
	 * of the given PlaylistStatus. 
	 * @param status the current Status value of the process. Must not be null.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The stored copy lets other components read the status through readStatus() without
		// access to this instance.
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * A routine that creates a local Intent that fires a BROADCAST_ACTION_PLAYLIST_SAVED
	 * message with the specified filename as the INTENT_EXTRA_FILENAME extra. 
	 * @param filename The filename the playlist was saved to. 
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(loadedIntent);
	}

	/**
	 * Stores a status value in this Service's SharedPreferences. 
	 * 
	 * @param key The key of the value being saved. 
	 * @param value The status to store. Must not be null.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences config = getSharedPreferences
									(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ( config != null ) {
			SharedPreferences.Editor configUpdateEditor = config.edit();
			if ( configUpdateEditor != null ) {
				configUpdateEditor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus() call made right after
				// setStatus() returns sees the new value.
				configUpdateEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status with the error. Callers must call setStatus() first so the extra
	 * names the failure. A null filename or playlistId is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ACTION_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if ( filename != null ) {
			loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(loadedIntent);
	}

	/**
	 * Gets a reference to the most recently loaded or expanded playlist. 
	 * @return A reference to the playlist, which may be null 
	 * 	if none was loaded. 
	 */
	static Playlist getLoadedPlaylist() {
		return Audio557084_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Checks whether the stored status says a playlist is being expanded.
	 * 
	 * @param context The context whose stored status is read
	 * @return Whether the most recently stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the stored status says a playlist is being loaded or expanded.
	 * 
	 * @param context The context whose stored status is read
	 * @return Whether the most recently stored status is LOADING or EXPANDING. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the stored status says a playlist is being saved or expanded.
	 * 
	 * @param context The context whose stored status is read
	 * @return Whether the most recently stored status is SAVING or EXPANDING. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels an unfinished load unless a playlist is being saved, and
	 * cancels an unfinished expansion. 
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, which is left alone so a save in
		// progress is not marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
			}
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		// Cancellation happens before super.onDestroy() shuts down the worker.
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions, with their arguments
	 * given as Extras. CANCEL is handled in onStartCommand().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( INTENT_ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// If the extra is absent, the default max age is 86400000 ms, which is 24 hours.
				// newLoadIntent() passes 0 to accept any age.
				long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);				

				// A missing or empty filename is reported as ERROR_LOADING without trying to open
				// anything.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);				
				// Cancellation wins over the result, so a playlist that did load is discarded if a
				// CANCEL arrived meanwhile.
				if ( cancelled
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ( loadedPlaylist != null ) {
					// Publish the just-loaded playlist and let receivers know. 
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers calling
					// getLoadedPlaylist() see this playlist.
					Audio557084_PlaylistManager.loadedPlaylist = loadedPlaylist;
					loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {
					// Not loaded; let receivers know.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if load()
					// was cancelled or failed without an exception.
					notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if ( INTENT_ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist temporaryPlaylist = null;
				
				// Expand the most recently loaded playlist, as per the Intent's extras.
				Playlist loadedPlaylist = Audio557084_PlaylistManager.loadedPlaylist;
				if ( loadedPlaylist != null ) {
					String playlistId = loadedPlaylist.id;
					// A missing resource ID extra reads as 0, which getStringArray() rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					boolean shouldSave = !"".equals(savePlaylistName)
						&& intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if ( loadedPlaylist != null ) {
						Resources preferredResources = getResources();
						if ( preferredResources != null ) {
							Playlist.PlaylistExpander.setContext(this);
							this.expander = 
								new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if ( expander != null ) {
								String[] filenames = preferredResources.getStringArray(filesResId);
								String[] titles = preferredResources.getStringArray(titlesResId);
								String[] descriptions = preferredResources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = preferredResources.getStringArray(trackTypesResId);
								
								// The expander is built from only the id and name, so the rest of
								// the playlist's metadata is copied across by hand.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								// Expand the playlist; the result is null if expansion fails. 
								temporaryPlaylist = expander.expand
									(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// The expansion was cancelled
					if ( this.expander != null && this.expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if ( temporaryPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field is
						// replaced by it just below.
						AudioService.onPlaylistExpanded(temporaryPlaylist);
	
						// Publish the expanded playlist and let receivers know.
						if ( temporaryPlaylist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED read
							// the expanded playlist.
							Audio557084_PlaylistManager.loadedPlaylist = temporaryPlaylist;
							loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, temporaryPlaylist.id); 
							broadcaster.sendBroadcast(loadedIntent);
						}
						
						if ( shouldSave ) {
							// The EXPANDED broadcast goes out first. The status then moves on to
							// SAVING and SAVED, or to ERROR_SAVING.
							savePlaylist(temporaryPlaylist, savePlaylistName);
						}
					} else {
						// Expansion produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id exists yet, so the error carries neither a filename nor an
					// id.
					broadcastError(null, null);
					return;
				}
			} else if ( INTENT_ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, which is either the loaded playlist or
				// the expanded one.
				Playlist loadedPlaylist = Audio557084_PlaylistManager.loadedPlaylist;
				String expandedPlaylistName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, expandedPlaylistName);
			} else if ( INTENT_ACTION_CANCEL.equals(action) ) {
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles the CANCEL action immediately, before queued Intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread as each Intent arrives, so CANCEL takes effect
		// while an earlier Intent is still being handled. The CANCEL Intent is still queued, and
		// onHandleIntent() ignores it.
		if ( intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction()) ) {
			// Never reset on this instance, so any later LOAD or EXPAND it handles reports itself
			// as cancelled.
			cancelled = true;
			// Cancel any loading or expansion in progress.  
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// stopSelf() without a start ID stops the service even while other start requests are
			// pending.
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
}
