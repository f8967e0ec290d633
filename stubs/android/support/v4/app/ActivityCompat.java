// Stand-in for the support library's android.support.v4.app.ActivityCompat (r7's lacks these
// members): hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		// Calls the framework method even below API 23, unlike the library.
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
