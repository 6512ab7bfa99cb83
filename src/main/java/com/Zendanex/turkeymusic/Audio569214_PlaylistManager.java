/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records its progress with
 * setStatus, which also writes the status to private SharedPreferences so that static helpers such
 * as getStoredStatus and isLoadingOrExpanding can read it from other components. A successful load
 * or expand stores its result in the static currentPlaylist, which expand and save then act on.
 * Cancel intents are handled at once in onStartCommand, which flags the service and cancels the
 * live loader or expander; onHandleIntent checks for this after the work returns.
 */
package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569214_PlaylistManager extends IntentService
{
  /**
   * Intent actions, broadcast actions and extra keys, all built once in the static block below
   * from fixed prefixes.
   */
  private static final String ACTION_LOAD_PLAYLIST;
  private static final String ACTION_SAVE_PLAYLIST;
  private static final String ACTION_EXPAND_PLAYLIST;
  private static final String ACTION_CANCEL_PLAYLIST_MANAGER;
  private static final String BROADCAST_PLAYLIST_LOADED;
  private static final String BROADCAST_PLAYLIST_EXPANDED;
  private static final String BROADCAST_PLAYLIST_SAVED;
  private static final String BROADCAST_PLAYLIST_NOT_LOADED;
  private static final String BROADCAST_PLAYLIST_MANAGER_ERROR;
  private static final String PARAM_FILENAME;
  private static final String PARAM_MAX_AGE_MILLISECS;
  private static final String PARAM_FILES_RES_ID;
  private static final String PARAM_TITLES_RES_ID;
  private static final String PARAM_DESCRIPTIONS_RES_ID;
  private static final String PARAM_TRACK_TYPES_RES_ID;
  private static final String PARAM_ERROR_STATUS;
  private static final String PARAM_PLAYLIST_ID;
  private static final String PARAM_SAVE_AFTER_EXPANDING;
  
  /**
   * Static, so it outlives any one service instance; it is set by a successful load or expand or
   * by setCurrentPlaylist, and it is the input of expand and save.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Written on the worker thread and read by onDestroy on the main thread; the persisted copy
   * lives in SharedPreferences.
   */
  private volatile PlaylistStatus status;
  /**
   * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
   * the worker thread is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcaster;
  
  static
  {
    String packageName = "com.Zendanex.turkeymusic.";
    // Same string that getActionPrefix returns, so every action and broadcast name starts with it.
    String managerPrefix = packageName + "Audio569214.PlaylistManager.";
    
    ACTION_LOAD_PLAYLIST = managerPrefix + "action.LOAD";
    ACTION_SAVE_PLAYLIST = managerPrefix + "action.SAVE";
    ACTION_EXPAND_PLAYLIST = managerPrefix + "action.EXPAND";
    ACTION_CANCEL_PLAYLIST_MANAGER = managerPrefix + "action.CANCEL";
    
    BROADCAST_PLAYLIST_LOADED = managerPrefix + "broadcast.PLAYLIST_LOADED";
    BROADCAST_PLAYLIST_EXPANDED = managerPrefix + "broadcast.PLAYLIST_EXPANDED";
    BROADCAST_PLAYLIST_SAVED = managerPrefix + "broadcast.PLAYLIST_SAVED";
    BROADCAST_PLAYLIST_NOT_LOADED = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    BROADCAST_PLAYLIST_MANAGER_ERROR = managerPrefix + "broadcast.ERROR";
    
    String extraPrefix = packageName + "PlaylistManager.extra.";

    PARAM_FILENAME = extraPrefix + "FILENAME";
    PARAM_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    PARAM_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    PARAM_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    PARAM_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    PARAM_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    
    PARAM_ERROR_STATUS = extraPrefix + "STATUS";
    PARAM_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    PARAM_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
  }

  public Audio569214_PlaylistManager()
  {
    super("Audio569214_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
   * lacking this extra gets a one-day limit from onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio569214_PlaylistManager.class);
    intent.putExtra(Audio569214_PlaylistManager.PARAM_FILENAME, filename);
    intent.putExtra(Audio569214_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or read error; only the cancel path
   * leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long startTimeMillisecs = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancel sets no status, so the status the caller stored, normally LOADING, remains.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          if (!this.loader.isCancelled())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A positive maximum age rejects files that are too old or dated in the future
        long ageMillisecs = startTimeMillisecs - this.loader.timestamp;
        // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms before
        // the start has that age, over the limit, so STALE; one stamped 5 ms after the start gives
        // -5, also STALE.
        if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // FRESH is stored before AudioService is told; onHandleIntent then puts the result in
        // currentPlaylist and broadcasts it.
        playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported by status alone; the null return becomes a NOT_LOADED
        // broadcast in onHandleIntent.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, giving UNKNOWN when none was ever stored; a stored
   * string naming no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.turkeymusic.Audio569214.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status, so a LOADING, SAVING or EXPANDING stored before the
   * process ended still reads as busy until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * writing; otherwise the playlist is written through a PlaylistLoader wrapping it, ending in
   * SAVED and a PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    Intent broadcastIntent;
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
      
      return;
    }
    // SAVING must be stored before writing, because onDestroy skips cancelling the loader while
    // the status is SAVING.
    setStatus(PlaylistStatus.SAVING);
    
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      
      setStatus(PlaylistStatus.SAVED);
      
      broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(PARAM_FILENAME, filename);
      this.broadcaster.sendBroadcast(broadcastIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field and the stored copy in step; commit writes synchronously, so a getStoredStatus
   * call made just after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    
    SharedPreferences prefs = getSharedPreferences("com.example.turkeymusic.Audio569214.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the failing status first; the
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PARAM_ERROR_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING so the write can finish; otherwise a
    // pending or running load is marked CANCELLED through its state field, and an active expander
    // is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    
    if (ACTION_LOAD_PLAYLIST.equals(action))
    {
      // LOADING is stored before validation so that isLoadingOrExpanding reports busy during the
      // read; an empty filename then overwrites it with ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra(PARAM_FILENAME);
      // Without this extra the limit is one day; createLoadIntent sends 0, which disables the age
      // check.
      long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        
        broadcastError(filename, null);
        
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancel is checked after the read returns, so a cancel that arrives mid-read wins over a
      // loaded playlist: CANCELLED_LOADING is stored and an error broadcast replaces the LOADED
      // one.
      if ((this.cancelRequested) || (this.loader != null) && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist changes only on success, so a failed load keeps the previous playlist
          // for expand and save.
          currentPlaylist = loadedPlaylist;
          broadcastIntent.putExtra(PARAM_FILENAME, filename);
          
          broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING or the
        // LOADING left by a cancelled read.
        broadcastIntent.putExtra(PARAM_ERROR_STATUS, this.status.name());
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
      }
    }
    else if (ACTION_EXPAND_PLAYLIST.equals(action))
    {
      // The playlist is read once into a local, so a setCurrentPlaylist call during expansion does
      // not change this job's input.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expandedPlaylist = null;
      
      Playlist playlistToExpand = currentPlaylist;

      if (playlistToExpand == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for an id
      // that names no array.
      int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(PARAM_FILENAME);
      boolean saveAfterExpanding = false;
      // Only a non-empty filename enables saving; a null filename still passes this test, and
      // savePlaylist then rejects it with ERROR_SAVING.
      if (!"".equals(filename))
      {
        saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
      }
      if (this.cancelRequested)
      {
        expandedPlaylist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        
        broadcastError(null, playlistToExpand.id);
        return;
      }
      else if (playlistToExpand != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander takes the id and title, then the type, version, description, lastModified
          // and ownerClassName set below, so the built playlist keeps the source's identity and
          // metadata, while expand takes the four resource arrays.
          this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if (this.expander != null)
          {
            String[] fileNames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.type = playlistToExpand.type;
            this.expander.version = playlistToExpand.version;
            this.expander.description = playlistToExpand.description;
            this.expander.lastModified = playlistToExpand.lastModified;
            this.expander.ownerClassName = playlistToExpand.ownerClassName;
            expandedPlaylist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expansion wins over a built result: CANCELLED_EXPANDING is stored and the
      // expanded playlist is dropped, leaving currentPlaylist unchanged.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(Audio569214_PlaylistManager.PARAM_PLAYLIST_ID, expandedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
        // Saving follows the EXPANDED broadcast and moves the status on to SAVING, then to SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE_PLAYLIST.equals(action))
    {
      // savePlaylist may overwrite this with ERROR_SAVING when currentPlaylist is null or the
      // filename is null or empty.
      setStatus(PlaylistStatus.SAVING);
      
      savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
    }
    else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {}
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests act at once here instead of waiting in the intent queue
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
      {
        // The flag is seen by the checks in onHandleIntent, while the loader's state and
        // expander.cancel mark a job already under way as cancelled.
        this.cancelRequested = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf ends the service, and onDestroy then cancels whatever job is still pending or
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
