/*
 * Robolectric tests of UploadQueueWorker as a service that is both started and bound. Queueing
 * stages the bytes in a file and updates the notification with id 1. Uploads go to TestServer and
 * are waited for after onClientConnected. "session-7" is accepted and "wrong" is refused. The
 * tests cover a refused upload that fails and its retry action, pause and resume, manual versus
 * automatic shutdown, destroying the service ending the worker thread, and a new start counting
 * entries still pending.
 */
package shutter.services.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shutter.testing.TestServer.idleUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;

import app.model.photo.PhotoRequest;
import shutter.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueWorkerTest {
    /**
     * Five bytes, so one photo reads "5 B" and two read "10 B".
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5};

    @Rule
    public final TestServer server = new TestServer();

    private ServiceController<UploadQueueWorker> controller;

    /**
     * Starts the service and binds it as a client of the app would.
     */
    private UploadQueueWorker start() {
        // startId 1; stopped() reads isStoppedBySelf to see whether the worker has stopped the
        // service.
        controller = Robolectric.buildService(UploadQueueWorker.class).create().startCommand(0, 1);
        // Casting the binder gives direct access to the service instance.
        return ((UploadQueueWorker.LocalBinder) controller.get().onBind(new Intent())).getService();
    }

    private static boolean queue(UploadQueueWorker worker, int shootId, String photoId) {
        // Rotation 90 and JPEG show up in the PUT query as rotation=90 and format=0.
        return worker.queuePhoto(new PhotoRequest(shootId, photoId, PhotoRequest.Format.JPEG), 90, PHOTO);
    }

    private boolean stopped() {
        return shadowOf(controller.get()).isStoppedBySelf();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a check fails on the assert instead
        // of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void queuedPhotosUploadAndTheWorkerStops() throws Exception {
        UploadQueueWorker worker = start().setAuthToken("session-7");
        // A staged copy is named "photo-" plus the photo id.
        File staged = new File(worker.getFilesDir(), "photo-q1");

        assertTrue(queue(worker, 7, "q1"));
        assertTrue(staged.exists());
        assertEquals("Uploading 1 photo", text(notification(), Notification.EXTRA_TITLE));
        assertEquals("5 B", text(notification(), Notification.EXTRA_TEXT));

        worker.onClientConnected();
        idleUntil(this::stopped);
        // The PUT log line proves the upload; reading the original back with a separate credential
        // proves the server stored these bytes.
        assertTrue(server.printed("PUT /api/v1/shooting/photos/q1?rotation=90&format=0&pending=1 HTTP/1.1\" 200"));
        assertArrayEquals(PHOTO, server.call("GET", "/api/v1/platform/photos/q1/original", "Authorization", "Bearer access-7", null));
        // After the upload the staged file is deleted and the remaining size drops to "0 B".
        assertFalse(staged.exists());
        assertEquals("0 B", text(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void refusedPhotosFailAndTheRetryActionUploadsThem() throws Exception {
        UploadQueueWorker worker = start().setAuthToken("wrong");
        queue(worker, 7, "q2");
        worker.onClientConnected();

        // Action buttons appear on the notification only once uploads have failed.
        idleUntil(() -> notification().actions != null);
        assertEquals("1 photo failed to upload", text(notification(), Notification.EXTRA_TITLE));
        // The failed entry no longer counts as pending for shoot 7, and the worker keeps running.
        assertEquals(0, worker.getPendingCount(7));
        assertFalse(stopped());

        worker.setAuthToken("session-7");
        // The action's PendingIntent starts the service with action upload_queue.retry.
        // Robolectric only records the start, so the test delivers the intent with startId 2.
        notification().actions[0].actionIntent.send();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("upload_queue.retry", retry.getAction());
        controller.withIntent(retry).startCommand(0, 2);

        idleUntil(this::stopped);
        assertTrue(server.printed("PUT /api/v1/shooting/photos/q2?rotation=90&format=0&pending=1 HTTP/1.1\" 200"));
    }

    @Test
    public void pauseHoldsTheWorkerAndManualShutdownKeepsIt() throws Exception {
        UploadQueueWorker worker = start().setAuthToken("session-7");
        worker.setManualShutdown();
        worker.pause();
        assertFalse(worker.isResumed());
        queue(worker, 7, "q3");
        queue(worker, 8, "q4");
        // Counts are keyed by shoot id.
        assertEquals(Map.of(7, 1, 8, 1), worker.getPendingCounts());

        worker.onClientConnected();
        // Waits 1.5 s with no PUT logged, showing that a paused worker uploads nothing.
        Thread.sleep(1500);
        assertFalse(server.printed("PUT"));

        worker.resume();
        assertTrue(worker.isResumed());
        idleUntil(() -> worker.getPendingCounts().isEmpty());
        // Once the queue is empty, manual shutdown keeps the service running.
        Thread.sleep(1500);
        assertFalse(stopped());

        worker.enableAutoShutdown();
        // With auto shutdown on and nothing queued, the service stops itself.
        idleUntil(this::stopped);
    }

    @Test
    public void destroyingTheServiceEndsItsWorker() throws Exception {
        UploadQueueWorker worker = start();
        worker.setManualShutdown();
        worker.pause();
        worker.onClientConnected();

        controller.destroy();
        // Ending is detected through the worker's log line under the UploadQueue tag.
        idleUntil(() -> ShadowLog.getLogsForTag("UploadQueue").stream().anyMatch(log -> log.msg.equals("Exiting worker thread")));
    }

    @Test
    public void aNewStartSeedsTheTotalFromEntriesLeftPending() {
        UploadQueueWorker worker = start();
        queue(worker, 7, "q5");
        queue(worker, 7, "q6");
        // Destroying the service leaves both entries stored, so the next start restores the title
        // and size from them.
        controller.destroy();

        start();
        Notification restored = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Uploading 2 photos", text(restored, Notification.EXTRA_TITLE));
        assertEquals("10 B", text(restored, Notification.EXTRA_TEXT));
    }
}
