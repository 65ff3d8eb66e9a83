/*
 * Drives SettingsActivity under Robolectric on a 1280x720 landscape mdpi screen. Each section is
 * opened by clicking its index in the settings grid. The test then checks either the views the
 * section shows or what it writes through SettingsManager and the tvix_data preferences. Every
 * test starts from the state seed() builds, and resetLocale() undoes any application locale a test
 * set. The helpers run in one order: start() builds the activity, open() clicks a grid item and
 * returns the frame container, and row(), press() and backAndSave() act on that section. Tests
 * poll with Screens.waitFor while background work finishes and save PNGs with Screens.shot.
 */
package com.obnolia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.activities.SettingsActivity;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.managers.SettingsManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.testsupport.StandIns;
import com.obnolia.utils.LocaleHelper;
import com.obnolia.utils.PlaylistPreferenceHelper;

import org.junit.After;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Each settings section, opened from the grid as the user opens it, behind a seeded playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    /**
     * The MAC the status and playlists sections are expected to show; seed() stores it under
     * tvix_data/device_mac before each test.
     */
    private static final String MAC = "00:1A:79:12:34:56";
    private Context ctx;
    /**
     * Used to seed values and read expected ones; tests that check what the activity wrote build a
     * new SettingsManager instead of reusing this one.
     */
    private SettingsManager settings;

    @Before
    public void seed() {
        ctx = RuntimeEnvironment.getApplication();
        // Seeds a delivered playlist before each test; the status test expects its current
        // playlist id in the playlist row.
        StandIns.seedDeliveredPlaylist(ctx);
        // LoadingActivity stores the device MAC here before home opens
        ctx.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).edit().putString("device_mac", MAC).apply();
        settings = new SettingsManager(ctx);
    }

    @After
    public void resetLocale() {
        // Clears any application locale set through AppCompatDelegate, such as pt-BR from the
        // language test, and puts the JVM default back to US English, so a locale chosen in one
        // test does not carry into the next.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        Locale.setDefault(Locale.US);
    }

    private static SettingsActivity start() {
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so the grid is laid out and its items can be clicked.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the grid item at index, as a click or OK on it does. */
    private static ViewGroup open(SettingsActivity s, int index) {
        GridView grid = s.findViewById(R.id.settings_grid_view);
        // The index is passed as both position and row id; getChildAt(index) needs that grid item
        // to be laid out as a child view.
        grid.performItemClick(grid.getChildAt(index), index, index);
        // The condition is already true, so this call only idles the main looper once, letting the
        // section's posted work run before the container is read.
        Screens.waitFor("section", () -> true);
        return s.findViewById(R.id.settings_frame_container);
    }

    private static String row(View section, int rowId) {
        // Each status row id names a row whose textStatusValue child holds the shown value, and
        // that text is returned.
        return ((TextView) section.findViewById(rowId).findViewById(R.id.textStatusValue)).getText().toString();
    }

    private static void press(View section, String digits) {
        int[] ids = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        // Each char c picks ids[c - '0'], so '7' clicks btn_7; digits must be 0 to 9 only, because
        // any other char falls outside the ten-entry array.
        for (char c : digits.toCharArray()) section.findViewById(ids[c - '0']).performClick();
    }

    /** Back, then Yes on the save prompt it raises. */
    private static void backAndSave(SettingsActivity s) {
        // Back from these sections raises a save prompt; its Yes button is reorderConfirmYes for
        // both the hidden-category and reorder sections.
        s.onBackPressed();
        View yes = ShadowDialog.getLatestDialog().findViewById(R.id.reorderConfirmYes);
        yes.performClick();
        // One idle pass lets the save started by Yes run before the test reads the stored values.
        Screens.waitFor("saved", () -> true);
    }

    @Test
    public void statusRowsShowDeviceSettingsAndExpiry() {
        SettingsActivity s = start();
        Screens.shot(s, "settings_grid");
        View section = open(s, 0);
        assertEquals(MAC, row(section, R.id.statusRowDevice));
        assertEquals(settings.getCurrentPlaylistId(), row(section, R.id.statusRowPlaylist));
        assertEquals("ExoPlayer", row(section, R.id.statusRowLivePlayer));
        assertEquals("ExoPlayer", row(section, R.id.statusRowVodPlayer));
        assertEquals(settings.getCurrentLanguage(), row(section, R.id.statusRowLanguage));
        // A fresh seed is expected to show the midnight theme, and ExoPlayer for both live and
        // VOD.
        assertEquals("midnight", row(section, R.id.statusRowTheme));
        // The subscription row must show expire_date exactly as stored; with no such key the
        // expected text would be the fallback "?".
        assertEquals(ctx.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).getString("expire_date", "?"),
                row(section, R.id.statusRowSubscription));
        Screens.shot(s, "settings_status");
    }

    @Test
    public void parentalPinChangesOnlyWithTheCurrentPinAndFourToSixDigits() {
        SettingsActivity s = start();
        View section = open(s, 1);
        Screens.shot(s, "settings_parental");
        EditText current = section.findViewById(R.id.currentPasswordInput);
        EditText next = section.findViewById(R.id.newPasswordInput);
        View save = section.findViewById(R.id.btn_save_password);

        // No field has been focused yet, so these digits go to whichever field holds focus on
        // opening; the toast shows they were taken as a wrong current PIN.
        press(section, "1111");
        next.requestFocus();
        press(section, "2468");
        save.performClick();
        assertEquals(s.getString(R.string.parental_invalid_current), ShadowToast.getTextOfLatestToast());

        // Both fields are emptied and focus is put back on the current field, so press() types
        // there again.
        current.setText("");
        next.setText("");
        current.requestFocus();
        // 0000 passes as the current PIN, as the final checks confirm.
        press(section, "0000");
        next.requestFocus();
        // Two digits are under the four-digit minimum, so the save gives the too-short toast.
        press(section, "12");
        save.performClick();
        assertEquals(s.getString(R.string.pin_too_short_error), ShadowToast.getTextOfLatestToast());

        // Appended to "12", these five digits would make 1234567; the field keeps only six, so it
        // holds 123456.
        press(section, "34567"); // the seventh digit is refused
        assertEquals("123456", next.getText().toString());
        save.performClick();
        assertEquals(s.getString(R.string.parental_password_success), ShadowToast.getTextOfLatestToast());
        // Fresh SettingsManager instances confirm the stored PIN changed: 123456 now verifies and
        // the old 0000 does not.
        assertTrue(new SettingsManager(ctx).verifyParentControlPin("123456"));
        assertFalse(new SettingsManager(ctx).verifyParentControlPin("0000"));
    }

    @Test
    public void wallpaperChoiceIsAppliedByHome() {
        SettingsActivity s = start();
        View section = open(s, 2);
        section.findViewById(R.id.wallpaper_card_2).performClick();
        // Only the chosen card's check mark is visible; card 6 stays hidden.
        assertEquals(View.VISIBLE, section.findViewById(R.id.wallpaper_check_2).getVisibility());
        assertEquals(View.GONE, section.findViewById(R.id.wallpaper_check_6).getVisibility());
        Screens.shot(s, "settings_wallpaper");
        // Apply finishes settings; a home activity built afterwards must load wallpaper_2, which
        // is read back through the drawable's created-from resource id.
        section.findViewById(R.id.applyThemeBtn).performClick();
        assertTrue(s.isFinishing());

        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
        ImageView background = home.findViewById(R.id.homeBackgroundImage);
        assertEquals(R.drawable.wallpaper_2, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void languageChoiceIsStoredAppliedAndRelaunches() {
        SettingsActivity s = start();
        ViewGroup section = open(s, 3);
        Screens.shot(s, "settings_language");
        // The language list is reached as the section's last child rather than by id.
        RecyclerView grid = (RecyclerView) section.getChildAt(section.getChildCount() - 1);
        List<SettingsManager.Language> languages = settings.getAvailableLanguages();
        int brazil = -1;
        // The loop index is used as the adapter position, so the list from getAvailableLanguages
        // is taken to be in the grid's order.
        for (int i = 0; i < languages.size(); i++) if ("pt-rBR".equals(languages.get(i).code)) brazil = i;
        // findViewHolderForAdapterPosition gives null for an unbound position, so the scroll is
        // followed by an idle pass that lets layout bind the row before it is clicked.
        grid.scrollToPosition(brazil);
        Screens.waitFor("laid out", () -> true);
        grid.findViewHolderForAdapterPosition(brazil).itemView.performClick();

        // The choice is checked three ways: the stored code, the AppCompat application locale, and
        // a context wrapped by LocaleHelper.
        assertEquals("pt-rBR", new SettingsManager(ctx).getCurrentLanguage());
        assertEquals(new Locale("pt", "BR"), AppCompatDelegate.getApplicationLocales().get(0));
        assertEquals(new Locale("pt", "BR"), LocaleHelper.wrap(ctx).getResources().getConfiguration().getLocales().get(0));
        Screens.waitFor("relaunch", () -> true);
        // The relaunch is LoadingActivity with CLEAR_TOP set, and settings itself finishes.
        Intent relaunch = shadowOf(s).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(s.isFinishing());
    }

    @Test
    public void livePlayerAndVodPlayerChoicesAreStored() {
        SettingsActivity s = start();
        View section = open(s, 4);
        section.findViewById(R.id.playerCardVLC).performClick();
        Screens.shot(s, "settings_live_player");
        // RebuiltChannelPageActivity.shouldUseVlcForUrl reads this
        assertEquals(SettingsManager.PlayerType.VLC, new SettingsManager(ctx).getLivePlayer());
        // Back closes the live player section so the grid can be clicked again for the VOD player.
        s.onBackPressed();

        section = open(s, 5);
        section.findViewById(R.id.playerCardAndroid).performClick();
        Screens.shot(s, "settings_vod_player");
        assertEquals(SettingsManager.PlayerType.ANDROID, new SettingsManager(ctx).getVodPlayer());
    }

    @Test
    public void hiddenCategoriesAreSavedForLiveMoviesAndSeries() {
        SettingsActivity s = start();
        ViewGroup section = open(s, 6);
        // Categories load in the background; this polls for up to 40 s of real time, with 100 ms
        // clock steps, until Mystery is shown.
        Screens.waitFor("categories", 40000, 100, () -> Screens.findText(section, "Mystery") != null);
        // Each row is found by its exact text and cast to CheckBox, so the row showing a category
        // name must itself be the check box.
        for (String name : new String[] {"News", "Comedy", "Mystery"}) {
            ((CheckBox) Screens.findText(section, name)).performClick();
        }
        // Ends check-box state animations so the screenshot shows their final state.
        section.jumpDrawablesToCurrentState();
        Screens.shot(s, "settings_hide_categories");
        backAndSave(s);

        // read by RebuiltChannelPageActivity, MovieActivity and SeriesActivity
        SettingsManager read = new SettingsManager(ctx);
        // Each checked name lands in its own type's set: News under live, Comedy under vod,
        // Mystery under series; Sports, never clicked, stays visible.
        assertTrue(read.isCategoryHidden("News", "live"));
        assertFalse(read.isCategoryHidden("Sports", "live"));
        assertEquals(new java.util.HashSet<>(Arrays.asList("Comedy")), read.getHiddenCategorySet("vod"));
        assertEquals(new java.util.HashSet<>(Arrays.asList("Mystery")), read.getHiddenCategorySet("series"));
    }

    @Test
    public void exportedSettingsImportBackWithTheirTypes() {
        // Stores one value of each kind the export must carry: a boolean, an int and a string set.
        settings.setParentControlEnabled(false);
        settings.setPlayerResizeMode(3);
        settings.setHiddenCategorySet("live", new HashSet<>(Arrays.asList("News", "Kids")));
        String exported = settings.exportSettings();
        // Every value is then changed, so the import has something to restore while the keys still
        // hold values of the same types.
        settings.setParentControlEnabled(true); // a key held now keeps its type
        settings.setPlayerResizeMode(0);
        settings.setHiddenCategorySet("live", Collections.emptySet());
        // The import must report success and restore false, 3 and {News, Kids}.
        assertTrue(settings.importSettings(exported));
        assertFalse(settings.isParentControlEnabled());
        assertEquals(3, settings.getPlayerResizeMode());
        assertEquals(new HashSet<>(Arrays.asList("News", "Kids")), settings.getHiddenCategorySet("live"));

        // After clearAllSettings no key is held, so the boolean and int must come back from the
        // exported text alone.
        settings.clearAllSettings(); // on a fresh install the exported types are used
        assertTrue(settings.importSettings(exported));
        assertFalse(settings.isParentControlEnabled());
        assertEquals(3, settings.getPlayerResizeMode());
    }

    @Test
    public void reorderedCategoriesKeepTheirNewOrder() {
        // The leanback feature makes the device report as a TV, the mode in which a long press
        // picks a row up.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        SettingsActivity s = start();
        ViewGroup section = open(s, 7);
        Screens.waitFor("categories", 40000, 100, () -> Screens.findText(section, "Mystery") != null);
        RecyclerView live = section.findViewById(R.id.live_reorder_list);
        // The VOD order as shown before any move; only the live list is moved, so the saved VOD
        // order must equal it.
        List<String> movies = ((com.obnolia.adapters.SimpleReorderAdapter) ((RecyclerView) section.findViewById(R.id.vod_reorder_list)).getAdapter()).getData();
        // The row at position 0, which the expected order shows was News, ahead of Sports.
        View news = live.findViewHolderForAdapterPosition(0).itemView;
        news.performLongClick(); // on TV a long press picks the row up, D-pad down moves it
        // One D-pad down moves News one place, so News and Sports swap, giving Sports, News, Kids,
        // Adult XXX.
        news.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Screens.waitFor("moved", () -> true);
        Screens.shot(s, "settings_reorder_categories");
        backAndSave(s);

        // ChannelManager.applyUserLiveOrder and MovieActivity read these
        SettingsManager read = new SettingsManager(ctx);
        assertEquals(Arrays.asList("Sports", "News", "Kids", "Adult XXX"), read.getLiveCategoryOrder());
        assertEquals(movies, read.getVodCategoryOrder());
    }

    @Test
    public void playlistsSectionListsShowsQrAndSwitches() {
        // Two playlist URLs with ids 1 and 2 are persisted before the activity starts, so the
        // playlists section has two cards to show.
        TvixApiService.PlaylistInfoResponse delivered = new TvixApiService.PlaylistInfoResponse();
        delivered.playlistUrls = new ArrayList<>();
        String[][] lists = {{"1", "Stand-in playlist", StandIns.playlistUrl()},
                {"2", "Second list", StandIns.contentBase() + "/get.php?username=second&password=pass2&type=m3u_plus"}};
        for (String[] l : lists) {
            TvixApiService.PlaylistUrl url = new TvixApiService.PlaylistUrl();
            url.id = l[0];
            url.name = l[1];
            url.url = l[2];
            delivered.playlistUrls.add(url);
        }
        PlaylistPreferenceHelper.persistResponse(ctx, delivered);

        SettingsActivity s = start();
        ViewGroup section = open(s, 8);
        GridLayout cards = section.findViewById(R.id.playlistGrid);
        assertEquals(2, cards.getChildCount());
        assertNotNull(Screens.findText(cards, "Second list"));
        // The section also shows a QR drawable and the MAC stored by seed().
        assertNotNull(((ImageView) section.findViewById(R.id.playlistQrCode)).getDrawable());
        assertEquals(MAC, ((TextView) section.findViewById(R.id.playlistMacAddress)).getText().toString());
        Screens.shot(s, "settings_playlists");

        // Choosing the second card makes 2 the current playlist and stores "second", the username
        // query parameter of its URL, as xtream_username.
        cards.getChildAt(1).performClick();
        assertEquals("2", new SettingsManager(ctx).getCurrentPlaylistId());
        SharedPreferences data = ctx.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        assertEquals("second", data.getString("xtream_username", null));
        // The restart comes later; this polls for up to 10 s with 200 ms steps, and peek leaves
        // the intent in place so the next line can take it.
        Screens.waitFor("restart", 10000, 200, () -> shadowOf(s).peekNextStartedActivity() != null);
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void latePlaylistRefreshDoesNotCoverTheGridAfterBack() {
        SettingsActivity s = start();
        GridView grid = s.findViewById(R.id.settings_grid_view);
        // The playlists item is clicked directly, without open()'s idle pass, so back lands before
        // the section's refresh has answered.
        grid.performItemClick(grid.getChildAt(8), 8, 8);
        s.onBackPressed(); // before the panel refresh answers
        // The condition turns true only after 3 s of real time, so waitFor keeps pumping the
        // looper and its clock that long, giving the late refresh time to arrive; the 10 s limit
        // is not reached first.
        long end = System.currentTimeMillis() + 3000;
        Screens.waitFor("refresh", 10000, 100, () -> System.currentTimeMillis() > end);
        // After the late answer the grid still shows and the section container stays gone.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.settings_frame_container).getVisibility());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndReportsTheSize() throws Exception {
        File images = new File(ctx.getCacheDir(), "poster_images");
        images.mkdirs();
        // Writes 2048 bytes under poster_images and 1024 under api_data in the cache directory.
        write(new File(images, "a.png"), 2048);
        File api = new File(ctx.getCacheDir(), "api_data");
        api.mkdirs();
        write(new File(api, "b.json"), 1024);
        // The expected total counts every file under both the internal and external cache
        // directories, measured before the activity starts, so it includes files other than these
        // two.
        long total = size(ctx.getCacheDir()) + size(ctx.getExternalCacheDir());

        SettingsActivity s = start();
        View section = open(s, 9);
        TextView image = section.findViewById(R.id.textImageCacheSize);
        // The sizes appear later, so this polls until the image size shows 2048 formatted the way
        // the screen formats it; the data and total rows are then read.
        Screens.waitFor("sizes", () -> image.getText().toString().equals(Formatter.formatShortFileSize(s, 2048)));
        assertEquals(Formatter.formatShortFileSize(s, 1024), ((TextView) section.findViewById(R.id.textDataCacheSize)).getText().toString());
        assertEquals(Formatter.formatShortFileSize(s, total), ((TextView) section.findViewById(R.id.textTotalCacheSize)).getText().toString());
        Screens.shot(s, "settings_clear_cache");

        section.findViewById(R.id.buttonClearCache).performClick();
        TextView status = section.findViewById(R.id.textCacheStatus);
        // The success message embeds the total freed, in the same short format.
        String done = s.getString(R.string.settings_clear_cache_success, Formatter.formatShortFileSize(s, total));
        Screens.waitFor("cleared", () -> done.equals(status.getText().toString()));
        // Both directories are removed, not only emptied.
        assertFalse(images.exists());
        assertFalse(api.exists());
    }

    private static void write(File f, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes the given number of zero bytes.
            out.write(new byte[bytes]);
        }
    }

    /**
     * Sums file lengths recursively: null or missing gives 0, a file gives its length, a directory
     * the sum of its children, and a directory that cannot be listed counts as 0. A cache holding
     * only a 2048-byte and a 1024-byte file gives 3072.
     */
    private static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += size(c);
        return sum;
    }

    @Test
    public void lateHiddenCategoriesDoNotCoverTheSectionOpenedMeanwhile() throws Exception {
        SettingsActivity s = start();
        GridView grid = s.findViewById(R.id.settings_grid_view);
        // Opens hide-categories and backs out before its load ends, then opens the status section
        // in its place.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        s.onBackPressed(); // before the categories have loaded
        ViewGroup status = open(s, 0);
        // Series categories being stored shows that the late load has finished.
        Screens.waitFor("categories", 40000, 100, () -> !new SettingsManager(ctx).getLastSeriesCategories().isEmpty());
        // A half-second real-time pause lets work handed back by that load reach the main looper,
        // and the idle pass then runs it.
        Thread.sleep(500);
        Screens.waitFor("posted", () -> true);
        // The status section must still be shown, with no category rows put over it.
        assertNull(Screens.findText(status, "Mystery"));
        assertNotNull(status.findViewById(R.id.statusRowDevice));
    }
}
