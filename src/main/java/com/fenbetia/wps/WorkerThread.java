package com.fenbetia.wps;

/**
 * A thread that runs a task and can abort it.
 */
public class WorkerThread extends Thread {
    private final Abortable task;

    public WorkerThread(final Abortable task) {
        // The same task is the thread body and the target of abort().
        super(task);

        this.task = task;
    }

    public final void abort() {
        // The task is told to stop before the interrupt, so it sees the abort when it wakes.
        task.abort();

        // Try to wake the thread up. No error if this does not succeed.
        interrupt();

        // Clear the calling thread's interrupt flag
        interrupted();
    }
}
