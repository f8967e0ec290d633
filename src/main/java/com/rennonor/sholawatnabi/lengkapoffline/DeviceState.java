/*
 * Answers two device checks: whether external storage is mounted and whether a network is
 * connected.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.os.Environment;

public class DeviceState
{
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable()
	{
		return ConnectivityChecker.isConnected();
	}
}
