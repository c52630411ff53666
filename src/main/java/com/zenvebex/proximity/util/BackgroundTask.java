/*
 * Runs a listener's doInBackground on a worker thread and its onPostExecute afterwards on the main
 * thread through AsyncTask. start chooses the executor. By default it uses a shared, lazily
 * created thread pool while fewer than QUEUE_SIZE tasks wait in its queue, and AsyncTask's serial
 * executor once that many are waiting. When the pool is not wanted, it uses AsyncTask's default
 * execute.
 */
package com.zenvebex.proximity.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private final BackgroundTaskListener listener;

    public static void start(@NonNull BackgroundTaskListener listener) {
        start(listener, true);
    }

    public static void start(@NonNull BackgroundTaskListener listener, boolean useCustomThreadPool) {

        BackgroundTask backgroundTask = new BackgroundTask(listener);

        if (useCustomThreadPool) {
            // Only tasks waiting in the queue count, not running ones; e.g. with 600 waiting, the
            // new task goes to the serial executor instead.
            if (BackgroundExecutor.getQueueSize() < BackgroundExecutor.QUEUE_SIZE) {
                //parallel execution
                backgroundTask.executeOnExecutor(BackgroundExecutor.getExecutor());
            } else {
                //serial execution when the queue is full
                backgroundTask.executeOnExecutor(SERIAL_EXECUTOR);
            }
        } else {
            backgroundTask.execute();
        }
    }

    private BackgroundTask(@NonNull BackgroundTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The listener does its work on the worker thread; the task itself produces no result.
        listener.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onPostExecute();
    }

    public static class BackgroundExecutor {

        /**
         * Threshold at which start stops submitting to the pool; the pool's queue itself is
         * created with room for 610.
         */
        public static final int QUEUE_SIZE = 600;

        private BackgroundExecutor() {}

        /**
         * At least 2 threads and at most 4 threads in the core pool,
         * preferring 1 less than the CPU count
         */
        private static final int cpuCount = Runtime.getRuntime().availableProcessors();

        /**
         * e.g. 8 CPUs give min(7, 4) = 4 core threads, and 2 CPUs give max(2, 1) = 2.
         */
        private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));

        /**
         * e.g. 8 CPUs allow up to 17 threads, but ThreadPoolExecutor queues before growing, so
         * threads beyond the core size start only once the 610-slot queue is full.
         */
        private static final int maximumPoolSize = cpuCount * 2 + 1;

        private static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(QUEUE_SIZE + 10);

        private static final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            // Counter starts at 1, so each pool thread gets a distinct numbered name.
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "BackgroundTask #" + threadNumber.getAndIncrement());
            }
        };

        private static ThreadPoolExecutor executor;

        /**
         * Synchronized so concurrent first calls create just one executor; core threads also time
         * out after 30 idle seconds, so an unused pool drops to zero threads.
         */
        private synchronized static ThreadPoolExecutor getExecutor() {

            if (executor == null) {
                executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS,
                        workQueue, threadFactory);
                executor.allowCoreThreadTimeOut(true);
            }
            return executor;
        }

        private static int getQueueSize() {
            return workQueue.size();
        }
    }

    public interface BackgroundTaskListener {
        void doInBackground();

        void onPostExecute();
    }

    /**
     * Empty implementation so callers override only the step they need.
     */
    public static class BackgroundTaskCallback implements BackgroundTaskListener{

        @Override
        public void doInBackground() {
            //override
        }

        @Override
        public void onPostExecute() {
            //override
        }
    }
}
