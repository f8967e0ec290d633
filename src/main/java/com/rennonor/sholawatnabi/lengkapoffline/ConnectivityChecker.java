/*
 * Reports whether the device has a connected active network, and needs no Context argument for it.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker
{
	// asks the system's ConnectivityManager through the running application
	public static boolean isConnected()
	{
		try
		{
			// The current application, found by reflection, stands in for a passed Context. If the
			// lookup fails, the device is reported as offline.
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return (info != null) && info.isConnected();
		}
		catch (ReflectiveOperationException e)
		{
			return false;
		}
	}
}
