package com.pelvitix.mariliamendoncaffline;

final class Audio469225$17
implements InfoCallback {
    final /* synthetic */ Audio469221 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio469225$17(Audio469221 audio469225, AudioItem audioItem) {
        this.this$0 = audio469225;
        this.val$a = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackYear = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackArtist = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        this.this$0.refreshPlaylistView();
        // Set before showDialog so the dialog is already marked as shown when it is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
