package com.Zendanex.turkeymusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream from its server's Shoutcast status page, /7.html, which
 * Shoutcast v1 and v2 servers both serve (v2 for its first stream). The page URL is the stream URL
 * with its path and query replaced: "http://host:8000/;stream.mp3" reads
 * "http://host:8000/7.html". The page is one line,
 * {@code <html>...<body>current,status,peak,max,unique,bitrate,song title</body></html>}, and the
 * song title may itself hold commas.
 * <p>
 * Results reach the listener on the UI thread; a cancelled loader calls back nothing:
 * <ul>
 * <li>a status page: onFetched with its fields;</li>
 * <li>a page that is not a status page: onFetchFailed(streamUrl, {@link #NOT_HTML}) when it has no
 * {@code <body>} (e.g. audio or JSON), onFetchFailed(streamUrl, {@link #NOT_STATUS}) when it is an
 * HTML page whose body is not the seven fields; then onFetched(FetchResult.empty());</li>
 * <li>a bad URL, an unreachable server or an HTTP error: onFetched(FetchResult.empty()) only.</li>
 * </ul>
 */
public class ItemLoader extends MetadataTask<String, FetchResult>
{
	public interface FetchListener
	{
		void onFetched(FetchResult result);

		/** The server answered with a page that is not a status page; url is the stream URL. */
		void onFetchFailed(String url, int code);
	}

	/** The page has no {@code <body>}: not HTML at all. */
	public static final int NOT_HTML = -1;
	/** An HTML page whose body is not the seven status fields. */
	public static final int NOT_STATUS = -3;

	private static final int TIMEOUT_MS = 10000;
	// The page is a few hundred bytes; the cap stops a server that streams audio instead.
	private static final int MAX_BYTES = 16 * 1024;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

	private final FetchListener listener;
	private String url;
	private int failCode;

	public ItemLoader(FetchListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected FetchResult doInBackground(String... uris)
	{
		url = uris[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(url), "/7.html"));
		}
		catch (IOException | ClassCastException e)
		{
			// ClassCastException: a URL that is not http(s)
			return FetchResult.empty();
		}
		Matcher body = BODY.matcher(page);
		if (!body.find())
		{
			failCode = NOT_HTML;
			return FetchResult.empty();
		}
		FetchResult result = parse(body.group(1).trim());
		if (result == null)
		{
			failCode = NOT_STATUS;
			return FetchResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(FetchResult result)
	{
		if (failCode != 0)
		{
			listener.onFetchFailed(url, failCode);
		}
		listener.onFetched(result);
	}

	private static String fetch(URL page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast v1 sends the stream, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (bytes.size() < MAX_BYTES && (n = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, n);
			}
			String contentType = connection.getContentType();
			Matcher charset = CHARSET.matcher(contentType != null ? contentType : "");
			return bytes.toString(charset.find() ? charset.group(1) : "UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The seven fields "current,status,peak,max,unique,bitrate,title", or null if they are not. */
	private static FetchResult parse(String fields)
	{
		String[] f = fields.split(",", 7);
		if (f.length < 7)
		{
			return null;
		}
		try
		{
			FetchResult result = new FetchResult(unescape(f[6].trim()));
			result.currentListeners = Integer.parseInt(f[0].trim());
			result.streamStatus = Integer.parseInt(f[1].trim());
			result.peakListeners = Integer.parseInt(f[2].trim());
			result.maxListeners = Integer.parseInt(f[3].trim());
			result.uniqueListeners = Integer.parseInt(f[4].trim());
			result.bitrate = Integer.parseInt(f[5].trim());
			return result;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static String unescape(String html)
	{
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				   .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
