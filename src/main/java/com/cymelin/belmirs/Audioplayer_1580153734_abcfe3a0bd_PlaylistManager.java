/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by the intent's action. Every step records a PlaylistStatus in the volatile
 * field and in private SharedPreferences through setStatus, so the static isLoading, isBusy and
 * isExpanding checks can read progress from other components. A loaded or expanded playlist
 * becomes the static currentPlaylist, is passed to AudioService, and is announced through
 * LocalBroadcastManager with the filename, playlist id or status as extras. A cancel intent is
 * caught in onStartCommand before it is queued, and it flags the loader, the expander and the
 * cancelled field so the job in progress can see it.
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

public class Audioplayer_1580153734_abcfe3a0bd_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is built from this prefix, but the EXTRA_ keys spell out their
   * own prefix, so changing this value does not rename them.
   */
  private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1580153734_abcfe3a0bd.PlaylistManager.";
  public static final String ACTION_WILL_LOAD = ACTION_PREFIX.concat("action.LOAD");
  public static final String ACTION_WILL_SAVE = ACTION_PREFIX.concat("action.SAVE");
  public static final String ACTION_WILL_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
  public static final String ACTION_WILL_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
  public static final String BROADCAST_ON_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
  public static final String BROADCAST_ON_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
  public static final String BROADCAST_ON_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
  public static final String BROADCAST_ON_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
  public static final String BROADCAST_ON_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
  public static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_PLAYLIST_AGE_IN_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so it outlives a single service instance. It is set by a successful load or expansion
   * and by setCurrentPlaylist, and it is read by expand and save.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Holds the last value passed to setStatus. The error and not-loaded broadcasts send its name,
   * which tells receivers why the job ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistFile loader;
  private volatile PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never reset in this instance. It is checked after a load and
   * before an expansion.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1580153734_abcfe3a0bd_PlaylistManager()
  {
    super("Audioplayer_1580153734_abcfe3a0bd_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra would
   * instead get the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent(ACTION_WILL_LOAD, null, paramContext, Audioplayer_1580153734_abcfe3a0bd_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    localIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_IN_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns the playlist only when the file loaded without being cancelled or failing and its age
   * is within limits. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the loader reports
   * cancelled or failed without throwing, it returns null and leaves the status as the caller set
   * it.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new PlaylistFile();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is read before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000,
          // which is above maxAge, so the result is STALE and null. A timestamp in the future
          // gives a negative age and is also treated as stale.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists older than that age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent publishes currentPlaylist and sends the
          // loaded broadcast.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the name that saveStatus wrote, falling back to UNKNOWN when no entry exists.
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1580153734_abcfe3a0bd.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast. An IOException also falls through to those last two lines, while success returns
   * early after SAVED and the saved broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * The field and the stored copy change together. Because commit writes synchronously, readers in
   * other components see the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ON_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String key, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.audioapp.Audioplayer_1580153734_abcfe3a0bd.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The status extra is always present, while the filename and playlist id are added only when
   * they are not null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ON_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here. These checks read the stored status rather than the field,
   * so a value left behind when the service stopped mid-job still shows.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isBusy(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is reading or writing is marked cancelled unless the status is SAVING, so a save
   * in progress is not flagged. A running or pending expander is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = FileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if (ACTION_WILL_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
        // The one-day default of 86400000 ms applies only when the extra is missing.
        // createLoadIntent always sends 0, which disables the check.
        long maxAge = paramIntent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_IN_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else
        {
          Playlist localPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation can come from the cancelled field, the loader or the expander, and it
          // takes priority over whatever loadPlaylist returned.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else if (localPlaylist == null)
          {
            // A null playlist covers stale, not found, loading errors and silent loader failures.
            // The status extra tells receivers which one applies.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ON_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, this.status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          else if (localPlaylist != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction(BROADCAST_ON_LOADED);
            localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success, so failed loads keep the previous
            // playlist.
            currentPlaylist = localPlaylist;
            localIntent2.putExtra(EXTRA_FILENAME, filename);
            localIntent2.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent2);
          }
        }
      }
      else if (ACTION_WILL_EXPAND.equals(action))
      {
        // Expansion takes currentPlaylist, fetches four string arrays whose resource ids come from
        // the extras (0 when missing), copies source, artwork, category and extras onto a new
        // expander, and builds a new playlist.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
        else
        {
          String playlistId = oldPlaylist.id;
          int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off the save after expanding. A null filename passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                this.expander.source = oldPlaylist.source;
                this.expander.artwork = oldPlaylist.artwork;
                this.expander.category = oldPlaylist.category;
                this.expander.extras = oldPlaylist.extras;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // An expander cancelled during expand wins over a built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // The order is status, then AudioService, then the broadcast, then the optional save,
            // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent localIntent1 = new Intent();
            localIntent1.setAction(BROADCAST_ON_EXPANDED);
            localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            localIntent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent1);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
        }
      }
      else if (ACTION_WILL_SAVE.equals(action))
      {
        // Saves currentPlaylist. If no playlist has been loaded or expanded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_WILL_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so it can flag a job the worker thread is
   * running. The cancel intent is still passed to super, and onHandleIntent then does nothing with
   * it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if ((paramIntent != null) && (ACTION_WILL_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = FileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
