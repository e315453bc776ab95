/* Stand-in for the StartApp SDK (ad service, not rebuilt): each ad call only writes a log line. */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void showAd(Context context) {
        Log.i("StartApp", "showAd");
    }

    public static void onBackPressed(Context context) {
        Log.i("StartApp", "onBackPressed");
    }
}
