/*
 * Loads a playlist from a file, expands the current playlist from string-array resources and saves
 * playlists back, handling one intent at a time on a worker thread. Each step records its progress
 * as a status in shared preferences, which the static helpers read for other components, and
 * reports its outcome as a local broadcast. The loaded or expanded list is kept in a static field
 * that callers reach through setCurrentPlaylist and getCurrentPlaylist. A CANCEL intent is caught
 * in onStartCommand before it is queued, so it can flag the loader or expander while another
 * intent is still being handled.
 */
package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569208_PlaylistManager extends IntentService {
  /**
   * Cancels any loader or expander still pending or running when the service is torn down; a
   * loader is not marked cancelled while the status is SAVING.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING
        && playlistStore != null 
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Written on the worker thread and read from onStartCommand on the main thread, hence volatile;
   * it holds whichever loader the latest load or save created.
   */
  volatile private Playlist.PlaylistLoader playlistStore;
  volatile private Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a CANCEL intent and never cleared here, so every later load or expand handled by this
   * instance reports cancellation.
   */
  volatile private boolean cancelled;
  
  /**
   * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored string
   * names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    SharedPreferences prefs = cw.getSharedPreferences(PlaylistPrefsAccess.ID, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PlaylistPrefsAccess.STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PlaylistPrefsAccess.STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = Audio569208_PlaylistManager.readStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = Audio569208_PlaylistManager.readStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = Audio569208_PlaylistManager.readStatus(cw);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A max age of 0 is treated by loadPlaylist as no limit, so a file loaded through this intent is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    final Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.LOAD", null, ctx, Audio569208_PlaylistManager.class);
    intent.putExtra(PlaylistPrefsAccess.FILENAME, filename);
    intent.putExtra(PlaylistPrefsAccess.MAX_AGE, 0l);
    return intent;
  }
  
  /**
   * Mirrors the stored status so broadcasts can put its name in EXTRA_STATUS without reading
   * preferences back.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public static String getPackagePrefix() {
    return "com.Zendanex.turkeymusic.Audio569208.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Keys for intent extras and for the preferences file: ID names the file and STATUS is the key
   * inside it.
   */
  public static final class PlaylistPrefsAccess {
    public static final String FILENAME = "com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME",
                                TITLES = "com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID",
                                DESCRIPTIONS = "com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                FILES = "com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID",
                                TRACK_TYPES = "com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                SAVE = "com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                PLAYLIST_ID = "com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID",
                                MAX_AGE = "com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                EXTRA_STATUS = "com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS",
                                STATUS = "STATUS",
                                ID = "com.Zendanex.turkeymusic.Audio569208.PlaylistManager";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the max age used when a LOAD
     * intent has no MAX_AGE extra.
     */
    public static final long DAY = 86400000l;

    private PlaylistPrefsAccess() {
      // exists only to defeat instantiation
    }
  }

  private LocalBroadcastManager localBroadcastManager;

  public Audio569208_PlaylistManager() {
	  super("Audio569208_PlaylistManager");
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is left
   * as LOADING for cancelled opens; a failed read gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
  	  if (playlistStore != null) {
  		  try {
  			  // Taken before the read, so the age is measured from when loading started.
  			  final long now = System.currentTimeMillis();
  			  playlistStore.load(Audio569208_PlaylistManager.this, filename);
  			  if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
  				  final long age = (now - playlistStore.timestamp);
  				  // A maxage of 0 or less accepts any age; otherwise the file must not be dated in
  				  // the future and must be no older than maxage. With maxage = DAY and a timestamp
  				  // two days old, age = 172,800,000 > 86,400,000, so the status becomes STALE and
  				  // null is returned.
  				  if (maxage <= 0 || (age >= 0 && age <= maxage)) {
  					  result = playlistStore.toPlaylist(Audio569208_PlaylistManager.this);
  					  Audio569208_PlaylistManager.this.setStatus(PlaylistStatus.FRESH);
  					  AudioService.onPlaylistLoaded(result);
  				  }
  				  else {
  					  Audio569208_PlaylistManager.this.setStatus(PlaylistStatus.STALE);
  				  }
  			  }
  			  else if (playlistStore.hasFailed()) {
  				  Audio569208_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
  			  }
  		  } catch (FileNotFoundException e) {
  			  // FileNotFoundException is a subclass of IOException, so it must be caught first to
  			  // give NOT_FOUND rather than ERROR_LOADING.
  			  Audio569208_PlaylistManager.this.setStatus(PlaylistStatus.NOT_FOUND);
  		  } catch (IOException e) {
  			  e.printStackTrace();
  			  Audio569208_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
  		  }
  	  }
  	return result;
  }
  
  // runs on the IntentService worker thread, not on the main thread
  @Override
  protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
	      final String action = intent.getAction();
	      if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.LOAD".equals(action)) {
	    	  // Written before the file is read, so isLoadingOrExpanding already reports true
	    	  // during the read.
	    	  setStatus(PlaylistStatus.LOADING);
	    	  final String filename = intent.getStringExtra(PlaylistPrefsAccess.FILENAME);
	    	  final long maxage = intent.getLongExtra(PlaylistPrefsAccess.MAX_AGE, PlaylistPrefsAccess.DAY);
	    	  if (filename != null && !"".equals(filename)) {
	    		  final Playlist loadedPlaylist = loadPlaylist(filename, maxage);
	    		  // Cancellation is checked after loading and takes precedence over a loaded
	    		  // result, so no PLAYLIST_LOADED broadcast is sent once a cancel has been seen.
	    		  if (cancelled
	    		      || (playlistStore != null && playlistStore.isCancelled())
	    		      || (playlistExpander != null && playlistExpander.isCancelled())) {
	    			  setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			  broadcastError(filename, null);
	    		  }
	    		  else if (loadedPlaylist != null) {
	    			  launchPlaylistLoadedBroadcast(loadedPlaylist, filename);
	    		  }
	    		  else {
	    			  // Status here is STALE, NOT_FOUND or ERROR_LOADING.
	    			  Intent notLoadedbroadcastIntent = new Intent();
    				  notLoadedbroadcastIntent.setAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				  notLoadedbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				  // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart only by this
    				  // extra.
    				  notLoadedbroadcastIntent.putExtra(PlaylistPrefsAccess.EXTRA_STATUS, status.name());
    				  notLoadedbroadcastIntent.putExtra(PlaylistPrefsAccess.FILENAME, filename);
    				  localBroadcastManager.sendBroadcast(notLoadedbroadcastIntent); 
	    		  }
	    	  }
	    	  else {
	    		  setStatus(PlaylistStatus.ERROR_LOADING);
	    		  broadcastError(filename, null);
	    	  }
	      }
	      else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.EXPAND".equals(action)) {
	    	  setStatus(PlaylistStatus.EXPANDING);
	    	  // Expansion works on the static currentPlaylist, which must already be loaded or
	    	  // set; with none, the ERROR_EXPANDING branch below is taken.
	    	  final Playlist playlist = currentPlaylist;
	    	  Playlist expandedPlaylist = null;
	    	  if (playlist != null) {
	    		  final String playlistId = playlist.id;
	    		  // All four array ids must be supplied: a missing extra gives id 0, and
	    		  // getStringArray throws Resources.NotFoundException for it.
	    		  final int filesId = intent.getIntExtra(PlaylistPrefsAccess.FILES, 0);
	    		  final int titlesId = intent.getIntExtra(PlaylistPrefsAccess.TITLES, 0);
	    		  final int descriptionsId = intent.getIntExtra(PlaylistPrefsAccess.DESCRIPTIONS, 0);
	    		  final int trackTypesId = intent.getIntExtra(PlaylistPrefsAccess.TRACK_TYPES, 0);
	    		  final String filename = intent.getStringExtra(PlaylistPrefsAccess.FILENAME);
	    		  // A null filename passes this test, but savePlaylist then ends in ERROR_SAVING;
	    		  // an empty one disables the save here.
	    		  final boolean save = (!"".equals(filename) && intent.getBooleanExtra(PlaylistPrefsAccess.SAVE, false));	    		  
	    		  // A cancel received before the expander is built stops here, with the status
	    		  // moved from EXPANDING to CANCELLED_EXPANDING.
	    		  if (cancelled) {
	    			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	  broadcastError(null, playlist.id);
	    	    	  return;
	    		  }
		    	  else if (playlist != null) {
		    		  final Resources res = getResources();
		    		  if (res != null) {
		    			  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    			  if (playlistExpander != null) {
			       			  final String[] files = res.getStringArray(filesId),
			    		  			  titles = res.getStringArray(titlesId),		    	        		 
			    		  			  descriptions = res.getStringArray(descriptionsId),
			    		  			  trackTypes = res.getStringArray(trackTypesId);
			    		  			  // The expander's constructor takes only id and title, so the
			    		  			  // remaining metadata is copied across by hand.
			    		  			  playlistExpander.description = playlist.description;
			    		  			  playlistExpander.artworkUri = playlist.artworkUri;
			    				      playlistExpander.author = playlist.author;
			    				      playlistExpander.category = playlist.category;
			    				      playlistExpander.ownerClassName = playlist.ownerClassName;
			    		      expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    			  }
		    		  }
		    	  }
		    	  if (playlistExpander != null && playlistExpander.isCancelled()) {
	    			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		  broadcastError(null, playlistId);
		    	  }
		    	  else if (expandedPlaylist != null) {
		    		  setStatus(PlaylistStatus.EXPANDED);
		    		  // AudioService, the broadcast and currentPlaylist all get the expanded list.
		    		  AudioService.onPlaylistExpanded(expandedPlaylist);
		    		  launchPlaylistExpandedBroadcast(expandedPlaylist);
		    		  // The save runs after the expanded broadcast, so receivers get
		    		  // PLAYLIST_EXPANDED before PLAYLIST_SAVED and the status moves from EXPANDED
		    		  // to SAVING.
		    		  if (save) {
		    			  savePlaylist(expandedPlaylist, filename);
		    		  }
		    	  }
		    	  else {
		    		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		  broadcastError(null, playlistId);
		    	  }
	    	  }
	    	  else {
	    		  setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		  broadcastError(null, null);
	    	  }
	      }
	      else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.SAVE".equals(action)) {
	    	  // savePlaylist sets SAVING again itself; a null current playlist or an empty
	    	  // filename ends in ERROR_SAVING.
	    	  setStatus(PlaylistStatus.SAVING);
	    	  savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistPrefsAccess.FILENAME));
	      }
	      else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.CANCEL".equals(action)) {
	    	  // cancelling is handled in onStartCommand
	      }
	    }
	}
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * CANCEL can reach a loader or expander the worker is still running. The CANCEL intent is still
   * handed to super and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
		  if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			  cancelled = true;
			  if (playlistStore != null) {
				  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
			  if (playlistExpander != null) {
				  playlistExpander.cancel();
			  }
			  stopSelf();
		  }
	  }
	  return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * commit writes synchronously, so the status is stored before the next step of the worker runs.
   */
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
      SharedPreferences prefs = getSharedPreferences(PlaylistPrefsAccess.ID, Context.MODE_PRIVATE);
      if (prefs != null) {
    	  SharedPreferences.Editor editor = prefs.edit();
    	  if (editor != null) {
    	      editor.putString(PlaylistPrefsAccess.STATUS, status.name());
    	      editor.commit();
    	  }
      }
  }

  @Override
  public void onCreate() {
	  super.onCreate();
      // Every send below uses this manager, so broadcasts go only to receivers registered in this
      // app's process.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }


 
  /**
   * Static, so it outlives each service instance; it is written by setCurrentPlaylist and by the
   * loaded and expanded broadcasts.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must allow for either
   * being absent.
   */
  private void broadcastError(String filename, String playlistId) {
	  Intent errorBroadcast = new Intent();
      errorBroadcast.setAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.ERROR");
      errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      errorBroadcast.putExtra(PlaylistPrefsAccess.EXTRA_STATUS, status.name());
      if (filename != null) {
    	  errorBroadcast.putExtra(PlaylistPrefsAccess.FILENAME, filename);
      }
      if (playlistId != null) {
    	  errorBroadcast.putExtra(PlaylistPrefsAccess.PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(errorBroadcast);
  }
  
  /**
   * currentPlaylist is set before sending, so a receiver reacting to PLAYLIST_LOADED can fetch the
   * list with getCurrentPlaylist.
   */
  private void launchPlaylistLoadedBroadcast(Playlist playlist, String filename) {
	  if (playlist != null) {
		  Intent loadedBroadcast = new Intent();
          loadedBroadcast.setAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          loadedBroadcast.putExtra(PlaylistPrefsAccess.FILENAME, filename);
          loadedBroadcast.putExtra(PlaylistPrefsAccess.PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(loadedBroadcast);
	  }
  }
  
  private void launchPlaylistExpandedBroadcast(Playlist playlist) {
	  if (playlist != null) {
		  Intent expandedBroadcast = new Intent();
          expandedBroadcast.setAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          expandedBroadcast.putExtra(PlaylistPrefsAccess.PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(expandedBroadcast);
	  }
  }

    
  /**
   * Replaces playlistStore with a loader built from the list, so a CANCEL during the save targets
   * it. A success returns early after the PLAYLIST_SAVED broadcast; any other path, including a
   * null list or empty filename, ends in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	  if (playlist != null && filename != null && !"".equals(filename)) {
		  this.setStatus(PlaylistStatus.SAVING);
		  playlistStore = new Playlist.PlaylistLoader(playlist);
		  if (playlistStore == null) {
			  return;
		  }
		  try {
			  playlistStore.save(this, filename);
	          this.setStatus(PlaylistStatus.SAVED);
	    	  Intent savedBroadcast = new Intent();
	          savedBroadcast.setAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_SAVED");
	          savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	          savedBroadcast.putExtra(PlaylistPrefsAccess.FILENAME, filename);
	          localBroadcastManager.sendBroadcast(savedBroadcast);
	          return;
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }
}
