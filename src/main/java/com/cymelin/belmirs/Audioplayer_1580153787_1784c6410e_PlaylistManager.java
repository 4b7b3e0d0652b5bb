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
 * <p/>
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1580153787_1784c6410e_PlaylistManager extends IntentService {
    /**
     * Action names start with ACTION_PREFIX, but extra keys (EXTRA) use only PACKAGE_NAME, so
     * extra keys do not start with getActionPrefix().
     */
    private static final String PACKAGE_NAME = "com.cymelin.belmirs.";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "Audioplayer_1580153787_1784c6410e" + ".";
    private static final String ACTION = ACTION_PREFIX + "PlaylistManager.action";
    private static final String LOAD = ACTION + ".LOAD";
    private static final String ACTION_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast";
    private static final String EXTRA = PACKAGE_NAME + "PlaylistManager.extra";
    private static final String PLAYLIST_FILENAME = EXTRA + ".FILENAME";
    private static final String EXPAND = ACTION + ".EXPAND";
    private static final String FILES_RES_ID = EXTRA + ".FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
    private static final String SAVE = ACTION + ".SAVE";
    private static final String PREFS = PACKAGE_NAME + "Audioplayer_1580153787_1784c6410e" + '.' + "PlaylistManager";
    private static final String PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the int product does not overflow
     * before it is widened to long.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
    private static final String PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String CANCEL = ACTION + ".CANCEL";
    private static final String STATUS = EXTRA + ".STATUS";
    private static final String ERROR = ACTION_BROADCAST + ".ERROR";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so the current playlist outlives this service instance after stopSelf()/onDestroy().
     * It is read and replaced through getCurrentPlaylist()/setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    //------------------------------------------------------------------------
    // Instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Only set to true here; a new service instance starts with false.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by every load and save. The main thread reads it to cancel work that the worker
     * thread is doing.
     */
    private volatile Playlist.PlaylistFile pf;
    /**
     * Created by EXPAND and kept after it finishes, so later LOAD checks of pe.isCancelled() see
     * the last expander.
     */
    private volatile Playlist.PlaylistExpander pe;
    private LocalBroadcastManager broadcastManager;

    //========================================================================
    // IntentService overrides

    /**
     * Constructor.
     * <p/>
     * The superclass's constructor, {@link android.app.IntentService#IntentService(String)},
     * is called with the classname of {@code this}, which serves as the
     * logical name of the worker thread.
     */
    public Audioplayer_1580153787_1784c6410e_PlaylistManager() {

        super(Audioplayer_1580153787_1784c6410e_PlaylistManager.class.getSimpleName());

    }

    @Override

    public void onCreate() {

        super.onCreate();

        // Get the broadcast loudspeaker.

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    //========================================================================

    @Override

    public int onStartCommand(final Intent pIntent,
                              int pFlags, int pStartId) {

        if (pIntent != null) {

            final String action = pIntent.getAction();

            // CANCEL is acted on here, on the main thread, because onHandleIntent jobs run one at
            // a time and a CANCEL queued there would wait behind the job it is meant to stop.
            if (CANCEL.equals(action)) {

                cancelRequested = true;

                if (pf != null) {

                    pf.state = Playlist.PlaylistFile.FileState.CANCELLED;

                }

                if (pe != null) {

                    pe.cancel();

                }

                // Tell the service to terminate.
                // This removes any pending tasks.
                // Causes onDestroy() to be called.

                stopSelf();

            }

        }

        // CANCEL is still passed on and queued; onHandleIntent has no branch for it, so it does
        // nothing there.
        return super.onStartCommand(pIntent, pFlags, pStartId);

    }

//========================================================================

    @Override

    public void onDestroy() {

        // Don't cancel the playlist file while it's being saved.

        if (status != PlaylistStatus.SAVING) {

            // Only a file that is still being read or written is flagged cancelled.
            if (pf != null && (pf.isReading() || pf.isWriting())) {

                pf.state = Playlist.PlaylistFile.FileState.CANCELLED;

            }

        }

        if (pe != null && (pe.isRunning() || pe.isPending())) {

            pe.cancel();

        }

        super.onDestroy();

    }

    /**
     * Handles an incoming {@link android.content.Intent}
     * on the worker thread.
     *
     * @param pIntent The incoming {@link android.content.Intent} object,
     *                which contains the desired action and data.
     */

    @Override

    protected void onHandleIntent(Intent pIntent) {

        // Null intents are ignored.
        if (pIntent != null) {

            // Get the action that the incoming Intent requested.

            final String action = pIntent.getAction();

            // Is this an action to load a playlist?

            if (LOAD.equals(action)) {

                // Tell the activities that a playlist is loading.

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;

                // Get the playlist's filename.

                final String filename
                        = pIntent.getStringExtra(PLAYLIST_FILENAME);

                // Get the maximum age of a playlist before it expires.

                final long maxAge = pIntent.getLongExtra(MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECS);

                // A null or empty filename is rejected before any file access.
                if (filename != null && !"".equals(filename)) {

                    // Load the specified playlist,
                    // with the specified maximum age before expiration.

                    playlist = loadPlaylist(filename, maxAge);

                } else {

                    // No playlist was requested.

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Tell the activities that a playlist failed to load.

                    broadcastError(filename, null);

                    // Abort.

                    return;

                }

                // Was the user trying to quit?

                if (cancelRequested ||

                        // Or while loading the playlist,
                        // was the playlist file cancelled?

                        (pf != null && pf.isCancelled())) {

                    // Checked after loadPlaylist returns, so a cancelled load always reports
                    // CANCELLED_LOADING, even if loadPlaylist set another status.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Tell the activities that a playlist failed to load.

                    broadcastError(filename, null);

                    return;

                }

                    // Or while loading the playlist,
                    // was the playlist expander cancelled?

                    if (pe == null || !pe.isCancelled()) {

                        // A null playlist leaves whatever status loadPlaylist set (STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the file was cancelled or
                        // failed). That status name goes into the not-loaded broadcast.
                        if (playlist != null) {

                            // Tell the activities that a playlist has been loaded.
                            // Pass the name of the file that was loaded.

                            if (playlist != null) {

                                final Intent loadedIntent = new Intent();

                                loadedIntent.setAction(PLAYLIST_LOADED);

                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist() see the new one.
                                setCurrentPlaylist(playlist);

                                loadedIntent.putExtra(PLAYLIST_FILENAME,
                                        filename);

                                loadedIntent.putExtra(PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);

                            }

                            return;

                        } else {

                            // Tell the activities that the loading fails.

                            final Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(STATUS,
                                    status.name());

                            notLoadedIntent.putExtra(PLAYLIST_FILENAME,
                                    filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);

                            // Abort.

                            return;

                        }

                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Tell the activities that loading was cancelled.

                        broadcastError(filename, null);

                        // Abort.

                        return;

                    }

            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist.

                final Playlist unexpandedPlaylist = getCurrentPlaylist();

                if (unexpandedPlaylist != null) {

                    final String playlistId = unexpandedPlaylist.id;

                    // Should the expanded playlist be saved to the specified filename?

                    boolean saveAfterExpanding;

                    // Get the "EXPAND" action's parameters.

                    final int filesResId = pIntent.getIntExtra(FILES_RES_ID, 0);

                    final int titlesResId = pIntent.getIntExtra(TITLES_RES_ID, 0);

                    final int descriptionsResId
                            = pIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId
                            = pIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    final String filename
                            = pIntent.getStringExtra(PLAYLIST_FILENAME);

                    // Only an empty filename is excluded here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && pIntent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);

                    // Start the playlist expansion process,
                    // which might take a long time.

                    Playlist playlist;

                    // Was the user trying to quit?

                    if (cancelRequested) {

                        // Cancellation before expansion starts skips building the expander. pe
                        // keeps any earlier value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Tell the activities that expanding was cancelled.

                        broadcastError(null, unexpandedPlaylist.id);

                        playlist = null;

                        // Abort.

                        return;

                    } else if (unexpandedPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // Stored in the field before expand() runs, so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            pe = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);

                            if (pe != null) {

                                final String[] files
                                        = resources.getStringArray(filesResId);

                                final String[] titles
                                        = resources.getStringArray(titlesResId);

                                final String[] descriptions
                                        = resources.getStringArray(descriptionsResId);

                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);

                                pe.description
                                        = unexpandedPlaylist.description;

                                pe.link
                                        = unexpandedPlaylist.link;

                                pe.author
                                        = unexpandedPlaylist.author;

                                pe.imageUrl = unexpandedPlaylist.imageUrl;

                                playlist = pe.expand(files, titles,
                                        descriptions, trackTypes).build();

                            } else {

                                playlist = null;

                            }

                        } else {

                            playlist = null;

                        }

                    } else {

                        playlist = null;

                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even when a playlist was built.
                    if (pe != null && pe.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Tell the activities that expanding was cancelled.

                        broadcastError(null, playlistId);

                        // Abort.

                        return;

                    }

                    if (playlist != null) {

                        // Tell the activities that the expansion succeeded.

                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Tell the activities that the current playlist has been updated.

                        if (playlist != null) {

                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction(PLAYLIST_EXPANDED);

                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast so receivers
                            // read the expanded version.
                            setCurrentPlaylist(playlist);

                            expandedIntent.putExtra(PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);

                        }

                        // Should the newly expanded playlist be saved?

                        if (saveAfterExpanding) {

                            // Runs after the expanded broadcast. Status then moves on to SAVING
                            // and SAVED or ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(playlist, filename);

                        }

                        return;

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Tell the activities that expanding failed.

                        broadcastError(null, playlistId);

                        // Abort.

                        return;

                    }

                } else {

                    // There is no current playlist to expand.

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // No filename or id is available, so the error broadcast carries only the
                    // status.
                    broadcastError(null, null);

                    return;

                }

            } else if (SAVE.equals(action)) {

                // Save the current playlist to a file.

                setStatus(PlaylistStatus.SAVING);

                final String filename
                        = pIntent.getStringExtra(PLAYLIST_FILENAME);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);

            }

        }

    }

