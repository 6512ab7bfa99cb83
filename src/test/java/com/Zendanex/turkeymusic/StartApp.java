package com.Zendanex.turkeymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), player.onBind(null));
		// The host's media player: every source plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		System.out.println("== " + launcher.getTitle());
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));

		shadowOf(list).performItemClick(0);
		Audio569208 screen = Robolectric.buildActivity(Audio569208.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			player.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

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
	}
}
