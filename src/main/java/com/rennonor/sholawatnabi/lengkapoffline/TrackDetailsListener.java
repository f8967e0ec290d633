package com.rennonor.sholawatnabi.lengkapoffline;

public interface TrackDetailsListener
{
	// trackDetails is null when the file's tags cannot be read
	void onTrackDetailsLoaded(TrackDetails trackDetails);
}
