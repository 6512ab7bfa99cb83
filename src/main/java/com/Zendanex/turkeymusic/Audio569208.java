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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio569208 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance; in this class it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so onStart does not bind a second time while a connection is
	 * pending; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, which groups
	 * onContextItemSelected acts on, and whether onCreateOptionsMenu keeps the share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Read and flipped by the blinker on each tick, so the current-time text alternates between
	 * shown and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again, before the indicators use them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private final Handler uiHandler = new Handler();
	/**
	 * Read once from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none, and it is
	 * reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cancelled and dropped in onStop; the task's loop checks isCancelled so a cancel ends its
	 * walk early.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl cacheConnectionHolder;
	private boolean cacheServiceBound;

	// UI variables
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	/**
	 * Looked up again by updateControls and nulled in onStop, so it never outlives the current
	 * start/stop cycle.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The three receivers below are created and registered in onStart only while null, and onStop
	 * unregisters and nulls them, so each start cycle registers each receiver exactly once.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Null until the service connection delivers it and nulled again in onDestroy; every use is
	 * guarded by a null check or by isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows; onServiceConnected may replace it with the service's own object
	 * when both describe the same playlist, after which both sides share one instance.
	 */
	private Playlist playlist;
	/**
	 * Filled by cacheServiceConnection; the context-menu cache actions talk to it directly when
	 * set and fall back to intents for AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;

	/*package*/ boolean showingTrackInfo;
	/*package*/ MetadataTask pendingTask;
	/*package*/ AudioItem pendingItem;
	/*package*/ volatile String lastBadUrl; // for differsFromLastBadUrl

	/**
	 * Remembers which ringtone action (1, 2 or 3) and which row are waiting on a settings screen
	 * or permission result; every exit path of that flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Held only while the refresh item is kept in the options menu, so startRefreshAnimation can
	 * swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is set, and the flag survives recreation through the saved state.
	 */
	private boolean refreshProgressActive;
	private int toolbarColor;
	private View trackInfoView;
	/*package*/ int trackInfoScrollY;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	/**
	 * Read again in each onStart.
	 */
	private PlayerStreamType playerStreamType = PlayerStreamType.STREAM;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the shown one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * True only for a fresh launch that did not come from a notification; the first auto-play
	 * check clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the track list can be expanded by the playlist manager; when true the playlist is
	 * loaded or expanded and saved to JSON, otherwise it is built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitleText; compared with the no_track string in several places
	 * to decide whether the title may be cleared or replaced.
	 */
	private String statusText;
	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainedInstance;
	/*package*/ int appLabelId = -1;

	/**
	 * Reconciles each playlist row's cache record with the files on disk and with the service's
	 * playback status on a background thread, then redraws the list on the UI thread if any record
	 * changed. The activity field has to be set before execute, since doInBackground reads
	 * everything through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reached through this field rather than the outer instance; it is assigned by whoever
		 * starts the task.
		 */
		Audio569208 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Becomes true whenever a cache record is changed, and is returned so onPostExecute
			// knows whether the rows need a redraw.
			Boolean redraw = false;

			// Both the playlist and the cache service are needed; with either missing nothing is
			// checked and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run; with caching disabled every cached file counts as missing
				// below, so cached rows are reset.
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean queuingEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() is compared
					// against instead of the service's item; isCurrentItem is only acted on
					// together with isPlayingCurrentPlaylist, so rows of this list get no playing
					// status then.
					boolean isPlayingCurrentPlaylist = activity.isPlayingCurrentPlaylist();
					AudioItem currentAudioItem = isPlayingCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// The size is read once; isCancelled is checked at the top of each pass so
					// cancel(true) from onStop stops the walk between items.
					int count = activity.playlist.size();
					for (int i=0; i<count; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentAudioItem);

							// Only URIs the cache service already tracks have records to
							// reconcile; untracked rows are still checked against the current item
							// below.
							if (activity.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A record flagged as cached whose file is gone, or any cached
								// record while caching is off, is set back to not downloaded.
								if (cacheItem.cached)
								{
									boolean exists = cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (!exists)
									{
										// The cached file is gone: set state back to NONE
										activity.audioCacheService.setItemDownloaded(fromUri, false);
										redraw = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A record marked DOWNLOADED but not flagged as cached gets
									// the flag when its file exists and drops to NONE otherwise;
									// either way the row needs a redraw.
									boolean exists = cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (exists)
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
									redraw = true;
								}

								// The queued, playing and streaming checks below use the status
								// from the record fetched before the updates above.
								CacheItem.CacheStatus state = cacheItem.status;

								// With auto-download on, a queued downloadable non-live item is
								// handed back to the cache service to start its download again.
								if (queuingEnabled && state == CacheItem.CacheStatus.QUEUED)
								{
									// Start downloading again
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.downloadItem(audioItem.uri);
								}
								else if ((state == CacheItem.CacheStatus.PLAYING ||
											state == CacheItem.CacheStatus.STREAMING) &&
										(!isPlayingCurrentPlaylist || !isCurrentItem))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is reset to STOPPED,
									// clearing a status left over from an earlier session.
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									redraw = true;
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// record as it is.
							if (isPlayingCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									redraw = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									redraw = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file reconciliation runs, since no playback
					// status can be checked.
					int count = activity.playlist.size();
					for (int i=0; i<count; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									boolean exists = cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (!exists)
									{
										// The cached file is gone: set state back to NONE
										activity.audioCacheService.setItemDownloaded(fromUri, false);
										redraw = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean exists = cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName);
									if (exists)
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
									redraw = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so it can travel through the raw AsyncTask result type to onPostExecute.
			return new Boolean(redraw);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; a cancelled task or a missing list view leaves the rows
			// alone, and a change redraws the whole adapter rather than single rows.
			Boolean redraw = (Boolean)result;
			if (!isCancelled() && redraw && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Polls the service for the playback position while it is playing
	private Runnable progressUpdater = new Runnable()
	{
		// Each run copies the service position into the seek bar and time text, then reposts
		// itself one second later while the service is still playing, so the polling ends on its
		// own once playback stops or pauses.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// ServiceConnection objects for the Service connections
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service out of the binder, refreshes the controls, then reconciles the two
		// playlists: if the service already holds a non-empty list that is the same playlist, this
		// screen adopts the service's object; if the service holds nothing, it receives this
		// screen's list. A non-empty service list for another playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// The service comes from a reference held by the binder; the null checks that follow
			// cover the case where it yields nothing.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			// A paused playback of this list resumes the blinking time text that a pause broadcast
			// would normally start.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0)
				{
					// The service already holds this playlist: use its copy
					if (playlist.isSameAs(serviceList))
					{
						// Sharing the service's object keeps the current index and shuffle order
						// in one place; the adapter is pointed at the same object so the rows
						// follow it.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// The service receives this list only when its own is null or empty.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An AutoPlayTrack index from the launch intent wins over plain auto-play of track
				// 0; both are cleared so each runs once. As in refreshPlaylistView, a track starts
				// only when the service is stopped, or paused on a different playlist.
				boolean mayAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
				// plays and both auto-play fields are cleared; had the service been playing,
				// nothing plays but both are still cleared.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from the service, so they match
			// what onPrepareOptionsMenu checks.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// We've bound to the cache service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// Unlike the player connection, this one does not check the reference for null before
			// calling the cache service.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file is selected first and this activity's own file is merged
			// second.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio569208_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// The holder is dropped along with the flag.
			cacheServiceBound = false;
			cacheConnectionHolder = null;
		}
	};

	// Service Receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the player service's local broadcasts; every action is ignored unless the
		 * service is playing this screen's playlist, so another list's playback cannot change
		 * these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts from other players
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName;
				stateName = intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE");
				intent.getIntExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name, so the STATE extra has
				// to carry an exact PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// A stop clears the title, unless the title already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					// Pausing shows the play button and starts the blinking time that marks a
					// paused track.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// While preparing, the pause button shows at once and the position is reset to
					// 0:00 so the previous track's time is not left on screen.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}

				// Any state change redraws all rows so their play or pause marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are skipped when the seek bar is not looked up; a missing
				// SEEK_POSITION extra reads as 0.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows the no-track string; a non-empty text is blanked when the
				// service is stopped and the title is not already the no-track text, which keeps
				// the same rule as the Stopped case.
				String text = intent.getStringExtra("com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitleText(text);
			}
			else if ("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Zendanex.turkeymusic.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title unchanged.
				String text = intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitleText(text);
			}
		}
	}

	// Cache Service Receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded list replaces the local one,
	 * a failed load triggers an expansion, and expansion errors or cancellation end the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// playlistChanged is computed before the local list is replaced, so it asks whether
			// the service holds no list or the previous local one; only then is the service
			// switched to the new list below.
			if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Need to change playlist in Service?
				boolean playlistChanged = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// The saved modes are read first and written onto the new list, so the preferences
				// win over whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

				// Set up the local playlist, adapter, and size
				Playlist newPlaylist = Audio569208_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// Carries the service's position over into the new list and gives the service
					// the new list, unless the service holds a different playlist altogether.
					syncPlaylistFromService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Writing the loaded list back saves the modes just applied.
					savePlaylist();

					// A second setPlaylist after syncPlaylistFromService; audioService is non-null
					// here because playlistChanged needs it.
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Only the loaded path refreshes the controls and restarts the pause blink;
					// the expanded path below does not.
					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load rebuilds the list by expansion, which also starts the refresh
				// spinner.
				expandPlaylist();
			}
			else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Need to change playlist in Service?
				boolean playlistChanged = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

				// Set up the local playlist, adapter, and size
				Playlist newPlaylist = Audio569208_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Same steps as for a loaded list, except that nothing is saved here, since
					// expandPlaylist already asked the manager to save after expanding.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncPlaylistFromService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Ends the spinner started by expandPlaylist; an ERROR below ends it on failure or
				// cancellation.
				stopRefreshAnimation();
			}
			else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Without a status extra nothing happens; an unknown status name makes
				// PlaylistStatus.valueOf throw.
				String statusValue = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						// Saving and loading errors change nothing on screen; only expansion
						// failures and cancellations end the spinner.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Results of SetRingtoneService arrive here and are shown as a short toast.
			if ("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.ringtone_set));
			}
			else if ("com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_ringtone));
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * this activity's private preferences; refreshPlaylistView reads the row back to restore the
	 * scroll. Nothing is stored until the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause or the
					// refresh returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
	 * activity-private file that savePlaybackState writes.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences preferences = getSharedPreferences("com.Zendanex.turkeymusic.AudioActivity",
				MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Returns the repeat mode stored under REPEAT_MODE, OFF when none was stored; valueOf either
	 * returns a value or throws for an unknown stored name, so the playlist, service and OFF
	 * fallback below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String repeatModeName = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallback chain runs only
	 * without a preferences object.
	 */
	private Playlist.PlaybackOrder getSavedShuffleMode()
	{
		Playlist.PlaybackOrder shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String shuffleModeName = preferences.getString("PLAYLIST_MODE",
					Playlist.PlaybackOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaybackOrder.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.playbackOrder;
			else if (audioService != null)
				shuffleMode = audioService.getPlaybackOrder();
			else
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, scrolls to
	 * the row saved by savePlaybackState, then consumes any pending auto-play. An explicit
	 * AutoPlayTrack index wins over plain auto-play of track 0, and a track starts only when the
	 * service is stopped, or paused on a different playlist.
	 */
	private void refreshPlaylistView()
	{
		// Create the adapter
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio569208));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// A row saved from a longer list may be past the end of the current one; scrollToPosition
		// is passed the stored index as it is.
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// With no playlist or no service yet, the auto-play fields stay set, so onServiceConnected
		// can act on them later.
		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Example: with the service paused on this same list, no track starts, so pressing
				// play later resumes the paused track rather than restarting it.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			// Both auto-play paths clear the flag here, so auto-play is tried at most once.
			autoPlayPending = false;
		}
	}

	/**
	 * Builds the text shared for a track: the title followed by album, artist and year in
	 * parentheses, joined by commas, with empty parts skipped, then the URI when the item has a
	 * shareable one, all wrapped in the listening_to string. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". A null item still returns listening_to
	 * formatted with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				text = audioItem.title;
				boolean album = (audioItem.album != null && audioItem.album.length() > 0);
				boolean artist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean year = (audioItem.year != null && audioItem.year.length() > 0);
				if (album || artist || year)
				{
					String details = " (";
					if (album)
					{
						details += audioItem.album;
						if (artist)
							details += ", " + audioItem.artist;
						if (year)
							details += ", " + audioItem.year;
					}
					else if (artist)
					{
						details += audioItem.artist;
						if (year)
							details += ", " + audioItem.year;
					}
					else if (year)
						details += audioItem.year;

					details += ")";
					text += details;
				}

				// The URI is appended only on the titled path; an untitled item already uses its
				// URI as the whole text.
				if (audioItem.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else
			{
				// Without a title, fall back to the URI
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					text = audioItem.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for changing system settings, so the answer
		// is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}

		return true;
	}

	/**
	 * Hands the manager an empty template with the saved modes, then asks it to fill it from the
	 * track resource arrays and save the result to Audio569208_playlist.json. The refresh spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING or CANCELLED_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		// Tell the service to expand the XML to a Playlist
		Intent expandIntent = new Intent("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio569208_PlaylistManager.class);

		// Assemble a Playlist object
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The same playlist path as the directly built list in onCreate, so both paths describe
		// the same playlist.
		builder.path = "Audio569208/playlist_1009246_869760_569208";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist playlistTemplate = builder.build();
		// Set before startService, so the template is already in the manager's static slot by the
		// time the EXPAND intent is handled.
		Audio569208_PlaylistManager.setCurrentPlaylist(playlistTemplate);

		// Only resource ids travel in the intent; the manager reads the arrays itself.
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio569208_track_files);
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio569208_track_titles);
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio569208_track_descriptions);
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio569208_track_types);
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569208_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
		// not save.
		expandIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner starts even if the menu is not built yet; startRefreshAnimation then records
		// it as pending.
		startRefreshAnimation();
	}

	/**
	 * Passes the current list through the manager's static slot, as expandPlaylist does, and asks
	 * it to save under the same JSON name that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		// Tell the service to save the playlist
		Intent saveIntent = new Intent("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.SAVE", null,
						this, Audio569208_PlaylistManager.class);
		saveIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569208_playlist.json");

		// Set the current playlist on the service, and just call save
		Audio569208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Tell the service to load the playlist
		Intent loadIntent = new Intent("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.action.LOAD", null,
						this, Audio569208_PlaylistManager.class);
		// The same file name that savePlaylist and expandPlaylist write.
		loadIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", "Audio569208_playlist.json");
		// onCreate passes 0 while track info is showing or requested and one day (86,400,000 ms)
		// otherwise; onRestart passes one day.
		loadIntent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}

	/**
	 * With the refresh item present, its action view becomes a progress view and the pending flag
	 * is cleared; without it the flag is set, so onCreateOptionsMenu can start the spinner once
	 * the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean runNow = true;
		if (refreshItem != null)
		{
			// Show the refreshing progress on the refresh action
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			runNow = false;
		}

		refreshProgressActive = runNow;
	}

	/**
	 * Removes the progress view and clears the pending flag, so a spinner requested before the
	 * menu existed is dropped as well.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshProgressActive = false;
	}

	/**
	 * Looks up the seek bar if needed, puts it back to 0 and shows 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar afresh and, when the service is playing this playlist, enables it with
	 * the duration, position, title and play/pause buttons taken from the service, and starts
	 * polling while it plays. Otherwise the controls go to an idle state: disabled bar, both times
	 * at 0:00, the no-track title, no blink, and a redraw of every row.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				// Before the service is prepared there is no duration, so the bar stays at 0 and
				// the time texts keep their values.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// known yet or it shows no-track, so an error or status text already shown is
					// kept.
					if (trackTitleText == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the one-second polling loop of progressUpdater.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the previous one on each call; only user drags count,
				// and a drag seeks the service only while it still plays this playlist, though the
				// time text always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				// audioService is non-null here, as the enclosing check requires.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();

				// The redraw clears the playing marks of rows once this list is no longer the one
				// playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Toggles the current time text to make it blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Shows the text when the flag is set and hides it otherwise, then flips the flag,
				// so consecutive ticks alternate.
				if (blinkVisible == true)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The BlinkTimer decides the tick rate; this only starts it.
	 */
	private void startBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the text visible after stopping, so the time is not left hidden if the last tick hid
	 * it; nothing happens before the text view has been looked up.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitleText(String newText)
	{
		// statusText is recorded even when the view cannot be found, so the checks against
		// no_track and the saved state still see the latest text.
		statusText = newText;

		if (trackTitleText == null)
			trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setText(newText);
	}

	/**
	 * Each of these setters looks its view up once and reuses it until onStop or playTrack drops
	 * the cached reference.
	 */
	private void setCurrentTimeText(String newText)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(newText);
	}

	private void setTotalTimeText(String newText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(newText);
	}

	/**
	 * Exactly one of play and pause is visible; a request to show playing is downgraded to not
	 * playing when the service is on another playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying)
		{
			// Only show as playing if this playlist is the one being played
			isPlaying = isPlayingCurrentPlaylist();
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void playTrack(int index)
	{
		// The index is set on the local list first so the list's current row moves even if nothing
		// can be played.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so nothing plays before refreshPlaylistView has
		// created one.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			// The service gets this list and restarts from position 0 without auto-resume before
			// the play intent with the row index is sent.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropped so the next setTrackTitleText looks the view up again.
			trackTitleText = null;
			// When not bound yet, the play intent is also used to bind, and the controls are
			// refreshed later by onServiceConnected instead of here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	/**
	 * Checks whether the cache service's path for a file name exists on disk; a missing cache
	 * service or a null or empty name counts as absent.
	 */
	private boolean isCacheFilePresent(String cacheName)
	{
		if (audioCacheService != null && cacheName != null && cacheName.length() > 0)
		{
			String path = audioCacheService.getFilePath(cacheName);
			File file = new File(path);
			return file.exists();
		}

		return false;
	}

	/**
	 * True for any non-null URL that differs from lastBadUrl, including when lastBadUrl is null; a
	 * null URL gives false.
	 */
	private boolean differsFromLastBadUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Central guard used by the receivers, controls and cache sync: true only when the service
	 * exists and holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Applies a playback order to the local list and to the service's list, shuffling each for
	 * SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE and shows the
	 * message if one was given. The options menu passes null, so only the indicator button shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder newMode, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// The service list is reshuffled only when there is no local list or hasSameOrder
				// reports that its order differs from the freshly shuffled local one, so a list
				// whose order already matches is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Null or empty messages are skipped.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the repeat mode on the service and the local list, redraws the indicator, stores the
	 * mode under REPEAT_MODE and shows the message if any; either target may be missing.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the pending action and row, then asks the user to allow changing system settings. OK
	 * opens the system screen for this package with request code 50, whose result is handled in
	 * onActivityResult; Cancel or dismissing the dialog clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// Both buttons share this listener, so which tells them apart.
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Zendanex.turkeymusic"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Second step of a ringtone action: without the storage write permission it asks for it, with
	 * a rationale dialog first when the system suggests one, and onRequestPermissionsResult
	 * finishes the work; with the permission already granted the request code picks the ringtone
	 * type straight away. Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound.
	 */
	private void requestTrackPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
										PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The stored code is used so that onRequestPermissionsResult
									// can map it back to a ringtone type.
									ActivityCompat.requestPermissions(Audio569208.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after a direct run; the permission paths clear it in their own callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Hands one row to SetRingtoneService after checking, in order, that external storage is
	 * mounted, a playlist exists, the index is valid, the item is not a live stream, and that a
	 * ringtone proper is not being set on a device without telephony. Each failed check shows its
	 * own toast; the outcome of the service arrives in SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				else
					audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The playlist folder goes along with the item, so the service can find an
					// item stored relative to that folder.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types used here to their display strings; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			resId = R.string.alarm_sound;

		return getString(resId);
	}

	/**
	 * Finishes a ringtone action once storage permission is granted, using the row stored in
	 * pendingTrackIndex. An empty grantResults array means the request was interrupted and counts
	 * as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Unknown codes go to the superclass, but the pending pair is still cleared below.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, so callers must branch on which; the cancel
		// listener covers back presses and taps outside the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Moves the service's current position into a freshly loaded or expanded list and then gives
	 * the list to the service. When the service's list differs from this screen's previous list
	 * but is the same playlist as the new one, the service's index is kept if it still points at
	 * the service's current item; otherwise the item is searched in the new list by object and
	 * then by URI. Example: the service plays track X at index 4 of its list, X sits at 2 in the
	 * new list, so the new list's current index becomes 2.
	 */
	private void syncPlaylistFromService(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// prepareMerge runs before the comparisons below.
				Playlist.prepareMerge();

				// If the service's playlist has changed, update the
				// position in the new one
				if (!serviceList.isEqualTo(playlist))
				{
					// A service playing a different playlist keeps its list, and this early return
					// skips the setPlaylist call at the end.
					if (!serviceList.isSameAs(newList))
						return;

					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.same(serviceList.getItem(newIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newList.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							newIndex = -1;
					}

					// An index that was not found (-1) is ignored, so the new list keeps its own
					// current index.
					if (newList.isValidIndex(newIndex))
						newList.setCurrentIndex(newIndex);
				}

				// The playback state is copied whenever the service has a list, even when the
				// lists compare equal.
				newList.playerState = audioService.getPlaybackState();
			}

			// Reached whenever the service has no list or holds the same playlist; the service
			// then starts from 0 with the new list.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Tints the shuffle indicator with the primary color for SHUFFLE and the secondary color
	 * otherwise.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only changes the tint and keeps whichever drawable the button already
				// shows.
				case SHUFFLE:
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Chooses the repeat icon and tint: a repeat-one icon for ONE_TRACK, the plain repeat icon
	 * otherwise, with the primary color for the two repeat modes and the secondary color for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so the primary color is
					// what ends up applied.
					view.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The Toast is created once with empty text and then only re-texted and shown again.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the colors used by the controls and indicators: -1 takes the primary color from the
	 * toolbar theme's control color, any other value is used as given. The secondary color is the
	 * theme's inactive variant of the primary, or equals the primary when the theme attribute does
	 * not resolve.
	 */
	private void applyThemeColors(int bgColor)
	{
		// If the theme does not resolve either, primaryColor keeps its previous value.
		if (bgColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		}
		else
			primaryColor = bgColor;

		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
		}

		// Play, pause, previous, next and the time and title texts get the primary color; the two
		// mode indicators get the secondary one and are retinted later by the indicator updates.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu is shown; any order
	 * other than SEQUENTIAL checks the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

				int shuffleOption;
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
					shuffleOption = R.id.shuffle_mode_off;
				else
					shuffleOption = R.id.shuffle_mode_on;

				MenuItem optionItem = subMenu.findItem(shuffleOption);
				if (optionItem != null)
					optionItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				int repeatOption;
				// Unknown repeat modes check the off entry.
				switch (repeatMode)
				{
					case OFF:
						repeatOption = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatOption = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatOption = R.id.repeat_mode_all;
						break;
					default:
						repeatOption = R.id.repeat_mode_off;
						break;
				}

				MenuItem optionItem = subMenu.findItem(repeatOption);
				if (optionItem != null)
					optionItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Saves the scroll position and rebuilds the list by expansion; the scroll is restored
			// when the expanded list arrives.
			case R.id.refresh:
			{
				savePlaybackState();

				expandPlaylist();

				// Analytics update
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Only a toast is shown for this item.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = true;
				break;
			}
			// The repeat entries only act when a playlist exists; otherwise the item falls through
			// to the superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				// Send the service a Stop intent
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}
			// Prefers the prepared service's now-playing text, skipping the no-track text, plus
			// its item's shareable URI; without a prepared service it uses the playlist's current
			// row; when all of that is empty it shares the app label in the listening_to text.
			case R.id.share:
			{
				// First, we try and share the now playing text of the audio
				// service's current item.
				String description = "";

				// A service that is prepared but has neither text nor shareable URI leaves the
				// description empty, so the app label is used even if the playlist has a current
				// row.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (description.length() > 0)
							description += " ";
						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// If the service hasn't played anything yet, then we get the
					// current track directly from the playlist.
					AudioItem audioItem = playlist.getCurrentItem();
					description = buildNowPlayingText(audioItem);
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to,
							AppLabels.getLabel(this, appLabelId));
				}

				// Sent as plain text through ACTION_SEND, with no chooser wrapped around it.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);

				handled = true;
				break;
			}
		}

		// Unhandled items, including repeat entries without a playlist, go to the superclass.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	/**
	 * Sets up the controls and list, restores the saved track-info and refresh state, reads the
	 * auto-play extras, and then obtains a playlist. When the manager is idle, an expandable list
	 * is loaded from JSON, otherwise the list is built directly from resources and shown; when the
	 * manager is busy its broadcast delivers the list later, and the spinner is restarted if it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio569208_activity_title);

		// Initialize the media control layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflate the media control layout
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id, so lookups by the layout's ids still
			// work.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Set up button clicks, but don't start the Service
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Set up the list view info
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The view is used without a null check, so the layout must contain the recycler id.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first call picks the default label; the field starts at -1.
		if (appLabelId == -1)
			appLabelId = AppLabels.getDefaultLabelId(this);

		boolean trackInfoRequested = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			// Key names here must match those written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means a fetch was running, so the track info counts as requested
			// even if its dialog was not yet shown.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			// Restores a spinner that was waiting for the menu when the activity went away.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is missing, which means no explicit track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch from the launcher gives true; a recreation after rotation, or a
		// launch from the playback notification, gives false.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If we don't have a playlist yet, create it
		if (!Audio569208_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Start the Playlist Service to build the Playlist, based on age
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio569208_track_types,
							R.array.Audio569208_track_files);
			// Expandable lists go through the manager; the result arrives as PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 24*60*60*1000 is one day in milliseconds; 0 is passed while track info is shown
				// or requested.
				long maxAgeMilliseconds = (showingTrackInfo || trackInfoRequested) ? 0 : 24*60*60*1000;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Assemble the default playlist, which is all the audio items
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio569208/playlist_1009246_869760_569208";
				// Reads the four track arrays itself, unlike expandPlaylist, which passes their
				// ids to the manager.
				builder = builder.withResources(this,
							R.array.Audio569208_track_files,
							R.array.Audio569208_track_titles,
							R.array.Audio569208_track_descriptions,
							R.array.Audio569208_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playbackOrder = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// The service may not be bound yet, so any auto-play is left to
				// onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// After a recreation the restored flags are kept; only a fresh start recomputes them
			// while the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio569208_track_types,
								R.array.Audio569208_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion is in progress: show the refresh animation again
			if (Audio569208_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window service is available; the display itself is checked for null.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a changed playback mode preference applies when returning to the
		// screen.
		playerStreamType = PodcastPreferences.getPlaybackMode(this);

		// The START intent with player type 0 binds and, with BIND_AUTO_CREATE, creates the
		// service if needed.
		if (!serviceBound && !serviceBinding)
		{
			// Bind the player Service to this UI.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.Zendanex.turkeymusic.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver listens on the local broadcast manager only, so only broadcasts sent
		// inside this app reach it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Receive notifications from the playlist manager, such as when the playlist
		// has been loaded, expanded or saved.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the idle state of the controls until the service connection arrives and calls
		// updateControls again.
		updateControls();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track-info fetch and drops the references it and the service held.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// Saves the playlist only when it is managed by the manager and the manager is not already
		// saving or expanding, which avoids overlapping with a save or expansion in progress.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio569208_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling interrupts the running cache walk at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service.  This is necessary, otherwise the service will
		// never be destroyed if there are currently no bindings.
		if (serviceBound == true || serviceBinding == true)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister all Broadcast Receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next start looks them up again.
		trackTitleText = null;
		seekBar = null;

		// Any spinner, including one only pending, is cleared; a later expansion starts a new one.
		stopRefreshAnimation();
	}

	/**
	 * Refreshes an expandable list when returning to the screen: a last status of EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload or re-expand the playlist, depending on its last status
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio569208_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000);
		}
	}

	/**
	 * Dispatches the control buttons. Play hands this list to the service and plays its current
	 * index; previous and next go through the service only while it plays this list, and otherwise
	 * just move the local current row and redraw; the indicators toggle shuffle and cycle repeat
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		// Handle button presses

		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent startServiceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
						// Without a playlist the index is 0.
						int position = (playlist != null ? playlist.getCurrentIndex() : 0);
						startServiceIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", position);
						startServiceIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
						startService(startServiceIntent);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent startServiceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(startServiceIntent);
					}

					break;
				}
				case R.id.prev:
				{
					// audioService is known to be non-null when this check passes.
					if (isPlayingCurrentPlaylist())
					{
						Intent startServiceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
						startService(startServiceIntent);
					}
					else if (playlist != null)
					{
						// Skip to the previous item
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent startServiceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(startServiceIntent);
					}
					else if (playlist != null)
					{
						// Skip to the next item
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.indicator_shuffle:
				{
					// The toggle reads the saved mode, so it works the same whether or not a
					// playlist is loaded.
					Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
					if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
						setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					// Each branch also shows a toast naming the new mode.
					switch (repeatMode)
					{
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
					break;
				}
				case R.id.stop:
				{
					// Send the service a Stop intent
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The menu item id carries the row position and the group id the action, as added by
	 * onCreateItemContextMenu: 1 to 3 set ringtone types, 4 shares, 6 opens track info, 11
	 * downloads and then plays, 12 queues a download, 13 cancels it, 18 resets the saved position,
	 * 19 removes the cached file, 14 and 15 play, 16 pauses and 17 stops. An id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1: // Ringtone
				{
					if (ringtoneMenuEnabled)
					{
						// Changing system settings has to be allowed before the storage permission
						// is checked; the settings path returns through onActivityResult to
						// requestTrackPermission.
						if (canWriteSettings())
							requestTrackPermission(1, position);
						else
							requestWriteSettings(1, position);
					}
					break;
				}
				case 2: // Notification
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestTrackPermission(2, position);
						else
							requestWriteSettings(2, position);
					}
					break;
				}
				case 3: // Alarm Sound
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestTrackPermission(3, position);
						else
							requestWriteSettings(3, position);
					}
					break;
				}
				// Shares the row's own text as built by buildNowPlayingText, or shows a toast when
				// the playlist or item is missing.
				case 4:
				{
					// Share item
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String description = buildNowPlayingText(audioItem);
								if (description.length() == 0)
								{
									description = (getString(R.string.listening_to,
											AppLabels.getLabel(this, appLabelId)));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				}
				case 6:
				{
					// Track Info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The item is parked in pendingItem before showDialog(3), because
							// onPrepareDialog for that dialog reads it to start the fetch.
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: // Download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
						{
							// Builds a PendingIntent that, once the download finishes, plays this
							// row through AudioService; it carries the playlist id, the manager
							// prefix, the title and a nested PendingIntent that reloads the
							// playlist JSON. Separate request codes from IdGenerator keep the two
							// PendingIntents from matching each other or earlier ones, since the
							// system treats PendingIntents with equal intents and request codes as
							// the same.
							int requestCode = IdGenerator.next();
							Playlist currentList = playlist;
							String title = audioItem.title;

							Intent autoPlayIntent = new Intent("com.Zendanex.turkeymusic.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
							if (currentList != null)
								autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_ID", currentList.id);
							autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX",
									Audio569208_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
								autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.TITLE", title);

							Intent loadIntent = Audio569208_PlaylistManager.createLoadIntent(this,
									"Audio569208_playlist.json");
							autoPlayIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carrying the same auto-play PendingIntent starts the
								// service.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without auto-play; live streams and non-downloadable items are
				// skipped.
				case 12: // Queue
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Only works with a bound cache service, since there is no intent to fall back on.
				case 13: // Cancel
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// For the row the service is playing from this list, playback is rewound to 0
				// without auto-resume as well; any other row only has its cached progress zeroed.
				// Without a cache service and without it being the current track nothing changes
				// and the rows are not redrawn.
				case 18:
				{
					// Reset the cached playback position
					if (audioService != null && playlist != null)
					{
						boolean playingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								String cacheUri = playlist.getUri(position);
								audioCacheService.setItemProgress(cacheUri, 0);
							}
						}
						else if (audioCacheService != null)
						{
							String cacheUri = playlist.getUri(position);
							audioCacheService.setItemProgress(cacheUri, 0);
						}
						else
							break;

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;
				}
				case 19: // Remove from Cache
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes directly through a bound cache service, otherwise through a
							// DELETE intent.
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								Intent deleteIntent = new Intent("com.Zendanex.turkeymusic.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row.
				case 14:
				case 15: // Play
				{
					playTrack(position);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // Pause
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the current one of this list
						// inside the service, so a long press on another row does not stop
						// playback.
						boolean playingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent startIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(startIntent);
						}
					}
					break;
				}
				case 17: // Stop
				{
					if (audioService != null && playlist != null)
					{
						boolean playingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int atIndex)
	{
		// Ignore the click
		if (atIndex < 0)
			return;

		playTrack(atIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a valid row, using the row index as each entry's id and the
	 * action as its group id; the ringtone entry appears only on devices with telephony. An
	 * invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterOffset)
	{
		if (playlist != null && playlist.isValidIndex(adapterOffset))
		{
			AudioItem audioItem = playlist.getItem(adapterOffset);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, adapterOffset, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && isPhoneDevice())
				menu.add(1, adapterOffset, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, adapterOffset, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, adapterOffset, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, adapterOffset, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared helper whether the parent screen can be reached under the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (helper.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A toolbar color of -1 leaves the controls' background unchanged; the primary color goes to
	 * applyThemeColors, where -1 means to take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettings; when the setting is
		// now allowed and a request is pending, the flow continues with the storage permission
		// step, and otherwise the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestTrackPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio569208_activity_title);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves what onCreate restores: the item whose info is being fetched, lastBadUrl, whether
	 * track info is showing with its scroll offset and fields, the pending-spinner and refresh
	 * flags, and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadUrl);

		// Save state of the Track Info view
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position each time the screen leaves the foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView, and closing it by OK or
	 * by cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
	 * cancellation stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater inflater;
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				inflater = LayoutInflater.from(this);
				// trackInfoView is set here and later filled by onPrepareDialog and read by
				// onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				return dialog;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the running track info task
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// Removing the dialog makes the next showDialog(3) create a fresh one;
							// a cancel with no running task leaves the dialog in place.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Case 2 fills the info dialog from the trackInfo fields each time it is shown; case 3 starts
	 * the fetch for pendingItem as the progress dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // TRACK_INFO_DIALOG
				// Only filled while showingTrackInfo is set, so a dialog restored after it was
				// closed keeps its old text.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							textView.setText((trackInfoTitle != null &&
											  trackInfoTitle.length() > 0) ?
												trackInfoTitle :
												getString(R.string.track_has_no_title));
						}

						// For each optional field, the heading, divider line and text are shown
						// together when the field has text and hidden together otherwise.
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null &&
							trackInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll applies after the description has been
									// laid out; trackInfoScrollY is 0 for a fresh fetch and the
									// saved offset after a recreation.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: // TRACK_INFO_PROGRESS_DIALOG
			{
				// Read into a final local because the loaders and callbacks below capture it.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams fetch stream metadata unless their URL equals lastBadUrl, in
					// which case the info dialog opens at once with empty data.
					if (item.type.isLiveStream())
					{
						if (differsFromLastBadUrl(item.uri))
						{
							pendingItem = item;

							// The task is stored in pendingTask so cancelling dialog 3 or
							// onDestroy can stop it.
							ItemLoader task = new ItemLoader(new Audio569208FetchListener(this, item));
							pendingTask = task;
							task.execute(new String[] {item.uri});
							return;
						}

						showTrackInfo(item, FetchResult.empty());
					}
					else
					{
						pendingItem = item;

						TrackInfoListener infoListener = new Audio569208TrackInfoCallback(this, item);
						// Bundled assets are read through a file descriptor from the asset
						// manager; other URIs go to TrackInfoLoader.
						if (item.isAsset()) // read the tags from the bundled asset
						{
							AssetInfoLoader assetTask = new AssetInfoLoader(infoListener);
							pendingTask = assetTask;
							try
							{
								String assetFileName = item.uri;
								// Assets are looked up inside the playlist folder when one is set,
								// e.g. folder "songs" and URI "a.mp3" open "songs/a.mp3". A playlist
								// still loading after a recreation has none yet.
								if (playlist != null && playlist.folder != null &&
									!"".equals(playlist.folder))
								{
									assetFileName = playlist.folder + "/" + assetFileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetFileName);
								assetTask.execute(new AssetFileDescriptor[] {fd});
								return;
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// a runnable is posted for this item, so the progress dialog does
								// not wait on a fetch that never started.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Audio569208ShowTrackInfoRunnable(this, item));
								}
								return;
							}
						}

						TrackInfoLoader infoTask = new TrackInfoLoader(infoListener);
						pendingTask = infoTask;
						infoTask.execute(new String[] {item.uri});
					}
				}
				else
				{
					// Without a pending item, for example after a recreation that lost it, a
					// runnable reporting that no info could be fetched is posted.
					if (uiHandler != null)
					{
						uiHandler.post(new Audio569208UnableToGetInfoRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the pending fetch at once, then on the UI thread removes the progress dialog, fills
	 * the fields from the item and data, resets the scroll, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult data)
	{
		pendingTask = null;
		pendingItem = null;
		// uiHandler was created with the activity on the main thread, so the posted work runs
		// there.
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3/*TRACK_INFO_PROGRESS_DIALOG*/);

					populateTrackInfo(item, data);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2/*TRACK_INFO_DIALOG*/);
					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Runs right after dialog 3 is removed: the fetch is over and the info dialog opens at its top.
	 */
	void finishTrackInfoFetch()
	{
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Runs once the trackInfo fields are set. onPrepareDialog(2) fills the dialog from them, so
	 * nothing is built here.
	 */
	void onTrackInfoFieldsSet()
	{
	}

	/** Runs before dialog 2 is shown; onCreateDialog(2) already gives the dialog its button. */
	void beforeShowTrackInfoDialog()
	{
	}

	/**
	 * Fills the fields that onPrepareDialog(2) displays. With stream data the title becomes the
	 * item title, a blank line and the stream's song title when it has one, and the stream block
	 * lists online status, current and unique listeners, peak, maximum and bitrate on separate
	 * lines; without data the title is the item title and the stream block is empty.
	 */
	private void populateTrackInfo(AudioItem item, FetchResult data)
	{
		// Compared by reference, so only the object returned by FetchResult.empty(), or null, counts
		// as no data.
		if (data != null &&
			data != FetchResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (data.getSongTitle().length() > 0) ?
										((item.title + lineSeparator + lineSeparator) + data.getSongTitle()) :
										item.title;
			trackInfoShoutcast = getString(data.streamStatus != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								 getString(R.string.metadata_current_listeners,
											data.currentListeners, data.uniqueListeners) + lineSeparator +
								 getString(R.string.metadata_peak_listeners,
											data.peakListeners) + lineSeparator +
								 getString(R.string.metadata_max_listeners,
											data.maxListeners) + lineSeparator +
								 getString(R.string.metadata_bitrate,
											data.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeping the refresh item lets a spinner recorded before the menu existed start now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				startRefreshAnimation();
		}
		else
		{
			// Without the refresh action the field is cleared, so startRefreshAnimation only
			// records the pending flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
}
