/*
 * An Android service that keeps a download cache of audio files, grouped by cache file name. One
 * AudioCacheMap is current, and others are kept in a static registry keyed by name. Separate
 * services do the work and answer with local broadcasts: FileDownloader fetches a URI,
 * AudioCacheLoader and AudioCacheSaver are started with a cache file name, and AudioCacheUpdater
 * records a finished download for a cache that is not current. The four receivers registered in
 * onCreate update item status, re-broadcast AudioCache events, and keep the pending-URI set and
 * download counter that decide when the foreground notice ends and a save runs. Unsaved work is
 * detected by comparing the time of the last change with the start time of the last confirmed
 * save.
 */
package com.cymelin.belmirs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cymelin.belmirs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
    /**
     * Static, so it outlives any single service instance. It is created lazily by putCacheMap and
     * stays null until the first non-empty key is put. Keys are cache file names, and an empty or
     * null key is never stored.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save now running, or "" when none is running. startSaver will not start a second
     * save under the same name, and the saver receiver acts only on results whose name matches
     * this field.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load now running through startLoader, or "". Loads started by preloadCache never
     * set it, so they do not block or match an ordinary load.
     */
    private String loadingFilename;
    /**
     * A name waiting to be loaded once the running save ends. The saver receiver starts its load,
     * and startLoader clears the field when it loads that same name.
     */
    private String pendingFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to. "" means no name has been chosen yet, and
     * setCurrent then merges the unnamed map into the first named one.
     */
    private String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Counts downloads that hold the foreground notice. Each accepted queueDownload raises it by
     * one, and each terminal event for a tracked URI lowers it. When it reaches zero it is clamped
     * there, a save is started if anything changed, and stopForeground is called.
     */
    private int activeDownloads;
    /**
     * Source URIs with a download in flight. The set is created on first use and set back to null
     * whenever a removal leaves it empty, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * hasChanges compares these three millisecond times. lastChangeTime is stamped by every status
     * change and by every merge on load. lastSaveTime takes saveStartTime only when a matching
     * save has finished.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Attached to every map this service creates or adopts. It turns a file deletion reported by
     * the map into a DELETED broadcast, or into an ERROR broadcast carrying the localized
     * unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String fileWithPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, fileWithPath);
            } else {
                AudioCacheService.this.broadcastErrorWithMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, fileWithPath));
            }

        }
    };
    private AudioCacheMap currentCache;
    /**
     * An optional second listener that statusListener forwards each status change to, after it has
     * broadcast the change.
     */
    private StatusListener externalListener;
    /**
     * Built in the constructor and attached to every map that becomes current. Through it each
     * item status change also marks the cache as changed.
     */
    private StatusListener statusListener;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call raises the counter, so each call must be matched by one terminal download
        // event. The same notification id is reused, so repeated calls replace one notice rather
        // than adding more.
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    public static void putCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the entry, so putCacheMap(name, null)
        // unregisters a name.
        if (key != null && key.length() > 0) {
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<>();
            }

            if (cacheMapsByName != null) {
                if (map != null) {
                    cacheMapsByName.put(key, map);
                } else {
                    cacheMapsByName.remove(key);
                }
            }
        }

    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, before any map has been registered, or when the name is
        // unknown. Callers treat null as "not loaded yet".
        return key != null && key.length() > 0 && cacheMapsByName != null ? cacheMapsByName.get(key) : null;
    }

    /**
     * apply() writes asynchronously. preloadCache reads the flag back under the same "notfound_"
     * key.
     */
    private static void markNotFound(Context context, String filename) {
        // The flag written here makes preloadCache skip this name from then on. Only a later
        // change to the same preference key undoes it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }

        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A save is skipped if the name is empty, if there is no map, or if a save under that name
        // is already running. A save for a different name replaces savingFilename, so only the
        // newest save's result is acted on when it is reported.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the static registry under the file name before the save
            // starts, so getCacheMap(filename) returns it while the save runs.
            putCacheMap(filename, map);
            intent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Taken before the saver starts. Changes stamped after this moment stay newer than
            // lastSaveTime once the save is confirmed.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance. onUnbind returns true, so
        // Android calls onRebind instead of onBind when a client binds again later.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notice makes no sound and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel without sound. The channel id "audio_cache" must
            // match the one used in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor already builds a map, so this branch only replaces a missing map or the
        // shared EMPTY placeholder.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // The constructor creates currentCache before statusListener is assigned, so the listener
        // is attached to the map here.
        this.currentCache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.cymelin.belmirs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cymelin.belmirs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cymelin.belmirs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cymelin.belmirs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cymelin.belmirs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // The receivers listen through LocalBroadcastManager, so they only receive
                // broadcasts sent inside this app process.
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cymelin.belmirs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cymelin.belmirs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cymelin.belmirs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Resetting to "" marks that no save is running.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cymelin.belmirs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cymelin.belmirs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cymelin.belmirs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cymelin.belmirs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Resetting to "" marks that no load is running.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cymelin.belmirs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cymelin.belmirs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cymelin.belmirs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no helper broadcast arrives after the map has been
        // detached below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The saver receiver is already unregistered at this point, so this instance never sees
        // whether this final save succeeded.
        this.saveIfChanged();
        if (this.currentCache != null) {
            // The map may still be held in the static registry, for example by startSaver.
            // Clearing its listeners stops it from calling back into a destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are plain strings compared one by one. START does nothing beyond what starting
        // the service already does, which is running onCreate on first start.
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.cymelin.belmirs.AudioCache.action.START")) {
            if (action.equals("com.cymelin.belmirs.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current cache name. If that
                // is also empty, startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
                // last confirmed save. Without it, the save always runs.
                if (!intent.getBooleanExtra("com.cymelin.belmirs.extra.ONLY_IF_CHANGED", false) || this.hasChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.cymelin.belmirs.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // LOAD_CACHE uses the same fallback to the current name, and startLoader ignores
                // an empty name or a load already running for it.
                this.startLoader(filename);
            } else if (!action.equals("com.cymelin.belmirs.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.cymelin.belmirs.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                    // OVERWRITE only decides whether queueDownload may answer from an existing
                    // cached file. The downloader itself is always sent OVERWRITE false.
                    boolean overwrite = intent.getBooleanExtra("com.cymelin.belmirs.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.cymelin.belmirs.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.belmirs.extra.AUTOPLAY_INTENT");
                    this.queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.cymelin.belmirs.AudioCache.action.DELETE")) {
                    filename = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                    this.deleteCache(filename);
                }
            }
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private void switchCurrent(String filename, boolean transfer) {
        // If no map is registered under the name, a fresh map is made current and registered, and
        // its contents are then read by the loader. In that case transfer has no effect.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusListener;
            putCacheMap(filename, this.currentCache);
            // The LOADED answer for this name reaches switchCurrent again, through the loader
            // receiver. If the registry then holds a different map, the fresh map is merged into
            // it.
            this.startLoader(filename);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            // With transfer set, the outgoing map is passed to merge on the registered map before
            // the registered map becomes current. For example, an item queued while the empty
            // placeholder was current carries into the loaded map.
            if (transfer && this.currentCache != null && cacheMap != this.currentCache) {
                cacheMap.merge(this.currentCache);
            }

            this.currentCache = cacheMap;
        }

        // currentFilename is set last. The loader receiver only adopts a LOADED result whose name
        // matches this field.
        this.currentFilename = filename;
    }

    // Merges a loaded cache into the current one and removes its file; true when merged.
    private boolean mergeAndDelete(String filename) {
        // Only a preloaded name that differs from the current one is merged. For the current name,
        // or when the loader registered no map, the method returns false and the receiver sends no
        // LOADED broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
                cacheMap.deleteListener = this.deleteListener;
                cacheMap.statusListener = this.statusListener;
                // The loaded map absorbs the current one and replaces it. It is then re-registered
                // under the current name, so the preloaded contents live on under that name.
                if (cacheMap != this.currentCache && this.currentCache != null) {
                    cacheMap.merge(this.currentCache);
                }

                this.currentCache = cacheMap;
                // When currentFilename is "", putCacheMap ignores the call, and the adopted map is
                // not registered under any name.
                putCacheMap(this.currentFilename, this.currentCache);
                File file = this.getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The old file in the app's private files directory is deleted in the
                    // background. The result is ignored because the data has already moved into
                    // the current map.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    });
                    task.execute(filePath);
                }

                // Marking the name stops preloadCache from loading it again. Removing it from the
                // registry drops the last reference under the old name.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
                    cacheMapsByName.remove(filename);
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void saveIfChanged() {
        // saveIfChanged runs when the last download finishes and in onDestroy. It always saves
        // under the current name.
        if (this.hasChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }

    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cymelin.belmirs.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cymelin.belmirs.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    private boolean hasChanges() {
        // Times are in milliseconds. For example, a change at 1000 followed by a save started at
        // 1200 gives lastSaveTime 1200, and the result is false. A change at 1300 during a save
        // started at 1250 stays newer, and the result is true. Equal times count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename when
        // the SAVE_CACHE intent named another file.
        this.startSaver(filename, this.currentCache);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Built once and reused. Each caller sets its own content text, and PROGRESS updates
            // also set a progress bar on the same builder. Because the builder is ongoing and
            // alerts only once, a progress update changes the notice without alerting the user
            // again.
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void trackPending(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        // A URI already pending is not added twice.
        this.pendingDownloads.add(filename);
    }

    public AudioCacheService() {
        // Instance field initializers run before the constructor body, so deleteListener is
        // already set when this first map is built.
        this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        // Every status change in the current map passes through here. It marks the cache as
        // changed, broadcasts STATUS_CHANGE with the status name and source URI, and then forwards
        // the change.
        this.statusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent localIntent = new Intent();
                localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.STATUS_CHANGE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.cymelin.belmirs.extra.STATUS", status.name());
                localIntent.putExtra("com.cymelin.belmirs.extra.FILE", fromUri);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                if (externalListener != null) {
                    externalListener.onStatusChanged(fromUri, status);
                }

            }
        };
    }

    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for the name already loading is dropped. The load started here is
            // cleared from loadingFilename by the loader receiver when it answers LOADED for the
            // current name, CANCELLED, FILE_NOT_FOUND or ERROR.
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                // Loading the waiting name directly satisfies pendingFilename, so the saver
                // receiver will not start it again.
                if (filename.equals(this.pendingFilename)) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    public final void setItemSize(String fromUri, int size) {
        // These setters go through the current map, so a status change also reaches
        // statusListener. After onDestroy has cleared currentCache they do nothing.
        if (this.currentCache != null) {
            this.currentCache.setSize(fromUri, size);
        }

    }

    public final void setItemProgress(String fromUri, int progress, Status status) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(fromUri, progress, status);
        }

    }

    public final void setItemStatus(String fromUri, Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromUri, status);
        }

    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.cymelin.belmirs.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    public final void setItemFlag(String fromUri, boolean state) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(fromUri, state);
        }

    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * queued under a cache name that is no longer current. The KEY extra carries the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.cymelin.belmirs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.cymelin.belmirs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.cymelin.belmirs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cymelin.belmirs.extra.AUTOPLAY", false);
                    PendingIntent pi;
                    // A PendingIntent that was cancelled meanwhile is ignored, and the bookkeeping
                    // below still runs.
                    if (autoplay) {
                        pi = intent.getParcelableExtra("com.cymelin.belmirs.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a URI still in the pending set releases a slot of the counter. If
                    // FileDownloaderReceiver already removed it, the download is only announced.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        --AudioCacheService.this.activeDownloads;
                        // Clamping at zero keeps surplus terminal events from driving the counter
                        // negative. For example, at 0 a stray event gives -1, which is reset to 0,
                        // and stopForeground is simply called again.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.cymelin.belmirs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and failure of the update only release the pending slot. No
                // AudioCache broadcast is sent for them.
                key = intent.getStringExtra("com.cymelin.belmirs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.cymelin.belmirs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.cymelin.belmirs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles answers from AudioCacheLoader. MERGE_AND_DELETE marks answers to preloadCache, which
     * go through mergeAndDelete. Other answers complete an ordinary load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean mergeAndDelete;
            if ("com.cymelin.belmirs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.cymelin.belmirs.extra.MERGE_AND_DELETE", false);
                    // A preload that did merge counts as a change, so the merged contents are
                    // saved later under the current name.
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }

                        // Returning here keeps a preload answer out of the ordinary handling
                        // below, even when mergeAndDelete returned false.
                        return;
                    }

                    // A LOADED answer for a name that is no longer current is ignored here, and
                    // loadingFilename keeps that name.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // transfer is true, so anything gathered in the placeholder map while
                        // loading is merged into the loaded map.
                        AudioCacheService.this.switchCurrent(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.cymelin.belmirs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled, which also
                // frees startLoader for that name.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.cymelin.belmirs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cymelin.belmirs.extra.MERGE_AND_DELETE", false);
                // A preloaded file that does not exist is remembered, so later preloadCache calls
                // skip it. A missing file for an ordinary load produces a general error without a
                // file name.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.cymelin.belmirs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cymelin.belmirs.extra.MERGE_AND_DELETE", false);
                // Errors during a preload are dropped without marking the name, so a later
                // preloadCache call tries that name again.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles answers from AudioCacheSaver. Only an answer whose name matches savingFilename
     * counts. Every counted outcome frees the saver and then starts any load waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.cymelin.belmirs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping lastSaveTime with the time the save started makes hasChanges() false
                    // until the next status change or merge, including one made while it ran.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                    AudioCacheService.this.savingFilename = "";
                    // Saving and loading are kept in order: a waiting load starts only after the
                    // save for the earlier name has ended.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.cymelin.belmirs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasChanges stays
                // true and the next saveIfChanged tries again.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.cymelin.belmirs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.cymelin.belmirs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the current map only if it was
     * queued under the current cache name or its URI is already in the current map. A DOWNLOADING
     * event then falls through the second chain without matching it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache name recorded when the download was queued. It can differ from
            // currentFilename if setCurrent ran while the file was downloading.
            String filename = intent.getStringExtra("com.cymelin.belmirs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            String fromUri;
            PendingIntent pi;
            if ("com.cymelin.belmirs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cymelin.belmirs.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, Status.DOWNLOADING);
                    // Re-adding the URI is harmless and makes sure a download started elsewhere is
                    // counted as pending.
                    AudioCacheService.this.trackPending(fromUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.cymelin.belmirs.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                }
            }

            boolean wasTracked;
            if ("com.cymelin.belmirs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath;
                    if (isCurrent || AudioCacheService.this.currentCache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.cymelin.belmirs.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cymelin.belmirs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            pi = intent.getParcelableExtra("com.cymelin.belmirs.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI is removed from the pending set. A download for the
                        // current file counts even if it was never in the set.
                        wasTracked = isCurrent || AudioCacheService.this.isDownloading(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // An untracked URI that finishes is announced but leaves the counter
                        // alone. Its slot, if any, is released when the updater reports back.
                        if (wasTracked) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.cymelin.belmirs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The full original extras are copied, then KEY and PATH are added.
                            // The updater's SAVED answer then carries the AUTOPLAY extras that
                            // AudioCacheUpdaterReceiver reads.
                            Intent updateIntent = new Intent("com.cymelin.belmirs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.cymelin.belmirs.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.cymelin.belmirs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.cymelin.belmirs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else {
                int separatorIndex;
                String shortName;
                if ("com.cymelin.belmirs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
                        // Missing extras default to 0. The byte counts are narrowed to int for the
                        // notification, so they keep their values only below 2^31.
                        long progress = intent.getLongExtra("com.cymelin.belmirs.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.cymelin.belmirs.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.cymelin.belmirs.extra.TO_PATH");
                        shortName = "";
                        // Show only the part after the last '/' or '\'.
                        if (toPath != null) {
                            shortName = toPath;
                            // A backslash is looked for only when the path has no slash. For
                            // example, "cache/a/b.mp3" shows as "b.mp3"; a path with no separator
                            // is shown whole.
                            separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }

                            if (separatorIndex >= 0) {
                                shortName = toPath.substring(separatorIndex + 1);
                            }
                        }

                        // setProgress(0, 0, false), which is sent when no total is known, shows no
                        // progress bar. For example, "cache/a/b.mp3" at 512 of 2048 bytes shows
                        // "b.mp3" with the bar at a quarter.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(shortName).setProgress((int) total, (int) progress, false).build();
                        // The id matches startForeground, so the update replaces the foreground
                        // notice instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.cymelin.belmirs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, Status.CANCELLED);
                    }

                    // Only a download for the current file, or one still pending, lowers the
                    // count, even once another cache has become current.
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.isDownloading(fromUri))) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else if ("com.cymelin.belmirs.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.cymelin.belmirs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(fromUri))) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.cymelin.belmirs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.cymelin.belmirs.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.cymelin.belmirs.extra.FILE", fromUri);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }

                    // The same release rule as for cancellation applies. The error is shown to
                    // listeners only for URIs the current map knows, but the counter is lowered
                    // for any tracked URI.
                    if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.isDownloading(fromUri))) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns true when the request is already in flight, is already satisfied, or has been handed
     * to the downloader. Returns false with no current map, with an empty URI, or with no network.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending gets no second download and no second counter increment.
        if (this.isDownloading(fromUri)) {
            return true;
        } else {
            if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
                // An item flagged as downloaded whose file has since disappeared falls through and
                // is downloaded again.
                if (!overwrite && this.currentCache.isDownloaded(fromUri)) {
                    String path = this.currentCache.getPath(fromUri);
                    File testFile = new File(path);
                    if (testFile.exists()) {
                        this.currentCache.setStatus(fromUri, Status.READY);
                        this.broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }

                // When offline the method returns false before any status or counter changes.
                if (NetworkUtils.isAvailable()) {
                    // startForeground is called before the status changes and before the
                    // downloader starts. The notice begins with empty text until PROGRESS events
                    // fill it in.
                    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    this.currentCache.setStatus(fromUri, Status.QUEUED);
                    File cacheDirectory = new File(this.currentCache.getDirectory());
                    // mkdirs returns false when the directory already exists. The result is not
                    // checked because only the directory's existence matters.
                    cacheDirectory.mkdirs();
                    String path = this.currentCache.createPath(fromUri);
                    this.currentCache.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cymelin.belmirs.extra.TO_PATH", this.currentCache.getPath(fromUri));
                    intent.putExtra("com.cymelin.belmirs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cymelin.belmirs.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.cymelin.belmirs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.cymelin.belmirs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.cymelin.belmirs.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    // Always false here. The overwrite argument has already been used to bypass
                    // the cached-file shortcut above.
                    intent.putExtra("com.cymelin.belmirs.extra.OVERWRITE", false);
                    ArrayList<String> mimes = new ArrayList<>();
                    mimes.add("text/html");
                    // An HTML reply is listed as unacceptable even though the Accept header asks
                    // only for audio.
                    intent.putStringArrayListExtra("com.cymelin.belmirs.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                    this.startService(intent);
                    // The URI becomes pending only after the downloader was started. Terminal
                    // events use this to decide whether to lower the counter.
                    this.trackPending(fromUri);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    final boolean isDownloading(String filename) {
        // The argument is a source URI, matched against the pending set. With no set or a null
        // argument the result is false.
        return this.pendingDownloads != null && filename != null && this.pendingDownloads.contains(filename);
    }

    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final void preloadCache(String filename) {
        // The name must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }

            // Names marked by markNotFound, and the current name, are skipped. A preload never
            // sets loadingFilename, so it can run next to an ordinary load.
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cymelin.belmirs.extra.FILENAME", filename);
                // This flag sends the LOADED answer through mergeAndDelete instead of
                // switchCurrent, which folds the file into the current cache and removes the file.
                intent.putExtra("com.cymelin.belmirs.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            // Setting the name that is already current, while a map exists, does nothing.
            if (this.currentCache == null || !filename.equals(this.currentFilename)) {
                // The outgoing named map is registered and saved under its own name, then left
                // unmerged. Its entries stay with the old file.
                if (this.currentCache != null && this.currentFilename != null && this.currentFilename.length() > 0) {
                    putCacheMap(this.currentFilename, this.currentCache);
                    this.saveCache(this.currentFilename);
                    this.switchCurrent(filename, false);
                } else {
                    // With no name yet, the map gathered so far is merged into the new file's map,
                    // if that map is already registered.
                    this.switchCurrent(filename, true);
                }

            }
        }
    }

    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is "", so listeners get an error without a file or message.
        localIntent.putExtra("com.cymelin.belmirs.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorWithMessage(String filename, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelin.belmirs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.cymelin.belmirs.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.cymelin.belmirs.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    public final boolean downloadFile(String fromUri) {
        // Equivalent to queueDownload with no overwrite, no autoplay and no PendingIntent.
        return this.queueDownload(fromUri, false, false, null);
    }

    public final boolean deleteCache(String fromUri) {
        // Requires a current map, a non-empty URI, an available network and an item flagged as
        // downloaded. Otherwise it returns false and nothing changes.
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && this.currentCache.isDownloaded(fromUri)) {
            final String path = this.currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File testFile = new File(path);
                if (testFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.currentCache.setDownloaded(fromUri, false);
                                AudioCacheService.this.currentCache.setStatus(fromUri, Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorWithMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    });
                    task.execute(path);
                } else {
                    // A missing file still resets the item, but no DELETED broadcast is sent.
                    this.currentCache.setDownloaded(fromUri, false);
                    this.currentCache.setStatus(fromUri, Status.READY);
                }
            }

            // True means the delete was accepted, not that it finished. The outcome arrives later
            // as a DELETED or ERROR broadcast, and an empty path is accepted with no effect.
            return true;
        } else {
            return false;
        }
    }

    public final void cancelDownload(String fromUri) {
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            Status status = this.currentCache.getStatus(fromUri);
            // Only downloads that are queued or running are cancelled. The downloader's CANCELLED
            // broadcast then updates the status and lowers the counter.
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.cymelin.belmirs.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cymelin.belmirs.extra.FROM_URI", fromUri);
                intent.putExtra("com.cymelin.belmirs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cymelin.belmirs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                // The current cache name is sent along, so the CANCELLED event can be matched
                // against currentFilename when it comes back.
                this.startService(intent);
            }
        }

    }

    public final CacheItem getItem(String fromUri) {
        // With no current map, which is the case after onDestroy, the getters return
        // CacheItem.empty(), false or "" instead of looking anything up.
        return this.currentCache != null ? this.currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return this.currentCache != null && this.currentCache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return this.currentCache != null && this.currentCache.isDownloaded(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return this.currentCache != null ? this.currentCache.getPath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {
        return this.currentCache != null ? this.currentCache.getName(fromUri) : "";
    }
}
