/*
 * Fills the owner's track info from the item alone and shows it. It closes dialog 3, clears old
 * info, and sets the title and description with artist, album, year and shoutcast blank. It then
 * refreshes the playlist view, marks info as showing, and opens dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio469221 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio469221 audio, final AudioItem track) {
		owner = audio;
		item = track;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        
		owner.clearTrackInfo();
        // Unlike TrackInfoLoadCallback, updateTrackInfoViews runs before the fields are filled.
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
