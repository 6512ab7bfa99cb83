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
 * An {@link IntentService} subclass for handling asynchronous load, expand and save
 * requests for playlists. Clients communicate with this service through {@link Intent}s
 * with specific actions.
 * <p>
 * In addition a set of broadcast actions are defined that are sent as local intent
 * broadcasts when significant events occur (such as a successful load or save operation).
 */

public class Audio569218_PlaylistManager extends IntentService {

    /**
     * Intent action prefix for all playlist manager actions.
     *
     * @see #getActionPrefix()
     */
    public final static String ACTION_PREFIX =
            "com.Zendanex.turkeymusic.Audio569218.PlaylistManager.";

    /**
     * Action to load a playlist file from a specified filename.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand the current playlist from string array resources.
     */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current playlist to a file, which must be passed as extra data.
     */
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel any activity related to an ongoing playlist load or expand task.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action for when a playlist has been loaded successfully from a file.
     *
     * @see #getActionPrefix()
     */
    public final static String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for when a playlist has been expanded successfully.
     *
     * @see #getActionPrefix()
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action for when a playlist has been saved successfully to a file.
     *
     * @see #getActionPrefix()
     */
    public final static String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for when a playlist could not be loaded from a file, for example
     * because it was not found, was too old or could not be read.
     *
     * @see #getActionPrefix()
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for when a load, expand or save operation failed or was cancelled.
     *
     * @see #getActionPrefix()
     */
    public final static String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    /**
     * Supplementary data extra provided for error broadcasts containing the
     * {@link PlaylistStatus} that reports the current status of the service.
     */
    public final static String EXTRA_STATUS = "com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS";

    /**
     * Supplementary data extra stating the name of the file that was the subject of the action.
     */
    public final static String EXTRA_FILENAME = "com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME";

