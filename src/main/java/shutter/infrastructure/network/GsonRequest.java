/*
 * Each instance sends one header and a body chosen by getBody and getBodyContentType.
 * parseNetworkResponse then turns the answer bytes into T through a shared Gson, and
 * deliverResponse hands the result to the listener. Errors skip the listener and go to the error
 * listener given to the superclass.
 */
package shutter.infrastructure.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A Volley request with one token header whose answer Gson reads as the given type (an empty
 * answer gives null). A byte[] body is sent as it is, any other body as JSON.
 */
public class GsonRequest<T> extends Request<T> {
    private static final Gson GSON = new Gson();

    private final Map<String, String> headers;
    private final Object body;
    private final Class<T> type;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, String header, String token, Object body, Class<T> type,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // singletonMap holds exactly this one entry and rejects changes.
        this.headers = Collections.singletonMap(header, token);
        this.body = body;
        this.type = type;
        this.listener = listener;
        // Caching is off, so every request goes to the network.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        // A null body stays null, so no body is sent; a byte[] passes through unchanged.
        if (body == null || body instanceof byte[]) {
            return (byte[]) body;
        }
        // Any other object, such as a Map, becomes UTF-8 JSON.
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        // A null body also reports the JSON type, because only byte[] bodies are sent as
        // octet-stream.
        return body instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8";
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes as UTF-8 whatever charset the response declares. Gson turns an
            // empty string into null, which still counts as success.
            T result = GSON.fromJson(new String(response.data, StandardCharsets.UTF_8), type);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
