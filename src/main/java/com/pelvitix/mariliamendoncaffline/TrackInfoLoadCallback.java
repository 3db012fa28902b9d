package com.pelvitix.mariliamendoncaffline;

final class TrackInfoLoadCallback implements InfoCallback {
	final Audio469226 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio469226 audio, AudioItem track) {
		owner = audio;
		item = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The dialog with id 3 is dismissed before dialog 2 shows the track details.
		owner.removeDialog(3);
		owner.clearAlbumArt();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings so the dialog never
		// shows values left from the last track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.displayAlbumArt();
		owner.showingTrackInfo = true;
		owner.setAlbum();
		owner.showDialog(2);
}
}
