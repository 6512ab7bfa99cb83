/*
 * Opens Audio569215 from the launcher and plays the first feed episode at row 4. The
 * notification's content intent must lead back to this activity. It then selects track info for a
 * URL track whose artist tag is preset on the shadow retriever. The AsyncTask executor is paused
 * before the screen opens, so the info task runs only at runAll. The feed, the host and the
 * executor are all released in finally.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio569215Test
{
	@Test
	public void launcherOpensAudio569215ThatPlaysARowAndShowsATracksInfo() throws Exception
	{
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569215> host = new AppHost<>(Audio569215.class, Audio569215_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every source gets a 10000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		try
		{
			Audio569215 screen = host.openFromLauncher();

			assertEquals("Radio and Podcast", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// The four tracks, then the feed's two episodes
			assertEquals(6, rows.getAdapter().getItemCount());
			// A row that has not been laid out has no view holder. Scrolling to 4 and idling the
			// main looper makes findViewHolderForAdapterPosition(4) return one instead of null.
			rows.scrollToPosition(4);
			shadowOf(Looper.getMainLooper()).idle();
			rows.findViewHolderForAdapterPosition(4).itemView.performClick();
			// The click only asks for the player service, so the current item is set after the
			// started services run.
			host.runStartedServices();
			assertEquals("Episode 1: Tone G", host.player.getCurrentItem().title);
			// The expanded list keeps its owner: the notification reopens this screen
			Notification notification = shadowOf((NotificationManager) host.app.getSystemService(
					Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
			// The content intent's saved intent names its target component, and this checks it is
			// this activity.
			assertEquals(Audio569215.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

			// Track info of the URL track, from its row's menu
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8349/track/tone_c.wav",
					new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sezen Aksu");
			// The menu item has id 2 and group 6, and the assertions below expect it to show Tone
			// C.
			RoboMenuItem trackInfo = new RoboMenuItem(2);
			trackInfo.setGroupId(6);
			screen.onContextItemSelected(trackInfo);
			// runAll runs the held background read, and idling the main looper then delivers its
			// result to the dialog.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Tone C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Sezen Aksu", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		}
		finally
		{
			feed.stop();
			host.close();
			background.shutdownNow();
		}
	}
}
