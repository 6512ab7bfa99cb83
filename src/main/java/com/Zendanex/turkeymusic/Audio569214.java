/*
 * Runs a playlist screen for audio. It builds or loads a Playlist, shows it in a RecyclerView,
 * binds to AudioService for playback, and mirrors that service's local broadcasts in the seek bar,
 * time labels, title and play/pause buttons. Loading, expanding and saving the playlist go to
 * Audio569214_PlaylistManager by intent; the playlist passes both ways through that manager's
 * static current-playlist field, and the outcome arrives as broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Context-menu actions set a track as a
 * system sound after permission checks, share it, show its metadata in a dialog, or drive the
 * audio cache service. Shuffle and repeat choices are stored in shared preferences and pushed to
 * both the screen's playlist and the service's playlist.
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

// Activity showing a playlist of audio tracks together with playback controls.

public class Audio569214
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
//=========================================================================
// Constants

    private static final String NAV_MODE = "material";

    // Activity's bundle keys
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Holds the Parcelable item whose metadata fetch was still running when state was saved.
     * onCreate reads it back, and a non-null value makes the recreated activity treat the info
     * dialog as being restored.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores lastBadUrl. The key text and the constant name need not agree, but
     * onSaveInstanceState and onCreate must both use this same constant.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Stores the info dialog's vertical scroll offset. It is read from the live ScrollView only
     * while the dialog is showing.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Stores statusText, the last title text, so a recreated activity shows the same title before
     * the service reconnects.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String ANALYTICS_CATEGORY = "Audio";
    /**
     * Lowercasing the category gives "audio", so the event name is "audio_event".
     * getAnalyticsEvent returns this value.
     */
    private static final String ANALYTICS_EVENT = ANALYTICS_CATEGORY.toLowerCase() + "_event";

    /**
     * Ids for the managed dialog cycle of showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_TRACK_INFO shows fetched details, and DIALOG_GET_TRACK_INFO is the progress dialog
     * whose prepare step starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * when any is present, then the item's uri if it is shareable. For title "Song", an empty
     * album, artist "Band" and year "1999", the text is "Song (Band, 1999)". An item with no title
     * falls back to its uri alone. The text is always wrapped in the listening_to format string,
     * so a null item still yields that string with an empty argument.
     */
    private String getNowPlayingText( AudioItem item ) {
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Null and empty strings count the same, so a field holding "" adds neither text
                // nor a comma.
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only when at least one of album, artist or year
                // is present, so a bare title gets no empty "()".
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    // Album, artist and year appear in that order, with ", " only between parts
                    // that are present. For example, album "A" with year "2001" gives " (A,
                    // 2001)".
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasArtist ) {
                            title += ", " + artist;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist ) {
                        title += artist;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended after a space only when the item reports a shareable uri.
                // The title is non-empty on this path, so the space is always added here.
                if ( item.hasShareableUri() ) {
                    if ( title.length() > 0 ) title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                // With no title, the uri becomes the whole text. If the uri is also missing, the
                // text stays empty and only the format string's own wording remains.
                String url = item.uri;
                if ( (url != null) && (url.length() > 0) ) {
                    text = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, text );
    }

    // Service constants
    private static final int SET_RINGTONE_REQUEST_CODE = 50;



//=========================================================================
// Static

    private static boolean sDefaultEnabled = true;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached in the "material" navigation mode.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

//=========================================================================
// Instance variables

    // General
    int appLabelId = -1;
    /**
     * Set only by onToolbarSwatchReady when a swatch color arrives, and used there as the controls
     * background.
     */
    private int toolbarColor;
    /**
     * The STREAM default holds only until onStart reads the playback mode from PodcastPreferences.
     */
    private PlayerStreamType playerType = PlayerStreamType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves it set, so
     * code must not take a non-null value to mean the binding is still live.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The screen's playlist. It is replaced when a playlist is loaded or expanded, and by the
     * service's own copy in onServiceConnected when both hold the same list.
     */
    private Playlist playlist;
    /**
     * One Toast instance created lazily by showToast and reused for each later message.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheObserver;

    // Resource snapshots
    private int activeTint = 0xDFFFFFFF;
    /**
     * Both tints are recomputed by applyToolbarColors. The active tint colors play, pause, prev,
     * next, title and times, and the inactive tint marks shuffle or repeat as off.
     */
    private int inactiveTint = 0xDFFFFFFF;

    // Controls
    private SeekBar seekBar;
    /**
     * playButton and pauseButton are looked up lazily and cached. updatePlayPauseButtons shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The time labels are cached on first use by setCurrentTimeText and setTotalTimeText.
     * stopBlink and the blink runnable also act on currentTimeView.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached title view. onStop and playTrackAt set it to null so the next setTrackTitle looks it
     * up again.
     */
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even if the view is missing. Several paths
     * compare it to the no_track string to decide whether to overwrite or clear the title.
     */
    private String statusText;
    /**
     * All three receivers are registered with this manager, so they receive only broadcasts sent
     * in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered, from onStart to
     * onStop. The null checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Recycler view/adapter
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate. playTrackAt, the receivers and several menu actions call getAdapter on
     * it directly, so they assume onCreate has run.
     */
    protected RecyclerView recyclerView;

    // Service
    private boolean serviceBound = false;
    /**
     * Set before each bindService call and left true after the connection arrives. Only onStop
     * clears it, together with serviceBound, so onStart binds only once per start.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Each of these flags both adds its entry in onCreateItemContextMenu and is checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the toolbar share item. When false, onCreateOptionsMenu removes that item.
     */
    private boolean shareMenuEnabled = true;

    // Cache
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored from the bundle, posted to the ScrollView in onPrepareDialog, and reset to 0
     * whenever a fresh fetch shows its result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text the info dialog shows. They are filled by showTrackInfo
     * or by the fetch helpers, and saved and restored so the dialog keeps its content across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending. It is saved in the bundle so a recreated
     * activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader. Cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    MetadataTask trackInfoTask;
    /**
     * Saved and restored with the activity. A live item whose uri equals this value is not fetched
     * again but shown without metadata.
     */
    volatile String lastBadUrl;

    // Playlist manager
    private boolean playlistExpandable;

    // Animation
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
     * on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    // State
    private boolean shouldAutoPlay;
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshPlaylistAdapter uses it once and then resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Sound type of the pending set-sound request (1 ringtone, 2 notification, 3 alarm), or -1
     * when nothing is pending. Every cancel, denial or completion path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on a permission. It is reset to -1 together with
     * permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false on the next onPause.
     */
    private boolean retainingInstance;

    // Action items
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    //=========================================================================
// Utilities

    // Request needed permission and store request information to handle the request response
    private void setSoundAfterPermission( int soundType, int trackIndex ) {
        // Save request and track information for when permission request results are received
        // so we know what to do when permission is allowed
        permissionRequestCode = soundType;
        // Both values are stored before any dialog or request, because the permission callbacks
        // and onActivityResult read them later instead of getting them as arguments.
        pendingTrackIndex = trackIndex;

        // Check if external storage permission is allowed
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Only external-storage write permission is checked here. Permission to write system
        // settings is checked by callers through canWriteSettings before this method runs.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {

            // If explanation of why write permission is requested should be shown to the user,
            // show it so the request does not seem unexpected
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                // Show explanation for write permission and then request it
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialogInterface, int which ) {
                                // showConfirmDialog attaches this one listener to both OK and
                                // Cancel, so which is the only way to tell the buttons apart.
                                switch ( which ) {
                                    // The stored permissionRequestCode is used as the request
                                    // code, so onRequestPermissionsResult can tell which sound
                                    // type was asked for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission using the stored request code
                                        // to track result of permission request
                                        ActivityCompat.requestPermissions(
                                                Audio569214.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel or any other button drops the pending request. No
                                    // permission request is made, so onRequestPermissionsResult is
                                    // not reached.
                                    default:
                                        // Forget the pending request
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            // Back press or a tap outside the dialog goes here instead of the
                            // click listener, so the pending request must be dropped here as well.
                            @Override
                            public void onCancel( DialogInterface dialogInterface ) {
                                // Forget the pending request
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            // No explanation needed so just request permission.
            else {
                // Request permission using the sound type as request code
                // to track result of permission request
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType );
            }

        }
        // Write is allowed so set the sound
        else {
            // Sound types 1, 2 and 3 map to ringtone, notification and alarm. The same numbers are
            // the context-menu group ids and the permission request codes. Any other value sets
            // nothing but still clears the pending request below.
            switch ( soundType ) {
                case 1:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            // Forget the handled request
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Loads the saved playlist
    private void loadPlaylist( long maxAge ) {
        // Asks the playlist manager service to load the saved JSON playlist. The reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver handles the latter
        // by expanding from resources. The file name must match the one used by savePlaylist and
        // expandPlaylist. maxAge goes through unchanged as milliseconds.
        Intent intent = new Intent( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.action.LOAD", null, this, Audio569214_PlaylistManager.class );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569214_playlist.json" );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    // Sets up and shows the Track Info Dialog for the given item using the
    // given metadata info. Called once info has been retrieved.
    void showTrackInfo( final AudioItem item, final FetchResult info ) {
        // These are cleared on the calling thread before the post, so an onSaveInstanceState that
        // runs in between no longer records the fetch as pending.
        pendingTrackItem = null;
        trackInfoTask = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it calls onCreateDialog again and gets a fresh cancel listener.
                    removeDialog( DIALOG_GET_TRACK_INFO );

                    // The comparison with FetchResult.empty() is by reference, so only that exact
                    // object counts as having no metadata.
                    if ( (info != null) && (info != FetchResult.empty()) ) {
                        String separator = System.getProperty( "line.separator" );
                        // When a song title was fetched, it goes below the item title after a
                        // blank line. For example, "Radio" and "Live Song" give "Radio", an empty
                        // line, then "Live Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + separator + separator + info.getSongTitle()) : item.title;
                        // Builds five lines: online or offline from a non-zero streamStatus, then
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // each through its own format string.
                        trackInfoShoutcast = getString( (info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + separator +
                                getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + separator +
                                getString( R.string.metadata_peak_listeners, info.peakListeners ) + separator +
                                getString( R.string.metadata_max_listeners, info.maxListeners ) + separator +
                                getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never sets artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens at the top. showingTrackInfo must be true before
                    // showDialog, because onPrepareDialog fills the view only when it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    differsFromLastBadUrl( item.uri );
                }
            } );
        }
    }

    // Runs once the helpers have filled the track info fields: the fetch is over and the info
    // dialog opens at its top.
    void finishTrackInfoFetch() {
        // Unlike showTrackInfo, this neither removes the progress dialog nor calls showDialog.
        pendingTrackItem = null;
        trackInfoTask = null;
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the info dialog from the track info fields, so nothing is built here.
    void refreshTrackInfoView() {
    }

//=========================================================================
// Actions

    // Updates the shuffle state indicator
    private void updateShuffleIndicator( Playlist.PlaybackOrder mode ) {
        // The view is looked up on each call, so this does nothing when the layout has no shuffle
        // indicator.
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            int color = activeTint;
            // SHUFFLE keeps the current drawable and uses the active tint. Every other mode resets
            // the drawable and uses the inactive tint.
            switch ( mode ) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveTint;
                    break;
            }
            // SRC_IN replaces the icon's own colors with the tint while keeping its shape.
            shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    // Sets the current playlist shuffle state and associated UI
    private void setPlaylistMode( Playlist.PlaybackOrder mode, String userMessage ) {
        // The screen's playlist gets the mode first, and SHUFFLE generates a new random order for
        // it.
        if ( playlist != null ) {
            playlist.playbackOrder = mode;
            if ( mode == Playlist.PlaybackOrder.SHUFFLE ) {
                // Generate a new shuffle sequence
                playlist.shuffle();
            }
        }
        // The service may hold its own Playlist object, so it gets the mode separately.
        Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.playbackOrder = mode;
            // The service's playlist is reshuffled only when its order differs from the screen
            // playlist's, or when there is no screen playlist.
            if ( (mode == Playlist.PlaybackOrder.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder( playlist ) : true) ) {
                // Generate a new shuffle sequence for the service's own playlist
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the stored preference are updated even when neither playlist exists,
        // so the choice is kept for the next playlist. getShuffleMode reads the preference first.
        updateShuffleIndicator( mode );
        SharedPreferences prefs = getActivityPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes synchronously, so an immediate getShuffleMode call already sees
                // the new value.
                prefsEditor.commit();
            }
        }
        // Menu selections pass null and get no toast. Button taps pass a message to show.
        if ( ( userMessage != null ) && ( userMessage.length() > 0 ) ) {
            showToast( userMessage );
        }
    }

    // Updates the repeat state indicator
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        // As with shuffle, a missing repeat indicator turns this into a no-op.
        ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            int color = activeTint;
            // OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK
            // switches to the repeat-one icon. The final setColorFilter below overrides any filter
            // set inside the switch.
            switch ( mode ) {
                case OFF:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    color = activeTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = activeTint;
                    break;
                default:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveTint;
                    break;
            }
            repeatButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    // Sets the requested playlist repeat modes for UI and context
    private void setRepeatMode( Playlist.RepeatMode mode, String userMessage ) {
        // Update service if connected so updates it immediately
        if ( audioService != null ) {
            // The service is told first so a track already playing follows the new mode at once.
            audioService.setRepeatMode( mode );
        }
        // Update current playlist
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        // The indicator and the REPEAT_MODE preference change even with no playlist. getRepeatMode
        // reads that preference before anything else.
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getActivityPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( "REPEAT_MODE", mode.name() );
                prefsEditor.commit();
            }
        }
        if ( ( userMessage != null ) && ( userMessage.length() > 0 ) ) {
            showToast( userMessage );
        }
    }

    // Shows a cancelable confirm dialog with the given texts and listeners assigned to the ok and cancel buttons
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        // Both buttons share one listener and the cancel listener covers back or outside taps.
        // Callers reset their pending state on the negative and cancel paths.
        new AlertDialog.Builder(this)
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    // Updates the visibility of the playPause buttons based on the current service state
    private void updatePlayPauseButtons( boolean playing ) {
        // Pause is shown only while playing this screen's playlist. Playback of another playlist
        // leaves the play button visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // The views are looked up lazily, so this works even if it runs before onCreate has cached
        // them.
        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // Indicates if the given url is different from the last bad url retrieved
    private boolean differsFromLastBadUrl( String url ) {
        // null never counts as different. lastBadUrl is volatile, so writes made on other threads are
        // seen here.
        return ( url != null ) && !url.equals( lastBadUrl );
    }

    // Asks the user for permission to change system settings such as ringtone
    // or alarm sound and opens the system settings screen if agreed.
    private void requestWriteSettingsPermission( int type, int trackIndex ) {
        // Save request type and track information for when request result is received
        // so we know what to do when permission is granted
        permissionRequestCode = type;
        // Stored first so onActivityResult can continue the same request after the settings screen
        // returns.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Opens the system screen where the user can allow this package to
                            // change system settings. The activity result comes back with
                            // SET_RINGTONE_REQUEST_CODE whatever the user chose.
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            // The package in this uri must equal the app's package name, or the
                            // settings screen opens for another app.
                            intent.setData( Uri.parse( "package:com.Zendanex.turkeymusic" ) );
                            startActivityForResult( intent, SET_RINGTONE_REQUEST_CODE );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Forget the pending request
                            permissionRequestCode = -1;
                            // Declining drops the pending request, so nothing runs when the user
                            // returns.
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    // A dismissed dialog drops the pending request just as Cancel does.
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        // Forget the pending request
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Shows quick message to user with the given text
    private void showToast( String message ) {
        // Null or empty messages are ignored. The single Toast is reused, so a new message
        // replaces the text of the existing toast instead of stacking another one.
        if ( (message != null) && (message.length() > 0) ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Applies the basic colors to the audio controls
    private void applyToolbarColors( int mainColor ) {
        // mainColor -1 means "derive from the toolbar theme". If the theme attribute is missing
        // too, activeTint keeps whatever value it already had.
        int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( mainColor == -1 ) {
            if ( toolbarThemeResId != 0 ) {
                mainColor = ThemeUtils.getControlColor( ThemeUtils.getThemeStyle( this, toolbarThemeResId ) );
                activeTint = mainColor;
            }
        }
        else {
            activeTint = mainColor;
        }
        // The inactive tint defaults to the active one and is derived from it only when a toolbar
        // theme exists.
        inactiveTint = activeTint;
        if ( toolbarThemeResId != 0 ) {
            inactiveTint = ThemeUtils.getInactiveColor( ThemeUtils.getThemeStyle( this, toolbarThemeResId ), activeTint );
        }
        // Each lookup is null-checked, so layouts without some controls still work. Shuffle and
        // repeat start with the inactive tint until their update methods run.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null ) imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null ) imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null ) textView.setTextColor( activeTint );
        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null ) textView.setTextColor( activeTint );
        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null ) imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null ) imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null ) imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null ) textView.setTextColor( activeTint );
    }

    // Starts the set sound operation using the SetRingtoneService.
    private void startSetRingtone( int trackIndex, int audioType ) {
        // Check if the external device storage where the file is to be saved is available
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            // Checks run in this order: storage mounted, playlist present, index valid, item
            // present, not a live stream, and telephony for ringtones. Each failure shows its own
            // toast and stops.
            if ( playlist != null ) {
                AudioItem item = ( playlist.isValidIndex( trackIndex ) ) ? playlist.getItem( trackIndex ) : null;
                if ( item != null ) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type.
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( audioType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasTelephony() && (audioType == RingtoneManager.TYPE_RINGTONE) ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // SetRingtoneService does the work. Its outcome comes back as a local
                        // broadcast that SetRingtoneReceiver shows as a toast.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_TYPE", audioType );
                        startService( intent );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( audioType ) ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the view up once and then reuses it. Calls before the controls exist do nothing.
     */
    private void setTotalTimeText( String text ) {
        if ( totalTimeView == null ) totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setText( text );
    }

    // Plays the item at the given index in the current playlist
    private void playTrackAt( int index ) {
        // Record new current track index
        if ( playlist != null ) {
            // The current index is recorded even when the item cannot be played or the service is
            // missing.
            playlist.setCurrentIndex( index );
        }

        // If specified track is playable, set playlist and track to play
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter row index must match the playlist index, because the same index goes to the
        // service as TRACK_INDEX.
        final AudioItem selectedItem = ( adapter != null ) ? (AudioItem) adapter.getItem( index ) : null;
        if ( ( selectedItem != null ) && (audioService != null) ) {
            // The service gets this playlist before the play intent, so the index refers to this
            // playlist's tracks.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            // With autoResume false, only the play intent below starts playback.
            audioService.setAutoResume( false );
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            // The service reads this extra to pick which track to play.
            intent.putExtra( "com.Zendanex.turkeymusic.extra.TRACK_INDEX", index );
            startService( intent );

            // Force the title view to be looked up again
            trackTitleView = null;

            // audioService can be non-null while serviceBound is false after
            // onServiceDisconnected, which clears only the flag. Binding with the play intent then
            // lets onServiceConnected refresh the UI. A bound service is refreshed at once
            // instead.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, and it caches the label that the blink runnable
     * toggles.
     */
    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( text );
    }

    // Returns event name associated with the audio for analytics
    private static String getAnalyticsEvent() {
        // Returns the name precomputed from the category, "audio_event".
        return ANALYTICS_EVENT;
    }

    // Converts given sound type to localized name
    private String getSoundTypeName( int audioType ) {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass one of those constants.
        int resId;
        switch ( audioType ) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + audioType );
        }
        return getString( resId );
    }

    /**
     * statusText is updated before the view lookup, so the saved state and later no_track
     * comparisons see the text even when the view is missing.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if ( trackTitleView == null ) trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null ) trackTitleView.setText( title );
    }

    // Expands the playlist to populate it with its full track data
    private void expandPlaylist() {
        // The intent uses the application context and names the manager class directly, so the
        // manager runs as an independent started service.
        Intent intent = new Intent(
                "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio569214_PlaylistManager.class
        );
        // The expander takes its modes from the stored preferences, so the expanded playlist keeps
        // the user's shuffle and repeat choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio569214/playlist_1009246_869760_569214";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads the pending playlist from this static field, so it must be set before
        // startService. The file name must match the one used by loadPlaylist and savePlaylist.
        Audio569214_PlaylistManager.setCurrentPlaylist( expander.build() );

        // The manager reads the four parallel resource arrays of files, titles, descriptions and
        // types to build the tracks. SAVE_AFTER_EXPANDING has it write the result to the same JSON
        // file.
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569214_track_files );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569214_track_titles );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569214_track_descriptions );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569214_track_types );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569214_playlist.json" );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // This starts the refresh animation, or defers it until the menu exists. PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING or CANCELLED_EXPANDING status stops it.
        startRefreshAnimation();
    }

    // Refreshes the adapter used by the playlist control to get latest playlist items and state
    private void refreshPlaylistAdapter() {
        // Returns early if called before onCreate has set up the RecyclerView.
        if ( recyclerView == null ) return;
        if ( recyclerView.getAdapter() == null ) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener. Later calls only swap in the current playlist.
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio569214 ) );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) adapter.setPlaylist( playlist );
        }

        // Scroll the playlist to the saved position
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
        }

        // Auto play if requested
        if ( (playlist != null) && (audioService != null) ) {
            boolean autoPlay = false;
            // Unlike onServiceConnected, this path auto-plays only when the service is
            // stopped, or when it is paused on a different playlist. The requested track is reset
            // to -1 even when it is not played.
            if ( pendingAutoPlayTrack >= 0 ) {
                // An explicitly requested track takes priority over the plain start-of-list
                // auto-play.
                boolean sameAsService = playlist.isSameAs( audioService.getPlaylist() );
                autoPlay = audioService.isStopped() || ( audioService.isPaused() && !sameAsService);
                if ( autoPlay ) playTrackAt( pendingAutoPlayTrack );
                pendingAutoPlayTrack = -1;
            }
            else {
                // Start playing if indicated to do so
                if ( shouldAutoPlay ) {
                    boolean sameAsService = playlist.isSameAs( audioService.getPlaylist() );
                    autoPlay = audioService.isStopped() || ( audioService.isPaused() && !sameAsService);
                    // Plain auto-play always starts at track 0, not at a saved current index.
                    if ( autoPlay ) playTrackAt( 0 );
                }
                else {
                    return;
                }
            }
            // Cleared after one attempt, so later refreshes triggered by each PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED do not start playback again.
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file, so any activity opening the same name sees the same
        // PLAYLIST_MODE and REPEAT_MODE values. This differs from getPreferences, whose file
        // belongs to this activity class only.
        return getSharedPreferences( "com.Zendanex.turkeymusic.AudioActivity", Context.MODE_PRIVATE );
    }

    // Retrieves repeat mode from prefs or current playlist or current service, in that order
    private Playlist.RepeatMode getRepeatMode() {
        // The lookup defaults to OFF, so mode is null only if no preferences object is returned.
        // Only then do the playlist and service fallbacks run. A stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode = ( prefs != null ) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()
                        )
                ) :
                null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Retrieves playlist mode from activity prefs or current playlist or current service, in that order
    private Playlist.PlaybackOrder getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default. A stored name that matches
        // no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getActivityPreferences();
        Playlist.PlaybackOrder mode = ( prefs != null ) ?
                Playlist.PlaybackOrder.valueOf(
                        prefs.getString(
                                "PLAYLIST_MODE",
                                Playlist.PlaybackOrder.SEQUENTIAL.name()
                        )
                ) :
                null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.playbackOrder;
            }
            else if ( audioService != null ) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Saves activity's current playback state for later retrieval
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if ( layoutManager != null ) {
            // Save the currently visible item so we can return to it later
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0 so refreshPlaylistAdapter scrolls to the top.
            if ( visiblePosition == RecyclerView.NO_POSITION ) visiblePosition = 0;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", visiblePosition );
                    if ( playlist != null ) {
                        // Player state and current index are written only when a playlist exists.
                        // The list position is written regardless.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // goes into the background.
                    editor.commit();
                }
            }
        }
    }

    // Indicates if the player is playing the current playlist or not
    private boolean isPlayingCurrentPlaylist() {
        // Uses isSameAs rather than reference equality, so a separate copy of the same playlist in
        // the service still counts. Pause-button visibility, receiver filtering and prev/next
        // routing all depend on this test.
        return ( audioService != null ) && ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() );
    }

    // Indicates if this app can write system settings. On Android versions
    // below Marshmallow (SDK 23) returns true. On Marshmallow and higher,
    // gets real state of permission.
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. The version test short-circuits first,
        // so older devices never call it.
        return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || Settings.System.canWrite( this );
    }

    // Indicates if the device supports telephony (calls). Returns true
    // unless a telephony manager reports that the device has no phone radio.
    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
        // hides ringtone options.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Replacing the item's action view with the refresh_progress layout swaps its icon for a
     * progress view.
     */
    private void startRefreshAnimation() {
        // Must start animating after menu item has been created. If menu items not created yet,
        // just track that we want to start it when it's ready.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view puts the item's icon back. The deferred flag is cleared even without a
     * menu item, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        // Must stop animating after menu item has been created
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        startProgressWhenReady = false;
    }

    // Stops blinking the current time and makes it visible again
    void stopBlink() {
        // The view is forced visible because the blink runnable may have left it invisible on its
        // last tick.
        if ( ( blinker != null ) && ( currentTimeView != null ) ) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    // Shows current player state values via its UI.
    private void updatePlaybackUi() {
        // The seek bar is looked up on each call. Without one in the layout the whole refresh is
        // skipped, including the play/pause buttons.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ) return;
        if ( audioService != null && isPlayingCurrentPlaylist() ) {

            // Update seek bar control for current track and position
            seekBar.setEnabled( true );
            // Duration and position are read only from a prepared player. Until then the bar stays
            // enabled at 0.
            if ( audioService.isPrepared() ) {
                seekBar.setMax( audioService.getDuration() );
                // The title is taken from the service only when none is shown yet or it reads
                // no_track, so an error message or newer text is left in place.
                if ( ( trackTitleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getCurrentPosition();

                String timeText;
                // A position of -1 is treated as unknown and shown as 0:00 with the bar at the
                // start.
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    timeText = TimeFormat.format( position );
                }
                else {
                    seekBar.setProgress( 0 );
                    timeText = "0:00";
                }
                setCurrentTimeText( timeText );

                int duration = audioService.getDuration();
                if ( duration != -1 ) {
                    timeText = TimeFormat.format( duration );
                }
                else timeText = "0:00";
                setTotalTimeText( timeText );

                // Starts the once-a-second progressUpdater loop, which reposts itself only while
                // the service is playing.
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else {
                seekBar.setProgress( 0 );
            }
            // Replaces any earlier listener. Only user drags are acted on, and they seek only when
            // this playlist is playing. Otherwise just the time label follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    if ( fromUser && (audioService != null) ) {
                        if ( isPlayingCurrentPlaylist() ) {
                            audioService.seekTo( progress );
                        }
                        setCurrentTimeText( TimeFormat.format( progress ) );
                    }
                }
            });
            updatePlayPauseButtons( audioService.isPlaying() );
        }
        else {
            // No current track
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
        }
    }

    // Saves the current playlist
    private void savePlaylist() {
        // The file name must match loadPlaylist and expandPlaylist so the next load reads this
        // save.
        Intent intent = new Intent( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.action.SAVE", null, this, Audio569214_PlaylistManager.class );
        intent.putExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569214_playlist.json" );
        // The playlist is handed over through the same static field that expandPlaylist uses.
        Audio569214_PlaylistManager.setCurrentPlaylist( playlist );
        // The static field must be set before startService, because the manager takes the playlist
        // from there rather than from the intent.
        startService( intent );
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the
    // service's current track selected in it when possible
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Does nothing unless both the service and the new playlist exist. When the service has no
        // playlist it simply receives the new one.
        if ( ( audioService != null ) && ( newPlaylist != null ) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepareMerge();
                // Only two kinds of service playlist are handed over. One is a playlist that
                // matches the screen's playlist. The other is the same playlist as the new one. If
                // the service holds some other playlist, the method returns and that playlist is
                // left untouched. In both receivers the field playlist has already been set to
                // newPlaylist, so isEqualTo compares against the new list as well.
                if ( !servicePlaylist.isEqualTo( playlist ) ) {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // The service's own current index is kept if it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // item and then by uri. For example, if index 3 now holds another track and
                    // the playing track is found at index 5, the new list's current index becomes
                    // 5.
                    int matchingTrack = servicePlaylist.getCurrentIndex();
                    if ( ( matchingTrack == -1 ) || !AudioItem.same( servicePlaylist.getItem( matchingTrack ), audioService.getCurrentItem() ) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            matchingTrack = newPlaylist.indexOf( item );
                            if ( matchingTrack == -1 ) {
                                matchingTrack = newPlaylist.indexOfUri( item.uri );
                            }
                        }
                        else {
                            matchingTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( matchingTrack ) ) newPlaylist.setCurrentIndex( matchingTrack );
                }
                // The new playlist takes the service's playback state, so rows reflect playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

//=========================================================================
// Inner classes

    // Receiver to get updates from the audio service as
    // the playback state changes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread, because LocalBroadcastManager delivers through the main looper.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing another playlist, so that
            // playlist's state never appears on this screen.
            if ( !isPlayingCurrentPlaylist() ) return;
            if ( "com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals( action ) ) {

                // Playback state has changed so update the UI
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra(
                                "com.Zendanex.turkeymusic.extra.STATE"
                        )
                );
                switch ( playbackState ) {
                    // A full refresh also restarts the progress loop and sets the title if it was
                    // empty.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlink();
                        break;

                    // Preparing already shows the pause button and resets the time, before the
                    // track has a duration.
                    case Preparing:
                        if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlink();

                        // Reset the seek slider
                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    // The seek bar is looked up again if onStop had set it to null.
                    case Stopped:
                        // Reset the seek slider
                        if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlink();

                        // Clear the title unless it already shows that there is no track
                        if ( (statusText != null) && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;

                    // The time keeps blinking until a Playing, Preparing or Stopped broadcast, or
                    // updatePlaybackUi with no track, calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons( false );

                        // Blink the time so the paused state is clear
                        if ( blinker != null ) blinker.start();
                        break;
                }
                // Rows are redrawn after every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else if ( "com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    // A missing position extra counts as 0. Without a cached seek bar the
                    // broadcast is dropped, time label included.
                    int position = intent.getIntExtra( "com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ) );
                }
            }
            else if ( "com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String title = intent.getStringExtra( "com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT" );

                // Missing text becomes no_track. Text arriving while the service is stopped clears
                // the title unless it already reads no_track. For example, a stopped service
                // sending "Song" over a title of "Old" leaves an empty title.
                if ( (title == null) || (title.length() == 0) ) {
                    // Replace missing now playing text with text indicating no current track
                    title = getString( R.string.no_track );
                }
                else if ( (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) ) {
                    if ( (statusText != null) && !statusText.equals( getString( R.string.no_track ) ) ) {
                        title = "";
                    }
                }
                setTrackTitle( title );
            }
            else if ( "com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Nothing to do
            }
            else if ( "com.Zendanex.turkeymusic.broadcast.ERROR".equals( action ) ) {
                // Display the error message
                String message = intent.getStringExtra( "com.Zendanex.turkeymusic.extra.ERROR_MESSAGE" );
                // A null message leaves the title as it is. Later now-playing text or a refresh
                // replaces the error.
                if ( message != null ) setTrackTitle( message );
            }
        }
    }

    // Receiver for broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Registered only between onStart and onStop, so a result arriving while the activity is
     * stopped shows no toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                showToast( getString( R.string.ringtone_set ) );
            }
            else if ( "com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals( action ) ) {
                showToast( getString( R.string.unable_to_set_ringtone ) );
            }
        }
    }


    // Receiver to get messages from the playlist manager when it completes a playlist operation
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Update service and local playlist
                boolean replacing = (audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
                // The saved preferences, not the values stored in the playlist file, decide the
                // loaded list's shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the newly loaded playlist from the manager
                Playlist loadedPlaylist = Audio569214_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service is synced before the adapter refresh, so any auto-play in
                    // refreshPlaylistAdapter sees the service already holding the matching list.
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // Saved straight back so the file records the modes just applied.
                    savePlaylist();

                    // Give the service the new playlist if it was using the old one
                    if ( replacing ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Once the service reports a paused track from this list, the time blinks just
                    // as it does after reconnecting.
                    if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) ) {
                        // If paused, blink the time
                        if ( blinker != null ) blinker.start();
                    }
                }
            }
            else if ( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable saved playlist, so it is rebuilt from resources. That also starts the
                // refresh spinner, which PLAYLIST_EXPANDED stops.
                expandPlaylist();
            }
            else if ( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Update service and local playlist
                boolean replacing = ( audioService != null )
                        && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the expanded playlist from the manager
                Playlist expandedPlaylist = Audio569214_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Give the service the new playlist if it was using the old one
                    if ( replacing ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            }
            else if ( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // Nothing to do
            }
            else if ( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String status = intent.getStringExtra( "com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                    // expansion failures or cancellations stop the spinner, and load or save
                    // errors are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus ) {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Runnable used to update the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs on the main thread through seekBar.postDelayed. The loop ends when the service
        // stops playing, and also when onStop sets seekBar to null, since the next tick then
        // neither updates nor reposts.
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }
                    else {
                        // A -1 position is still passed to the bar, but the label shows 0:00.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        // Continue this posting loop while playing
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    // Runnable used to blink the current time
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        // Each tick switches the current time between visible and invisible; stopBlink leaves
        // it visible.
        public void run() {
            if ( currentTimeView != null ) {
                // Toggle visibility of the current time
                currentTimeView.setVisibility( ( blinkVisible ) ? View.VISIBLE : View.INVISIBLE );
                // The flag is read before it flips. Starting from false, the first tick hides the
                // time and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    } );

//=========================================================================
// Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported to analytics, taken from the same string resource as the toolbar
        // title.
        return getString( R.string.Audio569214_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource instead of code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static helper using the "material"
        // navigation mode.
        return navigationHelper.isReachable( this, NAV_MODE );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Handle write settings permission responses
        switch ( requestCode ) {
        case SET_RINGTONE_REQUEST_CODE:

            // The settings screen does not report whether access was granted, so its result code
            // is not used and canWriteSettings is checked instead. When granted, the stored
            // request restarts at the storage-permission step.
            if ( canWriteSettings() ) {
                // Continue the request that was waiting for the permission
                if ( (permissionRequestCode != -1) && (pendingTrackIndex != -1) ) {
                    setSoundAfterPermission( permissionRequestCode, pendingTrackIndex );
                }
            }
            else {
                // Forget the pending request
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        // super is called for every request code, including the one handled above.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view ) {
        // A single handler serves all control buttons, told apart by view id.
        if ( view == null ) return;
        int id = view.getId();
        // Play hands the screen's playlist to the service each time and plays its current index,
        // or 0 when there is no playlist.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra( "com.Zendanex.turkeymusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0 );
                startService( intent );
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService( intent );
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService( intent );
            }
        }
        else if ( id == R.id.prev ) {
            // While this playlist is playing, the service moves to the previous track. Otherwise
            // only the local current index moves back and rows redraw, with no playback.
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService( intent );
            }
            else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next ) {
            // Mirrors prev: the service advances while this list is playing, otherwise the local
            // index advances with a MANUAL reason.
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService( intent );
            }
            else if ( playlist != null ) {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            // Swap current shuffle state
            Playlist.PlaybackOrder mode = getShuffleMode();
            if ( mode == Playlist.PlaybackOrder.SEQUENTIAL ) {
                setPlaylistMode( Playlist.PlaybackOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else {
                setPlaylistMode( Playlist.PlaybackOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            // Swap to next repeat state
            Playlist.RepeatMode mode = getRepeatMode();
            switch ( mode ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
            }
        }
    }

    /**
     * The group id names the action and the item id carries the track index, and
     * onContextItemSelected decodes both. For example, choosing the alarm entry on track 4 gives
     * group 3 and id 4.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int trackIndex ) {
        // Invalid indexes and a missing playlist produce an empty menu.
        if ( ( playlist == null ) || !playlist.isValidIndex( trackIndex ) ) return;
        AudioItem item = playlist.getItem( trackIndex );
        if ( item != null ) {
            menu.setHeaderTitle( item.title );
            // Group 6, track info, is offered only when the item exists. The header falls back to
            // a generic title otherwise.
            menu.add( 6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info );
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }
        // The ringtone entry also needs telephony, matching the check in startSetRingtone.
        if ( ringtoneEnabled && hasTelephony() ) menu.add( 1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone );
        if ( notificationEnabled ) menu.add( 2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound );
        if ( alarmEnabled ) menu.add( 3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound );
        if ( shareEnabled ) menu.add( 4, trackIndex, Menu.NONE, R.string.audio_context_menu_share );
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        int id = menuItem.getItemId();
        // An item id of -1 carries no track index, so the item is passed to super.
        if ( id == -1 ) return super.onContextItemSelected( menuItem );
        int groupId = menuItem.getGroupId();
        switch ( groupId ) {
            case 1:
                // Sound requests go to the settings-permission flow first when system settings
                // cannot be written. That flow later calls setSoundAfterPermission with the same
                // group number and track index.
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundAfterPermission( 1, id );
                    }
                    else {
                        requestWriteSettingsPermission( 1, id );
                    }
                    return true;
                }
                break;
            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundAfterPermission( 2, id );
                    }
                    else {
                        requestWriteSettingsPermission( 2, id );
                    }
                    return true;
                }
                break;
            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundAfterPermission( 3, id );
                    }
                    else {
                        requestWriteSettingsPermission( 3, id );
                    }
                    return true;
                }
                break;
            case 4:
                if ( shareEnabled ) {
                    // The share text is built the same way as the toolbar share, through
                    // getNowPlayingText.
                    Intent sendIntent = null;
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem( id );
                        if ( item != null ) {
                            String title = getNowPlayingText( item );
                            if ( title.length() == 0 ) {
                                title = getString(
                                    R.string.listening_to,
                                    AppLabels.getLabel( this, appLabelId )
                                );
                            }
                            sendIntent = new Intent( Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, title );
                        }
                        else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( sendIntent != null ) {
                        startActivity( sendIntent );
                        return true;
                    }
                }
                break;
            // Live and stored items take the same path here. onPrepareDialog picks the loader by
            // item type when the progress dialog is prepared.
            case 6:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( id );
                    if ( item != null ) {
                        if ( item.type.isLiveStream() ) {
                            pendingTrackItem = item;
                            showDialog( DIALOG_GET_TRACK_INFO );
                        }
                        else {
                            pendingTrackItem = item;
                            showDialog( DIALOG_GET_TRACK_INFO );
                        }
                    }
                }
                return true;
            // Builds a PendingIntent that makes AudioService play this track of this playlist,
            // then asks the cache service to download the file and fire that intent once done. The
            // service is called directly when bound, otherwise through a DOWNLOAD intent with
            // AUTOPLAY set.
            case 11: // Download and then play
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( id );
                    // Items that are not downloadable, and live streams, are skipped silently
                    // while the menu item still counts as handled.
                    if ( (item != null) && item.isDownloadable() && !item.type.isLiveStream() ) {
                        int requestId = IdGenerator.next();
                        Playlist downloadPlaylist = playlist;
                        String fileUrl = item.uri;
                        String title = item.title;

                        // Intent for the audio service to play the file once it is downloaded
                        Intent intent = new Intent( "com.Zendanex.turkeymusic.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.Zendanex.turkeymusic.extra.TRACK_INDEX", id );
                        intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0 );
                        if ( downloadPlaylist != null )
                            intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYLIST_ID", downloadPlaylist.id );
                        // The manager prefix and nested load intent let the service reach this
                        // screen's playlist manager if the playlist is no longer in memory when
                        // the download ends.
                        intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569214_PlaylistManager.getActionPrefix() );
                        if ( (title != null) && !title.isEmpty() )
                            intent.putExtra( "com.Zendanex.turkeymusic.extra.TITLE", title );

                        // Put the load intent in the play intent so the service
                        // can load the saved playlist if needed.
                        Intent loadIntent = Audio569214_PlaylistManager.createLoadIntent( this, "Audio569214_playlist.json" );
                        // Each download takes fresh request codes from IdGenerator. Without an update flag,
                        // PendingIntent.getService returns any existing matching PendingIntent
                        // unchanged, and extras are not part of that match. Reusing a code could
                        // therefore make a second download carry the first download's track index.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                PendingIntent.FLAG_IMMUTABLE
                        );
                        intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );

                        // requestId also comes from IdGenerator, so each download's play
                        // PendingIntent is separate.
                        PendingIntent pendingIntent = PendingIntent.getService( this, requestId, intent, PendingIntent.FLAG_IMMUTABLE );
                        if ( pendingIntent == null ) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        AudioCacheService cacheService = audioCacheService;
                        if ( cacheService != null ) {
                            cacheService.download( fileUrl, false, true, pendingIntent );
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheIntent.putExtra( "com.Zendanex.turkeymusic.extra.FROM_URI", fileUrl );
                            cacheIntent.putExtra( "com.Zendanex.turkeymusic.extra.AUTOPLAY", true );
                            cacheIntent.putExtra( "com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", pendingIntent );
                            startService( cacheIntent );
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only. The fallback intent sets AUTOPLAY false, so nothing plays afterwards.
            case 12: // Download
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( id );
                    if ( (item != null) && item.isDownloadable() && !item.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadItem( item.uri );
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra( "com.Zendanex.turkeymusic.extra.FROM_URI", item.uri );
                            intent.putExtra( "com.Zendanex.turkeymusic.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service. Without it the action does nothing.
            case 13: // Cancel download
                if ( ( playlist != null ) && ( audioCacheService != null ) ) {
                    AudioItem item = playlist.getItem( id );
                    if ( item != null ) {
                        audioCacheService.cancelDownload( item.uri );
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track with playTrackAt.
            case 14:
            case 15:
                // Play the track
                playTrackAt( id );
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause playing
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist. With autoResume off, playback resumes only on a later
                // explicit play.
                if ( (audioService != null) && (playlist != null) ) {
                    boolean playingTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id );
                    if ( playingTrack ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService( intent );
                    }
                }
                return true;
            case 17: // Stop playing
                if ( (audioService != null) && (playlist != null) ) {
                    boolean playingTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id );
                    if ( playingTrack ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService( intent );
                    }
                }
                return true;
            // A playing row is rewound with seekTo(0) and its cached progress reset. Any other row
            // only has its cached progress reset, which needs the bound cache service.
            case 18: // Reset item progress to the start
                    if ( (audioService != null) && (playlist != null) ) {
                        // If currently playing, seek back to the start
                        boolean playingTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id );
                        boolean resetItem = false;
                        if ( playingTrack ) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null ) {
                                audioCacheService.setItemProgress( playlist.getUri( id ), 0 );
                            }
                            resetItem = true;
                        }
                        else {
                            // Just set item position in cache back to zero
                            if ( audioCacheService != null ) {
                                audioCacheService.setItemProgress( playlist.getUri( id ), 0 );
                                resetItem = true;
                            }
                        }
                        if ( resetItem ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                return true;
            // Deletes the downloaded file through the bound cache service, or with a DELETE intent
            // when it is not bound.
            case 19: // Delete download
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( id );
                    if ( item != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteItem( item.uri );
                        }
                        else {
                            Intent intent = new Intent(
                            "com.Zendanex.turkeymusic.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                            );
                            intent.putExtra( "com.Zendanex.turkeymusic.extra.FROM_URI", item.uri );
                            startService( intent );
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected( menuItem );
        }
        // Cases that break out, such as a disabled flag or a share with no item, still report the
        // menu item as handled.
        return true;
    }

    // Perform initial setup needed when the activity is created
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The findViewById calls below rely on the layout being in place once super.onCreate
        // returns.
        super.onCreate( savedInstanceState );

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        // Set toolbar title
        setToolbarTitle( R.string.Audio569214_activity_title );

        // The controls layout is inflated into the stub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource( R.layout.music_controls );
            controlsStub.setInflatedId( View.NO_ID );
            View inflatedView = controlsStub.inflate();
            if ( inflatedView == null ) controlsStub.setVisibility( View.GONE );
        }

        // Initialize the user interface
        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) nextButton.setOnClickListener( this );

        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) shuffleIndicator.setOnClickListener( this );
        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) repeatIndicator.setOnClickListener( this );

        // Set up recycler view for playlist items
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // A fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Initialize local state
        if ( appLabelId == -1 ) appLabelId = AppLabels.getDefaultLabelId( this );
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true if the dialog was showing or a fetch was pending. It
        // then shortens the playlist load's max age below.
        if ( savedInstanceState != null ) {
            // Restore saved state
            restoringTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
            this.showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString( STATE_LAST_BAD_HTML );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
            if ( pendingTrackItem != null ) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );
            statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
            // Restores the last title at once, before the service connects and updatePlaybackUi
            // runs.
            if ( statusText != null ) setTrackTitle( statusText );
            startProgressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }

        // Auto play on a fresh start unless launched from a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if ( intent != null ) {
            // An intent without "AutoPlayTrack" gives -1, meaning no specific track.
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        // Auto-play applies only to a fresh launch not from a notification, so rotation and
        // similar recreations never restart playback.
        shouldAutoPlay = ( savedInstanceState == null ) && !fromNotification;

        // While the manager is busy loading or expanding, no new request is sent. Its result still
        // reaches PlaylistManagerReceiver once onStart registers it.
        if ( !Audio569214_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio569214_track_types,
                R.array.Audio569214_track_files
            );
            if ( playlistExpandable ) {
                needRefreshAction = true;

                // Load the saved playlist through the playlist manager service
                loadPlaylist( ( !this.showingTrackInfo && !restoringTrackInfo ) ? 86400000L : 0L );
            }
            else {
                // Build the playlist from the resource files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio569214/playlist_1009246_869760_569214";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio569214_track_files,
                        R.array.Audio569214_track_titles,
                        R.array.Audio569214_track_descriptions,
                        R.array.Audio569214_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Playlist manager service is busy with the playlist
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio569214_track_types,
                    R.array.Audio569214_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // The spinner resumes if an expansion is still running. If the menu does not exist
            // yet, it is deferred.
            if ( Audio569214_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }

        // Indicate volume controls should control music stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Get the current screen rotation and save it
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) lastRotation = display.getRotation();

        // Set to use initial toolbar colors
        applyToolbarColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {

        // The framework calls this once per dialog id until removeDialog discards it.
        // onPrepareDialog then runs on every show.
        switch( id ) {

        case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position.
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            return new AlertDialog.Builder(this)
                    .setCancelable( true )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int which ) {
                            // OK and cancel both clear the flag, so the state saved after closing
                            // no longer asks for the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogInterface ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog( this );
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            // Cancelling stops a running loader and discards the dialog so it is rebuilt next
            // time. With no task running, the dialog just closes.
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        // Stop retrieving the track info
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_GET_TRACK_INFO );
                        }
                    }
                }
            );
            return progress;
        default:
            return super.onCreateDialog( id );
        }
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // The share item stays always visible when enabled and is removed when not.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        // Handle share action
        if ( shareMenuEnabled ) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else menu.removeItem( R.id.share );

        // Keep the refresh item so its progress animation can be started and stopped
        if ( needRefreshAction ) {
            // The refresh item exists only for expandable playlists. Otherwise it is removed, and
            // startRefreshAnimation only records the request.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata loader and drops the pending item and service reference.
        // The binding itself was already released in onStop.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Branches that set result to false fall through to super.
        boolean result = true;
        int id = item.getItemId();
        // This item always shows the no_current_track toast.
        if ( id == R.id.goto_current_track ) {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.refresh ) {
            // Refresh
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        else if ( id == R.id.shuffle_mode_on ) {
            // Shuffle on
            setPlaylistMode( Playlist.PlaybackOrder.SHUFFLE, null );
        }
        else if ( id == R.id.shuffle_mode_off ) {
            // Shuffle off
            setPlaylistMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
        }
        else if ( id == R.id.repeat_mode_off ) {
            // No repeat
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            }
            else result = false;
        }
        else if ( id == R.id.repeat_mode_single ) {
            // Repeat current track
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            }
            else result = false;
        }
        else if ( id == R.id.repeat_mode_all ) {
            // Repeat all tracks
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            }
            else result = false;
        }
        else if ( id == R.id.stop ) {
            // Stop current track
            if ( audioService != null ) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService( intent );
                result = true;
            }
            else result = true;
        }
        else if ( id == R.id.share ) {
            // With a prepared service, the text is its now-playing text unless that reads
            // no_track, plus the current item's uri when shareable. Without one, the playlist's
            // current item is used. If all of that is empty, the text falls back to listening_to
            // with the app label.
            String title = "";
            if ( (audioService != null) && audioService.isPrepared() ) {
                String titleText = audioService.getNowPlayingText();
                if ( (titleText != null) && (titleText.length() > 0) && !titleText.equals( getString( R.string.no_track ) ) ) {
                    title = getString( R.string.listening_to, titleText );
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ( (currentItem != null) && currentItem.hasShareableUri() ) {
                    if ( title.length() > 0 ) title += " ";
                    title += currentItem.uri;
                }
            }
            else if ( ( playlist != null ) && (playlist.getCurrentIndex() != -1) ) {
                title = getNowPlayingText( playlist.getCurrentItem() );
            }
            if ( title.length() == 0 ) {
                title = getString( R.string.listening_to, AppLabels.getLabel( this, appLabelId ) );
            }

            Intent sendIntent = new Intent( Intent.ACTION_SEND );
            sendIntent.setType( "text/plain" );
            sendIntent.putExtra( Intent.EXTRA_TEXT, title );
            startActivity( sendIntent );
        }
        else result = false;

        if ( !result ) return super.onOptionsItemSelected( item );
        return result;
    }

    @Override
    protected void onPause() {
        // Saving on every pause means the list position and player state survive even if the
        // process is killed while in the background.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        TextView titleText;
        // Runs before every show of a managed dialog, so the info view is refilled from the fields
        // each time.
        super.onPrepareDialog( id, dialog);

        switch( id ) {

        case DIALOG_TRACK_INFO:
            // Nothing is filled unless showingTrackInfo is set. Each section's heading, divider
            // and text are shown for a non-empty value and hidden with GONE otherwise.
            if ( showingTrackInfo && (trackInfoView != null) ) {
                titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null ) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    titleText.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                TextView textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // The scroll is posted so it runs after layout has measured the
                        // description. For example, a saved offset of 240 restores scrollTo(0,
                        // 240). Without a description the offset is not applied.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
            }
            break;

        // The fetch starts whenever the progress dialog is prepared, including when a recreated
        // activity reshows it with the restored pendingTrackItem.
        case DIALOG_GET_TRACK_INFO: {
            final AudioItem item = pendingTrackItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    // A live item whose url equals lastBadUrl is not fetched again; it is shown
                    // without metadata.
                    if ( differsFromLastBadUrl( item.uri ) ) {
                        pendingTrackItem = item;
                        // Live streams use ItemLoader with a MetadataFetchListener for this item,
                        // and the task is stored so cancel and onDestroy can stop it.
                        ItemLoader loader = new ItemLoader( new MetadataFetchListener( this, item ) );
                        trackInfoTask = loader;
                        loader.execute( item.uri );
                    }
                    else {
                        showTrackInfo( item, FetchResult.empty() );
                    }
                }
                else {
                    pendingTrackItem = item;
                    // Stored files report through a TrackInfoCallback for this item. Assets and
                    // other uris use different loaders.
                    TrackInfoListener receiver = new TrackInfoCallback( this, item );
                    if ( item.isAsset() ) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader( receiver );
                        trackInfoTask = assetLoader;
                        try {
                            String name = item.uri;
                            String folder = ( playlist != null ) ? playlist.folder : null;
                            // When the playlist has a folder, the asset path is the folder joined
                            // to the url; otherwise (or while the playlist is still loading after
                            // a recreation) it is the url alone. For example, folder "f"
                            // and url "a.mp3" give "f/a.mp3".
                            if ( (folder != null) && !"".equals( folder ) ) {
                                name = folder + "/" + name;
                            }
                            // openFd throws if the asset is missing or cannot be opened this way.
                            // The catch then clears the fetch state and posts
                            // ShowTrackInfoRunnable for this item.
                            AssetFileDescriptor assetFd = getAssets().openFd( name );
                            assetLoader.execute( assetFd );
                        }
                        catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null ) {
                                handler.post( new ShowTrackInfoRunnable( this, item ) );
                            }
                        }
                    }
                    else {
                        // Non-asset items are loaded from their uri on the background task.
                        TrackInfoLoader trackLoader = new TrackInfoLoader( receiver );
                        trackInfoTask = trackLoader;
                        trackLoader.execute( item.uri );
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is closed, with a toast, once this
                // prepare pass has finished.
                if ( handler != null ) {
                    handler.post( new UnableToGetInfoRunnable( this ) );
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Check the appropriate shuffle and repeat action options
        MenuItem shuffleTopItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleTopItem != null ) {
            SubMenu shuffleMenu = shuffleTopItem.getSubMenu();
            if ( shuffleMenu != null ) {
                MenuItem shuffleItem = null;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                if ( playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ) {
                    shuffleItem = shuffleMenu.findItem( R.id.shuffle_mode_off );
                }
                else {
                    shuffleItem = shuffleMenu.findItem( R.id.shuffle_mode_on );
                }
                if ( shuffleItem != null ) shuffleItem.setChecked( true );
            }
        }
        MenuItem repeatTopItem = menu.findItem( R.id.repeat_mode );
        if ( repeatTopItem != null ) {
            SubMenu repeatMenu = repeatTopItem.getSubMenu();
            if ( repeatMenu != null ) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem( R.id.repeat_mode_all );
                        break;
                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem( R.id.repeat_mode_single );
                        break;
                    // Any mode other than ALL_TRACKS or ONE_TRACK checks the "off" item.
                    default:
                        repeatItem = repeatMenu.findItem( R.id.repeat_mode_off );
                        break;
                }
                if ( repeatItem != null ) repeatItem.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes 1 to 3 are the sound types used by setSoundAfterPermission. A denial does
        // nothing, and other codes go to super.
        switch ( requestCode ) {
            case 1:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending request is cleared for every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Reloads or re-expands the playlist depending on the playlist manager's state
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. A stored EXPANDED status re-expands,
        // SAVED reloads with the 24-hour max age, and any other status does nothing.
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569214_PlaylistManager.getStoredStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save activity state
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        // pendingTrackItem is stored only when non-null, so the restore reads null and no fetch
        // restarts otherwise.
        super.onSaveInstanceState( savedInstanceState );

        if ( pendingTrackItem != null ) {
            savedInstanceState.putParcelable( STATE_GETTING_TRACK_INFO, pendingTrackItem );
        }
        savedInstanceState.putString( STATE_LAST_BAD_HTML, lastBadUrl );
        savedInstanceState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // bundle gets no value and onCreate's default of 0 applies.
        if ( showingTrackInfo && (trackInfoView != null) ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        savedInstanceState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
        savedInstanceState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        savedInstanceState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        savedInstanceState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
        savedInstanceState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        savedInstanceState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        savedInstanceState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        savedInstanceState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
        savedInstanceState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
        // The raw text is saved, so an error message or empty title comes back just as it was.
        savedInstanceState.putString( STATE_STATUS_TEXT, statusText );
    }

    @Override
    protected void onStart() {
        // The player type is re-read on every start, so a preference change takes effect after
        // returning to the screen.
        super.onStart();

        // Get the player type to use
        playerType = PodcastPreferences.getPlaybackMode( this );

        // Connect to the audio service
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent( "com.Zendanex.turkeymusic.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // Register for audio service notifications so the UI can be updated.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Zendanex.turkeymusic.broadcast.STATE_CHANGED" );
            filter.addAction( "com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.Zendanex.turkeymusic.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.Zendanex.turkeymusic.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.Zendanex.turkeymusic.Audio569214.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver !=  null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }
        // Refreshes right away from any service reference kept from before. onServiceConnected
        // refreshes again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists, and not while the manager is saving
        // or expanding, which would race with that operation.
        if ( playlistExpandable ) {
            // Save the playlist unless the playlist manager is busy
            if ( !Audio569214_PlaylistManager.isSavingOrExpanding( this ) ) savePlaylist();
        }
        // Cancel the cache sync task
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Disconnect the audio service
        if ( serviceBound || serviceBinding ) {
            // A binding still waiting for its connection, or one that lost it, is let go too.
            // serviceBinding is reset here so that onStart binds again.
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove audio service event listener
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // Remove set ringtone event listener
        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        // Remove playlist manager listener
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progress loop at its next tick, and the title view is looked up
        // again after restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops on every stop. Its deferred flag is cleared too, so it does not
        // restart by itself.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int primaryColor ) {
        if ( toolbarColor != -1 ) {
            this.toolbarColor = toolbarColor;
            // The controls area gets the swatch color as background. It is found by the same
            // music_controls id as the stub in onCreate.
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null ) controlsLayout.setBackgroundColor( this.toolbarColor );
        }
        // This passes primaryColor, not the toolbar color just stored. A toolbarColor of -1
        // means no swatch, and the controls background is left as it is.
        applyToolbarColors( primaryColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the music_controls stub, the recycler
        // and the contentAdLayout container used in onCreate.
        setContentView( R.layout.audio_main );
    }

//=========================================================================
// Interfaces

    @Override
    public void onItemClick( int position ) {
        // Negative positions, such as a row without a position, are ignored.
        if ( position < 0 ) return;
        playTrackAt( position );
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

//=========================================================================
// Inner classes

    /**
     * Asynchronous task that brings the download cache state in line with the playlist
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through this field on a background thread.
         */
        Audio569214 activity;

        @Override
        protected Object doInBackground( Object... data ) {
            boolean changes = false;

            if ( ( activity.playlist == null ) || ( activity.audioCacheService == null ) ) {
                if ( activity.playlist != null ) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            else {
                // Both preferences are read once per run, before the loop.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    // When the service plays another playlist, the empty item stands in for its
                    // current item, so no row counts as playing.
                    boolean isPlayingList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // AudioItem.empty() stands in for the current item when the service is playing
                    // another playlist, so no row counts as playing.
                    AudioItem playingListItem = ( isPlayingList ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) in onStop ends
                    // it between items.
                    for( int index = 0; ( index < playlistSize) && !isCancelled(); ) {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null ) {
                            String url = item.uri;
                            boolean isPlayingItem = item.matches( playingListItem );

                            // If item is in cache, update download status to reflect actual cache state
                            if ( activity.audioCacheService.isTracked( url ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                // A file counts as valid only if caching is on, the cache item has
                                // a non-empty file name, and that file exists at the cache
                                // service's path.
                                if ( cacheItem.cached ) {
                                    boolean fileUrlIsValid = cacheEnabled && ( activity.audioCacheService != null )
                                            && ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 )
                                            && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( !fileUrlIsValid ) {
                                        // Cached file is missing so mark the item as not downloaded
                                        activity.audioCacheService.setItemDownloaded( url, false );
                                        changes = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    boolean fileUrlIsValid = cacheEnabled && ( activity.audioCacheService != null )
                                            && ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 )
                                            && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( fileUrlIsValid ) {
                                        activity.audioCacheService.setItemDownloaded( url, true );
                                    }
                                    else {
                                        // Cached file is missing so reset the item's status
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.NONE );
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued items start downloading only when auto-download is on and
                                // the item can be downloaded and is not live.
                                if ( autoDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED) ) {
                                    // Start queued downloads if auto download enabled
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadItem( item.uri );
                                    }
                                }
                                else if ( ( cacheStatus == CacheItem.CacheStatus.PLAYING ) || ( cacheStatus == CacheItem.CacheStatus.STREAMING ) ) {
                                    // Mark items that are no longer playing as stopped
                                    if ( !isPlayingList || !isPlayingItem ) {
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.STOPPED );
                                        changes = true;
                                    }
                                }
                            }

                            // Set the current item's status from the audio service's state
                            if ( isPlayingList && isPlayingItem ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.STREAMING );
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.PLAYING );
                                    }
                                    changes = true;
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.PAUSED );
                                    changes = true;
                                }
                            }
                        }
                        ++index;
                    }
                }
                else {
                    // No service, only check downloaded items
                    int playlistSize = activity.playlist.size();
                    for( int index = 0; ( index < playlistSize) && !isCancelled(); ) {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null ) {
                            String url = item.uri;
                            // If item is in cache, update download status to reflect actual cache state
                            if ( activity.audioCacheService.isTracked( url ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                if ( cacheItem.cached ) {
                                    boolean fileUrlIsValid = cacheEnabled && ( activity.audioCacheService != null )
                                            && ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 )
                                            && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( !fileUrlIsValid ) {
                                        // Cached file is missing so mark the item as not downloaded
                                        activity.audioCacheService.setItemDownloaded( url, false );
                                        changes = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    boolean fileUrlIsValid = cacheEnabled && ( activity.audioCacheService != null )
                                            && ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 )
                                            && ( new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists() );
                                    if ( fileUrlIsValid ) {
                                        activity.audioCacheService.setItemDownloaded( url, true );
                                    }
                                    else {
                                        // Cached file is missing so reset the item's status
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheStatus.NONE );
                                    }
                                    changes = true;
                                }
                            }
                        }
                        ++index;
                    }
                }
            }
            // The flag goes back to the UI thread, where onPostExecute decides whether to redraw.
            return new Boolean( changes );
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute( Object result ) {
            // Update the UI
            Boolean changeSet = (Boolean) result;
            if ( !isCancelled() && changeSet && ( activity.recyclerView != null ) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

    // Listener for connection to audio service
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService. The
            // checks below tolerate a null result.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, using whatever playlist the screen already has, before
            // any switch to the service's copy below.
            updatePlaybackUi();
            if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                // If paused, blink the time
                if ( blinker != null ) blinker.start();
            }
            if ( ( playlist != null ) && ( audioService != null ) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( ( servicePlaylist != null ) && ( servicePlaylist.size() != 0 ) ) {
                    // If both hold the same list, the screen switches to the service's object, so
                    // later changes on either side apply to one shared playlist and the adapter
                    // shows it.
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        // Use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        // Need to update any adapter using the changed playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                    }
                }
                else {
                    // Service has no playlist so give it ours without autoplaying
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                // Here auto-play needs a playlist and a connected service, and it clears both
                // flags. That stops refreshPlaylistAdapter from starting playback a second time.
                // If playlist is still null, the flags stay set for refreshPlaylistAdapter to
                // handle after loading. As there, a track starts only when the service is stopped,
                // or paused on a different playlist.
                boolean autoPlay = audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );
                if ( pendingAutoPlayTrack >= 0 ) {
                    if ( autoPlay ) playTrackAt( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else {
                    // Start playing if indicated to do so
                    if ( shouldAutoPlay ) {
                        if ( autoPlay ) playTrackAt( 0 );
                        shouldAutoPlay = false;
                    }
                }
            }
            // The indicators are redrawn after the possible switch to the service's playlist,
            // still taking their modes from preferences.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared. audioService keeps its old reference, and playTrackAt uses
            // that to decide to bind again.
            serviceBound = false;
        }
    };

    // Listener for connection to cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // Cache-aware code can call the cache service directly from here on. Until then it
            // falls back to intents.
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            cacheBound = true;

            // switchCache is called with the shared cache file name before mergeCache is called
            // with this screen's own cache file name.
            audioCacheService.switchCache( "audio_cache.dat" );
            audioCacheService.mergeCache( "Audio569214_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // The audioCacheService reference is kept after a disconnect, and only the flag and
            // observer are cleared.
            cacheBound = false;
            cacheObserver = null;
        }
    };
}
