package com.obnolia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.ChannelPageActivity;
import com.obnolia.activities.ModernChannelActivity;
import com.obnolia.activities.MoviePlayerActivity;
import com.obnolia.activities.OptimizedChannelPageActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Job 19: the other channel screens, each opened by an explicit Intent, list channels and play one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

    private Context ctx;

    @Before
    public void seedPlaylist() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    static String liveUrl(String id) {
        return StandIns.contentBase() + "/live/" + StandIns.username() + "/" + StandIns.password() + "/" + id + ".ts";
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(ctx, screen)).setup().get();
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void channelPageListsChannelsAndZapsToTheNextOne() throws Exception {
        ChannelPageActivity screen = open(ChannelPageActivity.class);
        RecyclerView channels = screen.findViewById(R.id.channelRecyclerView);
        PlayerView playerView = screen.findViewById(R.id.playerView);
        waitFor("channels", () -> channels.getAdapter().getItemCount() > 1
                && channels.findViewHolderForAdapterPosition(1) != null && playerView.getPlayer() != null);
        assertTrue(((RecyclerView) screen.findViewById(R.id.categoryRecyclerView)).getAdapter().getItemCount() > 0);
        assertEquals(rowText(channels, 0, R.id.itemPrimaryText), text(screen, R.id.channelTitleText));

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(rowText(channels, 1, R.id.itemPrimaryText), text(screen, R.id.channelTitleText));
        assertEquals(liveUrl("102"), playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
