package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622105Closure18 implements Runnable
{
	final Audio622105 owner;
	final AudioItem item;
	
	Audio622105Closure18(Audio622105 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio622105.access$5300(owner);
		Audio622105.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622105.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
