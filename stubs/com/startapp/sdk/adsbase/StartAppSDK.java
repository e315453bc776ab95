/* Stand-in for the StartApp SDK (ad service, not rebuilt): consent only writes a log line. */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        Log.i("StartApp", "setUserConsent " + type + " " + timestamp + " " + enabled);
    }
}
