/*
 * Reads colours and resource ids from a context's theme, and builds a copy of that theme with a
 * toolbar style laid over it, whose primary and secondary text colours give the toolbar text and
 * icon colours. Attributes that do not resolve give 0, or the caller's default.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Colours and styles read from the app's theme.
 */
public class ThemeUtils
{
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
	}

	public static Resources.Theme getToolbarTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// With force true, the style overrides attributes the copied context theme already sets,
		// and attributes the style leaves out keep the context's values.
		theme.applyStyle(themeId, true);
		return theme;
	}

	// the colour of the toolbar's text
	public static int getForegroundColor(Resources.Theme theme)
	{
		return themeColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	// the colour of the toolbar's inactive icons
	public static int getTintColor(Resources.Theme theme, int defaultColor)
	{
		return themeColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int themeColor(Resources.Theme theme, int attr, int defaultColor)
	{
		android.content.res.TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
