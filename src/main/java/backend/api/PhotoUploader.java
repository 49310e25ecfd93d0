/*
 * Calls the shooting endpoints under /api/v1/shooting/ on the configured API base URL. Each public
 * method builds a path and passes it, with an UploadKey, to send. send queues a GsonRequest on the
 * key's Volley queue and puts the key's token in the X-SHOOTING-SESSION header. No method returns
 * a result: answers reach the listener and failures reach the error listener.
 */
package backend.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.Collections;

import lombok.AllArgsConstructor;
import shutter.client.payloads.PhotoWithPreview;
import shutter.client.payloads.ShootCover;
import shutter.client.payloads.ShootPhotos;
import shutter.infrastructure.Environment2;
import shutter.infrastructure.network.GsonRequest;

/**
 * The shooting API, called with a joined session's token.
 */
public class PhotoUploader {

    /**
     * Pairs a session token with the queue that carries its requests. The fields are private and
     * final, so only the all-args constructor sets them.
     */
    @AllArgsConstructor
    public static class UploadKey {
        private final String token;
        private final RequestQueue requestQueue;
    }

    /**
     * Reads Environment2.apiBaseUrl on each call, so changing it affects later requests only.
     */
    private <T> void send(UploadKey key, int method, String path, Object body, Class<T> type,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        key.requestQueue.add(new GsonRequest<>(method, Environment2.apiBaseUrl + "/api/v1/shooting/" + path,
                "X-SHOOTING-SESSION", key.token, body, type, listener, errorListener));
    }

    /**
     * The byte array goes out as an octet-stream body, because GsonRequest passes byte[] through
     * unchanged. The other values become path and query text; for example, photoId "a1", rotation
     * 90, format 1 and pendingCount 4 give photos/a1?rotation=90&format=1&pending=4.
     */
    public void upload(UploadKey key, String photoId, int rotation, int format, byte[] data, int pendingCount,
                       Response.Listener<PhotoWithPreview> listener, Response.ErrorListener errorListener) {
        send(key, Request.Method.PUT,
                "photos/" + photoId + "?rotation=" + rotation + "&format=" + format + "&pending=" + pendingCount,
                data, PhotoWithPreview.class, listener, errorListener);
    }

    public void fetchPhotos(UploadKey key, String shootId,
                            Response.Listener<ShootPhotos> listener, Response.ErrorListener errorListener) {
        send(key, Request.Method.GET, "shoots/" + shootId + "/photos", null, ShootPhotos.class, listener, errorListener);
    }

    public void fetchCover(UploadKey key, String shootId,
                           Response.Listener<ShootCover> listener, Response.ErrorListener errorListener) {
        send(key, Request.Method.GET, "shoots/" + shootId + "/cover", null, ShootCover.class, listener, errorListener);
    }

    public void sendArchiveLink(UploadKey key, String shootId, String email,
                                Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        send(key, Request.Method.POST, "shoots/" + shootId + "/archive-link",
                Collections.singletonMap("email", email), Void.class, listener, errorListener);
    }
}
