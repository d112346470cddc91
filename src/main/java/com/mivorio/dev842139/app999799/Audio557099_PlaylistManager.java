/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static readStatus and is… helpers
 * can report progress to other components. A loaded or expanded playlist is published through the
 * static sharedPlaylist field, which later expand and save intents read, so a load or
 * setSharedPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the live loader or expander that the worker checks after
 * each step.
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

public class Audio557099_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the latest status, under KEY_STATUS.
	 */
	private final static String PREFS_NAME =
		"com.mivorio.dev842139.app999799.Audio557099.PlaylistManager";

	private final static String PREFIX = "com.mivorio.dev842139.app999799.Audio557099.PlaylistManager.";
	// Intent extras use a prefix without the audio component name.
	private final static String EXTRA_PREFIX = "com.mivorio.dev842139.app999799.PlaylistManager.";
	private final static String KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";

	public final static String ACTION_SAVE = PREFIX + "action.SAVE";

	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private final static String KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String KEY_RESULT = EXTRA_PREFIX + "extra.STATUS";
	private final static String KEY_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	private final static String KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private final static String KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private final static String KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; expand and save take their input from it.
	 */
	private static Playlist sharedPlaylist;

	public Audio557099_PlaylistManager() {
		super("Audio557099_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio557099_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		intent.putExtra(KEY_MAX_PLAYLIST_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * The time is taken before loading. With maxAge 86,400,000 and a file stamped 100,000,000 ms
	 * earlier, age exceeds maxAge, so the result is STALE and null. A negative age from a future
	 * timestamp is also stale. A cancelled or failed load without an exception returns null and
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(
				prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setSharedPlaylist(final Playlist sharedPlaylist) {
		Audio557099_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
	 * early so the error path is skipped.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preferences are kept in step, so readStatus in another component sees the
	 * same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next broadcast
				// is sent.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes out as the result, which lets receivers tell cancellation from
	 * failure. Filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_RESULT, status.name());
		if(filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this, and the framework runs onCreate before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so it is left alone while the status is SAVING; only an
		// unfinished load is marked cancelled.
		if(this.status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				final long maxAge =
						intent.getLongExtra(KEY_MAX_PLAYLIST_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS); // Default to one day

				final Playlist playlist;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel wins even over a successful load, and the
				// playlist is then not published.
				if(cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The result extra carries why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					final Intent bcintent = new Intent();
					bcintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcintent.addCategory(Intent.CATEGORY_DEFAULT);
					bcintent.putExtra(KEY_RESULT, this.status.name());
					bcintent.putExtra(KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(bcintent);
				} else {
					// Broadcast a loaded message.
					if(playlist != null) {
						final Intent bcintent = new Intent();
						bcintent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can fetch it with
						// getSharedPlaylist.
						sharedPlaylist = playlist;
						bcintent.putExtra(KEY_FILENAME, filename);
						bcintent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcintent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Reads the static field once so the whole expansion works on one playlist.
				final Playlist playlist = sharedPlaylist;
				if(playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource id extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(KEY_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(KEY_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(KEY_FILENAME);
					// A null filename still gives true here, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING,
							false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander's static context is set before it is built.
							Playlist.PlaylistExpander.setContext(this);
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if(expander != null) {
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(
									descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any result expand produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast an expand message.
							if(expandedPlaylist != null) {
								final Intent bcintent = new Intent();
								bcintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast and before the optional save.
								sharedPlaylist = expandedPlaylist;
								bcintent.putExtra(KEY_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(bcintent);
							}
							// The save runs in the same intent, so status moves EXPANDED to SAVING
							// to SAVED or ERROR_SAVING, and a second broadcast follows.
							if(savePlaylistAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Without a shared playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(KEY_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancel being handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander that is still busy on the worker. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, where it has no effect.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
