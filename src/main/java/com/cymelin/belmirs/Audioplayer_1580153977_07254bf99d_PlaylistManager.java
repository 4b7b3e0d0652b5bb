/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, and outcomes go out as local broadcasts. Loading reads the file through
 * PlaylistFile and rejects it when its timestamp falls outside the allowed age. Expanding builds a
 * larger playlist from four string-array resources with PlaylistExpander and can chain into a
 * save. The static current playlist links the actions: load and expand set it, while expand and
 * save read it and fail when it is null. Cancel requests skip the queue in onStartCommand and set
 * flags the worker checks.
 */
package com.cymelin.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580153977_07254bf99d_PlaylistManager extends IntentService {
	
	private static final String PKG_PREFIX = "com.cymelin.belmirs.Audioplayer_1580153977_07254bf99d.";
	
	/**
	 * Shared-preferences file that holds the persisted status under the key "STATUS"; readStatus
	 * reads it back from any component without binding to the service.
	 */
	private static final String PREFS_NAME = PKG_PREFIX + "PlaylistManager";
	
	static final String ACTION_LOAD = PKG_PREFIX + "PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = PKG_PREFIX + "PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = PKG_PREFIX + "PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = PKG_PREFIX + "PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = PKG_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PKG_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PKG_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PKG_PREFIX + "PlaylistManager.broadcast.ERROR"; 
	
	/**
	 * Extra keys do not use PKG_PREFIX, so getPrefix matches only the action and broadcast names.
	 */
	static final String EXTRA_FILES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.cymelin.belmirs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns the age check off; createLoadIntent sends 0.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.cymelin.belmirs.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * sendErrorBroadcast also reports it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never reset on this instance, so after one cancel every later
	 * expand on the same instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1580153977_07254bf99d_PlaylistManager() {
		super("Audioplayer_1580153977_07254bf99d_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, 
				Audioplayer_1580153977_07254bf99d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file is read. NOT_FOUND, ERROR_LOADING and STALE are set here; when
	 * the loader reports failed or cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null)
			return pl;
		PlaylistStatus newStatus;
		// The do/while(false) lets each failure break to the single exit; the catch blocks fall
		// through to setStatus with NOT_FOUND or ERROR_LOADING.
		do {
			try {
				// The clock is read before load, so the time spent loading does not add to the
				// age.
				final long currTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed() || loader.isCancelled()) {
					break;
				}
				// A file dated in the future or older than the allowed age counts as stale
				final long ageMillisecs = currTimeMillisecs - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
				// exceeds max, so the status becomes STALE and null is returned.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					break;
				}
				pl = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		} while (false);
		return pl;
	}
	
	/**
	 * Falls back to UNKNOWN when no key is stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return playlistStatus;
		final String key = "STATUS";
		if (!prefs.contains(key))
			return playlistStatus;
		playlistStatus = PlaylistStatus.valueOf(
				prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	
	public static String getPrefix() {
		return PKG_PREFIX + "PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast. The new PlaylistFile is stored in loader, so onDestroy and cancel can reach it.
	 */
	private void savePlaylist(final Playlist pl, String filename) {
		PlaylistStatus newStatus;
		do {
			if (pl == null || filename == null || "".equals(filename))
				break;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			break;
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * commit writes the preferences synchronously, so readStatus elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void sendPlaylistSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error reason is the current status, so callers must call setStatus before sending
		// this broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so nothing may send before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, while a running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra given, the maximum age defaults to 86400000 ms, which is one day.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel takes precedence even when the playlist was read, and the result is
				// then not broadcast as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, ERROR_LOADING or STALE from loadPlaylist, or
					// still LOADING when the loader reported failure.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			boolean executeSavePlaylist = false;
			String filename = null;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each array ID falls back to 0, which is not a valid resource ID, so all four
				// must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test because "".equals(null) is false, but
				// savePlaylist then rejects it as ERROR_SAVING.
				executeSavePlaylist = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (!cancelled) {
					if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				} else {
					// A cancel that arrived before expansion returns at once, skipping both the
					// expanded broadcast and the save.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
			}
			// No current playlist leaves expandedPlaylist null, which ends in ERROR_EXPANDING with
			// a null playlist id. An expander cancelled mid-expansion ends in CANCELLED_EXPANDING
			// instead.
			if (playlist == null || expander == null || !expander.isCancelled()) {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes the expanded version.
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (executeSavePlaylist)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the running loader
		// or expander without waiting behind queued work. The cancel intent is still passed to
		// super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
