/*
 * Runs an audio playlist screen that drives a separately running playback service: onStart binds
 * the service and registers local receivers, onStop unbinds and unregisters them, and the
 * service's broadcasts keep the seek bar, times, title and play/pause buttons in step. The
 * playlist is either built at once from resource arrays or requested by intent from a playlist
 * manager service, whose LOADED and EXPANDED broadcasts replace the playlist field and hand the
 * list to the playback service. Context-menu actions, keyed by group id, cover track info,
 * ringtone setting, sharing and cache downloads. Track info is fetched by background loaders
 * behind a progress dialog and then shown in an info dialog, and ringtone setting needs both the
 * write-settings and the storage permission. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist.
 */
package com.Zendanex.turkeymusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as the list adapter's
 * row-click and context-menu callback, so every user action on this screen arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio569218 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

    /**
     * Lowercasing the literal yields the fixed name audio_event, independent of any state of the
     * activity.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean keepAlive = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string material.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private int lastRotation = -1;

    /**
     * Track index taken from the AutoPlayTrack launch extra, with -1 meaning none. Whichever of
     * onServiceConnected or refreshList first sees it with both a playlist and a service present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set by startRefreshProgress when no refresh menu item exists yet, so that
     * onCreateOptionsMenu can attach the spinner once the item is inflated; saved across
     * recreation together with needRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; when it is false, onCreateOptionsMenu removes the
     * refresh item, and otherwise it keeps a reference to that item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. Its OK and cancel handlers
     * clear it, and onCreate uses it to load the saved playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the track-info dialog. fillTrackInfo writes these six fields and
     * onPrepareDialog(2) reads them. onSaveInstanceState and onCreate carry them across
     * recreation, so a reopened dialog shows the same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state so that after recreation onPrepareDialog(3) can start the fetch again.
     * It is set to null once showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Loader started by onPrepareDialog(3); kept so that the progress dialog's cancel handler and
     * onDestroy can cancel it with interruption.
     */
    MetadataTask pendingTask;

    /**
     * Volatile so that a write made on another thread is seen here. A live-stream URL equal to it
     * makes onPrepareDialog(3) show empty info without fetching, and the value is saved under the
     * LastBad7Html key.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;

    /**
     * True only when the screen is created without saved state and not from a notification. In
     * that case the first track plays once the playlist and the service are both available, unless
     * an explicit AutoPlayTrack is given.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Label resource index, -1 until onCreate asks AppLabels for the default; the share actions
     * use its label when a track yields no text.
     */
    int appLabelId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Which setting the permission flow is for (1 ringtone, 2 notification sound, 3 alarm,
     * matching the context-menu groups) and for which track. Both stay set while a dialog, the
     * system settings page or the runtime permission request is pending, and both are reset to -1
     * when the flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerStreamType streamingMode = PlayerStreamType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;

    private View infoView;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is still pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. refreshPlaybackUi and the service receiver compare it with the no_track
     * string to decide whether to replace it.
     */
    private String statusText;


    private int swatchColor;
    private TextView totalTimeView;
    private ImageButton playButton;

    /**
     * Feature switches for the context-menu actions. onCreateItemContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks the switches again for groups 1 to
     * 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is shown in the toolbar if there is room; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareInActionBar = true;
    /**
     * Next visibility that the blink runnable applies to the current-time label; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that the track-info code posts to
     * it run there rather than on a loader's thread.
     */
    private final Handler handler = new Handler();
    private ImageButton pauseButton;

    private Playlist playlist;

    private AudioService audioService;
    /**
     * Connection for the playback service, bound in onStart and playTrack. On connect it takes the
     * service instance out of the binder, refreshes the controls, reconciles its own playlist with
     * the service's and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the later null checks on
            // audioService cover a reference that yields no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so that the seek bar, times and title match
            // whatever the service is already doing.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time label that the
            // paused state uses elsewhere.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply takes this screen's list, starting from position
                // 0 with auto-resume off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else {

                    // When the service already plays an equivalent list, this screen adopts the
                    // service's instance instead, so the current index and player state live in
                    // one shared object. The adapter is switched to the same instance so the
                    // highlighted row follows the service. A different, non-empty service list is
                    // left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {

                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }

                }

                // An explicit AutoPlayTrack index takes priority over the generic first-track
                // autoplay. Both flags are cleared so a later reconnect does not play again. As in
                // refreshList, a track starts only when the service is stopped, or paused on a
                // different list.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {

                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {

                    if (mayAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }

            }

            // Runs last because getShuffleMode and getRepeatMode can fall back on the service's
            // modes when no preferences are available.
            updateModeIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;

        }

    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl cacheBinding;
    /**
     * Connection for the cache service. On connect it first switches the service to the shared
     * cache file and then merges this screen's own cache file into it. The context-menu cache
     * actions call the bound instance directly whenever cacheService is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio569218_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheBinding = null;

        }

    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs
     * this while playback is paused, and stopBlinking leaves the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }

    });

    /**
     * Refreshes the seek bar and the current-time label from the service. It then reposts itself
     * after 1000 ms only while the service reports playing, so the updates stop by themselves on
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));

                    } else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");

                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);

                    }

                }

            }

        }

    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio569218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent screen class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 is the system write-settings page opened by showSettingsPermissionDialog. The
     * result code is not used; canWriteSettings is asked again instead. When the permission is now
     * held, the saved action continues with the storage-permission step; otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {

                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);

                }

            } else {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Transport buttons act through intents to the playback service when it is known. Prev and
     * next fall back to moving only this screen's cursor when the service plays another list.
     * Shuffle toggles between two orders, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play hands this screen's list to the service and starts it at the playlist's
                    // current index, or at 0 when there is no list. The play action is sent with
                    // startService, so the service is started rather than only bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", playIndex);

                    intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Analytics values are computed but not sent anywhere
                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.prev) {

                // With the service on another list, previous only moves this playlist's cursor and
                // redraws the rows; nothing starts playing until play is pressed.
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            } else if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {

                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                }

            }

        }
    }

    /**
     * Context-menu entries carry the track index as the item id and the action as the group id. Id
     * -1 goes to the superclass. Group 6 asks for track info, and groups 1 to 4 set a ringtone,
     * notification sound or alarm, or share. Groups 11 to 19 drive downloading, playback and cache
     * state for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        Intent cacheIntent;
        Intent playIntent;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {

            return super.onContextItemSelected(item);

        }

        int groupId = item.getGroupId();

        if (groupId == 6) {

            // Track info is fetched lazily: storing the item and showing dialog 3 lets
            // onPrepareDialog(3) start the matching loader.
            if (playlist != null) {

                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null) {

                    playlistItem.type.isLiveStream();

                    pendingItem = playlistItem;
                    showDialog(3);

                }

            }

            return true;

        }

        switch (groupId) {

            case 1:

                // Ringtone, notification and alarm each need two grants: write-settings first,
                // through the system page if it is missing, then storage. The request code 1, 2 or
                // 3 travels with the flow and picks the ringtone type at the end. A disabled
                // feature breaks out of the switch and still reports the item as handled.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        applyWithStoragePermission(1, trackIndex);

                    } else {

                        showSettingsPermissionDialog(1, trackIndex);

                    }

                    return true;

                }

                break;

            case 2:

                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        applyWithStoragePermission(2, trackIndex);

                    } else {

                        showSettingsPermissionDialog(2, trackIndex);

                    }

                    return true;

                }

                break;

            case 3:

                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        applyWithStoragePermission(3, trackIndex);

                    } else {

                        showSettingsPermissionDialog(3, trackIndex);

                    }

                    return true;

                }

                break;

            case 4:

                // Sharing sends the track text through the standard text/plain send action. When
                // no intent could be built, a toast explains why and the code falls through to the
                // final return true.
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem shareItem = playlist.getItem(trackIndex);

                        if (shareItem != null) {

                            String listeningText = buildListeningText(shareItem);

                            // An empty text is replaced by a generic line naming the app label.
                            if (listeningText.length() == 0) {

                                listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                    if (intent != null) {

                        startActivity(intent);

                        return true;

                    }

                }

                break;

            // Group 11 downloads the track and plays it when the download is done, and only
            // downloadable, non-live items qualify. The completion action is a PendingIntent for
            // the service's PLAY action carrying the index, playlist id, manager prefix and title.
            // It also carries a PendingIntent for the manager's load intent on the saved playlist
            // file.
            case 11:

                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if ((cacheItem != null) && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {

                        // A fresh id per download serves as the PendingIntent request code, so two
                        // pending downloads do not resolve to one PendingIntent that shares its
                        // extras.
                        int notificationId = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String notificationTitle = cacheItem.title;

                        playIntent = new Intent("com.Zendanex.turkeymusic.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {

                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_ID", playlist.id);

                        }

                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569218_PlaylistManager.getActionPrefix());

                        if ((notificationTitle != null) && !notificationTitle.isEmpty()) {

                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.TITLE", notificationTitle);

                        }

                        Intent loadIntent = Audio569218_PlaylistManager.createLoadIntent(this, "Audio569218_playlist.json");

                        int loadIntentRequestCode = IdGenerator.next();
                        // Both PendingIntents are created immutable, so whoever fires them cannot
                        // change their extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);

                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {

                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the
                            // cache service if needed.
                            if (cacheService != null) {

                                cacheService.download(cacheItem.uri, false, true, pendingIntent);

                            } else {

                                cacheIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);

                            }

                            // Analytics values are computed but not sent anywhere
                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;

                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;

                    }

                }

                return true;

            // Group 12 downloads without playing; the intent fallback sets AUTOPLAY to false and
            // carries no completion intent.
            case 12:

                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if ((cacheItem != null) && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {

                        if (cacheService != null) {

                            cacheService.downloadItem(cacheItem.uri);

                            return true;

                        }

                        cacheIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", cacheItem.uri);
                        cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false);

                        startService(cacheIntent);

                        return true;

                    }

                }

                return true;

            // Group 13 cancels a download only through a bound cache service; without one the item
            // is still reported as handled.
            case 13:

                if ((playlist != null) && (cacheService != null)) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {

                        cacheService.cancelDownload(cacheItem.uri);

                        return true;

                    }

                }

                return true;

            // Groups 14 and 15 both play the row, exactly as a tap on it does.
            case 14:
            case 15:

                playTrack(trackIndex);

                // Analytics values are computed but not sent anywhere
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service is playing; otherwise the menu item does nothing. Both first zero
            // startPosition and turn auto-resume off.
            case 16:

                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);

                    return true;

                }

                return true;

            case 17:

                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);

                    return true;

                }

                return true;

            // Group 18 restarts a track. For the service's current track it seeks to 0 and also
            // zeroes the cached progress. For any other track only the cached progress is cleared,
            // which needs the cache service. The rows are redrawn when something changed.
            case 18:

                if ((audioService != null) && (playlist != null)) {

                    boolean updateUi = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        }

                        updateUi = true;

                    } else if (cacheService != null) {

                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        updateUi = true;

                    }

                    if (updateUi) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }

                    }

                }

                return true;

            // Group 19 removes the cached copy, either directly through a bound cache service or
            // with a DELETE intent.
            case 19:

                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {

                        if (cacheService != null) {

                            cacheService.deleteItem(cacheItem.uri);

                            return true;

                        }

                        cacheIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", cacheItem.uri);

                        startService(cacheIntent);

                        return true;

                    }

                }

                return true;

            default:

                return super.onContextItemSelected(item);

        }

        // Reached when groups 1 to 4 are disabled or when sharing built no intent.
        return true;

    }

    /**
     * Sets up the controls and the list, and restores dialog and refresh state from the bundle. It
     * then decides how the playlist arrives: a saved or expanded list comes through the playlist
     * manager's broadcasts, or a list is built synchronously from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569218_activity_title);

        // The transport controls come from a ViewStub. NO_ID keeps the inflated root's own id, and
        // the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {

                stub.setVisibility(View.GONE);

            }

        }

        // These are the buttons that updatePlayPauseButtons toggles; that method also fills the
        // fields lazily if they are still null.
        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            playButton.setOnClickListener(this);

        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);

        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setOnClickListener(this);

        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setOnClickListener(this);

        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);

        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);

        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {

            appLabelId = AppLabels.getDefaultLabelId(this);

        }

        Intent intent;
        boolean trackInfoPending;
        boolean fromNotification;

        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An interrupted fetch counts as showing track info, so the playlist below is loaded
            // with a maximum age of 0.
            if (pendingItem != null) {

                trackInfoPending = true;

            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Scroll offset of the info dialog's description; 0 when it was not saved.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title text before any service data arrives.
            if (statusText != null) {

                setTrackTitle(statusText);

            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            trackInfoPending = false;

        }

        intent = getIntent();

        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);

        } else {

            fromNotification = false;

        }

        // Autoplay is pending only on a first creation that did not come from a notification, so a
        // recreation or a notification launch does not trigger first-track autoplay.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding this list, no new request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        boolean playlistInitialising = Audio569218_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistInitialising) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio569218_track_types, R.array.Audio569218_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // The saved JSON playlist is accepted if it is under 86400000 ms (one day) old.
                // While track info is shown or being fetched, the age limit passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {

                // A non-expandable list is built straight from the track resource arrays and shown
                // at once, without the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio569218/playlist_1009246_869760_569218";
                builder = builder.withResources(this,
                        R.array.Audio569218_track_files,
                        R.array.Audio569218_track_titles,
                        R.array.Audio569218_track_descriptions,
                        R.array.Audio569218_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // The activity class name is the owner screen of the playlist
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshList();

            }

        } else {

            // On a fresh start the expandable flag is computed here; after a recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio569218_track_types, R.array.Audio569218_track_files);

                needRefreshAction = playlistExpandable;

            }

            // Only an ongoing expansion shows the refresh spinner; a plain load does not.
            if (Audio569218_PlaylistManager.isExpanding(this)) {

                startRefreshProgress();

            }

        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout currentDonationBanner = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdHelper.loadContentAd(this, currentDonationBanner);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            lastRotation = display.getRotation();

        }

        // Passing -1 makes applyToolbarTheme derive the control colors from the toolbar theme
        // rather than from a swatch.
        applyToolbarTheme(-1);

    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the cancellable progress dialog shown while info
     * is fetched; onPrepareDialog fills dialog 2 or starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in infoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                showingTrackInfo = false;

                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;

                            }

                        })
                        .create();

            case 3:

                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so a
                // later showDialog(3) builds it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);

                        }

                    }

                });

                return dialog;

        }

        return super.onCreateDialog(id);

    }

    /**
     * Inflates the list menu, then shows or removes the share item and keeps or removes the
     * refresh item depending on needRefreshAction. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null) {

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        } else {

            menu.removeItem(R.id.share);

        }

        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startRefreshProgress();

            }

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Reloads the content ad into the same container once the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancels an outstanding info fetch and drops the service reference; the unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;

        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();

    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrack, which only plays if the
     * adapter returns an item for it.
     */
    @Override
    public final void onItemClick(int index) {

        if (index < 0) {

            return;

        }

        playTrack(index);

        // Analytics values are computed but not sent anywhere
        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds the long-press menu for one row: track info (group 6) when the item exists, then the
     * ringtone, notification sound, alarm and share entries (groups 1 to 4) as enabled. Each
     * entry's item id is the row index, which onContextItemSelected reads back. The ringtone entry
     * also needs hasTelephony to be true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int currentIndex) {

        if ((playlist == null) || !playlist.isValidIndex(currentIndex)) {

            return;

        }

        AudioItem item = playlist.getItem(currentIndex);

        if (item != null) {

            menu.setHeaderTitle(item.title);

            menu.add(6, currentIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        if (ringtoneEnabled && hasTelephony()) {

            menu.add(1, currentIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

        }

        if (notificationEnabled) {

            menu.add(2, currentIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

        }

        if (alarmEnabled) {

            menu.add(3, currentIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        }

        if (shareEnabled) {

            menu.add(4, currentIndex, Menu.NONE, R.string.audio_context_menu_share);

        }

    }

    /**
     * Each time the screen leaves the foreground, saves the first visible row, the player state
     * and the current track in the activity's private preferences.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainingInstance = false;

    }

    /**
     * Called each time a managed dialog is shown. For dialog 2 it copies the info fields into the
     * view, hiding the heading, divider and text of every empty section. For dialog 3 it starts
     * the loader that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (!showingTrackInfo || (infoView == null)) {
                return;
            }

            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

            if (titleText != null) {

                // A missing or empty title shows the track_has_no_title text instead.
                titleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));

            }

            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);

            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

            if ((infoArtist != null) && (infoArtist.length() > 0)) {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }

            } else {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }

            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);

            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

            if ((infoAlbum != null) && (infoAlbum.length() > 0)) {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }

            } else {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }

            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);

            TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

            if ((infoYear != null) && (infoYear.length() > 0)) {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }

            } else {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }

            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

            if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }

            } else {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }

            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);

            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

            if ((infoDescription != null) && (infoDescription.length() > 0)) {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                } else {
                    // Without a description view there is nothing to scroll, so the method ends
                    // here.
                    return;
                }

                final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);

                if (scroll != null) {

                    // Posting defers the scroll until the dialog has laid out its text, so the
                    // saved offset applies to the measured content.
                    scroll.post(new Runnable() {

                        @Override
                        public void run() {

                            scroll.scrollTo(0, infoScrollY);

                        }

                    });

                }

            } else {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }

            }

        } else if (id == 3) {

            // Live streams use ItemLoader with a fetch listener. Other items use TrackInfoLoader
            // on their URI, or AssetInfoLoader on a file descriptor when the item ships in the
            // app's assets. Each branch records its task in pendingTask so that cancel and
            // onDestroy can stop it.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // differsFromLastBadUrl is false when the URL equals lastBadUrl or is null. In
                    // that case the dialog shows empty info at once instead of fetching metadata
                    // again.
                    if (!differsFromLastBadUrl(item.uri)) {
                        showTrackInfo(item, FetchResult.empty());
                    } else {
                        pendingItem = item;
                        Audio569218FetchListener listener = new Audio569218FetchListener(this, item);
                        ItemLoader task = new ItemLoader(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio569218TrackInfoCallback(this, item);
                    if (!item.isAsset()) {
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {

                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        pendingTask = task;

                        try {
                            // Assets are opened relative to the playlist folder when one is set;
                            // for example, folder music and URI a.mp3 open music/a.mp3.
                            String url = item.uri;
                            // A playlist still loading after a recreation has no folder yet.
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (!(folder == null || "".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // A failed open clears the pending fetch so that a later save does not
                            // restore it, then posts Audio569218ShowTrackInfoRunnable for the
                            // item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new Audio569218ShowTrackInfoRunnable(this, item));

                            }
                        }
                    }
                }
            } else if (handler != null) {

                // With no pending item, the handler gets Audio569218UnableToGetInfoRunnable
                // instead of a fetch being started.
                handler.post(new Audio569218UnableToGetInfoRunnable(this));

            }

        }
    }

    /**
     * Refresh saves the list position and starts a new expansion. The shuffle items always apply,
     * while the repeat items apply only when there is a playlist. Stop goes to the service, and
     * share builds text from what is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:

                savePlaylistState();
                expandPlaylist();

                // Analytics values are computed but not sent anywhere
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = true;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                result = true;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop: {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }

                return true;

            }

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                return true;

            case R.id.share: {

                // The share text prefers the service's now-playing text when the service has a
                // prepared track, skipping the no_track placeholder, and appends the item's URI
                // when it is shareable. With no prepared track it describes this playlist's
                // current item. An empty result falls back to the app label.
                String listeningText = "";

                if ((audioService != null) && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {

                        listeningText = getString(R.string.listening_to, title);

                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasShareableUri()) {

                        if (listeningText.length() > 0) {

                            listeningText += " ";

                        }

                        listeningText += audioItem.uri;

                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    listeningText = buildListeningText(playlist.getCurrentItem());

                }

                if (listeningText.length() == 0) {

                    listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                return true;

            }

        }

        if (!result) {

            return super.onOptionsItemSelected(item);

        }

        return true;

    }

    /**
     * Each time the menu opens, checks the shuffle and repeat sub-items that match the stored
     * modes, so the radio marks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {

                MenuItem subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {

                    subItem.setChecked(true);

                }

            }

        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {

                MenuItem subItem;
                Playlist.RepeatMode mode = getRepeatMode();

                int subItemId = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK or ALL_TRACKS keeps the off item.
                switch (mode) {

                    case ONE_TRACK:
                        subItemId =  R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId =  R.id.repeat_mode_all;
                        break;

                }

                subItem = repeatMenu.findItem(subItemId);

                if (subItem != null) {

                    subItem.setChecked(true);

                }

            }

        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Request codes 1 to 3 are the pending kinds from applyWithStoragePermission, and a grant
     * starts the ringtone job on pendingTrackIndex. The pending fields are reset after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        switch (requestCode) {

            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }


    /**
     * Coming back from the background refreshes the ad and re-syncs an expandable list. A list the
     * manager reports as EXPANDED is expanded again, and a SAVED one is reloaded with the one-day
     * age limit.
     */
    @Override
    protected void onRestart()
    {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio569218_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);

            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The flag is set here and cleared in onPause; the base class still supplies the retained
        // object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Writes the info fetch, the dialog fields, the refresh flags and the title. The description
     * scroll offset is read from the live dialog only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);

        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (infoView != null)) {

            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);

            }

        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the playback service once per start and registers the three local receivers, each only
     * if it is not already registered, then redraws the controls from any service instance still
     * held.
     */
    @Override

    protected void onStart() {

        super.onStart();

        streamingMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // The START intent with player type 0 is used as the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.Zendanex.turkeymusic.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //---register the receiver---
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                localBroadcast.registerReceiver(audioReceiver, intentFilter);

            }

        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //---register the receiver---
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);

            }

        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //---register the receiver---
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                localBroadcast.registerReceiver(playlistReceiver, intentFilter);

            }

        }

        refreshPlaybackUi();

    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, and cancels cache syncing. It then unbinds, unregisters the receivers and forgets
     * the cached title view and seek bar, so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio569218_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();

        }

        // The cache sync task reads this activity's fields, so it is cancelled before the screen
        // stops.
        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;

        }

        // A binding is unbound whether or not it is connected; both flags are then reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {

            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;

        }

        if (audioReceiver != null) {

            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;

        }

        if (ringtoneReceiver != null) {

            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;

        }

        if (playlistReceiver != null) {

            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;

        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();

    }

    /**
     * A vibrant color of -1 leaves the control strip background alone; the theme color, whatever
     * its value, is passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, int themeColor) {

        if (vibrantColor != -1) {

            swatchColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {

                controlsLayout.setBackgroundColor(swatchColor);

            }

        }

        applyToolbarTheme(themeColor);

    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Second step of the ringtone flow. The pending fields are set first because the dialog
     * callbacks and onRequestPermissionsResult read them. Without the storage grant it either
     * explains and then asks, or asks directly, using the kind as the request code. With the grant
     * it starts the job at once and clears the pending fields.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex)
    {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            switch (whichButton) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audio569218.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;

                                    break;

                            }

                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;

                        }

                    }
                );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }

        } else {

            // Permission has already been granted

            switch (requestCode) {

                case 1:

                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;

            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }

    }

    /**
     * Passing -1 derives the active color from the toolbar theme's control color, while any other
     * value is used as given. The inactive color is derived from the active one when the theme
     * resolves, and otherwise equals it. Transport icons and time labels get the active color, and
     * the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarTheme(int alreadyDefinedColor)
    {

        if (alreadyDefinedColor == -1) {

            int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarRef != 0) {

                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, toolbarRef));

            }

        } else {

            activeColor = alreadyDefinedColor;

        }

        inactiveColor = activeColor;

        int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarRef != 0) {

            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarRef), activeColor);

        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {

            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {

            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null) {

            trackTitleText.setTextColor(activeColor);

        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {

            currentTimeText.setTextColor(activeColor);

        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if (prevImageView != null) {

            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if (nextImageView != null) {

            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorImageView != null) {

            shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImageView != null) {

            repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {

            totalTimeText.setTextColor(activeColor);

        }

    }

    /**
     * Builds "Title (artist, album, year)" from the parts present, or just the title, then appends
     * the URI when it is shareable. For example, title Song, artist Artist and album Album give
     * Song (Artist, Album). Without a title only the URI is used. The result is always wrapped in
     * the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {

        String title;
        String artist;
        String album;
        String year;
        String listeningText = "";

        if (item != null) {

            title = item.title;

            if ((title != null) && (title.length() > 0)) {

                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {

                    listeningText = title + " (";

                    if (hasArtist) {

                        listeningText += artist;

                        if (hasAlbum) {

                            listeningText += ", " + album;

                        }

                        if (hasYear) {

                            listeningText += ", " + year;

                        }

                    } else if (hasAlbum) {

                        listeningText += album;

                        if (hasYear) {

                            listeningText += ", " + year;

                        }

                    } else if (hasYear) {

                        listeningText += year;

                    }

                    listeningText += ")";

                } else {

                    listeningText = title;

                }

                if (item.hasShareableUri()) {

                    if (listeningText.length() > 0) {

                        listeningText += " ";

                    }

                    listeningText += item.uri;

                }

            } else {

                title = item.uri;

                if ((title != null) && (title.length() > 0)) {

                    listeningText = item.uri;

                }

            }

        }

        return getString(R.string.listening_to, listeningText);

    }

    /**
     * Registers a skeleton playlist with the manager, then sends EXPAND with the resource ids of
     * the files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks the manager to write
     * the result to the JSON file afterwards. The spinner started here stops when
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569218_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio569218/playlist_1009246_869760_569218";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // The activity class name is the owner screen of the playlist
        builder.ownerClassName = this.getClass().getName();

        Audio569218_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569218_track_files);
        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569218_track_titles);
        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569218_track_descriptions);
        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569218_track_types);
        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569218_playlist.json");

        expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();

    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences()
    {

        return getSharedPreferences("com.Zendanex.turkeymusic.AudioActivity", MODE_PRIVATE);

    }

    /**
     * Reads the stored order, with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not in the enum. The fallback to the
     * playlist's or service's order is reached when no preferences object is available.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {

        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            order = Playlist.PlaybackOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));

        }

        if (order == null) {

            order = Playlist.PlaybackOrder.SEQUENTIAL;

            if (playlist != null) {

                order = playlist.playbackOrder;

            } else if (audioService != null) {

                order = audioService.getPlaybackOrder();

            }

        }

        return order;

    }

    /**
     * Same pattern as getShuffleMode, applied to the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        if (mode == null) {

            mode = Playlist.RepeatMode.OFF;

            if (playlist != null) {

                mode = playlist.repeatMode;

            } else if (audioService != null) {

                mode = audioService.getRepeatMode();

            }

        }

        return mode;

    }

    /**
     * The device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager is also treated as a phone.
     */
    private boolean hasTelephony()
    {

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {

            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

                return false;

            }

        }

        return true;

    }

    private boolean differsFromLastBadUrl(String url) {

        if (url != null && !url.equals(lastBadUrl)) {

            return true;

        }

        return false;

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {

        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();

    }

    /**
     * True when this screen's list is the one the service holds, as judged by Playlist.isSameAs;
     * most playback controls and the service receiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {

        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));

    }

    /**
     * Asks the manager to load the saved JSON playlist if it is not older than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.action.LOAD", null, this, Audio569218_PlaylistManager.class);

        loadIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569218_playlist.json");
        loadIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);

    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same list
    private void mergeWithServicePlaylist(Playlist loaded) {

        // Both callers assign the loaded list to the playlist field before calling, so the
        // isEqualTo test below compares the service list with that same list.
        if ((audioService != null) && (loaded != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepareMerge();

                if (!servicePlaylist.isEqualTo(playlist)) {

                    // A service list that is a different playlist altogether is left alone.
                    if (!servicePlaylist.isSameAs(loaded)) {

                        return;

                    }

                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise the item is searched for in the loaded list, first as an
                    // item and then by URI. For example, if the playing track moved from row 3 to
                    // row 5 in the new file, indexOf finds 5 and the loaded list's cursor is set
                    // there.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = loaded.indexOf(currentItem);

                            if (index == -1) {

                                index = loaded.indexOfUri(currentItem.uri);

                            }

                        } else {

                            index = -1;

                        }

                    }

                    if (loaded.isValidIndex(index)) {

                        loaded.setCurrentIndex(index);

                    }

                }

                // The loaded list takes over the service's playback state, which savePlaylistState
                // later stores as playerState.
                loaded.playerState = audioService.getPlaybackState();

            }

            // The service receives the loaded list even when it had none before.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;

        }

    }

    /**
     * Installs the adapter on first use and swaps its playlist later, and scrolls to the row saved
     * by savePlaylistState. It then consumes a pending autoplay once both the list and the service
     * exist.
     */
    private void refreshList() {

        if (recyclerView == null) {

            return;

        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio569218));

        } else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);

            }

        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);

            }

        }

        if ((playlist == null) || (audioService == null)) {

            return;

        }

        if (autoPlayTrack >= 0) {

            boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Autoplay starts only while the service is stopped, or paused on a different list,
            // so an ongoing session is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {

                playTrack(autoPlayTrack);

            }

            autoPlayTrack = -1;

        } else if (autoPlayPending) {

            boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {

                playTrack(0);

            }

        } else {

            // With nothing pending there is no flag to clear.
            return;

        }

        autoPlayPending = false;

    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. When the service is not
     * on this list, the controls show an idle state. Otherwise the range, title, position and
     * duration come from the service, a one-second updater starts while playing, and a seek
     * listener is installed.
     */
    private void refreshPlaybackUi() {

        int seekTime, duration;
        String time;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            boolean playingCurrentPlaylist = (audioService != null) && isPlayingCurrentPlaylist();

            if (!playingCurrentPlaylist) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is known yet,
                    // nothing was shown, or the placeholder is showing, so a status or error text
                    // already on screen is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());

                    }

                    seekTime = audioService.getCurrentPosition();

                    if (seekTime != -1) {

                        seekBar.setProgress(seekTime);
                        time = TimeFormat.format(seekTime);

                    } else {

                        seekBar.setProgress(0);
                        time = "0:00";

                    }

                    setCurrentTime(time);

                    duration = audioService.getDuration();

                    if (duration != -1) {

                        time = TimeFormat.format(duration);

                    } else {

                        time = "0:00";

                    }

                    setTotalTime(time);

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);

                    }

                } else {

                    seekBar.setProgress(0);

                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only on this list; the time label follows the
                        // thumb in either case.
                        if (fromUser && (audioService != null)) {

                            if (isPlayingCurrentPlaylist()) {

                                audioService.seekTo(progress);

                            }

                            String time = TimeFormat.format(progress);
                            setCurrentTime(time);

                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            }

        }

    }

    /**
     * Returns the seek bar and the current-time label to the start, looking the seek bar up again
     * if onStop dropped it.
     */
    private void resetProgress() {

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);

        }

        if (seekBar != null) {

            seekBar.setProgress(0);

        }

        setCurrentTime("0:00");

    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.action.SAVE", null, this, Audio569218_PlaylistManager.class);

        saveIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569218_playlist.json");

        Audio569218_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);

    }

    /**
     * Uses the first fully visible row, or 0 when no row is fully visible; commit writes
     * synchronously before the screen is paused.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {

                listIndex = 0;

            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();

                }

            }

        }

    }

    /**
     * Write-settings is a special grant from API 23 (M) onwards; earlier versions grant it at
     * installation.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);

        } else {

            return true;

        }

    }

    /**
     * Caches the label on first use; if the view is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);

        }

        if (currentTimeView != null) {

            currentTimeView.setText(time);

        }

    }

    /**
     * Applies the mode to the service and to this list, repaints the indicator, stores the mode
     * for getRepeatMode and shows the optional status toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {

        if (audioService != null) {

            audioService.setRepeatMode(mode);

        }

        if (playlist != null) {

            playlist.repeatMode = mode;

        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();

            }

        }

        if ((statusText != null) && (statusText.length() > 0)) {

            showToast(statusText);

        }

    }

    /**
     * This list is reshuffled on every SHUFFLE request; switching back to SEQUENTIAL only changes
     * the order flag here.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String statusText)
    {

        boolean hasOrderChanged;

        if (playlist != null) {

            playlist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {

                playlist.shuffle();

            }

        }

        Playlist serviceList = null;

        if (audioService != null) {

            serviceList = audioService.getPlaylist();

        }

        if (serviceList != null) {

            serviceList.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {

                // The service's list is reshuffled only when this activity has no list or
                // hasSameOrder reports a difference, so a shared list is not shuffled twice.
                hasOrderChanged = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;

                if (hasOrderChanged) {

                    serviceList.shuffle();

                }

            }

        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();

            }

        }

        if ((statusText != null) && (statusText.length() > 0)) {

            showToast(statusText);

        }

    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);

        }

        if (totalTimeView != null) {

            totalTimeView.setText(time);

        }

    }

    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);

        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling uses
     * a separate listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

    }

    /**
     * First step of the ringtone flow when the write-settings grant is missing. OK opens the
     * system page for this package with request code 50, which onActivityResult handles, and
     * cancel or dismissal clears the pending action.
     */
    private void showSettingsPermissionDialog(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    switch (whichButton) {

                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Zendanex.turkeymusic"));

                            startActivityForResult(intent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;

                            break;

                    }

                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;

                }

            }
        );

    }

    /**
     * Reuses one Toast, so repeated mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null) {

                toast.setText(message);
                toast.show();

            }

        }

    }

    /**
     * Static entry point for the fetch listeners and runnables that are built with this activity.
     */
    static void showTrackInfo(Audio569218 activity, AudioItem item, FetchResult result) {

        activity.showTrackInfo(item, result);

    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title, for
     * example Radio and then Tune. The stream section then lists online status, listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared, and the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, FetchResult result) {

        String shoutcast;

        // This is a reference comparison, so only the exact instance returned by FetchResult.empty()
        // counts as no metadata.
        if (result != null && result != FetchResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // A streamStatus of 0 shows the offline text, and any other value the online text.
            shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;

    }

    /**
     * Clears the pending fetch first, so a later save does not restore it. The dialog work is
     * posted to the handler, so a loader callback on another thread can call this. The posted work
     * removes the progress dialog, fills the fields, resets the scroll and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Runs right after dialog 3 is removed: the fetch is over and the info dialog opens at its top.
     */
    void resetTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
        infoScrollY = 0;
    }

    /** onPrepareDialog(2) fills the dialog from the info fields, so nothing is done here. */
    void updateInfoViews() {
    }

    /** onCreateDialog(2) gives the dialog its button. */
    void prepareInfoDialog() {
    }

    /**
     * Final step of the ringtone flow. It refuses with a toast when external storage is not
     * mounted, when there is no list or no valid item, for live streams, and for ringtones on a
     * device without telephony. Otherwise SetRingtoneService gets the item, folder and type, and
     * SetRingtoneReceiver handles its result actions.
     */
    private void startSetRingtone(int trackIndex, int type) {

        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            if (playlist == null) {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else {

                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {

                    item = playlist.getItem(trackIndex);

                } else {

                    item = null;

                }

                if (item == null) {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                } else if (item.type.isLiveStream()) {

                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();

                } else {

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                }

            }

        } else {

            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Replaces the refresh action with a progress view when the menu item exists; otherwise it
     * records the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress() {

        boolean startWhenReady = true;

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            startWhenReady = false;

        }

        startProgressWhenReady = startWhenReady;

    }

    /**
     * BlinkTimer drives the runnable defined at the blinker field.
     */
    private void startBlinking() {

        if (blinker != null) {

            blinker.start();

        }

    }

    /**
     * Needs the label to be known; the label is set visible again so it is not left hidden
     * mid-blink.
     */
    private void stopBlinking() {

        if ((blinker != null) && (currentTimeView != null))
        {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);

        }

    }

    private void stopRefreshProgress() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        }

        startProgressWhenReady = false;

    }

    /**
     * Repaints both indicators from the stored or fallback modes.
     */
    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

    }

    /**
     * Play and pause share one slot, with exactly one of them visible: pause is shown only when
     * the service is playing this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            if (showPause) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);

            }

        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            if (showPause) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * SHUFFLE keeps the current image and only applies the active color; any other order resets
     * the shuffle icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
    {

        ImageButton shuffleIndicatorImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorImageView != null) {

            switch (mode) {

                case SHUFFLE:

                    shuffleIndicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SEQUENTIAL:

                    shuffleIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    shuffleIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active color,
     * and OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {

        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImageView != null) {

            switch (mode) {

                case ONE_TRACK:

                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatIndicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case OFF:

                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }

    /**
     * Moves this list's cursor first, then plays only if the adapter has an item at that row and
     * the service instance is known. The service gets this list and a PLAY intent with the index.
     * If the connection is down, the same intent is used to bind again; otherwise the controls
     * refresh at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {

            playlist.setCurrentIndex(trackIndex);

        }

        AudioItem playItem;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {

            playItem = (AudioItem) adapter.getItem(trackIndex);

        } else {

            playItem = null;

        }

        if ((playItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {

                bindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {

                refreshPlaybackUi();

            }

        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int typeStringId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                typeStringId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                typeStringId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:

                typeStringId = R.string.alarm_sound;

                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(typeStringId);

    }

    /**
     * Vertical scroll of the track-info description, saved and restored so a reopened dialog
     * returns to the same place, and reset to 0 for newly fetched info.
     */
    int infoScrollY;

    /**
     * Background pass over every playlist item that reconciles cache records with the files on
     * disk and with the playback service. Cached entries whose file is gone, or whose caching is
     * off, are unmarked, and DOWNLOADED entries are promoted or reset to NONE. Queued items
     * download when auto-download is on, and stale PLAYING or STREAMING marks become STOPPED.
     * onStop cancels the task, and each loop stops at the next item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {

        Audio569218 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                boolean isCurrent;
                boolean isSamePlaylist;

                if (activity.audioService != null) {

                    isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, each item is compared with an empty
                    // item, and isSamePlaylist keeps the current-item branch off.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    String url;
                    AudioItem item;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);

                        if (item != null) {

                            url = item.uri;
                            isCurrent = item.matches(currentItem);

                            if (activity.cacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {

                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        activity.cacheService.setItemDownloaded(url, false);

                                        changed = true;

                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        activity.cacheService.setItemDownloaded(url, true);

                                    } else {

                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);

                                    }

                                    changed = true;

                                }

                                CacheItem.CacheStatus state = cacheItem.status;

                                if (queueEnabled && (state == CacheItem.CacheStatus.QUEUED)) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.cacheService.downloadItem(item.uri);

                                    }

                                } else if ((state == CacheItem.CacheStatus.PLAYING) ||
                                    (state == CacheItem.CacheStatus.STREAMING)) {

                                    if (!isSamePlaylist || !isCurrent) {

                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);

                                        changed = true;

                                    }

                                }

                            }

                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // according to the service state; a stopped service leaves its mark
                            // unchanged.
                            if (isSamePlaylist && isCurrent) {

                                AudioCacheService service;
                                CacheItem.CacheStatus nextState;

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        service = activity.cacheService;
                                        nextState = CacheItem.CacheStatus.STREAMING;

                                    } else {

                                        service = activity.cacheService;
                                        nextState = CacheItem.CacheStatus.PLAYING;

                                    }

                                } else if (activity.audioService.isPaused()) {

                                    service = activity.cacheService;
                                    nextState = CacheItem.CacheStatus.PAUSED;

                                } else {

                                    continue;

                                }

                                service.setItemStatus(url, nextState);

                                changed = true;

                            }

                        }

                    }

                } else {

                    int size = activity.playlist.size();
                    String url;
                    AudioItem item;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);

                        if (item != null) {

                            url = item.uri;

                            if (activity.cacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {

                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        continue;

                                    }

                                    activity.cacheService.setItemDownloaded(url, false);

                                } else {

                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {

                                        continue;

                                    }

                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        activity.cacheService.setItemDownloaded(url, true);

                                    } else {

                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);

                                    }

                                }

                                changed = true;

                            }

                        }

                    }

                }


            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;

            }

            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);

        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; a cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {

            Boolean changed = (Boolean)result;

            if (!isCancelled()) {

                if (changed && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Mirrors playback service broadcasts into the controls, but only while the service holds this
     * screen's list; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {

                return;

            }

            if ("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE");
                intent.getIntExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or names an unknown state.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                // Paused starts the time label blinking, and Preparing shows the new title and
                // zeroes the progress. Playing redraws everything, and Stopped resets the progress
                // and blanks a real title. Every state change then redraws the rows so their
                // markers follow.
                switch (newState) {

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());

                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);

                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Stopped:

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");

                        }

                        break;

                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            } else if ("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int newPosition = intent.getIntExtra("com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    String time = TimeFormat.format(newPosition);
                    setCurrentTime(time);

                }

            } else if ("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newTitle = intent.getStringExtra("com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. A new text that arrives while the service
                // is stopped and a real title is shown blanks the title instead.
                if ((newTitle == null) || (newTitle.length() == 0)) {

                    newTitle = getString(R.string.no_track);

                } else {

                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {

                        newTitle = "";

                    }

                }

                setTrackTitle(newTitle);

            } else if (!"com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals(action)) {

                if ("com.Zendanex.turkeymusic.broadcast.ERROR".equals(action)) {

                    String errorText = intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE");

                    if (errorText != null) {

                        setTrackTitle(errorText);

                    }

                }

            }

        }

    }

    /**
     * Turns SetRingtoneService's success and error actions into short toasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {

                showToast(getString(R.string.ringtone_set));

            } else if ("com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals(action)) {

                showToast(getString(R.string.unable_to_set_ringtone));

            }

        }

    }

    /**
     * Reacts to playlist manager results for this screen. LOADED and EXPANDED install the
     * manager's current list with the stored modes and share it with the service. NOT_LOADED falls
     * back to expanding, and expansion errors and cancellations stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingCurrentPlaylist = false;

                // Evaluated before the field is replaced, so it compares the service with the old
                // list, and a service with no list counts as playing this one. For example, a
                // service holding nothing receives the loaded list right away.
                if (audioService != null) {

                    playingCurrentPlaylist = (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist);

                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loaded = Audio569218_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    mergeWithServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saving right away means the stored copy includes the modes applied above.
                    savePlaylist();

                    if (playingCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                            startBlinking();

                        }

                    }

                }

            } else if ("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, but without saving, because the expansion request
                // already asked the manager to save. The progress spinner stops afterwards whether
                // or not a list arrived.
                boolean playingCurrentPlaylist = false;

                if (audioService != null) {

                    playingCurrentPlaylist = (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist);

                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loaded = Audio569218_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    mergeWithServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playingCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }

                }

                stopRefreshProgress();

            } else if ("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Zendanex.turkeymusic.Audio569218.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // Enum.valueOf throws for a status name that is not a PlaylistStatus.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);

                    switch (statusType) {

                        // ERROR_EXPANDING and CANCELLED_EXPANDING stop the refresh spinner and then
                        // fall through to the shared break. Saving and loading errors are
                        // deliberately ignored.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                    }

                }

            }

        }

    }

}
