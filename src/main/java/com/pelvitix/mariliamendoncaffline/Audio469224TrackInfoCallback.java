/*
 * Handles the result of a track-info lookup for one AudioItem by removing dialog 3, filling the
 * activity's track fields and showing dialog 2. Title and description always come from the item,
 * and the shoutcast field is always cleared. Artist, album and year come from the TrackInfo, or
 * are set to empty strings when it is null.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469224TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Audio469221 outer;

    Audio469224TrackInfoCallback(Audio469221 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        // Runs after every field is set, so the views show the new values.
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
