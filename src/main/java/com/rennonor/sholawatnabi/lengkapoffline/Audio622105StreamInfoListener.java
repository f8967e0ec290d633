/*
 * Callback for resolving one item's track: success hands the item and resolved info to the owner's
 * showTrackInfo; failure stores the URL only for the NOT_SHOUTCAST or BAD_URL codes and ignores
 * other codes.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622105StreamInfoListener implements TrackResolver.TrackCallback
{
	final Audio622105 owner;
	final AudioItem item;
	
	Audio622105StreamInfoListener(Audio622105 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void onTrackResolved(TrackInfo trackInfo)
	{
		Audio622105.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onTrackFailed(String trackUrl, int statusMessageCode)
	{
		if (statusMessageCode == TrackResolver.NOT_SHOUTCAST || statusMessageCode == TrackResolver.BAD_URL)
		{
			// remember the url that failed
			owner.lastFailedUrl = trackUrl;
		}
	}
}
