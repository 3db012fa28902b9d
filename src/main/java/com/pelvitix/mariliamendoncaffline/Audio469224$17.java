package com.pelvitix.mariliamendoncaffline;

/**
 * On track info arrival, closes dialog 3 and fills the info fields from the result, or with empty
 * strings when the result is null, then shows dialog 2.
 */
final class Audio469224$17 implements InfoCallback
{
    final AudioItem item;
    final Audio469224 outer;

    Audio469224$17(Audio469224 audio469224, AudioItem audioitem)
    {
        outer = audio469224;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio469224.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        Audio469224.access$5100(outer);
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        outer.trackInfoShown = true;
        Audio469224.access$5500(outer);
        outer.showDialog(2);
    }
}
