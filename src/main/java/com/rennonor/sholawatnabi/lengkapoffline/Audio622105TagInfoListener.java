/*
 * Receives loaded tag details for one item and shows them in the owner's dialog 2 after closing
 * dialog 3 and clearing the pending task and audio item. Title and description always come from
 * the item; artist, album and year come from the details, or are blank when the details are null.
 * The stream field is always blank.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

final class Audio622105TagInfoListener implements TrackDetailsListener
{
	final Audio622105 owner;
	final AudioItem item;
	
	Audio622105TagInfoListener(Audio622105 inOwner, AudioItem inItem)
	{
		owner = inOwner;
		item = inItem;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails)
	{
		owner.removeDialog(3);
		Audio622105.clearPendingTask(owner);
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
		Audio622105.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio622105.clearPendingAudioItem(owner);
		owner.showDialog(2);
	}
}
