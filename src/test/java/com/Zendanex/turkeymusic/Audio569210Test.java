/*
 * Drives one screen end to end under Robolectric: it opens the screen from the launcher, which
 * runs the playlist manager's load, and checks the rows. It then plays a row through the bound
 * player and shows a bundled track's tags in the info dialog. Background tasks and media durations
 * are faked, so each step completes only when the test advances it.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio569210Test
{
	@Test
	public void opensFromTheLauncherPlaysARowAndShowsATracksTags() throws Exception
	{
		// The host binds the player and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569210> host = new AppHost<>(Audio569210.class, Audio569210_PlaylistManager.class);
		// The feed is up before the screen opens, because openFromLauncher runs what the screen
		// starts to its end.
		LocalFeedServer feed = LocalFeedServer.start();
		// AsyncTasks queue on this paused executor and run only at background.runAll().
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every source reports 10000 ms with no preparation delay, so the player can prepare and
		// play.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		try
		{
			Audio569210 screen = host.openFromLauncher();

			assertEquals("Tones and Radio", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
			StringBuilder titles = new StringBuilder();
			for (int i = 0; i < adapter.getItemCount(); i++)
				titles.append(i > 0 ? "|" : "").append(((AudioItem) adapter.getItem(i)).title);
			assertEquals("Bundled A|Bundled E|Server D|Radio on 8349|Episode 1: Tone G|Episode 2: Tone B",
					titles.toString());

			// Index 2 is the third row; runStartedServices hands what the click started to its
			// service.
			rows.getChildAt(2).performClick();
			host.runStartedServices();
			assertTrue(host.player.isPlaying());
			assertEquals("Server D", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// Track info from the first row's context menu: its asset's tags, read by the screen's helper
			DataSource toneA = AppHost.assetSource(screen, "Audio569210/tone_a.wav");
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
			assertTrue(rows.getChildAt(0).performLongClick());
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			Adapter entries = shadowOf(menu).getAdapter();
			assertEquals("Track info", entries.getItem(0).toString());
			shadowOf(menu).clickOnItem(0);
			// The first idle runs the menu click's posted work, runAll does the tag read, and the
			// second idle delivers its result on the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();

			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			assertEquals("Bundled A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Tarkan", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
			assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		}
		finally
		{
			// shutdownNow drops any background task the test never ran.
			feed.stop();
			host.close();
			background.shutdownNow();
		}
	}
}
