/* Stand-in for the Unity Ads SDK: show options, none set by the app. */
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
