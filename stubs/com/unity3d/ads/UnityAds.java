/*
 * Stand-in for the Unity Ads SDK (ad service, not rebuilt): initialize and load answer their
 * listeners on the main thread after the call returns; show only writes a log line.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    public enum UnityAdsInitializationError { }

    public enum UnityAdsLoadError { }

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        Log.i("UnityAds", "show " + placementId);
    }
}
