package com.Zendanex.turkeymusic;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command: runs the launcher under Robolectric as the host would, opens its
 * first entry and prints what each screen shows. Not part of the test run (its name ends in no
 * "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The host binds the player and runs the services the app starts; the stand-in serves the
		// 127.0.0.1 tracks and the feed.
		AppHost<Audio569208> host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		AudioService player = host.player;
		LocalFeedServer feed = LocalFeedServer.start();
		// The host's media player: every source plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		System.out.println("== " + launcher.getTitle());
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));

		shadowOf(list).performItemClick(0);
		Audio569208 screen = host.open(shadowOf(launcher).getNextStartedActivity()).get();
		host.runStartedServices();

		System.out.println("== " + screen.getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
		{
			AudioItem item = (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(i);
			System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
		}
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ " [" + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) screen.findViewById(R.id.time_total)).getText() + ", "
				+ player.getPlaybackState() + "]");
		host.close();
		feed.stop();
	}
}
