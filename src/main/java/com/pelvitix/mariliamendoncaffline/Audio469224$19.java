package com.pelvitix.mariliamendoncaffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio469224$19
    implements Runnable
{
    final Audio469221 outer;

    Audio469224$19(Audio469221 audio469224)
    {
        outer = audio469224;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
