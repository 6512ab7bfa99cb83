/*
 * Drives playback on Audio569208 against the AudioService that AppHost provides, with
 * ShadowMediaPlayer reporting every source as 10 seconds long. Setup opens the screen with
 * AutoPlayTrack 1 and records each STATE_CHANGED broadcast into states, so a test can check the
 * whole sequence of player states. Most steps follow one pattern: act on a view or menu item, then
 * call run() so the intents the app started reach the services before anything is asserted. The
 * tests cover the transport controls and the notification, shuffle and repeat settings that carry
 * over to a reopened screen, Playlist's advance rules, and a source that cannot be played.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback from Audio569208 through the real AudioService, which the test binds and starts as the
 * host would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private Application app;
	private AppHost<Audio569208> host;
	private LocalFeedServer feed;
	private AudioService player;
	private Audio569208 screen;
	private final List<String> states = new ArrayList<String>();

	@Before
	public void openScreen() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(10000, 0) gives a 10000 ms duration with no preparation delay, which is why
		// the total time reads 0:10.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		feed = LocalFeedServer.start();
		player = host.player;
		IntentFilter stateChanged = new IntentFilter("com.Zendanex.turkeymusic.broadcast.STATE_CHANGED");
		// An intent that carries categories matches only a filter that lists each of them, so the
		// filter names DEFAULT as well.
		stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(
				new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						states.add(intent.getStringExtra("com.Zendanex.turkeymusic.extra.STATE"));
					}
				}, stateChanged);
		// AutoPlayTrack 1 selects the second row, Tone E, as the first assertions confirm.
		screen = host.open(new Intent(app, Audio569208.class).putExtra("AutoPlayTrack", 1)).get();
		run();
	}

	@After
	public void closeScreen()
	{
		host.close();
		feed.stop();
	}

	/** Runs what the app started, as the host would. */
	private void run()
	{
		try
		{
			host.runStartedServices();
		}
		catch (InterruptedException e)
		{
			// Wrapping the exception in AssertionError keeps run() free of a throws clause, so
			// click() and the tests can call it directly.
			throw new AssertionError(e);
		}
	}

	private void click(int id)
	{
		// run() follows every click, so any service intent the click started is handled before the
		// caller asserts.
		screen.findViewById(id).performClick();
		run();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playPauseNextPreviousSeekAndStopFromTheScreen()
	{
		// Launching plays the AutoPlayTrack
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Tone E", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		// While playing, the pause button is shown; once paused, the play button takes its place.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Tone E", player.getCurrentItem().title);

		click(R.id.next);
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone E", text(R.id.track_title));

		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Row 0 is Tone A; clicking a row plays that track.
		rows.getChildAt(0).performClick();
		run();
		assertEquals("Tone A", player.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true sends the seek to the player; 4000 ms is shown
		// as 0:04.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		run();
		assertEquals(4000, player.getCurrentPosition());
		assertEquals("0:04", text(R.id.time_current));

		// The notification reopens the playing screen
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio569208.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		// Stop is an options-menu item, so it is invoked through onOptionsItemSelected with a
		// RoboMenuItem.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		run();
		assertTrue(player.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Each track change passes through Preparing before Playing: autoplay, then pause and
		// play, next, previous and the row click, and finally Stopped; the seek adds no state.
		assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, "
				+ "Preparing, Playing, Stopped]", states.toString());

		// While the player has another playlist, next only moves this list's selection
		player.setPlaylist(null);
		click(R.id.next);
		assertTrue(player.isStopped());
		// From Tone A at row 0, next moves the marker to row 1 and playback stays stopped.
		assertEquals("\u25B6 Tone E", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void shuffleRepeatAndShareFromIndicatorsAndMenu()
	{
		// One click on each indicator sets shuffle to SHUFFLE and repeat to ONE_TRACK.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaylist().playbackOrder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player.getPlaylist().playbackOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// Saved: a new screen starts with them
		screen.finish();
		// Opening with a null intent gives a fresh screen; the final assertion shows ALL_TRACKS
		// was kept on the player's playlist.
		Audio569208 reopened = host.open(null).get();
		run();
		reopened.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(reopened).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text names the current track, still Tone E from the autoplay.
		assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
		// Group 4, item 2 is the context-menu share for row 2, Tone C; unlike the options-menu
		// share, its text also carries the track's URL on port 8349.
		RoboMenuItem shareRow = new RoboMenuItem(2);
		shareRow.setGroupId(4);
		reopened.onContextItemSelected(shareRow);
		assertEquals("Listening to Tone C http://127.0.0.1:8349/track/tone_c.wav",
				shadowOf(reopened).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(reopened.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		// goto_current_track still returns true when there is no current track and reports that
		// with a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
	}

	@Test
	public void endOfTrackFollowsRepeatModeAndAnUnplayableTrackReportsAnError()
	{
		Playlist playlist = player.getPlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Advancing the main looper by 11 seconds passes the 10-second end of Tone E; with
		// ONE_TRACK repeat, Tone E stays current.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals("Tone E", player.getCurrentItem().title);

		// The last track ends the playlist when repeat is off
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		run();
		// Jumping to the last index and completing it with repeat OFF ends the list, which shows
		// as index -1.
		playlist.setCurrentIndex(playlist.size() - 1);
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());

		// Shuffled, a round of next visits every track once, then ALL_TRACKS starts it again
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// After shuffle(), size() completed advances visit each index exactly once, which the set
		// size proves.
		playlist.shuffle();
		java.util.Set<Integer> visited = new java.util.HashSet<Integer>();
		for (int i = 0; i < playlist.size(); i++)
		{
			playlist.next(Playlist.AdvanceReason.COMPLETED);
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.size(), visited.size());
		int last = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		// Going next and then previous returns to the same index, so previous walks back through
		// the shuffled order, even across the ALL_TRACKS restart.
		playlist.previous();
		assertEquals(last, playlist.getCurrentIndex());

		// A null MediaInfo makes ShadowMediaPlayer fail to prepare the next source; the screen
		// then shows an "Unable to play" title and the player is left unprepared.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
		click(R.id.next);
		assertTrue(player.isStopped());
		assertTrue(text(R.id.track_title).startsWith("Unable to play"));
		assertFalse(player.isPrepared());
	}
}
