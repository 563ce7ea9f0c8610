/*
 * Shares one single-thread executor, so channel tasks queued on it run one at a time in submission
 * order.
 */
package com.draberix.youtv.channels;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ChannelExecutors {
    /**
     * Both channel updaters queue UpdateProgramsTask here, so program updates for different
     * channels never overlap.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static Executor getExecutor() {
        return executor;
    }
}
