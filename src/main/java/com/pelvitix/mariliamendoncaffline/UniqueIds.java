package com.pelvitix.mariliamendoncaffline;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out ids that are unique while the process lives, e.g. PendingIntent request codes
public final class UniqueIds
{
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds()
    {
    }

    public static int next()
    {
        // Atomic, so concurrent callers never get the same id. The first id is 1.
        return last.incrementAndGet();
    }
}
