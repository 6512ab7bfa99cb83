package com.Zendanex.turkeymusic;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * refreshList passes this activity to AudioListAdapter, so row taps arrive in onItemClick and row
 * context menus are built in onCreateItemContextMenu, while onClick serves the play, pause,
 * previous, next, shuffle and repeat buttons.
 */
public class Audio569212 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set by onToolbarSwatchReady only when a swatch colour was found, and used there as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in
     * the instance state, and refreshPlaybackUi and the Stopped broadcast compare it with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and set to null only in onDestroy, so after onStop
     * unbinds it can still refer to the service; serviceBound is the flag that tracks the
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Download, delete and progress actions check it for null and, where
     * they can, fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so no sync runs after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state, reset
     * to 0 when new info is shown, and applied by a posted scrollTo once the description has been
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Title text of the info dialog; when it is null or empty the dialog shows the
     * track_has_no_title string instead. The other trackInfo strings hide their section when null
     * or empty, and all six survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is in progress; it is saved under
     * "GettingTrackInfo" and cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata or tag loader for dialog 3. It is cancelled by the progress dialog's cancel
     * listener and by onDestroy, and it is nulled when the result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * Read from and written to the saved state. differsFromLastBadUrl compares a live stream's uri
     * with it, and an equal uri skips the metadata fetch.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources describe a playlist that Audio569212_PlaylistManager must
     * load, expand and save. It decides whether onStop saves, onRestart reloads, and whether a
     * refresh menu action is offered.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once, by
     * onServiceConnected or refreshList, whichever first finds both a playlist and a connected
     * service.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is known, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. Its OK and cancel handlers clear it, and it is saved so
     * the dialog's content and scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be the very object the service holds, so changes to its
     * index, order or repeat mode can affect playback directly.
     */
    private Playlist playlist;
    private AudioCacheControl serviceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no label has been chosen yet; onCreate fills in the default, and share texts fall
     * back to this label when no track text is available.
     */
    int appLabelId = -1;
    /**
     * -1 means no sound request is pending. pendingRequestCode and pendingTrackIndex are set and
     * cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerStreamType playbackMode = PlayerStreamType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Both colours start from the same constant and are overwritten by applyThemeColors. Controls
     * use activeColor; the shuffle and repeat indicators use inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set whenever bindService is called and is cleared only in onStop. onStart
     * therefore binds only when neither flag is set, and onStop unbinds when either is, which
     * keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onCreateItemContextMenu offers and which ones
     * onContextItemSelected acts on; all start as true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled on every tick of blinkTimer, so the current-time label alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * new Handler() attaches to the looper of the constructing thread, which for an activity is
     * the main thread, so runnables posted here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It wins over
     * autoPlayFirst and is reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Receives the player binding started in onStart or playTrackAt. On connect it syncs the UI,
     * reconciles this screen's playlist with the service's, and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service; audioService keeps it after
            // the connection drops and is cleared only in onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, because refreshPlaybackUi
            // already needs the service to decide whether this screen's playlist is the one
            // playing.
            refreshPlaybackUi();
            // A service that is paused on this screen's playlist makes the current-time label
            // blink, matching the Paused broadcast handling.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this screen's list, to start from position 0
                // without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Each auto-play request is used once. An explicit index from the launching intent
                // wins over autoPlayFirst, and both are cleared so a later rebind does not restart
                // playback. As in refreshList, a track starts only when the service is stopped, or
                // paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences, which take
            // precedence over the playlist's own modes.
            Audio569212.this.updateShuffleIcon(Audio569212.this.getShuffleMode());
            Audio569212.this.updateRepeatIcon(Audio569212.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the service, and the next
            // onStart binds again because serviceBinding is still set only until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and this screen's own cache file is then
            // merged into it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio569212_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceHandle is dropped together with the cache connection.
            serviceHandle = null;
        }
    };
    /**
     * Each tick flips the current-time label. With blinkVisible false the label is hidden and the
     * flag becomes true, and the next tick shows it again, so the label blinks at the timer's rate
     * until stopBlinking makes it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                TextView view = currentTimeView;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time label once per second while the service is playing. It
     * reposts itself only while isPlaying() is true, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none. The bar is then given -1, which
                    // a SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio569212.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio569212.this.setCurrentTimeText("0:00");
                    }
                    // Only a playing service reschedules the tick; refreshPlaybackUi and the
                    // Playing broadcast start a new chain later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores the track-info and menu state saved before
     * recreation, reads the auto-play extras, and chooses the playlist source: a manager load, a
     * direct build from resources, or a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio569212_activity_title);
        // The control bar is a ViewStub that is inflated here with the music_controls layout. If
        // inflation gives no view the stub is hidden, and every later lookup of a control
        // tolerates a null result.
        ViewStub musicControlsVS = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsVS != null) {
            musicControlsVS.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id from its own layout file.
            musicControlsVS.setInflatedId(View.NO_ID);
            if (musicControlsVS.inflate() == null) {
                musicControlsVS.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields so updatePlayPauseButtons can switch them
        // without new lookups; the other buttons only need their click listener.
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
        // The list has a fixed size, so adapter changes need not resize the RecyclerView; a
        // vertical LinearLayoutManager lays it out.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getDefaultLabelId(this);
        }
        // true while a track info dialog is shown or being fetched
        boolean restoringTrackInfo = false;
        // State saved by onSaveInstanceState is read back under the same keys, so a renamed key
        // there must be renamed here too.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was in progress when the state was saved, so track
            // info counts as being restored.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A missing intent leaves autoPlayIndex at -1 and treats the launch as not coming from the
        // notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated screen, or one opened from the notification, leaves playback alone; only a
        // fresh ordinary launch may start the first track.
        this.autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the playlist source is decided here. An
        // expandable list is loaded with a maximum age of 86400000 ms (one day), or 0 while a
        // track info dialog is being restored; any other list is built at once from resources.
        if (!Audio569212_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569212_track_types, R.array.Audio569212_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The list is built in memory from the four resource arrays with the stored
                // shuffle and repeat modes, then handed to the adapter by refreshList; no manager
                // or file is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio569212/playlist_1009246_869760_569212";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio569212_track_files, R.array.Audio569212_track_titles, R.array.Audio569212_track_descriptions, R.array.Audio569212_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // A load is already running, so none is started. Only a fresh start recomputes the
            // expandable flags; a recreated screen already restored them from the bundle, and the
            // spinner is resumed while the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569212_track_types, R.array.Audio569212_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio569212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the control colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Runs on every return to the foreground: it re-reads the playback mode, binds the player if
     * no binding exists or is pending, registers each receiver once, and redraws the controls from
     * whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the binding intent.
            Intent intent = new Intent("com.Zendanex.turkeymusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when their field is null; onStop unregisters
        // them and sets the fields back to null, so each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Zendanex.turkeymusic.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are redrawn right away, before the binding completes, so they show a
        // stopped state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * colorPrimary -1 means the colour is read from the toolbar theme; any other value is used as
     * the active colour directly. The inactive colour is derived from the active one through the
     * same theme. If the theme attribute does not resolve (0), activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorPrimary = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.activeColor = colorPrimary;
            }
        } else {
            this.activeColor = colorPrimary;
        }
        // inactiveColor falls back to activeColor when no toolbar theme is found.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.activeColor);
        }
        // Play, pause, previous and next buttons and the time and title texts get the active
        // colour; the shuffle and repeat indicators get the inactive colour until
        // updateShuffleIcon and updateRepeatIcon recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE tints it with the
     * active colour; any other value is drawn as off.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain repeat icon, which ends with the active tint applied
     * after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int tintColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // -1 means no swatch colour was found, so the controls keep their background. primaryColor
        // is passed through, where -1 again means the colour comes from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The inflated control bar keeps the stub's id, so the same id finds the container
            // whose background takes the swatch colour.
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryColor);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, drops
     * the player binding and all three receivers, and forgets the cached title and seek bar views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // isSaving prevents a second save request while the manager is still writing the file.
        if (this.playlistExpandable && !Audio569212_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // unbindService is called only when a bind was made, since unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared views are re-found on demand by setTrackTitle and refreshPlaybackUi.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio569212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The info task is cancelled so a late result does not reach a destroyed screen; the service
     * reference is cleared last, just before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first completely visible row, the playlist's player state and its current index
     * in this activity's private preferences. refreshList scrolls back to the stored row; when no
     * row is completely visible (-1), row 0 is stored.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot rather than the
     * intent, and it is placed there before the service is started, which writes it under the same
     * file name that loadPlaylistWithMaxAge reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.action.SAVE", null, this, Audio569212_PlaylistManager.class);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569212_playlist.json");
        Audio569212_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Binds this screen's playlist to the list, scrolls to the stored row, and carries out a
     * pending auto-play when the service is already connected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the scroll state and
        // row views survive reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio569212));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // The stored row index is applied on every refresh, including after a load or an
        // expansion.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play can only start here when the player is connected; otherwise the flags stay set
        // for onServiceConnected.
        if (this.playlist != null && audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // With no explicit index and autoPlayFirst false there is nothing to start, so the
                // method returns.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The reply
     * arrives as PLAYLIST_LOADED, which adopts the list, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.action.LOAD", null, this, Audio569212_PlaylistManager.class);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569212_playlist.json");
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True only when a service is connected and its playlist is the same list as this screen's.
     * Seeking, prev/next routing, the pause button and every AudioServiceReceiver update depend on
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm). The group also
     * serves as the permission request code, so onRequestPermissionsResult maps the same
     * group numbers back to a sound type.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Only the storage permission is checked here; write-settings was handled before this
        // method was reached, through canWriteSettings or the settings screen.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user's OK in a confirm dialog;
            // the pending group and index bridge the gap until onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button clears the pending values. Only the positive
                        // button keeps the pending values, which are needed when the permission
                        // result arrives.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio569212.this.pendingRequestCode = -1;
                                Audio569212.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group is passed as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio569212.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio569212.this.pendingRequestCode);
                                return;
                            default:
                                Audio569212.this.pendingRequestCode = -1;
                                Audio569212.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                this.showConfirmDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio569212.this.pendingRequestCode = -1;
                        Audio569212.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears at once, with the group as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending values are
            // cleared, because no result callback will arrive.
            switch (requestCode) {
                default:
                    break;
                case 3:
                    this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * ringtoneType is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. getSoundTypeName throws for
     * any other type, so no other value may reach the toast branches.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        AudioItem audioItem = null;
        String storageState = Environment.getExternalStorageState();
        // Without mounted external storage nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no file that could become a sound, so the user is told so,
                    // with the sound type named in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone radio cannot use a ringtone, so only that type
                        // is refused; notification and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService; SetRingtoneReceiver listens for that service's
                        // RINGTONE_SET and ERROR broadcasts and shows a toast for each.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
        }
        return this.getString(resId);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so the
        // ringtone option is still offered then.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu item id is the row position, so onContextItemSelected can recover the track index
     * from getItemId. The group id selects the action: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // A row whose item is null gets a generic header and no track info entry, but the
            // sound and share entries are still added.
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, matching the check in setSound.
        if (this.canSetRingtone && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share sentence for an item: the title with any artist, album and year in
     * parentheses, followed by the item's uri when it is shareable. An item without a title falls
     * back to its uri alone, and the whole text is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Worked example: title "Song", artist "Band", no album, year "1999" gives
                    // "Song (Band, 1999)"; without an artist, album "Live" and year "1999" give
                    // "Song (Live, 1999)"; only a year gives "Song (1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasAlbum) {
                            details = details + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + audioItem.year;
                        }
                    } else {
                        details = details + audioItem.album;
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space; the title is non-empty at this point,
                // so the space is always added.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, as reported for a row that no longer has an adapter position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in this screen's playlist, then, if the adapter has an item there and a
     * service is connected, hands the playlist to the service and starts playback at that index
     * from position 0 without auto-resume. If no service is connected, only the playlist index
     * changes.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            // The item is read from the adapter, so index must be an adapter position that matches
            // the playlist index.
            audioItem = (AudioItem) audioListAdapter.getItem(index);
        }
        // startService carries the play command, and a bind with the same intent reconnects the
        // screen when no binding exists; when already bound, only the controls are redrawn.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Control bar clicks. Play restarts the playlist's current index in the service, or index 0
     * when there is no playlist; unlike playTrackAt, it leaves the auto-resume setting as it is.
     * Pause and stop forward the service's own actions and do nothing without a service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index, not the first track, is played, so a previous or next press
                // made while stopped moves where play starts.
                intent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the step is left to the service; otherwise
            // only the local current index moves and the list is redrawn, ready for the next play
            // press.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
            // toast.
            if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every value onCreate reads back is written here under the same key. The dialog's scroll
     * offset is taken from the live view only while the info dialog is showing; otherwise the
     * stored field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched.
     * showDialog calls this only the first time an id is shown after a removeDialog, so the
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can refill the same dialog
                // each time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio569212.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio569212.this.showingTrackInfo = false;
                    }
                }).create();
            // The progress dialog is indeterminate because the loaders report no progress.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item, and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio569212.this.trackInfoTask != null) {
                            Audio569212.this.trackInfoTask.cancel(true);
                            Audio569212.this.trackInfoTask = null;
                            Audio569212.this.trackInfoItem = null;
                            Audio569212.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each section from the trackInfo fields; for
     * dialog 3 it starts the fetch for trackInfoItem, picking a stream metadata loader, an asset
     * tag loader or a file tag loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section has a heading, a separator line and a text, which are shown or
            // hidden together so no empty heading remains.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable because the new
                        // description has not been laid out yet when this runs.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio569212.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item was stored by onContextItemSelected before showDialog(3); a null item, for
            // example after the fetch was cancelled, posts the unable-to-get-info message instead.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams have no file tags, so their metadata comes from the stream's uri
                // through ItemLoader; a uri equal to lastBadUrl, or a null uri, skips the fetch.
                if (audioItem.type.isLiveStream()) {
                    // Stream metadata is fetched only when the URI differs from lastBadUrl.
                    // Otherwise the info dialog opens at once without metadata.
                    if (this.differsFromLastBadUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        ItemLoader itemLoader = new ItemLoader(new Audio569212FetchListener(this, audioItem));
                        this.trackInfoTask = itemLoader;
                        itemLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // FetchResult.empty() makes showTrackInfo show only the item's own title and
                    // description.
                    this.showTrackInfo(audioItem, FetchResult.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoListener callback = new Audio569212TrackInfoCallback(this, audioItem);
                // Bundled assets are opened through the AssetManager and read by AssetInfoLoader;
                // other items go to TrackInfoLoader by uri.
                if (audioItem.isAsset()) {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                    this.trackInfoTask = assetInfoLoader;
                    try {
                        String assetPath = audioItem.uri;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                        // leaves the uri as it is, as does a playlist still loading after a
                        // recreation.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and posts a runnable for the
                        // item, so dialog 3 still ends even without tags.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio569212ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                this.trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio569212UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Static entry point for the separate listener and runnable classes, which cannot reach the
     * private instance method.
     */
    static void showTrackInfo(Audio569212 audio, AudioItem audioItem, FetchResult metadata) {
        audio.showTrackInfo(audioItem, metadata);
    }

    /** Runs right after dialog 3 is removed: the fetch is over, so none is recorded any more. */
    static void finishTrackInfoTask(Audio569212 audio) {
        audio.stopBlinking();
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /** Runs once the trackInfo fields are set: the info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio569212 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** onPrepareDialog(2) fills the dialog from the trackInfo fields, so nothing is built here. */
    static void refreshTrackInfoView(Audio569212 audio) {
    }

    /**
     * Ends a fetch: the task and item are cleared at once, then a posted runnable swaps the
     * progress dialog for the info dialog on the main thread, where dialogs may be touched.
     */
    private void showTrackInfo(final AudioItem audioItem, final FetchResult metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Audio569212.this.removeDialog(3);
                    // Only a real metadata result adds the song line and the stream block; null or
                    // the empty result leaves the shoutcast section empty, which hides it.
                    if (metadata != null && metadata != FetchResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Song" gives "Station", a
                        // blank line, then "Song", joined with the platform line separator.
                        Audio569212.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
                        // The stream block lists online or offline status (non-zero streamStatus
                        // means online), current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        shoutcastText = Audio569212.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + Audio569212.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + Audio569212.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + Audio569212.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + Audio569212.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio569212.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio569212.this.trackInfoShoutcast = shoutcastText;
                    // Empty artist, album and year hide those sections; only stream data and the
                    // item's description are shown.
                    Audio569212.this.trackInfoArtist = "";
                    Audio569212.this.trackInfoAlbum = "";
                    Audio569212.this.trackInfoYear = "";
                    Audio569212.this.trackInfoDescription = audioItem.description;
                    Audio569212.this.trackInfoScrollY = 0;
                    Audio569212.this.showingTrackInfo = true;
                    Audio569212.this.showDialog(2);
                    Audio569212.this.differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadUrl, so both skip the metadata fetch.
     */
    private boolean differsFromLastBadUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * Used when the app may not write system settings. It stores the pending sound request and
     * asks for confirmation; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes from there. Cancel or back clears the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio569212.this.pendingRequestCode = -1;
                        Audio569212.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: data makes the settings screen open directly on this app's
                        // entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Zendanex.turkeymusic"));
                        Audio569212.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio569212.this.pendingRequestCode = -1;
                        Audio569212.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio569212.this.pendingRequestCode = -1;
                Audio569212.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen, a granted setting resumes the stored request
     * through requestSetSound, which then checks the storage permission; a refused setting drops
     * the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; any dialog that cleared them has ended the
                // request.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener serves OK and Cancel, so each listener tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the order on this screen's list and on the service's list, shuffling each when turning
     * shuffle on, then redraws the icon, stores the choice under PLAYLIST_MODE and shows the
     * message if there is one. Menu calls pass null and show no toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            // The service's list is shuffled again only when hasSameOrder reports an order
            // different from this screen's list, or there is no local list, so a shared Playlist
            // object is not shuffled twice.
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playbackOrder);
        // The stored value is what getShuffleMode returns from now on, across playlists and
        // restarts.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's list, redraws the icon, and stores
     * the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this screen's playlist, so another list playing in the service leaves the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or file name; otherwise checks that the cache service's path
     * for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track that is
     * playing. Callers assign the new list to playlist before calling, so the isEqualTo test below
     * compares the service's list with newPlaylist itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // A service list that differs and is not the same playlist belongs to something
                // else, so it is left untouched and the new list is not handed over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. -1 leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so row highlighting matches
                // the playback.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no list also receives the new one here, starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * These setters look their view up once and cache it, and silently do nothing when the layout
     * lacks the view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons stay correct.
     */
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
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The starting list carries only the path and the stored modes, and the resource ids go in the
     * intent; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569212_PlaylistManager.class);
        // The application context is used for the intent, so the service request does not hold
        // this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio569212/playlist_1009246_869760_569212";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio569212_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569212_track_files);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569212_track_titles);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569212_track_descriptions);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569212_track_types);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569212_playlist.json");
        // Saving after expanding makes the next start able to load the JSON file instead of
        // expanding again.
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING or
        // CANCELLED_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * The preference file name is not specific to this screen, so the shuffle and repeat choices
     * are shared by any code that opens the same file.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.Zendanex.turkeymusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF when nothing is stored; Enum.valueOf throws
     * IllegalArgumentException for an unknown stored name. valueOf never returns null, so the
     * playlist and service fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode: the stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaybackOrder playbackOrder;
        if (preferences != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            playbackOrder = null;
        }
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * With the menu item known, its action view becomes a progress layout at once; otherwise the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any remembered request, so a later menu creation shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. With this screen's playlist playing it enables
     * seeking, fills duration, position and title, and starts the once-per-second ticker while
     * playing; in every other case it disables the bar, shows 0:00, the no_track title and the
     * play button, and redraws the list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, or the title is unset or still no_track, so an error message set
                    // by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The ticker is posted on the seek bar, so it runs on the main thread.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this screen's list is the one playing; the
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio569212.this.audioService != null) {
                            if (Audio569212.this.isPlayingPlaylist()) {
                                Audio569212.this.audioService.seekTo(progress);
                            }
                            Audio569212.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or holds another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blink timer and leaves the label visible; it needs the label to have been looked
     * up, otherwise nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and -1 passes the item
     * on to the base class. The group id selects the action; every known group returns true even
     * when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // The sound groups go straight to the storage check when the app may write system
        // settings; otherwise the write-settings screen is requested first with the same group and
        // index.
        switch (groupId) {
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                return true;
            // Sharing builds the same text as buildNowPlayingText and opens the system chooser for
            // plain text; the app label is the fallback text.
            case 4:
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a non-live track and plays it once the download completes. The play
            // request is a PendingIntent for AudioService that carries the track index, playlist
            // id, manager prefix, title and a pending load intent, so the service can reload this
            // playlist when it is no longer in memory.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent is requested with its own code from
                        // IdGenerator.next(); PendingIntents whose intents differ only in their
                        // extras are told apart by request code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Zendanex.turkeymusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569212_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio569212_PlaylistManager.createLoadIntent(this, "Audio569212_playlist.json");
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A connected cache service downloads directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // uri and the autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Same download without autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the connected cache service; without it the entry does nothing.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the track from the start, like a row tap.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track the service is playing from this list; for any
            // other row they do nothing.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Restart from the beginning: the playing track is sought to 0, and the stored
            // progress for the row is reset to 0 in the cache; the list is redrawn when anything
            // changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file of the row's track, directly through the cache service or
            // with a DELETE intent when it is not connected.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only for expandable playlists, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Toolbar actions. Items not handled here, including the repeat items when there is no
     * playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen never scrolls to the current track; it only shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshList scrolls back to it after the
            // expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices from the menu change the mode silently, without a toast.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies the text: its now-playing line, unless empty or
                // no_track, followed by the playing item's uri when shareable. This branch does
                // not check that the service is playing this screen's list.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's selected track is described
                    // instead; with neither, the app label is shared.
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = true;
                break;
            // Stop is handled even without a service, so the base class never sees it.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position is saved on every pause, so a later refreshList returns to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes every time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any order other than SEQUENTIAL is shown as shuffle on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED expands again and SAVED reloads the file with a one-day maximum
     * age; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569212_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code is the context menu group (1 ringtone, 2 notification, 3 alarm), so a grant
     * sets that sound type for the stored track index. An empty result array, as delivered when
     * the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        }
        // The pending request is cleared for every code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Turns SetRingtoneService's success and error broadcasts into toasts; other actions are
     * ignored.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals(action)) {
                    showToast(getString(R.string.unable_to_set_ringtone));
                }
            } else {
                showToast(getString(R.string.ringtone_set));
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * list with the stored modes applied and is synced into the service; a load that found nothing
     * starts an expansion; expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the list is replaced, so it compares the service's list
                // with the previous one; updateService stays true only when a service exists and
                // its list is absent or the same as that previous list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio569212.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio569212.this.getShuffleMode();
                Playlist loadedPlaylist = Audio569212_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static slot supplies the loaded list; a null slot leaves
                    // everything unchanged.
                    Audio569212.this.playlist = loadedPlaylist;
                    Audio569212.this.playlist.repeatMode = repeatMode;
                    Audio569212.this.playlist.playbackOrder = playbackOrder;
                    Audio569212.this.syncServicePlaylist(Audio569212.this.playlist);
                    Audio569212.this.refreshList();
                    Audio569212.this.updateShuffleIcon(Audio569212.this.getShuffleMode());
                    Audio569212.this.updateRepeatIcon(Audio569212.this.getRepeatMode());
                    // A loaded list is written back at once, so the saved file carries the stored
                    // modes.
                    Audio569212.this.savePlaylist();
                    // updateService can be true only if audioService was non-null at the check, so
                    // the call needs no null test.
                    if (updateService) {
                        audioService.setPlaylist(Audio569212.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio569212.this.refreshPlaybackUi();
                    // Blinking resumes when the loaded list is the one paused in the service.
                    if (audioService != null && Audio569212.this.isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt from the resources.
                Audio569212.this.expandPlaylist();
            } else if ("com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list: the service takes the new list only when it has
                // none or had the same list as this screen.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio569212.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Audio569212.this.getShuffleMode();
                Playlist expandedPlaylist = Audio569212_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio569212.this.playlist = expandedPlaylist;
                    Audio569212.this.playlist.repeatMode = repeatMode;
                    Audio569212.this.playlist.playbackOrder = playbackOrder;
                    Audio569212.this.syncServicePlaylist(Audio569212.this.playlist);
                    Audio569212.this.refreshList();
                    Audio569212.this.updateShuffleIcon(Audio569212.this.getShuffleMode());
                    Audio569212.this.updateRepeatIcon(Audio569212.this.getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(Audio569212.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                Audio569212.this.stopRefreshAnimation();
            } else if (!"com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Zendanex.turkeymusic.Audio569212.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; save and load errors are ignored,
                // and only expansion errors or a cancelled expansion stop the spinner.
                String statusExtra = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            Audio569212.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records for every playlist item with the files on
     * disk and with the player's current state, in the background, then redraws the list on the
     * main thread if any record changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates.
         */
        Audio569212 activity;

        CacheSyncTask() {
        }

        /**
         * A task cancelled by onStop never redraws the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * With a connected service, records are reconciled with both the disk and playback;
         * without one, only the downloaded and cached markers are checked. Without a playlist or
         * cache service nothing changes and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The playing item is looked up only when the service holds this screen's
                    // list; otherwise AudioItem.empty() stands in for it.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // cancel(true) from onStop ends the loop at the next item, and a cancelled
                    // task's result goes to onCancelled, which does nothing, instead of
                    // onPostExecute.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is gone, or with caching
                                    // turned off, is unmarked. A DOWNLOADED record whose file
                                    // exists is marked cached; otherwise it is reset to NONE.
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a queued non-live, downloadable item is
                                // started now.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A record still marked playing or streaming for an item that
                                    // is not playing from this list is marked stopped.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the player: streaming or playing
                            // while playing, paused while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service is connected, so only the cached and downloaded markers are
                    // compared with the files on disk.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio569212.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE");
                intent.getIntExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                // The state extra names an AudioService.PlaybackState constant;
                // PlaybackState.valueOf throws NullPointerException when the extra is absent.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            Audio569212.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio569212.this.updatePlayPauseButtons(true);
                        Audio569212.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio569212.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position, shows the play button, and blanks the title,
                    // unless the title is unset or already no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio569212.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio569212.this.setCurrentTimeText("0:00");
                        Audio569212.this.updatePlayPauseButtons(false);
                        Audio569212.this.stopBlinking();
                        if (statusText == null || statusText.equals(Audio569212.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio569212.this.setTrackTitle("");
                        break;
                    }
                    // Playing redraws the whole control bar, which also restarts the position
                    // ticker.
                    case Playing: {
                        Audio569212.this.refreshPlaybackUi();
                        Audio569212.this.updatePlayPauseButtons(true);
                        Audio569212.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking of the current time.
                    case Paused: {
                        Audio569212.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so the row states follow the player.
                RecyclerView.Adapter adapter = Audio569212.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek reported by the service moves the bar and label, but only once
            // refreshPlaybackUi has found the seek bar.
            if ("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio569212.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else {
                if ("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // Text arriving while the service is stopped and a title is shown blanks
                        // the title, matching the Stopped handling; empty text shows no_track.
                        if (Audio569212.this.audioService != null && Audio569212.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio569212.this.statusText != null && !Audio569212.this.statusText.equals(Audio569212.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio569212.this.getString(R.string.no_track);
                    }
                    Audio569212.this.setTrackTitle(text);
                    return;
                }
                // A track change needs no work here; the following state broadcasts update the
                // bar.
                if ("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                String message;
                // An error message from the service replaces the title text.
                if ("com.Zendanex.turkeymusic.broadcast.ERROR".equals(action) && (message = intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE")) != null) {
                    Audio569212.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A receiver that ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
