package com.rennonor.sholawatnabi.lengkapoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for notifications and pending intents, unique while the app runs.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
