/*
 * Runs an audio playlist screen that builds or loads a playlist, lists it in a RecyclerView and
 * drives playback through a bound AudioService. When Playlist.isExpandable reports that the
 * resource arrays need expanding, the playlist comes from Audio569213_PlaylistManager as a LOAD or
 * EXPAND service request, and its answer returns as a local broadcast to PlaylistManagerReceiver;
 * otherwise the playlist is built in onCreate. Playback changes return as AudioService broadcasts
 * to AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons
 * through shared helpers such as updatePlaybackUi and setTrackTitle. onStart binds the service and
 * registers the three receivers, and onStop unbinds and unregisters them, so broadcasts are
 * handled only between those calls. Context menu actions send tracks to SetRingtoneService after
 * settings and storage permission checks, to AudioCacheService for downloads, or to the track-info
 * dialogs 2 and 3.
 */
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
 * The activity is its own click listener for the control buttons, its own item-click listener for
 * list rows and its own context-menu listener for them, so the handlers below are reached through
 * the adapter and the buttons, not called directly.
 */
public class Audio569213 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Turns AudioService broadcasts into control-area updates: state changes set the buttons,
	 * blink timer and seek bar, position changes move the bar, and text and error broadcasts
	 * replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingCurrentPlaylist is also false while audioService is null, for example
			// before onServiceConnected, so every broadcast that arrives before the binding
			// completes is dropped.
			if (isPlayingCurrentPlaylist() == false) {
				// Not our playlist
				return;
			}
			if ("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE");
				intent.getIntExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a STATE extra that is not a
				// PlaybackState name and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast can arrive before
						// updatePlaybackUi has found the bar again; it is looked up here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only while it shows something other than the
						// no_track placeholder, so a screen that never played keeps its
						// placeholder instead of turning blank.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blink timer, which toggles the current-time label; the
						// Stopped, Playing and Preparing cases call stopBlinking, which forces the
						// label back to VISIBLE.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						// updatePlaybackUi sets the bar's maximum to the duration and, while
						// playing, posts progressUpdater, which moves the bar once a second from
						// then on.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						// While preparing, the title shows the service's now-playing text, the
						// pause button shows because playback is starting, and the position resets
						// to 0:00.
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
					default:
						break;
				}
				// Every handled state change redraws the list so that rows show the new playing,
				// paused or stopped state of the active track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the bar's maximum set from getDuration,
					// so it maps straight onto the bar; a missing extra moves the bar to 0 and the
					// label to TimeFormat's text for 0.
					int seekTime = intent.getIntExtra("com.Zendanex.turkeymusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTime(TimeFormat.format(seekTime));
				}
			}
			else if ("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.Zendanex.turkeymusic.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no_track string; otherwise, once the service has
				// stopped and a real title is shown, any new text clears the title to "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
					// Once stopped, a new text clears the title.
					title = "";
				}
				// setTrackTitle also records the text in statusText, which this receiver and
				// updatePlaybackUi compare against no_track to decide whether the title may be
				// replaced.
				setTrackTitle(title);
			}
			else if ("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Zendanex.turkeymusic.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title untouched; otherwise the error
				// text replaces it until the next text or state broadcast.
				String errorMessage = intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Rebuilds the control area from the service's current state and is called on start, on
	 * connection, after loads and on Playing; the seek bar is looked up again each time because
	 * onStop sets the field to null.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || isPlayingCurrentPlaylist() == false) {
				// Disable and reset the seekbar and play control area.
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
			}
			else {
				// The bar is enabled even before the track is prepared; user drags still reach the
				// service only while this playlist is active, as the listener below checks.
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration becomes the bar's maximum, so positions from getCurrentPosition
					// and from POSITION_CHANGED broadcasts can be applied as progress values
					// without scaling.
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when there is no title view, no
					// status text, or the placeholder is showing, so an error message set by a
					// broadcast survives this refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime = "";
					int time = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 with the bar at 0; any other value is
					// copied to the bar and formatted, for example 65000 becomes
					// TimeFormat.format(65000).
					if (time != -1) {
						seekBar.setProgress(time);
						currentTime = TimeFormat.format(time);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					String totalTime;
					// time is reused for the duration, and a duration of -1 shows 0:00 as the
					// total.
					if ((time=audioService.getDuration()) != -1) {
						totalTime = TimeFormat.format(time);
					}
					else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms for as long as the service
						// reports isPlaying, so this single post keeps the bar moving.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh and reacts only to user drags: it seeks
				// the service when this playlist is active and updates the time label in either
				// case.
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// updatePlayPauseButtons also requires this playlist to be the service's one, so
				// playback of another playlist shows the play button here.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the blink timer and makes the time label visible again, because a stopped blink can
	 * leave it INVISIBLE; nothing happens until setCurrentTime has looked up currentTimeView.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the current-time view on first use and caches it; a layout without
	 * R.id.time_current makes this a no-op.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Same lazy lookup and caching as setCurrentTime, for the total-time view.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Sets the title view, looking it up lazily; playTrackAt and onStop set trackTitleView to
	 * null, which forces a fresh lookup here.
	 */
	private void setTrackTitle(String s) {
		// statusText is recorded before the view lookup, so it holds the latest title even when
		// the view is missing; onSaveInstanceState stores it and onCreate restores it.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio569213_activity_title);
	}

	/**
	 * The requested state is forced to false unless the service is playing this screen's playlist,
	 * and exactly one of play and pause is then visible; for example playing=true while the
	 * service holds another playlist shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				// Hide the play button while playing.
				playButton.setVisibility(View.GONE);
			}
			else {
				// Show the play button otherwise.
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				// Show the pause button while playing.
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				// Hide the pause button otherwise.
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "audio_event", the lowercased "Audio" followed by "_event".
	 */
	private static String buildEventName () {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background pass over the playlist that reconciles each tracked item's cache record with the
	 * files on disk and with what the player is doing, then redraws the list if any record
	 * changed; the activity field must be assigned before execute, since every step reads through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio569213 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			// Set by any record update in either loop and returned boxed to onPostExecute, which
			// uses it to decide whether to redraw.
			boolean changedList = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both preferences are read once per pass, so every item in the loop is judged by
				// the same settings.
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// If the given player is active, fetch the active item and
					// include it during cache checks.
					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeAudioItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// When another playlist is active, activePlaylist is false, which by itself
					// keeps the playing and paused status updates at the end of the loop from
					// running for any item.
					int size = activity.playlist.size();
					// isCancelled is tested before each item, so cancel(true) from onStop ends the
					// pass at the next item instead of finishing the list.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean activeAudioItemMatched = audioItem.matches(activeAudioItem);
							// Only tracked items have their cache record reconciled; the playing
							// or paused update further down runs whether or not the item is
							// tracked.
							if (activity.cacheService.isTracked(uriString)) {
								CacheItem cacheItem = activity.cacheService.getItem(uriString);
								// A cached item loses its flag when caching is disabled, or when
								// its file name is null or empty, or when no file exists at
								// getFilePath of that name.
								if (cacheItem.cached) {
									// If old cache files should not be used, or if
									// the cached file doesn't exist, clear the flag.
									if (cachingEnabled == false ||
										(activity.cacheService == null || cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == false)) {
										activity.cacheService.setItemDownloaded(uriString, false);
										changedList = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// If old cache files may be used and the cached file exists,
									// mark the item as cached; otherwise, change the
									// state to "NONE".
									if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										// A DOWNLOADED item whose file exists while caching is
										// enabled is promoted to cached; otherwise its status
										// becomes NONE, and both outcomes count as a change.
										activity.cacheService.setItemDownloaded(uriString, true);
									}
									else {
										activity.cacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
									}
									changedList = true;
								}
								// cacheState comes from the cacheItem read at the top of this
								// iteration, before the setItemDownloaded or setItemStatus calls
								// above.
								CacheItem.CacheStatus cacheState = cacheItem.status;
								// With auto-download enabled, a QUEUED item starts downloading if
								// it is downloadable and not a live stream; live streams stay
								// QUEUED.
								if (autoCacheEnabled == true && cacheState == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
										activity.cacheService.downloadItem(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING record for an item that is not the
									// active item, or that belongs to an inactive playlist, is set
									// to STOPPED, so at most the active item keeps a playing
									// status.
									if (activePlaylist == false || activeAudioItemMatched == false) {
										activity.cacheService.setItemStatus(uriString, CacheItem.CacheStatus.STOPPED);
										changedList = true;
									}
								}
							}
							// If this audio item is currently playing or paused, update its cache
							// state to show that.
							if (activePlaylist && activeAudioItemMatched) {
								// The active item is marked STREAMING or PLAYING according to
								// isStreaming, or PAUSED when paused; a stopped service leaves its
								// record as it is.
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheStatus cacheState;
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheStatus.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheStatus.PLAYING;
									}
									activity.cacheService.setItemStatus(uriString, cacheState);
									changedList = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheStatus.PAUSED);
									changedList = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only check for pre-existing downloads.
					int size = activity.playlist.size();
					// Without a bound player only the on-disk checks run, using the same rules as
					// the first loop, and no playing, paused or queued handling takes place.
					for (int i = 0; i < size && isCancelled() == false; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.cacheService.isTracked(uriString)) {
								CacheItem cacheItem = activity.cacheService.getItem(uriString);
								if (cacheItem.cached) {
									// If old cache files should not be used, or if
									// the cached file doesn't exist, clear the flag.
									if (cachingEnabled == false ||
										(activity.cacheService == null || cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 ||
											(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == false)) {
										activity.cacheService.setItemDownloaded(uriString, false);
										changedList = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// If old cache files may be used and the cached file exists,
									// mark the item as cached; otherwise, change the
									// state to "NONE".
									if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.cacheService.setItemDownloaded(uriString, true);
									}
									else {
										activity.cacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
									}
									changedList = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed because this raw AsyncTask returns Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(changedList);
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread; the list is redrawn only when the task was not cancelled and
			// at least one record changed.
			Boolean redraw = (Boolean)result;
			if (isCancelled() == false && redraw.booleanValue() == true) {
				// If the status of some item has changed, update the list view.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled () {
		}
	}

	/**
	 * Builds share text: the title followed by a parenthesised list of the non-empty album, artist
	 * and year joined by ", ", then the URI when hasShareableUri is true, all passed through the
	 * listening_to format string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String retVal = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean addAlbum = album != null && album.length() > 0;
				boolean addArtist = artist != null && artist.length() > 0;
				boolean addYear = year != null && year.length() > 0;
				if (addAlbum || addArtist || addYear) {
					// For example title "T" with an empty album, artist "A" and year "Y" gives "T
					// (A, Y)"; with a shareable URI "u" the text becomes "T (A, Y) u".
					String extra = title + " (";
					if (addAlbum) {
						extra += album;
						if (addArtist) {
							extra += ", " + artist;
						}
						if (addYear) {
							extra += ", " + year;
						}
					}
					else if (addArtist) {
						extra += artist;
						if (addYear) {
							extra += ", " + year;
						}
					}
					else if (addYear) {
						extra += year;
					}
					extra += ")";
					title = extra;
				}
				retVal = title;
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					retVal = title + audioItem.uri;
				}
			}
			else {
				// Without a title the URI alone is used, with no parentheses or metadata; a null
				// or empty URI leaves retVal as "" before formatting.
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					retVal = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, retVal);
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
	 * one and is passed to the service, a failed load starts an expansion, and an expansion error
	 * or cancel stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the playlist with repeat and shuffle settings, since we
				// start with a clean instance from the playlist (de)serializer.
				boolean updateServicePlaylist = audioService != null ?
													(audioService.getPlaylist() != null ?
														audioService.getPlaylist().isSameAs(playlist) :
														true) :
													false;
				// updateServicePlaylist, computed just above, compares the service's playlist with
				// the old playlist before it is replaced; it is true when the service has no
				// playlist and false when there is no service.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// A null current playlist from the manager leaves the screen and the service as
				// they are.
				Playlist currentPlaylist = Audio569213_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					// syncServicePlaylist carries the service's current track into the new
					// playlist before the list is redrawn, and savePlaylist then hands the same
					// playlist back to the manager for writing.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// When the service was using the old playlist, it receives the new instance
					// again here with its start position reset to 0.
					if (updateServicePlaylist) {
						// If the active service playlist is the same as the
						// new playlist, pass in the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Afterwards the controls are refreshed and, as in onServiceConnected, a
					// paused service on this playlist restarts the blinking time label.
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, so expand the list again.
				expandPlaylist();
			}
			else if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the loaded playlist with repeat and shuffle settings, since we
				// end with a clean instance from the playlist expander.
				boolean updateServicePlaylist = audioService != null ?
													(audioService.getPlaylist() != null ?
														audioService.getPlaylist().isSameAs(playlist) :
														true) :
													false;
				// Same steps as PLAYLIST_LOADED except for savePlaylist, since the EXPAND request
				// set SAVE_AFTER_EXPANDING; the spinner stops even when the manager has no current
				// playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio569213_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						// If the active service playlist is the same as the
						// new playlist, pass in the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A null STATUS extra is ignored; a value that is not a PlaylistStatus name makes
				// valueOf throw IllegalArgumentException.
				String s = intent.getStringExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							// Only expansion starts the spinner, so only an expansion error or
							// cancel stops it.
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the player, carrying over the
	// player's current track when the player uses a matching playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs a connected service and a non-null playlist, otherwise nothing happens; a service
		// without a playlist simply receives the new one with start position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.prepareMerge();
				// When the service's playlist equals the current one, the index search is skipped;
				// when it neither equals the current one nor isSameAs the new one, the method
				// returns and the service keeps its playlist.
				if (pl.isEqualTo(playlist) == false) {
					if (pl.isSameAs(newPlaylist) == false) {
						return;
					}
					// The service's current index is kept only while the item at that index is the
					// service's current item; otherwise the current item is looked up in the new
					// playlist by item and then by URI. For example, if the active item moved from
					// index 4 to index 2, indexOf finds 2.
					int index = pl.getCurrentIndex();
					if (index == -1 || (AudioItem.same(pl.getItem(index), audioService.getCurrentItem()) == false)) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							index = newPlaylist.indexOf(activeItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one the new playlist rejects, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into the playlist, and savePlaylistState
				// later writes it under "playerState".
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static boolean enabled = true;

	/**
	 * Static, so all instances share one navigation helper; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means no label has been chosen; onCreate fills it from AppLabels, and the share actions
	 * use that label when no track text is available.
	 */
	int appLabelId = -1;
	private int swatchColor;

	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether a new
	 * title may replace it, and carried across recreation as "StatusText".
	 */
	private String statusText;

	private static final String LIST_INDEX_STATE = "listIndex";

	// Sound types passed to the ringtone service.
	private final int RINGTONE = 1;
	/**
	 * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are 1, 2 and 4. The context menu and permission
	 * flow pass type codes 1, 2 and 3, which checkPermissionThenSet and onRequestPermissionsResult
	 * map onto these; for example code 3 becomes ALARM_SOUND, 4.
	 */
	private final int NOTIFICATION_SOUND = 1 << 1;
	private final int ALARM_SOUND = 1 << 2;

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Sound type code and track index kept while a permission dialog or the settings screen is
	 * open; -1 means nothing is pending, and every outcome resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Scroll offset of the track-info dialog's text, read in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	private AudioCacheControl cacheBinding;

	/**
	 * Replaced in onStart by the playback mode from PodcastPreferences.
	 */
	private PlayerStreamType playerType = PlayerStreamType.STREAM;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; bindingInProgress
	 * marks a bindService call that may not have connected yet. onStop unbinds when either is set,
	 * so a pending binding is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * A single Toast created by showToast and reused with new text for each message.
	 */
	private Toast statusToast = null;

	/**
	 * applyToolbarColors replaces both defaults; the play controls and time labels use normalTint,
	 * and the shuffle and repeat indicators use activeTint while their mode is off and normalTint
	 * while it is on.
	 */
	private int normalTint = 0xdfffffff;
	private int activeTint = 0xdfffffff;

	/**
	 * These switches gate which context menu entries onCreateItemContextMenu adds and which of
	 * them onContextItemSelected acts on; all start as true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set from Playlist.isExpandable; it chooses between the manager's load-or-expand path and
	 * building the playlist in onCreate, and it makes onStop save the playlist and onRestart
	 * reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from the notification; whichever of
	 * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
	 * it.
	 */
	private boolean needsAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only while needRefresh is true; null before the menu exists,
	 * which is what makes startRefreshSpinner defer.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it is true, and it survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;

	/**
	 * Alternates on each blink tick and decides whether the next tick shows or hides the time
	 * label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then or when no display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Views looked up on first use by their setters; onStop sets trackTitleView and seekBar to
	 * null so they are found again after the activity returns.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True while the track-info dialog 2 is showing; its OK button and cancel clear it, and it is
	 * carried across recreation so the dialog's text is restored.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Texts shown by dialog 2; showTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * infoItem is the track whose information dialog 3 is fetching, and infoTask is the running
	 * fetch; the progress dialog's cancel and onDestroy cancel the task.
	 */
	AudioItem infoItem;
	MetadataTask infoTask;
	/**
	 * volatile, so a read on any thread sees the latest write; live streams whose URI equals this
	 * value skip the stream query in onPrepareDialog.
	 */
	volatile String lastBadUrl;

	/**
	 * The running cache reconciliation task, if any; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; cleared to -1
	 * once playback has been attempted.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService, bound in onStart and in playTrackAt; on connect it reconciles
	 * the service's playlist with the screen's playlist and performs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The checks below allow audioService to be null after this line.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// updatePlaybackUi runs before the playlists are reconciled, so the controls first
			// reflect whatever playlist the service already holds.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				// If the service doesn't have a playlist loaded, set its playlist to
				// the loaded playlist; otherwise, update the loaded playlist with the
				// service playlist.
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(pl)) {
					playlist = pl;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					// Tell the adapter to update its data set, so the title
					// will update as needed.
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				if (autoPlayTrack >= 0 || needsAutoPlay == true) {
					// Start the requested track, or the first one, as in refreshPlaylistView only
					// when the service is stopped, or paused on a different playlist.
					int trackToPlay = autoPlayTrack >= 0 ? autoPlayTrack : 0;
					// For example, a launch with AutoPlayTrack 3 while the service is stopped
					// plays track 3, while a service paused on this same playlist keeps its paused
					// track; both autoplay flags are cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false)) {
						playTrackAt(trackToPlay);
					}
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
			}

			// Show the stored repeat and shuffle settings.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService stays referenced until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it stores the service, switches to
	 * "audio_cache.dat" and then merges "Audio569213_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio569213_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	@Override
	protected void setContentView() {
		// Inflates audio_main, which holds the music_controls stub and the recycler used by
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Moves the seek bar and time label from the service's position; it reposts itself every 1000
	 * ms while the service is playing and stops once playback stops or seekBar is null after
	 * onStop.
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
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label; blinkVisible starts false, so the first tick hides
	 * the label and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio569213_activity_title);
		// The controls layout is inflated into the stub; if inflate returns null the stub is
		// hidden and the later button lookups find nothing to wire.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each control that exists is wired to onClick, which dispatches on the view id.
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
		// Other methods call recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppLabels.getDefaultLabelId(this);
		}
		boolean restoringTrackInfo;
		// Restores dialog, spinner and title state; a non-null "GettingTrackInfo" item means a
		// dialog 3 fetch was under way, which counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed into the view straight away, before any broadcast
			// arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Autoplay applies only to a fresh launch that did not come from the notification; a
		// recreation or a notification tap leaves playback as it is.
		needsAutoPlay = savedInstanceState == null && fromNotification == false;
		// When the manager is not already loading or expanding, the playlist is requested or built
		// here; otherwise the running job's broadcast delivers it after onStart registers the
		// receiver.
		if (Audio569213_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio569213_track_types,
				R.array.Audio569213_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours, the same age used by onRestart; 0 is passed when the
				// track-info dialog is showing or being restored.
				loadPlaylist(showingTrackInfo == false && restoringTrackInfo == false ? 86400000L : 0L);
			}
			else {
				// A playlist that needs no expansion is built in place from the resource arrays,
				// with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio569213/playlist_1009246_869760_569213";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio569213_track_files,
					R.array.Audio569213_track_titles,
					R.array.Audio569213_track_descriptions,
					R.array.Audio569213_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.playbackOrder = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else {
			// On recreation these flags came from the saved state, so only a fresh start
			// recomputes them; an expansion in progress restarts the spinner.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio569213_track_types,
					R.array.Audio569213_track_files);
			}
			if (Audio569213_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to derive the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards, scrolls to the
	 * list position that savePlaylistState stored, then starts any pending autoplay once the
	 * service is connected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio569213));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Attempt to scroll back to the same place in the list that we left off
		// from last time we were showing this activity.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt (LIST_INDEX_STATE, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition (listIndex);
			}
		}

		// Autoplay needs both a playlist and a service; without the service it waits for
		// onServiceConnected. needsAutoPlay is cleared here even when nothing is played because
		// the service is busy.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isEqual == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (needsAutoPlay == true) {
				boolean isEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isEqual == false)) {
					playTrackAt(0);
				}
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Asks the manager to load FILE_NAME if it is no older than the given age; the answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxFileAgeInMilliseconds) {
		Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.LOAD", null,
			this, Audio569213_PlaylistManager.class);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", FILE_NAME);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * The manager saves whatever setCurrentPlaylist holds, so the playlist is handed over before
	 * the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.SAVE", null,
			this, Audio569213_PlaylistManager.class);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", FILE_NAME);
		// Hand the current playlist to the playlist manager before saving.
		Audio569213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from the expander settings (path, source, modes and
	 * owner), then asks it to fill that playlist from the resource arrays and save afterwards.
	 * PLAYLIST_EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio569213_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = ("Audio569213"+"/"+"playlist_1009246_869760_569213");
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist pl = expander.build();
		Audio569213_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569213_track_files);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569213_track_titles);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio569213_track_descriptions);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio569213_track_types);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", FILE_NAME);
		intent.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts after the request is sent; before the menu exists it is deferred
		// through progressWhenReady.
		startRefreshSpinner();
	}

	/**
	 * Sets the playlist's current index, then starts the service playing that index; nothing is
	 * sent when the adapter has no item at that index or the service is not connected.
	 */
	private void playTrackAt (int trackIndex) {
		// Set the playlist to start at the track the user selected ...
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the selected track.
		AudioItem audioItem = null;
		// The item is read from the adapter at the same index, which decides whether there is
		// anything to play.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			// Got the playlist and the selected track, so set the track on
			// the player and kick off playback.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play request is sent with startService, which keeps the service running beyond
			// the binding, and carries the track index as TRACK_INDEX.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Reset the status text---it's set based on what message is broadcast back to us.
			trackTitleView = null;

			// Without a binding, the service is bound with the same intent and updatePlaybackUi
			// runs from onServiceConnected; with one, the controls refresh now.
			if (serviceBound == false) {
				bindingInProgress = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Shows the progress action view on the refresh item, or records the request in
	 * progressWhenReady when the item does not exist yet; for example, a call during onCreate sets
	 * the flag, and onCreateOptionsMenu calls back here.
	 */
	private void startRefreshSpinner () {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			// The menu hasn't been created yet, so set a flag to turn it on
			// when the menu is created.
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Clears both the action view and any deferred request, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshSpinner () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Maps the sound values 1, 2 and 4 to their labels; any other value, such as the type code 3,
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel (int soundType) {
		int stringRes = -1;
		switch (soundType) {
			case RINGTONE:
				stringRes = com.Zendanex.turkeymusic.R.string.ringtone;
				break;
			case NOTIFICATION_SOUND:
				stringRes = com.Zendanex.turkeymusic.R.string.notification_sound;
				break;
			case ALARM_SOUND:
				stringRes = com.Zendanex.turkeymusic.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringRes);
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so the result is true; from
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings () {
		boolean retVal = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE, so
	 * only a device that reports PHONE_TYPE_NONE counts as having no radio.
	 */
	private boolean hasCellularRadio () {
		boolean retVal = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission; the
		// result code is ignored and the permission is checked again instead.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Got write-settings permission, so continue with the
				// selected ringtone type.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					// With the permission granted, the pending request continues to the storage
					// permission check; when nothing is pending there is nothing to continue.
					checkPermissionThenSet (pendingType, pendingTrackIndex);
				}
			}
			else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a toast for SetRingtoneService's outcome: RINGTONE_SET reports success, ERROR reports
	 * failure, and any other action is ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
				if ("com.Zendanex.turkeymusic.SetRingtoneService.ERROR".equals(action)) {
					showToast(getString(R.string.unable_to_set_ringtone));
				}
			}
			else {
				showToast(getString(R.string.ringtone_set));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the type codes 1 to 3 that checkPermissionThenSet passes; a grant
		// sets the pending track as that sound, and an empty result array from a cancelled request
		// does nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, ALARM_SOUND);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared after every result, including codes handed to super.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	private void requestSettingsPermission (int soundType, int trackIndex) {
		// Pending values are stored first, because the dialog's answer and onActivityResult arrive
		// later and read them.
		pendingType = soundType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				// OK opens the system write-settings screen for this package with request code 50;
				// Cancel clears the pending request.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Zendanex.turkeymusic"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel (DialogInterface dlg) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
			getString(com.Zendanex.turkeymusic.R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void checkPermissionThenSet (int soundType, int trackIndex) {
		pendingType = soundType;
		pendingTrackIndex = trackIndex;
		// Pending values are stored first so the rationale dialog and onRequestPermissionsResult
		// can find the track after the asynchronous answer.
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the permission is requested only after the user
			// presses OK, again with pendingType as the request code; otherwise it is requested
			// directly with soundType.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio569213.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dlg) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(com.Zendanex.turkeymusic.R.string.file_save_permission_request),
					listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else {
			// Permission is available, so set the specified ringtone type.
			switch (soundType) {
				// Type codes 1, 2 and 3 map to RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND; any
				// other code sets nothing.
				case 1:
					setAsSound(trackIndex, RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, NOTIFICATION_SOUND);
					break;
				case 3:
					setAsSound(trackIndex, ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a cellular radio; each failure shows a
	 * toast, and a track that passes is sent to SetRingtoneService.
	 */
	private void setAsSound (int itemIndex, int setFlags) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					// See if the specified item is a live stream URI.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(setFlags)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasCellularRadio() == false && setFlags == RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist folder and the sound value;
						// its RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_TYPE", setFlags);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(setFlags)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or an
	 * outside touch calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-activity getPreferences file where the list position is kept.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.Zendanex.turkeymusic.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the order to the local playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist, which is reshuffled only when its order differs from the local one or there is no
	 * local playlist; the mode is then shown, stored and announced.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
			// If we're playing a different playlist, then reshuffle it ...
			if (mode == Playlist.PlaybackOrder.SHUFFLE &&
				(playlist != null ? (servicePlaylist.hasSameOrder(playlist) == false) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator (Playlist.PlaybackOrder mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SEQUENTIAL and any other mode show the shuffle icon with activeTint; SHUFFLE keeps
			// the current icon and applies normalTint.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, then updates the indicator, stores
	 * REPEAT_MODE and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK is the only mode with the repeat-one icon; OFF and any other value use
			// activeTint, while ONE_TRACK and ALL_TRACKS use normalTint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True for a non-null url other than lastBadUrl. A null url never counts as different.
	 */
	private boolean differsFromLastBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Receives a fetch outcome, clears the fetch state at once, and posts the dialog work to the
	 * handler, which was created on the activity's thread, so it can be called from a fetch
	 * callback.
	 */
	void showTrackInfo (AudioItem audioItem, FetchResult fetchResult) {
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post (new Runnable() {
				@Override
				public void run() {
					String shoutcastText = "";
					removeDialog (3);
					FetchResult result = fetchResult;
					// The result is compared by identity with FetchResult.empty(), which means no
					// stream data and leaves only the item's title; otherwise a song title "S" for
					// item title "T" gives "T", two line separators, then "S".
					if (result != null && result != FetchResult.empty()) {
						String separator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title +
								separator + separator + result.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero streamStatus reads as online; the listener, peak, maximum and
						// bitrate lines follow, each separated by the line separator.
						if (result.streamStatus != 0) {
							shoutcastText += getString(R.string.metadata_status_online);
						}
						else {
							shoutcastText += getString(R.string.metadata_status_offline);
						}
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Album, artist and year are cleared so dialog 2 hides those sections; the
					// text starts at the top and dialog 2 is shown.
					trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadUrl(audioItem.uri);
				}
			});
		}
	}

	/** Runs right after dialog 3 is removed: the fetch is over. */
	void clearPendingFetch() {
		infoTask = null;
		infoItem = null;
	}

	/** onPrepareDialog(2) fills the dialog from the trackInfo fields; new info opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** onCreateDialog(2) gives the dialog its button. */
	void setTrackInfoDialogButtons() {
	}

	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int which) {
		// The group id encodes the action and the item id the track index, which
		// onContextItemSelected reads back; the info entry appears only for a non-null item, and
		// the ringtone entry needs a cellular radio.
		if (playlist != null && playlist.isValidIndex(which)) {
			AudioItem audioItem = playlist.getItem(which);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add (6, which, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, which, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick (int which) {
		// Negative indices are ignored; any other index starts that track.
		if (which < 0) {
			return;
		}
		playTrackAt(which);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Dispatches on the view id; the prev, next, shuffle and repeat branches also work
			// without a connected service.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and starts at the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateItemContextMenu; -1 sends the item to
		// super.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			// This is the item that the context menu applies to.
			switch (item.getGroupId()) {
				// A case that breaks still reaches the return true after the switch; only unknown
				// groups are passed to super.
				case 1:
					if (ringtoneEnabled) {
						// With settings writable the flow goes straight to the storage permission
						// check; otherwise the write-settings dialog runs first, and
						// onActivityResult continues afterwards.
						if (canWriteSettings()) {
							checkPermissionThenSet(1, itemIndex);
						}
						else {
							requestSettingsPermission(1, itemIndex);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSet(2, itemIndex);
						}
						else {
							requestSettingsPermission(2, itemIndex);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSet(3, itemIndex);
						}
						else {
							requestSettingsPermission(3, itemIndex);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem pItem = playlist.getItem(itemIndex);
							if (pItem != null) {
								CharSequence text = "";
								text = describeNowPlaying(pItem);
								// When the description is empty, the share text falls back to the
								// app label in the listening_to format.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case 6:
					// Group 6 records the item and opens progress dialog 3, whose onPrepareDialog
					// starts the fetch for infoItem.
					if (playlist != null) {
						AudioItem fileItem = playlist.getItem(itemIndex);
						if (fileItem != null) {
							fileItem.type.isLiveStream();
							infoItem = fileItem;
							showDialog(3);
						}
					}
					return true;
				case 11: {
					// Download the item and play it when it's done.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() &&
							audioItem.type.isLiveStream() == false) {
							// Separate request codes keep the play and load PendingIntents apart.
							// Without an update flag, an equal intent under the same code would return the
							// existing PendingIntent.
							int requestCode = IdGenerator.next();

							// Build the intent that will actually play the item when it's downloaded ...
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							// The play intent carries the track index, the playlist id, the
							// manager's action prefix, the title when non-empty, and a
							// PendingIntent for loading FILE_NAME through the manager.
							Intent playIntent = new Intent("com.Zendanex.turkeymusic.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.Zendanex.turkeymusic.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_MANAGER_PREFIX",
								Audio569213_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false) {
								playIntent.putExtra("com.Zendanex.turkeymusic.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio569213_PlaylistManager.createLoadIntent(this,
								FILE_NAME);
							playIntent.putExtra("com.Zendanex.turkeymusic.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
							// The PendingIntent is handed over with the download so it can start
							// playback when the download finishes.
							PendingIntent intent = PendingIntent.getService(
								this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

							if (intent != null) {
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true starts the
								// service with the same PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri,
										false, true, intent);
								}
								else {
									Intent downloadIntent = new Intent(
										"com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", intent);
									startService(downloadIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}
				case 12: {
					// Download the item without playing it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() &&
							audioItem.type.isLiveStream() == false) {
							// Same routing as group 11 but without autoplay: a direct downloadItem
							// call, or a DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent(
									"com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				}
				case 13: {
					// Cancelling a download needs a bound cache service; without one the item
					// falls through to the shared return true.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Play or stream.
					playTrackAt(itemIndex);

					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case 16: {
					// Pause the track if it is the current one of the active playlist.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)) {
						// Pause applies only to the service's current track on this same playlist;
						// the start position is reset and auto-resume turned off before the PAUSE
						// request.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
						return true;
					}
					break;
				}
				case 17: {
					// Stop the track if it is the current one of the active playlist.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
						return true;
					}
					break;
				}
				case 18: {
					// Reset the track to the start and clear its progress.
					boolean changed = false;
					// The active current track is rewound with seekTo(0) and its stored progress
					// reset; any other track only has its stored progress reset, which needs the
					// cache service. The list is redrawn after a change.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: {
					// Delete the downloaded file.
					if (playlist != null) {
						// Deleting goes to the bound cache service directly, or through a DELETE
						// intent when the service is not bound.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent(
									"com.Zendanex.turkeymusic.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case 3: {
				// Indeterminate progress dialog shown while infoTask runs; cancelling it cancels
				// the task and removes the dialog, so the next showDialog(3) creates a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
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
	 * For dialog 2, each section (artist, album, year, stream info, description) is shown with its
	 * heading and divider only when its text is non-empty. Dialog 3 starts the fetch for infoItem:
	 * live streams query stream info unless the URI equals lastBadUrl, assets are read under the
	 * playlist folder, and anything else is read from its URI. Without infoItem the progress
	 * dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are filled only while showingTrackInfo is true and the inflated view
			// exists; otherwise the dialog keeps its previous content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the previous scroll position once laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == 3) {
			// infoItem is set before showDialog(3), both by the context menu and by restoring
			// "GettingTrackInfo"; a null item posts the runnable that reports no info.
			final AudioItem audioItem = infoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBadUrl(audioItem.uri)) {
						infoItem = audioItem;
						ItemLoader shoutcastTask = new ItemLoader(new Audio569213FetchListener(this, audioItem));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, FetchResult.empty());
					return;
				}
				infoItem = audioItem;
				TrackInfoListener metadataListener = new Audio569213TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
					infoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is "folder/uri", or the URI alone for a null or empty
						// folder or a playlist still loading after a recreation. For example,
						// folder "F" and uri "a.mp3" give "F/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and the
						// runnable posted below shows the item's own information instead.
						e.printStackTrace();
						infoTask = null;
						infoItem = null;
						if (handler != null) {
							// Audio569213ShowTrackInfoRunnable then runs after this preparation of dialog 3 has
							// returned.
							handler.post(new Audio569213ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				TrackInfoLoader urlTask = new TrackInfoLoader(metadataListener);
				infoTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Audio569213UnableToGetInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is always shown as an action with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// through progressWhenReady starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the stored shuffle and repeat modes, so the menu
		// reflects changes made with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other mode check
				// repeat_mode_off.
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh stores the list position first and then re-expands the playlist from the
				// resource arrays, which starts the spinner.
				savePlaylistState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// With a prepared service, the share text is its now-playing text, unless that is
				// empty or the no_track string, followed by the current item's URI when shareable;
				// otherwise the playlist's current track is described.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& nowPlaying.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeNowPlaying(playlist.getCurrentItem());
				}
				// Empty text falls back to the app label in the listening_to format, so the share
				// always has some text.
				String shareText = text.length() == 0
					? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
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
		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when a service is connected, a playlist exists and the service's playlist isSameAs
	 * this one.
	 */
	private boolean isPlayingCurrentPlaylist () {
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A tint of -1 derives normalTint from the toolbar theme's control color, keeping the previous
	 * value when the theme attribute is missing; activeTint is then derived from normalTint and
	 * applied to the indicators, while normalTint colors the play controls and time labels.
	 */
	private void applyToolbarColors (int tint) {
		// Without an explicit tint, use a color determined by the toolbar theme.
		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tint = ThemeUtils.getControlColor(
					ThemeUtils.getThemeStyle(this, toolbarTheme));
				normalTint = tint;
			}
		}
		else {
			normalTint = tint;
		}
		activeTint = normalTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemeStyle(this, toolbarTheme), normalTint);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(normalTint);
		}
		title = (TextView) findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(normalTint);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		title = (TextView) findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(normalTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady (int swatchTint, int toolbarTint) {
		// A swatch of -1 leaves the controls background as it is; any other value becomes their
		// background color before the toolbar tint is applied.
		if (swatchTint != -1) {
			swatchColor = swatchTint;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarTint);
	}

	@Override
	protected boolean isParentReachable () {
		return helper.isReachable(this, "material");
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Null or empty messages are skipped; otherwise the one Toast is reused with the new
			// text.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode theMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// An unset REPEAT_MODE reads as OFF; a stored value that is not a RepeatMode name
			// makes valueOf throw, and the fallbacks below run only when there are no preferences.
			theMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (theMode == null) {
			if (playlist != null) {
				theMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				theMode = audioService.getRepeatMode();
			}
			else {
				theMode = Playlist.RepeatMode.OFF;
			}
		}
		return theMode;
	}

	private Playlist.PlaybackOrder getShuffleMode () {
		Playlist.PlaybackOrder theMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as getRepeatMode: a "PLAYLIST_MODE" value that is not a PlaybackOrder name
			// makes valueOf throw, and the fallbacks run only when there are no preferences.
			theMode = Playlist.PlaybackOrder.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (theMode == null) {
			if (playlist != null) {
				theMode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				theMode = audioService.getPlaybackOrder();
			}
			else {
				theMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return theMode;
	}

	private void savePlaylistState() {
		// Save the list position, playback state and current track in the
		// preferences file.
		if (layoutManager != null) {
			int savedIndex;
			// The first fully visible row is stored, or 0 when none is; for example a list
			// scrolled so that row 7 is the first fully visible one stores 7, and
			// refreshPlaylistView scrolls back to it.
			if ((savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
				savedIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_STATE, savedIndex);
					// The playlist's player state and current index are stored beside the list
					// position.
					if (playlist != null) {
						editor.putString ("playerState", playlist.playerState.name());
						editor.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// If the current playlist is expandable, save it to the list file.
		if (playlistExpandable && Audio569213_PlaylistManager.isSavingOrExpanding(this) == false) {
			// An expandable playlist is saved on each stop unless the manager is still saving or
			// expanding.
			savePlaylist();
		}

		// The cache task and the service binding are released before the receivers, and the cached
		// title and seek bar views are cleared so onStart finds them again.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a binding still in progress, so the connection never outlives the
		// stop.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy () {
		// A running fetch is cancelled and the service reference dropped before the activity is
		// destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while dialog 2 is showing;
		// otherwise the stored value is not rewritten.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle inState) {
		super.onRestoreInstanceState (inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		// The list position and track are stored each time the activity pauses, so
		// refreshPlaylistView can scroll back later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
		// status reloads a file up to 24 hours old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio569213_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		boolean forceBinding = false;
		// The service is bound once per start with the START action; the flags keep a second
		// onStart from binding again before onStop.
		if (serviceBound == false && bindingInProgress == false) {
			bindingInProgress = true;
			forceBinding = true;
		}
		if (forceBinding) {
			Intent intent = new Intent("com.Zendanex.turkeymusic.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.Zendanex.turkeymusic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.Zendanex.turkeymusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Zendanex.turkeymusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Zendanex.turkeymusic.Audio569213.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the binding completes, so the controls first show the reset state until
		// onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	/**
	 * cacheService is set by cacheConnection; while it is null the download and delete actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * File the manager loads, saves and expands the playlist into.
	 */
	private static final String FILE_NAME = "Audio569213_playlist.json";

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
