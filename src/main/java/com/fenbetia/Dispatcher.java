package com.fenbetia;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Like java.util.concurrent.ExecutorService, but lighter-weight. Currently implemented on top of
 * android.os.Handler.
 */

public class Dispatcher
{
    /**
     * Set once in the static block. Every task runs on this handler's looper thread.
     */
    private static Handler handler;

    // keep unused private constructor to prevent instantiation
    private Dispatcher()
    {
    }

    private static boolean isOnLooperThread()
    {
        return Thread.currentThread().getId() == getLooper().getThread().getId();
    }

    public static Looper getLooper()
    {
        return handler.getLooper();
    }

    /**
     * Returns null when the handler refuses the post, so callers must expect a null future.
     */
    public static <T> Future<T> submit(final Callable<T> callable) throws InterruptedException, ExecutionException,
            TimeoutException
    {
        final FutureTask<T> future;

        future = new FutureTask<T>(callable)
        {
            public T get() throws ExecutionException, InterruptedException
            {
                // A wait on the looper thread for a task queued on that same thread would never
                // end, so the task runs inline. FutureTask.run() does nothing once the task is
                // done, so the queued copy becomes a no-op.
                if (!isDone() && isOnLooperThread())
                {
                    // we're running on the thread that will call your Callable's run(), and
                    // this thread is waiting for the task to finish, so synthesize a
                    // run() call to prevent deadlock

                    run();
                }

                return super.get();
            }

            public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException
            {
                if (!isDone() && isOnLooperThread())
                {
                    run();
                }

                return super.get(timeout, unit);
            }
        };

        if (!handler.post(future))
        {
            // we're quitting

            return null;
        }

        return future;
    }

    public static boolean submit(final Runnable runnable)
    {
        return handler.post(runnable);
    }

    public static boolean submitDelayed(final Runnable runnable, long delay)
    {
        return handler.postDelayed(runnable, delay);
    }

    /**
     * Uses the main looper when there is one. A dedicated HandlerThread is started only when there
     * is none.
     */
    static
    {
        final Looper looper = Looper.getMainLooper();

        if (looper == null)
        {
            // no main looper; create our own background thread

            HandlerThread handlerThread = new HandlerThread("skyhook_handler", Process.THREAD_PRIORITY_FOREGROUND);

            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
        }
        else
        {
            // use the main looper's thread
            handler = new Handler(looper);
        }
    }
}
