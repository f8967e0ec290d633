package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start on its host: launches each launcher activity and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// started before and stopped after the launches; nothing is asserted, each launcher
		// activity's description is only printed
		AppHost.start();
		for (Class<? extends Activity> screen : AppHost.launcherActivities())
			System.out.println(AppHost.describe(AppHost.launch(screen)));
		AppHost.stop();
	}
}
