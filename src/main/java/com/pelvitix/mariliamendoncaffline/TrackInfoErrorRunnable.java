/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio469221 owner;

	TrackInfoErrorRunnable(final Audio469221 audio) {
		owner = audio;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
