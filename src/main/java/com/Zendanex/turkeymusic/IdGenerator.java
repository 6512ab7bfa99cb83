/*
 * Hands out increasing ints from one shared atomic counter, distinct across threads; the first
 * call returns 1001.
 */
package com.Zendanex.turkeymusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
