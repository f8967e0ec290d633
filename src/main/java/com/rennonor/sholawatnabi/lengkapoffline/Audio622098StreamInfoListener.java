/*
 * Callback for resolving one item's track: on success it hands the item and resolved info to the
 * owner's showTrackInfo; on failure it stores the URL only for the NOT_SHOUTCAST or BAD_URL codes
 * and ignores other codes.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622098StreamInfoListener implements TrackResolver.TrackCallback
{
	final Audio622098 owner;
	final AudioItem item;
	
	Audio622098StreamInfoListener(Audio622098 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void onTrackResolved(TrackInfo trackInfo)
	{
		Audio622098.showTrackInfo(owner, item, trackInfo);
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
