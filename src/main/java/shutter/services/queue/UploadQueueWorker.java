/*
 * Runs an Android service that stages photos in app-private files, records them in a persistent
 * queue and uploads them one at a time on a background thread. The first start command opens the
 * queue, creates the uploader and request queue, and puts the service in the foreground with a
 * progress notification. Later start commands can reset failed entries. Each client bind starts
 * the worker thread if it isn't running, while queuePhoto writes the file and enqueues the entry
 * on the caller's thread. The worker takes the head of the pending list and blocks on responseLock
 * until the upload callback signals, then removes or requeues the entry; in automatic mode it
 * stops the service once nothing pending or failed remains.
 */
package shutter.services.queue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import backend.api.PhotoUploader;
import app.model.photo.PhotoRequest;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class UploadQueueWorker extends Service {

    /**
     * Handed to every binding client; its getService gives in-process callers this instance.
     */
    private final IBinder binder = new LocalBinder();

    private RequestQueue requestQueue;
    private PhotoUploader uploader;
    private String authToken;

    /**
     * Volatile because startWorker and shutdownWorker write it from caller threads while the
     * worker thread reads it on every pass and while paused.
     */
    private volatile boolean running;
    /**
     * Written by pause and resume on client threads and polled by the worker, hence volatile.
     */
    private volatile boolean paused;
    private HandlerThread handlerThread;
    private Thread workerThread;
    private ForegroundNotifier notifier;
    private PhotoQueue queue;
    /**
     * Set from client calls and read by the worker in shutdownIfIdle after every pass.
     */
    private volatile LifecycleMode lifecycle;
    /**
     * Guards the handoff between the worker blocked in uploadPhoto and the upload callback that
     * wakes it.
     */
    private final Object responseLock = new Object();
    /**
     * The paused worker waits on this monitor; pause, resume and shutdownWorker notify it so the
     * wait ends early.
     */
    private final Object pauseLock = new Object();
    private final UploadStats stats = new UploadStats();
    private AtomicInteger bindCount = new AtomicInteger(0);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i("UploadQueue", "onDestroy()");
        // The worker and handler threads would otherwise outlive the service.
        shutdownWorker();
        // Closing and nulling the queue makes shutdownIfIdle return at once and lets a later
        // onStartCommand rebuild everything.
        if (queue != null) {
            this.queue.close();
            this.queue = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("UploadQueue", "onStartCommand()");
        // A null queue marks a fresh instance, so only the first start command builds state; the
        // retry action is checked only on later commands.
        if (queue == null) {
            Log.i("UploadQueue", "Initializing");
            // Automatic is the default, so a started service stops itself once idle unless a
            // client switches to manual.
            this.lifecycle = LifecycleMode.SHUTDOWN_AUTOMATICALLY;
            queue = new PhotoQueue(this);
            queue.open();
            this.uploader = new PhotoUploader();
            this.requestQueue = Volley.newRequestQueue(this);
            notifier = new ForegroundNotifier(this);
            notifier.init();
            // Seeds the byte total from entries already in the queue when it opens; two pending
            // entries of 200 and 300 bytes give a total of 500.
            for(PhotoEntry e : queue.getPending()) {
                stats.add(e.getSize());
            }
            startForeground(ForegroundNotifier.ID, notifier.buildNotification(stats.getTotal(), queue.getPending(), 0));
        }
        else {
            if (intent != null && "upload_queue.retry".equals(intent.getAction())) {
                retryFailedUploads();
            }
        }
        // if the service is killed, don't autostart it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Pause processing by the worker thread.
     */
    public void pause() {
        synchronized (pauseLock) {
            // Only the worker waits on pauseLock, so one notify is enough to make it recheck the
            // flag.
            this.paused = true;
            this.pauseLock.notify();
        }
    }

    /**
     * Resume processing the queue.
     */
    public void resume() {
        synchronized (pauseLock) {
            // Wakes the paused worker at once instead of after up to 30 seconds of its timed wait.
            this.paused = false;
            this.pauseLock.notify();
        }
    }

    /**
     * @return True if the upload queue is currently in 'play' mode.
     */
    public boolean isResumed() {
        return !paused;
    }

    /**
     * Enables auto-shutdown mode.
     */
    public void enableAutoShutdown() {
        // Same effect as setAutoShutdown; it applies at the worker's next shutdownIfIdle check.
        this.lifecycle = LifecycleMode.SHUTDOWN_AUTOMATICALLY;
        Log.i("UploadQueue", "Lifecycle behavior: AUTO");
    }

    /**
     * Sets auto-shutdown mode.
     */
    public void setAutoShutdown() {
        this.lifecycle = LifecycleMode.SHUTDOWN_AUTOMATICALLY;
        Log.i("UploadQueue", "Lifecycle behavior: AUTO");
    }

    /**
     * Enables manual shutdown mode (can only be shut down manually).
     */
    public void setManualShutdown() {
        // In this mode shutdownIfIdle never stops the worker, so it runs until the service is
        // destroyed.
        this.lifecycle = LifecycleMode.SHUTDOWN_MANUALLY;
        Log.i("UploadQueue", "Lifecycle behavior: MANUAL");
    }

    /**
     * Adds a new photo to the upload queue.
     */
    public boolean queuePhoto(PhotoRequest photoRequest, int rotation, byte[] rawData) {
        // Size is whole kilobytes by integer division, so 1500 bytes logs as 1 Kb.
        Log.i("UploadQueue", String.format("Queueing photo id=%s (%d Kb)",
                photoRequest.getPhotoId(), (rawData.length / 1024)));

        // Runs on the caller's thread; the worker picks the entry up on a later poll of
        // getPending.
        return writeAndEnqueue(
                photoRequest.getShootId(),
                photoRequest.getPhotoId(),
                photoRequest.getFormat().getId(),
                rotation,
                rawData);
    }

    /**
     * Retrieves a map of shoot ID -> number of pending photos
     */
    public Map<Integer, Integer> getPendingCounts() {
        return queue.getPendingCounts();
    }

    /**
     * Get the number of photos pending upload for a shoot by ID.
     */
    public int getPendingCount(int shoot) {
        return queue.getPendingCount(shoot);
    }

    /**
     * Called by binders when the client is either droppinng or connecting to the service.
     */
    public void onClientConnected() {
        // startWorker is synchronized and returns early while running, so several connects start
        // only one worker.
        bindCount.incrementAndGet();
        Log.i("UploadQueue", "Client connected. Active binds: " + bindCount.get());
        startWorker();
    }

    public void onClientDisconnected() {
        // The value returned by decrementAndGet is used so that only the disconnect reaching zero
        // calls onNoWork, even when two race.
        int binds = bindCount.decrementAndGet();
        Log.i("UploadQueue", "Client disconnected. Remaining: " +  bindCount.get());
        if (binds == 0) {
            onNoWork();
        }
    }




    private boolean uploadPhoto(PhotoEntry entry, int pendingCount) {
        boolean uploaded;

        // The token is read per upload, so a token given to setAuthToken applies from the next
        // upload on.
        PhotoUploader.UploadKey key = new PhotoUploader.UploadKey(authToken, requestQueue);

        try(FileInputStream stream = getApplicationContext().openFileInput(entry.fileName)) {
            FileChannel channel = stream.getChannel();
            byte[] data = new byte[(int)channel.size()];
            stream.read(data);
            // The worker holds responseLock from before the request until wait releases it, so a
            // callback on another thread, which needs the same lock to notify, cannot signal
            // before the worker is waiting.
            synchronized(responseLock) {
                // A one-element array lets the callback lambdas write the result.
                final boolean[] success = {false};
                uploader.upload(key, entry.getPhotoId(), entry.getRotation(), entry.getFormat(), data, pendingCount,
                        photo -> onUploadSuccess(success, photo),
                        error -> onUploadError(success, error));
                responseLock.wait();
                // The callback wrote success[0] before its synchronized notify, and the worker
                // reacquires the lock on waking, so it reads that value.
                uploaded = success[0];
            }
        } catch(Exception ex) {
            // Any failure, including a missing file or an interrupted wait, returns false, and the
            // worker then moves the entry to the tail.
            Log.e("UploadQueue", "Exception while uploading photo id=" + entry.photoId, ex);
            return false;
        }
        return uploaded;
    }

    private void onUploadSuccess(boolean[] success, Object photo) {
        signalResult(success, true);
    }

    private void onUploadError(boolean[] success, VolleyError error) {
        signalResult(success, false);
    }

    /**
     * Both callbacks end here: the result is stored first, then the waiting worker is woken.
     */
    private void signalResult(boolean[] success, boolean status) {
        success[0] = status;
        synchronized(responseLock) {
            responseLock.notify();
        }
    }

    private boolean writeAndEnqueue(int shootId, String photoId, int format, int rotation, byte[] data) {
        try {
            // MODE_PRIVATE replaces an existing file of the same name, so queueing the same photo
            // id again overwrites its staged data.
            String fileName = "photo-" + photoId;
            try(FileOutputStream os = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                os.write(data);
            }

            // The entry starts with a null id and 0 attempts, in the Lombok constructor's field
            // order; if queue.add refuses it, stats and the notification stay unchanged.
            if (!queue.add(new PhotoEntry(shootId, photoId, fileName, rotation, format, data.length, null, 0))) {
                return false;
            }
            stats.add(data.length);
            notifier.update(stats.getTotal(), queue.getPending(), 0);
        } catch (Exception ex) {
            Log.e("UploadQueue", "Exception enqueuing photo", ex);
            return false;
        }
        return true;
    }

    private void retryFailedUploads() {
        Log.i("UploadQueue", "Will retry failed uploads");
        int updates = queue.markFailedAsClean();
        Log.i("UploadQueue", "Marked " + updates + " entries as clean");
    }


    private synchronized void startWorker() {
        // Makes repeated connects harmless while a worker is already running.
        if (running) {
            return;
        }
        Log.i("UploadQueue", "Starting");
        this.handlerThread = new HandlerThread("UploadQueue");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        // Set before the thread starts, which otherwise could find it false and exit at once.
        running = true;
        workerThread = new Thread(() -> UploadQueueWorker.this.workerLoop());
        workerThread.start();

        Log.i("UploadQueue", "Up and running");
    }


    private void shutdownWorker() {
        Log.i("UploadQueue", "Shutting down");
        // Clearing running and then waking pauseLock lets a paused worker leave both loops; the
        // worker thread is not joined and exits after its current pass.
        running = false;
        synchronized (pauseLock) {
            this.pauseLock.notifyAll();
        }

        try {
            if (this.handlerThread != null) {
                // quitSafely lets messages already due run before the looper stops, and join waits
                // for that thread to end.
                this.handlerThread.quitSafely();
                this.handlerThread.join();
            }

        } catch (InterruptedException e) {

        } finally {
            handlerThread = null;
        }

        Log.i("UploadQueue", "Calling stopSelf()");
        // When stopSelf leads to onDestroy, this method runs again and the null handlerThread
        // skips the join.
        stopSelf();
    }


    private void workerLoop() {
        Log.i("UploadQueue", "Entered working thread");
        while (running) {
            // Waiting period.
            while (paused && running) {
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(30000);
                    } catch (InterruptedException e) {

                    }
                }
            }

            try {
                // The head of the pending list is always taken, and a failed entry goes to the
                // tail, so the next pass tries another entry.
                List<PhotoEntry> entries = queue.getPending();
                if (entries.size() > 0) {
                    PhotoEntry job = entries.get(0);
                    // The second argument is the count of pending photos in the same shoot; the
                    // entry's own rotation is sent separately.
                    if (uploadPhoto(job, queue.getPendingCount(job.shootId))) {
                        Log.i("UploadQueue", "Successfully uploaded photo id=" + job.getPhotoId());
                        queue.remove(job.id);
                        // The staged file is deleted only after a successful upload; failed
                        // entries keep their file for the next attempt.
                        deleteStagedFile(job.getFileName());
                    } else {
                        Log.w("UploadQueue", "Failed to upload photo id=" + job.getPhotoId() + ", moving to tail of the queue");
                        queue.moveToTail(job.id);
                    }

                    List<PhotoEntry> jobs = queue.getPending();
                    // The byte total is cleared only when nothing is pending, so it covers the
                    // whole batch until the queue empties.
                    if (jobs.size() == 0) {
                        stats.reset();
                    }
                    notifier.update(stats.getTotal(), jobs, 0);
                } else {
                    onQueueDrained();
                }
            } catch (Exception ex) {
                // Catching here keeps one failing pass from ending the worker thread.
                Log.w("UploadQueue", "Unhandled exception", ex);
            }
            try {
                // The one-second pause bounds polling of an empty queue to once per second.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            // Runs after every pass, but stops the worker only when no entries remain.
            shutdownIfIdle();
        }
        Log.i("UploadQueue", "Exiting worker thread");
    }

    // Nothing pending: report failed entries, if any.
    private void onQueueDrained() {
        // Failed entries are counted apart from pending ones; any present keeps the failure
        // notification shown.
        List<PhotoEntry> failed = queue.getFailed();
        if (failed.size() > 0) {
            notifier.showFailed(failed.size());
        } else {
            onNoWork();
        }
    }

    private void onNoWork() {

    }

    private void shutdownIfIdle() {
        // Null once onDestroy has closed the queue.
        if (queue == null) {
            return;
        }
        if (lifecycle == LifecycleMode.SHUTDOWN_AUTOMATICALLY) {
            // Failed entries count as outstanding, so automatic shutdown waits until there are
            // none.
            if (queue.getPending().size() + queue.getFailed().size() == 0) {
                Log.i("UploadQueue", "Lifecycle behavior is set to automatic shutdown and no pending jobs left");
                shutdownWorker();
            }
        } else {
            // Manual shutdown is only performed by stopping
            // the service.
        }
    }

    private void deleteStagedFile(String fileName) {
        // A false result is only logged, since the queue entry has already been removed.
        if (!getApplicationContext().deleteFile(fileName)) {
            Log.w("UploadQueue", "Unable to delete file " + fileName);
        }
    }

    /**
     * Lombok builds the all-args constructor in field order, equals and hashCode over every field
     * including id and attempts, and a toString that labels id as _id.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    static class PhotoEntry
    {
        private final int shootId;
        private final String photoId;
        private final String fileName;
        private final int rotation;
        private final int format;
        private final int size;
        @ToString.Include(name = "_id")
        private Long id;
        private int attempts;
    }


    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance.
         */
        UploadQueueWorker getService() {
            return UploadQueueWorker.this;
        }
    }

    /**
     * Returns this so callers can chain it after getting the service.
     */
    public UploadQueueWorker setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }


    enum LifecycleMode {
        /**
         * Only this mode lets shutdownIfIdle stop the worker and the service.
         */
        SHUTDOWN_AUTOMATICALLY,
        SHUTDOWN_MANUALLY
    }


}
