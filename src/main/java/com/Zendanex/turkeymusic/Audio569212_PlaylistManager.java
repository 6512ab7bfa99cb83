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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.
 */
public class Audio569212_PlaylistManager extends IntentService {
  /**
   * Prefix of the intent actions and broadcasts.
   */
  private static final String PREFIX = "com.Zendanex.turkeymusic.Audio569212.PlaylistManager.";

  /**
   * Name of the SharedPreferences file holding the status.
   */
  private static final String PREFS_NAME = "com.Zendanex.turkeymusic.Audio569212.PlaylistManager";

  /**
   * Prefix of the intent extras.
   */
  private static final String EXTRA_BASE = "com.Zendanex.turkeymusic.PlaylistManager.extra.";
  
  /**
   * Actions for Intents sent to the PlaylistManager. See onHandleIntent() for descriptions of how
   * these Intents are processed.
   */
  private static final String
  ACTION_CANCEL = PREFIX + "action.CANCEL",
  ACTION_EXPAND = PREFIX + "action.EXPAND",
  ACTION_LOAD   = PREFIX + "action.LOAD",
  ACTION_SAVE   = PREFIX + "action.SAVE";
  
  /**
   * Extras for Intents sent to the PlaylistManager. Intents can contain one or more of these
   * values. Individual intent actions use these differently. Look at the onHandleIntent() method
   * to see how these are used.
   */
  private static final String
  EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
  EXTRA_FILENAME                = EXTRA_BASE + "FILENAME",
  EXTRA_FILES_RES_ID            = EXTRA_BASE + "FILES_RES_ID",
  EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE + "MAX_AGE_MILLISECS",
  EXTRA_PLAYLIST_ID             = EXTRA_BASE + "PLAYLIST_ID",
  EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE + "SAVE_AFTER_EXPANDING",
  EXTRA_STATUS                  = EXTRA_BASE + "STATUS",
  EXTRA_TITLES_RES_ID           = EXTRA_BASE + "TITLES_RES_ID",
  EXTRA_TRACK_TYPES_RES_ID      = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  
  /**
   * The default maximum age of a playlist file is 24 hours. It is used when a load Intent
   * doesn't carry a maximum age.
   */
  private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  
  /**
   * Playlist Broadcasts.
   */
  public static final String
  BROADCAST_BASE             = PREFIX + "broadcast.",
  BROADCAST_ERROR            = BROADCAST_BASE + "ERROR",
  BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED",
  BROADCAST_PLAYLIST_LOADED  = BROADCAST_BASE + "PLAYLIST_LOADED",
  BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_BASE + "PLAYLIST_NOT_LOADED",
  BROADCAST_PLAYLIST_SAVED   = BROADCAST_BASE + "PLAYLIST_SAVED";
  
  /**
   * Current status of the PlaylistManager.
   */
  private volatile PlaylistStatus status;
  
