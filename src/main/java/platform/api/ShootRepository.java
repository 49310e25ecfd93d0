/*
 * Calls the photographer endpoints under /api/v1/platform/shoots/ on the configured base URL. Each
 * public method forms a path from the shoot id and hands it to send. send queues a bodiless
 * GsonRequest on the Params' Volley queue, with an Authorization header of "Bearer " plus the
 * token. Results and failures come back only through the listeners.
 */
package platform.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import lombok.AllArgsConstructor;
import shutter.client.payloads.photographer.GetSessionMaterialsResponse;
import shutter.client.payloads.photographer.ShootDetails;
import shutter.client.payloads.photographer.StartSessionResponse;
import shutter.infrastructure.Environment2;
import shutter.infrastructure.network.GsonRequest;

/**
 * The photographer's API, called with the photographer's access token.
 */
public class ShootRepository {

    /**
     * Carries the token and the queue together into every call. Only the all-args constructor sets
     * them.
     */
    @AllArgsConstructor
    public static class Params {
        private final String token;
        private final RequestQueue requestQueue;
    }

    /**
     * No request here has a body, so body is always null and the content type stays JSON. For
     * shoot "42", the materials URL ends in /api/v1/platform/shoots/42/materials.
     */
    private <T> void send(Params params, int method, String path, Class<T> type,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        params.requestQueue.add(new GsonRequest<>(method, Environment2.apiBaseUrl + "/api/v1/platform/shoots/" + path,
                "Authorization", "Bearer " + params.token, null, type, listener, errorListener));
    }

    public void getShootDetails(Params params, String shootId,
                                Response.Listener<ShootDetails> listener, Response.ErrorListener errorListener) {
        send(params, Request.Method.GET, shootId, ShootDetails.class, listener, errorListener);
    }

    public void getMaterials(Params params, String shootId,
                             Response.Listener<GetSessionMaterialsResponse> listener, Response.ErrorListener errorListener) {
        send(params, Request.Method.GET, shootId + "/materials", GetSessionMaterialsResponse.class, listener, errorListener);
    }

    public void startSession(Params params, String shootId,
                             Response.Listener<StartSessionResponse> listener, Response.ErrorListener errorListener) {
        // A POST with no body; the listener gets the answer parsed as a StartSessionResponse.
        send(params, Request.Method.POST, shootId + "/sessions", StartSessionResponse.class, listener, errorListener);
    }
}
