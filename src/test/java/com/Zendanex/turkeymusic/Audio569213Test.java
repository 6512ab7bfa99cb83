/*
 * Drives Audio569213 in Robolectric from a launcher start. It checks the title and the six rows,
 * then clicks the second row and runs the started services, so both the player and the screen
 * report that track. Last, it selects track info through a context menu item and steps the
 * background work by hand to check the dialog's title and artist. The feed server and the host are
 * stopped in the finally block, so they are released even when an assertion fails.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio569213Test
{
	@Test
	public void launcherOpensAudio569213WhichShowsItsRowsPlaysARowAndShowsTrackInfo() throws Exception
	{
		// MediaInfo(10000, 0) gives every source a 10000 ms duration and no preparation delay, so
		// a clicked row can prepare and play at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The host opens the screen, exposes the player and runs the services the app starts.
		AppHost<Audio569213> host = new AppHost<>(Audio569213.class, Audio569213_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		try
		{
			Audio569213 screen = host.openFromLauncher();

			assertEquals("Audio 569213", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// The four tracks, then the feed's two episodes
			assertEquals(6, rows.getAdapter().getItemCount());
			assertEquals("Episode 2: Tone B", ((AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(5)).title);

			// Row 1 is Tone E, the second track. The click only requests the service start, and
			// runStartedServices delivers it, so the player and title assertions must follow that
			// call.
			rows.getChildAt(1).performClick();
			host.runStartedServices();
			assertEquals("Tone E", host.player.getCurrentItem().title);
			assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// Track info of the bundled tone, read through Audio569213TrackInfoCallback
			DataSource toneA = AppHost.assetSource(screen, "Audio569213/tone_a.wav");
			// The artist is attached to the asset's data source, so the dialog shows "Tarkan" only
			// if the tags are read from that same source.
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
			RoboMenuItem info = new RoboMenuItem(0);
			info.setGroupId(6);
			PausedExecutorService background = new PausedExecutorService();
			// From here on, AsyncTask background work waits in this executor until runAll.
			ShadowPausedAsyncTask.overrideExecutor(background);
			screen.onContextItemSelected(info);
			// The first idle runs the main-thread work the selection queued, runAll does the
			// background read, and the second idle delivers its result to the dialog. Any other
			// order leaves the dialog unfilled when the assertions run.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			background.shutdownNow();
			Dialog shown = ShadowDialog.getLatestDialog();
			assertTrue(shown.isShowing());
			assertEquals("Tone A", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Tarkan", ((TextView) shown.findViewById(R.id.artist_text)).getText().toString());
		}
		finally
		{
			feed.stop();
			host.close();
		}
	}
}
