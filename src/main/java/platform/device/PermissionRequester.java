package platform.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import platform.common.permissions.PermissionResult;
import shutter.infrastructure.Environment2;

public class PermissionRequester {
    /**
     * Granted when every record permission is held; otherwise asks for them all with request code
     * 50, whose answer reaches the activity's onRequestPermissionsResult, and answers not granted.
     */
    public PermissionResult request(Activity activity) {
        for (String p : Environment2.RECORD_PERMISSIONS) {
            // Stops at the first missing permission; the request then asks for the whole set
            // again, not only the missing ones.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, Environment2.RECORD_PERMISSIONS, 50);
                return new PermissionResult(false);
            }
        }
        return new PermissionResult(true);
    }
}
