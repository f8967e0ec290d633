package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;

/**
 * Where the app comes from, for the text it shares: the id is its name's resource.
 */
public class AppSource
{
	public static int getId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int id)
	{
		return id != 0 ? context.getString(id) : context.getPackageName();
	}
}