//========================================================================
// Worker methods

    /**
     * <p/>
     * Loads the playlist file given by {@code pFilename},
     * unless it is older than {@code pMaxAgeMillisecs}.
     *
     * @param pFilename        Filename of the playlist file.
     * @param pMaxAgeMillisecs Maximum age of the playlist, in milliseconds.
     * @return Populated {@link Playlist} object, or {@code null}
     * if it could not be loaded or is stale.
     * <p/>
     */

    private Playlist loadPlaylist(
            final String pFilename, final long pMaxAgeMillisecs) {

        Playlist playlist = null;

        pf = new Playlist.PlaylistFile();

        if (pf != null) {

            try {

                // Get the time that the playlist is being loaded.

                final long loadTime = System.currentTimeMillis();

                // Open the file.

                pf.load(this, pFilename);

                // The cancelled and failed returns leave the status unchanged (still LOADING) and
                // return null.
                if (pf.isCancelled()) {

                    // Abort.

                    return playlist;

                }

                if (pf.hasFailed()) {

                    // Abort.

                    return playlist;

                }

                // Get the time difference between now
                // and when the playlist file was created.

                long playlistAge = loadTime - pf.timestamp;

                // If the playlist's age has an expiration date
                // and if it has expired,
                // then mark it as stale instead of loading it.

                if (pMaxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > pMaxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = pf.readPlaylist(this);

                    // Tell the activities that the file has
                    // been read successfully.

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                }

            } catch (final FileNotFoundException pException) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

                // Tell the activities that the file has
                // not been read successfully.

                playlist = null;

            } catch (final IOException pException) {

                pException.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                // Tell the activities that the file has
                // not been read successfully.
            }

        }

        return playlist;

    }

