/*
 * Builds and updates the upload queue's notification under one fixed id, on a low-importance
 * channel. init must run before update or showFailed, because it fetches the NotificationManager
 * they use and, from Android O, creates the channel. buildNotification only builds the
 * notification; update posts it with fresh numbers; showFailed replaces it with a failure notice
 * that carries a retry broadcast.
 */
package shutter.services.queue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.chekhlataya.remotecam.R;

import java.util.List;

import shutter.infrastructure.ShutterBroadcastReceiver;

/**
 * The upload queue's notification, the one that keeps its service in the foreground.
 */
public class ForegroundNotifier {
    private static final String CHANNEL = "UploadQueue";
    /**
     * Package-visible. update and showFailed both post under this id, so each replaces whatever
     * was shown before.
     */
    static final int ID = 1;

    private final Service service;
    /**
     * Stays null until init runs.
     */
    private NotificationManager notificationManager;

    public ForegroundNotifier(Service service) {
        this.service = service;
    }

    public void init() {
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Photo uploads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows the bytes queued and the photos pending; progress is the upload progress in percent.
     */
    public Notification buildNotification(long total, List<UploadQueueWorker.PhotoEntry> pending, int progress) {
        // The title uses the plural resource with the pending count; for example, 3 pending
        // entries give that resource's form for 3. The text is the queued total in short form, and
        // the bar is determinate out of 100. setOngoing keeps the user from swiping it away.
        return builder()
                .setContentTitle("Uploading " + service.getResources().getQuantityString(R.plurals.photos_count, pending.size(), pending.size()))
                .setContentText(Formatter.formatShortFileSize(service, total))
                .setProgress(100, progress, false)
                .setOngoing(true)
                .build();
    }

    public void update(long total, List<UploadQueueWorker.PhotoEntry> pending, int progress) {
        notificationManager.notify(ID, buildNotification(total, pending, progress));
    }

    /**
     * Tells of photos that failed to upload, with a retry action.
     */
    public void showFailed(int count) {
        // The receiver gets this action when Retry is tapped.
        Intent retry = new Intent(service, ShutterBroadcastReceiver.class).setAction("upload_queue.retry");
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
        // rather than adding new ones.
        PendingIntent retryIntent = PendingIntent.getBroadcast(service, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing is never called here, so this notice can be dismissed, unlike the progress
        // one.
        notificationManager.notify(ID, builder()
                .setContentTitle(service.getResources().getQuantityString(R.plurals.photos_count, count, count) + " failed to upload")
                .addAction(0, "Retry", retryIntent)
                .build());
    }

    private NotificationCompat.Builder builder() {
        // Every notification from here shares the channel and the small icon.
        return new NotificationCompat.Builder(service, CHANNEL).setSmallIcon(R.drawable.ic_notification);
    }
}
