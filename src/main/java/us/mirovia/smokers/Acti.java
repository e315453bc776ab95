/*
 * Runs the smoking screen: a full-screen view with a background particle emitter that runs the
 * whole time, plus a play area that, while held, swaps the cigarette image and makes a 100 ms
 * handler poll add one smoke particle per tick from view c. onResume starts the poll once, guarded
 * by mRunning, and onStop cancels it. onCreate also starts Unity Ads and asks it to load an
 * interstitial. Whether an ad shows on open depends on preference flags that RateDialog writes.
 * ads() then prefers a loaded Unity interstitial and falls back to StartApp.
 */
package us.mirovia.smokers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.Random;

public class Acti extends Activity {

    private SharedPreferences prefs;
    private ImageView cig;
    private ParticleSystem particleSystem;
    /**
     * Alias of this that the anonymous poll runnable casts to Activity when it builds a particle
     * system.
     */
    private Context context = this;

    private Handler mHandler = new Handler();
    /**
     * Only calls start(); stop() removes it from the handler together with the poll task.
     */
    private Runnable mSleepTask = new Runnable() {
        public void run() {
            start();
        }
    };
    /**
     * True from onResume until onStop, so a second resume cannot queue a second, parallel poll
     * chain.
     */
    private boolean mRunning = false;

    /**
     * Delay in ms between polls; at one particle per tick, a held finger yields about 10 particles
     * per second.
     */
    private static int POLL_INTERVAL = 100;
    private Runnable mPollTask = new Runnable() {
        public void run() {
            // clicked is written by the touch listener on the main thread, and this task runs on
            // that same thread through mHandler, so the two never race.
            if (clicked) {
                try {
                    // Each tick builds a fresh one-shot system that holds up to 120 particles
                    // living 9500 ms and emits a single particle from view c. Its end scale is
                    // random from 1 to 4, because nextInt(4) returns 0 to 3 before the +1.
                    new ParticleSystem((Activity) context, 120, R.drawable.afvge, 9500)
                            .setSpeedModuleAndAngleRange(0.019f, 0.03f, 0, 360)
                            .setSpeedByComponentsRange(-0.04f, 0.04f, -0.08f, -0.09f)
                            .setAcceleration(0.00001f, 20)
                            .setInitialRotationRange(0, 360)
                            .addModifier(new AlphaModifier(0, 255, 0, 300))
                            .addModifier(new AlphaModifier(255, 20, 300, 12000))
                            .addModifier(new ScaleModifier(0.1f, new Random().nextInt(4)+1, 0, 4000))
                            .oneShot(findViewById(R.id.c), 1);
                } catch (Exception | Error e) {
                }
            }
            // Rescheduling sits outside the try, so a failed burst still keeps the poll going; the
            // chain ends only when stop() removes the task.
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    private void start() {
        // Posts the first poll after one interval; every later poll reschedules itself.
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        // Clearing the flag lets the next onResume start the poll again.
        mRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mRunning) {
            mRunning = true;
            try {
                start();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    @Override
    protected void onDestroy() {
        // Stops the background emitter that the end of onCreate started.
        particleSystem.stopEmitting();
        super.onDestroy();
    }

    private void ads() {
        // No ads are shown before a fixed moment in time
        if (System.currentTimeMillis() > FirstActivity.time) {
            // unityReady is set only by the load listener, so before a load succeeds every ad goes
            // to StartApp.
            if (unityReady) {
                UnityAds.show(activity, INTERSTITIAL_PLACEMENT_ID, new UnityAdsShowOptions(), null);
            } else {
                StartAppAd.showAd(activity);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The StartApp SDK sees the back press before the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(), true);
        // Initialization is asynchronous. On success the interstitial load starts and the load
        // listener decides about an ad on open. On failure unityReady stays false, so a wanted ad
        // on open goes straight to StartApp.
        UnityAds.initialize(this.getApplicationContext(), FirstActivity.UNITY, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                UnityAds.load(INTERSTITIAL_PLACEMENT_ID, loadListener);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                if (adsOnLoad) {
                    ads();
                }
            }
        });
        setContentView(R.layout.a);

        // The first launch only clears the flag. Later launches show the rate dialog unless
        // "nevershowrate" or "rated" is set. Only then does an ad show on open, once loading has
        // succeeded or failed.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (prefs.getBoolean("first", true)) {
            // commit writes synchronously, so the cleared flag is stored before the screen goes
            // on.
            prefs.edit().putBoolean("first", false).commit();
        } else if (!prefs.getBoolean("nevershowrate", false) && !prefs.getBoolean("rated", false)) {
            try {
                new RateDialog().showDialog(activity);
            } catch (Exception e) {
            }
        } else {
            adsOnLoad = true;
        }

        cig = findViewById(R.id.cig);
        RelativeLayout play = findViewById(R.id.aaaa);
        play.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cig.setImageResource(R.drawable.ok);
                    clicked = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    clicked = false;
                    cig.setImageResource(R.drawable.afg);
                }
                // Returning true on DOWN keeps the later UP and CANCEL events of the same gesture
                // coming to this listener.
                return true;
            }
        });

        // The background emitter holds up to 120 particles living 29500 ms and emits 4 per second
        // from point (-5000, -5000), which is off the left and top of the screen.
        particleSystem = new ParticleSystem(this, 120, R.drawable.afvge, 29500);
        particleSystem.setSpeedByComponentsRange(0.01f, 0.04f, -0.01f, -0.02f)
                .setAcceleration(0.0000003f, 30)
                .setInitialRotationRange(0, 360)
                .addModifier(new AlphaModifier(0, 255, 0, 300))
                .addModifier(new AlphaModifier(255, 20, 300, 12000))
                .addModifier(new ScaleModifier(0.04f, 1.2f, 300, 13000))
                .emit(-5000, -5000, 4);
    }

    /**
     * True only between a DOWN and the next UP or CANCEL on the play area.
     */
    private boolean clicked = false;

    final String INTERSTITIAL_PLACEMENT_ID = "Interstitial_Android";
    boolean unityReady = false;
    /**
     * Set in onCreate only when neither the first-launch branch nor the rate dialog ran.
     */
    private boolean adsOnLoad = false;

    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // From now on ads() uses Unity Ads instead of StartApp.
            unityReady = true;
            if (adsOnLoad) {
                ads();
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            // unityReady stays false here, so an ad on open still falls back to StartApp.
            if (adsOnLoad) {
                ads();
            }
        }
    };
}
