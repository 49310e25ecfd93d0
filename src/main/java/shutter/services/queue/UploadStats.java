/*
 * An AtomicLong total that add raises, getTotal reads and reset sets to zero, usable from several
 * threads without locks.
 */
package shutter.services.queue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes queued since the queue last emptied.
 */
public class UploadStats {
    private final AtomicLong total = new AtomicLong();

    public void add(long bytes) {
        total.addAndGet(bytes);
    }

    public long getTotal() {
        return total.get();
    }

    public void reset() {
        total.set(0);
    }
}
