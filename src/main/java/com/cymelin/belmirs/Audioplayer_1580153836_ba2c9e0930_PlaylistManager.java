/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The loaded or expanded playlist is kept in a
 * static field that other classes read and write through the static accessors. Each status change
 * is also written to shared preferences, so other components can poll it through getStatus without
 * binding to the service. CANCEL is caught in onStartCommand on the main thread, because queued
 * intents would otherwise wait behind the request being run. Loaded and expanded playlists go to
 * AudioService before the static field is replaced.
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

public class Audioplayer_1580153836_ba2c9e0930_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and by callers of the static accessors; the
	 * handlers replace it only after a load or expansion returns a playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; onDestroy reads it to decide whether a running file
	 * operation may be cancelled.
	 */
	private volatile PlaylistStatus status;

	public Audioplayer_1580153836_ba2c9e0930_PlaylistManager() {
		super("Audioplayer_1580153836_ba2c9e0930_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getIntentPrefix() {
		return "com.cymelin.belmirs.Audioplayer_1580153836_ba2c9e0930.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * is above 0; an intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getIntentPrefix() + "action.LOAD", null, context, Audioplayer_1580153836_ba2c9e0930_PlaylistManager.class);
		loadIntent.putExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the status persisted by saveStatus, so it works without a service instance; it returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences 
			= contextWrapper.getSharedPreferences("com.cymelin.belmirs.Audioplayer_1580153836_ba2c9e0930.PlaylistManager", 
					MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	@Override 
	public void onCreate() { 
	    super.onCreate();
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running load is cancelled unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
					
				stopSelf();

			} 
		}
	    
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if ((getIntentPrefix() + "action.LOAD").equals(action)) {
            	// Set first so observers see LOADING for the whole request, including the
            	// empty-filename error path.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME");
            	// 86400000 ms is one day, used when the extra is absent; createLoadIntent always
            	// sets 0.
            	long maxAge = intent.getLongExtra("com.cymelin.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	Playlist newPlaylist = null;
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);

            	} else {
            		newPlaylist = loadPlaylist(filename, maxAge);
            		
            		// Checked after loading returns, because a CANCEL handled on the main thread
            		// can mark the loader or expander while the load is running.
            		if (cancelled 
            				|| (playlistLoader != null && playlistLoader.isCancelled()) 
            				|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            			
            		} else if (null == newPlaylist ){
    					Intent broadcast = new Intent();
    					broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.STATUS", status.name());
    					broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME", filename);
    					broadcastManager.sendBroadcast(broadcast);

    				} else { // result != null 
    					if (newPlaylist != null) {
    						Intent broadcast = new Intent();
    						broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_LOADED");
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = newPlaylist;
    						broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME", filename);
    						broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
    						broadcastManager.sendBroadcast(broadcast);
    					}
    				}
            	}
            	
            } else if ((getIntentPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist newPlaylist = null;
            	// This local shadows the static field, so a replacement made by other code during
            	// expansion does not affect this request.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	
            	boolean doSave = false;
            	String filename = "";
            	String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					int filesId = intent.getIntExtra("com.cymelin.belmirs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.cymelin.belmirs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.cymelin.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.cymelin.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME");
					
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this check, but savePlaylist then ends with ERROR_SAVING.
					doSave = (!"".equals(filename)) && intent.getBooleanExtra("com.cymelin.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before expansion starts ends the request here; no
					// expander is created.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// load the track arrays from resources and expand the playlist with them
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// the expansion while it runs.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.artwork = currentPlaylist.artwork;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.category = currentPlaylist.category;
				            	    
									// The new playlist keeps the current id, title and metadata,
									// with tracks taken from the four resource arrays.
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									newPlaylist = null;
								}
					         } else {
					        	 newPlaylist = null;
					         }
							
						} else {
							newPlaylist = null;
						}
					}
				}
				
            	// Cancellation is tested before the result, so an expansion stopped part way is
            	// reported as cancelled even if it returned a playlist.
            	if (currentPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            	} else if (newPlaylist != null) {
	            	// The service is notified with the expanded playlist. The static field is
	            	// replaced only afterwards.
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
	            	// sync with service
	            	AudioService.onPlaylistExpanded(newPlaylist);
	            	
	            	if (newPlaylist != null) {
	            		Intent broadcast = new Intent();
		            	broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED");
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	
		            	Audioplayer_1580153836_ba2c9e0930_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		            	
		            	broadcastManager.sendBroadcast(broadcast);
	            	}
	            	
	            	// Runs after the EXPANDED broadcast; savePlaylist then overwrites the status
	            	// with SAVING and then SAVED or ERROR_SAVING.
	            	if (doSave) {
						savePlaylist(newPlaylist, filename);
					}	            	
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
            	}
            	
            } else if ((getIntentPrefix() + "action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
            	// playlist or no filename.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME"));
            	
            } else if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
            	// handled in onStartCommand()
            }
        }
	}

	
	/**
	 * Returns null whenever no usable playlist results. Example: with maxAge 86400000 and a file
	 * timestamp two days before the start, age is 172800000, which is greater than maxAge, so the
	 * status becomes STALE. A negative age, from a timestamp after the start, is also treated as
	 * stale. A cancelled or failed loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age is measured from when the request began, not from
				// when reading ended.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = startTime - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// FRESH is set only after reading succeeds, so an IOException from
						// readPlaylist ends in ERROR_LOADING instead.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// sync with service
						AudioService.onPlaylistLoaded(playlist);
					} 
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces playlistLoader with a writer; while the status is SAVING, onDestroy leaves it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field first and then the preferences; commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
    	broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_SAVED");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The STATUS extra is read from the field when the broadcast is sent, so callers set the
	 * status before calling this; the filename and playlist id are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
    	broadcast.setAction(getIntentPrefix() + "broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.cymelin.belmirs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.cymelin.belmirs.Audioplayer_1580153836_ba2c9e0930.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
