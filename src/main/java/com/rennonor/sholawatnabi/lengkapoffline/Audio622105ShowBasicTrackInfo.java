/*
 * Runnable that closes dialog 3, clears the owner's pending task and audio item, then opens dialog
 * 2 with only the item's title and description filled and artist, album, year and stream fields
 * blanked.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622105ShowBasicTrackInfo implements Runnable
{
	final Audio622105 owner;
	final AudioItem item;
	
	Audio622105ShowBasicTrackInfo(Audio622105 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio622105.clearPendingTask(owner);
		Audio622105.clearPendingAudioItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622105.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
