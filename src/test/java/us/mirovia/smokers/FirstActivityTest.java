/*
 * Robolectric tests of FirstActivity, plus the static helpers that ActiTest and RateDialogTest
 * import. Each test launches the activity with setup() and acts on its views. Results come from
 * the ad log lines, the app's shared preferences, the next started intent and the latest shown
 * dialog. The cross-promotion tests start a local HTTP host that serves house-ad files, and the
 * @After hook stops it. The shake and cross-promotion tests wait in real time with Thread.sleep,
 * then idle the main looper to run whatever was posted meanwhile.
 */
package us.mirovia.smokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import houseads.HouseAdsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /**
     * Set only by crossPromotion(); it stays null in every other test, so stopHost() does nothing
     * for them.
     */
    private HttpServer host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop(0);
            // System properties are JVM-wide, so clearing them keeps later tests in the same run
            // from inheriting the proxy settings.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Matches by prefix because the logging calls append their arguments; gives true if any line
     * under the tag starts with message, and false when the tag has no lines.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The preference file named after the package, in private mode; the tests read first,
        // runned, cam, rated and nevershowrate from it.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Registers a bare PackageInfo with the shadow package manager, which is all these
            // tests need for the app to count the package as installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static FirstActivity launch() {
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action) {
        // Sends one event at (1, 1) with zero times and no meta state; callers send DOWN and UP
        // separately to see the pressed and released images.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void launchSetsUpWindowAndAdsAndCountsRuns() {
        FirstActivity activity = launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(logged("StartApp", "setUserConsent pas"));
        // runned counts launches: it is 1 after the first and 2 after the second, within one
        // test's preferences.
        assertEquals(1, prefs().getLong("runned", 0));
        launch();
        assertEquals(2, prefs().getLong("runned", 0));
    }

    @Test
    public void startOpensActi() {
        FirstActivity activity = launch();
        activity.findViewById(R.id.start).performClick();
        assertEquals(Acti.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOkShowsLoadedInterstitial() {
        launch().findViewById(R.id.about).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(dialog).getTitle().toString());
        // The About message must contain FirstActivity.policy.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(FirstActivity.policy));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the OK click before checking for the interstitial's
        // log line.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("UnityAds", "show Interstitial_Android"));
    }

    @Test
    public void shareOpensChooserAndFailureShowsAd() {
        FirstActivity activity = launch();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Smokers", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=us.mirovia.smokers", send.getStringExtra(Intent.EXTRA_TEXT));

        // A share that launches normally shows no ad.
        assertFalse(logged("UnityAds", "show"));
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which Robolectric otherwise never does; the second share therefore fails and the ad is
        // shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.share).performClick();
        assertTrue(logged("UnityAds", "show Interstitial_Android"));
    }

    @Test
    public void cameraBoxDefaultsCheckedStoresAndShowsAd() {
        CheckBox box = launch().findViewById(R.id.checkBox1);
        assertTrue(box.isChecked());
        box.setChecked(false);
        // Unchecking stores cam=false at once and shows an ad; a fresh launch reads the value back
        // unchecked.
        assertFalse(prefs().getBoolean("cam", true));
        assertTrue(logged("UnityAds", "show Interstitial_Android"));
        assertFalse(((CheckBox) launch().findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void moreAppsShowsFirstFourNotInstalledAndOpensMarket() {
        // Two promoted packages are installed, so the row holds only the four expected icons, in
        // FirstActivity's order.
        install("us.smokers.fakecall", "us.modern.thermometer.smokers");
        FirstActivity activity = launch();
        LinearLayout row = activity.findViewById(R.id.houseapps);
        int[] expected = {R.drawable.hourglass, R.drawable.clapphone, R.drawable.bubblelevel, R.drawable.whistlephonefinder};
        assertEquals(expected.length, row.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], shown((ImageView) row.getChildAt(i)));
        }
        // The second icon opens the market page of the clap phone finder package.
        row.getChildAt(1).performClick();
        assertEquals("market://details?id=us.clap.phone.finder.smokers",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With launches made to fail, clicking an icon shows the interstitial instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.getChildAt(0).performClick();
        assertTrue(logged("UnityAds", "show Interstitial_Android"));
    }

    @Test
    public void allInstalledShowsPlaceholderWhoseReleaseShowsAd() {
        // packagesInOrder lists every promoted package, so once all are installed the row holds a
        // single placeholder.
        install(FirstActivity.packagesInOrder);
        LinearLayout row = launch().findViewById(R.id.houseapps);
        assertEquals(1, row.getChildCount());
        ImageView placeholder = (ImageView) row.getChildAt(0);
        // Pressing shows appdayon and no ad; releasing shows appdayoff and then the ad.
        touch(placeholder, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.appdayon, shown(placeholder));
        assertFalse(logged("UnityAds", "show"));
        touch(placeholder, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.appdayoff, shown(placeholder));
        assertTrue(logged("UnityAds", "show Interstitial_Android"));
    }

    private static boolean shaking(LinearLayout row) {
        // Runs the main-looper tasks due by now so shakes can start, then clears each icon's
        // animations so the next call sees only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        for (int i = 0; i < row.getChildCount(); i++) {
            any |= !shadowOf(row.getChildAt(i)).getAnimations().isEmpty();
            shadowOf(row.getChildAt(i)).clearAnimations();
        }
        return any;
    }

    @Test
    public void iconsShakeEveryFiveSecondsOnlyWhileResumed() throws InterruptedException {
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        LinearLayout row = controller.get().findViewById(R.id.houseapps);
        // 5.6 s covers one five-second period plus some slack.
        Thread.sleep(5600);
        assertTrue(shaking(row));
        controller.pause();
        Thread.sleep(5000); // the sleep under way when paused may still end in one shake
        // The result is ignored here; this call only discards that possible last shake.
        shaking(row);
        Thread.sleep(5000);
        assertFalse(shaking(row));
        controller.resume();
        Thread.sleep(5600);
        assertTrue(shaking(row));
    }

    /**
     * Kept so the second half of the cross-promotion test can show a HouseAdsDialog over the same
     * activity.
     */
    private FirstActivity activity;

    private Dialog crossPromotion() throws Exception {
        host = HouseAdsHost.start(new File("stubs/houseads/files"));
        activity = launch();
        // Polls every 10 ms for up to 3 s of real time, idling the main looper each time, until a
        // dialog shows; the result is null if none appears.
        for (long end = System.currentTimeMillis() + 3000; ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void crossPromotionShowsServedImageThatOpensMarket() throws Exception {
        Dialog dialog = crossPromotion();
        ImageView image = dialog.findViewById(R.id.imageView1);
        // The served image is 300 px wide, so this confirms the dialog shows the bitmap the host
        // sent.
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        image.performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=us.smokers.megazoom", market.getDataString());
        // Clicking the image both opens the market page and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // A null bitmap is enough because only the close view is tested here.
        new HouseAdsDialog().showDialog(activity, "us.smokers.megazoom", null);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void crossPromotionSkipsInstalledPackage() throws Exception {
        install("us.smokers.megazoom");
        // When the promoted package is installed, no dialog appears within the 3 s wait.
        assertNull(crossPromotion());
    }

    @Test
    public void backRunsStartAppHookAndCloses() {
        FirstActivity activity = launch();
        activity.onBackPressed();
        assertTrue(logged("StartApp", "onBackPressed"));
        assertTrue(activity.isFinishing());
    }
}
