/*
 * Opens Audio569214 from the launcher and checks its six rows, including the first feed episode at
 * row 4. It clicks the second row, runs the started services and expects the player to be playing
 * Tone E. It then opens a row's context menu by long click and picks its first entry. Background
 * work is held in a paused executor and stepped by hand before it checks the info dialog's title
 * and description and the refresh menu item.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio569214Test
{
	@Test
	public void opensFromTheLauncherPlaysARowAndShowsTrackInfo() throws Exception
	{
		// Every source gets a 10000 ms duration and no preparation delay, so playback starts
		// without waiting.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		PausedExecutorService background = new PausedExecutorService();
		// The executor is installed before the host exists, so any AsyncTask started while the
		// screen opens is also held until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569214> host = new AppHost<>(Audio569214.class, Audio569214_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		try
		{
			Audio569214 screen = host.openFromLauncher();

			// The four tracks, then the feed's two episodes
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
			assertEquals(6, adapter.getItemCount());
			// Index 4 is the first item after the four tracks.
			assertEquals("Episode 1: Tone G", ((AudioItem) adapter.getItem(4)).title);

			rows.getChildAt(1).performClick();
			host.runStartedServices();
			assertEquals(AudioService.PlaybackState.Playing, host.player.getPlaybackState());
			assertEquals("Tone E", host.player.getCurrentItem().title);

			// Track info of a bundled tone, from the row's context menu: its first entry
			assertTrue(rows.getChildAt(0).performLongClick());
			// Item 0 is the menu's first entry, the track info for row 0, Tone A.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// Idle, runAll, idle: queued main-thread work runs first, then the background task,
			// and then the result reaches the dialog.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("A bundled tone of 440 Hz",
					((TextView) info.findViewById(R.id.description_text)).getText().toString());
			// The dialog leaves the playlist's refresh spinner alone
			assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		}
		finally
		{
			// Teardown runs in finally, and the executor is shut down last, after the host closes.
			feed.stop();
			host.close();
			background.shutdownNow();
		}
	}
}
