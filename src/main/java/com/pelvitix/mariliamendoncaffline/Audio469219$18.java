package com.pelvitix.mariliamendoncaffline;

final class Audio469219$18 implements Runnable
{
	final Audio469219 owner;
	final AudioItem item;
	
	Audio469219$18(Audio469219 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with title and description only; artist, album, genre and art are left blank.
	 */
	public final void run() 
	{
		owner.removeDialog(3);
		Audio469219.access$5300(owner);
		Audio469219.access$5500(owner);
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoAlbumArt = "";
		owner.infoDescription = item.description;
		Audio469219.access$5100(owner);
		owner.infoAvailable = true;
		owner.showDialog(2);
	}
}
