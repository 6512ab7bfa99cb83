package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's context menu: dialog 3 while the tags or the stream status are fetched,
 * then dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String N = System.getProperty("line.separator");

	private HttpServer server;
	private volatile String page;
	private final AtomicInteger pageHits = new AtomicInteger();
	private final PausedExecutorService background = new PausedExecutorService();
	private AppHost<Audio569208> host;
	private LocalFeedServer feed;
	private Audio569208 screen;
	/** The screen whose rows and dialogs the helpers use */
	private Activity shown;
	private RecyclerView rows;
	private String base;

	@Before
	public void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageHits.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(background);

		// The host binds the player service and runs the playlist manager; the stand-in serves the feed
		host = new AppHost<>(Audio569208.class, Audio569208_PlaylistManager.class);
		feed = LocalFeedServer.start();
		screen = host.open(new Intent()).get();
		shown = screen;
		host.runStartedServices();
		rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The arrays name 127.0.0.1:8349 for the URL track and the live stream; this run's server
		// has a free port, so those two rows are pointed at it
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		item(2).uri = base + "/track/tone_c.wav";
		item(3).uri = base + "/stream";
	}

	private AudioItem item(int row)
	{
		return (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(row);
	}

	@After
	public void stop()
	{
		host.close();
		feed.stop();
		server.stop(0);
		background.shutdownNow();
	}

	/** Long-presses the row and picks "Track info" in its context menu; dialog 3 shows. */
	private void pickTrackInfo(int row)
	{
		rows.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = shadowOf(menu).getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (shown.getString(R.string.audio_context_menu_track_info).equals(entries.getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the fetch, then the main looper; gives the fields dialog 2 shows ("" for a hidden one). */
	private String shownInfo()
	{
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text})
		{
			TextView field = (TextView) info.findViewById(id);
			shown.append(shown.length() > 0 ? "|" : "")
					.append(field.getVisibility() == View.VISIBLE ? field.getText() : "");
		}
		// Android prepares a managed dialog on every showDialog; Robolectric's shadow only when it
		// creates one, so the run drops dialog 2 once it is read
		this.shown.removeDialog(2);
		return shown.toString();
	}

	@Test
	public void infoShowsTagsOfAssetAndUrlTracksAndTheStatusOfALiveStream() throws Exception
	{
		// The retriever sees an asset as a file descriptor and offset; the run keys it by the offset
		DataSource toneA = AppHost.assetSource(screen, "Audio569208/tone_a.wav");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tarkan");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Karma");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		DataSource toneC = DataSource.toDataSource(base + "/track/tone_c.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(toneC, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sezen Aksu");
		page = "<html><body>12,1,40,100,9,128,Tarkan - Kuzu Kuzu</body></html>";

		pickTrackInfo(0);
		assertEquals("Tone A|Tarkan|Karma|2001||A bundled tone of 440 Hz", shownInfo());
		pickTrackInfo(2);
		assertEquals("Tone C|Sezen Aksu||||A tone of 523 Hz from the local server", shownInfo());
		pickTrackInfo(3);
		assertEquals("Local Radio" + N + N + "Tarkan - Kuzu Kuzu||||The stream is online" + N
				+ "Listeners: 12 (9 unique)" + N + "Peak listeners: 40" + N + "Maximum listeners: 100" + N
				+ "Bitrate: 128 kbps|A live stream from the local server", shownInfo());
	}

	@Test
	public void failuresShowTitleAndDescriptionOnly()
	{
		// An asset that can't be opened
		item(1).uri = "missing.wav";
		pickTrackInfo(1);
		assertEquals("Tone E|||||A bundled tone of 659 Hz", shownInfo());

		// A page that isn't a status page: the screen remembers the stream and fetches it no more
		page = "<html><body><h1>Welcome to our radio</h1></body></html>";
		pickTrackInfo(3);
		assertEquals("Local Radio|||||A live stream from the local server", shownInfo());
		assertEquals(base + "/stream", screen.lastBadUrl);
		pickTrackInfo(3);
		assertEquals("Local Radio|||||A live stream from the local server", shownInfo());
		assertEquals(1, pageHits.get());
	}

	/**
	 * Each screen turned while a bundled tone's tags are read shows the progress dialog again
	 * before its playlist has loaded, then the tone's info.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void turningTheScreenWhileATonesInfoIsReadShowsTheInfo() throws Exception
	{
		Class<?>[][] screens = {
			{ Audio569208.class, Audio569208_PlaylistManager.class }, { Audio569210.class, Audio569210_PlaylistManager.class },
			{ Audio569212.class, Audio569212_PlaylistManager.class }, { Audio569213.class, Audio569213_PlaylistManager.class },
			{ Audio569214.class, Audio569214_PlaylistManager.class }, { Audio569215.class, Audio569215_PlaylistManager.class },
			{ Audio569216.class, Audio569216_PlaylistManager.class }, { Audio569218.class, Audio569218_PlaylistManager.class },
		};
		for (Class<?>[] pair : screens)
		{
			Class<Activity> screenClass = (Class<Activity>) pair[0];
			AppHost<Activity> turned = new AppHost<>(screenClass, (Class<? extends Service>) pair[1]);
			ActivityController<Activity> controller =
					Robolectric.buildActivity(screenClass, new Intent(turned.app, screenClass)).setup();
			turned.runStartedServices();
			shown = controller.get();
			rows = (RecyclerView) shown.findViewById(R.id.recycler);
			String title = item(0).title;
			pickTrackInfo(0);

			// Turned before the tags are read. Android shows the saved progress dialog again, which
			// Robolectric's dialog shadow leaves out, so the run shows it as Android would.
			controller.recreate();
			shown = controller.get();
			shown.showDialog(3);
			turned.runStartedServices();
			assertTrue(screenClass.getSimpleName(), shownInfo().startsWith(title + "|"));
			controller.pause().stop().destroy();
			turned.close();
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch()
	{
		page = "<html><body>12,1,40,100,9,128,Tarkan - Kuzu Kuzu</body></html>";
		pickTrackInfo(3);
		MetadataTask task = screen.pendingTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(task.isCancelled());
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(screen.showingTrackInfo);
		assertEquals(0, pageHits.get());
	}
}
