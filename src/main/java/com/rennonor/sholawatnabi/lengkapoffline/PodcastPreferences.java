package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings, in the app's default preferences.
 */
public class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
