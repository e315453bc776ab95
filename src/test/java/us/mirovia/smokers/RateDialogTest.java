/*
 * Robolectric tests of the rate prompt that Acti shows on a later open. They cover its dontshow
 * box, its close view, its rate image, and the rated and nevershowrate preferences these write.
 * Each test marks first=false before launching so the prompt appears, then drives the latest
 * dialog.
 */
package us.mirovia.smokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mirovia.smokers.FirstActivityTest.prefs;
import static us.mirovia.smokers.FirstActivityTest.shown;
import static us.mirovia.smokers.FirstActivityTest.touch;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /** Acti shows the prompt on a later open. */
    private static Acti openPrompt() {
        // commit() writes synchronously, so the flag is stored before the activity launches.
        prefs().edit().putBoolean("first", false).commit();
        return Robolectric.buildActivity(Acti.class).setup().get();
    }

    @Test
    public void closeStoresDontShowAgain() {
        Acti acti = openPrompt();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox dontShow = dialog.findViewById(R.id.dontshow);
        // The box starts unchecked when nevershowrate is unset.
        assertFalse(dontShow.isChecked());
        dontShow.setChecked(true);
        dialog.findViewById(R.id.close).performClick();
        assertTrue(prefs().getBoolean("nevershowrate", false));
        assertFalse(dialog.isShowing());

        // A new prompt reads nevershowrate back and shows the box checked.
        new RateDialog().showDialog(acti);
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.dontshow)).isChecked());
    }

    @Test
    public void rateStoresRatedAndOpensMarket() {
        Acti acti = openPrompt();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView rate = dialog.findViewById(R.id.imageView1);
        // DOWN and UP are sent separately to see the pressed image, rateon, and then the released
        // image, rateoff.
        touch(rate, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.rateon, shown(rate));
        touch(rate, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.rateoff, shown(rate));
        assertTrue(prefs().getBoolean("rated", false));
        assertEquals("market://details?id=us.mirovia.smokers", shadowOf(acti).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateDismissesWhenMarketCannotOpen() {
        openPrompt();
        // Makes the market launch throw; rated must still be stored and the dialog must still
        // dismiss.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView rate = dialog.findViewById(R.id.imageView1);
        touch(rate, MotionEvent.ACTION_DOWN);
        touch(rate, MotionEvent.ACTION_UP);
        assertTrue(prefs().getBoolean("rated", false));
        assertFalse(dialog.isShowing());
    }
}
