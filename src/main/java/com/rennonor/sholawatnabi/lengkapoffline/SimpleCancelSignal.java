/*
 * A one-way flag: once cancelled it stays cancelled. Being volatile, it lets a worker thread
 * polling isCancelled see a cancel made on another thread.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

public class SimpleCancelSignal implements CancelSignal
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
