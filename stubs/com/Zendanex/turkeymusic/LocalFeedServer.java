package com.Zendanex.turkeymusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the podcast host and the audio server of the screen's 127.0.0.1 tracks, which are
 * not rebuilt: on 127.0.0.1:8349 it serves /feed.xml (an RSS feed of two episodes),
 * /track/NAME.wav (a one-second tone) and /stream (the same tone, for the live stream).
 */
public final class LocalFeedServer
{
	public static final int PORT = 8349;

	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\"><channel><title>Local Podcast</title>\n"
			+ "<item><title>Episode 1: Tone G</title><description>A tone of 392 Hz</description>"
			+ "<enclosure url=\"http://127.0.0.1:8349/track/tone_g.wav\" type=\"audio/wav\"/></item>\n"
			+ "<item><title>Episode 2: Tone B</title><description>A tone of 494 Hz</description>"
			+ "<enclosure url=\"http://127.0.0.1:8349/track/tone_b.wav\" type=\"audio/wav\"/></item>\n"
			+ "</channel></rss>\n";

	private final HttpServer server;

	private LocalFeedServer(HttpServer server)
	{
		this.server = server;
	}

	public static LocalFeedServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml", FEED.getBytes("UTF-8")));
		server.createContext("/track/", exchange -> send(exchange, "audio/wav",
				tone(exchange.getRequestURI().getPath())));
		server.createContext("/stream", exchange -> send(exchange, "audio/wav", tone("a")));
		server.start();
		return new LocalFeedServer(server);
	}

	public void stop()
	{
		server.stop(0);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One second of 8 kHz 8-bit mono PCM; the letter before ".wav" names the note (default A). */
	static byte[] tone(String path)
	{
		String name = path.endsWith(".wav") ? path.substring(0, path.length() - 4) : path;
		int note = "cdefgab".indexOf(name.charAt(name.length() - 1));
		double hz = (note < 0) ? 440 : new double[] { 523, 587, 659, 698, 392, 440, 494 }[note];
		int rate = 8000;
		byte[] wav = new byte[44 + rate];
		int[] header = { 0x46464952, 36 + rate, 0x45564157, 0x20746d66, 16, 0x00010001, rate, rate, 0x00080001,
				0x61746164, rate };
		for (int i = 0; i < header.length; i++)
			for (int b = 0; b < 4; b++)
				wav[i * 4 + b] = (byte) (header[i] >> (8 * b));
		for (int i = 0; i < rate; i++)
			wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate));
		return wav;
	}
}
