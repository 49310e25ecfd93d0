/*
 * Tests PhotoQueue on the app's storage. @Before opens the queue and adds three entries: a and b
 * for shoot 7, c for shoot 8. Each moveToTail moves an entry to the end and adds one attempt. On
 * the third attempt the entry moves from pending to failed, and markFailedAsClean returns it to
 * the tail. The last test checks that pending entries and per-shoot counts survive closing and
 * reopening the queue.
 */
package shutter.services.queue;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import shutter.services.queue.UploadQueueWorker.PhotoEntry;

@RunWith(RobolectricTestRunner.class)
public class PhotoQueueTest {
    /**
     * Not final, because the second test replaces it with a reopened queue.
     */
    private PhotoQueue queue = new PhotoQueue(RuntimeEnvironment.getApplication());

    @Before
    public void fill() {
        queue.open();
        queue.add(new PhotoEntry(7, "a", "photo-a", 0, 0, 10, null, 0));
        queue.add(new PhotoEntry(7, "b", "photo-b", 0, 0, 10, null, 0));
        queue.add(new PhotoEntry(8, "c", "photo-c", 0, 0, 10, null, 0));
    }

    private static List<String> ids(List<PhotoEntry> entries) {
        return entries.stream().map(PhotoEntry::getPhotoId).collect(Collectors.toList());
    }

    @Test
    public void failedAttemptsGoLastAndTheThirdFailsUntilCleaned() {
        assertEquals(asList("a", "b", "c"), ids(queue.getPending()));
        Long a = queue.getPending().get(0).getId();

        // First failure: a goes last with 1 attempt.
        queue.moveToTail(a);
        assertEquals(asList("b", "c", "a"), ids(queue.getPending()));
        assertEquals(1, queue.getPending().get(2).getAttempts());

        queue.moveToTail(a);
        queue.moveToTail(a);
        // After three attempts a leaves the pending list and appears among the failed.
        assertEquals(asList("b", "c"), ids(queue.getPending()));
        assertEquals(asList("a"), ids(queue.getFailed()));

        // Returns the number of entries reset, here 1; they rejoin pending at the tail with no
        // failed entries left.
        assertEquals(1, queue.markFailedAsClean());
        assertEquals(asList("b", "c", "a"), ids(queue.getPending()));
        assertEquals(0, queue.getFailed().size());
    }

    @Test
    public void countsArePerShootAndOutliveTheQueue() {
        queue.moveToTail(queue.getPending().get(0).getId());
        // Order was b, c, a; removing the head b leaves c, a.
        queue.remove(queue.getPending().get(0).getId());
        queue.close();

        queue = new PhotoQueue(RuntimeEnvironment.getApplication());
        queue.open();
        assertEquals(asList("c", "a"), ids(queue.getPending()));
        // Only a remains for shoot 7, so the count is 1.
        assertEquals(1, queue.getPendingCount(7));
        assertEquals(Map.of(7, 1, 8, 1), queue.getPendingCounts());
    }
}
