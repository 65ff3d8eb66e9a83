/*
 * Opens screens by explicit Intent over a seeded playlist and checks category management, the
 * subscription screen, the instructions and the analytics report. Category management is tested
 * end to end: a hide and a reorder are saved, the live channel page is opened to show their
 * effect, and a reset then restores both. Each test builds activities with start, polls with
 * Screens.waitFor and reads row text through names. ChannelManager's single instance is cleared
 * before each test and again whenever a test changes the stored login, so the next screen reads
 * the new login.
 */
package com.obnolia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.AnalyticsReportActivity;
import com.obnolia.activities.CategoryManagementActivity;
import com.obnolia.activities.InstructionsActivity;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.activities.SubscriptionActivity;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The screens nothing in the app opens, each started by an explicit Intent behind a seeded playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentScreensTest {

    /**
     * Application context, set again before every test; its preferences are edited directly to set
     * up login and expiry cases.
     */
    private Context ctx;

    @Before
    public void seed() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        ChannelManager.clearInstance(); // it reads the Xtream login once, when made
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup runs create, start and resume and makes the activity visible before it is
        // returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The names a screen's list shows, top to bottom (rows bound by the screen). */
    private static List<String> names(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // Walks attached child views in layout order, not adapter items, so it shows only rows
        // laid out on the 1280x720 screen; the lists here fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    @Test
    public void categoryManagementHidesAndOrdersLiveCategories() throws Exception {
        CategoryManagementActivity screen = start(CategoryManagementActivity.class);
        RecyclerView list = screen.findViewById(R.id.category_recycler_view);
        Screens.waitFor("rows", () -> list.getChildCount() == 4);
        // Four live categories in playlist order, and below, their item counts as the screen
        // formats them.
        assertEquals(List.of("News", "Sports", "Kids", "Adult XXX"), names(list, R.id.category_name));
        assertEquals(List.of("3 öğe", "2 öğe", "1 öğe", "1 öğe"), names(list, R.id.category_count));

        // Hide Sports, drag Kids to the top (the screen's drag callback, one row at a time), save
        ((SwitchCompat) list.getChildAt(1).findViewById(R.id.visibility_switch)).performClick();
        // The screen's ItemTouchHelper and that helper's private mCallback are read by reflection
        // so onMove can be called directly, standing in for a drag gesture.
        Field helper = CategoryManagementActivity.class.getDeclaredField("itemTouchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(helper.get(screen));
        // Row 2 (Kids) is moved to 1 and then to 0, one step per call as a drag would, giving
        // Kids, News, Sports, Adult XXX.
        for (int row = 2; row > 0; row--) {
            drag.onMove(list, list.findViewHolderForAdapterPosition(row), list.findViewHolderForAdapterPosition(row - 1));
        }
        Screens.shot(screen, "category_management");
        screen.findViewById(R.id.save_button).performClick();
        // Save must close the screen.
        assertTrue(screen.isFinishing());

        RebuiltChannelPageActivity live = start(RebuiltChannelPageActivity.class);
        RecyclerView cats = live.findViewById(R.id.rebuiltCategoryList);
        // (after the playlist parse, which replaces the rows a stored playlist's preload shows first)
        Screens.waitFor("Sports left out, Kids first", () ->
                List.of("Favourites", "Last watched", "Kids", "News", "Adult XXX").equals(names(cats, R.id.itemPrimaryText)));
        live.finish();

        // Reset brings Sports and the first order back
        CategoryManagementActivity again = start(CategoryManagementActivity.class);
        RecyclerView list2 = again.findViewById(R.id.category_recycler_view);
        Screens.waitFor("rows", () -> list2.getChildCount() == 4);
        // Reopening shows the saved order, with Sports at position 2 switched off.
        assertEquals(List.of("Kids", "News", "Sports", "Adult XXX"), names(list2, R.id.category_name));
        assertFalse(((SwitchCompat) list2.getChildAt(2).findViewById(R.id.visibility_switch)).isChecked());
        again.findViewById(R.id.reset_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("reset", () -> List.of("News", "Sports", "Kids", "Adult XXX").equals(names(list2, R.id.category_name)));
        assertTrue(((SwitchCompat) list2.getChildAt(1).findViewById(R.id.visibility_switch)).isChecked());
        SettingsManager settings = new SettingsManager(ctx);
        // Reset must clear both the stored hidden set and the stored live order, not only the rows
        // shown.
        assertTrue(settings.getHiddenCategorySet("live").isEmpty() && settings.getLiveCategoryOrder().isEmpty());
    }

    @Test
    public void subscriptionShowsActiveExpiredOrNone() {
        SubscriptionActivity active = start(SubscriptionActivity.class);
        Screens.waitFor("user info", () -> active.findViewById(R.id.active_subscription_layout).getVisibility() == View.VISIBLE);
        // The user line shows the stored username after the screen's label.
        assertEquals("Kullanıcı: " + StandIns.username(), ((TextView) active.findViewById(R.id.user_info_text)).getText().toString());
        Screens.shot(active, "subscription");

        // A refused login falls back to the stored login and the expiry a past answer left
        SharedPreferences data = ctx.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        // Changing the stored password is what makes the login refused; the expiry is set 86400000
        // ms (one day) in the past so the fallback reads as expired.
        data.edit().putString("xtream_password", "changed").apply();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putLong("subscription_expiry", System.currentTimeMillis() - 86400000L).apply();
        // Cleared so the new screen's ChannelManager reads the changed password.
        ChannelManager.clearInstance();
        SubscriptionActivity expired = start(SubscriptionActivity.class);
        Screens.waitFor("expired", () -> expired.findViewById(R.id.expired_subscription_layout).getVisibility() == View.VISIBLE);

        // With both credentials removed there is no login, and the screen must show its
        // no-subscription layout.
        data.edit().remove("xtream_username").remove("xtream_password").apply();
        ChannelManager.clearInstance();
        SubscriptionActivity none = start(SubscriptionActivity.class);
        Screens.waitFor("none", () -> none.findViewById(R.id.no_subscription_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void instructionsListTheirSteps() {
        InstructionsActivity screen = start(InstructionsActivity.class);
        RecyclerView steps = screen.findViewById(R.id.instructions_recycler_view);
        // Nine steps in the instructions list.
        assertEquals(9, steps.getAdapter().getItemCount());
        assertTrue(((TextView) screen.findViewById(R.id.intro_text)).getText().length() > 0);
        assertNotNull(Screens.findText(steps, "1. Playlist Ekleme"));
        Screens.shot(screen, "instructions");

        // the action bar shows its title above the content, and its Up arrow closes the screen
        TextView title = Screens.findText(screen.getWindow().getDecorView(), "Kullanım Kılavuzu");
        // The title's parent is taken as the action bar; comparing window positions checks that
        // the content starts at or below the bar's bottom edge.
        ViewGroup bar = (ViewGroup) title.getParent();
        int[] barAt = new int[2];
        int[] contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        screen.findViewById(android.R.id.content).getLocationInWindow(contentAt);
        assertTrue(title.isShown() && contentAt[1] >= barAt[1] + bar.getHeight());
        // The bar's ImageButton is the Up arrow; clicking it must finish the screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void analyticsReportShowsRunsTestsAndClears() {
        for (int i = 0; i < 2; i++) { // Movies opened twice: its loader misses its cache, then hits it
            RecyclerView menu = start(MovieActivity.class).findViewById(R.id.tvixMovieCategoryRecyclerView);
            // At least seven entries means the movie category menu has loaded.
            Screens.waitFor("the movie menu", () -> menu.getAdapter() != null && menu.getAdapter().getItemCount() >= 7);
        }
        AnalyticsReportActivity screen = start(AnalyticsReportActivity.class);
        TextView report = screen.findViewById(R.id.reportTextView);
        String text = report.getText().toString();
        // One cache miss and one hit from the two opens give the 50.0% the report shows for
        // Movies.
        assertTrue(text, text.startsWith("Performance Analytics Report") && text.contains("Movies: 50.0%"));
        // the load times behind the report's "Movies: …ms" line, which reads 0ms for none and for a quick load alike
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("performance_analytics", Context.MODE_PRIVATE)
                .getString("load_movies_duration_metrics", "[]").contains("value"));

        // The tests run in the background; the wait ends when their report heading appears, and
        // the button must be enabled again afterwards.
        screen.findViewById(R.id.runTestButton).performClick();
        Screens.waitFor("tests", () -> report.getText().toString().contains("OPTIMIZATION TEST REPORT"));
        assertEquals(screen.getString(R.string.tests_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.runTestButton).isEnabled());
        Screens.shot(screen, "analytics_report");

        screen.findViewById(R.id.clearDataButton).performClick();
        // Clearing replaces the whole report with the cleared message.
        assertEquals(screen.getString(R.string.analytics_cleared), report.getText().toString());
    }

    @Test
    public void analyticsTestsRunTwiceShowOneReport() {
        AnalyticsReportActivity screen = start(AnalyticsReportActivity.class);
        TextView report = screen.findViewById(R.id.reportTextView);
        View run = screen.findViewById(R.id.runTestButton);
        // Each round waits for the button to come back enabled and for the summary, so the second
        // run starts only after the first has ended.
        for (int i = 0; i < 2; i++) {
            run.performClick();
            Screens.waitFor("tests", () -> run.isEnabled() && report.getText().toString().contains("TEST SUMMARY"));
        }
        String text = report.getText().toString();
        // Equal first and last positions mean the heading appears once: the second run replaced
        // the first report instead of adding to it.
        assertEquals(text.indexOf("OPTIMIZATION TEST REPORT"), text.lastIndexOf("OPTIMIZATION TEST REPORT"));
    }
}
