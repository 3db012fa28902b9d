/*
 * Fills the owner's trackInfo fields for one item when its info arrives. It then calls updateList,
 * sets showingTrackInfo, updates the info views and opens dialog 2, after first removing dialog 3.
 * Title and description always come from the item, while artist, album and year come from the
 * info.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469222TrackInfoCallback implements InfoCallback {
    final Audio469222 owner;
    final AudioItem item;

    Audio469222TrackInfoCallback(Audio469222 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still leads to dialog 2 opening, with artist, album and year left blank.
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

        owner.updateList();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
