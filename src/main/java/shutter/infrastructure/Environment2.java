package shutter.infrastructure;

import android.Manifest;

import platform.device.PermissionRequester;

public class Environment2 {
    /**
     * The permissions that a video session needs.
     */
    public static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * The API server's base URL, without a trailing slash; a run points it at another server.
     */
    public static volatile String apiBaseUrl = "https://api.lensdrop.example";

    /**
     * A new requester on every call; it keeps no state between requests.
     */
    public static PermissionRequester permissionRequester() {
        return new PermissionRequester();
    }
}
