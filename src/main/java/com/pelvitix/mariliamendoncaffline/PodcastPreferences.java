package com.pelvitix.mariliamendoncaffline;

import android.content.Context;

/**
 * The player settings the screens read on every start.
 */
public class PodcastPreferences {
    /** Remote tracks are always streamed: STREAM is the only player type. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
