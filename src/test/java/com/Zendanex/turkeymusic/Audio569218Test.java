/*
 * Opens Audio569218 from the launcher and checks that the adapter lists its six titles in order.
 * It clicks row 2 and expects Library Tone D to be playing. It then selects track info for the
 * bundled tone, whose artist is preset on that asset's data source. A paused executor holds the
 * AsyncTask work until runAll, and the feed, the host and the executor are released in finally.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

/** Audio569218 opened from the launcher: its rows, playing a row and a track's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio569218Test
{
	@Test
	public void launcherOpensAudio569218WhichPlaysARowAndShowsTrackInfo() throws Exception
	{
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569218> host = new AppHost<>(Audio569218.class, Audio569218_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every source gets a 10000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		try
		{
			Audio569218 screen = host.openFromLauncher();

			assertEquals("Tone Library", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
			StringBuilder titles = new StringBuilder();
			// The separator is added only before entries after the first: i = 0 appends "" and
			// each later i appends "|", so six titles give five bars.
			for (int i = 0; i < adapter.getItemCount(); i++)
				titles.append(i > 0 ? "|" : "").append(((AudioItem) adapter.getItem(i)).title);
			assertEquals("Library Tone A|Library Tone E|Library Tone D|Library Radio|Episode 1: Tone G|"
					+ "Episode 2: Tone B", titles.toString());

			// Row 2 is Library Tone D, the third entry in the list checked above.
			rows.getChildAt(2).performClick();
			host.runStartedServices();
			assertEquals(AudioService.PlaybackState.Playing, host.player.getPlaybackState());
			assertEquals("Library Tone D", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// Track info of the bundled tone: its tags are read through the screen's own listener
			DataSource toneA = AppHost.assetSource(screen, "Audio569218/tone_a.wav");
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
			RoboMenuItem info = new RoboMenuItem(0);
			info.setGroupId(6);
			// Menu item id 0 in group 6 must show Library Tone A.
			screen.onContextItemSelected(info);
			// runAll does the held tag read, and the main idle then fills the dialog.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Library Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text))
					.getText().toString());
			assertEquals("Tarkan", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text))
					.getText().toString());
		}
		finally
		{
			feed.stop();
			host.close();
			background.shutdownNow();
		}
	}
}
