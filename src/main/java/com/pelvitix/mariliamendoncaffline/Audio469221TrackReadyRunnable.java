/*
 * Shows one item's details without any lookup result. After removing dialog 3 and clearing the
 * owner's track info, it sets only the item's title and description and blanks the other fields.
 * It then refreshes the playlist view and opens dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469221TrackReadyRunnable implements Runnable {
    final Audio469221 owner;
    final AudioItem item;

    Audio469221TrackReadyRunnable(Audio469221 owner, AudioItem item) {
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
