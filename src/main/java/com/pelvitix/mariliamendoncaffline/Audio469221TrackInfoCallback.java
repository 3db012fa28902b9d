/*
 * Fills the owner's track fields for one item when its info arrives. It then refreshes the
 * playlist view, sets showingTrackInfo, updates the info views and opens dialog 2, after first
 * removing dialog 3. Title and description always come from the item, while artist, album and year
 * come from the info.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469221TrackInfoCallback implements InfoCallback {
    final Audio469221 owner;
    final AudioItem item;

    Audio469221TrackInfoCallback(Audio469221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // A null info still leads to dialog 2 opening, with artist, album and year left blank.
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
