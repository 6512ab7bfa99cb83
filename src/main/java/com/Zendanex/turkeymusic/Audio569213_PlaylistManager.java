/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can read progress from any
 * component. The static current playlist links the steps: a successful load or expand replaces it,
 * and expand and save read it. CANCEL is handled in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or expanding.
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

public class Audio569213_PlaylistManager
    extends IntentService
{
  /**
   * Static, so it is shared by every instance of the service and by callers of getCurrentPlaylist;
   * it is only replaced after a load or expand that was not cancelled.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent and never cleared here, so once true every later LOAD or EXPAND on
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the persisted "STATUS" value; broadcastError sends whatever this holds, so callers set
   * the status before calling it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio569213_PlaylistManager()
  {
    super("Audio569213_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
   * onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.LOAD", null, context, Audio569213_PlaylistManager.class);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing or
   * unreadable. On cancel the status is left unchanged, as LOADING; a failure gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // The clock is read before loading, so the age compares the loader's timestamp with the
        // moment the load began.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: now 10,000, timestamp 4,000 gives age 6,000; with maxAge 5,000 the playlist
          // is STALE, and with maxAge 0 it is accepted.
          long age = now - this.playlistLoader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent sends its
          // PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Gives UNKNOWN when nothing has been stored; setStatus writes only enum names, so valueOf
   * receives a constant name.
   */
  static PlaylistStatus loadStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Zendanex.turkeymusic.Audio569213.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions begin with this prefix;
   * the extra keys use a different one.
   */
  public static String getActionPrefix()
  {
    return "com.Zendanex.turkeymusic.Audio569213.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws, it ends
   * in ERROR_SAVING with an error broadcast carrying the name, even if null.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy can see it, but onDestroy skips cancelling while the
      // status is SAVING, so a save is not interrupted.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        // Returning here skips the ERROR_SAVING tail below, which only failures reach.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // commit writes synchronously, so once this returns the static status helpers in other
    // components read the new value.
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Zendanex.turkeymusic.Audio569213.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Both extras are optional: a null file name or playlist id is left out of the broadcast.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * This and the two checks below read the persisted status rather than the field, so they work
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = loadStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = loadStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
    // which onCreate ensures.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a pending or running loader as cancelled by setting its state directly, unless a save
    // is in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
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
    String fileName;
    long maxAge;
    Playlist playlist;
    Intent broadcast;
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set first, so a load whose loader was cancelled still reports LOADING in the
      // not-loaded broadcast.
      setStatus(PlaylistStatus.LOADING);
      fileName = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
      // Without the extra the limit is one day, for example 86,400,000 ms.
      maxAge = intent.getLongExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        playlist = loadPlaylist(fileName, maxAge);
        // Any of three cancel sources counts: the service flag, the loader, or an expander left
        // from an earlier EXPAND on this instance; each ends as CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced only on a successful, uncancelled load.
              currentPlaylist = playlist;
              broadcast.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            broadcast = new Intent();
            broadcast.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
            // loader was cancelled.
            broadcast.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Reached when the file name is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist that a load or earlier expand left current; if none exists
      // it ends in ERROR_EXPANDING with no ids.
      playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // Each id names a string-array resource: files, titles, descriptions and track types,
        // passed to expand in that order.
        int filesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        fileName = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
        // A missing file name is not "", so it can still turn saving on. savePlaylist then reports
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the current id and title, and the lines below copy the rest
            // of the metadata so the expanded playlist keeps it.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.description = playlist.description;
              this.playlistExpander.category = playlist.category;
              this.playlistExpander.author = playlist.author;
              this.playlistExpander.artworkUri = playlist.artworkUri;
              this.playlistExpander.ownerClassName = playlist.ownerClassName;
              expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand because a CANCEL can arrive on the main thread while expansion
        // runs.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the current playlist is replaced and
          // PLAYLIST_EXPANDED is broadcast.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            broadcast = new Intent();
            broadcast.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcast.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status, so the final status
            // reflects the save, not the expansion.
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever playlist is current; a null playlist or file name ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are handled in onStartCommand.
    "com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches work already
    // running; the intent is still passed to super and later ignored by onHandleIntent.
    if ((intent != null) && ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
