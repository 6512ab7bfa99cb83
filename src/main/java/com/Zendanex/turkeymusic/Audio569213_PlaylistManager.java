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

/**
 * Background worker that loads, expands and saves the shared playlist. Intents are handled one at
 * a time on a worker thread. Every status change is also persisted, so other components can query
 * it through loadStatus.
 */
public class Audio569213_PlaylistManager
    extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced only after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Once set, it stays true for the life of this instance.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio569213_PlaylistManager()
  {
    super("Audio569213_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.LOAD", null, paramContext, Audio569213_PlaylistManager.class);
    localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // gets 86400000 ms (24 h) in onHandleIntent.
    localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing or
   * unreadable. On cancel the status is left unchanged, as LOADING; a failure gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long l2 = this.playlistLoader.timestamp;
          // Age of the saved playlist. For example, now 1000 and timestamp 400 give 600; with a
          // max age of 500 it is STALE.
          long l3 = l1 - l2;
          // A positive maximum age rejects playlists that are too old or dated in the future.
          if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status last persisted by setStatus, possibly from an earlier service instance. A
   * stored name that matches no constant makes valueOf throw.
   */
  static PlaylistStatus loadStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.Zendanex.turkeymusic.Audio569213.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.Zendanex.turkeymusic.Audio569213.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty name skips saving and falls through to ERROR_SAVING with
    // an error broadcast. An IOException ends there too.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The field is set first and the preference written with a synchronous commit. This way
   * loadStatus callers on other threads see the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Zendanex.turkeymusic.Audio569213.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status, so callers must call setStatus before this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return loadStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = loadStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = loadStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running, so the file is not left half-written. Only load
    // work is cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A redelivered or restarted service can pass null, so the intent is ignored.
    if (paramIntent == null) {
      return;
    }
    String str3 = paramIntent.getAction();
    String str1;
    long l;
    Playlist localPlaylist;
    Intent localIntent;
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.LOAD".equals(str3))
    {
      setStatus(PlaylistStatus.LOADING);
      str1 = paramIntent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
      l = paramIntent.getLongExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty file name is reported as ERROR_LOADING without touching the loader.
      if ((str1 != null) && (!"".equals(str1)))
      {
        localPlaylist = loadPlaylist(str1, l);
        // A cancel from any source wins over a loaded playlist. The result is discarded and
        // CANCELLED_LOADING is reported.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              paramIntent = new Intent();
              paramIntent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_LOADED");
              paramIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before broadcasting, so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = localPlaylist;
              paramIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", str1);
              paramIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(paramIntent);
            }
          }
          else
          {
            localIntent = new Intent();
            localIntent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
            // loader was cancelled.
            localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", str1);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str1, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(str1, null);
      return;
    }
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.EXPAND".equals(str3))
    {
      setStatus(PlaylistStatus.EXPANDING);
      localPlaylist = currentPlaylist;
      if (localPlaylist != null)
      {
        String str2 = localPlaylist.id;
        // Used as a flag: 1 means save after expanding.
        l = 0;
        // All four resource ids default to 0. getStringArray on id 0 throws
        // Resources.NotFoundException, so senders must supply every id.
        int i = paramIntent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        str3 = paramIntent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
        // A missing file name is not "", so it can still set the flag. savePlaylist then reports
        // ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          l = 1;
        }
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.playlistExpander.description = localPlaylist.description;
              this.playlistExpander.category = localPlaylist.category;
              this.playlistExpander.author = localPlaylist.author;
              this.playlistExpander.artworkUri = localPlaylist.artworkUri;
              this.playlistExpander.ownerClassName = localPlaylist.ownerClassName;
              localPlaylist2 = this.playlistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Checked after build because a cancel from onStartCommand can arrive while tracks are
        // being added.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            localIntent = new Intent();
            localIntent.setAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before broadcasting, so receivers see the expanded playlist.
            currentPlaylist = localPlaylist2;
            localIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          if (l != 0)
          {
            savePlaylist(localPlaylist2, str3);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.SAVE".equals(str3))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are handled in onStartCommand.
    "com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.CANCEL".equals(str3);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so it can interrupt the work
    // onHandleIntent is doing. The intent is still passed to super and reaches onHandleIntent,
    // which does nothing with it.
    if ((paramIntent != null) && ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
