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

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio569216_PlaylistManager extends IntentService {

    /**
     * Prefix of the intent actions handled and broadcast by this service.
     */
    private static final String PREFIX = "com.Zendanex.turkeymusic.Audio569216.PlaylistManager.";

    /**
     * Name of the shared preferences holding the current status.
     */
    private static final String PREFS_NAME = "com.Zendanex.turkeymusic.Audio569216.PlaylistManager";

    /**
     * Prefix of the intent extras.
     */
    private static final String EXTRA_PREFIX = "com.Zendanex.turkeymusic.PlaylistManager.extra.";

    /**
     * Intent actions handled.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent.
     */
    private static final String ACTION_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Parameters of the intents of actions handled and extras of broadcasts sent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /**
     * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
     * read and write these fields on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio569216_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio569216_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age, so this intent never gets a
     * STALE result.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio569216_PlaylistManager.ACTION_LOAD, null,
                context, Audio569216_PlaylistManager.class);
        intent.putExtra(Audio569216_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio569216_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Attempts to load the saved playlist from the given file if the file 'age' is
     * less than the given number of milli-seconds.
     *
     * @param loadFrom  the name of the file to load the saved playlist from
     * @param maxAge the maximum file age in milli-seconds;
     *                  or zero or less to always load the playlist from the file
     *
     * @return  the Playlist loaded, or null if the file does not exist, could not be loaded,
     * 			or if the file is older than maxAge milli-seconds
     */
    private Playlist loadPlaylist(String loadFrom, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // time just before loading, used to compute the file's age
                long now = System.currentTimeMillis();

                loader.load(this, loadFrom);

                // stop if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {

                    // A cancel returns without changing the status, which stays LOADING as set
                    // by the caller; a failure gives ERROR_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: now 10000, timestamp 4000 gives age 6000, which is accepted with a
                // one-day maxAge of 86400000.
                long age = now - loader.timestamp;

                // A negative age, from a file time later than now, counts as stale unless maxAge
                // is zero or less.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current PlaylistStatus from SharedPreferences.
     *
     * @param context the Context used to read the status
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio569216_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws on a name that is not a constant. The value is only written by
            // setStatus with name(), so renaming a constant breaks reading values already stored.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Returns the prefix used in intent actions for this classes actions and broadcasts.
     *
     * @return String
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the current Playlist - setter intended for users of this class.
     *
     * @param playlist  the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     *
     * @param toSave  the playlist to save
     * @param saveTo    the file name of the playlist to create or overwrite
     */
    private void savePlaylist(Playlist toSave, String saveTo) {
        // A null or empty file name writes nothing and reports ERROR_SAVING.
        if ((toSave == null) || (saveTo == null) || "".equals(saveTo)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveTo, null);
            return;
        }

        // SAVING must be set before the loader exists, because onDestroy does not cancel the
        // loader while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(toSave);

        if (loader != null) {
            try {
                loader.save(this, saveTo);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveTo);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveTo, null);
            }
        }
    }

    /**
     * Keeps the field and the stored value in step. commit() writes before returning, so getStatus
     * in other components sees the new status at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store status so other components can read it
        SharedPreferences prefs = this.getSharedPreferences(Audio569216_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the ERROR intent with appropriate extras.
     *
     * @param loadFileName  the name of the file concerned or null
     * @param playlistID  the id of the playlist concerned or null
     */
    private void broadcastError(String loadFileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio569216_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at the time of the call, so callers set the error status
        // first.
        broadcastIntent.putExtra(Audio569216_PlaylistManager.EXTRA_STATUS, status.name());
        if (loadFileName != null) {
            broadcastIntent.putExtra(Audio569216_PlaylistManager.EXTRA_FILENAME, loadFileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(Audio569216_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current Playlist.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context the Context used to determine the current status
     * @return  boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#LOADING} or {@link
     * PlaylistStatus#EXPANDING}.
     *
     * @param context the Context used to determine the current status
     * @return  boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#SAVING} or {@link
     * PlaylistStatus#EXPANDING}.
     *
     * @param context the Context used to determine the current status
     * @return  boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast needs this, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running; only loading work is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // set the initial status of the playlist service
                setStatus(PlaylistStatus.LOADING);

                final String loadFrom = intent
                        .getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name ends the load with ERROR_LOADING before any file
                // access.
                if (loadFrom == null || "".equals(loadFrom)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFrom, null);
                    return;
                }

                // Load saved playlist - if not too old - otherwise null will be returned
                Playlist loadedPlaylist = loadPlaylist(loadFrom, maxAge);

                // return early if cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFrom, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    // Broadcast that a new playlist has been loaded / re-loaded
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // update the CurrentPlaylist
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFrom);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, and
                    // LOADING after a cancelled loader apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, loadFrom);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio569216_PlaylistManager.currentPlaylist;
                String oldID = null;

                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    oldID = playlist.id;

                    // Missing extras default to resource id 0, and getStringArray throws
                    // Resources.NotFoundException for it. Nothing here catches that, so all four
                    // ids are required.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = ((!"".equals(saveTo))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));

                    // report if cancelled before expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so a CANCEL intent or onDestroy can cancel it during
                            // expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // copy the current playlist's owner screen to the expander
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // return early if cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and sets its own status, so the
                        // final status is SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so no playlist id is
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set the initial status of the playlist service
                setStatus(PlaylistStatus.SAVING);

                String saveTo = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current. If nothing is current, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio569216_PlaylistManager.currentPlaylist, saveTo);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent takes intents one at a time and
        // would reach CANCEL only after the work it should stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Any of these flags makes the running load or expand report itself as
                    // cancelled when it finishes.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
