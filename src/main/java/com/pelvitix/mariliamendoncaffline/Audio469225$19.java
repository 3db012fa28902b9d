package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

final class Audio469225$19
implements Runnable {
    final /* synthetic */ Audio469221 this$0;

    Audio469225$19(Audio469221 audio469225) {
        this.this$0 = audio469225;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
