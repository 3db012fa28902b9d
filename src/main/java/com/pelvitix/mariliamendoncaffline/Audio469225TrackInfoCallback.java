/*
 * Receives the tags read for one audio item and fills the owner's track fields from them, with
 * empty artist, album and year when no tags came back, then refreshes the playlist and shows
 * dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469225TrackInfoCallback
implements InfoCallback {
    final Audio469221 owner;
    final AudioItem item;

    Audio469225TrackInfoCallback(Audio469221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackYear = "";
            this.owner.trackAlbum = "";
            this.owner.trackArtist = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshPlaylistView();
        // The flag and every track field are set before updateTrackInfoViews runs, so the views
        // are drawn from the new values.
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoViews();
        this.owner.showDialog(2);
    }
}
