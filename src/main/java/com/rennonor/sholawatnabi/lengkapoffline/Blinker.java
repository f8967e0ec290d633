package com.rennonor.sholawatnabi.lengkapoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second, on the main thread, between start and stop.
 */
public class Blinker
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	public Blinker(final Runnable task)
	{
		blink = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	public void start()
	{
		stop();
		handler.post(blink);
	}

	public void stop()
	{
		handler.removeCallbacks(blink);
	}
}
