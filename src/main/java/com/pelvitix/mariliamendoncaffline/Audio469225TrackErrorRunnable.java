/*
 * When run, removes dialog 3 of the owning Audio469221 screen and shows a long toast saying the
 * track info is unavailable.
 */
package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

final class Audio469225TrackErrorRunnable
implements Runnable {
    final Audio469221 owner;

    Audio469225TrackErrorRunnable(Audio469221 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
