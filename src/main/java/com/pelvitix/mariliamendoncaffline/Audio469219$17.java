package com.pelvitix.mariliamendoncaffline;

final class Audio469219$17 implements InfoCallback
{
	final Audio469219 owner;
	final AudioItem item;
	
	Audio469219$17(Audio469219 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	/**
	 * Fills the track info fields, with blanks when no track info came back, then shows dialog 2
	 * after closing dialog 3.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio469219.access$5300(owner);
		owner.infoTitle = item.title;
		if(trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoAlbumArt = "";
		owner.infoDescription = item.description;
		Audio469219.access$5100(owner);
		owner.infoAvailable = true;
		Audio469219.access$5500(owner);
		owner.showDialog(2);
	}
}
