/*
 * Tests the playlist manager behind Audio569208: loading a saved list, expanding the feed when no
 * fresh list exists, saving, refreshing, cancelling and fetch errors. A JDK HttpServer on the
 * fixed feed port serves LocalFeedServer.FEED, counts requests, signals each on a semaphore, and
 * can hold its reply on a latch so a test can act while an expansion is in flight. The manager's
 * local broadcasts are collected, and received() turns them into action names with any status,
 * which is how each test checks the order of events. AppHost opens screens and runs started
 * services, and age() rewrites the saved file's timestamp to simulate the passing of time.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio569208's playlist manager run from the screen. The host part is AppHost; the feed is served
 * on 127.0.0.1:8349, not on port 0, since the screen's arrays name that URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix shared by the manager's actions (action.EXPAND, action.LOAD, action.CANCEL) and its
	 * broadcasts (broadcast.*).
	 */
	private static final String PM = "com.Zendanex.turkeymusic.Audio569208.PlaylistManager.";
	private static final String STATUS = "com.Zendanex.turkeymusic.PlaylistManager.extra.STATUS";
	private static final String FILE = "Audio569208_playlist.json";
	private static final long HOUR = 3600000;
	/**
	 * Expected row titles in adapter order: four bundled entries, then the feed's two episodes.
	 */
	private static final String ROWS = "Tone A|Tone E|Tone C|Local Radio|Episode 1: Tone G|Episode 2: Tone B";

	private AppHost<Audio569208> host;
	private HttpServer server;
	/**
	 * Handler threads from the cached pool update these while the test thread reads them, so
	 * thread-safe types are used.
	 */
	private final AtomicInteger feedRequests = new AtomicInteger();
	private final Semaphore feedRequested = new Semaphore(0);
	/**
	 * volatile so handler threads see the value the test thread set.
	 */
	private volatile int feedCode = 200;
	/** When set, the feed answers only once it is counted down. */
	private volatile CountDownLatch feedGate;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalFeedServer.PORT), 0);
		// A pooled executor keeps a request held on feedGate from blocking the server's other
		// exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/feed.xml", exchange -> {
			feedRequests.incrementAndGet();
			// The permit is released before the gate is awaited, so a test's tryAcquire returns
			// once the request has arrived, even while its reply is held.
			feedRequested.release();
			try
			{
				if (feedGate != null)
					feedGate.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; the reply is still sent after an interrupt or after
				// the 10-second wait runs out.
				Thread.currentThread().interrupt();
			}
			byte[] body = LocalFeedServer.FEED.getBytes("UTF-8");
			// feedCode lets a test send the same body with an error status such as 404.
			exchange.sendResponseHeaders(feedCode, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PM + "broadcast." + action);
		// The category is listed so the filter matches broadcasts that carry DEFAULT, as in the
		// action list above.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		if (feedGate != null)
			feedGate.countDown();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		host.close();
		server.stop(0);
	}

	@Test
	public void openingWithNoSavedListExpandsTheFeedAndSavesTheList() throws Exception
	{
		Audio569208 screen = open().get();
		host.runStartedServices();

		// With no saved file, the manager reports NOT_FOUND, fetches the feed once, then saves.
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
		assertEquals(1, feedRequests.get());
		assertEquals(ROWS, rowTitles(screen));
		AudioItem episode = (AudioItem) ((AudioListAdapter) rows(screen).getAdapter()).getItem(4);
		assertEquals("http://127.0.0.1:8349/track/tone_g.wav", episode.uri);
		assertEquals("A tone of 392 Hz", episode.description);
		// The list is written to the app's files directory under FILE, and the stored status is
		// SAVED.
		assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Audio569208_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void aFreshSavedListLoadsWithoutFetchingAndAStaleOneIsFetchedAgain() throws Exception
	{
		// The first open creates and saves the list; close() also runs the save the screen asks
		// for when it is left.
		close(open());
		broadcasts.clear();

		ActivityController<Audio569208> fresh = open();
		host.runStartedServices();
		// A fresh file loads without a feed request, so the count stays at 1; the load is still
		// followed by a save.
		assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", received());
		assertEquals(1, feedRequests.get());
		assertEquals(ROWS, rowTitles(fresh.get()));
		close(fresh);

		// Backdating the save by 25 hours makes it stale, so the next open reports STALE and
		// fetches the feed again.
		age(25 * HOUR);
		broadcasts.clear();
		Audio569208 stale = open().get();
		host.runStartedServices();
		assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
		assertEquals(2, feedRequests.get());
		assertEquals(ROWS, rowTitles(stale));
	}

	@Test
	public void refreshFromTheMenuShowsTheSpinnerWhileTheFeedIsFetchedAgain() throws Exception
	{
		Audio569208 screen = open().get();
		host.runStartedServices();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item has no action view when idle; during expansion the spinner is set as
		// its action view and is removed afterwards.
		assertNull(refresh.getActionView());
		broadcasts.clear();

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		host.runStartedServices();

		assertNull(refresh.getActionView());
		// A refresh goes straight to expansion, so no LOADED or NOT_LOADED broadcast comes first.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
		assertEquals(2, feedRequests.get());
		assertEquals(ROWS, rowTitles(screen));
	}

	@Test
	public void anExpansionEndingAfterTheScreenStoppedReachesThePlayer() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<Audio569208> screen = open();
		host.runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, host.player.getPlaybackState());

		// The user refreshes, then leaves the screen while the feed is fetched.
		feedGate = new CountDownLatch(1);
		// drainPermits drops permits left by earlier requests, so tryAcquire waits for this
		// refresh's request.
		feedRequested.drainPermits();
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		host.runUntil(PM + "action.EXPAND");
		assertTrue(feedRequested.tryAcquire(10, TimeUnit.SECONDS));
		// The screen is paused and stopped while the reply is held, so the expansion finishes with
		// no screen in the foreground.
		screen.pause().stop();
		feedGate.countDown();
		host.runStartedServices();

		// The player has the expanded list, still on the track it plays.
		Playlist playing = host.player.getPlaylist();
		assertEquals(6, playing.size());
		assertEquals(0, playing.getCurrentIndex());
	}

	@Test
	public void cancelStopsAnExpansionInProgress() throws Exception
	{
		// The gate is set before the screen opens, so the first expansion blocks on the feed.
		feedGate = new CountDownLatch(1);
		Audio569208 screen = open().get();
		host.runUntil(PM + "action.EXPAND");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());

		assertTrue(feedRequested.tryAcquire(10, TimeUnit.SECONDS));
		// CANCEL is delivered while the fetch is held; only then is the gate opened so the handler
		// can finish.
		host.start(new Intent(PM + "action.CANCEL", null, host.app, Audio569208_PlaylistManager.class));
		feedGate.countDown();
		host.finish();

		// After the cancel, the spinner is gone, no adapter is set, no file is saved and
		// CANCELLED_EXPANDING is the stored status.
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:CANCELLED_EXPANDING", received());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio569208_PlaylistManager.readStatus(host.app));
		assertNull(refresh.getActionView());
		assertNull(rows(screen).getAdapter());
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsTheExpansionWithAnError() throws Exception
	{
		// A 404 with the usual body still counts as a failed fetch, ending in ERROR_EXPANDING with
		// no list saved.
		feedCode = 404;
		Audio569208 screen = open().get();
		host.runUntil(PM + "action.EXPAND");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());

		host.runStartedServices();

		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:ERROR_EXPANDING", received());
		assertNull(refresh.getActionView());
		assertNull(rows(screen).getAdapter());
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void aFeedItemBecomesATrackOnlyWithAnEnclosure() throws Exception
	{
		// Three items: one with an enclosure and whitespace around its title and description, one
		// with no enclosure, and one whose enclosure comes before its title and which has no
		// description.
		String feed = "<rss><channel><title>Channel</title><description>About</description>"
				+ "<item><title> One </title><description>\n First \n</description>"
				+ "<enclosure url=\"http://127.0.0.1/one.mp3\"/></item>"
				+ "<item><title>No audio</title><description>Text only</description></item>"
				+ "<item><enclosure url=\"http://127.0.0.1/two.mp3\"/><title>Two</title></item>"
				+ "</channel></rss>";
		server.createContext("/parse.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		// expand takes parallel arrays indexed alike; the ASSET entry stays one track, while the
		// PODCAST entry's feed is fetched and replaced by its items.
		Playlist list = new Playlist.PlaylistExpander("Audio569208/p", "P").expand(
				new String[] { "tone_a.wav", "http://127.0.0.1:8349/parse.xml" }, new String[] { "Tone A", "Feed" },
				new String[] { "a", "f" }, new String[] { "ASSET", "PODCAST" }).build();

		assertEquals(3, list.size());
		assertEquals("Tone A", list.getItem(0).title);
		// Title and description are trimmed, the item without an enclosure is dropped, and a
		// missing description becomes the empty string.
		assertEquals("One|First|http://127.0.0.1/one.mp3",
				list.getItem(1).title + "|" + list.getItem(1).description + "|" + list.getItem(1).uri);
		assertEquals("Two||http://127.0.0.1/two.mp3",
				list.getItem(2).title + "|" + list.getItem(2).description + "|" + list.getItem(2).uri);
		// folder is the part of "Audio569208/p" before the slash.
		assertEquals("Audio569208", list.folder);
	}

	@Test
	public void aSavedListLoadsWhenNoOlderThanTheMaxAge() throws Exception
	{
		// Saves an empty playlist once; age() then rewrites its timestamp for each case.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio569208/p", "P").build()).save(host.app, FILE);
		// Each row pairs an age with the max age passed as the extra.
		long[][] cases = {
			{ 23 * HOUR, Audio569208_PlaylistManager.PlaylistPrefsAccess.DAY }, // fresh
			{ 25 * HOUR, 0 },                                                   // 0 takes any age
			{ -HOUR, Audio569208_PlaylistManager.PlaylistPrefsAccess.DAY },    // saved in the future: stale
		};
		for (long[] c : cases)
		{
			age(c[0]);
			host.start(new Intent(PM + "action.LOAD", null, host.app, Audio569208_PlaylistManager.class)
					.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.FILENAME", FILE)
					.putExtra("com.Zendanex.turkeymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", c[1]));
			host.finish();
		}
		assertEquals("PLAYLIST_LOADED PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE", received());
	}

	private ActivityController<Audio569208> open()
	{
		return host.open(null);
	}

	/** Leaves the screen as the user does, and runs the save it asks for. */
	private void close(ActivityController<Audio569208> screen) throws InterruptedException
	{
		host.runStartedServices();
		screen.close();
		host.runStartedServices();
	}

	private void age(long millis) throws Exception
	{
		File file = new File(host.app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The timestamp becomes now minus millis, so a negative argument places the save in the
		// future.
		json.put("timestamp", System.currentTimeMillis() - millis);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	/** The manager's broadcasts so far, with the status of those that carry one. */
	private String received()
	{
		StringBuilder text = new StringBuilder();
		for (Intent intent : broadcasts)
		{
			// Removing PM + "broadcast." leaves names such as PLAYLIST_LOADED, joined by single
			// spaces.
			text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring((PM + "broadcast.").length()));
			if (intent.hasExtra(STATUS))
				text.append(':').append(intent.getStringExtra(STATUS));
		}
		return text.toString();
	}

	private static RecyclerView rows(Audio569208 screen)
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static String rowTitles(Audio569208 screen)
	{
		AudioListAdapter adapter = (AudioListAdapter) rows(screen).getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.append(i > 0 ? "|" : "").append(((AudioItem) adapter.getItem(i)).title);
		return titles.toString();
	}
}
