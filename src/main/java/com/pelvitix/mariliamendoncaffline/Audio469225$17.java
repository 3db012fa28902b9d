package com.pelvitix.mariliamendoncaffline;

final class Audio469225$17
implements InfoCallback {
    final /* synthetic */ Audio469225 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio469225$17(Audio469225 audio469225, AudioItem audioItem) {
        this.this$0 = audio469225;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio469225.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.val$a.path;
        Audio469225.access$5100(this.this$0);
        // Set before showDialog so the dialog is already marked as shown when it is built.
        this.this$0.trackInfoShown = true;
        Audio469225.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
