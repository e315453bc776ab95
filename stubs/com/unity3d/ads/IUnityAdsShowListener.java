/* Stand-in for the Unity Ads SDK: the show callback type; the app passes none. */
package com.unity3d.ads;

public interface IUnityAdsShowListener {
}
