/*
 * An IntentService that loads, expands and saves playlists on its single worker thread. It records
 * each step as a status in private SharedPreferences, so other components can query progress
 * through the static readStatus helpers without binding. It reports results through
 * LocalBroadcastManager. onStartCommand handles cancel intents on the main thread, setting flags
 * that onHandleIntent checks after each long step. The loaded or expanded playlist is kept in a
 * static field that expand and save read, so both depend on an earlier successful load or a
 * setCurrentPlaylist call.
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

/**
 * This active service is responsible for loading the playlist from a file. It
 * does so in a separate thread so the time needed to load the stream does not
 * block the UI.
 * 
 * 
 */
public class Audioplayer_1580153885_624f93c1b8_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.cymelin.belmirs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.cymelin.belmirs.PlaylistManager.extra.STATUS";
	
	// Preferences
	private static final String PREFS_NAME = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager";
	/**
	 * Key under which setStatus persists the current status name in the PREFS_NAME preferences.
	 */
	private static final String PF_LOADING_STATUS = "STATUS";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.cymelin.belmirs.Audioplayer_1580153885_624f93c1b8.PlaylistManager.broadcast.ERROR";

	// Defaults
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set; its name is sent as the STATUS extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can mark an in-progress load
	 * as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared by later expand and
	 * save intents.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent that will load a playlist from a file.
	 * 
	 * @param context
	 * @param filename
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1580153885_624f93c1b8_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a file built by this
		// intent is accepted whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_1580153885_624f93c1b8_PlaylistManager() {
		super("Audioplayer_1580153885_624f93c1b8_PlaylistManager");

	}

	/**
	 * Load the playlist from a file
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// The store is published to the field before loading starts, so a cancel that arrives
		// during load can reach it.
		if ((playlistStore = new Playlist.PlaylistFile()) != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// began and not from when reading finished.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// A cancelled or failed store returns null with no new status, leaving the LOADING
				// status set by onHandleIntent.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					long age = now - playlistStore.timestamp;

					// Example: with maxAge 86,400,000 and a timestamp two hours old, age is
					// 7,200,000 and the file is accepted. A future timestamp gives a negative age
					// and counts as STALE unless maxAge is 0 or less.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {

						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {

						setStatus(PlaylistStatus.STALE);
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
	 * Reads the persisted status, so it works while the service is not running. A missing key
	 * gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not an enum
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PF_LOADING_STATUS)) {

			result = PlaylistStatus.valueOf(settings.getString(PF_LOADING_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename. Success sets SAVED and
	 * broadcasts, then returns early. Invalid input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {

		try {
			if (p != null && filename != null && !("".equals(filename))) {

				setStatus(PlaylistStatus.SAVING);

				playlistStore = new Playlist.PlaylistFile(p);
				if (playlistStore == null) {
					return;
				}
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Every status change goes through here, keeping the field and the persisted value in step.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		persistStatus(PF_LOADING_STATUS, status);
	}

	/**
	 * The three checks below read the persisted status, not the field, so callers outside the
	 * service see the worker thread's progress.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 * During onHandleIntent this blocks only the worker thread.
	 */
	private void persistStatus(String key, PlaylistStatus loadingStatus) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, loadingStatus.name());

				editor.commit();
			}
		}

	}

	/**
	 * The current status name tells receivers which failure happened. The filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcast helpers use this manager, so they rely on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Shut down the loaders if still running
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time on the worker thread, in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to DEFAULT_MAX_AGE (one day) only when the intent has no max-age extra.
			// createLoadIntent always supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;
			}

			Playlist result = loadPlaylist(filename, maxAge);

			// Cancellation is checked whatever the load returned, so a cancelled load is reported
			// as CANCELLED_LOADING through the error broadcast instead of as not loaded.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				if (result != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(result);
					
					i.putExtra(EXTRA_FILENAME, filename);

					i.putExtra(EXTRA_PLAYLIST_ID, result.id);

					broadcastManager.sendBroadcast(i);

				}
			} else {
				// A null result covers NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
				// or LOADING if the store failed without an exception. The STATUS extra carries
				// which one.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expanded = null;

			Playlist orig = getCurrentPlaylist();

			// No playlist to expand was found, show an error

			if (orig == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}
			String playlistId = orig.id;
			// The four resource ids must be supplied. A missing extra yields 0, which
			// getStringArray cannot resolve to an array.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename disables saving. A null filename does not, because "".equals(null)
			// is false, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, orig.id);
				return;
			} else {

				// Expand the static playlist, so that we can then generate a single
				// fresh playlist

				Resources res = getResources();
				if (res != null && orig != null) {

					expander = new Playlist.PlaylistExpander(orig.id, orig.title);
					if (expander != null) {

						String[] staticFiles = res.getStringArray(filesResId);
						String[] staticTitles = res.getStringArray(titlesResId);
						String[] staticDescriptions = res.getStringArray(descriptionsResId);
						String[] staticTrackTypes = res.getStringArray(trackTypesResId);
						// The expander gets the original playlist's folder, url, owner and tracks
						// before the static resource arrays are merged in.
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.folder = orig.folder;
						currentExpander.url = orig.url;
						currentExpander.owner = orig.owner;
						currentExpander.tracks = orig.tracks;

						expanded = currentExpander.expand(staticFiles, staticTitles, staticDescriptions, staticTrackTypes)
								.build();

					}
				}
			}
			// A cancel made during expansion overrides any result, so a finished but cancelled
			// expansion is not published.
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {

				// Order: status EXPANDED, AudioService notified, current playlist replaced,
				// broadcast sent, then an optional save that sets its own SAVING, SAVED or
				// ERROR_SAVING status.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expanded);
						
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(i);

				}
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded. If there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist p = getCurrentPlaylist();
			savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Just in case we need to cancel we've done so before the intent is
		// actually processed
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is handled here because onHandleIntent runs intents in order, so a queued
			// cancel would run only after the work it should stop. The intent is still passed to
			// super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
