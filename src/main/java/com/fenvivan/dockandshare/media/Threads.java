/*
 * Holds three lazily created, process-wide thread pools (five I/O threads, one serial thread and
 * three worker threads), along with main-thread helpers and fixed priority numbers. All pool
 * creation and shutdown is synchronized on the class. A shutdown also clears the field, so the
 * next getter builds a fresh pool. Each pool has equal core and maximum sizes and an unbounded
 * queue, so extra tasks wait in order instead of being rejected or starting more threads.
 */
package com.fenvivan.dockandshare.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class providing easy access to the different thread pools/executors in the application.
 */
public class Threads {

    private static ThreadPoolExecutor ioExecutor;
    private static ThreadPoolExecutor serialExecutor;
    private static ThreadPoolExecutor workerExecutor;

    /**
     * True only when the calling thread's looper is the main looper; a thread without a looper
     * gets null and so false.
     */
    public static boolean isMainThread(Context context) {
        return Looper.myLooper() == context.getMainLooper();
    }

    /**
     * On the main thread the runnable runs at once and synchronously; on any other thread it is
     * posted and runs later on the main thread, in posting order.
     */
    public static void runOnMainThread(Context context, Runnable r) {
        if (isMainThread(context)) {
            r.run();
        } else {
            new Handler(context.getMainLooper()).post(r);
        }
    }

    public static synchronized ThreadPoolExecutor getIoExecutor() {
        if (ioExecutor == null) {
            // Because core size equals maximum size, the 10-second keep-alive does not retire
            // these threads.
            ioExecutor = new ThreadPoolExecutor(5, 5, 10,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        return ioExecutor;
    }

    /**
     * Stops this executor, but only if it still has queued tasks.
     */
    public static synchronized void shutdownQueuedIo() {
        // A pool with an empty queue is kept; one with a backlog is stopped, which interrupts
        // running tasks and discards all queued ones.
        if (ioExecutor != null) {
            // Get the count of queued item
            if (ioExecutor.getQueue().size() > 0) {
                ioExecutor.shutdownNow();
                // Code still holding the old executor gets RejectedExecutionException on submit,
                // because a shut-down pool rejects new tasks.
                ioExecutor = null;
            }
        }
    }

    public static synchronized void shutdownIo() {
        if (ioExecutor != null) {
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }
    }

    /**
     * A single thread with a FIFO queue runs submitted tasks one after another in submission
     * order.
     */
    public static synchronized ThreadPoolExecutor getSerialExecutor() {
        if (serialExecutor == null) {
            serialExecutor = new ThreadPoolExecutor(1, 1, 10,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        return serialExecutor;
    }

    public static synchronized ThreadPoolExecutor getWorkerExecutor() {
        if (workerExecutor == null) {
            workerExecutor = new ThreadPoolExecutor(3, 3, 10,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        return workerExecutor;
    }

    /**
     * Stops both serial and worker executors.
     */
    public static synchronized void shutdownSerialAndWorker() {
        // Stops each pool unconditionally, as shutdownIo does for the I/O pool, and clears each
        // field so the getters build new pools.
        if (serialExecutor != null) {
            serialExecutor.shutdownNow();
            serialExecutor = null;
        }

        if (workerExecutor != null) {
            workerExecutor.shutdownNow();
            workerExecutor = null;
        }
    }

    // Thread priority values (Android nice values: the lower the value, the higher the priority).
    public static int getLowestPriority() {
        return 12;
    }

    /**
     * The five values run from highest to lowest priority: highest 8, high 9, mid 10, low 11,
     * lowest 12.
     */
    public static int getHighestPriority() {
        return 8;
    }

    public static int getLowPriority() {
        return 11;
    }

    public static int getMidPriority() {
        return 10;
    }

    public static int getHighPriority() {
        return 9;
    }
}
