package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622098Closure17 implements TrackDetailsListener
{
	final Audio622098 owner;
	final AudioItem item;
	
	Audio622098Closure17(Audio622098 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails)
	{
		owner.removeDialog(3);
		Audio622098.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackDetails != null)
		{
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622098.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio622098.access$5500(owner);
		owner.showDialog(2);
	}
}
