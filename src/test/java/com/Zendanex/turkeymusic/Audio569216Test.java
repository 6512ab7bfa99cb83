/*
 * Opens Audio569216 from the launcher and checks the title, the six rows and the last feed
 * episode. It clicks row 1 and confirms that the player plays, the screen shows Tone E and the
 * notification reopens this activity. It then selects track info for the URL track and reads the
 * dialog's four text fields into one string, so the title, the preset artist, the album and the
 * description are checked in a single comparison. The executor override and the media info
 * provider are set before the screen opens, so work started during launch is also held.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
public class Audio569216Test
{
	@Test
	public void opensFromTheLauncherPlaysARowAndShowsItsTrackInfo() throws Exception
	{
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569216> host = new AppHost<>(Audio569216.class, Audio569216_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every source gets a 10000 ms duration and no preparation delay, so the clicked row can
		// play at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		try
		{
			Audio569216 screen = host.openFromLauncher();

			assertEquals("Audio Player 569216", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// The four tracks, then the feed's two episodes
			assertEquals(6, rows.getAdapter().getItemCount());
			assertEquals("Episode 2: Tone B", ((AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(5)).title);

			// The click only asks for the service, and runStartedServices delivers it before
			// isPlaying is checked.
			rows.getChildAt(1).performClick();
			host.runStartedServices();
			assertTrue(host.player.isPlaying());
			assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
			// The expanded playlist keeps its owner: the notification reopens this screen
			Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications().get(0);
			assertEquals(Audio569216.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

			// Track info of the URL track: its tags, then the item's description
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8349/track/tone_c.wav",
					new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sezen Aksu");
			RoboMenuItem trackInfo = new RoboMenuItem(2);
			trackInfo.setGroupId(6);
			// onContextItemSelected returns true only if the screen handled item 2 of group 6.
			assertTrue(screen.onContextItemSelected(trackInfo));
			// Idle, runAll, idle: queued main work runs, then the background read, then its result
			// reaches the dialog.
			shadowOf(Looper.getMainLooper()).idle();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog info = ShadowDialog.getLatestDialog();
			// The dialog must be showing, and the screen's showingTrackInfo flag must be set as
			// well.
			assertTrue(info.isShowing() && screen.showingTrackInfo);
			StringBuilder shown = new StringBuilder();
			for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.description_text})
			{
				TextView field = (TextView) info.findViewById(id);
				// A field that is not VISIBLE adds an empty segment, so a hidden field and an
				// empty one give the same string.
				shown.append('|').append(field.getVisibility() == View.VISIBLE ? field.getText() : "");
			}
			// Worked value: Tone C, then Sezen Aksu, then an empty album, then the description,
			// each after a '|'.
			assertEquals("|Tone C|Sezen Aksu||A tone of 523 Hz from the local server", shown.toString());
		}
		finally
		{
			// The executor is shut down first, then the feed server and the host.
			background.shutdownNow();
			feed.stop();
			host.close();
		}
	}
}
