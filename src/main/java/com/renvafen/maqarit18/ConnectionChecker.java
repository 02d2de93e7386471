package com.renvafen.maqarit18;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether a network is available for downloads
public class ConnectionChecker
{
    // The application context, handed over by AudioCacheService.onCreate
    private static Context appContext;

    public static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        // Not told the context yet: no download can be promised
        if (appContext == null) {
            return (false);
        }
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
