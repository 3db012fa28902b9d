package com.pelvitix.mariliamendoncaffline;

final class Audio469225$18
implements Runnable {
    final /* synthetic */ Audio469221 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio469225$18(Audio469221 audio469225, AudioItem audioItem) {
        this.this$0 = audio469225;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here access$5500 runs before the fields are filled, whereas the callback in $17 runs it
        // after them.
        this.this$0.updateTrackInfoViews();
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackYear = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackArtist = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
