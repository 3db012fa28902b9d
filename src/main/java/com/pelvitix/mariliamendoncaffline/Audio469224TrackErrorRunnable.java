/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

final class Audio469224TrackErrorRunnable
    implements Runnable
{
    final Audio469221 outer;

    Audio469224TrackErrorRunnable(Audio469221 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
