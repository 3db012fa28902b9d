/*
 * Fills the owner's track fields from a fetched TrackInfo, blanking artist, album and year when it
 * is null, after closing dialog 3 and clearing old info. The fields are set before
 * updateTrackInfoViews and showDialog(2) so both show the new track.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469219TrackInfoCallback implements InfoCallback
{
	final Audio469221 owner;
	final AudioItem item;
	
	Audio469219TrackInfoCallback(Audio469221 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
