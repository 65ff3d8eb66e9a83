package com.obnolia.rebuilt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.testsupport.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waits and look-ups shared by the Live TV tests (the screen loads on its own threads). */
public final class LiveTests {

    private LiveTests() {
    }

    /** Pumps the main looper (and its clock) until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS); // the app's clock moves too
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets the screen's timers run (debounces, posted focus moves). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Presses a key on the screen (down and up), as a remote does. */
    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stream URL the embedded player was given last, or "". */
    static String playing(Activity activity) {
        Player player = ((PlayerView) activity.findViewById(com.obnolia.R.id.rebuiltPlayerView)).getPlayer();
        MediaItem item = player != null ? player.getCurrentMediaItem() : null;
        return item != null && item.localConfiguration != null ? item.localConfiguration.uri.toString() : "";
    }

    /** Opens a category the way the remote does: focus its row, OK. */
    static void openCategory(RebuiltChannelPageActivity live, String name) throws InterruptedException {
        RecyclerView cats = live.findViewById(com.obnolia.R.id.rebuiltCategoryList);
        int row = rows(cats).indexOf(name);
        cats.getChildAt(row).requestFocus();
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        pass(500);
    }

    /** Starts the live screen behind the licence gate and waits until its lists are filled. */
    static RebuiltChannelPageActivity open(Intent intent) throws InterruptedException {
        return open(intent, false);
    }

    /** As open(intent); touch: a phone's touch screen instead of a TV remote's keys. */
    static RebuiltChannelPageActivity open(Intent intent, boolean touch) throws InterruptedException {
        StandIns.seedDeliveredPlaylist(RuntimeEnvironment.getApplication());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(touch);
        RebuiltChannelPageActivity live = Robolectric.buildActivity(RebuiltChannelPageActivity.class, intent).setup().get();
        RecyclerView cats = live.findViewById(com.obnolia.R.id.rebuiltCategoryList);
        RecyclerView chans = live.findViewById(com.obnolia.R.id.rebuiltChannelList);
        if (!waitFor(() -> cats.getAdapter().getItemCount() > 2 && chans.getChildCount() > 0, 30000)) {
            throw new AssertionError("live lists not filled");
        }
        pass(200);
        return live;
    }

    /** The primary texts of a list's bound rows, top to bottom. */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(com.obnolia.R.id.itemPrimaryText);
            out.add(t.getText().toString());
        }
        return out;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File png(Activity activity, String name) throws Exception {
        return com.obnolia.testsupport.Screenshots.png(activity.getWindow().getDecorView(), name);
    }
}
