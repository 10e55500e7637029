/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Graph API request. With no Graph server here, it answers from the JSON set for its path with
 * setResponse, or completes with an error. The callback runs on the main thread, as the SDK's does.
 */
public class GraphRequest {
    private static final Map<String, String> responses = new HashMap<String, String>();
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** The JSON that requests for graphPath get; null removes it. */
    public static void setResponse(String graphPath, String json) {
        responses.put(graphPath, json);
    }

    public void executeAsync() {
        Log.i("GraphRequest", httpMethod + " " + graphPath + " " + parameters);
        String json = responses.get(graphPath);
        GraphResponse response;
        try {
            response = json == null
                    ? new GraphResponse(null, new FacebookRequestError("No Graph server is reachable for " + graphPath))
                    : new GraphResponse(new JSONObject(json), null);
        } catch (JSONException e) {
            response = new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        final GraphResponse answer = response;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(answer);
            }
        });
    }
}
