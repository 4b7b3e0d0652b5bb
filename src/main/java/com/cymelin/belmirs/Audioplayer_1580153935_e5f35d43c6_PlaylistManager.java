/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. A load reads a playlist file and
 * checks its age. An expand builds a new playlist from the current one plus four string-array
 * resources. A save writes the current or just-expanded playlist to a file. The static
 * currentPlaylist holds the shared result: the load and expand broadcasts set it, and the expand
 * and save actions read it. Each status change goes to a volatile field and to shared preferences,
 * so the static getStatus helpers can read it from any context. Cancel requests are acted on in
 * onStartCommand on the main thread, through the volatile loader, expander and cancelled fields,
 * while the worker may still be busy.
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

public class Audioplayer_1580153935_e5f35d43c6_PlaylistManager
		extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces these in loadPlaylist, savePlaylist and
	 * expandPlaylist, while onStartCommand and onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and checked by the worker before and after
	 * loading and expanding; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last setStatus value; broadcasts copy its name into EXTRA_STATUS, so
	 * setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared with other classes through the static accessors; the EXPAND and SAVE actions both
	 * work on whatever playlist it holds when they run.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_LOAD_PLAYLIST =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PENDING_PLAYLIST_ACTION =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME =
			"com.cymelin.belmirs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.cymelin.belmirs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Audioplayer_1580153935_e5f35d43c6_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audioplayer_1580153935_e5f35d43c6_PlaylistManager");

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1580153935_e5f35d43c6_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loadPlaylist returns, so a cancel that arrives during the read
				// still drops the result instead of broadcasting it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still passes here;
					// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told before the broadcast; broadcastExpanded is also what
						// replaces currentPlaylist with the expanded copy.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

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

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL_PENDING_PLAYLIST_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
				;
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader in use for a save is left alone so the write can finish; a load in progress is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued for the worker, so a cancel takes effect
	 * while an earlier request is still being handled. The cancel intent itself is still queued
	 * and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL_PENDING_PLAYLIST_ACTION.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service runs onDestroy, which cancels any expander still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load succeeds and is fresh; otherwise it returns null and
	 * the reason is left in status. Example: maxAge 1000, now 5000 and file timestamp 3000 give
	 * age 2000, so STALE. A timestamp later than now gives a negative age, also STALE. `now` is
	 * taken before reading, so a slow read does not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			PlaylistStatus newStatus;

			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load throws nothing, so status stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Each resource id must name a string-array resource; getStringArray throws
	 * Resources.NotFoundException for an id that does not exist. The result is a new playlist
	 * built by the expander, with description, image URL, author and base URL copied from the
	 * source.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
									int descriptionsResId, int trackTypesResId) {

		Resources res = getResources();
		if (res == null) {
			return null;
		}

		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (expander != null) {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);

			expander.description = playlist.description;
			expander.imageUrl = playlist.imageUrl;
			expander.author = playlist.author;
			expander.baseUrl = playlist.baseUrl;

			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Null playlist or null/empty filename ends in ERROR_SAVING and an error broadcast, with
	 * nothing written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy sees this saving loader and, while status is
		// SAVING, does not cancel it.
		loader = new Playlist.PlaylistFile(playlist);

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
	}

	/**
	 * Reads the status last written by setStatus from shared preferences, so it works without a
	 * running service; a missing key gives UNKNOWN. Enum.valueOf throws IllegalArgumentException
	 * on a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusVar, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences("com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(statusVar, status.name());
				// commit writes synchronously, so a getStatus call right after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra always carries the
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {

		if (playlist == null) {
			return;
		}

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced before sending; LocalBroadcastManager delivers
		// asynchronously, so receivers see the new playlist when they read it.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {

		if (expandedPlaylist == null) {
			return;
		}

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getPrefix() {
		// Same text as the preferences name plus a dot; the ACTION_ strings start with it, while
		// the EXTRA_ strings use a different prefix.
		return "com.cymelin.belmirs.Audioplayer_1580153935_e5f35d43c6.PlaylistManager.";
	}
}
