/*
 * One shared instance holds the current sender thread: the worker registers itself when it starts,
 * and stopShaking interrupts it and forgets it.
 */
package com.welteren.gcd10000.core.shake;

/** Knows the shake's sender, so that the sending stops when the listening ends. */
public class ShakeManager {

    private static final ShakeManager instance = new ShakeManager();
    private Thread worker;

    public static ShakeManager getInstance() {
        return instance;
    }

    /**
     * Package-private, so only ShakeWorker.run calls it; a newer worker replaces the reference to
     * an older one.
     */
    synchronized void setWorker(Thread worker) {
        this.worker = worker;
    }

    /**
     * Shares setWorker's lock, so registering and stopping take turns; a second call finds the
     * field already null and does nothing.
     */
    public synchronized void stopShaking() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }
}
