package com.Zendanex.turkeymusic;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
	}

	/** The resource an attribute points at, 0 when the theme has none. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemeStyle(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of text and icons on the toolbar. */
	public static int getControlColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour at half opacity. */
	public static int getInactiveColor(Context context, int active)
	{
		return Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
	}
}
