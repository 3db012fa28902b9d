/*
 * Receives looked-up track info and shows it on the owner. It closes dialog 3, clears old info and
 * takes the title and description from the item. It then refreshes the views and opens dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class TrackInfoLoadCallback implements InfoCallback {
	final Audio469221 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio469221 audio, AudioItem track) {
		owner = audio;
		item = track;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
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
