package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the platform's connectivity whether the network can be used.
 */
final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isAvailable() {
        ConnectivityManager cm = manager();
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads wait for a network that is not metered.
     */
    static boolean canDownload() {
        ConnectivityManager cm = manager();
        return isAvailable() && !cm.isActiveNetworkMetered();
    }
}
