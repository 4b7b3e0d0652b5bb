/*
 * Runs playlist work on the IntentService worker queue: it loads a saved playlist file, expands
 * the current playlist from string-array resources, and saves it back, one intent at a time. Each
 * step records its PlaylistStatus in a field and in private shared preferences, so the static
 * is...Expanding helpers can answer from any context. Results go out as local broadcasts carrying
 * the file name, the playlist id or the status. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save intents read. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile flags that the worker checks after loading or
 * expanding.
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

public class Audioplayer_1580154020_fdf177209f_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions this service accepts; each starts with the prefix returned by getIntentPrefix.
     */
    private static final String ACTION_LOAD
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcaster; they also start with the
     * getIntentPrefix prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings.
     */
    private static final String EXTRA_FILENAME
            = "com.cymelin.belmirs.PlaylistManager.extra.FILENAME";

    /**
     * Read as a long in milliseconds; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE
            = "com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID
            = "com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID
            = "com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS
            = "com.cymelin.belmirs.PlaylistManager.extra.STATUS";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE; createLoadIntent always sets zero, so its
     * loads never come back STALE.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L; // 1 day in ms

    private static final String PREF_FILE_NAME
            = "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager";

    /**
     * Key under which setStatus persists the status name, read back by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Created in onCreate; its broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * The file or expander in use, kept so a cancel request or onDestroy can mark it cancelled
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus; the result broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Names the worker thread after the simple class name.
     */
    public Audioplayer_1580154020_fdf177209f_PlaylistManager() {
        super(Audioplayer_1580154020_fdf177209f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request whose max age of zero disables the staleness check, so any readable
     * file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580154020_fdf177209f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, cancelled, failed, missing or
     * unreadable. A missing file sets NOT_FOUND, a read error sets ERROR_LOADING and an old file
     * sets STALE; only the fresh path notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillies) {
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age does not include how long the read
                // took.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example with a one-day limit: a timestamp 30 hours old gives an age of
                    // 108000000, above 86400000, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - playlistFile.timestamp;

                    if (maxAgeMillies > 0L && (age < 0L || age > maxAgeMillies)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the service field, so it works from any context even when
     * the service is not running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common start of every action string above, so receivers can recognise this service's
     * intents.
     */
    public static String getIntentPrefix() {
        return "com.cymelin.belmirs.Audioplayer_1580154020_fdf177209f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING when writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onStartCommand can mark it cancelled during the write.
        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes to both the field and shared preferences, so the static helpers see
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written, so getStatus sees the new status as soon as
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which phase failed; the file name and
     * id are added only when known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers go by the persisted status, so they report a phase as running until the
     * next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before onHandleIntent runs, because every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Runs after stopSelf from a cancel request or when the queue is empty. A file being read
        // or written is marked cancelled, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // A running or pending expander is cancelled so its work stops with the service.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so isLoadingOrExpanding is true
                // from the start.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Without EXTRA_MAX_AGE the one-day default applies.
                Playlist playlist =
                        loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE));

                // Checked after the load returns, since the cancel flags may have been set from
                // the main thread meanwhile; any of them turns the result into CANCELLED_LOADING.
                if (cancelled
                        || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null result is reported with the status loadPlaylist stored, for example STALE
                // or NOT_FOUND.
                if (playlist == null) {
                    Intent resultIntent = new Intent();

                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(resultIntent);
                } else {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();

                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Becomes the playlist that later expand and save intents work on.
                        currentPlaylist = playlist;

                        resultIntent.putExtra(EXTRA_FILENAME,  filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on whatever currentPlaylist holds, so a load or
                // setCurrentPlaylist must come first; with none it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                Playlist expandedPlaylist = null;
                // Missing ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four arrays must be supplied.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before expanding so a cancel request can stop it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // Copies the source playlist's description, info, metadata and extras
                            // onto the expander, next to the id and title given to its
                            // constructor.
                            expander.description = playlist.description;

                            expander.info = playlist.info;
                            expander.metadata = playlist.metadata;
                            expander.extras = playlist.extras;

                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander reports CANCELLED_EXPANDING even when expand returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();

                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }

                    // The save runs within this same worker call, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
        // see the cancel after the running job ends, so the flags are set here. The intent is
        // still queued by super, where its branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels a running file or
            // expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
