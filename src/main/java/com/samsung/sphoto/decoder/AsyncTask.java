package com.samsung.sphoto.decoder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The platform task (execute runs tasks one at a time, results arrive on the main looper) with the
 * decoder's two-thread executor for image loads.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * The platform binds its result handler to the main looper itself, so there is nothing to set up.
     */
    public static void init() {
    }
}
