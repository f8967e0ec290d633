// Stand-in for the support library's android.support.v4.content.ContextCompat (not in r7):
// hands on to the framework's Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(intent);
		}
		else
		{
			context.startService(intent);
		}
	}
}