//========================================================================
// Class methods

    /**
     * Creates an intent that loads the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(final Context pContext,
                                   final String pFilename) {

        final Intent intent = new Intent(LOAD, null, pContext,
                Audioplayer_1580153787_1784c6410e_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME, pFilename);

        // 0 turns off the age check in loadPlaylist, so the file loads however old it is.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without a
     * reference to the service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper pContext) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences
                = pContext.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);

        if (preferences != null) {

            if (preferences.contains(STATUS_KEY)) {

                // valueOf throws IllegalArgumentException for a stored string that is not a
                // PlaylistStatus name; saveStatus only ever stores name().
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));

            }

        }

        return result;

    }

    /**
     * Common prefix of every action and broadcast name used here, e.g. for matching incoming
     * intents.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    private void savePlaylist(final Playlist pPlaylist, final String pFilename) {

        // Save the current playlist to a file.

        // Is that possible?

        if (pPlaylist == null || pFilename == null
                || "".equals(pFilename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            // Tell the activities that saving failed.

            broadcastError(pFilename, null);

            // Abort.

            return;

        }

        // SAVING keeps onDestroy from cancelling the file while it is written.
        setStatus(PlaylistStatus.SAVING);

        // Save the current playlist to a file.

        pf = new Playlist.PlaylistFile(pPlaylist);

        if (pf != null) {

            try {

                // Write the playlist into the file.

                pf.save(this, pFilename);

                setStatus(PlaylistStatus.SAVED);

                // Tell the activities that the file has
                // been written successfully.

                broadcastPlaylistSaved(pFilename);

                return;

            } catch (final IOException e) {

                // After an IOException, execution falls through to the ERROR_SAVING report below.
                e.printStackTrace();

            }

            setStatus(PlaylistStatus.ERROR_SAVING);

            // Tell the activities that saving failed.

            broadcastError(pFilename, null);

        }

    }

    /**
     * The in-memory copy feeds the broadcasts; the persisted copy feeds readStatus and the static
     * is... helpers.
     */
    private void setStatus(final PlaylistStatus pStatus) {
        this.status = pStatus;
        saveStatus(STATUS_KEY, pStatus);
    }

    private void broadcastPlaylistSaved(
            final String pPlaylistFilename) {

        final Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PLAYLIST_FILENAME,
                pPlaylistFilename);

        broadcastManager.sendBroadcast(intent);

    }

    private void saveStatus(final String pKey,
                            final PlaylistStatus pResult) {

        final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (preferences != null) {

            final SharedPreferences.Editor editor
                    = preferences.edit();

            if (editor != null) {

                editor.putString(pKey, pResult.name());

                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows it. It blocks, which is acceptable on the worker thread.
                editor.commit();

            }

        }

    }

    private void broadcastError(final String pPlaylistFilename,
                                final String pPlaylistId) {

        final Intent intent = new Intent();

        intent.setAction(ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status, so callers must call setStatus before broadcastError.
        intent.putExtra(STATUS, status.name());

        if (pPlaylistFilename != null) {

            intent.putExtra(PLAYLIST_FILENAME,
                    pPlaylistFilename);

        }

        if (pPlaylistId != null) {

            intent.putExtra(PLAYLIST_ID,
                    pPlaylistId);

        }

        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(
            final ContextWrapper pContext) {

        return readStatus(pContext) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(
            final ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

    }
}
