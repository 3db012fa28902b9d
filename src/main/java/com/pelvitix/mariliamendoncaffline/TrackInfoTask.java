package com.pelvitix.mariliamendoncaffline;

/**
 * A running track-info lookup that the screens may cancel; the lookups are AsyncTasks, whose
 * cancel(boolean) serves.
 */
interface TrackInfoTask {
    /**
     * Same signature as AsyncTask.cancel(boolean), so an AsyncTask subclass satisfies this with no
     * extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
