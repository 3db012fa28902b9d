/*
 * Removes dialog 3 from the owner, then shows a long toast, with the owner as its context, saying
 * that the track info could not be obtained.
 */
package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

final class Audio469222TrackErrorRunnable implements Runnable {
    final Audio469222 owner;

    Audio469222TrackErrorRunnable(Audio469222 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
