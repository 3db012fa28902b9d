package com.pelvitix.mariliamendoncaffline;

final class Audio469225$18
implements Runnable {
    final /* synthetic */ Audio469225 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio469225$18(Audio469225 audio469225, AudioItem audioItem) {
        this.this$0 = audio469225;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio469225.access$5300(this.this$0);
        // Here access$5500 runs before the fields are filled, whereas the callback in $17 runs it
        // after them.
        Audio469225.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.val$a.path;
        Audio469225.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
