package com.pelvitix.mariliamendoncaffline;

import java.util.Locale;

// Formats a player time in milliseconds as minutes and seconds (m:ss), e.g. 75000 as 1:15
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int ms)
    {
        // Integer division truncates, so 1999 ms shows 0:01. Minutes are not capped: 3600000 ms
        // shows 60:00. ms is expected to be non-negative.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
