package com.pelvitix.mariliamendoncaffline;

/**
 * Shows dialog 2 for the item with only its title and description; every other info field is
 * cleared.
 */
final class Audio469224TrackReadyRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio469221 outer;

    Audio469224TrackReadyRunnable(Audio469221 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Removed rather than dismissed, so a later showDialog(3) builds a fresh dialog.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here updateTrackInfoViews() runs before the fields are filled, unlike the track info
        // callback, which calls it afterward.
        outer.updateTrackInfoViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshPlaylistView();
        // Set before showDialog(2) so the flag is true when the dialog is built.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
