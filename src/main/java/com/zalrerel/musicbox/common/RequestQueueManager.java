/*
 * Lazily builds one Volley RequestQueue on the application context, together with an ImageLoader
 * whose cache is an in-memory LruCache keyed by URL. getInstance creates the manager on its first
 * call and returns that same object on every later call. It holds the class lock while doing so,
 * so two threads cannot each build their own instance.
 */
package com.zalrerel.musicbox.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app.
 */
public class RequestQueueManager {
    /**
     * LruCache's default sizeOf counts each entry as one, so this cache holds up to 50 bitmaps
     * whatever their byte size and evicts the least recently used one beyond that.
     */
    private static final int IMAGE_CACHE_SIZE = 50;
    private static RequestQueueManager sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private RequestQueueManager(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // asked for it first.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<>(IMAGE_CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestQueueManager(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
