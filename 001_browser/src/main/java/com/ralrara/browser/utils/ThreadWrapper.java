package com.ralrara.browser.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread runs the tasks in the order they were given (FIFO); UI tasks go to the
 * activity's UI thread.
 */
public class ThreadWrapper {
    private static final String TAG = ThreadWrapper.class.getName();
    private static volatile Thread worker;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadWrapper-worker");
            t.setDaemon(true);
            worker = t;
            return t;
        }
    });

    public static void executeInWorkerThread(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (Throwable t) {
                    MLog.e(TAG, "Error in worker task: ", t);
                }
            }
        });
    }

    /** A null activity (one already torn down) drops the task. */
    public static void executeInUiThread(Activity activity, final Task task) {
        if (activity == null) {
            MLog.e(TAG, "No activity, UI task dropped");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * Runs the task on the worker (inline when already there) and waits up to timeoutMs. Its
     * result is added to out only if it finished in time; out stays empty otherwise.
     */
    public static void executeInWorkerThreadBlocked(final ResultTask task, ArrayList<Object> out, long timeoutMs) {
        try {
            if (Thread.currentThread() == worker) {
                out.add(task.execute());
                return;
            }
            Future<Object> f = executor.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    return task.execute();
                }
            });
            out.add(f.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (Throwable t) {
            MLog.e(TAG, "Blocked worker task failed or timed out: ", t);
        }
    }
}
