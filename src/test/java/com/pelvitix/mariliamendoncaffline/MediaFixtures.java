package com.pelvitix.mariliamendoncaffline;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * What the tracks hold for Robolectric's MediaPlayer: every data source the app may set (asset
 * file descriptors, remote files, streams) plays for DURATION_MS and prepares at once.
 * Call register() in @Before; Robolectric resets it after each test.
 */
final class MediaFixtures {
    static final int DURATION_MS = 5000;

    private MediaFixtures() {
    }

    static void register() {
        // The second MediaInfo argument is the preparation delay; zero makes every source prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(DURATION_MS, 0));
    }
}
