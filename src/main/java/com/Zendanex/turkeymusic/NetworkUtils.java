package com.Zendanex.turkeymusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The checks take no Context, so the application context is kept here. AudioCacheService sets
 * it in onCreate, and AudioCacheMap finds its folder through it.
 */
final class NetworkUtils {

    static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * This is true when a network is connected. Before init it is true, so a download is tried
     * and a failure comes back from FileDownloader as an error.
     */
    static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null)
            return true;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return true;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