    /**
     * Supplementary data extra that is used to pass the unique ID of the {@link Playlist}
     * that was the subject of the action.
     */
    public final static String EXTRA_PLAYLIST_ID = "com.Zendanex.turkeymusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Supplementary data extra to specify the maximum age of a playlist in milliseconds
     * when loading it from a file. Any playlist whose last update time is older than
     * the time of the load request less this maximum age value will not be loaded.
     * <p>
     * If this extra is unspecified the maximum age is 24 hours. A value of 0 disables
     * the check on the playlist age.
     * <p>
     * The value of this extra is a long data type.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Supplementary data extra to specify the resource ID of a String array resource containing
     * filenames of sound files to expand into a playlist. There must be matching string
     * arrays identified with the {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID} extras.
     * <p/>
     * The value of this extra is an integer data type.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Supplementary data extra to specify the resource ID of a String array resource that will
     * be used as titles corresponding to each of the sound files defined in the
     * {@link #EXTRA_FILES_RES_ID} extra data String array.
     * <p>
     * The value of this extra is an integer data type.
     */
    public final static String EXTRA_TITLES_RES_ID =
            "com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Supplementary data extra to specify the resource ID of a String array resource that will
     * be used as descriptions corresponding to each of the sound files defined in the
     * {@link #EXTRA_FILES_RES_ID} extra data String array.
     * <p>
     * The value of this extra is an integer data type.
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Supplementary data extra to specify the resource ID of a String array resource that will
     * be used as track types corresponding to each of the sound files defined in the
     * {@link #EXTRA_FILES_RES_ID} extra data String array.
     * <p>
     * The value of this extra is an integer data type.
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Supplementary data extra to specify a boolean if after expanding a playlist, the
     * expanded playlist should be automatically saved to a file.
     * <p>
     * If this extra is specified, the {@link #EXTRA_FILENAME} attribute must be defined
     * and must not be empty.
     * <p>
     * The value of this attribute is a boolean value and defaults to false.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the shared preferences in which the status is stored.
     */
    private final static String PREFERENCE_NAME =
            "com.Zendanex.turkeymusic.Audio569218.PlaylistManager";

    /**
     * Shared preferences key of the stored status.
     */
    private final static String KEY_STATUS = "STATUS";

    /**
     * {@link LocalBroadcastManager} used to send all broadcasts of this service.
     */
    private LocalBroadcastManager broadcaster;


    /**
     * Default maximum age for a playlist to be loaded from a file unless
     * specified in the load call is 24 hours.
     */
    private final static long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /*
     * The worker delegate that performs the load and save of playlists from and to files
     * outside the UI thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /*
     * The worker delegate that performs the expansion of playlists from raw files outside the UI
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Status of the current operation being performed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Global boolean to indicate the busy execution of a loading or expansion task has been
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist in use.
     */
    private static Playlist currentPlaylist;

    /**
     * Empty constructor, which calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public Audio569218_PlaylistManager() {
        // The name is used for the single worker thread that runs onHandleIntent, so load, expand
        // and save requests run one at a time in arrival order.
        super("Audio569218_PlaylistManager");
    }

    /**
     * Creates a load intent for this {@link IntentService}.
     *
     * @param context       Context in which to create this intent
     * @param playlistFile  file to load
     * @return LOAD intent for a setup load operation
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent i;
        i = new Intent(Audio569218_PlaylistManager.ACTION_LOAD, null, context, Audio569218_PlaylistManager.class);
        i.putExtra(Audio569218_PlaylistManager.EXTRA_FILENAME, playlistFile);
        // A maximum age of 0 skips the age check in loadPlaylist, so a setup load accepts a file
        // of any age.
        i.putExtra(Audio569218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // never too old
        return i;

    }

    /**
     * Helper method for the worker thread to load a playlist from a file.
     *
     * @param filename          name of file to load
     * @param maxAgeMillisecs   maximum age of the file in milliseconds, or 0 for no check
     * @return the loaded playlist or null if there was an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before load() runs, so the time spent reading the file does not
                // count toward the playlist's age.
                final long systemTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Stop if loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel leaves the status unchanged here; onHandleIntent decides between
                    // the cancelled and not-loaded outcomes.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long updateTime = this.loader.timestamp;
                // Age in milliseconds. With the default maximum of
                // 86,400,000 (24 hours), a file updated 25 hours earlier has an age of 90,000,000
                // and is reported STALE.
                final long age = systemTime - updateTime;
                // A negative age means the update time is later than the request time, and is also
                // treated as stale. A maximum of 0 or less disables both checks.
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches the audio service. Stale and failed loads
                    // return null.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the stored status of the service as an enumerated value.
     *
     * @return  playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is read from preferences rather than the instance field, so the static
        // helpers work from any context without a service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREFERENCE_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String statusValue = sharedPrefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Get the action prefix for all static action definitions in this class.
     *
     * @return  the string prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Attribute setter method for the current playlist.
     *
     * @param playlist the playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it is shared by all instances and is kept after the
        // service stops, for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Store the playlist in a file.
     *
     * @param playlist  playlist to store
     * @param playlistFile   playlist filename to write to
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // If the playlist is null or the playlist filename is missing, then a save cannot be
        // performed.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            // The status must be set before broadcastError, because the error broadcast carries
            // the current status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load, so a later cancel request targets
        // this save. onDestroy skips loaders while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, playlistFile);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the save completed
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
            return;
        }

    }

    /**
     * Set the current status of the playlist as an enumerated value.
     *
     * @param status    status to set as an enumerated value
     */
    private void setStatus(PlaylistStatus status) {
        // Store a local copy of the status
        this.status = status;
        // If available, store a public copy of the status in the application preferences
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFERENCE_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously. The new value is therefore in the preferences
                // before any broadcast that follows, and receivers querying getStatus do not read
                // a stale status.
                editor.commit();
            }
        }
    }

    /**
     * Utility method to broadcast an {@link Intent} error with {@link #BROADCAST_ERROR}
     * and the current status and filename to support error reporting.
     *
     * @param filename     filename associated with error or null
     * @param playlistId   ID of playlist associated with error or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers always set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static helper method to check the current status for whether the service is busy
     * expanding raw sounds into a playlist.
     *
     * @param context   context to check
     * @return true if the service is busy expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers compare against the last persisted status. They reflect what the worker
        // last recorded, not whether a thread is actually running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static helper method to check the current status for whether the service is busy
     * loading or expanding a playlist.
     *
     * @param context   context to check
     * @return true if the service is busy loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static helper method to check the current status for whether the service is busy
     * saving or expanding a playlist.
     *
     * @param context   context to check
     * @return true if the service is busy saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, so no broadcast may be sent before onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    /**
     * Cancels any loading or expansion still running.
     */
    public void onDestroy() {
        // Immediately cancel any loading stream in the current load() operation
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Immediately cancel any processing in the expander
        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    // Handles requests to load, expand and save playlists.
    protected void onHandleIntent(Intent intent) {
        String action;
        // A null intent maps to an empty action, which matches no branch and is ignored.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "";
        }
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String playlistFile
                    = intent.getStringExtra(Audio569218_PlaylistManager.EXTRA_FILENAME);
            // Without the extra, the age limit is DEFAULT_MAX_AGE, 24 hours. An explicit 0
            // disables the check.
            long maxAgeMillisecs = intent.getLongExtra(
                    Audio569218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE);
            // See if this was a null operation
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            PlaylistStatus statusNow;
            Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
            // Cancellation takes precedence over the load result. A playlist that finished loading
            // is still discarded if a cancel arrived while it was loading.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                statusNow = PlaylistStatus.CANCELLED_LOADING;
                setStatus(statusNow);
                broadcastError(playlistFile, null);
                return;
            }
            if (loadedPlaylist != null) {
                // If loading succeeded, update the playlist and the status
                // Broadcast the loaded playlist
                if (loadedPlaylist != null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;
                    intent.putExtra(EXTRA_FILENAME, playlistFile);
                    intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(intent);
                }
                return;
            } else {
                // The load failed so generate a broadcast with the current status
                // which will be the error, and the desired filename
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever the load left: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader was cancelled.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcaster.sendBroadcast(intent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the current playlist, so a LOAD (or setCurrentPlaylist) must have
            // supplied one first.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // Without a current playlist there is nothing to expand
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Get the resource IDs of the arrays to be expanded from the arguments
            int filesResId
                    = intent.getIntExtra(Audio569218_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId
                    = intent.getIntExtra(Audio569218_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId
                    = intent.getIntExtra(Audio569218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            int trackTypesResId
                    = intent.getIntExtra(Audio569218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                    0);
            String playlistId = playlist.id;
            Playlist resultingPlaylist = null;
            String filename =
                    intent.getStringExtra(Audio569218_PlaylistManager.EXTRA_FILENAME);
            boolean saveAfterExpand =
                    intent.getBooleanExtra(Audio569218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);
            // Only an empty filename turns the save off. A null filename keeps it on, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpand = false;
            }
            PlaylistStatus statusNow;
            // A cancel that arrived before this request was handled stops the expansion before any
            // work.
            if (cancelled) {
                statusNow = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(statusNow);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // Get resources from the context. If no resources then reject the call
                // to expand anything
                Resources resources = getResources();
                if (resources != null) {
                    // Initialize the expander and add the tracks to expand
                    this.expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.author = playlist.author;
                        this.expander.category = playlist.category;
                        this.expander.version = playlist.version;
                        this.expander.ownerClassName = playlist.ownerClassName;
                        resultingPlaylist =
                                this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // If the expansion was cancelled then we should broadcast the status and exit
            // with the resulting playlist being null.
            if (expander != null && expander.isCancelled()) {
                // Cancelled expansions
                statusNow = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(statusNow);
                broadcastError(null, playlistId);
                return; // no playlist as a result
            }
            // Expansion succeeded
            if (resultingPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Update the media player service with the expanded playlist before proceeding further
                AudioService.onPlaylistExpanded(resultingPlaylist);
                // Notify observers of the expanded playlist
                if (resultingPlaylist != null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before broadcasting, so observers see the
                    // expanded playlist.
                    currentPlaylist = resultingPlaylist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                    broadcaster.sendBroadcast(intent);
                }
                // See if we are also supposed to save the playlist automatically and if
                // so do it
                if (saveAfterExpand) {
                    savePlaylist(resultingPlaylist, filename);
                }
                return;
            } else {
                statusNow = PlaylistStatus.ERROR_EXPANDING;
                setStatus(statusNow);
                broadcastError(null, playlistId);
                return;    // no playlist as a result
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save requests ignore cancel requests.
            setStatus(PlaylistStatus.SAVING);
            String playlistFile
                    = intent.getStringExtra(
                    Audio569218_PlaylistManager.EXTRA_FILENAME);

            // The save always uses the static current playlist. With none loaded, it fails with
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFile);

        } else if (Audio569218_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // do nothing. This intent is just a signal
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // take effect while the worker thread is still busy with an earlier request. The shared
        // fields are volatile so the worker sees the change.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is checked by the load and expand branches. It covers requests that
                // have not yet created their loader or expander.
                cancelled = true;
                // Immediately cancel any loading stream in the current load() operation
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Immediately cancel any processing in the expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service after any cancellation request
                stopSelf();
            }
        }
        // The intent, including a cancel, is still passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
