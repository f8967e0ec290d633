/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.widget.Toast;

final class Audio622105ShowTrackInfoError implements Runnable
{
	final Audio622105 owner;
	
	Audio622105ShowTrackInfoError(Audio622105 inOwner)
	{
		owner = inOwner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
