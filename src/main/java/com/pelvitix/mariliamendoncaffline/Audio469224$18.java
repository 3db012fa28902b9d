package com.pelvitix.mariliamendoncaffline;

/**
 * Shows dialog 2 for the item with only its title and file name; every other info field is
 * cleared.
 */
final class Audio469224$18
    implements Runnable
{
    final AudioItem item;
    final Audio469221 outer;

    Audio469224$18(Audio469221 audio469224, AudioItem audioitem)
    {
        outer = audio469224;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here access$5500 runs before the fields are filled, unlike the track info callback,
        // which calls it afterward.
        outer.updateTrackInfoViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
