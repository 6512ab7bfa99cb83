/*
 * Plays one playlist with one MediaPlayer at a time. play() releases any old player, builds a new
 * one for the chosen index, sets its source and prepares it asynchronously; onPrepared seeks and
 * starts it. Start intents, the static playlist hand-over and the player callbacks all change the
 * same fields (playlist, currentItem, player, state). The hand-over is posted to the main thread
 * so it runs alongside the others. Every state change goes through setState, which updates the
 * playlist, the foreground notification and a STATE_CHANGED broadcast.
 */
package com.Zendanex.turkeymusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. Screens bind to it (action START) and send it the play, pause, stop,
 * previous and next actions; it plays the items of its playlist with MediaPlayer and reports each
 * change by local broadcast. A track in the audio cache plays from its file, from the position
 * kept there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared.
	 */
	public enum PlaybackState { Stopped, Paused, Playing, Preparing }

	private static final String PREFIX = "com.Zendanex.turkeymusic.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Static, so the static hand-over methods can reach the running service through instance.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate; null when no service is running, and then a handed-over list is dropped.
	 */
	private static AudioService instance;

	/** Where the next track starts, in ms; screens reset it to 0. */
	public int startPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	/**
	 * Used by one play request only: onPlay reads it and sets it back to true.
	 */
	private boolean autoResume = true;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Kept from the last intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	/**
	 * Set when a play request names a playlist that must be loaded first; takePlaylist then plays
	 * pendingIndex in it.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private boolean streaming;
	private AudioCacheControl cache;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cast requires the cache service's binder object to implement AudioCacheControl.
			if (binder != null)
				cache = (AudioCacheControl) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// While cache is null, play() streams every remote track and pause saves no position.
			cache = null;
		}
	};

	/** A playlist manager loaded a list: a player that plays it, or waits for it, takes it. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		handOver(loaded);
	}

	public static void onPlaylistExpanded(final Playlist expanded)
	{
		handOver(expanded);
	}

	private static void handOver(final Playlist newList)
	{
		if (newList == null)
			return;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
					instance.takePlaylist(newList);
			}
		});
	}

	private void takePlaylist(Playlist newList)
	{
		// Waiting for this list: it becomes current and the index from the original request plays.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newList.id))
		{
			pendingPlaylistId = null;
			playlist = newList;
			play(pendingIndex);
		}
		else if (newList.isSameAs(playlist) && newList != playlist)
		{
			// Keep playing the same track in the new list.
			newList.setCurrentIndex(currentItem != null ? newList.indexOfUri(currentItem.uri) : -1);
			playlist = newList;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// cache stays null until onServiceConnected, so tracks played before then stream.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// A channel is required from Android O on; low importance keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		unbindService(cacheConnection);
		// Cleared only if still this, so a newer instance is not dropped.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		// Without the extra, the previous playerType is kept.
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);

		if (ACTION_PLAY.equals(action))
			onPlay(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * TRACK_INDEX -1 plays from the current track. A paused track resumes unless the caller
	 * turned auto-resume off for this request. A request for another playlist first loads it
	 * through PLAYLIST_LOAD_INTENT.
	 */
	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		// Example: after setAutoResume(false), a play request for the paused track restarts it;
		// the request after that resumes again.
		boolean resume = autoResume;
		autoResume = true;

		// Example: playing list A, request for list B with a load intent: B is recorded as pending
		// and nothing plays until takePlaylist receives B. If the intent was cancelled, nothing
		// plays.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null)
			return;
		if (index == -1)
			index = playlist.getCurrentIndex();
		// Resume applies when paused, auto-resume is on, and the request targets the current
		// track. Example: paused at index 2; index 2 resumes, index 3 plays track 3 from its
		// start.
		if (state == PlaybackState.Paused && resume && (index == -1 || playlist.isCurrentIndex(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Still -1 means the playlist has no current track, so it advances to pick one.
		if (index == -1)
		{
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		play(index);
	}

	private void play(int index)
	{
		// The old player is released before the index check, so an invalid index stops playback
		// instead of keeping the old track.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index))
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// Assets are looked up inside the playlist folder: folder "tracks" and uri "a.mp3"
				// give "tracks/a.mp3".
				String name = (playlist.folder != null && playlist.folder.length() > 0) ?
						playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				fd.close();
			}
			else
			{
				String uri = currentItem.uri;
				// Streams when there is no cache, the item is not cached, or its file is missing
				// on disk. So a cached entry whose file was deleted falls back to the network.
				streaming = cache == null || !cache.isCached(uri) || !new File(cache.getFilePath(uri)).exists();
				player.setDataSource(streaming ? uri : cache.getFilePath(uri));
				// A tracked item's saved position replaces any startPosition a screen set, even
				// when streaming.
				if (cache != null && cache.isTracked(uri))
					startPosition = cache.getItem(uri).position;
			}
			// State and track broadcasts go out before preparing, so screens show the new track
			// while it loads.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail(getString(R.string.error_playing_track, getNowPlayingText()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		if (startPosition > 0)
			mediaPlayer.seekTo(startPosition);
		// Reset after each use, so the next track starts at 0 unless the cache gives a position.
		startPosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		// An index of -1 after advancing ends playback.
		if (playlist.getCurrentIndex() == -1)
			stop();
		else
			play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail(getString(R.string.error_playing_track, getNowPlayingText()));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail(String message)
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void pause()
	{
		// Only a playing track pauses; a pause while Preparing is ignored.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			// The saved position is read back by play() as startPosition. Example: pause at 90000
			// ms, and the next play of that track seeks to 90000.
			if (cache != null && cache.isTracked(currentItem.uri))
				cache.setItemProgress(currentItem.uri, player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// With prepared false, getDuration and getCurrentPosition return -1.
		prepared = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// Mirrored so code that reads the playlist sees the player's state.
		if (playlist != null)
			playlist.playerState = newState;
		// Stopped drops foreground and the notification; every other state posts it again with the
		// current text.
		if (newState == PlaybackState.Stopped)
			stopForeground(true);
		else
			startForeground(NOTIFICATION_ID, buildNotification());
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	/** Shows what plays; a tap reopens the screen that plays it. */
	private Notification buildNotification()
	{
		// Reads playlist, so every non-Stopped state needs a playlist. Without an owner class,
		// MainActivity opens.
		Intent screen = new Intent().setClassName(this, playlist.ownerClassName != null ?
				playlist.ownerClassName : MainActivity.class.getName());
		screen.putExtra("fromNotification", true);
		// SINGLE_TOP reuses the screen when it is already on top; fromNotification tells it how it
		// was opened.
		screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification is ongoing in every state but Paused. FLAG_UPDATE_CURRENT replaces the
		// extras of an earlier pending intent with request code 0.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(state != PlaybackState.Paused)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist newList)
	{
		// Replaces the list only; the player and currentItem are not touched.
		playlist = newList;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	/** True while a remote track plays from the network. */
	public boolean isStreaming()
	{
		// Assets never count, and a stopped player never does.
		return currentItem != null && !currentItem.isAsset() && streaming && state != PlaybackState.Stopped;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if (prepared)
		{
			// Ignored until prepared. Otherwise POSITION_CHANGED carries the target in ms.
			player.seekTo(ms);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	public void setAutoResume(boolean resume)
	{
		autoResume = resume;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist these getters give the defaults OFF and SEQUENTIAL.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * Screens build intents with these action strings.
	 */
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
