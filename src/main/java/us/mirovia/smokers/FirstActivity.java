/*
 * Drives the start menu. onCreate counts launches in the shared preferences, wires the start,
 * about, share and checkbox controls, and fills a row with icons for listed packages that are not
 * installed. It also starts a background thread that, every 5000 ms, posts a bounce or up-down
 * animation for a random icon to the main thread. onPause and onResume retire and replace that
 * thread through shakingIcons and the static shakeThread. Two chained AsyncTasks fetch a short
 * text, read a package name from it and, if that package is missing, fetch an image for a
 * HouseAdsDialog.
 */
package us.mirovia.smokers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FirstActivity extends Activity {

    /**
     * Identity of the one loop allowed to run. Each loop exits once this stops pointing at its own
     * thread, so assigning a new thread retires older loops after their current sleep.
     */
    private static volatile Thread shakeThread;
    /**
     * This starts true so that the onResume right after onCreate does not start a second thread;
     * onCreate starts the first one. onPause sets it false, and the loop ends after its current
     * sleep, up to 5000 ms; so does a loop whose thread a newer shakeThread has replaced.
     */
    private volatile boolean shakingIcons = true;
    /**
     * Picks bounce when true and upDown when false, flipped after every shake; it is only read and
     * written in runnables on the main thread.
     */
    private boolean animationType = true;
    /**
     * Never empty once onCreate ends: it holds either the fallback image or at least one package
     * icon, which keeps nextInt(size) in the shake runnables from getting a zero bound.
     */
    private List<ImageView> iconsViews = new ArrayList<ImageView>();
    private Handler mHandler = new Handler();
    private int timeBetweenShakes = 5000;
    private Handler handler = new Handler();

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the catch means not installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // This only signals the loop; the loop notices after its current sleep.
        shakingIcons = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (!shakingIcons) {
            shakingIcons = true;

            // Nulling first makes any older loop fail its identity check, even when no new thread
            // is created below.
            shakeThread = null;
            // bounce is assigned in onCreate, so this check passes only after that setup.
            if (bounce != null && iconsViews != null) {
                shakeThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        while (shakingIcons && shakeThread == Thread.currentThread()) {
                            try {
                                // The sleep comes first, so the first shake lands 5000 ms after
                                // the thread starts; an interrupt lands in the catch and the loop
                                // checks its conditions again.
                                Thread.sleep(timeBetweenShakes);
                                // Views may only be animated on the main thread, so the background
                                // thread posts the work instead of touching iconsViews itself.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // With three icons, nextInt(3) picks index 0, 1 or 2; any
                                        // icon may repeat, while the animation kind strictly
                                        // alternates.
                                        int index = new Random().nextInt(iconsViews.size());
                                        if (animationType) {
                                            iconsViews.get(index).startAnimation(bounce);
                                        } else {
                                            iconsViews.get(index).startAnimation(upDown);
                                        }
                                        animationType = !animationType;
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                shakeThread.start();
            }
        }
        super.onResume();
    }

    private Context context = this;
    private LinearLayout houseapps;

    Activity activity = this;

    public static final String policy = "http://developer.example/Smokers/Mirovia.html";
    public static final String STARTAPP = "YOUR_STARTAPP_APP_ID";
    public static final String UNITY = "YOUR_UNITY_GAME_ID";
    /**
     * Epoch milliseconds compared with System.currentTimeMillis() in ads() of both activities;
     * before it, no ad is shown.
     */
    public static final long time = 1694138400000L;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(), true);

        UnityAds.initialize(this.getApplicationContext(), UNITY, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                UnityAds.load(INTERSTITIAL_PLACEMENT_ID, loadListener);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {

            }
        });

        // The download runs off the main thread; its text is parsed in onPostExecute back on the
        // main thread.
        new DownloadTask(this).execute("http://developer.example/makefunads.txt");

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Each onCreate adds one to "runned", starting from 0 when the key is absent; commit
        // writes synchronously.
        long timesRun = prefs.getLong("runned", 0);
        prefs.edit().putLong("runned", ++timesRun).commit();

        setContentView(R.layout.first);

        clicked = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
        resumed = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move2);

        start = findViewById(R.id.start);
        about = findViewById(R.id.about);
        share = findViewById(R.id.share);

        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the smoking screen; this button does not trigger an ad.
                startActivity(new Intent(getApplicationContext(), Acti.class));
            }
        });

        about.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAbout();
            }
        });

        share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception while building or starting the share chooser falls back to an ad
                // attempt.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The shared text is this app's store web page, built from its own package
                    // name.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                } catch (Exception e) {
                    ads();
                }
            }
        });

        camera = findViewById(R.id.checkBox1);
        // Checked by default when "cam" was never stored.
        camera.setChecked(prefs.getBoolean("cam", true));
        camera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each toggle is saved at once and also triggers an ad attempt.
                prefs.edit().putBoolean("cam", isChecked).commit();
                ads();
            }
        });

        showFromCorner = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_from_corner);
        bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        upDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up_down);
        houseapps = findViewById(R.id.houseapps);

        List<String> packagesNotInstalled = new ArrayList<String>();
        List<Integer> iconsIds = new ArrayList<Integer>();

        // packagesInOrder and iconsInOrder are parallel arrays: entry i of one pairs with entry i
        // of the other, so both must keep the same length and order. Missing packages keep their
        // list order.
        for (int i = 0; i < packagesInOrder.length; i++) {
            if (!isPackageInstalled(packagesInOrder[i], getApplicationContext())) {
                packagesNotInstalled.add(packagesInOrder[i]);
                iconsIds.add(iconsInOrder[i]);
            }
        }

        // When every listed package is installed, one fallback image takes the whole row: it swaps
        // drawables while pressed and calls ads() on release.
        if (packagesNotInstalled.size() == 0) {
            final ImageView imageView = new ImageView(FirstActivity.this);
            imageView.setImageResource(R.drawable.appdayoff);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(30, 30, 30, 30);
            imageView.setLayoutParams(params);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageView.setImageResource(R.drawable.appdayon);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView.setImageResource(R.drawable.appdayoff);
                        ads();
                    }
                    return true;
                }
            });
            iconsViews.add(imageView);
            houseapps.addView(imageView);
            houseapps.startAnimation(showFromCorner);
        } else {
            for (int i = 0; i < packagesNotInstalled.size(); i++) {
                // At most four icons are shown: with 7 missing packages, indices 0 to 3 get views
                // and the rest are skipped.
                if (i < 4) {
                    ImageView imageView = new ImageView(FirstActivity.this);
                    imageView.setImageResource(iconsIds.get(i));
                    // Width 0 with weight 1 gives each icon an equal share of the row width.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.setMargins(30, 30, 30, 30);
                    imageView.setLayoutParams(params);
                    // Holds this pass's index for the listener, which looks up the package in
                    // packagesNotInstalled when tapped.
                    final int position = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + packagesNotInstalled.get(position)));
                                startActivity(intent);
                            } catch (Exception e) {
                                ads();
                            }
                        }
                    });
                    iconsViews.add(imageView);
                    houseapps.addView(imageView);
                    houseapps.startAnimation(showFromCorner);
                }
            }
        }

        // shakeThread is assigned before start(), so the new loop passes its identity check from
        // the first pass.
        shakeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (shakingIcons && shakeThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(timeBetweenShakes);
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                int index = new Random().nextInt(iconsViews.size());
                                if (animationType) {
                                    iconsViews.get(index).startAnimation(bounce);
                                } else {
                                    iconsViews.get(index).startAnimation(upDown);
                                }
                                animationType = !animationType;
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });
        shakeThread.start();
    }

    /**
     * Twelve package names, promoted in this order; index-matched with iconsInOrder.
     */
    public static String[] packagesInOrder = new String[]{
            "us.smokers.fakecall",
            "us.sandtimer.hourglass.smokers",
            "us.modern.thermometer.smokers",
            "us.clap.phone.finder.smokers",
            "us.bubble.level.smokers",
            "us.whistle.phone.finder.smokers",
            "us.kitchen.weight.smokers",
            "us.smokers.megazoom",
            "us.virtual.beer.alcohol.free.smokers",
            "us.smokers.spideronphone",
            "us.universalapps.smoke.virtual.cigarette",
            "us.universalapps.virtua.lighter.cigarette"
    };

    public static int[] iconsInOrder = new int[]{
            R.drawable.fakecall,
            R.drawable.hourglass,
            R.drawable.thermo,
            R.drawable.clapphone,
            R.drawable.bubblelevel,
            R.drawable.whistlephonefinder,
            R.drawable.weight,
            R.drawable.zoom,
            R.drawable.beer,
            R.drawable.spider,
            R.drawable.cigarette,
            R.drawable.lighter
    };

    private CheckBox camera;
    private ImageView start, about, share;
    private Animation clicked, resumed, showFromCorner, bounce, upDown;

    /**
     * Fetches up to 1000 characters of text. A null result means any failure; an empty string
     * means an empty body.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... urls) {
            InputStream is = null;
            String str = null;
            try {
                // Only urls[0] is used; execute is called with one URL.
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s and connect timeout 15 s, so a silent server ends the task
                // with null instead of blocking it.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                is = conn.getInputStream();

                str = readIt(is, 1000);
            } catch (Exception e) {
            } finally {
                // Closing in finally releases the stream on both the success and the failure path.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            return str;
        }

        /**
         * Fills a buffer of len chars. read returns -1 at end of stream, which ends the loop, so a
         * 300-char body gives a 300-char string and a 5000-char body is cut at 1000.
         */
        public String readIt(InputStream stream, int len) throws IOException,
                UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            int n = 0, read;
            while (n < len && (read = reader.read(buffer, n, len - n)) > 0) {
                n += read;
            }
            return new String(buffer, 0, n);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.length() > 0) {
                try {
                    // Takes the first space-separated token and the second piece of its '=' split:
                    // for "id=a.b.c more" that is "a.b.c". A token without '=' throws, and the
                    // catch then shows nothing.
                    String pack = result.split(" ")[0].split("=")[1];
                    if (!isPackageInstalled(pack, context)) {
                        // The image is fetched only for a package that is not installed, so an
                        // installed app is not promoted.
                        new BitmapDownloadTask(pack, context).execute("http://developer.example/makefunads.png");
                    }
                } catch (Exception e) {
                }
            }
        }

        private boolean isPackageInstalled(String packagename, Context context) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * context must be an Activity because onPostExecute casts it; here it is the FirstActivity
     * handed down by DownloadTask.
     */
    private class BitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        private Context context;
        private String pack;

        public BitmapDownloadTask(String pack, Context context) {
            this.context = context;
            this.pack = pack;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and onPostExecute treats
                // that as no dialog.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The download can outlast the screen, so isFinishing keeps the dialog off an activity
            // that is closing.
            if (result != null && !((Activity) context).isFinishing()) {
                new HouseAdsDialog().showDialog((Activity) context, pack, result);
            }
        }
    }

    final String INTERSTITIAL_PLACEMENT_ID = "Interstitial_Android";
    boolean unityReady = false;

    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            // Later ads() calls switch from StartApp to Unity Ads.
            unityReady = true;
        }

        // A failed load leaves unityReady false, so StartApp stays the fallback.
        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        }
    };

    private void ads() {
        // No ads are shown before a fixed moment in time
        if (System.currentTimeMillis() > time) {
            // Same choice as in Acti: use the Unity interstitial once loaded, otherwise StartApp.
            if (unityReady) {
                UnityAds.show(activity, INTERSTITIAL_PLACEMENT_ID, new UnityAdsShowOptions(), null);
            } else {
                StartAppAd.showAd(activity);
            }
        }
    }

    @Override
    public void onBackPressed() {
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    private void showAbout() {
        // The positive button only triggers an ad attempt; AlertDialog closes itself when a button
        // is pressed.
        new AlertDialog.Builder(context)
                .setTitle("About")
                .setMessage("E-cigarette simulator is a virtual electric cigarette! Use it to fool friends. Privacy policy: " + policy)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ads();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
