package com.welronor.jamcast.android;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread, so jobs run one at a time in submission order. A new command replaces the
 * pending delayed one.
 */
public class TransportCommandScheduler {

    private ScheduledExecutorService executor;
    private ScheduledFuture scheduledTask;

    public TransportCommandScheduler() {
        executor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Submits the given job to be executed immediately, canceling any pending scheduled task
     * 
     * @param job
     *            the job to be executed immediately
     */
    public synchronized void scheduleImmediate(Runnable job) {
        if (scheduledTask != null) {
            // cancel(false) lets a job that is already running finish; only a delayed job that has
            // not started is dropped.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        executor.execute(job);
    }

    /**
     * Schedules the given job to be executed after the specified delay, canceling any pending scheduled task.
     * 
     * @param delay
     *            the number of milliseconds this job should be delayed
     */
    public synchronized void schedule(Runnable job, int delay) {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        // Only the latest delayed job is kept. For example, schedule(a, 500) followed 100 ms later
        // by schedule(b, 500) runs only b, 500 ms after its own call.
        scheduledTask = executor.schedule(job, delay, TimeUnit.MILLISECONDS);
    }
}