  /**
   * Used for sending Broadcast Intents.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * The master copy of the playlist is contained here. Instead of saving the playlist over and
   * over again with different parts expanded, the expanded playlist is kept in memory and
   * written to disk when a save is requested.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set by cancel and destroy on the main thread and used by onHandleIntent() on the worker
   * thread, so these fields are volatile.
   */
  private volatile Playlist.PlaylistLoader worker;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  /**
   * Creates an IntentService. Invoked by your subclass's constructor.
   *
   */
  public Audio569212_PlaylistManager() {
    // The name given to IntentService's worker thread.
    super("Audio569212_PlaylistManager");
    // Held in memory only until the first setStatus() call writes it to SharedPreferences.
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Create an Intent to load a Playlist.
   *
   * @param context      The current Context.
   * @param filename     The filename of the Playlist to load.
   * @return A new Intent, primed for loading a Playlist without an age limit.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio569212_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME,          filename);
    // A max age of 0 turns the age check off. An Intent without this extra gets the 24-hour
    // default instead.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return i;
  }
  
  /**
   * Loads a playlist from a file. If a maximum age is given and the file is older than that (or
   * dated in the future), the status is set to stale and nothing is loaded.
   *
   * @param filename       Filename of the playlist to load.
   * @param maxAgeMillisecs The maximum possible age of the file in milliseconds. Values of 0 or
   *                       less disable the check.
   * @return A Playlist, or null if it could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Create a new worker.
    worker = new Playlist.PlaylistLoader();

    // Load
    if (worker != null) {
      Playlist playlist = null;
      
      try {
        // The time is taken before reading, so the time spent reading the file doesn't count
        // toward its age.
        long now = System.currentTimeMillis();
        worker.load(this, filename);
  
        // A cancelled read returns null without changing the status, so the caller's LOADING
        // stays; a failed one gives ERROR_LOADING.
        if (worker.isCancelled() || worker.hasFailed()) {
          if (!worker.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
  
        // Check if the file is too old to load
        long age = now - worker.timestamp;
        
        // If there was a maxAge passed, compare
        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          // File is too old.
          setStatus(PlaylistStatus.STALE);
          
          // For example, with the 24-hour default of 86,400,000 ms, a file cached 25 hours ago has
          // an age of 90,000,000 ms and ends here.
          return playlist;
        }
        
        // Load playlist
        playlist = worker.toPlaylist(this);
        // FRESH is set before AudioService gets the playlist and before the caller broadcasts.
        setStatus(PlaylistStatus.FRESH);
        
        // Send the Playlist to the AudioService
        AudioService.onPlaylistLoaded(playlist);
        
        return playlist;
      } catch (FileNotFoundException e) {
        // A missing file is not logged. Listeners see NOT_FOUND through EXTRA_STATUS in the
        // NOT_LOADED broadcast.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return null;
  }

  /**
   * Static method used to determine the current status.
   *
   * @param c A ContextWrapper.
   * @return The current PlaylistStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the status that setStatus() stored, so other components can poll it without listening
    // for broadcasts.
    SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sp != null) {
      if (sp.contains("STATUS")) {
        // valueOf() throws IllegalArgumentException for a name that no constant has, so renaming a
        // PlaylistStatus constant breaks a value saved under the old name.
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  /**
   * PlaylistManager prefix.
   *
   * @return Playlist Manager prefix.
   */
  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Sets the current playlist which each PlaylistManager action works with.
   *
   * @param playlist The new Playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Static, so every service instance and every caller shares the same playlist.
    currentPlaylist = playlist;
  }

  /**
   * Handle saving the Playlist.
   *
   * @param playlist The Playlist to save.
   * @param filename The name of the file to save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
    // an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses the worker field, so a cancel Intent can reach this loader. onDestroy()
      // leaves it alone while the status is SAVING.
      worker = new Playlist.PlaylistLoader(playlist);
      
      if (worker == null) {
        return;
      }
      
      try {
        worker.save(this, filename);
        // SAVED is stored before the broadcast, so a receiver that calls getStatus() sees it.
        setStatus(PlaylistStatus.SAVED);
  
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    // Reached for invalid arguments or when save() throws.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Set the current status of the PlaylistManager.
   *
   * @param newStatus New status.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    
    // Save the status in SharedPreferences so other classes don't have to rely on the broadcast
    // Intents to read the status of the PlaylistManager.
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows. Blocking is acceptable on the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcasts an error carrying the current status.
   */
  private void broadcastError(String playlistFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every caller sets the status first, so this carries the reason for the error.
    intent.putExtra(EXTRA_STATUS, status.name());
  
    if (playlistFilename != null) {
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    }
  
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Gets the current Playlist.
   *
   * @return The current Playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks if the service is expanding a playlist.
   *
   * @param c The Context to use to get SharedPreferences.
   * @return true if the service is expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper c) {
    return getStatus(c) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the service is loading a playlist.
   *
   * @param c The Context to use to get SharedPreferences.
   * @return true if the service is loading a playlist.
   */
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the service is saving a playlist.
   *
   * @param c The Context to use to get SharedPreferences.
   * @return true if the service is saving a playlist.
   */
  static boolean isSaving(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    // EXPANDING also counts as saving, because an expand Intent may end by saving the playlist.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Get the broadcaster.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancel any loading or saving jobs if they haven't finished already.
    if (status != PlaylistStatus.SAVING && worker != null) {
      if (worker.isPending() || worker.isRunning()) {
        worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null Intent is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist = null;

      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so even an invalid request passes through
        // LOADING.
        setStatus(PlaylistStatus.LOADING);
        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        
        // A missing extra means the 24-hour default. createLoadIntent() sends 0 to disable the
        // check.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          MAX_AGE_MILLISECS);
        
        // A missing or empty filename is an error.
        if (playlistFilename != null && !"".equals(playlistFilename)) {
          playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        
        // A cancel can arrive while load() runs. It takes priority over a loaded playlist,
        // which then never becomes current.
        if (cancelled || (worker != null && worker.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
  
        // If it worked, send out Broadcast Intent.
        if (playlist != null) {
          if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
  
            // Save the playlist
            currentPlaylist = playlist;

            // Send a Broadcast Intent.
            i.putExtra(EXTRA_FILENAME, playlistFilename);
            // currentPlaylist is replaced only by a load that succeeded and was not cancelled.
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
          }
        } else {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
  
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
          // was cancelled without an exception.
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, playlistFilename);
          broadcaster.sendBroadcast(i);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand Playlist
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so a concurrent setCurrentPlaylist() can't swap the playlist during the
        // expand.
        Playlist current = currentPlaylist;
        
        if (current != null) {
          String playlistId = current.id;
          // All four resource ids must name string arrays. A missing extra gives 0, which
          // getStringArray() rejects with Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,           0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,         0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
          String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the save. A null filename passes this check, and
          // savePlaylist() then reports ERROR_SAVING.
          boolean saveAfter =
            !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            false);
    
          // If the task was cancelled before even running, don't expand
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            Resources res = getResources();
          
            if (res != null) {
              // Kept in a field so onStartCommand() and onDestroy() can cancel it.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
            
              if (expander != null) {
                // Expand an asset playlist: read the given arguments
                String[] mediaFiles        = res.getStringArray(filesResId);
                String[] mediaTitles       = res.getStringArray(titlesResId);
                String[] mediaDescriptions = res.getStringArray(descriptionsResId);
                String[] mediaTypes        = res.getStringArray(trackTypesResId);
              
                // Preserve values from the current playlist
                expander.loadMode    = current.loadMode;
                // The expander starts with only the id and title, so the remaining metadata is
                // copied over.
                expander.description = current.description;
                expander.author      = current.author;
                expander.version     = current.version;
                expander.ownerClassName = current.ownerClassName;
              
                // Expand the media files
                playlist = expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes)
                  .build();
              }
            }
          }
  
          // See if the task was cancelled while it was running.
          if (expander != null && expander.isCancelled()) {
            // A cancel during the expand takes priority over any result.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
          
            // Send the expanded Playlist to the AudioService
            AudioService.onPlaylistExpanded(playlist);
          
            // Send a broadcast.
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
  
              // Save the playlist
              currentPlaylist = playlist;
            
              // Send a Broadcast Intent.
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(i);
            }
          
            // Save the playlist too?
            if (saveAfter) {
              // The status goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(playlist, playlistFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else {
          // Expanding needs a playlist that was loaded or set earlier.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds now. Null ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // To make the service as responsive as possible to the cancel command, that command is
      // checked for here and processed immediately.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Cancel the current job.
        cancelled = true;
      
        if (worker != null) {
          worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
  
        if (expander != null) {
          expander.cancel();
        }
  
        // Stopping destroys the service, and IntentService then drops any Intents still in the
        // queue.
        stopSelf();
      }
    }
    
    // Still queues the Intent, including a cancel, which onHandleIntent() then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
