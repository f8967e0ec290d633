/*
 * Runnable that closes dialog 3, clears the owner's pending task and audio item, then opens dialog
 * 2 showing only the item's title and description with artist, album, year and stream fields
 * blanked.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622098ShowBasicTrackInfo implements Runnable
{
	final Audio622098 owner;
	final AudioItem item;
	
	Audio622098ShowBasicTrackInfo(Audio622098 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio622098.clearPendingTask(owner);
		Audio622098.clearPendingAudioItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio622098.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
