/*
 * Receives Firebase Cloud Messaging pushes and relays them inside the app. A new shoot request
 * becomes a system notification while the app is in the background, and an in-app broadcast
 * otherwise. Cancellations and token refreshes become broadcasts. Each broadcast uses the
 * INTENT_FILTER action, limited to this package, with a "type" extra naming its payload. For a
 * notification, NotificationImageTask downloads the photographer avatar off the main thread, then
 * posts a notification whose tap opens MainActivity with the shoot identifiers.
 */
package shutter.infrastructure;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.chekhlataya.remotecam.R;
import com.chekhlataya.remotecam.ui.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Runs on each incoming message before anything is posted, so the channel exists before the
     * builder targets it; re-creating a channel with an existing id keeps the settings the user
     * changed.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Shutter App";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            // The id "Pushes" must match the channel id given to NotificationCompat.Builder in
            // onPostExecute, or on API 26+ the notification is not shown.
            NotificationChannel channel = new NotificationChannel("Pushes", name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            android.app.NotificationManager notificationManager = getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each broadcast from this service carries its kind under "type", so receivers can switch on
     * it.
     */
    private void putType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        createNotificationChannel();
        Map<String, String> data = remoteMessage.getData();

        if (data.size() > 0) {
            String type = data.get("type");

            if (type.equals("request_created")) {
                String shootId = data.get("shootId");
                String shootSessId = data.get("shootSessId");
                String photographerName = data.get("photographerName");
                String photographerAvatar = data.get("photographerAvatar");

                // In the background a system notification is shown, otherwise the app is told directly
                if (AppVisibility.isInBackground()) {
                    Resources resources = getResources();
                    String notificationTitle = resources.getString(R.string.push_new_shoot_request);
                    String notificationText = resources.getString(R.string.push_new_shoot_request_text, photographerName);
                    // doInBackground reads these six arguments by position (title, text, name,
                    // avatar, session id, shoot id), so their order must stay in step with it.
                    new NotificationImageTask(this).execute(notificationTitle, notificationText, photographerName, photographerAvatar, shootSessId, shootId);
                } else {
                    // setPackage limits delivery to this app's own receivers registered for the
                    // INTENT_FILTER action.
                    Intent intent = new Intent("INTENT_FILTER");
                    intent.setPackage(getPackageName());
                    putType(intent, type);
                    intent.putExtra("shootId", shootId);
                    intent.putExtra("shootSessId", shootSessId);
                    intent.putExtra("photographerName", photographerName);
                    intent.putExtra("photographerAvatar", photographerAvatar);
                    sendBroadcast(intent);
                }
            } else if (type.equals("request_canceled")) {
                // Cancellations are broadcast whether or not the app is in the background, and
                // carry only the shoot id.
                String shootId = data.get("shootId");
                Intent intent = new Intent("INTENT_FILTER");
                intent.setPackage(getPackageName());
                putType(intent, type);
                intent.putExtra("shootId", shootId);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MessagingService", "Refreshed token: " + token);

        // The refreshed token goes to in-app receivers under type "token_updated"; nothing else is
        // done with it here.
        Intent intent = new Intent("INTENT_FILTER");
        intent.setPackage(getPackageName());
        putType(intent, "token_updated");
        intent.putExtra("token", token);
        sendBroadcast(intent);
    }

    /**
     * The fields are written in doInBackground on a worker thread and read in onPostExecute on the
     * main thread; AsyncTask runs the two in that order and makes the writes visible.
     */
    private class NotificationImageTask extends AsyncTask<String, Void, Bitmap> {
        String title;
        String text;
        String photographerName;
        String photographerAvatar;
        String shootSessId;
        String shootId;

        public NotificationImageTask(Context ctx) {

        }

        @Override
        protected Bitmap doInBackground(String... texts) {
            title = texts[0];
            text = texts[1];
            photographerName = texts[2];
            photographerAvatar = texts[3];
            shootSessId = texts[4];
            shootId = texts[5];

            try {
                // A null or malformed avatar URL, a network error or an HTTP error status throws
                // an exception, which the catch turns into a null bitmap.
                URL url = new URL(photographerAvatar);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // try-with-resources closes the stream before the finally block disconnects;
                // decodeStream returns null for data that is not an image.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A null bitmap still lets onPostExecute post the notification, just without a
                // large icon.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            try {
                Intent intent = new Intent(MessagingService.this, MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task
                // before this intent is delivered.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("shootId", shootId);
                intent.putExtra("shootSessId", shootSessId);
                intent.putExtra("photographerName", photographerName);
                intent.putExtra("photographerAvatar", photographerAvatar);
                // FLAG_ONE_SHOT lets this tap intent be used only once; FLAG_UPDATE_CURRENT puts this
                // request's extras into one still untapped.
                PendingIntent pendingIntent = PendingIntent.getActivity(MessagingService.this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // On API 26+ the channel's sound governs and this ringtone URI is ignored; it
                // takes effect only on older versions.
                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MessagingService.this, "Pushes")
                        .setLargeIcon(bitmap)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // With the fixed id 0, a newer request notification replaces an earlier one still
                // on screen.
                notificationManager.notify(0, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
