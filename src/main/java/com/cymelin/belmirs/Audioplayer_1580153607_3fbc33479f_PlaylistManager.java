/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling one LOAD,
 * EXPAND or SAVE intent at a time in onHandleIntent. Each step records a PlaylistStatus both in
 * mStatus and in a private SharedPreferences file, so the static readStatus and is... helpers can
 * query progress from any Context. A successful load or expand stores its result in the static
 * mCurrentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first.
 * Results go out as local broadcasts named with INTENT_PREFIX. CANCEL is acted on in
 * onStartCommand, on the main thread, where it flags and cancels the running file or expander and
 * stops the service.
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

public class Audioplayer_1580153607_3fbc33479f_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names use this prefix, but extra keys use EXTRA_PREFIX, so receivers
     * reading extras must use the extra keys, not the action prefix.
     */
    private static final String INTENT_PREFIX = "com.cymelin.belmirs.Audioplayer_1580153607_3fbc33479f.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.cymelin.belmirs.PlaylistManager";
    private static final String PREFERENCES_FILENAME = "com.cymelin.belmirs.Audioplayer_1580153607_3fbc33479f.PlaylistManager";
    /**
     * Static, so the playlist outlives a single service instance; IntentService stops itself once
     * its queue drains, and later EXPAND and SAVE intents still find it here.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile mPlaylistFile;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
     * reports as cancelled.
     */
    private volatile boolean mCancelled;
    private LocalBroadcastManager mBroadcastManager;

    public Audioplayer_1580153607_3fbc33479f_PlaylistManager() {
        super("Audioplayer_1580153607_3fbc33479f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_PREFIX + ".action.LOAD", null, context, Audioplayer_1580153607_3fbc33479f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable; only FRESH,
     * STALE and the two exception cases set a status here, otherwise the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus lastStatus = null;           
        
        // read playlist file
        mPlaylistFile = new Playlist.PlaylistFile();
        if (mPlaylistFile != null) {
            try {
                // Taken before load so the age is measured from when the read started.
                final long now = System.currentTimeMillis();

				mPlaylistFile.load(this, playlistFilename);
				if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {
					final long playlistAge = now - mPlaylistFile.timestamp;
					// Example: max age 86,400,000 (24 h) and a timestamp 25 h old gives age
					// 90,000,000, which is over the limit, so STALE and null; a future timestamp
					// gives a negative age and is also stale unless max age is 0 or less.
					if (maxPlaylistAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillis)) {
						playlist = mPlaylistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
            } catch (FileNotFoundException e) {
                lastStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                lastStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception branches only record a status, so one setStatus call after the try
            // covers them.
            if (lastStatus != null) {
                setStatus(lastStatus);
            }
        }              
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Includes the trailing dot so callers can append names such as "broadcast.PLAYLIST_LOADED" to
     * match the broadcasts sent here.
     */
    public static String getActionPrefix() {
        return INTENT_PREFIX + ".";
    }
    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580153607_3fbc33479f_PlaylistManager.mCurrentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistFile = new Playlist.PlaylistFile(playlist);
            if (mPlaylistFile == null) {
                return;
            }
            try {
                mPlaylistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the status both in memory and to preferences; commit writes synchronously, so a
     * readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current mStatus name, so callers set the status first; filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(INTENT_PREFIX + ".broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1580153607_3fbc33479f_PlaylistManager.mCurrentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a running service instance and
     * show the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is handled,
        // so it is set by then.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outside a save, a file still reading or writing is marked cancelled; while SAVING, the
        // write is left to finish. A pending or running expander is cancelled either way.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistFile != null) {
            if (mPlaylistFile.isReading()
                    || mPlaylistFile.isWriting()) {
                mPlaylistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (mPlaylistExpander != null) {
            if (mPlaylistExpander.isPending()
                    || mPlaylistExpander.isRunning()) {
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {   
        if (intent != null) {
            final String action = intent.getAction();

            // load playlist from file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms) only when the extra is
                // absent; createLoadIntent always sends 0.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l); // defaults to 24 hours

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    // attempt to load playlist
                    final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);

                    // notify listeners if loading was cancelled
                    if (mCancelled 
                            || (mPlaylistFile != null && mPlaylistFile.isCancelled())
                            || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, mStatus.name());
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        mBroadcastManager.sendBroadcast(i);
                    } else {
                    // send broadcast
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // mCurrentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist.
                            mCurrentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, playlistFilename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            // expand playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND builds from mCurrentPlaylist; with none, it falls through to
                // ERROR_EXPANDING with neither filename nor ID.
                final Playlist oldPlaylist = mCurrentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // All four resource extras must be supplied: the default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int stringArrayFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int stringArrayTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int stringArrayDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int stringArrayTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string check;
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // notify listeners if expanding was cancelled
                    if (mCancelled) {
                        // The early return skips expanding, but the cancelled status and error
                        // broadcast are still sent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            mPlaylistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (mPlaylistExpander != null) {
                                final String[] files = res.getStringArray(stringArrayFilesResID);
                                final String[] titles = res.getStringArray(stringArrayTitlesResID);
                                final String[] descriptions = res.getStringArray(stringArrayDescriptionsResID);
                                final String[] trackTypes = res.getStringArray(stringArrayTrackTypesResID);                                

                                // The old playlist's metadata, attributes, options and extras are
                                // set on the expander before building, so the expanded playlist
                                // keeps them.
                                mPlaylistExpander.metadata = oldPlaylist.metadata;
                                mPlaylistExpander.attributes = oldPlaylist.attributes;
                                mPlaylistExpander.options = oldPlaylist.options;
                                mPlaylistExpander.extras = oldPlaylist.extras;
                                playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // onStartCommand or onDestroy may cancel the expander from the main thread
                    // while expand runs, so its state is checked after building.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        // cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {                
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);                           
                            // AudioService is told, and mCurrentPlaylist is replaced, before the
                            // broadcast goes out, so receivers that call getCurrentPlaylist get
                            // the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            // send broadcast
                            final Intent i = new Intent();
                            i.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(i);                             
                            // The save runs after the EXPANDED broadcast, so the stored status
                            // moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it turns to
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = mCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // currently does nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistFile != null) {
                    mPlaylistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any file or expander still
                // running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These are compile-time constants built from the prefixes, so declaring them after the code
     * that uses them is fine.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";
}
