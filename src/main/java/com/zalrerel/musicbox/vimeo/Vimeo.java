package com.zalrerel.musicbox.vimeo;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrerel.musicbox.common.RequestQueueManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends GET requests to the Vimeo API. Responses go to the listener passed at construction, and
 * errors are only logged.
 */
public class Vimeo {
    private static final String VIMEO_SERVER = "https://api.vimeo.com";
    private static String TAG = "Vimeo";

    private String tokenType;
    private String token;
    private Response.Listener<String> respondListener;
    private Context mContext;

    /**
     * Constructs a {@link Vimeo} client with the given access token and a token type of "bearer."
     *
     * @param token         a Vimeo Bearer Token/access token.
     */
    public Vimeo(String token, Context context, Response.Listener<String> respondListener) {
        // The two-argument constructor leaves mContext and respondListener null, and apiRequest
        // uses both. Only this constructor sets them.
        this(token, "bearer");
        this.mContext = context;
        this.respondListener = respondListener;
    }

    /**
     * Constructs a {@link Vimeo} client with the given access token and the given token type.
     *
     * @param token         a Vimeo token (such as a Bearer Token/access token, etc.).
     * @param tokenType     the type of token being used (such as bearer).
     */
    public Vimeo(String token, String tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    public void searchPublicVideos(String query, String pageNumber, String itemsPerPage) throws IOException {
        // The query is inserted as given, so callers pass it already URL-encoded. Page 2, 10 per
        // page and query "jazz" gives
        // /videos?sort=date&direction=desc&page=2&per_page=10&query=jazz, newest first.
        String apiRequestEndpoint = "/videos?sort=date&direction=desc&page=" + pageNumber +
                "&per_page=" + itemsPerPage + "&query=" +
                query;
        Log.i(TAG, "apiRequestEndpoint:" + apiRequestEndpoint);
        apiRequest(apiRequestEndpoint);
    }

    private void apiRequest(String endpoint) throws IOException {
        final String url;
        // An endpoint that starts with "http" is used as a full URL. Anything else is appended to
        // VIMEO_SERVER.
        if (endpoint.startsWith("http")) {
            url = endpoint;
        } else {
            url = new StringBuffer(VIMEO_SERVER).append(endpoint).toString();
        }

        StringRequest request = new StringRequest(
            Request.Method.GET,
            url,
            respondListener,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.getMessage(), error);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // The Accept header pins the response format to API version 3.2.
                params.put("Accept", "application/vnd.vimeo.*+json; version=3.2");
                // This builds, for example, "bearer abc" from tokenType "bearer" and token "abc".
                params.put("Authorization", new StringBuffer(tokenType).append(" ").append(token).toString());

                return params;
            }
        };

        RequestQueueManager.getInstance(mContext).addToRequestQueue(request);
    }
}
