/*
 * Tests two background loaders against local sources. A JDK HttpServer on a free loopback port
 * serves whatever HTML the current test puts in page, and an ItemLoader pointed at a stream URL on
 * that server records its listener callbacks, in order, into calls. TrackInfoLoader is fed through
 * Robolectric's shadow metadata retriever, with one URL that has tags and one that throws. Each
 * task is driven synchronously: the test waits on its result and then idles the main looper, so
 * the UI-thread callback has run before anything is asserted.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ItemLoaderTest
{
	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads it while the test thread sets it before
	 * each load.
	 */
	private volatile String page;
	private String streamUrl;
	/**
	 * Holds FetchResult objects from onFetched and "url code" strings from onFetchFailed, so a
	 * test can assert both the kind and the order of the callbacks.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; streamUrl is built from the chosen port after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// Only /7.html is served, so the status fields the first test reads can only reach the
		// loader through that path on the stream's host.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Runs the task's background part, then its UI-thread callback. */
	private static void run(AsyncTask<?, ?, ?> task) throws Exception
	{
		// get blocks for up to 10 seconds until the background work finishes, and throws
		// TimeoutException otherwise; the UI-thread callback is posted to the main looper, so
		// idle() must follow before the listener has been called.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void load() throws Exception
	{
		calls.clear();
		run(new ItemLoader(new ItemLoader.FetchListener()
		{
			@Override
			public void onFetched(FetchResult r)
			{
				calls.add(r);
			}

			@Override
			public void onFetchFailed(String url, int code)
			{
				calls.add(url + " " + code);
			}
		}).execute(streamUrl));
	}

	@Test
	public void statusPageGivesItsFields() throws Exception
	{
		// Six comma-separated numbers come before the title; the title keeps its own comma, and
		// &amp; is decoded to &, as the asserts show.
		page = "<html><head></head><body>12,1,40,100,9,128,Band, The &amp; Co - Song</body></html>";
		load();
		assertEquals(1, calls.size());
		FetchResult r = (FetchResult) calls.get(0);
		assertEquals("Band, The & Co - Song", r.getSongTitle());
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(r.currentListeners,
				r.streamStatus, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
	}

	@Test
	public void otherPagesReportTheStreamUrlThenEmpty() throws Exception
	{
		page = "<html><body><h1>Welcome to our radio</h1></body></html>";
		load();
		// A failure code for the stream URL arrives first, then onFetched still gets an empty
		// result; the list comparison works because empty() returns one shared instance, as the
		// last test shows with assertSame.
		assertEquals(Arrays.asList(streamUrl + " -3", FetchResult.empty()), calls);

		page = "{\"icestats\":{}}";
		load();
		assertEquals(Arrays.asList(streamUrl + " -1", FetchResult.empty()), calls);
	}

	@Test
	public void unreachableServerGivesEmptyOnly() throws Exception
	{
		// Stopping the server makes the connection fail; unlike the page cases above, only the
		// empty result arrives and onFetchFailed is not called.
		server.stop(0);
		load();
		assertEquals(1, calls.size());
		assertSame(FetchResult.empty(), calls.get(0));
	}

	@Test
	public void urlTagsReachTheListener() throws Exception
	{
		String good = "http://127.0.0.1/good.mp3", bad = "http://127.0.0.1/bad.mp3";
		// The DataSource must be built from the same URL string and an empty header map, so the
		// shadow can match the retriever's source and return this metadata.
		DataSource source = DataSource.toDataSource(good, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Karma");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		final List<TrackInfo> got = new ArrayList<>();
		// The method reference serves as the listener, so the list records every delivered result,
		// null included.
		TrackInfoListener listener = got::add;

		run(new TrackInfoLoader(listener).execute(good));
		run(new TrackInfoLoader(listener).execute(bad));

		assertEquals(2, got.size());
		assertEquals("Tarkan|Karma|2001", got.get(0).artist + "|" + got.get(0).album + "|" + got.get(0).year);
		// The exception for the bad URL still yields one callback, carrying null, which keeps the
		// count at 2.
		assertNull(got.get(1));
	}
}
