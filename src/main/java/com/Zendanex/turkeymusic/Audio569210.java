/*
 * Runs an audio playlist screen: it obtains a playlist, lists it in a RecyclerView, binds to
 * AudioService for playback and mirrors the service's state into a seek bar, time labels,
 * play/pause buttons and shuffle and repeat indicators. Loading, expanding and saving the playlist
 * are requests started on Audio569210_PlaylistManager. Their results return as local broadcasts to
 * PlaylistManagerReceiver, which installs the new list and reconciles it with the service's list.
 * Playback commands go out as service intents, and state changes come back through
 * AudioServiceReceiver. Row context menus set ringtones after a settings-then-storage permission
 * chain, show track info through dialogs 3 and 2, share, or manage cached downloads.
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
 * Serves as its own button, row-click and row context-menu listener, so the buttons wired in
 * onCreate and the AudioListAdapter built in refreshPlaylistAdapter all call back into this
 * instance.
 */
public class Audio569210 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Label id for the share fallback text; -1 means not chosen yet, and onCreate replaces it with
     * AppLabels.getDefaultLabelId.
     */
    int appLabelId = -1;

    /**
     * Text shown in track info dialog 2. postTrackInfo fills these fields, onPrepareDialog(2)
     * copies them into trackInfoView, and onSaveInstanceState and onCreate carry them across a
     * recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * postTrackInfo sets artist, album and year to empty strings, so their dialog sections stay
     * hidden after a fresh fetch.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView in pixels; reset to 0 for each new result
     * and captured from the live view in onSaveInstanceState so a recreated dialog reopens at the
     * same place.
     */
    int trackInfoScrollY;
    /**
     * A live stream whose uri equals this value gets no status fetch; onPrepareDialog(3) opens the
     * info dialog at once with FetchResult.empty() instead. Marked volatile so a write made on
     * another thread is seen by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * parcelable, so after a recreation onPrepareDialog(3) for the restored progress dialog can
     * start the fetch again; a null value there posts the unable-to-get-info runnable.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so that cancelling progress dialog 3 or destroying the
     * activity can cancel it; postTrackInfo and endTrackInfoFetch clear it when a fetch ends.
     */
    MetadataTask trackInfoTask;

    private static boolean debugMode = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the up-navigation target can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * with the no_track string decide whether service text may replace it, and it is saved in
     * instance state.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * True when the track resources need expanding by the playlist manager; such lists are loaded
     * asynchronously in onCreate, saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the platform retains a non-configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests that track 0 start once the playlist and the service are both ready. onCreate sets
     * it only for a fresh launch that did not come from a notification, and onServiceConnected or
     * refreshPlaylistAdapter clears it after the first attempt.
     */
    private boolean shouldAutoPlay;
    /**
     * Records that the refresh spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
     * precedence over shouldAutoPlay and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Carry a ringtone, notification or alarm request (sound types 1, 2, 3) and its track index
     * across the asynchronous permission prompts; -1 in either means nothing is pending, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingSoundType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerStreamType playerType = PlayerStreamType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces this starting value with the toolbar
     * theme's control color or the swatch text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for inactive indicators, derived from accentColor by applyThemeColors.
     */
    private int dimColor = 0xdfffffff;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Control views are looked up lazily and cached; onStop nulls titleView and seekBar so the
     * next lookup finds the current views.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The options menu's refresh item, or null before the menu exists or when the refresh action
     * was removed; the spinner helpers check it before swapping its action view.
     */
    private MenuItem refreshItem;
    /**
     * This screen's playlist. It can be a different object from the service's playlist; isSameAs
     * decides whether the two describe the same list, and onServiceConnected adopts the service's
     * object when they do.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
     * null because commands can arrive before the connection completes.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * serviceBound is true once the connection callback ran; bindRequested covers the gap between
     * bindService and that callback. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The cache service, its connection state and its background reconciliation task; onStop
     * cancels cacheTask.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheUpdateTask cacheTask;
    private ServiceConnection cacheConnection;
    private AudioCacheControl cacheSession;
    /**
     * Local broadcast receivers, registered in onStart when null and unregistered and nulled in
     * onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches: each gates its entry in onCreateItemContextMenu and the matching case in
     * onContextItemSelected; shareMenuEnabled gates the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the time-label blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Cached title view. playTrackAt nulls it so that the next updatePlayerUi treats the title as
     * unset and takes the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Created with the activity, so runnables posted here run on the thread that owns the
     * activity's views.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    /**
     * Repeating seek-bar refresher built in the constructor and first posted by updatePlayerUi.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while info dialog 2 should be showing; its OK and cancel handlers clear it, and it is
     * saved so a recreated activity keeps or drops the dialog accordingly.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled on each show by
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Builds the service connections, the blink timer and the progress updater as inner objects,
     * so each callback reaches this instance's fields.
     */
    public Audio569210() {
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio569210.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio569210.this.serviceBound = true;
                // The UI is refreshed before the playlist reconciliation below, so the seek bar
                // and buttons already reflect the service's state on connect.
                Audio569210.this.updatePlayerUi();
                // A service already paused on this screen's list starts the time-label blink, the
                // same signal the Paused broadcast gives.
                if (Audio569210.this.audioService != null && Audio569210.this.isPlayingOurPlaylist()
                        && Audio569210.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio569210.this.blinker != null) {
                        Audio569210.this.blinker.start();
                    }
                }

                // Reconciles playlists. If the service holds a non-empty list that isSameAs ours,
                // this screen adopts the service's object so both share one current index and
                // state. If the service has no list or an empty one, it gets ours. A different
                // non-empty list on the service is left in place.
                if (Audio569210.this.playlist != null && Audio569210.this.audioService != null) {
                    Playlist servicePlaylist = Audio569210.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio569210.this.playlist.isSameAs(servicePlaylist)) {
                            Audio569210.this.playlist = servicePlaylist;
                            Audio569210.this.audioService.startPosition = 0;
                            Audio569210.this.audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter) Audio569210.this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio569210.this.audioService.setPlaylist(Audio569210.this.playlist);
                        Audio569210.this.audioService.startPosition = 0;
                        Audio569210.this.audioService.setAutoResume(false);
                    }

                    // An explicit track from the launching intent wins over the plain first-launch
                    // autoplay. Both flags are cleared so playback starts at most once per launch.
                    // Nothing plays here while playlist is still null; refreshPlaylistAdapter
                    // handles that case once the playlist arrives. As there, a track starts only
                    // when the service is stopped, or paused on a different playlist.
                    AudioService service = Audio569210.this.audioService;
                    boolean mayAutoPlay = service.isStopped()
                            || service.isPaused() && !Audio569210.this.playlist.isSameAs(service.getPlaylist());
                    if (Audio569210.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio569210.this.playTrackAt(Audio569210.this.autoPlayTrack);
                        }
                        Audio569210.this.autoPlayTrack = -1;
                        Audio569210.this.shouldAutoPlay = false;
                    } else if (Audio569210.this.shouldAutoPlay) {
                        if (mayAutoPlay) {
                            Audio569210.this.playTrackAt(0);
                        }
                        Audio569210.this.shouldAutoPlay = false;
                    }
                }

                // Indicators come from the persisted preferences, not from either playlist object.
                Audio569210.this.updateShuffleIndicator(Audio569210.this.getShuffleMode());
                Audio569210.this.updateRepeatIndicator(Audio569210.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio569210.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio569210.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio569210.this.cacheBound = true;
                Audio569210.this.cacheService.switchCache("audio_cache.dat");
                Audio569210.this.cacheService.mergeCache("Audio569210_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // A disconnect drops the cache session along with the bound flag.
                Audio569210.this.cacheBound = false;
                Audio569210.this.cacheSession = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that arrive before the time label was looked up do nothing.
                if (Audio569210.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    // Alternates the time label between VISIBLE and INVISIBLE. INVISIBLE
                    // keeps the label's space, so the controls do not shift while it blinks.
                    if (Audio569210.this.blinkState) {
                        view = Audio569210.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Audio569210.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Audio569210.this.blinkState = !Audio569210.this.blinkState;
                }

            }
        });
        // Refreshes the seek bar and current time once a second. It reposts itself only while the
        // service reports playing, so a pause or stop ends the loop without explicit removal.
        // Posting through seekBar ties the callback to that view's message queue.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio569210.this.audioService != null) {
                    if (Audio569210.this.seekBar != null) {
                        int position = Audio569210.this.audioService.getCurrentPosition();
                        // A position of -1 means none is known; the bar gets -1, which the seek
                        // bar clamps to its minimum, and the label shows 0:00.
                        if (position != -1) {
                            Audio569210.this.seekBar.setProgress(position);
                            Audio569210.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio569210.this.seekBar.setProgress(position);
                            Audio569210.this.setCurrentTimeText("0:00");
                        }

                        if (Audio569210.this.audioService.isPlaying()) {
                            Audio569210.this.seekBar.postDelayed(Audio569210.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds share text for an item. A non-empty title gets the non-empty ones of artist, album
     * and year in parentheses, in that order and comma-separated, and a shareable uri is then
     * appended after a space. Example: title Song, artist Ann, no album, year 1999 gives Song
     * (Ann, 1999). With no title the uri alone is used, and with neither the inner text is empty.
     * The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second stage of the ringtone chain, reached after canWriteSettings passed. The pending
     * fields are set first because the rationale dialog's listeners and onRequestPermissionsResult
     * read them later.
     */
    private void setSoundWithPermissionCheck(int soundType, int track) {
        this.pendingSoundType = soundType;
        this.pendingTrack = track;
        // A result other than PERMISSION_GRANTED means storage writes are not yet allowed.
        // soundType is stored, and also used as the request code, so onRequestPermissionsResult
        // can finish the job after the asynchronous prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says the user should see one;
            // its OK then issues the same request as the direct branch below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than the positive button drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio569210.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio569210.this.pendingSoundType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio569210.this.pendingSoundType = -1;
                                Audio569210.this.pendingTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio569210.this.pendingSoundType = -1;
                        Audio569210.this.pendingTrack = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

        } else {
            // Maps menu sound types to the platform ringtone types: 1 → TYPE_RINGTONE, 2 →
            // TYPE_NOTIFICATION, 3 → TYPE_ALARM. Any other type does nothing, but it still clears
            // the pending fields.
            switch (soundType) {
                case 1:
                    this.setSoundFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            this.pendingSoundType = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds it should accept. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver then installs the list or falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.LOAD", null, this, Audio569210_PlaylistManager.class);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569210_playlist.json");
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Delivers a finished info fetch. The task and item fields are cleared at once on the calling
     * thread, and all UI work is posted to the handler, so loader callbacks may call this from
     * another thread.
     */
    private void postTrackInfo(final AudioItem item, final FetchResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so it is not restored after a
                    // recreation and the next showDialog(3) creates a new one.
                    Audio569210.this.removeDialog(3);
                    String shoutcastText;
                    // Stream status is shown only for a real result; null or the shared empty
                    // result, compared by reference, gives just the item title and no status text.
                    if (result != null && result != FetchResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title Radio One and song title News give Radio One, a
                            // blank line, then News.
                            Audio569210.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            Audio569210.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from streamStatus (non-zero is online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each through its string resource.
                        shoutcastText = new StringBuilder()
                                .append(Audio569210.this.getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(separator)
                                .append(Audio569210.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners))
                                .append(separator)
                                .append(Audio569210.this.getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(separator)
                                .append(Audio569210.this.getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(separator)
                                .append(Audio569210.this.getString(R.string.metadata_bitrate,
                                        result.bitrate))
                                .toString();
                    } else {
                        Audio569210.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio569210.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are not reported on this path, so their dialog
                    // sections are hidden.
                    Audio569210.this.trackInfoArtist = "";
                    Audio569210.this.trackInfoAlbum = "";
                    Audio569210.this.trackInfoYear = "";
                    Audio569210.this.trackInfoDescription = item.description;
                    // Each new result opens scrolled to the top; showingTrackInfo is set before
                    // showDialog so onPrepareDialog(2) fills the view instead of returning early.
                    Audio569210.this.trackInfoScrollY = 0;
                    Audio569210.this.showingTrackInfo = true;
                    Audio569210.this.showDialog(2);
                    Audio569210.this.differsFromLastBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Static wrappers let helper classes in this package reach the private fetch-result path and
     * the track-info fields.
     */
    static void showTrackInfo(Audio569210 screen, AudioItem item, FetchResult result) {
        screen.postTrackInfo(item, result);
    }

    /**
     * Runs right after dialog 3 is removed: the fetch is over, as postTrackInfo records. Also stops
     * the time label's blink.
     */
    static void endTrackInfoFetch(Audio569210 screen) {
        screen.stopBlink();
        screen.trackInfoTask = null;
        screen.pendingItem = null;
    }

    /** The info dialog opens at its top; onPrepareDialog(2) fills it from the trackInfo fields. */
    static void resetTrackInfoScroll(Audio569210 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** onPrepareDialog(2) fills the view, so nothing is refreshed here. */
    static void refreshTrackInfoView(Audio569210 screen) {
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it dim; SHUFFLE keeps the current drawable and
     * tints it with the accent; any other order resets the icon and tints it dim.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to both playlist objects, updates the indicator, persists it under
     * PLAYLIST_MODE and shows a toast when the message is non-empty; menu choices pass null for no
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            // The local list was already shuffled above; the service's list is shuffled only when
            // hasSameOrder reports an order different from the local one, or when there is no
            // local list.
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean needsShuffle;
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(order);
        SharedPreferences preferences = this.getActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // getShuffleMode reads this key back, so later indicator and menu updates follow
                // this choice.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the repeat icon dim, ONE_TRACK the repeat-one icon in the accent color, and
     * ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

        }
    }

    /**
     * Same pattern as setPlaylistMode: service and local list get the mode, the indicator follows,
     * and REPEAT_MODE is persisted for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, the other GONE. Pause shows only while the service
     * is playing this screen's own list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingOurPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null uri counts as not different. Any other uri counts as different unless it equals
     * lastBadUrl.
     */
    private boolean differsFromLastBadUrl(String uri) {
        boolean different;
        if (uri != null && !uri.equals(this.lastBadUrl)) {
            different = true;
        } else {
            different = false;
        }

        return different;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * First stage of the ringtone chain, reached only on API 23 and later: after OK the system
     * settings screen for this app opens with request code 50, and onActivityResult(50) re-checks
     * canWriteSettings before moving on to the storage permission stage.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {
        this.pendingSoundType = soundType;
        this.pendingTrack = track;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Zendanex.turkeymusic"));
                        Audio569210.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio569210.this.pendingSoundType = -1;
                        Audio569210.this.pendingTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio569210.this.pendingSoundType = -1;
                Audio569210.this.pendingTrack = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's list equals the current local list, its index is kept as is;
                // otherwise the new list must be the same list as the service's, or nothing is
                // handed over and the service keeps its own.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it points at the item the service is
                    // playing; otherwise the new list is searched by item and then by uri, giving
                    // -1 when nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Unless the early return was taken, the service gets the new list and a start
            // position of 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so fast repeated messages replace each other rather than queue up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * color -1 means no explicit color: the accent comes from the toolbar theme's control color,
     * or stays as it was when the theme attribute is missing. dimColor is the theme's inactive
     * variant of the accent, falling back to the accent itself. Play, pause, prev, next, the title
     * and both time labels get the accent; shuffle and repeat get the dim tint until the indicator
     * methods next apply their per-mode tint.
     */
    private void applyThemeColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            this.accentColor = color;
        }

        this.dimColor = this.accentColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones (TYPE_RINGTONE) a phone radio. Only when all pass is the item handed to
     * SetRingtoneService together with the playlist folder.
     */
    private void setSoundFromTrack(int track, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(track)) {
                item = this.playlist.getItem(track);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                    // SetRingtoneReceiver turns into a toast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", item);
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

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts track index on the service with this screen's list. The local current index moves
     * even when nothing plays; playback needs an adapter item at index and a connected service.
     * titleView is dropped so the next updatePlayerUi rewrites the title from the service.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // When not yet bound, the same start intent is used to bind, and onServiceConnected
            // then refreshes the UI; updatePlayerUi runs directly only on the bound path.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time
                // before the connection callback arrives.
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Returns audio_event: the type name lowercased plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a ringtone type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), not a menu sound
     * type. Passing 3 or any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                if (ringtoneType != RingtoneManager.TYPE_ALARM) {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }

                nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and the no_track
     * comparisons see the intended text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the track resource arrays. The expander's result is handed to the
     * manager through its static current-playlist slot before the service starts, and the resource
     * ids travel as extras; SAVE_AFTER_EXPANDING asks the manager to save the result. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio569210_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio569210/playlist_1009246_869760_569210";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio569210_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569210_track_files);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569210_track_titles);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569210_track_descriptions);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569210_track_types);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569210_playlist.json");
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and afterwards only swaps its playlist. The list scrolls back to listIndex saved by
     * savePlaybackState, 0 when never saved. Autoplay runs here only when both the playlist and
     * the service exist; otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistAdapter() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio569210));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Same rule as in onServiceConnected: a track starts only when the service is stopped,
            // or paused on another list, and the request is dropped either way.
            if (this.autoPlayTrack >= 0) {
                boolean ours = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !ours) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.shouldAutoPlay) {
                    return;
                }
                boolean ours = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !ours) {
                    this.playTrackAt(0);
                }
            }

            this.shouldAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file rather than in getPreferences, which is
     * keyed to the activity class and holds the scroll position and player state instead.
     */
    private SharedPreferences getActivityPrefs() {
        return this.getSharedPreferences("com.Zendanex.turkeymusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum valueOf never returns null and throws on an unknown name, so the fallback chain below
     * runs only when no preferences object is available; a missing key gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL when the key is missing.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences preferences = this.getActivityPrefs();
        Playlist.PlaybackOrder order = null;
        if (preferences != null) {
            order = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Records the first fully visible row (-1, meaning none fully visible, becomes 0) and, with a
     * playlist, its player state and current index in this activity's own preferences;
     * refreshPlaylistAdapter scrolls back to the row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares list identity only, through isSameAs; it does not check that audio is playing.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            result = this.playlist.isSameAs(servicePlaylist);
        }

        return result;
    }

    /**
     * Before API 23 the permission is granted at install time, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is a device without a cellular radio; an unavailable manager counts as
        // having one.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout. Without a menu item yet,
     * it sets progressPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Restores the icon and drops any pending request, so a spinner asked for before the menu
     * existed will not start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.progressPending = false;
    }

    /**
     * Brings the player controls in line with the service. The seek bar is looked up again on each
     * call. While the service is on this screen's list the bar is enabled; once prepared it gets
     * the duration as max, the position and both time labels, and the once-a-second updater starts
     * while playing. Otherwise everything resets to 0:00 with the no_track title.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status text is set, or the no_track placeholder is showing, so a
                    // more specific title such as an error message stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags act: they
                // seek while the service is on this list, and the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio569210.this.audioService != null) {
                            if (Audio569210.this.isPlayingOurPlaylist()) {
                                Audio569210.this.audioService.seekTo(progress);
                            }

                            Audio569210.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // Rows are redrawn so they reflect that the service is not on this list.
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The manager reads the list from its static slot, so it is stored there before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.action.SAVE", null, this, Audio569210_PlaylistManager.class);
        intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569210_playlist.json");
        Audio569210_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The label is made visible after stopping, so a blink stopped in its hidden phase does not
     * leave it hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Group ids name the action and item ids carry the row position; onContextItemSelected decodes
     * both. Entries appear only for a valid row, the track-info entry needs an item, and the
     * ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio569210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. With permission granted and a
        // request pending, the chain continues to the storage stage; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrack != -1) {
                    this.setSoundWithPermissionCheck(this.pendingSoundType, this.pendingTrack);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play gives the service this screen's list and starts at its
     * current index, or 0 without a list. Pause and stop only send the service's actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise they
                // only move the local current index and redraw the rows, without starting
                // playback.
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, not a playlist, so it works before any list
                // is loaded.
                if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else {
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                    // step.
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        default:
                            return;
                    }
                }

            }
        }
    }

    /**
     * Decodes the row context menu: the group id selects the action and the item id is the row
     * position. A case that does nothing leaves the switch and still returns true, consuming the
     * selection; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item goes into pendingItem and progress dialog 3 opens;
        // onPrepareDialog(3) then starts the matching loader.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingItem = track;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm first need WRITE_SETTINGS; with it the storage stage
        // runs at once, without it the settings screen is requested.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Share sends plain text through ACTION_SEND; with no playlist or item a toast
            // explains, and the selection is still consumed.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = this.buildNowPlayingText(track);
                            String shareText = text;
                            if (text.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    // Download then play, offered for downloadable non-live tracks. A PLAY intent
                    // for this row is wrapped in an immutable PendingIntent, so its extras are
                    // fixed when it is created, and handed to the cache as the autoplay action. A
                    // second PendingIntent wraps the manager's load intent for the playlist file.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes give each PendingIntent its own identity. Otherwise
                        // a matching existing PendingIntent would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.Zendanex.turkeymusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569210_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Zendanex.turkeymusic.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio569210_PlaylistManager.createLoadIntent(this, "Audio569210_playlist.json");
                        playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent ends in an error toast instead of a download.
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; without it the same
                            // request goes out as a DOWNLOAD intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only: same routing as above, without an autoplay action.
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(track.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent route.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups play the row through playTrackAt.
            case 15:
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when this row is the current track of the service's
                // list; other rows fall through and are consumed without effect.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    } else {
                        isCurrent = false;
                    }

                    if (isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    } else {
                        isCurrent = false;
                    }

                    if (isCurrent) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Restart: the current row seeks to 0 and its stored progress resets; any
                    // other row only has its stored progress reset, which needs the cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly through the bound service or by a DELETE
                // intent.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(track.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", track.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores saved fields, then chooses the playlist source. When
     * the manager is not already loading, an expandable list is loaded asynchronously and any
     * other list is built synchronously from the resource arrays and shown at once. When a load is
     * already running, as after a recreation, no new one starts; the flags are recomputed on a
     * fresh launch and the spinner resumes if the list is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio569210_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; the calls below assume it.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getDefaultLabelId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation is flagged so the playlist load below uses a max
            // age of 0 instead of one day.
            restoringTrackInfo = this.pendingItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay is armed only for a fresh launch not started from a notification, so a
        // recreation or a return from the notification does not restart playback.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        if (!Audio569210_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569210_track_types, R.array.Audio569210_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while info dialog 2 is showing or a fetch is
                // being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio569210/playlist_1009246_869760_569210";
                Playlist.PlaylistExpander expanded = expander.withResources(this, R.array.Audio569210_track_files,
                        R.array.Audio569210_track_titles, R.array.Audio569210_track_descriptions,
                        R.array.Audio569210_track_types);
                expanded.loadMode = Playlist.LoadMode.AUTOMATIC;
                expanded.playbackOrder = this.getShuffleMode();
                expanded.repeatMode = this.getRepeatMode();
                expanded.ownerClassName = this.getClass().getName();
                this.playlist = expanded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569210_track_types, R.array.Audio569210_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio569210_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream, the playback volume, on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme (-1); onToolbarSwatchReady may apply them again
        // later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is built once around trackInfoView and refilled by onPrepareDialog; its OK and
     * cancel clear showingTrackInfo so it is not saved as open. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the loader, clears the fetch fields and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio569210.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio569210.this.showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling when no loader is running changes nothing.
                        if (Audio569210.this.trackInfoTask != null) {
                            Audio569210.this.trackInfoTask.cancel(true);
                            Audio569210.this.trackInfoTask = null;
                            Audio569210.this.pendingItem = null;
                            Audio569210.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays as a toolbar icon when enabled and is removed otherwise. The refresh item is
     * kept and stored only when needRefreshAction is set, and a spinner requested earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Shown in the toolbar at all times instead of in the overflow.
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
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops pendingItem and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items act only with a playlist and otherwise pass to the superclass. Share prefers
     * the service's now-playing text plus the current item's shareable uri while the service is
     * prepared, falls back to the local current item, and finally to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll and player state are saved before re-expanding so the rebuilt list can
                // scroll back.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
        }

        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position for the next refreshPlaylistAdapter.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields, but only when showingTrackInfo is set and the
        // view exists. An empty title shows track_has_no_title.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleText.setText(title);
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, rule line, value) is shown when its value is non-empty and
            // hidden with GONE otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text is laid out; the method
                    // then returns.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio569210.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the fetch for progress dialog 3, including one shown again after a
            // recreation. Without an item the unable-to-get-info runnable is posted.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio569210UnableToGetInfoRunnable(this));
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // A live stream's status is fetched only when its uri differs from lastBadUrl.
                // Otherwise the info dialog opens at once with an empty result.
                if (this.differsFromLastBadUrl(item.uri)) {
                    this.pendingItem = item;
                    Audio569210FetchListener shoutcastListener = new Audio569210FetchListener(this, item);
                    ItemLoader statusLoader = new ItemLoader(shoutcastListener);
                    this.trackInfoTask = statusLoader;
                    statusLoader.execute(new String[]{item.uri});
                    return;
                }
                this.postTrackInfo(item, FetchResult.empty());
                return;
            }

            // Non-live items get a tag loader: assets are opened as file descriptors for
            // AssetInfoLoader, and other uris go to TrackInfoLoader.
            this.pendingItem = item;
            TrackInfoListener listener = new Audio569210TrackInfoCallback(this, item);
            if (item.isAsset()) {
                AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                this.trackInfoTask = assetLoader;

                try {
                    String fileName = item.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // Assets are opened relative to the playlist folder when there is one; there is
                    // none while the playlist is still loading after a recreation.
                    // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio569210ShowTrackInfoRunnable(this, item));
                    }
                    return;
                }
            }

            TrackInfoLoader tagLoader = new TrackInfoLoader(listener);
            this.trackInfoTask = tagLoader;
            tagLoader.execute(new String[]{item.uri});
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the persisted modes each time the
     * menu is shown; OFF is checked for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types passed to requestPermissions, and they map to ringtone
        // types the same way: 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION, 3 → TYPE_ALARM. The
        // pending fields are cleared afterwards whatever the outcome, including for codes handled
        // by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingSoundType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Expandable lists are refreshed when the screen returns: EXPANDED status re-expands, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only while a fetch runs, so onCreate restores a fetch only then. The
     * scroll offset is taken from the live view only while dialog 2 is showing; otherwise no key
     * is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The playback mode preference is reread on every start, and receivers are registered only
     * when null. updatePlayerUi resets the controls now; without a service reference they stay in
     * the no-track state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // Binds at most once. The flags are cleared in onStop after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.Zendanex.turkeymusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");
            filter.addAction("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.Zendanex.turkeymusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, then releases what onStart
     * acquired: the cache task, the service binding, which is unbound even while still pending,
     * and the receivers. Views are dropped for fresh lookups, and stopping the spinner also clears
     * progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio569210_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means none, and the controls bar keeps its color. The text color goes to
     * applyThemeColors, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Turns SetRingtoneService's RINGTONE_SET and ERROR broadcasts into toasts; other actions are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals(action)) {
                    Audio569210.this.showToast(Audio569210.this.getString(R.string.unable_to_set_ringtone));
                }
            } else {
                Audio569210.this.showToast(Audio569210.this.getString(R.string.ringtone_set));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service is
     * on another list. After each state change the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio569210.this.isPlayingOurPlaylist()) {
                return;
            }

            if ("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE");
                intent.getIntExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls react before audio starts.
                    case Preparing:
                        if (Audio569210.this.audioService != null) {
                            Audio569210.this.setTrackTitle(Audio569210.this.audioService.getNowPlayingText());
                        }

                        Audio569210.this.updatePlayPauseButtons(true);
                        Audio569210.this.stopBlink();
                        if (Audio569210.this.seekBar != null) {
                            Audio569210.this.seekBar.setProgress(0);
                        }

                        Audio569210.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and time and blanks the title unless it already
                        // shows no_track.
                        if (Audio569210.this.seekBar == null) {
                            Audio569210.this.seekBar = (SeekBar) Audio569210.this.findViewById(R.id.seekbar);
                        }
                        if (Audio569210.this.seekBar != null) {
                            Audio569210.this.seekBar.setProgress(0);
                        }

                        Audio569210.this.setCurrentTimeText("0:00");
                        Audio569210.this.updatePlayPauseButtons(false);
                        Audio569210.this.stopBlink();
                        if (Audio569210.this.statusText != null && !Audio569210.this.statusText.equals(Audio569210.this.getString(R.string.no_track))) {
                            Audio569210.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio569210.this.updatePlayerUi();
                        Audio569210.this.updatePlayPauseButtons(true);
                        Audio569210.this.stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time label until playback
                        // resumes or stops.
                        Audio569210.this.updatePlayPauseButtons(false);
                        if (Audio569210.this.blinker != null) {
                            Audio569210.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio569210.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio569210.this.seekBar != null) {
                    int position = intent.getIntExtra("com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0);
                    Audio569210.this.seekBar.setProgress(position);
                    Audio569210.this.setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title is not the placeholder, keeping a stopped player's title
                // empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio569210.this.audioService != null && Audio569210.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio569210.this.statusText != null && !Audio569210.this.statusText.equals(Audio569210.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio569210.this.getString(R.string.no_track);
                }

                Audio569210.this.setTrackTitle(nowPlaying);
            } else if (!"com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Zendanex.turkeymusic.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is not handled here; an ERROR broadcast puts its message in the
                // title.
                String errorMessage = intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio569210.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists reported by the manager. For LOADED and EXPANDED the persisted repeat and
     * shuffle modes are applied to the new list, which is then synced with the service, shown and
     * reflected in the indicators. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useNewPlaylist = true;
            if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // useNewPlaylist is decided before this.playlist changes: the service keeps its
                // list when it is absent or holds a different non-null list.
                if (Audio569210.this.audioService == null
                        || Audio569210.this.audioService.getPlaylist() != null
                        && !Audio569210.this.audioService.getPlaylist().isSameAs(Audio569210.this.playlist)) {
                    useNewPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio569210.this.getRepeatMode();
                Playlist.PlaybackOrder order = Audio569210.this.getShuffleMode();
                Playlist loaded = Audio569210_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio569210.this.playlist = loaded;
                    Audio569210.this.playlist.repeatMode = repeatMode;
                    Audio569210.this.playlist.playbackOrder = order;
                    Audio569210.this.syncServicePlaylist(Audio569210.this.playlist);
                    Audio569210.this.refreshPlaylistAdapter();
                    Audio569210.this.updateShuffleIndicator(Audio569210.this.getShuffleMode());
                    Audio569210.this.updateRepeatIndicator(Audio569210.this.getRepeatMode());
                    // A loaded list is saved back once adopted.
                    Audio569210.this.savePlaylist();
                    if (useNewPlaylist) {
                        Audio569210.this.audioService.setPlaylist(Audio569210.this.playlist);
                        Audio569210.this.audioService.startPosition = 0;
                    }

                    Audio569210.this.updatePlayerUi();
                    // As in onServiceConnected, a service paused on this list restarts the blink.
                    if (Audio569210.this.audioService != null && Audio569210.this.isPlayingOurPlaylist()
                            && Audio569210.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio569210.this.blinker != null) {
                            Audio569210.this.blinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio569210.this.expandPlaylist();
                return;
            }

            if ("com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio569210.this.audioService == null
                        || Audio569210.this.audioService.getPlaylist() != null
                        && !Audio569210.this.audioService.getPlaylist().isSameAs(Audio569210.this.playlist)) {
                    useNewPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio569210.this.getRepeatMode();
                Playlist.PlaybackOrder order = Audio569210.this.getShuffleMode();
                Playlist expanded = Audio569210_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio569210.this.playlist = expanded;
                    Audio569210.this.playlist.repeatMode = repeatMode;
                    Audio569210.this.playlist.playbackOrder = order;
                    Audio569210.this.syncServicePlaylist(Audio569210.this.playlist);
                    Audio569210.this.refreshPlaylistAdapter();
                    Audio569210.this.updateShuffleIndicator(Audio569210.this.getShuffleMode());
                    Audio569210.this.updateRepeatIndicator(Audio569210.this.getRepeatMode());
                    if (useNewPlaylist) {
                        Audio569210.this.audioService.setPlaylist(Audio569210.this.playlist);
                        Audio569210.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded list was available.
                Audio569210.this.stopRefreshAnimation();
                return;
            }

            // Among ERROR statuses only expansion failures and cancellations stop the spinner;
            // PLAYLIST_SAVED needs no action.
            if (!"com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Zendanex.turkeymusic.Audio569210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            Audio569210.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, on a background thread. A
     * record marked cached whose file is missing, or with caching off, is marked not downloaded; a
     * DOWNLOADED status without the flag gets the flag when the file exists and NONE otherwise.
     * With a service, queued tracks start downloading when auto-download is on, stale PLAYING or
     * STREAMING statuses become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio569210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean ours = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, ours is false, so every PLAYING or
                    // STREAMING record below becomes STOPPED and no row gets a live status.
                    AudioItem currentItem = ours ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cached = this.activity.cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cached.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cached.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!ours || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (ours && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cached = this.activity.cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
