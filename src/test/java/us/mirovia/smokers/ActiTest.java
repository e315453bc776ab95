/*
 * Robolectric tests of Acti that drive it through lifecycle controllers, simulated touches and the
 * main looper. They check window flags, the cigarette image, the rate prompt, ad log lines, and
 * the particle overlays the Leonids ParticleSystem lays over the decor view. The helpers for
 * preferences, logs and touches come from FirstActivityTest. Robolectric resets app state between
 * tests, so each test begins on a first open unless it writes preferences itself.
 */
package us.mirovia.smokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mirovia.smokers.FirstActivityTest.logged;
import static us.mirovia.smokers.FirstActivityTest.prefs;
import static us.mirovia.smokers.FirstActivityTest.touch;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActiTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed.
     */
    private static Acti open() {
        return Robolectric.buildActivity(Acti.class).setup().get();
    }

    /** The views laid over the window: one for the background system and one for each live burst. */
    private static int overlays(Acti acti) {
        // Advancing the main looper one simulated second runs pending particle frames, so a system
        // whose particles have all expired has removed its overlay before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One child of the decor view is the window's own content, so subtracting one leaves only
        // the overlays.
        return ((ViewGroup) acti.getWindow().getDecorView()).getChildCount() - 1;
    }

    private static int cigarette(Acti acti) {
        // getCreatedFromResId gives the resource the cig drawable was built from, so callers
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) acti.findViewById(R.id.cig)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openIsFullScreenWithBackgroundSmoke() {
        Acti acti = open();
        int flags = acti.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(acti.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The StartApp consent call logs its type, timestamp and flag after setUserConsent, so
        // this prefix checks that consent was given with type pas.
        assertTrue(logged("StartApp", "setUserConsent pas"));
        // Only the background smoke is running; no burst has started yet.
        assertEquals(1, overlays(acti));
    }

    @Test
    public void holdingSmokesTenBurstsASecondUntilRelease() {
        Acti acti = open();
        touch(acti.findViewById(R.id.aaaa), MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.ok, cigarette(acti));
        // Subtracting the background system leaves the bursts started during the one simulated
        // second; about ten a second are expected, and 8 to 11 allows for frame timing.
        int held = overlays(acti) - 1;
        assertTrue(held >= 8 && held <= 11);
        touch(acti.findViewById(R.id.aaaa), MotionEvent.ACTION_UP);
        assertEquals(R.drawable.afg, cigarette(acti));
        // Expects the same total as during the hold, background included.
        assertEquals(held + 1, overlays(acti));
    }

    @Test
    public void stopEndsTheLoopAndResumeStartsExactlyOne() {
        ActivityController<Acti> controller = Robolectric.buildActivity(Acti.class).setup();
        Acti acti = controller.get();
        touch(acti.findViewById(R.id.aaaa), MotionEvent.ACTION_DOWN);
        // The touch is still down when the activity stops, yet after idling only the background
        // overlay may remain, so stopping must end the burst loop.
        controller.pause().stop();
        assertEquals(1, overlays(acti));
        // The extra pause and resume check that repeated resumes do not stack loops: with the
        // touch still down from before the stop, the burst count must stay in the range of a
        // single loop.
        controller.restart().start().resume().pause().resume();
        int held = overlays(acti) - 1;
        assertTrue(held >= 8 && held <= 11);
    }

    @Test
    public void firstOpenOnlyClearsFlagLaterOpensPrompt() {
        open();
        // The first open writes first=false and shows no dialog; the second open shows the prompt,
        // recognised by its dontshow box, and shows no StartApp ad.
        assertFalse(prefs().getBoolean("first", true));
        assertNull(ShadowDialog.getLatestDialog());
        open();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dontshow));
        assertFalse(logged("StartApp", "showAd"));
    }

    @Test
    public void ratedOrNeverShowOpenShowsAdInstead() {
        for (String flag : new String[]{"rated", "nevershowrate"}) {
            // Each pass clears every preference, marks a later open with one opt-out flag, and
            // clears the log so it cannot see the previous pass's lines.
            prefs().edit().clear().putBoolean("first", false).putBoolean(flag, true).commit();
            ShadowLog.clear();
            open();
            assertNull(ShadowDialog.getLatestDialog());
            // Instead of the prompt, a Unity interstitial is shown; the show call logs its
            // placement id.
            assertTrue(logged("UnityAds", "show Interstitial_Android"));
            assertFalse(logged("StartApp", "showAd"));
        }
    }

    @Test
    public void backRunsStartAppHookAndClosesEndingTheSmoke() {
        ActivityController<Acti> controller = Robolectric.buildActivity(Acti.class).setup();
        Acti acti = controller.get();
        acti.onBackPressed();
        assertTrue(logged("StartApp", "onBackPressed"));
        assertTrue(acti.isFinishing());
        controller.pause().stop().destroy();
        // Thirty simulated seconds let every particle expire after destroy, so a background system
        // still emitting would leave an overlay and break the zero count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, overlays(acti));
    }
}
