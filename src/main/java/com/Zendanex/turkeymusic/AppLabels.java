package com.Zendanex.turkeymusic;

import android.content.Context;

/**
 * The app's name, used where a share text has nothing else to name.
 */
public final class AppLabels
{
	private AppLabels()
	{
	}

	public static int getDefaultLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId)
	{
		return context.getString(labelId);
	}
}
