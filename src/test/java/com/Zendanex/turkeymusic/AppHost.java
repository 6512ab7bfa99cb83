package com.Zendanex.turkeymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host under Robolectric: binds the player service and runs the services the app starts,
 * the playlist manager on its own worker thread, as Android would.
 */
class AppHost<S extends Activity>
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	private final Class<S> screenClass;
	private final Class<? extends Service> managerClass;
	private ServiceController<? extends Service> manager;
	private final List<ActivityController<S>> screens = new ArrayList<>();
	private Thread stoppedWorker;
	private int startId;

	/** The host of one audio screen and its playlist manager. */
	AppHost(Class<S> screenClass, Class<? extends Service> managerClass)
	{
		this.screenClass = screenClass;
		this.managerClass = managerClass;
		// Each test has a new application: the broadcast manager of the last one goes with it.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// A host made earlier in the same test left its player as every binding's answer
		shadowOf(app).setComponentNameAndServiceForBindService(null, null);
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), player.onBind(null));
	}

	/** Opens the screen; close() leaves it, so it stops listening to the manager. */
	ActivityController<S> open(Intent intent)
	{
		ActivityController<S> screen = Robolectric.buildActivity(screenClass, intent).setup();
		screens.add(screen);
		return screen;
	}

	/** Opens the screen as a person does, from its entry in the launcher, and runs what it starts. */
	S openFromLauncher() throws InterruptedException
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screenClass));
		S screen = open(shadowOf(launcher).getNextStartedActivity()).get();
		runStartedServices();
		return screen;
	}

	/** Runs every started service, and those started meanwhile, to the end. */
	void runStartedServices() throws InterruptedException
	{
		finish();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
		{
			start(started);
			finish();
		}
	}

	/** Runs the started services up to the first with this action, which it only starts. */
	void runUntil(String action) throws InterruptedException
	{
		finish();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
		{
			start(started);
			if (action.equals(started.getAction()))
				return;
			finish();
		}
		throw new AssertionError(action + " was not started");
	}

	/** Hands one intent to its service; the manager's job runs on its worker meanwhile. */
	void start(Intent intent)
	{
		if (!managerClass.getName().equals(intent.getComponent().getClassName()))
		{
			player.onStartCommand(intent, 0, ++startId);
			return;
		}
		if (manager == null)
			manager = Robolectric.buildService(managerClass, intent).create();
		manager.withIntent(intent).startCommand(0, ++startId);
		// A manager that stopped itself (CANCEL) is destroyed: its queue is dropped, while the job
		// in progress runs to its end.
		if ((screenClass.getName() + ".PlaylistManager.action.CANCEL").equals(intent.getAction()))
		{
			stoppedWorker = worker().getThread();
			manager.destroy();
			manager = null;
		}
	}

	/** Waits until the manager's worker is idle, then delivers what it posted to the main thread. */
	void finish() throws InterruptedException
	{
		if (manager != null)
			shadowOf(worker()).idle();
		if (stoppedWorker != null)
			stoppedWorker.join(10000);
		stoppedWorker = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Leaves the screens, which would otherwise keep listening to the shared broadcast manager in
	 * later tests, drops what they started on the way out and destroys the manager.
	 */
	void close()
	{
		for (ActivityController<S> screen : screens)
			screen.close();
		for (Intent dropped = shadowOf(app).getNextStartedService(); dropped != null; )
			dropped = shadowOf(app).getNextStartedService();
		if (manager != null)
			manager.destroy();
		manager = null;
	}

	/** The source the media classes see for a bundled file, so that a test can give it tags. */
	static DataSource assetSource(Context context, String path) throws IOException
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = context.getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength());
		asset.close();
		return source;
	}

	private Looper worker()
	{
		return ReflectionHelpers.getField(manager.get(), "mServiceLooper");
	}
}
