package com.Zendanex.turkeymusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad layout
 * empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
