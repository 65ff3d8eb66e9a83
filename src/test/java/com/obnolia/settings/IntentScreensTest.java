package com.obnolia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.AnalyticsReportActivity;
import com.obnolia.activities.CategoryManagementActivity;
import com.obnolia.activities.InstructionsActivity;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.SubscriptionActivity;
import com.obnolia.managers.ChannelManager;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** Jobs 30 and 31: the screens nothing in the app opens, each started by an explicit Intent behind a seeded playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentScreensTest {

    private Context ctx;

    @Before
    public void seed() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        ChannelManager.clearInstance(); // it reads the Xtream login once, when made
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void categoryManagementHidesAndOrdersLiveCategories() {
        boolean[] loaded = {false};
        ChannelManager.getInstance(ctx).loadChannelsFromPlaylist(new ChannelManager.ChannelCallback() {
            @Override public void onCategoriesLoaded(java.util.List<ChannelManager.Category> categories) { loaded[0] = true; }
            @Override public void onChannelsLoaded(java.util.List<ChannelManager.Channel> channels) { }
            @Override public void onChannelSelected(ChannelManager.Channel channel) { }
            @Override public void onError(String error) { }
            @Override public void onPlaybackError(String message) { }
            @Override public void onPlaybackStarted() { }
        });
        Screens.waitFor("live categories", () -> loaded[0]);

        CategoryManagementActivity screen = start(CategoryManagementActivity.class);
        RecyclerView list = screen.findViewById(R.id.category_recycler_view);
        Screens.waitFor("rows", () -> Screens.findText(list, "Sports") != null);
        String sportsId = null;
        for (ChannelManager.Category c : ChannelManager.getInstance(ctx).getCategories()) {
            if ("Sports".equals(c.categoryName)) sportsId = c.categoryId;
        }
        View sportsRow = (View) Screens.findText(list, "Sports").getParent().getParent();
        ((SwitchCompat) sportsRow.findViewById(R.id.visibility_switch)).performClick();
        Screens.shot(screen, "category_management");
        screen.findViewById(R.id.save_button).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(Set.of(sportsId), prefs.getStringSet("hidden_categories", null));
        assertTrue(("," + prefs.getString("category_order", "") + ",").contains("," + sportsId + ","));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void subscriptionShowsActiveExpiredOrNone() {
        SubscriptionActivity active = start(SubscriptionActivity.class);
        Screens.waitFor("user info", () -> active.findViewById(R.id.active_subscription_layout).getVisibility() == View.VISIBLE);
        assertEquals("Kullanıcı: " + StandIns.username(), ((TextView) active.findViewById(R.id.user_info_text)).getText().toString());
        Screens.shot(active, "subscription");

        // A refused login falls back to the stored login and the expiry a past answer left
        SharedPreferences data = ctx.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        data.edit().putString("xtream_password", "changed").apply();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putLong("subscription_expiry", System.currentTimeMillis() - 86400000L).apply();
        ChannelManager.clearInstance();
        SubscriptionActivity expired = start(SubscriptionActivity.class);
        Screens.waitFor("expired", () -> expired.findViewById(R.id.expired_subscription_layout).getVisibility() == View.VISIBLE);

        data.edit().remove("xtream_username").remove("xtream_password").apply();
        ChannelManager.clearInstance();
        SubscriptionActivity none = start(SubscriptionActivity.class);
        Screens.waitFor("none", () -> none.findViewById(R.id.no_subscription_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void instructionsListTheirSteps() {
        InstructionsActivity screen = start(InstructionsActivity.class);
        RecyclerView steps = screen.findViewById(R.id.instructions_recycler_view);
        assertEquals(9, steps.getAdapter().getItemCount());
        assertTrue(((TextView) screen.findViewById(R.id.intro_text)).getText().length() > 0);
        assertNotNull(Screens.findText(steps, "1. Playlist Ekleme"));
        Screens.shot(screen, "instructions");
    }

    @Test
    public void analyticsReportShowsRunsTestsAndClears() {
        for (int i = 0; i < 2; i++) { // Movies opened twice: its loader misses its cache, then hits it
            RecyclerView menu = start(MovieActivity.class).findViewById(R.id.tvixMovieCategoryRecyclerView);
            Screens.waitFor("the movie menu", () -> menu.getAdapter() != null && menu.getAdapter().getItemCount() >= 7);
        }
        AnalyticsReportActivity screen = start(AnalyticsReportActivity.class);
        TextView report = screen.findViewById(R.id.reportTextView);
        String text = report.getText().toString();
        assertTrue(text, text.startsWith("Performance Analytics Report") && text.contains("Movies: 50.0%"));
        // the load times behind the report's "Movies: …ms" line, which reads 0ms for none and for a quick load alike
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("performance_analytics", Context.MODE_PRIVATE)
                .getString("load_movies_duration_metrics", "[]").contains("value"));

        screen.findViewById(R.id.runTestButton).performClick();
        Screens.waitFor("tests", () -> report.getText().toString().contains("OPTIMIZATION TEST REPORT"));
        assertEquals(screen.getString(R.string.tests_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.runTestButton).isEnabled());
        Screens.shot(screen, "analytics_report");

        screen.findViewById(R.id.clearDataButton).performClick();
        assertEquals(screen.getString(R.string.analytics_cleared), report.getText().toString());
    }
}
