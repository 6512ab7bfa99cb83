/*
 * Lists the audio screens by title and opens the one tapped. setContentView fills a ListView from
 * SCREEN_TITLES and makes this activity its click listener, and onItemClick starts the class at
 * the tapped position in SCREENS.
 */
package com.Zendanex.turkeymusic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the parent of every audio screen, listing them by title and opening the one
 * picked.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Kept index-aligned with SCREEN_TITLES: the row showing title i opens entry i, so both arrays
	 * change together.
	 */
	static final Class<?>[] SCREENS = { Audio569208.class, Audio569210.class, Audio569212.class, Audio569213.class, Audio569214.class, Audio569215.class, Audio569216.class, Audio569218.class };
	static final int[] SCREEN_TITLES = { R.string.Audio569208_activity_title, R.string.Audio569210_activity_title, R.string.Audio569212_activity_title, R.string.Audio569213_activity_title, R.string.Audio569214_activity_title, R.string.Audio569215_activity_title, R.string.Audio569216_activity_title, R.string.Audio569218_activity_title };

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.activity_main);

		String[] titles = new String[SCREEN_TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(SCREEN_TITLES[i]);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter has one row per title, so position indexes SCREENS; a shorter SCREENS would
		// throw ArrayIndexOutOfBoundsException here.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
