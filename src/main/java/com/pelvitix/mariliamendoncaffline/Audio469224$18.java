package com.pelvitix.mariliamendoncaffline;

/**
 * Shows dialog 2 for the item with only its title and file name; every other info field is
 * cleared.
 */
final class Audio469224$18
    implements Runnable
{
    final AudioItem item;
    final Audio469224 outer;

    Audio469224$18(Audio469224 audio469224, AudioItem audioitem)
    {
        outer = audio469224;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio469224.access$5300(outer);
        // Here access$5500 runs before the fields are filled, unlike the track info callback,
        // which calls it afterward.
        Audio469224.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        Audio469224.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
