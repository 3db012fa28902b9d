/*
 * When run, removes dialog 3, then fills the owner's track fields from the item's title and
 * description, with empty artist, album, year and shoutcast, refreshes the playlist and shows
 * dialog 2.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469225TrackReadyRunnable
implements Runnable {
    final Audio469221 owner;
    final AudioItem item;

    Audio469225TrackReadyRunnable(Audio469221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here updateTrackInfoViews() runs before the fields are filled, whereas the track info
        // callback runs it after them.
        this.owner.updateTrackInfoViews();
        this.owner.trackTitle = this.item.title;
        this.owner.trackYear = "";
        this.owner.trackAlbum = "";
        this.owner.trackArtist = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshPlaylistView();
        // showingTrackInfo is set only after updateTrackInfoViews has already run above, so that
        // call sees the flag's earlier value.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
