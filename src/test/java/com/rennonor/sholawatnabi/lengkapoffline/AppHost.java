package com.rennonor.sholawatnabi.lengkapoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of an Android device, for the start and the tests: Robolectric only records
 * startService and bindService, so the host runs each started service on the app's real
 * service and connects each binding to the real service's onBind. It tells Robolectric's
 * MediaPlayer the bundled files' durations and runs AsyncTasks as they are executed.
 */
public final class AppHost
{
	/**
	 * One instance per service class, shared by every start and binding until stop.
	 */
	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	// the bindings the app holds, each with the handler that connects it
	static final Map<ServiceConnection, Handler> bound = new HashMap<ServiceConnection, Handler>();

	// connects bindService to the real service, as the system does
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class HostContext extends ShadowContextImpl
	{
		@Override
		@Implementation
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags)
		{
			Handler connecting = new Handler(Looper.getMainLooper());
			// Posted to the main looper so the connection arrives later, as on a device. Each
			// binding has its own handler, so unbinding clears only that binding's pending
			// connect.
			connecting.post(() -> connection.onServiceConnected(intent.getComponent(), service(intent.getComponent()).onBind(intent)));
			bound.put(connection, connecting);
			return true;
		}

		// a binding let go of before it connects never connects
		@Override
		@Implementation
		protected void unbindService(ServiceConnection connection)
		{
			Handler connecting = bound.remove(connection);
			if (connecting != null)
				connecting.removeCallbacksAndMessages(null);
		}
	}

	public static void start() throws IOException
	{
		// AsyncTasks run on the thread that executes them, before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// The player and addMediaInfo make the same key from an asset's descriptor, so a bundled
		// file finds its duration; the offset tells assets apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list(""))
		{
			if (!name.endsWith(".wav"))
				continue;
			AssetFileDescriptor afd = app.getAssets().openFd(name);
			byte[] header = new byte[44];
			try (InputStream in = afd.createInputStream())
			{
				in.read(header);
			}
			// The WAV header's byte rate, little-endian at bytes 28–31. The data after the 44-byte
			// header gives the length in ms: 88244 bytes at 44100 bytes/s gives 2000 ms. The
			// length is a long, so the product does not overflow.
			int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new ShadowMediaPlayer.MediaInfo((int) ((afd.getLength() - 44) * 1000 / byteRate), 0));
		}
	}

	static Service service(ComponentName component)
	{
		Service service = running.get(component.getClassName());
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			running.put(component.getClassName(), service);
		}
		return service;
	}

	// runs what is due on the main thread and every started service, until all is done
	public static void settle()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Capped at 200 rounds, so services that keep starting services cannot loop forever.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			try
			{
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// An IntentService gets a fresh instance per intent; other services keep their
				// state between commands.
				if (IntentService.class.isAssignableFrom(type))
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
				else
					service(intent.getComponent()).onStartCommand(intent, 0, i);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static <T extends Activity> T launch(Class<T> type)
	{
		ActivityController<T> screen = Robolectric.buildActivity(type).setup();
		screens.add(screen);
		settle();
		return screen.get();
	}

	// closes the screens and ends the services, as the system does when the app ends
	public static void stop()
	{
		// Clearing the maps lets the next run start with no screens, services or bindings.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		for (Service service : running.values())
			service.onDestroy();
		screens.clear();
		running.clear();
		bound.clear();
	}

	public static List<Class<? extends Activity>> launcherActivities() throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		List<Class<? extends Activity>> activities = new ArrayList<Class<? extends Activity>>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
			activities.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
		return activities;
	}

	// what a screen shows: its title, then each shown text, button and seek bar
	public static String describe(Activity activity)
	{
		StringBuilder text = new StringBuilder(activity.getTitle()).append('\n');
		describe(activity.findViewById(android.R.id.content), text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A view without an id gets an empty name, since NO_ID has no entry name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof ImageButton)
			text.append("  [").append(name).append("]\n");
		else if (view instanceof TextView)
			text.append("  ").append(name).append(": ").append(((TextView) view).getText()).append('\n');
		else if (view instanceof SeekBar)
			text.append("  ").append(name).append(": ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}
}
