/*
 * A flag that a caller sets so that a long task stops at its next check.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

public interface CancelSignal
{
	void cancel();

	boolean isCancelled();
}
