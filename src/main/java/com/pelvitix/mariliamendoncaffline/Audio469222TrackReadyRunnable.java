/*
 * Shows one item's details without any lookup result. After removing dialog 3 and clearing the
 * owner's track info, it sets only the item's title and description and blanks the other trackInfo
 * fields. It then calls updateList and opens dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469222TrackReadyRunnable implements Runnable {
    final Audio469222 owner;
    final AudioItem item;

    Audio469222TrackReadyRunnable(Audio469222 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Runs before the fields below are assigned, so it cannot reflect this item's title or
        // description.
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
