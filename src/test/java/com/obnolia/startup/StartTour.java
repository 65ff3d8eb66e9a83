package com.obnolia.startup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obnolia.R;
import com.obnolia.testsupport.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): mvn -B test -Dtest=StartTour
 * Robolectric plays the host: with the stand-ins of stubs/ up, it starts the app from the manifest's
 * launcher Intent, follows each Activity the app starts (pumping the main looper and moving its clock on
 * while the app waits), writes target/screens/n-Activity.png of each screen and prints its name. A dialog
 * the app opens is drawn over its screen; the first-run service agreement is accepted as a user would.
 * As on a device, the stand-ins are up and WorkManager is initialised before the app starts (HostedApplication).
 * The licence stand-in refuses every device, so the tour ends on the activation-required (or upload) screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    @Test
    public void tour() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        int n = 0;
        while (next != null && next.getComponent() != null && n < 12) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            pumpUntil(() -> false, 1500);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean asking = dialog != null && dialog.isShowing();
            n = shoot(activity, asking ? dialog : null, n, dir);
            if (asking && dialog.findViewById(R.id.button_accept) != null) {
                dialog.findViewById(R.id.button_accept).performClick();
            }
            Intent[] started = new Intent[1];
            pumpUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
            if (started[0] == null) {
                System.out.println("Stays on " + type.getSimpleName() + " (no further screen)");
            }
            if (asking) {
                n = shoot(activity, null, n, dir); // the screen behind the answered dialog
            }
            next = started[0];
        }
    }

    /** Pumps the main looper (its clock moves 50 ms a step) until the condition holds or maxMs have passed. */
    public static boolean pumpUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    static int shoot(Activity activity, Dialog dialog, int n, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        String name = (n + 1) + "-" + activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : "");
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " -> " + file.getPath());
        return n + 1;
    }
}
