/*
 * Builds a settings screen as a grid of tiles from menuItems; choosing a tile hides the grid,
 * clears settingsFrameContainer and routes the tile id through showSettingContent to a section
 * builder that inflates a view and appends it with showDynamicView. The field currentSection names
 * the section on screen, and background loaders check it before drawing, so a result that arrives
 * after the user has left is dropped. The hide-categories and reorder sections keep pending state
 * and dirty flags, and back handling in grid mode runs maybePromptHideSave, then
 * maybePromptReorderSave, before closing the section with hideGridContent or finishing. Category
 * lists are assembled on worker threads from cached names, saved orders and blocking manager
 * callbacks, while choosing a playlist or language persists the choice and leads to an app
 * restart.
 */
package com.obnolia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.HideCategoryGridAdapter;
import com.obnolia.adapters.LanguageAdapter;
import com.obnolia.adapters.SettingsMenuAdapter;
import com.obnolia.adapters.SimpleReorderAdapter;
import com.obnolia.managers.MovieManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.SettingsManager;
import com.obnolia.models.MovieCategory;
import com.obnolia.models.SettingMenuItem;
import com.obnolia.ui.AutoFitGridLayoutManager;
import com.obnolia.ui.GridSpacingItemDecoration;
import com.obnolia.utils.LocaleHelper;
import com.obnolia.utils.PlaylistPreferenceHelper;
import com.obnolia.utils.PlaylistSwitchUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives onSettingItemClick from the SettingsMenuAdapter and onLanguageSelected from the
 * LanguageAdapter; both adapters are constructed with this activity as their listener.
 */
