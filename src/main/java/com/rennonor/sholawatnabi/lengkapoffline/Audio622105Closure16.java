package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622105Closure16 implements TrackResolver.TrackCallback
{
	final Audio622105 owner;
	final AudioItem item;
	
	Audio622105Closure16(Audio622105 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void onTrackResolved(TrackInfo trackInfo)
	{
		Audio622105.access$3300(owner, item, trackInfo);
	}

	@Override
	public final void onTrackFailed(String trackUrl, int statusMessageCode)
	{
		if (statusMessageCode == -3 || statusMessageCode == -1)
		{
			// remember the url that failed
			owner.lastFailedUrl = trackUrl;
		}
	}
}
