package com.Zendanex.turkeymusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the order they are played in and the repeat
 * and shuffle settings.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
	public enum LoadMode { AUTOMATIC }
	/** MANUAL is a previous/next request; COMPLETED is the end of a track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	/** The assets folder that holds the playlist's ASSET tracks. */
	public String folder;
	public String ownerClassName;
	public String description;
	public String author;
	public String artworkUri;
	public String category;
	public String version;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode = LoadMode.AUTOMATIC;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indices in playing order: 0, 1, 2… or a shuffled permutation. */
	private int[] order = new int[0];
	private int currentIndex = -1;

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	public boolean hasSameOrder(Playlist other)
	{
		return other != null && Arrays.equals(order, other.order);
	}

	/** Called before a service's index is merged into a new list; nothing needs locking. */
	public static void prepareMerge()
	{
	}

	/** Makes a new random playing order; the current track stays current. */
	public void shuffle()
	{
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			indices.add(i);
		Collections.shuffle(indices);
		for (int i = 0; i < order.length; i++)
			order[i] = indices.get(i);
	}

	private int[] playingOrder()
	{
		if (playbackOrder == PlaybackOrder.SHUFFLE)
			return order;
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++)
			sequential[i] = i;
		return sequential;
	}

	private int orderPosition(int[] playing)
	{
		for (int i = 0; i < playing.length; i++)
			if (playing[i] == currentIndex)
				return i;
		return -1;
	}

	/**
	 * Moves to the next track in playing order. At the end of a track ONE_TRACK repeats it, and
	 * past the last track only ALL_TRACKS starts again: otherwise there is no current track (-1).
	 * A manual next always wraps around.
	 */
	public void next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;

		int[] playing = playingOrder();
		int position = orderPosition(playing) + 1;
		if (position >= playing.length)
		{
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
			{
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = playing[position];
	}

	/** Moves to the previous track in playing order, wrapping to the last. */
	public void previous()
	{
		if (items.isEmpty())
			return;

		int[] playing = playingOrder();
		int position = orderPosition(playing) - 1;
		if (position < 0)
			position = playing.length - 1;
		currentIndex = playing[position];
	}

	private void add(AudioItem item)
	{
		items.add(item);
		order = Arrays.copyOf(order, items.size());
		order[items.size() - 1] = items.size() - 1;
	}

	/**
	 * True when a track type of the screen is a feed, so the playlist is built by its manager and
	 * can be refreshed.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		for (String type : context.getResources().getStringArray(typesRes))
			if (AudioItem.Type.valueOf(type) == AudioItem.Type.PODCAST)
				return true;
		return false;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. The screens use it as a builder;
	 * the playlist managers run expand() on their worker thread, where a feed entry is fetched
	 * and becomes one track per episode. cancel() may be called from another thread meanwhile.
	 */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The playlist id, "Audio5692xx/playlist_…"; its first segment is the assets folder. */
		public String path;
		public String title;
		public String ownerClassName;
		public String description;
		public String author;
		public String artworkUri;
		public String category;
		public String version;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descs, int types)
		{
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descs), res.getStringArray(types));
		}

		/** Blocks while feeds are fetched. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types)
		{
			if (state == State.CANCELLED)
				return this;
			state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++)
			{
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type != AudioItem.Type.PODCAST)
				{
					items.add(new AudioItem(type, files[i], titles[i], descs[i]));
					continue;
				}
				try
				{
					items.addAll(readFeed(files[i]));
				}
				catch (IOException | XmlPullParserException e)
				{
					e.printStackTrace();
					if (state == State.RUNNING)
						state = State.FAILED;
				}
				catch (RuntimeException e)
				{
					// cancel() disconnecting mid-request can make the JDK's connection throw this
					if (state != State.CANCELLED)
						throw e;
				}
			}
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		/** Reads an RSS feed: each item with an enclosure becomes a URL track. */
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					if (event == XmlPullParser.START_TAG)
					{
						String name = parser.getName();
						if ("item".equals(name))
							episode = new AudioItem(AudioItem.Type.URL, null, "", "");
						else if (episode != null && "title".equals(name))
							episode.title = parser.nextText().trim();
						else if (episode != null && "description".equals(name))
							episode.description = parser.nextText().trim();
						else if (episode != null && "enclosure".equals(name))
							episode.uri = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
					{
						if (episode.uri != null)
							episodes.add(episode);
						episode = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return episodes;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build()
		{
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.title = title;
			playlist.folder = (path != null && path.indexOf('/') > 0) ? path.substring(0, path.indexOf('/')) : null;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.artworkUri = artworkUri;
			playlist.category = category;
			playlist.version = version;
			playlist.loadMode = loadMode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items)
				playlist.add(item);
			if (playbackOrder == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public void cancel()
		{
			state = State.CANCELLED;
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's files with the time it was
	 * saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when no such file was saved. */
		public void load(Context context, String file) throws IOException
		{
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(file);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				if (state == LoaderState.RUNNING)
					state = LoaderState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + file, e);
			}
			finally
			{
				in.close();
			}
		}

		public void save(Context context, String file) throws IOException
		{
			state = LoaderState.RUNNING;
			OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
			try
			{
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			finally
			{
				out.close();
			}
		}

		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("artworkUri", playlist.artworkUri);
			json.put("category", playlist.category);
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("order", new JSONArray(Arrays.toString(playlist.order)));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("type", item.type.name());
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.artworkUri = json.optString("artworkUri", null);
			playlist.category = json.optString("category", null);
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject entry = items.getJSONObject(i);
				playlist.add(new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
						entry.getString("uri"), entry.optString("title"), entry.optString("description")));
			}
			JSONArray order = json.getJSONArray("order");
			if (order.length() == playlist.order.length)
				for (int i = 0; i < order.length(); i++)
					playlist.order[i] = order.getInt(i);
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}
