package com.pelvitix.mariliamendoncaffline;

/**
 * Shows track info with the item's own title and description only, clearing artist, album and
 * year.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio469226 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio469226 audio, final AudioItem track) {
		owner = audio;
		item = track;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        
		owner.clearAlbumArt();
        // Unlike TrackInfoLoadCallback, setAlbum runs before the fields are filled.
        owner.setAlbum();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		owner.displayAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
