/*
 * Runs the launcher end to end. MainActivity's list shows "Audio Player" first, clicking it starts
 * an intent that AppHost opens as Audio569208, and after the started services run, the screen
 * lists the bundled tracks followed by the feed's episodes. The feed server is stopped and the
 * host closed in finally, even when an assertion fails.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherListsTheScreensAndOpensAudio569208WithItsRows() throws Exception
	{
		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		AppHost<Audio569208> host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		LocalFeedServer feed = LocalFeedServer.start();
		try
		{
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) launcher.findViewById(R.id.list);
			assertEquals("Audio Player", list.getAdapter().getItem(0));

			shadowOf(list).performItemClick(0);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			Audio569208 screen = host.open(opened).get();
			// Running the started services lets the playlist manager build the list before the
			// rows are counted.
			host.runStartedServices();

			assertEquals("Audio Player", screen.getTitle().toString());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// The four tracks, then the feed's two episodes
			assertEquals(6, rows.getAdapter().getItemCount());
			assertEquals("Tone E", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		}
		finally
		{
			feed.stop();
			host.close();
		}
	}
}
