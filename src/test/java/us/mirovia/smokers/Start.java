/*
 * A runnable demo with no assertions. It launches FirstActivity with the house-ads host up and
 * waits up to 5 s of real time for the cross-promotion dialog. It then prints whether a dialog
 * appeared and every UnityAds and StartApp log line, and saves a PNG of the window. Native
 * graphics mode and the xxhdpi qualifier make the drawing produce real pixels at that density.
 */
package us.mirovia.smokers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import houseads.HouseAdsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android starts its launcher, with the house-ads host stand-in up; run by
 * `mvn test -Dtest=Start`. Prints the ad stand-ins' log lines and writes target/first.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer host = HouseAdsHost.start(new File("stubs/houseads/files"));
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 5000; ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The host is stopped as soon as the wait ends, because nothing after this fetches from
        // it.
        host.stop(0);
        System.out.println("Cross-promotion dialog shown: " + (ShadowDialog.getLatestDialog() != null));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UnityAds") || item.tag.equals("StartApp")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        // One more simulated second runs queued main-looper work, such as particle frames, before
        // the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size under the xxhdpi configuration.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first.png");
    }
}
