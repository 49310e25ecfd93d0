/*
 * Turns the "upload_queue.retry" broadcast into a service start for UploadQueueWorker with the
 * same action; other actions are ignored.
 */
package shutter.infrastructure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import shutter.services.queue.UploadQueueWorker;

public class ShutterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With the constant on the left, a null action compares false instead of throwing.
        if ("upload_queue.retry".equals(intent.getAction())) {
            Log.i("BroadcastReceiver", "User requested to retry failed uploads");

            Intent retryIntent = new Intent(context, UploadQueueWorker.class);
            retryIntent.setAction("upload_queue.retry");
            context.startService(retryIntent);
        }
    }
}
