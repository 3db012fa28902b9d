package com.pelvitix.mariliamendoncaffline;

final class Audio469219TrackReadyRunnable implements Runnable
{
	final Audio469221 owner;
	final AudioItem item;
	
	Audio469219TrackReadyRunnable(Audio469221 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with title and description only; artist, album, year and stream info are left
	 * blank.
	 */
	public final void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The views are updated while the fields are still cleared, before the values below are
		// set.
		owner.updateTrackInfoViews();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
