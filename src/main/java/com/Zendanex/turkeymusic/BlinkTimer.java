package com.Zendanex.turkeymusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
