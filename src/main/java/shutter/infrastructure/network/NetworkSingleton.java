/*
 * getInstance builds the holder on its first call and returns that same holder afterwards, so the
 * queue lasts as long as the process.
 */
package shutter.infrastructure.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class NetworkSingleton {
    private static NetworkSingleton instance;

    private final RequestQueue requestQueue;

    private NetworkSingleton(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls cannot each build a queue; the context passed on later
     * calls is ignored.
     */
    public static synchronized NetworkSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
