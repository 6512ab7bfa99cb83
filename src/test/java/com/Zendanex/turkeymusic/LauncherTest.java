package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherListsTheScreensAndOpensAudio569208WithItsRows()
	{
		// The host binds the player service
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(null));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		assertEquals("Audio Player", list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Audio569208 screen = Robolectric.buildActivity(Audio569208.class, opened).setup().get();

		assertEquals("Audio Player", screen.getTitle().toString());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(4, rows.getAdapter().getItemCount());
		assertEquals("Tone E", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
	}
}
