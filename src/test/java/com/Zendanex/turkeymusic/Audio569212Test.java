/*
 * The media player and AsyncTask fakes are set before the host exists. The launcher path then
 * loads the rows, a click plays the third row through the bound player, and the first row's
 * context menu opens the info dialog. Each blocking step is finished explicitly:
 * runStartedServices for services, then runAll and main looper idles for the tag read.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Audio569212 opened from the launcher: its rows, a row played and a track's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio569212Test
{
	@Test
	public void opensFromTheLauncherPlaysARowAndShowsTheTagsOfABundledTone() throws Exception
	{
		// Each source lasts 10000 ms and prepares at once, so playback starts without waiting.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		PausedExecutorService background = new PausedExecutorService();
		// Tasks wait on this executor until runAll, so the tags can be registered after the screen
		// opens and before the read.
		ShadowPausedAsyncTask.overrideExecutor(background);
		AppHost<Audio569212> host = new AppHost<>(Audio569212.class, Audio569212_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		try
		{
			Audio569212 screen = host.openFromLauncher();

			assertEquals("Music Box", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
			StringBuilder titles = new StringBuilder();
			for (int i = 0; i < adapter.getItemCount(); i++)
				titles.append(i > 0 ? "|" : "").append(((AudioItem) adapter.getItem(i)).title);
			// Six rows in load order; index 2, Tone D, is the one clicked below.
			assertEquals("Tone A|Tone E|Tone D|Local Radio|Episode 1: Tone G|Episode 2: Tone B", titles.toString());

			rows.getChildAt(2).performClick();
			host.runStartedServices();
			assertTrue(host.player.isPlaying());
			assertEquals("Tone D", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// The bundled tone's tags, read by the retriever, which keys an asset by its offset
			DataSource toneA = AppHost.assetSource(screen, "Audio569212/tone_a.wav");
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
			ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

			// "Track info" from the row's context menu
			assertTrue(rows.getChildAt(0).performLongClick());
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			Adapter entries = shadowOf(menu).getAdapter();
			// Checked against the resource, so the test holds whatever the entry's wording.
			assertEquals(screen.getString(R.string.audio_context_menu_track_info), entries.getItem(0).toString());
			shadowOf(menu).clickOnItem(0);
			// Delivers the click; runAll then reads the tags off the main thread, and the next
			// idle shows the dialog.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();

			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			StringBuilder shown = new StringBuilder();
			// Joins the four fields with |, so one assertion covers title, tags and description.
			for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.year_text, R.id.description_text})
				shown.append(shown.length() > 0 ? "|" : "").append(((TextView) info.findViewById(id)).getText());
			assertEquals("Tone A|Tarkan|2001|A bundled tone of 440 Hz", shown.toString());
			// The fetch is over, so the screen no longer records one to restore
			assertNull(screen.trackInfoItem);
		}
		finally
		{
			// Tearing down in this order stops the feed, leaves the screens and drops any task
			// never run.
			feed.stop();
			host.close();
			background.shutdownNow();
		}
	}
}
