/*
 * Formats milliseconds as minutes:seconds, with negatives shown as 0:00, so 125000 gives "2:05".
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import java.util.Locale;

public class TimeUtils
{
	// milliseconds as "m:ss"
	public static String formatTime(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