public class SettingsActivity extends AppCompatActivity 
        implements SettingsMenuAdapter.OnSettingItemClickListener, LanguageAdapter.OnLanguageSelectedListener {

    private static final String TAG = "SettingsActivity";
    
    // UI Components
    private RecyclerView settingsMenuRecyclerView;
    /**
     * Host list that the removal code deliberately keeps; in grid mode ensureContentRecyclerHost
     * creates it or re-attaches it to settingsFrameContainer after the container has been emptied,
     * and showDynamicView hides it before adding a section view.
     */
    private RecyclerView contentRecyclerView;
    /**
     * In grid mode this points at the header title; showSettingContent writes the tile title into
     * it and hideGridContent restores the default header string.
     */
    private TextView settingsTitle;
    /**
     * In grid mode this is the same object as settingsFrameContainer, which is what lets
     * hideGridContent take its removeDynamicViews branch.
     */
    private View settingsContent;
    /**
     * Created in onCreate before the grid is built; every section reads and writes its preferences
     * through this instance.
     */
    private SettingsManager settingsManager;
    
    // State
    private int currentMenuSelection = 0;
    /**
     * Names the section on screen, such as "manage_categories" or "playlist", or "menu" when the
     * grid is showing; async callbacks compare against it to decide whether their result is still
     * wanted, and the save prompts use it to decide whether their section is the active one.
     */
    private String currentSection = "menu";
    /**
     * Kept so onLanguageSelected can mark the new language on the same adapter that reported the
     * click.
     */
    private LanguageAdapter languageAdapter;
    /**
     * Used by the legacy D-pad handling only: the first DPAD_LEFT in the language section arms
     * this flag and is consumed, and a second press leaves the section; most other actions disarm
     * it.
     */
    private boolean languageExitArmed = false;
    
    /**
     * Not read or written by any method in this class.
     */
    private long lastUpdateTimestamp = 0;
    /**
     * Set by any drag move in the reorder section; saveReorderAdapters only writes orders while it
     * is true, and clearReorderContext resets it.
     */
    private boolean reorderDirty = false;
    /**
     * True only between setupReorderCategoriesUI and clearReorderContext; combined with
     * currentSection it decides whether a reorder save prompt is due.
     */
    private boolean reorderActive = false;
    /**
     * One adapter per column, kept so saveReorderAdapters can read the current order; a column
     * built with no data leaves its adapter null, and persistCategoryOrder then skips it.
     */
    private SimpleReorderAdapter reorderLiveAdapter;
    private SimpleReorderAdapter reorderVodAdapter;
    private SimpleReorderAdapter reorderSeriesAdapter;
    /**
     * Set by markHideDirty when any visibility toggle happens while hideActive is true;
     * saveHideAdapters only writes the hidden sets when it is set.
     */
    private boolean hideDirty = false;
    /**
     * Switched on by setupManageCategoriesUI after the pending sets are loaded, so toggles that
     * fire during binding before that point are not counted as edits.
     */
    private boolean hideActive = false;
    /**
     * Working copies of the hidden-category sets, loaded from settingsManager and handed to the
     * column adapters; saveHideAdapters writes these same set objects back, and clearHideContext
     * drops them.
     */
    private Set<String> pendingHiddenLive;
    private Set<String> pendingHiddenVod;
    private Set<String> pendingHiddenSeries;
    /**
     * The one list both menu adapters receive by reference; its order is the tile order, and
     * positions from onItemClick and the legacy D-pad code index straight into it, so
     * setupMenuItems refills it in place instead of replacing it.
     */
    private final List<SettingMenuItem> menuItems = new ArrayList<>();
    
    // Grid View
    private GridView settingsGridView;
    /**
     * Frame in which section views are stacked in grid mode; isGridViewMode needs it and
     * settingsGridView to be non-null.
     */
    private FrameLayout settingsFrameContainer;
    private LinearLayout upperAppLayout; // For hiding header elements
    /**
     * Only assigned by setupRecyclerViews, which drives the list-style menu instead of the grid.
     */
    private SettingsMenuAdapter settingsMenuAdapter; // legacy menu
    private com.obnolia.adapters.SettingsGridAdapter gridAdapter; // Settings grid adapter
    /**
     * Last grid position clicked or focused; -1 means none yet, and the focus listener restores it
     * when the grid regains focus.
     */
    private int gridSelectedPosition = -1; // Track selected position
    
    /**
     * All getString calls in this class, including the menu titles built in onCreate, resolve
     * through the context returned by LocaleHelper.wrap, and onLanguageSelected relaunches the app
     * so this runs again with the new choice.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    
    /**
     * The order matters: settingsManager must exist before any section runs, and menuItems must be
     * filled before setupGridViewSettings hands the list to the grid adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_grid);
        
        setupSettingsManager();
        setupMenuItems();
        setupGridViewSettings();
    }
    
    /**
     * Binds the list-style layout's views and gives its back button the same save-prompt chain the
     * grid uses: a hide prompt first, then a reorder prompt, then finish.
     */
    private void initializeViews() {
        settingsMenuRecyclerView = findViewById(R.id.settingsMenuRecyclerView);
        contentRecyclerView = findViewById(R.id.contentRecyclerView);
        settingsTitle = findViewById(R.id.settingsTitle);
        settingsContent = findViewById(R.id.settingsContent);

        View back = findViewById(R.id.settingsBackButton);
        if (back != null) {
            back.setOnClickListener(v -> {
                // finishAfterPrompts is passed instead of finish so that after the hide dialog is
                // answered the reorder prompt is still checked before the activity closes.
                if (maybePromptHideSave(this::finishAfterPrompts)) {
                    return;
                }
                if (maybePromptReorderSave(this::finish)) {
                    return;
                }
                finish();
            });
            back.setOnKeyListener((v, keyCode, event) -> {
                // Only ACTION_UP of centre, Enter or numpad Enter is handled, so one press
                // triggers one prompt and the matching ACTION_DOWN is left to the default
                // handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    if (maybePromptHideSave(this::finishAfterPrompts)) {
                        return true;
                    }
                    if (maybePromptReorderSave(this::finish)) {
                        return true;
                    }
                    finish();
                    return true;
                }
                return false;
            });
        }
    }
    
    private void setupSettingsManager() {
        settingsManager = new SettingsManager(this);
    }
    
    /**
     * The first string of each item is the id that handleModernSettingContent switches on;
     * renaming an id here without changing that switch would send the tile to the placeholder
     * view.
     */
    private void setupMenuItems() {
        menuItems.clear();
        menuItems.add(new SettingMenuItem("status_settings", getString(R.string.settings_menu_status), R.drawable.ic_tv));
        menuItems.add(new SettingMenuItem("parental_settings", getString(R.string.settings_menu_parent_control), R.drawable.ic_parent_control));
        menuItems.add(new SettingMenuItem("theme_settings", getString(R.string.settings_menu_theme), R.drawable.ic_settings));
        menuItems.add(new SettingMenuItem("language_settings", getString(R.string.settings_menu_change_language), R.drawable.ic_language));
        menuItems.add(new SettingMenuItem("live_player_settings", getString(R.string.settings_menu_live_player), R.drawable.ic_player_android));
        menuItems.add(new SettingMenuItem("vod_player_settings", getString(R.string.settings_menu_vod_player), R.drawable.ic_player_android));
        menuItems.add(new SettingMenuItem("advanced_settings", getString(R.string.settings_menu_advanced), R.drawable.ic_hide_categories));
        menuItems.add(new SettingMenuItem("reorder_categories", getString(R.string.settings_menu_reorder_categories), R.drawable.ic_reorder));
        menuItems.add(new SettingMenuItem("server_settings", getString(R.string.settings_menu_server), R.drawable.ic_playlist));
        menuItems.add(new SettingMenuItem("clear_cache_settings", getString(R.string.settings_menu_clear_cache), R.drawable.ic_history));
    }
    
    /**
     * Sets up the list-style layout: an auto-fit grid for the menu on the left and a vertical list
     * for content on the right, then selects the first menu item.
     */
    private void setupRecyclerViews() {
        // Left menu grid with auto-fit columns
        int minItemWidthDp = Math.round(
                getResources().getDimension(R.dimen.settings_grid_min_item_width) /
                        getResources().getDisplayMetrics().density);
        // The dimension is read in pixels and divided by density to get dp back; for example 320
        // px at density 2.0 rounds to 160 dp.
        AutoFitGridLayoutManager autoGrid = new AutoFitGridLayoutManager(this, minItemWidthDp);
        settingsMenuRecyclerView.setLayoutManager(autoGrid);
        settingsMenuAdapter = new SettingsMenuAdapter(menuItems, this);
        settingsMenuRecyclerView.setAdapter(settingsMenuAdapter);
        settingsMenuRecyclerView.setHasFixedSize(true);
        // Cache many items to avoid rebind on quick scroll
        settingsMenuRecyclerView.setItemViewCacheSize(100);
        // DPAD-friendly
        settingsMenuRecyclerView.setItemAnimator(null);
        // Enlarge the recycled view pool for the menu
        RecyclerView.RecycledViewPool menuPool = new RecyclerView.RecycledViewPool();
        // View type 0 is the only type these adapters are assumed to use here; raising its pool to
        // 200 keeps switching panels from inflating new item views.
        menuPool.setMaxRecycledViews(0, 200);
        settingsMenuRecyclerView.setRecycledViewPool(menuPool);

        // Consistent inter-item spacing
        int spacingPx = Math.round(getResources().getDimension(R.dimen.settings_grid_spacing));
        // Decorations stack if added twice, so the spacing is added only when none is present; a
        // span count of 0, possible before layout, falls back to 2 columns.
        if (settingsMenuRecyclerView.getItemDecorationCount() == 0) {
            settingsMenuRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
                    autoGrid.getSpanCount() > 0 ? autoGrid.getSpanCount() : 2,
                    spacingPx,
                    true
            ));
        }

        // Right content list
        contentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        contentRecyclerView.setHasFixedSize(true);
        contentRecyclerView.setItemViewCacheSize(100);
        contentRecyclerView.setItemAnimator(null);
        // Enlarge recycled pool to prevent re-inflation when switching panels
        RecyclerView.RecycledViewPool contentPool = new RecyclerView.RecycledViewPool();
        contentPool.setMaxRecycledViews(0, 200);
        contentRecyclerView.setRecycledViewPool(contentPool);
        
        // Select first item by default
        settingsMenuRecyclerView.requestFocus();
        // Selecting position 0 and showing its content gives the right panel something to display
        // before the first click.
        if (!menuItems.isEmpty()) {
            settingsMenuAdapter.setSelectedPosition(0);
            showSettingContent(menuItems.get(0).id);
        }
    }
    
    /**
     * Keeps currentMenuSelection in step with the adapter highlight; the legacy DPAD_UP and
     * DPAD_DOWN handling computes the next item from this index.
     */
    @Override
    public void onSettingItemClick(String settingId, int position) {
        currentMenuSelection = position;
        settingsMenuAdapter.setSelectedPosition(position);
        // Keep left menu visible; show right content in the same panel
        showSettingContent(settingId);
    }
    
    /**
     * Tries the current ids first, then the older ids, and falls back to a placeholder; any
     * exception from a section builder is logged and replaced by an error placeholder, so a
     * failing section does not crash the screen.
     */
    private void showSettingContent(String settingId) {
        try {
            // Opening any section disarms the two-press exit used by the language section.
            languageExitArmed = false;

            if (settingsTitle != null) {
                settingsTitle.setText(getSettingTitle(settingId));
            }

            // Modern setup pages that don't depend on old layout
            if (this.handleModernSettingContent(settingId)) return;

            // Keep legacy support if needed
            if (this.handleLegacySettingContent(settingId)) return;
            
            // Default placeholder
            View placeholder = createPlaceholderView(settingId);
            // Reached for ids neither router knows, such as "live_tv_settings", which the modern
            // router deliberately declines.
            showDynamicView(placeholder);
            
        } catch (Exception e) {
            // The error view goes through showDynamicView too, so in grid mode it lands in the
            // frame container like real content.
            Log.e(TAG, "Error in showSettingContent: " + e.getMessage(), e);
            View errorView = createErrorPlaceholder(settingId);
            showDynamicView(errorView);
        }
    }

    /**
     * Returns true when a section builder was started; the live, movies and series ids return
     * false so they fall through to the legacy router and then to the placeholder.
     */
    private boolean handleModernSettingContent(String settingId) {
        Log.d(TAG, "handleModernSettingContent: " + settingId);
        switch (settingId) {
            case "live_tv_settings":
                return false;
            case "movies_settings":
                return false;
            case "series_settings":
                return false;
            case "server_settings":
                showPlaylistContent();
                return true;
            case "parental_settings":
                showParentControlContent();
                return true;
            case "theme_settings":
                showThemeContent();
                return true;
            case "language_settings":
                showLanguageContent();
                return true;
            // Both player entries reuse one page; the flag picks whether the VOD or the live
            // player preference is read and written.
            case "live_player_settings":
                showChoosePlayerDialog(false);
                return true;
            case "vod_player_settings":
                showChoosePlayerDialog(true);
                return true;
            case "advanced_settings":
                showManageCategoriesContent();
                return true;
            case "reorder_categories":
                showReorderCategoriesGrid();
                return true;
            case "clear_cache_settings":
                showClearCacheContent();
                return true;
            case "status_settings":
                showStatusContent();
                return true;
        }
        return false;
    }

    /**
     * Older ids for the same pages; the current menu does not use these strings, but a caller
     * passing one still gets the right page.
     */
    private boolean handleLegacySettingContent(String settingId) {
        switch (settingId) {
            case "parent_control":
                showParentControlContent();
                return true;
            case "choose_vod_player":
                showChoosePlayerDialog(true);
                return true;
            case "choose_live_player":
                showChoosePlayerDialog(false);
                return true;
            case "manage_categories":
                showManageCategoriesContent();
                return true;
            case "change_theme":
                showThemeContent();
                return true;
            case "change_language":
                showLanguageContent();
                return true;
            case "change_playlist":
                showPlaylistContent();
                return true;
        }
        return false;
    }

    /**
     * Linear scan of menuItems by id; an id not in the menu, such as the legacy ones, gets the
     * literal "Settings" title.
     */
    private String getSettingTitle(String settingId) {
        for (SettingMenuItem item : menuItems) {
            if (item.id.equals(settingId)) {
                return item.title;
            }
        }
        return "Settings";
    }
    
    /**
     * Builds a PIN change page: an on-screen number pad writes into whichever of the two fields
     * last had focus, and Save validates and stores the new PIN through settingsManager.
     */
    private void showParentControlContent() {
        currentSection = "parent_control";
        
        // Parental Controls specific password input and numpad layout
        View parentControlView = getLayoutInflater().inflate(R.layout.content_parental_control, null);
        
        EditText currentPasswordInput = parentControlView.findViewById(R.id.currentPasswordInput);
        EditText newPasswordInput = parentControlView.findViewById(R.id.newPasswordInput);
        
        // Track which field is active for numpad input
        final EditText[] activeField = {currentPasswordInput}; // Initially current password
        
        // A one-element array lets these lambdas change which field the pad targets, since
        // captured locals must be effectively final; focusing either field redirects later digits
        // to it.
        currentPasswordInput.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) activeField[0] = currentPasswordInput; });
        newPasswordInput.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) activeField[0] = newPasswordInput; });
        
        // Setup numpad buttons
        View.OnClickListener numberClick = v -> {
            String digit = ((Button) v).getText().toString();
            // Caps each field at 6 digits; with "123456" already typed a further press is ignored,
            // and hardware digit keys go through the same click handler and the same cap.
            if (activeField[0] != null && activeField[0].getText().length() < 6) {
                activeField[0].append(digit);
            }
        };
        
        // Apply scale animations to all numpad buttons
        Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.focus_scale_up);
        Animation scaleDown = AnimationUtils.loadAnimation(this, R.anim.focus_scale_down);
        
        // One shared listener scales a button up when it gains focus and back down when it loses
        // it, giving D-pad users a visible cursor.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.startAnimation(scaleUp);
            } else {
                v.startAnimation(scaleDown);
            }
        };
        
        // Set click listeners for numbers
        int[] numberButtonIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, 
                                 R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        // Each button's label is its digit, which numberClick reads back with getText, so the
        // label text and not the id decides what gets typed.
        for (int buttonId : numberButtonIds) {
            View btn = parentControlView.findViewById(buttonId);
            btn.setOnClickListener(numberClick);
            btn.setOnFocusChangeListener(focusListener);
        }
        
        // Backspace button
        View btnBackspace = parentControlView.findViewById(R.id.btn_backspace);
        btnBackspace.setOnClickListener(v -> {
            // Deletes only the last character of the active field and does nothing when it is
            // empty.
            if (activeField[0] != null && activeField[0].getText().length() > 0) {
                activeField[0].getText().delete(activeField[0].getText().length() - 1, activeField[0].getText().length());
            }
        });
        btnBackspace.setOnFocusChangeListener(focusListener);
        
        // Save button logic
        View btnSave = parentControlView.findViewById(R.id.btn_save_password);
        // Checks run in this order: both fields non-empty, new PIN at least 4 digits, then current
        // PIN verified; for example a new PIN "123" stops at the length check before the current
        // PIN is ever verified.
        btnSave.setOnClickListener(v -> {
            String currentPassword = currentPasswordInput.getText().toString();
            String newPassword = newPasswordInput.getText().toString();
            
            if (currentPassword.isEmpty() || newPassword.isEmpty()) {
                Toast.makeText(this, R.string.pin_empty_error, Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (newPassword.length() < 4) {
                Toast.makeText(this, R.string.pin_too_short_error, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Only after the stored PIN matches is the new one written, so a wrong current PIN
            // leaves the stored PIN unchanged.
            if (!settingsManager.verifyParentControlPin(currentPassword)) {
                Toast.makeText(this, R.string.parental_invalid_current, Toast.LENGTH_SHORT).show();
                return;
            }
            
            settingsManager.setParentControlPin(newPassword);
            Toast.makeText(this, R.string.parental_password_success, Toast.LENGTH_LONG).show();
            
            // Both fields are cleared and focus returns to the first field, so the pad targets the
            // current PIN again for the next change.
            currentPasswordInput.setText("");
            newPasswordInput.setText("");
            currentPasswordInput.requestFocus();
        });
        btnSave.setOnFocusChangeListener(focusListener);
        
        // Handle hardware number keys for numpad
        parentControlView.setFocusableInTouchMode(true);
        // The root view must be focusable and focused for its key listener to see hardware digit
        // keys.
        parentControlView.requestFocus();
        // Maps hardware keys 0 to 9 and DEL onto performClick of the matching pad button, so they
        // follow the same 6-digit cap and backspace rule.
        parentControlView.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled; returning false for ACTION_UP lets the matching key-up
            // go to default handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            
            switch (keyCode) {
                case KeyEvent.KEYCODE_0: parentControlView.findViewById(R.id.btn_0).performClick(); return true;
                case KeyEvent.KEYCODE_1: parentControlView.findViewById(R.id.btn_1).performClick(); return true;
                case KeyEvent.KEYCODE_2: parentControlView.findViewById(R.id.btn_2).performClick(); return true;
                case KeyEvent.KEYCODE_3: parentControlView.findViewById(R.id.btn_3).performClick(); return true;
                case KeyEvent.KEYCODE_4: parentControlView.findViewById(R.id.btn_4).performClick(); return true;
                case KeyEvent.KEYCODE_5: parentControlView.findViewById(R.id.btn_5).performClick(); return true;
                case KeyEvent.KEYCODE_6: parentControlView.findViewById(R.id.btn_6).performClick(); return true;
                case KeyEvent.KEYCODE_7: parentControlView.findViewById(R.id.btn_7).performClick(); return true;
                case KeyEvent.KEYCODE_8: parentControlView.findViewById(R.id.btn_8).performClick(); return true;
                case KeyEvent.KEYCODE_9: parentControlView.findViewById(R.id.btn_9).performClick(); return true;
                case KeyEvent.KEYCODE_DEL: 
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        parentControlView.findViewById(R.id.btn_backspace).performClick();
                        return true;
                    }
                    break;
            }
            return false;
        });

        // Navigation from inputs
        currentPasswordInput.setOnKeyListener((v, keyCode, event) -> {
            // D-pad movement between the two fields is handled by hand, and DPAD_RIGHT from either
            // field jumps to the "1" key of the pad.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                newPasswordInput.requestFocus();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { parentControlView.findViewById(R.id.btn_1).requestFocus(); return true; }
            return false;
        });
        newPasswordInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                currentPasswordInput.requestFocus();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { parentControlView.findViewById(R.id.btn_1).requestFocus(); return true; }
            return false;
        });
        
        // Initial focus on left column (Current Password)
        currentPasswordInput.requestFocus();
        
        // In grid mode this lands in settingsFrameContainer, which showGridSettingContent emptied
        // just before.
        showDynamicView(parentControlView);
    }
    
    /**
     * Shows a loading view at once, loads the three category lists off the main thread and then
     * builds the three-column visibility editor on the main thread.
     */
    private void showManageCategoriesContent() {
        currentSection = "manage_categories";
        // Drops any pending state from an earlier visit, so no save prompt can fire while the
        // lists are still loading.
        clearHideContext();
        View loadingView = getLayoutInflater().inflate(R.layout.loading_placeholder, null);
        showDynamicView(loadingView);
        // The loads can block for seconds waiting on manager callbacks, which is why they run on a
        // new thread rather than the main thread.
        new Thread(() -> {
            try {
                List<String> live = loadCategoriesForType("live");
                List<String> movies = loadCategoriesForType("vod");
                List<String> series = loadCategoriesForType("series");
                runOnUiThread(() -> {
                    // The user may have left the section meanwhile; building it then would lay it
                    // over the section now on screen.
                    if (!"manage_categories".equals(currentSection)) return;
                    setupManageCategoriesUI(live, movies, series);
                });
            } catch (Exception e) {
                // Only the error message is shown; the loading view stays in place until the user
                // leaves the section.
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_loading_categories, e.getMessage()), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Builds the list of category names for "live", "vod" or "series" from caches and, when they
     * hold nothing usable, from a blocking fetch, then applies the saved user order; an unknown
     * type gives an empty list, and the result is always a new list the caller may change.
     */
    private List<String> loadCategoriesForType(String type) {
        List<String> cats = new ArrayList<>();
        switch (type.toLowerCase()) {
            case "live":
                // Start from the cached live categories
                List<String> lastLiveCategories = settingsManager.getLastLiveCategories();
                // Copied so the fallback and reordering below never change the list
                // settingsManager returned.
                cats = new ArrayList<>(lastLiveCategories);
                Log.d(TAG, "Live categories from cache: " + cats.size());
                
                // Live Fallback: if cache is empty, use saved order (names only)
                List<String> savedLiveOrder = settingsManager.getLiveCategoryOrder();
                // With an empty cache the saved order itself serves as the list of names, so a
                // user who reordered before can still see categories.
                if ((cats == null || cats.isEmpty()) && savedLiveOrder != null && !savedLiveOrder.isEmpty()) {
                    Log.d(TAG, "Live categories cache empty, using saved order as fallback");
                    cats = new ArrayList<>(savedLiveOrder);
                }
                // Still only blanks or plain numbers means nothing usable was cached, so the
                // channel manager is asked and this worker thread waits up to 15 seconds for the
                // answer.
                if (isPlaceholderCategoryList(cats)) {
                    Log.d(TAG, "Live categories cache empty/invalid, fetching from API");
                    cats = getFreshLiveCategories();
                    Log.d(TAG, "Fresh live categories fetched: " + (cats != null ? cats.size() : 0));
                }
                // The saved order is applied even to freshly fetched names, so a user's order
                // survives a refetch.
                cats = applySavedOrderIfAny(cats, savedLiveOrder);
                break;
            case "vod":
                // Prefer already-filtered cache
                cats = filterRealCategories(settingsManager.getLastVodCategories());
                // filterRealCategories already removed blanks and virtual lists, so an empty or
                // numbers-only result here means the settings cache held nothing usable.
                if (isPlaceholderCategoryList(cats)) {
                    // Fallback to repository
                    try {
                        // Names from the movie repository are appended to the list returned by
                        // filterRealCategories; any exception there is swallowed so the API
                        // fallback below still runs.
                        List<MovieCategory> latest = MovieRepository.getLatestCategories();
                        if (latest != null) {
                            for (MovieCategory c : latest) {
                                if (c != null) {
                                    String name = c.categoryName;
                                    if (!isVirtualCategoryName(name)) {
                                        cats.add(name);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore) {}
                }
                // getFreshVodCategoriesFromApi rechecks the cache, then blocks for up to 3 seconds
                // on the movie manager.
                if (isPlaceholderCategoryList(cats)) {
                    // If still nothing, do one-time API fetch
                    cats = getFreshVodCategoriesFromApi();
                }
                // Whatever list was used is written back as the VOD cache, so the next visit takes
                // the fast path at the first check.
                if (cats != null && !cats.isEmpty()) {
                    try { settingsManager.saveLastVodCategories(new ArrayList<>(cats)); } catch (Exception ignore) {}
                }
                cats = applySavedOrderIfAny(cats, settingsManager.getVodCategoryOrder());
                break;
            case "series":
                // Use fresh API call as the source of truth
                List<String> seriesFresh = getFreshSeriesCategoriesFromApi();
                // Series go to the API first, waiting up to 5 seconds, and only fall back to the
                // cached list when that gives nothing usable.
                if (isPlaceholderCategoryList(seriesFresh)) {
                    cats = settingsManager.getLastSeriesCategories();
                } else {
                    cats = seriesFresh;
                }
                cats = applySavedOrderIfAny(cats, settingsManager.getSeriesCategoryOrder());
                break;
        }
        // Copies the list so callers own it; a null from any source becomes an empty list.
        return cats == null ? new ArrayList<>() : new ArrayList<>(cats);
    }

    /**
     * True when the list holds no real name: null, empty, or every entry blank or made only of
     * digits; for example ["12", " ", "7"] is a placeholder, while ["12", "News"] is not because
     * "News" is a real name.
     */
    private boolean isPlaceholderCategoryList(List<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return true;
        }
        for (String name : categories) {
            if (name == null) continue;
            String trimmed = name.trim();
            if (!trimmed.isEmpty() && !trimmed.matches("\\d+")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts names in the saved order and appends the rest in their source order, trimming all names
     * and collapsing duplicates; source [A, B, C, D] with saved [C, X, A] gives [C, A, B, D],
     * since X is not in the source and is dropped.
     */
    private List<String> applySavedOrderIfAny(List<String> source, List<String> savedOrder) {
        List<String> working = source != null ? new ArrayList<>(source) : new ArrayList<>();
        if (savedOrder == null || savedOrder.isEmpty()) {
            return working;
        }
        LinkedHashSet<String> remaining = new LinkedHashSet<>();
        for (String item : working) {
            if (item != null && !item.trim().isEmpty()) {
                remaining.add(item.trim());
            }
        }
        List<String> ordered = new ArrayList<>();
        for (String saved : savedOrder) {
            if (saved == null) continue;
            String candidate = saved.trim();
            if (candidate.isEmpty()) continue;
            if (remaining.remove(candidate)) {
                ordered.add(candidate);
            }
        }
        ordered.addAll(remaining);
        return ordered;
    }

    /**
     * Loads the stored hidden sets first so each column starts from what is saved, then arms hide
     * tracking before binding the three columns.
     */
    private void setupManageCategoriesUI(List<String> live, List<String> movies, List<String> series) {
        pendingHiddenLive = settingsManager.getHiddenCategorySet("live");
        pendingHiddenVod = settingsManager.getHiddenCategorySet("vod");
        pendingHiddenSeries = settingsManager.getHiddenCategorySet("series");
        // Set after the sets are loaded and before the adapters are bound, so the dirty flag
        // starts clear for this visit and real user toggles from here on mark it.
        hideDirty = false;
        hideActive = true;

        View view = getLayoutInflater().inflate(R.layout.content_manage_categories_grid, null);
        RecyclerView rvLive = view.findViewById(R.id.live_categories_list);
        RecyclerView rvMovie = view.findViewById(R.id.vod_categories_list);
        RecyclerView rvSeries = view.findViewById(R.id.series_categories_list);
        CheckBox cbLive = view.findViewById(R.id.checkbox_live_all);
        CheckBox cbMovie = view.findViewById(R.id.checkbox_vod_all);
        CheckBox cbSeries = view.findViewById(R.id.checkbox_series_all);
        bindManageColumn(rvLive, cbLive, live, "live", pendingHiddenLive);
        bindManageColumn(rvMovie, cbMovie, movies, "vod", pendingHiddenVod);
        bindManageColumn(rvSeries, cbSeries, series, "series", pendingHiddenSeries);
        showDynamicView(view);
    }

    /**
     * Binds one column: a vertical list of categories with visibility toggles backed by hiddenSet,
     * plus a master checkbox that shows and sets whether all categories in the column are visible.
     */
    private void bindManageColumn(RecyclerView rv, CheckBox masterCheckbox, List<String> data, String type, Set<String> hiddenSet) {
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null); // Better DPAD focus performance
        rv.setNestedScrollingEnabled(true);
        rv.setItemViewCacheSize(40);
        // 6 dp in pixels; at density 1.5 this is 9 px between rows.
        int spacingPx = (int) (6f * getResources().getDisplayMetrics().density);
        rv.addItemDecoration(new GridSpacingItemDecoration(1, spacingPx, true));
        HideCategoryGridAdapter adapter = new HideCategoryGridAdapter(data, hiddenSet, type);
        adapter.setHasStableIds(true);
        // When the adapter reports a change in all-visible state, the checkbox listener is removed
        // before setChecked so the update does not call setAll and undo the user's single toggle.
        adapter.setVisibilityListener((changedType, allVisible) -> {
            if (masterCheckbox != null) {
                masterCheckbox.setOnCheckedChangeListener(null);
                masterCheckbox.setChecked(allVisible);
                masterCheckbox.setOnCheckedChangeListener((b, checked) -> adapter.setAll(checked));
            }
        });
        // Any single toggle in any column marks the section dirty; the category name is not needed
        // because saving writes the whole pending sets.
        adapter.setOnCategoryToggleListener((changedType, categoryName, visible) -> markHideDirty());
        rv.setAdapter(adapter);
        // Starts the master checkbox in step with the adapter; the listener is attached after
        // setChecked so the initial sync does not count as an edit.
        if (masterCheckbox != null) {
            masterCheckbox.setOnCheckedChangeListener(null);
            masterCheckbox.setChecked(adapter.areAllVisible());
            masterCheckbox.setOnCheckedChangeListener((b, checked) -> {
                adapter.setAll(checked);
                markHideDirty();
            });
        }
    }
    
    /**
     * Same loading pattern as the hide editor: a loading view, a worker thread for the three
     * lists, then the three-column reorder UI on the main thread.
     */
    private void showReorderCategoriesGrid() {
        currentSection = "reorder_categories";
        View loadingView = getLayoutInflater().inflate(R.layout.loading_placeholder, null);
        showDynamicView(loadingView);
        
        new Thread(() -> {
            try {
                List<String> live = loadCategoriesForType("live");
                List<String> vod = loadCategoriesForType("vod");
                List<String> series = loadCategoriesForType("series");
                
                Log.d(TAG, "Reorder Categories Loaded: live=" + (live != null ? live.size() : "null") + 
                           " vod=" + (vod != null ? vod.size() : "null") + 
                           " series=" + (series != null ? series.size() : "null"));
                
                runOnUiThread(() -> {
                    // Dropped when the user left the section while loading; building it then would
                    // stack it over whatever is showing now.
                    if (!"reorder_categories".equals(currentSection)) return;
                    setupReorderCategoriesUI(live, vod, series);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error loading reorder categories", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_loading_categories, e.getMessage()), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Resets reorder state first, then builds three columns and records their adapters so the save
     * prompt can persist them.
     */
    private void setupReorderCategoriesUI(List<String> live, List<String> vod, List<String> series) {
        clearReorderContext();
        View view = getLayoutInflater().inflate(R.layout.content_reorder_categories_grid, null);
        RecyclerView rvLive = view.findViewById(R.id.live_reorder_list);
        RecyclerView rvVod = view.findViewById(R.id.vod_reorder_list);
        RecyclerView rvSeries = view.findViewById(R.id.series_reorder_list);
        android.widget.TextView emptyLive = view.findViewById(R.id.live_reorder_empty);
        android.widget.TextView emptyVod = view.findViewById(R.id.vod_reorder_empty);
        android.widget.TextView emptySeries = view.findViewById(R.id.series_reorder_empty);

        // TV devices get manual D-pad dragging instead of the long-press touch drag.
        boolean isTvDevice = isTelevision();

        SimpleReorderAdapter liveAdapter = setupReorderColumn(rvLive, emptyLive, live, "live", isTvDevice);
        SimpleReorderAdapter vodAdapter = setupReorderColumn(rvVod, emptyVod, vod, "vod", isTvDevice);
        SimpleReorderAdapter seriesAdapter = setupReorderColumn(rvSeries, emptySeries, series, "series", isTvDevice);

        // The flags are set after the columns exist and dirty starts false, so the prompt appears
        // only after an actual move in this visit.
        reorderActive = true;
        reorderDirty = false;
        reorderLiveAdapter = liveAdapter;
        reorderVodAdapter = vodAdapter;
        reorderSeriesAdapter = seriesAdapter;

        // Posted so focus is requested after the view has been added by showDynamicView and laid
        // out.
        if (rvLive != null) {
            rvLive.post(() -> rvLive.requestFocus());
        }

        showDynamicView(view);
    }

    /**
     * Returns the column adapter, or null with the empty message shown when there is no data; on
     * TV it wires long-press and key listeners for manual dragging, on other devices it relies on
     * the touch helper's long-press drag.
     */
    private SimpleReorderAdapter setupReorderColumn(
            RecyclerView rv,
            android.widget.TextView emptyView,
            List<String> data,
            String type,
            boolean isTvDevice
    ) {
        Log.d(TAG, "Setup Reorder Column: type=" + type + " data size=" + (data != null ? data.size() : "null"));
        boolean hasData = data != null && !data.isEmpty();
        // An empty column shows its message instead of the list, and returning null keeps its
        // saved order from being overwritten on save.
        if (!hasData) {
            rv.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            return null;
        }

        rv.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);
        rv.setNestedScrollingEnabled(true);
        rv.setItemViewCacheSize(40);
        int spacingPx = (int) (6f * getResources().getDisplayMetrics().density);
        rv.addItemDecoration(new GridSpacingItemDecoration(1, spacingPx, true));

        // Stable ids are set before the adapter is attached, since RecyclerView does not allow
        // changing that once observers are registered.
        SimpleReorderAdapter adapter = new SimpleReorderAdapter(data);
        adapter.setHasStableIds(true);
        rv.setAdapter(adapter);
        
        final SimpleReorderAdapter finalAdapter = adapter;
        
        // Vertical drag only, with swipe flags 0, so rows can be moved up or down but never swiped
        // away.
        ItemTouchHelper touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        0
                ) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder source,
                                          @NonNull RecyclerView.ViewHolder target) {
                        int from = source.getBindingAdapterPosition();
                        int to = target.getBindingAdapterPosition();
                        // Each step of a drag moves one row in the adapter and marks the section
                        // dirty.
                        finalAdapter.onItemMove(from, to);
                        markReorderDirty();
                        return true;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // Swiping is not used for reordering
                    }

                    // On TV the automatic long-press drag is off; the listeners below drive moves
                    // instead.
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return !isTvDevice; // Disable automatic drag on TV, we'll handle it manually
                    }
                }
        );
        touchHelper.attachToRecyclerView(rv);

        // Initialize drag state trackers
        final RecyclerView.ViewHolder[] draggingHolder = new RecyclerView.ViewHolder[]{null};
        // One-element arrays shared by the long-press and key listeners of this column;
        // draggingHolder holds the row being moved, or null when no drag is in progress.
        final boolean[] dragStartedByLongPress = new boolean[]{false};

        // SMART DRAG LOGIC
        if (isTvDevice) {
            // TV: Setup long-press listener to start manual drag
            adapter.setOnItemLongClickListener(holder -> {
                // A long press starts a drag only when none is running, so a second long press
                // does not restart it on another row.
                if (draggingHolder[0] == null) {
                    startManualDrag(holder, draggingHolder, dragStartedByLongPress, true);
                }
            });
            
            // Setup key listener for manual drag control (D-pad)
            adapter.setOnItemKeyListener((holder, keyCode, event) -> 
                handleReorderItemKey(rv, finalAdapter, holder, keyCode, event, draggingHolder, dragStartedByLongPress, type)
            );
        } else {
            // MOBILE: Automatic drag works, just clear listeners
            adapter.setOnItemLongClickListener(null);
            // Clearing both listeners leaves the touch helper's long-press drag as the only way to
            // move rows.
            adapter.setOnItemKeyListener(null);
        }

        return adapter;
    }
    
    /**
     * D-pad handling for one reorder row on TV: holding select starts a drag, releasing or tapping
     * it ends the drag, and up or down moves the dragged row by one; returns true when the key was
     * used.
     */
    private boolean handleReorderItemKey(
            RecyclerView rv,
            SimpleReorderAdapter adapter,
            RecyclerView.ViewHolder currentHolder,
            int keyCode,
            KeyEvent event,
            RecyclerView.ViewHolder[] draggingHolder,
            boolean[] dragStartedByLongPress,
            String type) {
        
        if (currentHolder == null) {
            return false;
        }

        // --- SELECT BUTTON (START/STOP DRAG) ---
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Holding select sends repeated ACTION_DOWN events with a rising repeat count; the
            // first, with count 0 and no drag running, falls through to return false so normal
            // handling still sees it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // HOLD START: Select button held down long enough
                if (event.getRepeatCount() > 0 && draggingHolder[0] == null) {
                    // Every call to startManualDrag in this class passes true, so a drag started
                    // here ends when select is released.
                    startManualDrag(currentHolder, draggingHolder, dragStartedByLongPress, true);
                    return true;
                }
                // SHORT PRESS: stop an ongoing drag
                if (event.getRepeatCount() == 0 && draggingHolder[0] != null) {
                    // A fresh press of select while a drag is running ends it.
                    stopManualDrag(draggingHolder, dragStartedByLongPress);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // HOLD END: User released Select button
                if (dragStartedByLongPress[0] && draggingHolder[0] != null) {
                    // Releasing select ends a drag started by holding it; with no drag running,
                    // the release goes on to default handling.
                    stopManualDrag(draggingHolder, dragStartedByLongPress);
                    return true;
                }
            }
            return false;
        }

        // --- MOVEMENT ARROWS (MOVE DURING DRAG) ---
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Key-ups of the arrow keys are ignored so each press moves at most one step.
            return false;
        }
        
        // Only allow moving if currently dragging
        if (draggingHolder[0] == null) {
            // Arrows pressed with no drag running return false, so they move focus as usual.
            return false;
        }
        
        // Up moves one row towards the top and down one row towards the bottom; left, right and
        // other keys are not consumed.
        int target;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                target = draggingHolder[0].getBindingAdapterPosition() - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                target = draggingHolder[0].getBindingAdapterPosition() + 1;
                break;
            default:
                return false;
        }
        
        int from = draggingHolder[0].getBindingAdapterPosition();
        // Moving past either end is consumed without doing anything, so focus does not leave the
        // list; at position 0, DPAD_UP gives target -1 and nothing moves.
        if (target < 0 || target >= adapter.getItemCount()) {
            return true;
        }

        // The old holder's drag look is cleared before the move, because after the move that view
        // may be rebound to a different row.
        applyDragVisual(draggingHolder[0], false);
        adapter.onItemMove(from, target);
        markReorderDirty();
        rv.scrollToPosition(target);
        // The dragged row now sits at target, so the holder for that position is looked up again
        // to keep the drag look and later moves on the right row.
        updateDraggingHolderAfterMove(rv, draggingHolder, target);
        return true;
    }
    
    // --- MANUAL DRAG HELPERS ---
    private void startManualDrag(RecyclerView.ViewHolder holder, RecyclerView.ViewHolder[] draggingHolder, boolean[] dragStartedByLongPress, boolean fromLongPress) {
        // Records the row and where the drag came from, marks it visually and shows a hint toast.
        draggingHolder[0] = holder;
        dragStartedByLongPress[0] = fromLongPress;
        applyDragVisual(holder, true);
        Toast.makeText(this, R.string.reorder_dragging_hint, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Does nothing when no drag is running, so a stray stop shows no toast.
     */
    private void stopManualDrag(RecyclerView.ViewHolder[] draggingHolder, boolean[] dragStartedByLongPress) {
        if (draggingHolder[0] != null) {
            applyDragVisual(draggingHolder[0], false);
            draggingHolder[0] = null;
            dragStartedByLongPress[0] = false;
            Toast.makeText(this, R.string.reorder_dragging_done, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A null holder is ignored, which covers the posted lookup after a move that found no view.
     */
    private void applyDragVisual(RecyclerView.ViewHolder holder, boolean dragging) {
        if (holder == null) {
            return;
        }
        // Clear any existing animation to prevent jitter
        holder.itemView.animate().cancel();
        // Dragged rows are shown at 70% alpha and 105% scale; both values return to 1.0 when the
        // drag ends.
        holder.itemView.setAlpha(dragging ? 0.7f : 1.0f);
        holder.itemView.setScaleX(dragging ? 1.05f : 1.0f);
        holder.itemView.setScaleY(dragging ? 1.05f : 1.0f);
    }
    
    /**
     * If the target row is not laid out yet, for example just scrolled in, the lookup is retried
     * after the next layout pass; if it is still missing, draggingHolder becomes null and the drag
     * ends.
     */
    private void updateDraggingHolderAfterMove(RecyclerView rv, RecyclerView.ViewHolder[] draggingHolder, int newPosition) {
        RecyclerView.ViewHolder holderAt = rv.findViewHolderForAdapterPosition(newPosition);
        if (holderAt != null) {
            draggingHolder[0] = holderAt;
            applyDragVisual(holderAt, true);
        } else {
            rv.post(() -> {
                RecyclerView.ViewHolder delayed = rv.findViewHolderForAdapterPosition(newPosition);
                draggingHolder[0] = delayed;
                applyDragVisual(delayed, true);
            });
        }
    }
    
    /**
     * Writes one column's order to the store for its type; a null adapter or list, or an unknown
     * type, writes nothing.
     */
    private void persistCategoryOrder(String type, SimpleReorderAdapter adapter) {
        if (adapter == null || settingsManager == null) {
            return;
        }
        List<String> ordered = adapter.getData();
        if (ordered == null) {
            return;
        }
        switch (type) {
            case "live":
                settingsManager.saveLiveCategoryOrder(ordered);
                break;
            case "vod":
                settingsManager.saveVodCategoryOrder(ordered);
                break;
            case "series":
                settingsManager.saveSeriesCategoryOrder(ordered);
                break;
        }
    }
    
    // Reorder helpers
    private void markReorderDirty() {
        // Called from both the touch drag and the D-pad moves.
        reorderDirty = true;
    }
    
    /**
     * Writes all three column orders, even if only one column moved, then clears the dirty flag
     * and confirms with a toast.
     */
    private void saveReorderAdapters() {
        if (!reorderDirty) {
            return;
        }
        persistCategoryOrder("live", reorderLiveAdapter);
        persistCategoryOrder("vod", reorderVodAdapter);
        persistCategoryOrder("series", reorderSeriesAdapter);
        reorderDirty = false;
        Toast.makeText(this, R.string.reorder_save_success, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Clearing the adapters and flags means later prompts see nothing to save until the reorder UI
     * is built again.
     */
    private void clearReorderContext() {
        reorderActive = false;
        reorderDirty = false;
        reorderLiveAdapter = null;
        reorderVodAdapter = null;
        reorderSeriesAdapter = null;
    }
    
    // Manage categories (hide) helpers
    private void markHideDirty() {
        // Toggles while tracking is off are ignored.
        if (!hideActive) {
            return;
        }
        hideDirty = true;
    }
    
    /**
     * Writes every pending set that is present, not only the columns that changed, then clears the
     * flag and confirms with a toast.
     */
    private void saveHideAdapters() {
        if (!hideDirty) {
            return;
        }
        if (pendingHiddenLive != null) {
            settingsManager.setHiddenCategorySet("live", pendingHiddenLive);
        }
        if (pendingHiddenVod != null) {
            settingsManager.setHiddenCategorySet("vod", pendingHiddenVod);
        }
        if (pendingHiddenSeries != null) {
            settingsManager.setHiddenCategorySet("series", pendingHiddenSeries);
        }
        hideDirty = false;
        Toast.makeText(this, R.string.manage_hide_save_success, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Also called before loading the editor so nothing from an earlier visit can be saved by
     * mistake.
     */
    private void clearHideContext() {
        hideActive = false;
        hideDirty = false;
        pendingHiddenLive = null;
        pendingHiddenVod = null;
        pendingHiddenSeries = null;
    }
    
    /**
     * Checks the leanback system feature; any exception from the package manager counts as not a
     * TV.
     */
    private boolean isTelevision() {
        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Both the flag and the section name must agree; once currentSection has changed away from
     * "reorder_categories" this is false even if the flag was left set.
     */
    private boolean isReorderSectionActive() {
        return reorderActive && "reorder_categories".equals(currentSection);
    }
    
    /**
     * Returns false, after dropping reorder state, when there is nothing to ask; returns true
     * after showing the save dialog, in which case the caller must stop and continueAction runs
     * once the user answers.
     */
    private boolean maybePromptReorderSave(Runnable continueAction) {
        if (!isReorderSectionActive()) {
            clearReorderContext();
            return false;
        }
        if (!reorderDirty) {
            clearReorderContext();
            return false;
        }

        // Ask whether to save the pending category order
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_reorder_confirm, null);
        android.widget.ImageView iconView = dialogView.findViewById(R.id.reorderConfirmIcon);
        android.widget.TextView titleView = dialogView.findViewById(R.id.reorderConfirmTitle);
        android.widget.TextView messageView = dialogView.findViewById(R.id.reorderConfirmMessage);
        android.widget.Button yesButton = dialogView.findViewById(R.id.reorderConfirmYes);
        android.widget.Button noButton = dialogView.findViewById(R.id.reorderConfirmNo);
        iconView.setImageResource(R.drawable.ic_reorder);
        titleView.setText(R.string.reorder_confirm_title);
        messageView.setText(R.string.reorder_confirm_message);

        // Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons has
        // to be chosen, and both run continueAction.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        // The window background is made transparent so only the inflated dialog layout is visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Saving happens before the context is cleared because saveReorderAdapters reads the
        // adapters that clearReorderContext sets to null.
        yesButton.setOnClickListener(v -> {
            saveReorderAdapters();
            clearReorderContext();
            dialog.dismiss();
            if (continueAction != null) continueAction.run();
        });
        // Declining discards the moves for this visit; the stored orders stay as they were.
        noButton.setOnClickListener(v -> {
            clearReorderContext();
            dialog.dismiss();
            if (continueAction != null) continueAction.run();
        });
        dialog.show();
        // Tells the caller the dialog now owns the flow.
        return true;
    }
    
    private boolean isHideSectionActive() {
        return hideActive && "manage_categories".equals(currentSection);
    }
    
    /**
     * Same contract as maybePromptReorderSave for the hide editor; it reuses the reorder dialog
     * layout with the hide icon and strings.
     */
    private boolean maybePromptHideSave(Runnable continueAction) {
        if (!isHideSectionActive()) {
            clearHideContext();
            return false;
        }
        if (!hideDirty) {
            clearHideContext();
            return false;
        }

        // Ask whether to save the pending hidden categories
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_reorder_confirm, null);
        android.widget.ImageView iconView = dialogView.findViewById(R.id.reorderConfirmIcon);
        android.widget.TextView titleView = dialogView.findViewById(R.id.reorderConfirmTitle);
        android.widget.TextView messageView = dialogView.findViewById(R.id.reorderConfirmMessage);
        android.widget.Button yesButton = dialogView.findViewById(R.id.reorderConfirmYes);
        android.widget.Button noButton = dialogView.findViewById(R.id.reorderConfirmNo);
        iconView.setImageResource(R.drawable.ic_hide_categories);
        titleView.setText(R.string.hide_confirm_title);
        messageView.setText(R.string.hide_confirm_message);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // saveHideAdapters runs before clearHideContext because it needs the pending sets that the
        // clear sets to null.
        yesButton.setOnClickListener(v -> {
            saveHideAdapters();
            clearHideContext();
            dialog.dismiss();
            if (continueAction != null) continueAction.run();
        });
        noButton.setOnClickListener(v -> {
            clearHideContext();
            dialog.dismiss();
            if (continueAction != null) continueAction.run();
        });
        dialog.show();
        return true;
    }
    
    /**
     * Shows the wallpaper cards with a check on the saved one; each card saves its key as soon as
     * it is clicked, and Apply returns RESULT_OK and closes the screen.
     */
    private void showThemeContent() {
        currentSection = "theme";
        View view = getLayoutInflater().inflate(R.layout.content_theme, null);

        CardView card1 = view.findViewById(R.id.wallpaper_card_1);
        CardView card2 = view.findViewById(R.id.wallpaper_card_2);
        CardView card3 = view.findViewById(R.id.wallpaper_card_3);
        CardView card4 = view.findViewById(R.id.wallpaper_card_4);
        CardView card5 = view.findViewById(R.id.wallpaper_card_5);
        // The sixth card and check may be absent from the layout, so card6 is null-checked below.
        CardView card6 = view.findViewById(R.id.wallpaper_card_6); // optional

        ImageView check1 = view.findViewById(R.id.wallpaper_check_1);
        ImageView check2 = view.findViewById(R.id.wallpaper_check_2);
        ImageView check3 = view.findViewById(R.id.wallpaper_check_3);
        ImageView check4 = view.findViewById(R.id.wallpaper_check_4);
        ImageView check5 = view.findViewById(R.id.wallpaper_check_5);
        ImageView check6 = view.findViewById(R.id.wallpaper_check_6); // Optional

        // Restore saved selection, migrating legacy keys
        String currentWallpaper = settingsManager.getCurrentWallpaper();
        // A stored legacy key is rewritten to its current form once, so later reads get the new
        // key directly.
        String normalized = normalizeWallpaperKey(currentWallpaper);
        if (!normalized.equals(currentWallpaper)) {
            settingsManager.setCurrentWallpaper(normalized);
            currentWallpaper = normalized;
        }
        // IMPORTANT: Call with ALL checkmarks
        updateWallpaperSelection(currentWallpaper, check1, check2, check3, check4, check5, check6);

        // Click listeners
        card1.setOnClickListener(v -> { 
            // Saved on click, without waiting for Apply; the checks are then redrawn for the new
            // key.
            settingsManager.setCurrentWallpaper("wallpaper_1"); 
            updateWallpaperSelection("wallpaper_1", check1, check2, check3, check4, check5, check6); 
        });
        card2.setOnClickListener(v -> { 
            settingsManager.setCurrentWallpaper("wallpaper_2"); 
            updateWallpaperSelection("wallpaper_2", check1, check2, check3, check4, check5, check6); 
        });
        card3.setOnClickListener(v -> { 
            settingsManager.setCurrentWallpaper("wallpaper_3"); 
            updateWallpaperSelection("wallpaper_3", check1, check2, check3, check4, check5, check6); 
        });
        card4.setOnClickListener(v -> { 
            settingsManager.setCurrentWallpaper("wallpaper_4"); 
            updateWallpaperSelection("wallpaper_4", check1, check2, check3, check4, check5, check6); 
        });
        card5.setOnClickListener(v -> { 
            settingsManager.setCurrentWallpaper("wallpaper_5"); 
            updateWallpaperSelection("wallpaper_5", check1, check2, check3, check4, check5, check6); 
        });
        // The sixth card stores "wallpaper_main", which shares the sixth check with "wallpaper_6".
        if (card6 != null) {
            card6.setOnClickListener(v -> { 
                settingsManager.setCurrentWallpaper("wallpaper_main"); 
                updateWallpaperSelection("wallpaper_main", check1, check2, check3, check4, check5, check6); 
            });
        }

        // The result code tells the calling activity a wallpaper was applied; the choice itself
        // was already saved when a card was clicked.
        view.findViewById(R.id.applyThemeBtn).setOnClickListener(v -> {
            Toast.makeText(this, R.string.wallpaper_applied, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK); 
            finish();
        });

        showDynamicView(view);
    }

    /**
     * Hides every check, then shows the one matching the normalized key; the checks must be passed
     * in card order because the key picks an index, and an unknown key leaves all hidden.
     */
    private void updateWallpaperSelection(String selected, ImageView... checks) {
        // Hide all checks
        for (ImageView c : checks) {
            c.setVisibility(View.GONE);
        }

        // Normalize any legacy keys
        String key = normalizeWallpaperKey(selected);

        // Show the matching check when index exists
        switch (key) {
            case "wallpaper_1": checks[0].setVisibility(View.VISIBLE); break;
            case "wallpaper_2": checks[1].setVisibility(View.VISIBLE); break;
            case "wallpaper_3": checks[2].setVisibility(View.VISIBLE); break;
            case "wallpaper_4": checks[3].setVisibility(View.VISIBLE); break;
            // The fifth and sixth cases check the array length, so callers passing fewer checks do
            // not go out of bounds.
            case "wallpaper_5": if (checks.length > 4) checks[4].setVisibility(View.VISIBLE); break;
            // Both keys show the sixth check.
            case "wallpaper_6":
            case "wallpaper_main":
                if (checks.length > 5) checks[5].setVisibility(View.VISIBLE); // Only if 6th exists
                break;
            default:
                break;
        }
    }

    /**
     * Maps the fixed list of older keys to current ones; null maps to "wallpaper_main" and any
     * other key is returned unchanged.
     */
    private String normalizeWallpaperKey(String key) {
        if (key == null) return "wallpaper_main";
        switch (key) {
            case "wallpaper_tv_modern": return "wallpaper_1";
            case "wallpaper_cinema_theater": return "wallpaper_2";
            case "wallpaper_streaming_dark": return "wallpaper_3";
            case "wallpaper_minimalist_black": return "wallpaper_4";
            case "wallpaper_blue_gradient": return "wallpaper_main";
            default: return key;
        }
    }
    
    /**
     * One page serves both the live and the VOD player choice; forVod picks which preference is
     * shown and written, and a click saves at once and moves the highlight.
     */
    private void showChoosePlayerDialog(boolean forVod) {
        currentSection = forVod ? "choose_vod_player" : "choose_live_player";
        
        View view = getLayoutInflater().inflate(R.layout.content_choose_player, null);
        
        // Player cards
        LinearLayout playerCardAndroid = view.findViewById(R.id.playerCardAndroid);
        LinearLayout playerCardExoPlayer = view.findViewById(R.id.playerCardExoPlayer);
        LinearLayout playerCardVLC = view.findViewById(R.id.playerCardVLC);
        
        // Show current selection or default
        SettingsManager.PlayerType currentSelection = forVod ? 
            settingsManager.getVodPlayer() : settingsManager.getLivePlayer();
        
        // Shows the stored choice when the page opens.
        updatePlayerCardSelection(playerCardAndroid, playerCardExoPlayer, playerCardVLC, currentSelection);
        
        // Click listeners for player cards
        playerCardAndroid.setOnClickListener(v -> {
            // Each card writes the preference chosen by forVod and then redraws the highlight.
            if (forVod) {
                settingsManager.setVodPlayer(SettingsManager.PlayerType.ANDROID);
            } else {
                settingsManager.setLivePlayer(SettingsManager.PlayerType.ANDROID);
            }
            updatePlayerCardSelection(playerCardAndroid, playerCardExoPlayer, playerCardVLC, SettingsManager.PlayerType.ANDROID);
            String msg = getString(R.string.player_selection_saved, "Android Player");
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
        
        playerCardExoPlayer.setOnClickListener(v -> {
            if (forVod) {
                settingsManager.setVodPlayer(SettingsManager.PlayerType.EXOPLAYER);
            } else {
                settingsManager.setLivePlayer(SettingsManager.PlayerType.EXOPLAYER);
            }
            updatePlayerCardSelection(playerCardAndroid, playerCardExoPlayer, playerCardVLC, SettingsManager.PlayerType.EXOPLAYER);
            String msg = getString(R.string.player_selection_saved, "ExoPlayer");
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
        
        playerCardVLC.setOnClickListener(v -> {
            if (forVod) {
                settingsManager.setVodPlayer(SettingsManager.PlayerType.VLC);
            } else {
                settingsManager.setLivePlayer(SettingsManager.PlayerType.VLC);
            }
            updatePlayerCardSelection(playerCardAndroid, playerCardExoPlayer, playerCardVLC, SettingsManager.PlayerType.VLC);
            String msg = getString(R.string.player_selection_saved, "VLC Player");
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
        
        showDynamicView(view);
    }
    
    /**
     * Resets all three cards to the plain background, then highlights the selected one; a type
     * outside the three cases leaves none highlighted.
     */
    private void updatePlayerCardSelection(LinearLayout card1, LinearLayout card2, LinearLayout card3, SettingsManager.PlayerType selected) {
        // Reset all cards
        card1.setBackgroundResource(R.drawable.bg_category_item_black);
        card2.setBackgroundResource(R.drawable.bg_category_item_black);
        card3.setBackgroundResource(R.drawable.bg_category_item_black);
        
        // Highlight selected card
        switch (selected) {
            case ANDROID:
                card1.setBackgroundResource(R.drawable.bg_category_item_selected);
                break;
            case EXOPLAYER:
                card2.setBackgroundResource(R.drawable.bg_category_item_selected);
                break;
            case VLC:
                card3.setBackgroundResource(R.drawable.bg_category_item_selected);
                break;
        }
    }

    /**
     * Single-list reorder page with its own Save button; an empty or null list shows an
     * empty-state view that links to live TV instead.
     */
    private void setupReorderCategoriesUI(List<String> categoryOrder) {
        if (categoryOrder == null || categoryOrder.isEmpty()) {
            // No live categories found - show empty state
            View emptyLiveCategoriesView = createEmptyLiveCategoriesView();
            showDynamicView(emptyLiveCategoriesView);
            return;
        }
        
        View view = getLayoutInflater().inflate(R.layout.content_reorder_categories, null);
        RecyclerView rv = view.findViewById(R.id.categoryOrderList);
        rv.setLayoutManager(new LinearLayoutManager(this));
        SimpleReorderAdapter adapter = new SimpleReorderAdapter(categoryOrder);
        rv.setAdapter(adapter);
        // Long-press drag is always enabled here, TV or not, and moves do not mark the shared
        // dirty flag, so this page saves only through its own button.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                int from = source.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                adapter.onItemMove(from, to);
                return true;
            }
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { }
            @Override public boolean isLongPressDragEnabled() { return true; }
        });
        touchHelper.attachToRecyclerView(rv);
        // The order is written on a new thread and the toast is posted back to the main thread.
        view.findViewById(R.id.saveOrderBtn).setOnClickListener(v -> {
            new Thread(() -> {
                settingsManager.saveLiveCategoryOrder(adapter.getData());
                runOnUiThread(() -> Toast.makeText(this, R.string.category_order_saved, Toast.LENGTH_SHORT).show());
            }).start();
        });
        showDynamicView(view);
    }
    
    /**
     * Builds the empty state in code: icon, title, hint and a button that opens the live channel
     * page.
     */
    private View createEmptyLiveCategoriesView() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER);
        // Sizes and padding here are raw pixels, not dp, so they look smaller on denser screens.
        container.setPadding(48, 48, 48, 48);
        container.setBackgroundColor(0xFF0B1220); // Dark background
        
        // Live TV icon
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_live_tv);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(120, 120);
        iconParams.bottomMargin = 24;
        iconParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(iconParams);
        icon.setColorFilter(0xFF94A3B8);
        container.addView(icon);
        
        // Title
        TextView title = new TextView(this);
        title.setText(R.string.live_tv_categories_not_found);
        title.setTextColor(0xFFFFFFFF); // Pure white
        title.setTextSize(24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = 16;
        titleParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(titleParams);
        container.addView(title);
        
        // Description
        TextView desc = new TextView(this);
        desc.setText(R.string.live_tv_load_instruction);
        desc.setTextColor(0xFFADB5BD); // Gray
        desc.setTextSize(16);
        desc.setGravity(android.view.Gravity.CENTER);
        desc.setLineSpacing(4, 1.2f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.bottomMargin = 32;
        desc.setLayoutParams(descParams);
        container.addView(desc);
        
        // Action button
        TextView actionButton = new TextView(this);
        actionButton.setText(R.string.go_to_live_tv);
        actionButton.setBackgroundResource(R.drawable.modern_save_button_selector);
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setTextSize(18);
        actionButton.setTypeface(null, android.graphics.Typeface.BOLD);
        actionButton.setPadding(48, 16, 48, 16);
        actionButton.setGravity(android.view.Gravity.CENTER);
        actionButton.setClickable(true);
        actionButton.setFocusable(true);
        actionButton.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        actionButton.setLayoutParams(buttonParams);
        
        // Finishing after starting the channel page means back from there does not return to
        // settings.
        actionButton.setOnClickListener(v -> {
            // Navigate to RebuiltChannelPageActivity (Live TV)
            android.content.Intent intent = new android.content.Intent(this, RebuiltChannelPageActivity.class);
            startActivity(intent);
            finish(); // Close settings to go to live channels
        });
        
        container.addView(actionButton);
        return container;
    }
    
    /**
     * Loads VOD names off the main thread from the settings cache, then the repository, then the
     * API, caches any non-empty result and builds the single-list VOD reorder page.
     */
    private void showReorderVodCategoriesContent() {
        currentSection = "reorder_vod";
        
        // Show loading placeholder
        View loadingView = getLayoutInflater().inflate(R.layout.loading_placeholder, null);
        showDynamicView(loadingView);
        
        new Thread(() -> {
            try {
                // Start from the settings cache
                List<String> categories = new ArrayList<>(filterRealCategories(settingsManager.getLastVodCategories()));
                // filterRealCategories always returns a list, so this branch only tests for
                // emptiness.
                if (categories == null || categories.isEmpty()) {
                    // Fallback to repository cache if settings cache is empty
                    try {
                        List<MovieCategory> latest = MovieRepository.getLatestCategories();
                        if (latest != null) {
                            for (MovieCategory c : latest) {
                                if (c != null) {
                                    String name = c.categoryName;
                                    if (!isVirtualCategoryName(name)) {
                                        categories.add(name);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore) {}
                }
                
                // If cache is still empty, try fresh API call
                if (categories == null || categories.isEmpty()) {
                    // getFreshVodCategoriesFromApi may block this worker for up to 3 seconds.
                    Log.d(TAG, "VOD reorder cache empty, trying fresh API call...");
                    categories = getFreshVodCategoriesFromApi();
                    if (categories == null || categories.isEmpty()) {
                        Log.w(TAG, "VOD reorder API failed, no categories available");
                        categories = new ArrayList<>();
                    }
                } else {
                    Log.d(TAG, "Using cached/repository VOD categories for reorder: " + categories.size());
                }
                // Writing the list back means the next visit finds it in the settings cache.
                if (!categories.isEmpty()) {
                    // Save list to SettingsManager cache for later
                    try {
                        settingsManager.saveLastVodCategories(new ArrayList<>(categories));
                    } catch (Exception ignore) {}
                }
                
                // Copied so the main-thread callback gets its own list.
                final List<String> finalCategories = new ArrayList<>(categories);
                runOnUiThread(() -> setupReorderVodUI(finalCategories));
                
            } catch (Exception e) {
                // A load failure still builds the page, with an empty list.
                Log.e(TAG, "Error loading VOD categories for reorder", e);
                runOnUiThread(() -> {
                    List<String> emptyCats = new ArrayList<>();
                    setupReorderVodUI(emptyCats);
                });
            }
        }).start();
    }
    
    /**
     * VOD version of the single-list reorder page; it saves with saveVodCategoryOrder and a
     * VOD-specific toast.
     */
    private void setupReorderVodUI(List<String> vodCategories) {
        View view = getLayoutInflater().inflate(R.layout.content_reorder_categories, null);
        RecyclerView rv = view.findViewById(R.id.categoryOrderList);
        rv.setLayoutManager(new LinearLayoutManager(this));
        SimpleReorderAdapter adapter = new SimpleReorderAdapter(vodCategories);
        rv.setAdapter(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                    int from = source.getBindingAdapterPosition();
                    int to = target.getBindingAdapterPosition();
                    adapter.onItemMove(from, to);
                    return true;
                }
                
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { }
                
                @Override
                public boolean isLongPressDragEnabled() { return true; }
            });
        touchHelper.attachToRecyclerView(rv);
        view.findViewById(R.id.saveOrderBtn).setOnClickListener(v -> {
            new Thread(() -> {
                settingsManager.saveVodCategoryOrder(adapter.getData());
                runOnUiThread(() -> Toast.makeText(this, R.string.movie_category_order_saved, Toast.LENGTH_SHORT).show());
            }).start();
        });
        showDynamicView(view);
    }
    
    /**
     * Series reorder reads only the settings cache, so with nothing cached the page shows the
     * empty state that links to series.
     */
    private void showReorderSeriesCategoriesContent() {
        currentSection = "reorder_series";
        
        // Show loading placeholder
        View loadingView = getLayoutInflater().inflate(R.layout.loading_placeholder, null);
        showDynamicView(loadingView);
        
        new Thread(() -> {
            try {
                // Use cached series categories from the settings cache
                List<String> seriesCategories = new ArrayList<>(settingsManager.getLastSeriesCategories());
                
                // An empty cache is logged; setupReorderSeriesUI then shows the empty state.
                if (seriesCategories.isEmpty()) {
                    Log.d(TAG, "Series categories cache is empty - user needs to visit Series first");
                }
                
                List<String> finalCategories = seriesCategories;
                runOnUiThread(() -> setupReorderSeriesUI(finalCategories));
                
            } catch (Exception e) {
                Log.e(TAG, "Error loading series categories", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_loading_series_categories, e.getMessage()), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Series version of the single-list reorder page; empty data shows the series empty state
     * instead.
     */
    private void setupReorderSeriesUI(List<String> seriesCategories) {
        if (seriesCategories == null || seriesCategories.isEmpty()) {
            // No series categories found - show empty state
            View emptySeriesView = createEmptySeriesCategoriesView();
            showDynamicView(emptySeriesView);
            return;
        }
        
        View view = getLayoutInflater().inflate(R.layout.content_reorder_categories, null);
        
        // Update title to indicate series reordering
        TextView title = view.findViewById(R.id.reorderTitle);
        // The title view is optional in the layout, so it is null-checked.
        if (title != null) {
            title.setText(getString(R.string.settings_reorder_categories_title));
        }
        
        RecyclerView rv = view.findViewById(R.id.categoryOrderList);
        rv.setLayoutManager(new LinearLayoutManager(this));
        SimpleReorderAdapter adapter = new SimpleReorderAdapter(seriesCategories);
        rv.setAdapter(adapter);
        
        ItemTouchHelper touchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                    int from = source.getBindingAdapterPosition();
                    int to = target.getBindingAdapterPosition();
                    adapter.onItemMove(from, to);
                    return true;
                }
                
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { }
                
                @Override
                public boolean isLongPressDragEnabled() { return true; }
            });
        touchHelper.attachToRecyclerView(rv);
        
        view.findViewById(R.id.saveOrderBtn).setOnClickListener(v -> {
            new Thread(() -> {
                settingsManager.saveSeriesCategoryOrder(adapter.getData());
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.settings_series_order_saved), Toast.LENGTH_SHORT).show());
            }).start();
        });
        
        showDynamicView(view);
    }
    
    /**
     * Same shape as the live empty state, but its button opens the series page and closes
     * settings.
     */
    private View createEmptySeriesCategoriesView() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER);
        container.setPadding(48, 48, 48, 48);
        container.setBackgroundColor(0xFF0B1220); // Dark background
        
        // Series icon
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_series);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(120, 120);
        iconParams.bottomMargin = 24;
        iconParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(iconParams);
        icon.setColorFilter(0xFF94A3B8);
        container.addView(icon);
        
        // Title
        TextView title = new TextView(this);
        title.setText(R.string.series_categories_not_found);
        title.setTextColor(0xFFFFFFFF); // Pure white
        title.setTextSize(24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = 16;
        titleParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(titleParams);
        container.addView(title);
        
        // Description
        TextView desc = new TextView(this);
        desc.setText(R.string.series_load_instruction);
        desc.setTextColor(0xFFADB5BD); // Gray
        desc.setTextSize(16);
        desc.setGravity(android.view.Gravity.CENTER);
        desc.setLineSpacing(4, 1.2f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.bottomMargin = 32;
        desc.setLayoutParams(descParams);
        container.addView(desc);
        
        // Action button
        TextView actionButton = new TextView(this);
        actionButton.setText(R.string.go_to_series);
        actionButton.setBackgroundResource(R.drawable.modern_save_button_selector);
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setTextSize(18);
        actionButton.setTypeface(null, android.graphics.Typeface.BOLD);
        actionButton.setPadding(48, 16, 48, 16);
        actionButton.setGravity(android.view.Gravity.CENTER);
        actionButton.setClickable(true);
        actionButton.setFocusable(true);
        actionButton.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        actionButton.setLayoutParams(buttonParams);
        
        actionButton.setOnClickListener(v -> {
            // Navigate to SeriesActivity
            android.content.Intent intent = new android.content.Intent(this, SeriesActivity.class);
            startActivity(intent);
            finish(); // Close settings to go to series
        });
        
        container.addView(actionButton);
        return container;
    }
    
    /**
     * Byte totals for the cache page; each entry adds its size to one of image, data or other and
     * also to totalSize, so totalSize equals the sum of the other three.
     */
    private static class CacheSizeInfo {
        long totalSize = 0;
        long imageSize = 0;
        long dataSize = 0;
        long otherSize = 0;
    }
    
    /**
     * Returns a new list without nulls, blank names and virtual lists; the kept names are not
     * trimmed.
     */
    private List<String> filterRealCategories(List<String> input) {
        List<String> out = new ArrayList<>();
        if (input == null) return out;
        for (String name : input) {
            if (name == null) continue;
            if (name.trim().isEmpty()) continue;
            if (isVirtualCategoryName(name)) continue;
            out.add(name);
        }
        return out;
    }
    
    /**
     * Matches the trimmed, lower-cased name against a fixed set of virtual list names; null is not
     * virtual.
     */
    private boolean isVirtualCategoryName(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(java.util.Locale.getDefault());
        return n.equals("tümü") || n.equals("tumu") ||
               n.equals("all") ||
               n.equals("favoriler") || n.equals("favorites") ||
               n.equals("son izlenen") || n.equals("recent") || n.equals("recently watched");
    }
    
    /**
     * Builds a grid of languages whose column count and padding depend on screen size, then hands
     * it to showDynamicView.
     */
    private void showLanguageContent() {
        currentSection = "language";
        languageExitArmed = false;

        RecyclerView languageRecyclerView = new RecyclerView(this);
        
        // Span count depends on the smallest screen width
        float density = getResources().getDisplayMetrics().density;
        
        // smallestScreenWidthDp does not change with rotation, so the column count stays the same
        // in both orientations.
        int widthDp = getResources().getConfiguration().smallestScreenWidthDp;
        
        // Checked from widest to narrowest: a 960 dp screen gets 7 columns, a 640 dp one gets 6,
        // and below 600 dp a TV gets 6 and a phone 3.
        int spanCount;
        if (widthDp >= 1200) {
            spanCount = 8;
        } else if (widthDp >= 800) {
            spanCount = 7;
        } else if (widthDp >= 600) {
            spanCount = 6;
        } else if (isTelevision()) {
            // TV devices: consistent 6 columns
            spanCount = 6;
        } else {
            // Phones: 3 columns
            spanCount = 3;
        }
        
        GridLayoutManager glm = new GridLayoutManager(this, spanCount);
        languageRecyclerView.setLayoutManager(glm);
        languageRecyclerView.setClipToPadding(false);
        
        // Padding and spacing depend on screen size
        int padH, padT, padB, spacingDp;
        // Values are dp multiplied by density; at density 2.0 the large-screen branch gives 32 px
        // side padding, 80 px top and 8 px spacing.
        if (widthDp >= 600) {
            // Large screens: minimal padding, tighter spacing
            padH = (int) (16 * density);
            padT = (int) (40 * density);
            padB = (int) (16 * density);
            spacingDp = (int) (4 * density);
        } else {
            // Small screens: standard padding
            padH = (int) (24 * density);
            padT = (int) (60 * density);
            padB = (int) (24 * density);
            spacingDp = (int) (8 * density);
        }
        
        languageRecyclerView.setPadding(padH, padT, padH, padB);
        // The decoration needs the same span count as the layout manager to space the columns
        // evenly.
        languageRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacingDp, true));

        // Failing to load the languages only shows a toast; nothing is added to the content area.
        try {
            List<SettingsManager.Language> languages = settingsManager.getAvailableLanguages();
            String currentLang = settingsManager.getCurrentLanguage();
            languageAdapter = new LanguageAdapter(languages, currentLang, this);
            languageRecyclerView.setAdapter(languageAdapter);
            showDynamicView(languageRecyclerView);
        } catch (Exception e) {
            Log.e(TAG, "Error in showLanguageContent: " + e.getMessage(), e);
            Toast.makeText(this, R.string.error_loading_languages, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove dynamic content views but NEVER remove the static RecyclerView
     * (contentRecyclerView) so it doesn't need to be re-inflated or attached later.
     */
    private void removeDynamicViews() {
        // Removal is skipped in grid mode whenever the grid itself is hidden, which is the case
        // while a section is open.
        try {
            Log.d(TAG, "removeDynamicViews called");

            // In grid mode, settingsFrameContainer is already cleared before showing content
            // Do not clear here as new content has already been added
            if (settingsFrameContainer != null && settingsGridView != null && settingsGridView.getVisibility() != View.VISIBLE) {
                // With the grid hidden, a section is open and its views are left in place;
                // showGridSettingContent empties the frame with removeAllViews before the next
                // section.
                Log.d(TAG, "Grid mode detected - skipping clear (already done in showGridSettingContent)");
                return;
            }

            // Old behavior for non-grid mode
            if (settingsContent instanceof ViewGroup) {
                // Removes from the end so earlier indexes stay valid while children are taken out.
                ViewGroup sc = (ViewGroup) settingsContent;
                int removed = 0;
                for (int i = sc.getChildCount() - 1; i >= 0; i--) {
                    View child = sc.getChildAt(i);
                    // NEVER remove the static RecyclerView host or the title
                    if (child == contentRecyclerView || child == settingsTitle) continue;
                    sc.removeViewAt(i);
                    removed++;
                }
                Log.d(TAG, "Legacy mode - removed " + removed + " views");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing dynamic views: " + e.getMessage());
        }
    }

    /**
     * Draws the playlist page at once from stored account data, then asks the API for fresh
     * playlists and redraws when it finishes.
     */
    private void showPlaylistContent() {
        currentSection = "playlist";
        try {
            // Ensure legacy spinner is hidden to avoid overlapping with grid UI
            View legacySpinner = findViewById(R.id.linearlayout_load);
            // The old loading container is hidden if visible so it cannot cover the grid page.
            if (legacySpinner != null && legacySpinner.getVisibility() == View.VISIBLE) {
                legacySpinner.setVisibility(View.GONE);
                Log.d(TAG, "showPlaylistContent: hiding legacy spinner container");
            }

            // First render from cached data for instant UI
            SettingsManager.UserAccountInfo accountInfo = settingsManager.getUserAccountInfo();
            // Any failure here falls back to drawing the page without account info.
            setupPlaylistUI(accountInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to load account info for initial playlist UI: " + e.getMessage());
            setupPlaylistUI(null);
        }

        // Then refresh from remote and update the UI when done
        refreshPlaylistsFromApi(() -> runOnUiThread(() -> {
            // The user may have gone back or opened another section meanwhile; redrawing then
            // would lay the playlist page over it.
            if (!"playlist".equals(currentSection)) return;
            // Runs on the main thread after the API call ends, whether it succeeded or not; the
            // account info and playlists are read again because the refresh may have stored new
            // ones.
            try {
                SettingsManager.UserAccountInfo updated = settingsManager.getUserAccountInfo();
                setupPlaylistUI(updated);
            } catch (Exception ignore) {
                Log.w(TAG, "Playlist refresh completed but account info failed: " + ignore.getMessage());
                setupPlaylistUI(null);
            }
        }));
    }

    /**
     * Called twice per visit, first from cache and then after the refresh, so it removes the
     * previous page first; otherwise the second draw would stack on the first.
     */
    private void setupPlaylistUI(SettingsManager.UserAccountInfo accountInfo) {
        // Clear any previous dynamic views from the container to avoid stacked previous layouts
        if (isGridViewMode() && settingsFrameContainer != null) {
            try {
                // Keep the contentRecyclerView (already contained in container), remove other children
                List<View> toRemove = new ArrayList<>();
                // Views are collected first and removed afterwards, since removing while iterating
                // over child indexes would skip children.
                for (int i = 0; i < settingsFrameContainer.getChildCount(); i++) {
                    View child = settingsFrameContainer.getChildAt(i);
                    if (child != contentRecyclerView) {
                        toRemove.add(child);
                    }
                }
                for (View v : toRemove) {
                    settingsFrameContainer.removeView(v);
                }
                Log.d(TAG, "setupPlaylistUI: cleared " + toRemove.size() + " previous views before adding playlist grid");
                // Ensure container visible
                settingsFrameContainer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.w(TAG, "setupPlaylistUI: failed clearing old views: " + e.getMessage());
            }
        }

        View playlistView = getLayoutInflater().inflate(R.layout.content_playlist_info, null);

        // Dynamic grid of playlists with focus support
        GridLayout playlistGrid = playlistView.findViewById(R.id.playlistGrid);
        if (playlistGrid != null) {
            try {
                // A failure while reading or drawing playlists shows a toast, but the rest of the
                // page, including the QR code, is still drawn.
                List<SettingsManager.PlaylistInfo> playlists = getAvailablePlaylists();
                String currentPlaylistId = settingsManager.getCurrentPlaylistId();
                populatePlaylistGrid(playlistGrid, playlists, currentPlaylistId);
            } catch (Exception ignore) {
                Log.e(TAG, "Error populating playlist grid", ignore);
                android.widget.Toast.makeText(this, getString(R.string.error_no_playlist_data), android.widget.Toast.LENGTH_SHORT).show();
            }
        }
        
        // Setup QR Code and MAC Address
        setupPlaylistQrCode(playlistView, accountInfo);

        // Use grid view container if available, otherwise fallback to legacy content host
        showDynamicView(playlistView);
    }
    
    /**
     * Shows the device's MAC and a QR code for the list address; the code carries the MAC as a
     * query parameter only when a real MAC is known.
     */
    private void setupPlaylistQrCode(View playlistView, SettingsManager.UserAccountInfo accountInfo) {
        ImageView qrCodeView = playlistView.findViewById(R.id.playlistQrCode);
        TextView macAddressView = playlistView.findViewById(R.id.playlistMacAddress);
        
        Log.d(TAG, "setupPlaylistQrCode: qrCodeView=" + (qrCodeView != null) + ", macAddressView=" + (macAddressView != null));
        
        // The account's deviceId is used as the MAC, with a value in shared preferences as the
        // fallback when it is missing or empty.
        String macAddress = accountInfo != null ? accountInfo.deviceId : null;
        if (macAddress == null || macAddress.isEmpty()) {
            // Fallback logic
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            macAddress = prefs.getString("device_mac", null);
        }
        
        // Shown when no MAC is known, and also treated as "no MAC" when building the QR address.
        String defaultMac = "00:00:00:00:00:00";
        
        if (qrCodeView != null) {
            // Append the MAC address to the URL when available, otherwise use the plain list URL
            String baseUrl = "https://player.example/mylist";
            // Without a known MAC, the QR code encodes the base address alone.
            String qrUrl = baseUrl;
            if (macAddress != null && !macAddress.isEmpty() && !defaultMac.equals(macAddress)) {
                qrUrl = baseUrl + "?mac=" + macAddress;
            }
            
            // 200 dp in pixels; at density 2.0 the bitmap is 400 px square.
            int qrSize = (int) (200 * getResources().getDisplayMetrics().density); // 200dp
            
            Log.d(TAG, "Generating QR code: url=" + qrUrl + ", size=" + qrSize + "px");
            try {
                // A null bitmap or an exception is only logged, leaving the image view empty.
                android.graphics.Bitmap qrBitmap = com.obnolia.utils.QrCodeUtils.generate(qrUrl, qrSize);
                if (qrBitmap != null) {
                    qrCodeView.setImageBitmap(qrBitmap);
                    Log.d(TAG, "QR code set to ImageView successfully with MAC: " + macAddress);
                } else {
                    Log.e(TAG, "QR code generation returned null");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error generating QR code for playlist", e);
            }
        } else {
            Log.w(TAG, "playlistQrCode ImageView not found in layout");
        }
        
        if (macAddressView != null) {
            // Shows the MAC or the default placeholder, never an empty label.
            macAddressView.setText(macAddress != null && !macAddress.isEmpty() ? macAddress : defaultMac);
        }
    }

    /**
     * Fills a 4-column grid with one card per playlist, marks and focuses the active one, and
     * wires clicks to handlePlaylistSelection; an empty list shows a single message instead.
     */
    private void populatePlaylistGrid(GridLayout grid, List<SettingsManager.PlaylistInfo> playlists, String currentPlaylistId) {
        if (grid == null) {
            return;
        }
        // Cleared first so redrawing after the refresh does not add duplicate cards.
        grid.removeAllViews();

        if (playlists == null || playlists.isEmpty()) {
            TextView placeholder = new TextView(this);
            placeholder.setText(R.string.no_playlist_message);
            placeholder.setTextColor(ContextCompat.getColor(this, R.color.light_text));
            placeholder.setTextSize(16);
            placeholder.setPadding(0, dpToPx(12), 0, dpToPx(12));
            grid.addView(placeholder);
            return;
        }

        // Fixed 4 columns for consistent grid display
        grid.setColumnCount(4);
        // The column count is set only when there are playlists; the single message case keeps the
        // layout's count.
        Log.d(TAG, "populatePlaylistGrid: playlists=" + playlists.size() + ", forcing 4 columns");

        LayoutInflater inflater = LayoutInflater.from(this);
        // Trimmed so stray spaces in the stored id do not break the comparison below.
        String normalizedCurrentId = currentPlaylistId == null ? "" : currentPlaylistId.trim();
        int cardMargin = dpToPx(8); // Fixed 8dp margins for compact layout

        // Logic to determine the active playlist
        boolean hasExplicitSelection = !TextUtils.isEmpty(normalizedCurrentId);
        // With no stored id, the first playlist flagged active supplies the id; for example ids
        // "a" and "b" with "b" flagged make "b" the active card.
        if (!hasExplicitSelection) {
            for (SettingsManager.PlaylistInfo info : playlists) {
                if (info != null && info.isActive) {
                    normalizedCurrentId = info.id != null ? info.id.trim() : "";
                    break;
                }
            }
        }

        boolean focusHandled = false;
        for (int index = 0; index < playlists.size(); index++) {
            final SettingsManager.PlaylistInfo info = playlists.get(index);
            if (info == null) continue;

            View card = inflater.inflate(R.layout.item_playlist_card, grid, false);
            TextView titleView = card.findViewById(R.id.playlistTitle);
            TextView detailsView = card.findViewById(R.id.playlistDetails);
            TextView statusView = card.findViewById(R.id.playlistStatus);

            // A playlist without an id gets its list index as id, so every card still has an id to
            // select; a missing name becomes a numbered default name.
            final String playlistId = !TextUtils.isEmpty(info.id) ? info.id : String.valueOf(index);
            final String playlistName = !TextUtils.isEmpty(info.name) ? info.name : getString(R.string.settings_playlist_default_name, index + 1);
            
            // When no id is known at all, each card falls back to its own flag; otherwise ids are
            // compared ignoring case.
            final boolean isActive = TextUtils.isEmpty(normalizedCurrentId) ? info.isActive : normalizedCurrentId.equalsIgnoreCase(playlistId);

            titleView.setText(playlistName);
            if (detailsView != null) {
                detailsView.setText(maskPlaylistUrl(info.url));
            }
            if (statusView != null) {
                statusView.setVisibility(isActive ? View.VISIBLE : View.GONE);
            }

            // Apply selection state
            card.setSelected(isActive);
            card.setContentDescription(getString(R.string.settings_playlist_card_description, playlistName));
            card.setTag(playlistId);

            // Click and focus listeners
            card.setOnClickListener(v -> handlePlaylistSelection(grid, playlists, playlistId, playlistName));
            // Focus adds the selected look, and losing focus keeps it only on the active card, so
            // the active playlist stays marked while the cursor moves.
            card.setOnFocusChangeListener((v, hasFocus) -> {
                // Show "selected" state if item has focus OR is the active one
                v.setSelected(hasFocus || isActive);
            });

            // A layout inflated with attachToRoot false is expected to already have grid params,
            // but new ones are made if it does not.
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) card.getLayoutParams();
            if (params == null) {
                params = new GridLayout.LayoutParams();
            }

            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);

            card.setLayoutParams(params);
            grid.addView(card);

            // Request focus on the active playlist card for D-Pad navigation
            if (isActive) {
                // Focus is posted so it is requested after the grid has laid out the card; when
                // several cards match, the last posted request wins.
                focusHandled = true;
                card.post(card::requestFocus);
            }
        }

        // Without an active card the first card takes focus, so the D-pad always has a starting
        // point on the page.
        if (!focusHandled && grid.getChildCount() > 0) {
            // If no active one, focus the first item
            View firstChild = grid.getChildAt(0);
            if (firstChild != null) {
                firstChild.post(firstChild::requestFocus);
            }
        }
    }

    /**
     * Switches the active playlist: it records the choice in every store the app reads, updates
     * the local list, broadcasts the change, wipes playlist-scoped data and offers a restart;
     * choosing the already active playlist does nothing.
     */
    private void handlePlaylistSelection(GridLayout grid, List<SettingsManager.PlaylistInfo> playlists, String playlistId, String playlistName) {
        // 1. Validate the selection is valid
        if (TextUtils.isEmpty(playlistId)) {
            android.widget.Toast.makeText(this, R.string.error_no_playlist_data, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // 2. Prevent re-selection of the already active playlist
        String currentId = settingsManager.getCurrentPlaylistId();
        // Ids compare ignoring case, the same as when the cards were drawn.
        if (!TextUtils.isEmpty(currentId) && currentId.equalsIgnoreCase(playlistId)) {
            return; // Already selected, do nothing
        }
        
        // Find the URL for the selected playlist to save it
        String playlistUrl = null;
        // The URL is looked up by id so it can be stored together with the selection; a legacy
        // entry without a URL stores null here.
        for (SettingsManager.PlaylistInfo info : playlists) {
            if (info != null && playlistId.equalsIgnoreCase(info.id)) {
                playlistUrl = info.url;
                break;
            }
        }
        
        // 3. Update settings using both modern and legacy systems
        PlaylistPreferenceHelper.markActivePlaylist(this, playlistId, playlistName, playlistUrl);
        // Written to the settings store and to the legacy playlist preferences too, so code
        // reading either sees the same choice.
        settingsManager.setCurrentPlaylistId(playlistId);
        persistLegacyPlaylistName(playlistName);
        
        // 4. Update the local list's 'isActive' state
        for (SettingsManager.PlaylistInfo info : playlists) {
            // Keeps the in-memory list in step with the stored choice while the restart dialog is
            // up.
            if (info != null) {
                info.isActive = playlistId.equalsIgnoreCase(info.id);
            }
        }
        
        // 5. Notify other parts of the app about the change
        Intent playlistChangedIntent = new Intent("com.obnolia.PLAYLIST_CHANGED");
        // Receivers get both the id and the display name as extras.
        playlistChangedIntent.putExtra("playlist_id", playlistId);
        playlistChangedIntent.putExtra("playlist_name", playlistName);
        sendBroadcast(playlistChangedIntent);

        // 6. Wipe playlist-scoped caches/state
        PlaylistSwitchUtils.wipePlaylistScopedState(this);

        // 7. Show the restart dialog; on OK => clean restart
        PlaylistSwitchUtils.showPlaylistRestartDialog(this, playlistName, () -> PlaylistSwitchUtils.restartApp(this));
    }
    
    private String maskPlaylistUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return getString(R.string.status_no_playlist_url);
        }
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                if (host.startsWith("www.")) {
                    host = host.substring(4);
                }
                String scheme = uri.getScheme();
                String maskedHost = maskString(host, 2);
                return (scheme != null ? scheme + "://" : "") + maskedHost;
            }
        } catch (Exception ignored) { }
        return maskString(url, 3);
    }

    /**
     * Keeps the first leadingChars characters of the trimmed value and stars the rest, keeping the
     * length: "abcdef" with 3 gives "abc***"; values no longer than that come back trimmed and
     * unmasked.
     */
    private String maskString(String value, int leadingChars) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= leadingChars) {
            return trimmed;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(trimmed, 0, leadingChars);
        for (int i = leadingChars; i < trimmed.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * Reads playlists from the JSON stored under playlist_data, an object with active_playlist_id
     * and a urls array of entries with id, name, url and active; when that gives none, it falls
     * back to an older comma-separated list of names.
     */
    private List<SettingsManager.PlaylistInfo> getAvailablePlaylists() {
        List<SettingsManager.PlaylistInfo> playlists = new ArrayList<>();
        String currentPlaylist = settingsManager.getCurrentPlaylistId();
        try {
            android.content.SharedPreferences tvixPrefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String playlistJson = tvixPrefs.getString("playlist_data", null);
            if (!TextUtils.isEmpty(playlistJson)) {
                JSONObject json = new JSONObject(playlistJson);
                // The stored id from settingsManager wins; the JSON's own active id is used only
                // when none is stored.
                if (TextUtils.isEmpty(currentPlaylist)) {
                    currentPlaylist = json.optString("active_playlist_id", "");
                }
                JSONArray urls = json.optJSONArray("urls");
                if (urls != null) {
                    for (int i = 0; i < urls.length(); i++) {
                        JSONObject obj = urls.optJSONObject(i);
                        if (obj == null) continue;
                        // Entries without an id get their array index, and entries without a name
                        // get a numbered default name.
                        String id = obj.optString("id", String.valueOf(i));
                        String name = obj.optString("name", null);
                        String url = obj.optString("url", "");
                        if (TextUtils.isEmpty(name)) {
                            name = getString(R.string.settings_playlist_default_name, i + 1);
                        }
                        // An entry is active if its own flag says so or its id matches the current
                        // id, ignoring case.
                        boolean isActive = obj.optBoolean("active", false);
                        if (!isActive && !TextUtils.isEmpty(currentPlaylist)) {
                            isActive = currentPlaylist.equalsIgnoreCase(id);
                        }
                        playlists.add(new SettingsManager.PlaylistInfo(id, name, url, isActive));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse playlist_data", e);
        }

        // Legacy names have no URL, and an entry is active only when its name equals the stored
        // current name, ignoring case.
        if (playlists.isEmpty()) {
            android.content.SharedPreferences playlistPrefs = getSharedPreferences("playlist_prefs", MODE_PRIVATE);
            String availablePlaylists = playlistPrefs.getString("available_playlists", null);
            if (!TextUtils.isEmpty(availablePlaylists)) {
                String[] array = availablePlaylists.split(",");
                String legacyCurrent = playlistPrefs.getString("current_playlist", "");
                for (int i = 0; i < array.length; i++) {
                    String name = array[i] != null ? array[i].trim() : "";
                    if (name.isEmpty()) continue;
                    // The id is the name's index in the comma-separated string, so skipped blanks
                    // leave gaps: "A,,B" gives ids "0" and "2".
                    String id = String.valueOf(i);
                    boolean isActive = !TextUtils.isEmpty(legacyCurrent) && legacyCurrent.equalsIgnoreCase(name);
                    playlists.add(new SettingsManager.PlaylistInfo(id, name, "", isActive));
                }
            }
        }
        return playlists;
    }

    /**
     * Keeps the legacy current-name preference in step, so the legacy fallback in
     * getAvailablePlaylists marks the same playlist active.
     */
    private void persistLegacyPlaylistName(String name) {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("playlist_prefs", MODE_PRIVATE);
            prefs.edit().putString("current_playlist", name != null ? name : "").apply();
        } catch (Exception e) {
            Log.w(TAG, "Unable to persist legacy playlist name", e);
        }
    }

    /**
     * Rounds dp times density; at density 1.5, 8 dp becomes 12 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    /**
     * Saves the language, marks it in the grid, then relaunches the app so every activity is
     * rebuilt with the new locale; a null language is ignored.
     */
    @Override
    public void onLanguageSelected(SettingsManager.Language language) {
        if (language == null) return;
        languageExitArmed = false;

        // Written before the relaunch so the new process start reads the new language in
        // attachBaseContext.
        settingsManager.setLanguage(language.code);
        languageAdapter.setCurrentLanguage(language.code);

        Toast.makeText(this, getString(R.string.language_selected_toast, language.name), Toast.LENGTH_SHORT).show();

        // Apply locale to the entire application by relaunching the launch activity
        View root = findViewById(android.R.id.content);
        // Starts the launcher activity in a new, cleared task and finishes every activity of this
        // task; without a launch intent, or on any error, only this activity is recreated.
        Runnable restartTask = () -> {
            try {
                Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (restartIntent != null) {
                    // NEW_TASK with CLEAR_TOP, followed by finishAffinity, leaves no old activity
                    // running with the previous locale.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(restartIntent);
                    ActivityCompat.finishAffinity(this);
                } else {
                    ActivityCompat.recreate(this);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to relaunch application, recreating settings: " + e.getMessage());
                ActivityCompat.recreate(this);
            }
        };

        // Posted so the toast and adapter update above get handled before the restart; without a
        // root view or host list it runs at once.
        if (root != null) {
            root.post(restartTask);
        } else if (contentRecyclerView != null) {
            contentRecyclerView.post(restartTask);
        } else {
            restartTask.run();
        }
    }

    /**
     * In grid mode BACK goes through the save-prompt chain and other keys get default handling;
     * the rest of this method is the legacy list layout's D-pad navigation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In grid mode only BACK is handled here; D-pad uses the GridView focus system
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed whether or not a prompt appears, so the system back handling
            // does not also run.
            if (isGridViewMode()) {
                handleBackAction();
                return true;
            } else {
                // In the list layout, back from a section returns to the menu; back from the menu
                // finishes. This path does not show the save prompts.
                if (!currentSection.equals("menu")) {
                    currentSection = "menu";
                    if (contentRecyclerView != null) contentRecyclerView.setVisibility(View.GONE);
                    if (settingsMenuRecyclerView != null) settingsMenuRecyclerView.requestFocus();
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
        }

        // Left to the grid view's own focus handling.
        if (isGridViewMode()) {
            return super.onKeyDown(keyCode, event);
        }

        // Legacy D-pad handling
        switch (keyCode) {
            // Moving the selection also opens that item's content, because onSettingItemClick is
            // reused; it stops at the top of the menu.
            case KeyEvent.KEYCODE_DPAD_UP:
                languageExitArmed = false;
                if (currentSection.equals("menu") && currentMenuSelection > 0) {
                    onSettingItemClick(menuItems.get(currentMenuSelection - 1).id, currentMenuSelection - 1);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                languageExitArmed = false;
                if (currentSection.equals("menu") && currentMenuSelection < menuItems.size() - 1) {
                    onSettingItemClick(menuItems.get(currentMenuSelection + 1).id, currentMenuSelection + 1);
                    return true;
                }
                break;
            // In the language section the first DPAD_LEFT is consumed to arm the exit and the
            // second returns to the menu.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if ("language".equals(currentSection)) {
                    if (!languageExitArmed) { languageExitArmed = true; return true; }
                    languageExitArmed = false; // second press exits
                }
                if (!currentSection.equals("menu")) {
                    currentSection = "menu";
                    // Hide the contentRecyclerView and focus left
                    if (contentRecyclerView != null) contentRecyclerView.setVisibility(View.GONE);
                    if (settingsMenuRecyclerView != null) settingsMenuRecyclerView.requestFocus();
                    return true;
                }
                break;
            // Right from the menu is swallowed so focus does not leave it without a selection
            // being made.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if ("language".equals(currentSection)) { languageExitArmed = false; }
                if (currentSection.equals("menu")) {
                    // Stay in menu; do not change panel content here
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the hide prompt, then the reorder prompt, then the normal back; when a prompt is shown,
     * its answer continues the chain.
     */
    @Override
    public void onBackPressed() {
        if (maybePromptHideSave(this::onBackPressedInternalWithReorder)) {
            return;
        }
        if (maybePromptReorderSave(this::onBackPressedInternal)) {
            return;
        }
        onBackPressedInternal();
    }

    /**
     * Continuation after the hide dialog, so the reorder prompt is still checked before the back
     * action.
     */
    private void onBackPressedInternalWithReorder() {
        if (maybePromptReorderSave(this::onBackPressedInternal)) {
            return;
        }
        onBackPressedInternal();
    }

    /**
     * Same chain for the list layout's back button: reorder prompt, then finish.
     */
    private void finishAfterPrompts() {
        if (maybePromptReorderSave(this::finish)) {
            return;
        }
        finish();
    }

    /**
     * In grid mode this closes the open section or finishes; in the list layout it returns to the
     * menu or goes to the default back handling.
     */
    private void onBackPressedInternal() {
        if (isGridViewMode()) {
            handleBackActionInternal();
        } else if (!currentSection.equals("menu")) {
            currentSection = "menu";
            if (contentRecyclerView != null) contentRecyclerView.setVisibility(View.GONE);
            if (settingsMenuRecyclerView != null) settingsMenuRecyclerView.requestFocus();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * True once setupGridViewSettings has found both the grid and the frame container.
     */
    private boolean isGridViewMode() {
        return settingsGridView != null && settingsFrameContainer != null;
    }

    /**
     * Shows the host list and removes added views, following the same grid-mode rule as
     * removeDynamicViews.
     */
    private void showListOnly() {
        try {
            if (contentRecyclerView != null) {
                contentRecyclerView.setVisibility(View.VISIBLE);
            }
            // Remove any previously added dynamic panel views so they do not overlap
            removeDynamicViews();
        } catch (Exception e) {
            Log.e(TAG, "Error in showListOnly: " + e.getMessage());
        }
    }

    /**
     * Hides the host list, removes added views and shows the loading layout in their place.
     */
    private void showListLoading() {
        try {
            if (contentRecyclerView != null) contentRecyclerView.setVisibility(View.GONE);
            removeDynamicViews();
            View loadingView = getLayoutInflater().inflate(R.layout.loading_placeholder, null);
            showDynamicView(loadingView);
        } catch (Exception e) {
            Log.e(TAG, "Error in showListLoading: " + e.getMessage());
        }
    }

    /**
     * Only adds: earlier children stay in the target, so clearing is left to
     * showGridSettingContent and setupPlaylistUI. Any exception is logged and nothing is shown.
     */
    private void showDynamicView(View v) {
        try {
            // The host list is hidden before the new view is added, so it never covers the
            // section.
            if (contentRecyclerView != null) contentRecyclerView.setVisibility(View.GONE);

            ViewGroup targetContainer = null;
            if (settingsFrameContainer != null) {
                targetContainer = settingsFrameContainer;
                Log.d(TAG, "Using settingsFrameContainer as target");
            } else if (settingsContent instanceof ViewGroup) {
                targetContainer = (ViewGroup) settingsContent;
                Log.d(TAG, "Using settingsContent as target");
            }

            // A null view or a missing container is logged, and nothing is added.
            if (targetContainer != null && v != null) {
                targetContainer.addView(v);
                Log.d(TAG, "Content view added to container: " + v.getClass().getSimpleName());
            } else {
                Log.e(TAG, "Cannot add view - targetContainer: " + targetContainer + ", view: " + v);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in showDynamicView: " + e.getMessage(), e);
        }
    }
    
    // Get VOD categories from the settings cache, or fresh from MovieManager when the cache is empty
    private List<String> getFreshVodCategoriesFromApi() {
        // Must run off the main thread, since it can wait up to 3 seconds; the movie manager it
        // creates is shut down in the finally block on every path.
        List<String> categoryNames = new ArrayList<>();
        MovieManager movieManager = null;
        try {
            // Fast path from settings cache
            List<String> cached = filterRealCategories(settingsManager.getLastVodCategories());
            // A cache hit returns at once without creating a MovieManager. The network path below
            // runs only when the cached list holds no real category names.
            if (!isPlaceholderCategoryList(cached)) {
                // The cached list is returned at once, and no manager is created.
                Log.d(TAG, "Using cached VOD categories: " + cached.size());
                return cached;
            }
            Log.d(TAG, "Cache empty, fetching fresh VOD categories...");
            // Fresh managers are built for this one request.
            com.obnolia.managers.DeviceManager deviceManager = 
                new com.obnolia.managers.DeviceManager(this);
            com.obnolia.services.TvixApiService apiService = 
                new com.obnolia.services.TvixApiService(getApplicationContext());
            movieManager = new com.obnolia.managers.MovieManager(this, apiService, deviceManager);

            // The lock and flags coordinate this worker, which waits, with the callback thread,
            // which fills categoryNames.
            Object lock = new Object();
            boolean[] completed = {false};
            boolean[] hasResult = {false};
            movieManager.loadMovieCategories(new MovieManager.MovieCategoryCallback() {
                @Override
                public void onCategoriesLoaded(List<MovieCategory> categories) {
                    // A null or empty callback list is ignored and does not wake the waiter, so
                    // that case ends at the 3-second timeout.
                    if (categories != null && !categories.isEmpty()) {
                        synchronized (lock) {
                            // A callback after the wait has ended, with completed already set, is
                            // dropped so the list is not changed while being read.
                            if (completed[0]) return;
                            categoryNames.clear();
                            for (MovieCategory mc : categories) {
                                if (mc == null) continue;
                                String name = mc.categoryName;
                                if (isVirtualCategoryName(name)) continue;
                                categoryNames.add(name);
                            }
                            hasResult[0] = !categoryNames.isEmpty();
                            completed[0] = true;
                            lock.notifyAll();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // An error ends the wait at once with the list still empty.
                    synchronized (lock) {
                        Log.e(TAG, "VOD categories API error: " + error);
                        completed[0] = true;
                        lock.notifyAll();
                    }
                }
            });

            // Waits at most 3 seconds; the completed check avoids waiting when the callback
            // already ran before this block.
            synchronized (lock) {
                if (!completed[0]) {
                    lock.wait(3000);
                }
                // Set on timeout too, so a late callback sees completed and returns without
                // changing the list.
                completed[0] = true;
            }

            // hasResult only tells the two log messages apart: everything filtered out versus
            // nothing received.
            if (categoryNames.isEmpty()) {
                if (hasResult[0]) {
                    Log.d(TAG, "VOD categories callback returned empty set after filtering virtual items");
                } else {
                    Log.w(TAG, "No VOD categories received from MovieManager");
                }
                return categoryNames;
            }

            try {
                // Save to settings cache for reuse
                settingsManager.saveLastVodCategories(new ArrayList<>(categoryNames));
                Log.d(TAG, "Fresh VOD categories cached: " + categoryNames.size());
            } catch (Exception ignore) {
            }
            return categoryNames;

        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see it.
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted while waiting for VOD categories", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get fresh VOD categories", e);
        } finally {
            // The shutdown is protected separately so an error there does not hide the list being
            // returned.
            if (movieManager != null) {
                try {
                    movieManager.shutdown();
                } catch (Exception ignore) {
                }
            }
        }

        return categoryNames;
    }

    /**
     * Asks the shared channel manager to load the playlist and collects real category names,
     * blocking this worker for up to 15 seconds; a non-empty result is stored as the live cache.
     */
    private List<String> getFreshLiveCategories() {
        List<String> names = new ArrayList<>();
        boolean cacheEmpty;
        Log.d(TAG, "getFreshLiveCategories: Starting...");
        try {
            // ChannelManager comes from getInstance, so this class does not shut it down.
            com.obnolia.managers.ChannelManager cm = com.obnolia.managers.ChannelManager.getInstance(this);
            Object lock = new Object();
            boolean[] done = {false};
            cm.loadChannelsFromPlaylist(new com.obnolia.managers.ChannelManager.ChannelCallback() {
                @Override
                public void onCategoriesLoaded(java.util.List<com.obnolia.managers.ChannelManager.Category> categories) {
                    synchronized (lock) {
                        Log.d(TAG, "getFreshLiveCategories: onCategoriesLoaded, size=" + (categories != null ? categories.size() : "null"));
                        if (categories != null && !done[0]) {
                            for (com.obnolia.managers.ChannelManager.Category c : categories) {
                                if (c == null) continue;
                                String id = c.categoryId != null ? c.categoryId.toLowerCase() : "";
                                String type = c.categoryType != null ? c.categoryType.toLowerCase() : "category";
                                // Skips categories whose id is "all", "favorites" or "recent", or
                                // whose type is "virtual", compared lower-case, and also skips
                                // blank names.
                                if ("all".equals(id) || "favorites".equals(id) || "recent".equals(id) || "virtual".equals(type)) {
                                    continue;
                                }
                                if (c.categoryName != null && !c.categoryName.trim().isEmpty()) {
                                    names.add(c.categoryName);
                                }
                            }
                        }
                        Log.d(TAG, "getFreshLiveCategories: Filtered names=" + names.size());
                        // Set even when the list was null, so the waiter wakes either way.
                        done[0] = true;
                        lock.notify();
                    }
                }
                @Override public void onChannelsLoaded(java.util.List<com.obnolia.managers.ChannelManager.Channel> channels) {}
                @Override public void onChannelSelected(com.obnolia.managers.ChannelManager.Channel channel) {}
                @Override public void onError(String error) { 
                    Log.e(TAG, "getFreshLiveCategories: onError=" + error);
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
                @Override public void onPlaybackError(String message) {}
                @Override public void onPlaybackStarted() {}
            });
            // Waits at most 15 seconds, then marks done so a late callback adds nothing.
            synchronized (lock) { if (!done[0]) { lock.wait(15000); } done[0] = true; }
            Log.d(TAG, "getFreshLiveCategories: After wait, names=" + names.size());
            cacheEmpty = names.isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get fresh live categories", e);
            return names;
        }
        // Only a non-empty result replaces the cache; a failure or an empty answer leaves the old
        // cache in place.
        if (!cacheEmpty) {
            try {
                settingsManager.saveLastLiveCategories(new java.util.ArrayList<>(names));
            } catch (Exception ignored) {}
        }
        return names;
    }

    /**
     * Loads series categories with a 5-second limit, filters the virtual ones and caches a
     * non-empty result; a null or failed load gives an empty list.
     */
    private List<String> getFreshSeriesCategoriesFromApi() {
        List<String> names = new ArrayList<>();
        try {
            com.obnolia.managers.SeriesManager sm = new com.obnolia.managers.SeriesManager(this);
            Object lock = new Object();
            boolean[] done = {false};
            List<com.obnolia.managers.SeriesManager.SeriesCategory> categories = new ArrayList<>();
            sm.loadSeriesCategories(new com.obnolia.managers.SeriesManager.SeriesCategoryCallback() {
                @Override public void onCategoriesLoaded(java.util.List<com.obnolia.managers.SeriesManager.SeriesCategory> cats) {
                    synchronized (lock) {
                        // Only the first callback before the timeout fills the list; later ones
                        // are ignored.
                        if (cats != null && !done[0]) categories.addAll(cats);
                        done[0] = true;
                        lock.notify();
                    }
                }
                @Override public void onError(String error) {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            });
            // Waits at most 5 seconds; setting done afterwards stops a late callback from adding
            // to the list while it is read below.
            synchronized (lock) { if (!done[0]) { lock.wait(5000); } done[0] = true; }
            for (com.obnolia.managers.SeriesManager.SeriesCategory c : categories) {
                // Entries without an id are skipped, as are the "all", "favorites" and "recent"
                // ids, compared lower-case.
                if (c == null || c.categoryId == null) continue;
                String id = c.categoryId.toLowerCase();
                if ("all".equals(id) || "favorites".equals(id) || "recent".equals(id)) {
                    continue;
                }
                if (c.categoryName != null && !c.categoryName.trim().isEmpty()) {
                    names.add(c.categoryName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get fresh series categories", e);
            return names;
        }
        // Only a non-empty result replaces the cache.
        if (!names.isEmpty()) {
            try {
                settingsManager.saveLastSeriesCategories(new java.util.ArrayList<>(names));
            } catch (Exception ignored) {}
        }
        return names;
    }

    /**
     * Fetches playlist info for this device on a new thread and stores any successful response;
     * every branch here, including failures, posts onDone to the main thread so the caller can
     * redraw.
     */
    private void refreshPlaylistsFromApi(Runnable onDone) {
        new Thread(() -> {
            try {
                com.obnolia.services.TvixApiService apiService = 
                    new com.obnolia.services.TvixApiService(this);
                com.obnolia.managers.DeviceManager deviceManager = 
                    new com.obnolia.managers.DeviceManager(this);
                com.obnolia.managers.DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                // Without device info no request is made and the page keeps the cached data.
                if (deviceInfo == null) {
                    if (onDone != null) { runOnUiThread(onDone); }
                    return;
                }
                
                // Log device info being sent to API
                Log.d(TAG, "=== DEVICE INFO SENT TO API ===");
                Log.d(TAG, "MAC Address: " + deviceInfo.macAddress);
                Log.d(TAG, "Device ID (GUID): " + deviceInfo.deviceId);
                Log.d(TAG, "App Type: " + deviceInfo.appType);
                Log.d(TAG, "Device Model: " + deviceInfo.deviceModel);
                Log.d(TAG, "===============================");
                
                apiService.fetchPlaylistInformation(deviceInfo, new com.obnolia.services.TvixApiService.PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(com.obnolia.services.TvixApiService.PlaylistInfoResponse response) {
                        // Persist the response for later use
                        PlaylistPreferenceHelper.persistResponse(SettingsActivity.this, response);
                        // -1 stands for no response or no URL list, which together with an empty
                        // primary URL leads to the warning below.
                        int listSize = (response != null && response.playlistUrls != null) ? response.playlistUrls.size() : -1;
                        String primary = response != null ? response.primaryPlaylistUrl : null;
                        Log.d(TAG, "Playlist API success: primary=" + primary + ", listCount=" + listSize + ", expire=" + (response != null ? response.expireDate : null));
                        // The response is already stored by this point; this only logs that the
                        // cached playlists will still be used.
                        if (listSize <= 0 && TextUtils.isEmpty(primary)) {
                            Log.w(TAG, "Playlist API returned no URLs. Cached playlists will be used.");
                        }
                        // onDone runs on the main thread because the callback thread is not known
                        // to be the main one.
                        if (onDone != null) runOnUiThread(onDone);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.w(TAG, "Playlist API error: " + errorMessage + ". Using cached playlist_data.");
                        if (onDone != null) runOnUiThread(onDone);
                    }

                    @Override
                    public void onValidationError(com.obnolia.services.TvixApiService.ValidationResult result) {
                        Log.w(TAG, "Playlist API validation error: type=" + result.type + ". Using cached playlist_data.");
                        if (onDone != null) runOnUiThread(onDone);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error fetching playlists from API", e);
                if (onDone != null) { runOnUiThread(onDone); }
            }
        }).start();
    }
    
    // === GRID VIEW METHODS ===
    
    /**
     * Enable grid view mode
     */
    public void enableGridViewMode() {
        // Resets the layout and rebuilds the grid; menuItems must already be filled, since the
        // adapter is handed that list.
        setContentView(R.layout.activity_settings_grid);
        setupGridViewSettings();
    }
    
    /**
     * Setup grid view settings menu
     */
    private void setupGridViewSettings() {
        // Finds the grid-mode views, wires the back button and the tile events, and selects the
        // first tile; any failure shows a toast with the message instead of crashing.
        try {
            Log.d(TAG, "=== SETUP GRID VIEW START ===");
            
            settingsGridView = findViewById(R.id.settings_grid_view);
            Log.d(TAG, "GridView found: " + (settingsGridView != null));
            
            settingsFrameContainer = findViewById(R.id.settings_frame_container);
            Log.d(TAG, "FrameContainer found: " + (settingsFrameContainer != null));
            
            upperAppLayout = findViewById(R.id.upper_app_layout);
            settingsTitle = findViewById(R.id.settings_header_title);
            // From here on section views are added to the frame container, and removeDynamicViews
            // follows its grid-mode rule.
            settingsContent = settingsFrameContainer;
            // Makes sure the host list exists inside the frame before any section is shown.
            ensureContentRecyclerHost();
            Log.d(TAG, "Views initialized");
            
            Log.d(TAG, "Menu items count: " + menuItems.size());
            Log.d(TAG, "GridView null? " + (settingsGridView == null));
            Log.d(TAG, "FrameContainer null? " + (settingsFrameContainer == null));
            
            View backButton = findViewById(R.id.settingsBackButton);
            if (backButton != null) {
                // The back button uses the same prompt chain as the BACK key.
                backButton.setOnClickListener(v -> handleBackAction());
                backButton.setOnKeyListener((v, keyCode, event) -> {
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP &&
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        handleBackAction();
                        return true;
                    }
                    return false;
                });
            }

            // The adapter is told whether this is a TV so it can adjust its tiles; this check is
            // separate from isTelevision.
            boolean isTVDevice = com.obnolia.managers.DeviceManager.isTV(this);
            Log.d(TAG, "Is TV Device: " + isTVDevice);
            
            // The adapter shares menuItems with this class, so tile positions match list indexes.
            gridAdapter = new com.obnolia.adapters.SettingsGridAdapter(this, menuItems, isTVDevice);
            settingsGridView.setAdapter(gridAdapter);
            Log.d(TAG, "Adapter set to GridView");
            
            // IMPORTANT: onItemClick works for both mouse click and D-pad CENTER/ENTER
            // On TV, when user presses CENTER on focused item, this fires
            settingsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "=== GridView onItemClick TRIGGERED === position=" + position);
                    // Records the click position for the focus restore, then opens the section
                    // when the position is within the menu.
                    gridSelectedPosition = position;
                    gridAdapter.setSelectedPosition(position);
                    // A position outside the list is logged and ignored.
                    if (position >= 0 && position < menuItems.size()) {
                        SettingMenuItem item = menuItems.get(position);
                        Log.d(TAG, "Showing content for: " + item.id + " (" + item.getTitle() + ")");
                        showGridSettingContent(item.id);
                    } else {
                        Log.e(TAG, "Invalid position: " + position);
                    }
                }
            });
            
            // Track focus changes from D-pad navigation
            settingsGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemSelected (focus changed): position=" + position);
                    // Focus moves only update the highlight; they do not open sections.
                    gridSelectedPosition = position;
                    gridAdapter.setSelectedPosition(position);
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d(TAG, "onNothingSelected (focus lost)");
                }
            });
            
            // Restore the selected position when the grid regains focus
            settingsGridView.setOnFocusChangeListener((v, hasFocus) -> {
                // Returning to the grid puts the cursor back on the last tile that was used.
                if (hasFocus && gridSelectedPosition >= 0) {
                    settingsGridView.setSelection(gridSelectedPosition);
                }
            });

            // The grid takes focus at start, and tile 0 gets the highlight when the menu is not
            // empty.
            settingsGridView.requestFocus();
            if (!menuItems.isEmpty()) {
                gridAdapter.setSelectedPosition(0);
            }

            Log.d(TAG, "=== SETUP GRID VIEW COMPLETE ===");
        } catch (Exception e) {
            // The stack trace is logged, and the toast shows the message, so the screen stays open
            // even if the grid failed.
            Log.e(TAG, "FATAL ERROR in setupGridViewSettings: " + e.getMessage(), e);
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.settings_menu_load_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the host list the first time, hidden and filling the frame, or re-adds it after the
     * frame was emptied; it does nothing without a frame container.
     */
    private void ensureContentRecyclerHost() {
        if (settingsFrameContainer == null) return;
        if (contentRecyclerView == null) {
            contentRecyclerView = new RecyclerView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
            contentRecyclerView.setLayoutParams(lp);
            contentRecyclerView.setVisibility(View.GONE);
            settingsFrameContainer.addView(contentRecyclerView);
        } else if (contentRecyclerView.getParent() == null) {
            // showGridSettingContent calls removeAllViews, which detaches this list, so it is
            // re-added hidden here.
            settingsFrameContainer.addView(contentRecyclerView);
            contentRecyclerView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Handle back button in grid mode
     */
    private void handleBackAction() {
        // Hide prompt first, then reorder prompt, then the actual back step; each prompt's answer
        // resumes the chain at the next step.
        if (maybePromptHideSave(this::handleBackActionAfterHidePrompt)) {
            return;
        }
        if (maybePromptReorderSave(this::handleBackActionInternal)) {
            return;
        }
        handleBackActionInternal();
    }

    /**
     * Continuation after the hide dialog, so the reorder prompt is still checked.
     */
    private void handleBackActionAfterHidePrompt() {
        if (maybePromptReorderSave(this::handleBackActionInternal)) {
            return;
        }
        handleBackActionInternal();
    }

    /**
     * A visible frame means a section is open, so back closes it; otherwise back finishes the
     * activity.
     */
    private void handleBackActionInternal() {
        if (settingsFrameContainer != null && settingsFrameContainer.getVisibility() == View.VISIBLE) {
            hideGridContent();
        } else {
            finish();
        }
    }

    /**
     * Shows cache sizes measured on a worker thread, and a button that empties the cache on
     * another worker and reports how much was freed.
     */
    private void showClearCacheContent() {
        currentSection = "clear_cache_settings";
        
        View clearCacheView = getLayoutInflater().inflate(R.layout.content_clear_cache, null);
        
        TextView textTotalCacheSize = clearCacheView.findViewById(R.id.textTotalCacheSize);
        TextView textImageCacheSize = clearCacheView.findViewById(R.id.textImageCacheSize);
        TextView textDataCacheSize = clearCacheView.findViewById(R.id.textDataCacheSize);
        TextView textOtherCacheSize = clearCacheView.findViewById(R.id.textOtherCacheSize);
        TextView textCacheStatus = clearCacheView.findViewById(R.id.textCacheStatus);
        Button buttonClearCache = clearCacheView.findViewById(R.id.buttonClearCache);
        android.widget.ProgressBar progressClearCache = clearCacheView.findViewById(R.id.progressClearCache);
        View cardCacheStatus = clearCacheView.findViewById(R.id.cardCacheStatus);
        
        // Walking the cache folders can be slow, so sizes are measured off the main thread and the
        // labels are filled afterwards.
        new Thread(() -> {
            final CacheSizeInfo sizeInfo = calculateCacheSizes();
            
            runOnUiThread(() -> {
                // formatShortFileSize turns byte counts into short readable sizes for the current
                // locale.
                String totalSize = Formatter.formatShortFileSize(this, sizeInfo.totalSize);
                String imageSize = Formatter.formatShortFileSize(this, sizeInfo.imageSize);
                String dataSize = Formatter.formatShortFileSize(this, sizeInfo.dataSize);
                String otherSize = Formatter.formatShortFileSize(this, sizeInfo.otherSize);
                
                textTotalCacheSize.setText(totalSize);
                textImageCacheSize.setText(imageSize);
                textDataCacheSize.setText(dataSize);
                textOtherCacheSize.setText(otherSize);
            });
        }).start();
        
        // The button is disabled while clearing, which stops a second press from starting a second
        // delete.
        buttonClearCache.setOnClickListener(v -> {
            buttonClearCache.setEnabled(false);
            progressClearCache.setVisibility(View.VISIBLE);
            progressClearCache.setIndeterminate(true);
            cardCacheStatus.setVisibility(View.VISIBLE);
            textCacheStatus.setText(R.string.settings_cache_clearing);
            
            new Thread(() -> {
                // The byte count comes from sizes read just before each delete.
                final long freedBytes = clearApplicationCacheOptimized();
                
                runOnUiThread(() -> {
                    progressClearCache.setVisibility(View.GONE);
                    buttonClearCache.setEnabled(true);
                    
                    // Freed sizes are always added as non-negative amounts, so this branch covers
                    // every result the helper returns.
                    if (freedBytes >= 0) {
                        String freedSize = Formatter.formatShortFileSize(this, freedBytes);
                        String successMsg = getString(R.string.settings_clear_cache_success, freedSize);
                        textCacheStatus.setText(successMsg);
                        Toast.makeText(this, successMsg, Toast.LENGTH_LONG).show();
                        
                        // After clearing, the size labels are reset to the default text instead of
                        // being measured again.
                        textTotalCacheSize.setText(R.string.cache_size_default);
                        textImageCacheSize.setText(R.string.cache_size_default);
                        textDataCacheSize.setText(R.string.cache_size_default);
                        textOtherCacheSize.setText(R.string.cache_size_default);
                    } else {
                        textCacheStatus.setText(R.string.settings_clear_cache_error);
                        Toast.makeText(this, R.string.settings_clear_cache_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }).start();
        });
        
        showDynamicView(clearCacheView);
    }
    
    /**
     * Adds up the internal and the external cache folders; a missing folder counts as zero.
     */
    private CacheSizeInfo calculateCacheSizes() {
        CacheSizeInfo info = new CacheSizeInfo();
        
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            categorizeCache(cacheDir, info);
        }
        
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            categorizeCache(externalCacheDir, info);
        }
        
        return info;
    }
    
    /**
     * Sorts each top-level entry into image, data or other: folders by keywords in their name,
     * with their full recursive size, and files by extension.
     */
    private void categorizeCache(File dir, CacheSizeInfo info) {
        File[] files = dir.listFiles();
        if (files == null) return;
        
        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName().toLowerCase();
                long dirSize = calculateDirectorySize(file);
                
                // Checked in order, so a folder named "poster_data" counts as image because the
                // image keywords are tested first.
                if (dirName.contains("image") || dirName.contains("glide") || 
                    dirName.contains("picasso") || dirName.contains("poster") ||
                    dirName.contains("logo") || dirName.contains("icon")) {
                    info.imageSize += dirSize;
                } else if (dirName.contains("data") || dirName.contains("api") || 
                          dirName.contains("response") || dirName.contains("json")) {
                    info.dataSize += dirSize;
                } else {
                    info.otherSize += dirSize;
                }
                info.totalSize += dirSize;
            } else {
                long fileSize = file.length();
                String fileName = file.getName().toLowerCase();
                
                // Files compare lower-case, so "A.PNG" counts as an image.
                if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || 
                    fileName.endsWith(".png") || fileName.endsWith(".webp") ||
                    fileName.endsWith(".gif")) {
                    info.imageSize += fileSize;
                } else if (fileName.endsWith(".json") || fileName.endsWith(".xml") ||
                          fileName.endsWith(".txt")) {
                    info.dataSize += fileSize;
                } else {
                    info.otherSize += fileSize;
                }
                info.totalSize += fileSize;
            }
        }
    }
    
    /**
     * Recursive total of file sizes; an unreadable folder, where listFiles returns null, adds
     * nothing.
     */
    private long calculateDirectorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += calculateDirectorySize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }
    
    /**
     * Empties the internal and external cache folders, keeping the folders themselves, and returns
     * the bytes reported freed.
     */
    private long clearApplicationCacheOptimized() {
        long totalFreedBytes = 0;
        
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            totalFreedBytes += deleteDirectoryContentsOptimized(cacheDir);
        }
        
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            totalFreedBytes += deleteDirectoryContentsOptimized(externalCacheDir);
        }
        
        try {
            File glideCache = new File(cacheDir, "image_manager_disk_cache");
            if (glideCache.exists()) {
                totalFreedBytes += deleteDirectoryContentsOptimized(glideCache);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not clear Glide cache", e);
        }
        
        System.gc();
        
        return totalFreedBytes;
    }
    
    /**
     * Deletes the folder's contents but not the folder; an unreadable or missing folder gives 0.
     */
    private long deleteDirectoryContentsOptimized(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        
        long totalDeleted = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        
        for (File file : files) {
            long deleted = deleteRecursivelyOptimized(file);
            if (deleted >= 0) {
                totalDeleted += deleted;
            }
        }
        
        return totalDeleted;
    }
    
    /**
     * Deletes children first, because File.delete only removes empty folders, then the entry
     * itself; returns the bytes removed, and an entry that cannot be deleted reports 0 even if
     * some of its children were removed.
     */
    private long deleteRecursivelyOptimized(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        
        long fileSize = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    long childSize = deleteRecursivelyOptimized(child);
                    if (childSize >= 0) {
                        fileSize += childSize;
                    }
                }
            }
        } else {
            fileSize = file.length();
        }
        
        try {
            // A false result while the file is already gone still counts as freed.
            boolean deleted = file.delete();
            if (!deleted && file.exists()) {
                Log.w(TAG, "Unable to delete: " + file.getAbsolutePath());
                return 0;
            }
            return fileSize;
        } catch (SecurityException e) {
            Log.w(TAG, "Security exception deleting: " + file.getAbsolutePath(), e);
            return 0;
        }
    }

    /**
     * Fills one row per setting with its label and current value, read from settingsManager and
     * the stored account info.
     */
    private void showStatusContent() {
        currentSection = "status_settings";

        View statusView = getLayoutInflater().inflate(R.layout.content_status_settings, null);

        // Read once and used for both the device row and the expiry row.
        SettingsManager.UserAccountInfo accountInfo = settingsManager.getUserAccountInfo();

        setupStatusRow(
                statusView.findViewById(R.id.statusRowDevice),
                R.string.settings_status_device_label,
                accountInfo.deviceId
        );

        setupStatusRow(
                statusView.findViewById(R.id.statusRowPlaylist),
                R.string.settings_status_playlist_label,
                settingsManager.getCurrentPlaylistId()
        );

        setupStatusRow(
                statusView.findViewById(R.id.statusRowLivePlayer),
                R.string.settings_status_live_player_label,
                getPlayerLabel(settingsManager.getLivePlayer())
        );

        setupStatusRow(
                statusView.findViewById(R.id.statusRowVodPlayer),
                R.string.settings_status_vod_player_label,
                getPlayerLabel(settingsManager.getVodPlayer())
        );

        setupStatusRow(
                statusView.findViewById(R.id.statusRowLanguage),
                R.string.settings_status_language_label,
                settingsManager.getCurrentLanguage()
        );

        // Shows the raw stored theme key.
        setupStatusRow(
                statusView.findViewById(R.id.statusRowTheme),
                R.string.settings_status_theme_label,
                settingsManager.getCurrentThemeKey()
        );

        setupStatusRow(
                statusView.findViewById(R.id.statusRowSubscription),
                R.string.settings_status_expire_label,
                accountInfo.expireDate
        );

        showDynamicView(statusView);
    }

    /**
     * Rows missing from the layout are skipped, and an empty or null value shows the "unknown"
     * text.
     */
    private void setupStatusRow(View row, int titleRes, String valueRaw) {
        if (row == null) return;
        TextView title = row.findViewById(R.id.textStatusLabel);
        TextView value = row.findViewById(R.id.textStatusValue);
        if (title != null) {
            title.setText(titleRes);
        }
        if (value != null) {
            String safeValue = valueRaw;
            if (TextUtils.isEmpty(safeValue)) {
                safeValue = getString(R.string.settings_status_unknown);
            }
            value.setText(safeValue);
        }
    }

    /**
     * Turns the player enum into a display string; null or any other value gives "unknown".
     */
    private String getPlayerLabel(SettingsManager.PlayerType type) {
        if (type == null) {
            return getString(R.string.settings_status_unknown);
        }
        switch (type) {
            case ANDROID:
                return getString(R.string.player_type_android);
            case EXOPLAYER:
                return getString(R.string.player_type_exo);
            case VLC:
                return getString(R.string.player_type_vlc);
            default:
                return getString(R.string.settings_status_unknown);
        }
    }

    /**
     * Full-size view with the item's title and a loading line, used for ids no section handles.
     */
    private View createPlaceholderView(String settingId) {
        LinearLayout placeholder = new LinearLayout(this);
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        placeholder.setOrientation(LinearLayout.VERTICAL);
        placeholder.setGravity(android.view.Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        placeholder.setPadding(padding, padding, padding, padding);
        placeholder.setBackgroundColor(0xFF0B1220);
        
        TextView messageView = new TextView(this);
        messageView.setText(getSettingTitle(settingId));
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setTextSize(22);
        messageView.setTypeface(null, android.graphics.Typeface.BOLD);
        messageView.setGravity(android.view.Gravity.CENTER);
        placeholder.addView(messageView);
        
        TextView subText = new TextView(this);
        subText.setText(R.string.content_loading);
        subText.setTextColor(0xFFADB5BD);
        subText.setTextSize(16);
        subText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The gap above the subtitle is half the padding, 12 dp.
        subParams.topMargin = padding / 2;
        subText.setLayoutParams(subParams);
        placeholder.addView(subText);
        
        return placeholder;
    }
    
    /**
     * Same layout as the placeholder, but with an unavailable message; shown when a section
     * builder throws.
     */
    private View createErrorPlaceholder(String settingId) {
        LinearLayout errorPlaceholder = new LinearLayout(this);
        errorPlaceholder.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        errorPlaceholder.setOrientation(LinearLayout.VERTICAL);
        errorPlaceholder.setGravity(android.view.Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        errorPlaceholder.setPadding(padding, padding, padding, padding);
        errorPlaceholder.setBackgroundColor(0xFF0B1220);
        
        TextView errorTitle = new TextView(this);
        errorTitle.setText(getSettingTitle(settingId));
        errorTitle.setTextColor(0xFFFFFFFF);
        errorTitle.setTextSize(22);
        errorTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        errorTitle.setGravity(android.view.Gravity.CENTER);
        errorPlaceholder.addView(errorTitle);
        
        TextView errorMsg = new TextView(this);
        errorMsg.setText(R.string.feature_unavailable);
        errorMsg.setTextColor(0xFFADB5BD);
        errorMsg.setTextSize(16);
        errorMsg.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        errorParams.topMargin = padding / 2;
        errorMsg.setLayoutParams(errorParams);
        errorPlaceholder.addView(errorMsg);
        
        return errorPlaceholder;
    }
    
    /**
     * Show content for a setting item in grid mode
     */
    private void showGridSettingContent(String settingId) {
        Log.d(TAG, "=== showGridSettingContent START === settingId: " + settingId);
        
        // Set to the raw tile id first; most section builders then replace it with their own
        // section name, and the async loaders compare against that name.
        currentSection = settingId;
        
        // Hide grid, show container
        if (settingsGridView != null) {
            // The grid is hidden while a section is open; hideGridContent shows it again.
            settingsGridView.setVisibility(View.GONE);
            Log.d(TAG, "GridView hidden");
        }
        if (settingsFrameContainer != null) {
            int childCount = settingsFrameContainer.getChildCount();
            // removeAllViews also detaches the host list, which the next call puts back.
            settingsFrameContainer.removeAllViews();
            settingsFrameContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "Frame container cleared (had " + childCount + " children) and made visible");
        }

        // After this the frame holds exactly one child, the hidden host list.
        ensureContentRecyclerHost();
        
        // Use existing showSettingContent logic - it handles all the case statements
        Log.d(TAG, "Calling showSettingContent for: " + settingId);
        // The section builder adds its view or a loading view here; async sections add their
        // loading view before returning.
        showSettingContent(settingId);
        
        // Check if view was added to container
        if (settingsFrameContainer != null) {
            int finalChildCount = settingsFrameContainer.getChildCount();
            Log.d(TAG, "After showSettingContent, frame container has " + finalChildCount + " children");
            
            // A count of 1 means only the host list is present, so nothing was shown; for example
            // a failed language load leaves 1 and gets this placeholder, while a section that
            // added its view has 2.
            if (finalChildCount <= 1) {
                // No new view added (apart from preserved RecyclerView host)
                Log.w(TAG, "No content added, showing placeholder for: " + settingId);
                View placeholder = createPlaceholderView(settingId);
                settingsFrameContainer.addView(placeholder);
                Log.d(TAG, "Placeholder added, now has " + settingsFrameContainer.getChildCount() + " children");
            }
        }
        
        Log.d(TAG, "=== showGridSettingContent END ===");
    }
    
    /**
     * Hide content in grid mode
     */
    private void hideGridContent() {
        // Read before currentSection changes, because both checks depend on the section name and
        // would report false afterwards.
        boolean wasReorderSection = isReorderSectionActive();
        boolean wasHideSection = isHideSectionActive();
        currentSection = "menu";
        if (wasReorderSection) {
            clearReorderContext();
        }
        if (wasHideSection) {
            clearHideContext();
        }
        if (settingsFrameContainer != null) {
            // In grid mode settingsContent is the frame, and the grid is still hidden at this
            // point, so removeDynamicViews returns early; the section views stay in the hidden
            // frame until the next showGridSettingContent empties it.
            if (settingsContent == settingsFrameContainer) {
                removeDynamicViews();
            } else {
                settingsFrameContainer.removeAllViews();
            }
            // Hiding the frame is what makes the next back press finish the activity.
            settingsFrameContainer.setVisibility(View.GONE);
        }
        if (contentRecyclerView != null) {
            contentRecyclerView.setVisibility(View.GONE);
        }
        // Puts back the header that showSettingContent replaced with the section title.
        if (settingsTitle != null) {
            settingsTitle.setText(R.string.settings_header_title);
        }
        if (settingsGridView != null) {
            // Focus returns to the grid, whose focus listener restores the last tile.
            settingsGridView.setVisibility(View.VISIBLE);
            settingsGridView.requestFocus();
        }
    }
}
