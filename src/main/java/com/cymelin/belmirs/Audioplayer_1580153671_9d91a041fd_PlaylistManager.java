/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * intents one at a time. Each step records a PlaylistStatus in SharedPreferences, so the static
 * readStatus, isLoading, isBusy and isExpanding helpers can query progress from other components.
 * A load reads a file through PlaylistFile and accepts it only within a maximum age. An expand
 * builds a new playlist from the static currentPlaylist plus four resource string arrays through
 * PlaylistExpander, and a save writes currentPlaylist to a file. Outcomes go out as local
 * broadcasts, and the load and expand broadcast helpers replace currentPlaylist. Cancel intents
 * are caught in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * or expander; onHandleIntent checks these after the work returns.
 */
package com.cymelin.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cymelin.belmirs.Playlist.PlaylistExpander;
import com.cymelin.belmirs.Playlist.PlaylistFile;
import com.cymelin.belmirs.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580153671_9d91a041fd_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; expand and save read it, while the
	 * broadcast helpers and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds whichever PlaylistFile is active, for a load or a save. It is volatile because
	 * onStartCommand and onDestroy touch it from a thread other than the one running
	 * onHandleIntent.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; updateStatus keeps it equal to the stored preference, and
	 * error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;

	public Audioplayer_1580153671_9d91a041fd_PlaylistManager() {
		super("Audioplayer_1580153671_9d91a041fd_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which loadPlaylist treats as accepting any file age, so this load skips
	 * the one-day default used by onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580153671_9d91a041fd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a missing file, an IOException, a stale file, or a cancelled or failed load.
	 * Those last two leave the status as LOADING, and onHandleIntent decides what to broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		try {
			loader = new PlaylistFile();
			if (loader != null) {
				// Taken before load(), so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the file is accepted. A timestamp later than now gives a negative
					// age and is rejected as STALE.
					long age = now - loader.timestamp;
					boolean acceptable = maxAge <= 0;
					if (!acceptable) {
						acceptable = age >= 0  && age <= maxAge;					
					}
					if (acceptable) {
						playlist = loader.readPlaylist(this);
						// FRESH is stored before AudioService is notified. The load broadcast
						// comes later, from onHandleIntent.
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Static, so any component with a context can ask; it returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cymelin.belmirs.Audioplayer_1580153671_9d91a041fd.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.cymelin.belmirs.Audioplayer_1580153671_9d91a041fd.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.cymelin.belmirs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.cymelin.belmirs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* resource ids of the string arrays used to expand a playlist: */
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	/**
	 * onHandleIntent honours this only when the filename extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* action name prefix for broadcasts: */
	private static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	
	/**
	 * Broadcast actions, sent through LocalBroadcastManager and so visible only inside this app
	 * process.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, and onCreate runs before any intent is handled.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * onDestroy() may be invoked from a different thread than the one running
	 * onHandleIntent(). Beware of race conditions.
	 */
	@Override
	public void onDestroy() {
		// While saving, a write in progress is not cancelled on destroy, so the file is not cut
		// short. The expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && ((loader.isReading() || loader.isWriting()))) {
				loader.state = FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.cymelin.belmirs.Audioplayer_1580153671_9d91a041fd.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is persisted before
				// updateStatus returns.
				editor.commit();
			}
		}
	}
	
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect even while
		// onHandleIntent is busy with earlier work. The cancel intent still reaches super and is
		// queued, but onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * onDestroy() may be invoked from a different thread than the one running
	 * onHandleIntent(). Beware of race conditions.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes through LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and no file is
				// touched.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. Any one of the
					// three sources, including an expander left from an earlier expand, turns the
					// result into CANCELLED_LOADING, even when a playlist was read.
					boolean loaderCancelled = loader != null && loader.isCancelled();
					boolean expanderCancelled = expander != null && expander.isCancelled();
					if (cancelled || loaderCancelled || expanderCancelled) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// Covers a stale file, a missing file, an IO error and a failed read; the
						// broadcast carries the status so receivers can tell which.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String[] files = null, displayTitles = null, descriptions = null, trackTypes = null;
				Playlist playlist = null;
				// Expansion needs a current playlist. Without one, the branch at the end reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist source = getCurrentPlaylist();
				String sourceId = null;
				if (source != null) {
					sourceId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving is still attempted and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion started stops here, before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					}
					else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new PlaylistExpander(source.id, source.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								displayTitles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descrsResId);
								trackTypes = res.getStringArray(typesResId);
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.genre = source.genre;
								playlist = expander.expand(files, displayTitles, descriptions, trackTypes).build();
							}
						}
					}					
					// A null expander means the expander was never built, so playlist is still
					// null and the outcome is ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. currentPlaylist becomes it
							// only in the broadcast that follows.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								// The save runs on the same worker thread, so the status moves
								// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}					
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If there is none, savePlaylist reports ERROR_SAVING
				// with the filename.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Rejects a null playlist or an empty name before touching the file. An IOException from
	 * save() becomes ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean nameEmpty = filename == null || "".equals(filename);
		if (playlist == null || nameEmpty) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else if (playlist != null) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader, so a later cancel or onDestroy check sees the writer.
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);			
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers can read the new playlist
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);			
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The filename and id extras are added only when non-null, so receivers must check for them.
	 * The status extra is always present.
	 */
	private void broadcastError(final String name, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (name != null) {
			intent.putExtra(EXTRA_FILENAME, name);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

}
