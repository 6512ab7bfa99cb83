/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, keeping one static
 * current playlist between requests. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can read progress through the static getStatus helpers.
 * Results go out as local broadcasts that carry a file name, a playlist id or a status name.
 * CANCEL is caught in onStartCommand, which sets a flag and marks any running loader or expander
 * cancelled.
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

public class Audio569210_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; a successful LOAD or EXPAND sets it, and
   * EXPAND, SAVE and getCurrentPlaylist read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written from onStartCommand and read on the worker thread, hence volatile; once set it is
   * never cleared for this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander fields hold the job in progress, so onStartCommand and onDestroy can
   * cancel it from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last value passed to setStatus; broadcasts read this field rather than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio569210_PlaylistManager()
  {
    super("Audio569210_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent with a maximum age of 0, which turns the staleness check in
   * loadPlaylist off; a LOAD intent without this extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.LOAD", null, context, Audio569210_PlaylistManager.class);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Runs the loader synchronously and returns the Playlist, or null on cancel, failure, a stale
   * timestamp or an exception, each leaving its own status. A successful playlist is also passed
   * to AudioService before it is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // now is taken before load starts, so the age is measured from the start of loading.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge of one day (86,400,000 ms), a timestamp 90,000,000 ms before now
          // gives an age over the limit and STALE; a timestamp after now gives a negative age and
          // is STALE too.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled loader returns null without changing the status set by the caller.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file gets NOT_FOUND, kept apart from read errors, which become ERROR_LOADING.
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
   * Reads what setStatus stored, so it reports the last step of any instance even after the
   * service has stopped, and UNKNOWN if nothing was ever stored. A stored name that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Zendanex.turkeymusic.Audio569210.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getPrefix()
  {
    return "com.Zendanex.turkeymusic.Audio569210.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty
   * name, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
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

  /**
   * Updates the field first, then persists the name with commit, which writes synchronously, so a
   * broadcast built after this call matches what getStatus returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Zendanex.turkeymusic.Audio569210.PlaylistManager", Context.MODE_PRIVATE);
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
   * Sends the generic ERROR broadcast with the current status name; the file name and playlist id
   * are added only when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts for both isLoading and isSaving, so during an expand both return true.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every result is sent through this manager, so it must exist before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left to finish, but the expander below is cancelled
    // regardless.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the name is checked, so a bad request briefly reports LOADING
        // before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is one day.
        long maxAge = intent.getLongExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Any cancel signal drops the result, even one that finished loading; currentPlaylist
          // stays unchanged although loadPlaylist may already have passed the playlist to
          // AudioService.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Apart from setCurrentPlaylist, currentPlaylist changes only here and in EXPAND, so
              // a failed load keeps the previous playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // A null result with no cancel covers STALE, NOT_FOUND and load errors; the status
            // extra tells receivers which one.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on currentPlaylist, so a playlist must already be held; otherwise
        // ERROR_EXPANDING is broadcast with no id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // A missing resource id defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty-string check, so a save can still be requested;
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the source id and title plus the metadata copied below; the
              // four resource arrays go to expand together, and build yields the new playlist.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.author = source.author;
                playlistExpander.info = source.info;
                playlistExpander.description = source.description;
                playlistExpander.artworkUri = source.artworkUri;
                playlistExpander.ownerClassName = source.ownerClassName;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expansion, so a cancel that arrives while expanding discards the result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            // EXPANDED is stored and AudioService is told before the broadcast, and only then does
            // the optional save run, moving the status on to SAVING and then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes currentPlaylist; when none is held, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here before the intent is queued, so CANCEL takes effect while onHandleIntent is
    // still busy with an earlier job.
    if ((intent != null) && ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The CANCEL intent is still handed to super afterwards, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
