/*
 * Base screen class. onCreate has the subclass set its layout, then either hides the action bar or
 * shows the up arrow when the subclass reports its parent as reachable. Pressing up opens the
 * first class in getParentClassNamesArray and finishes this screen. Subclasses change the
 * behaviour by overriding the hook methods; the defaults are toolbar on, parent not reachable and
 * an empty analytics type.
 */
package com.Zendanex.turkeymusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout, the action bar with its title, and up
 * navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be opened: its first parent class must be a screen of
	 * this app.
	 */
	public static class NavigationHelper
	{
		/**
		 * True only when getParentIntent gives an intent and the package manager resolves it to an
		 * activity.
		 */
		public boolean isReachable(Activity activity, String navMode)
		{
			Intent parent = getParentIntent(activity);
			return parent != null && parent.resolveActivity(activity.getPackageManager()) != null;
		}
	}

	/**
	 * Null for activities outside this hierarchy or with an empty parent list; only the first name
	 * is used, so {"A","B"} opens A.
	 */
	static Intent getParentIntent(Activity activity)
	{
		if (!(activity instanceof AndromoActivity))
			return null;
		String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
		return (parents.length > 0) ? new Intent().setClassName(activity, parents[0]) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home is handled here only when the parent is reachable; otherwise the press falls
		// through to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// CLEAR_TOP brings back a parent already on the back stack by clearing the screens
			// above it, and finish removes this one.
			startActivity(getParentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		// Default false keeps the up arrow hidden.
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	public void onDelayedAdLoad()
	{
	}

	/** toolbarColor -1 means none. */
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
	}
}
