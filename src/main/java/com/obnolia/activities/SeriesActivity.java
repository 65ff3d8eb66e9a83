/*
 * Runs the series screen: a left category panel, a poster grid for the selected category, and a
 * search overlay with its own on-screen keyboard, all driven by D-pad keys or touch. onCreate
 * binds views and adapters, then asks ProgressiveSeriesLoader for categories; their counts are
 * filled, hidden ones are dropped, the saved order is applied, and the all, favorites and recent
 * entries are placed first before the initial category is clicked. A category click is throttled
 * through pendingCategoryId and a polling handler, then loads that category's series from
 * SeriesManager into the grid. The isMenuVisible and isInSeriesGrid flags decide when the panel
 * slides away or returns. Search text of three or more characters goes to
 * SeriesManager.searchSeriesLocally, and answers for an outdated query are dropped. While the
 * screen is resumed, a repeating check and a broadcast receiver send the user to LoadingActivity
 * once the playlist is gone.
 */
package com.obnolia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.BuildConfig;
import com.obnolia.R;
import com.obnolia.adapters.PaginationScrollListener;
import com.obnolia.adapters.SeriesGridAdapter;
import com.obnolia.adapters.TvixModernCategoryAdapter;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.ProgressiveSeriesLoader;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.navigation.CategoryGridManager;
import com.obnolia.navigation.MenuContext;
import com.obnolia.navigation.MenuStateManager;
import com.obnolia.optimization.RecyclerViewOptimizer;
import com.obnolia.services.TvixApiService;
import com.obnolia.ui.GridSpacingItemDecoration;
import com.obnolia.utils.ThrottleManager;
import com.obnolia.utils.TouchClickHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Modern Series Activity - Re-designed Series Interface
 * Modern layout with categories, search and grid
 */
public class SeriesActivity extends AppCompatActivity implements SeriesGridAdapter.OnSeriesClickListener, TvixModernCategoryAdapter.OnCategoryClickListener {
    private static final String TAG = "SeriesActivity";
    /**
     * Intent extra naming the category to open first; setupCategoriesView matches it
     * case-insensitively against item ids and falls back to "all" when it is absent or matches
     * nothing.
     */
    private static final String EXTRA_START_CATEGORY = "start_category";
    /**
     * Key under which the selected category id is written into the PREF_NAME preferences, on every
     * accepted category change and again in onPause.
     */
    private static final String KEY_LAST_SERIES_CATEGORY = "series_last_category";
    /**
     * Preference file that also holds the "series_recent" JSON array, whose length becomes the
     * recent category's count.
     */
    private static final String PREF_NAME = "tvix_data";
    /**
     * Cap on the count shown for the "all" entry; for example, a summed total of 250 is displayed
     * as 100.
     */
    private static final int SERIES_ALL_DISPLAY_LIMIT = 100;
    
    // Throttling constants
    private static final long CATEGORY_THROTTLE_TV = 120;
    /**
     * Throttle window for category changes on non-TV devices; onCategoryClick and the
     * pending-category poller both pick this or the TV value through DeviceManager.isTvDevice.
     */
    private static final long CATEGORY_THROTTLE_MOBILE = 80;
    private static final long NAVIGATION_COOLDOWN = 600; // ms
    
    /**
     * Delay between repeated playlist checks while the activity is resumed.
     */
    private static final long PLAYLIST_CHECK_INTERVAL = 10 * 1000; // 10 seconds
    /**
     * Created lazily in startPlaylistCheck and kept, together with the runnable below, so that
     * stopPlaylistCheck can remove exactly the callbacks it queued.
     */
    private Handler playlistCheckHandler;
    private Runnable playlistCheckRunnable;
    /**
     * dismissLoadingDialog keeps the advanced dialog up at least this long; a dialog dismissed 400
     * ms after showing is closed 1100 ms later.
     */
    private static final long MIN_LOADING_DISPLAY_MS = 1500; // 1.5 seconds minimum
    
    /**
     * Created in loadSeriesData; the search, category and click paths read it, and several of them
     * check it for null first.
     */
    private SeriesManager seriesManager;
    private ProgressiveSeriesLoader progressiveSeriesLoader;

    // Modern UI components
    private RecyclerView categoriesRecyclerView;
    /**
     * Container that showMenu and hideMenu slide in and out; when it is null both methods return
     * without touching the menu flags.
     */
    private View leftSidePanel;
    private RecyclerView seriesGridRecyclerView;
    /**
     * Created lazily by ensureSeriesAdapter when the first grid is shown, so code that can run
     * earlier tests it for null.
     */
    private SeriesGridAdapter seriesGridAdapter;
    /**
     * Created in setupModernRecyclerViews with this activity as click listener; its item positions
     * follow the order of the categories list built in setupCategoriesView.
     */
    private TvixModernCategoryAdapter modernCategoryAdapter;
    private ImageButton seriesBackButton;
    private ImageButton searchIconButton; // Search icon button
    // Series search overlay
    private android.widget.FrameLayout seriesSearchOverlay;
    private EditText seriesSearchInput;
    private TextView seriesSearchInfo;
    private RecyclerView seriesSearchResultList;
    /**
     * Separate adapter for search hits; a click closes the overlay and opens the preview directly,
     * without the series-info request that a main-grid click makes.
     */
    private SeriesGridAdapter seriesSearchAdapter;
    private ThrottleManager.DebounceManager searchDebounce;
    private ThrottleManager categoryClickThrottle;
    
    // State-based navigation components
    private MenuStateManager menuStateManager;
    private CategoryGridManager categoryGridManager;
    private MenuContext menuContext;
    
    // Throttling and timing (for compatibility)
    private long lastNavigationTime = 0;
    /**
     * Time of the last category change that was actually processed; clicks arriving within the
     * throttle window after it are parked in pendingCategoryId.
     */
    private long lastCategoryChangeTime = 0;
    private boolean isNavigating = false;
    /**
     * Set first thing in onDestroy; the pending-category poller stops rescheduling and count
     * enrichment skips adapter updates once it is true.
     */
    private boolean isDestroyed = false;
    /**
     * Holds only the most recent throttled category id; the poller clears it before replaying it,
     * so a newer click simply overwrites an older one.
     */
    private String pendingCategoryId = null;
    
    // Debouncing and loading dialog
    private volatile Thread searchThread;
    /**
     * Used only by the two-argument showLoadingDialog and by dismissLoadingDialog, independently
     * of simpleLoadingDialog.
     */
    private AlertDialog advancedLoadingDialog; // For AdvancedLoadingDialog
    
    // Data
    private List<SeriesManager.SeriesCategory> categories;
    // Compatibility fields
    private List<SeriesManager.Series> filteredSeries = new ArrayList<>();
    /**
     * Last series clicked in the main grid; the preview uses it as a fallback for title and cover,
     * and playEpisode reads its name and id.
     */
    private SeriesManager.Series currentSeries;
    private int currentEpisodeIndex = 0;
    
    // Modern state tracking
    private String currentView = "categories"; // "categories", "series", "episodes"
    /**
     * Position of the selected category, set by onCategoryClick and setupCategoriesView;
     * switchToCategoryView restores the selection from it and filterSeries re-shows that category
     * on an empty query.
     */
    private int currentCategoryIndex = 0;
    // Adult content security
    private boolean adultUnlocked = false;
    private boolean parentControlEnabled = false;
    
    // Menu visibility state
    private boolean isMenuVisible = true;
    /**
     * True once focus is taken to be in the grid; showMenu and onCategoryClick clear it.
     */
    private boolean isInSeriesGrid = false;
    /**
     * Asks focusSeriesGridFirstItem to hide the menu once the first grid item really receives
     * focus; showMenu, showSeriesGrid and switchToCategoryView cancel that request.
     */
    private boolean pendingMenuHideOnGridFocus = false;

    private SettingsManager settingsManager;
    /**
     * Hidden category names or ids from settings, each trimmed and upper-cased with Locale.ROOT so
     * they compare case- and whitespace-insensitively.
     */
    private Set<String> hiddenSeriesCategories = new HashSet<>();
    
    // Pagination state
    private boolean isPageLoading = false;

    private ProgressDialog simpleLoadingDialog;

    private int seriesGridLeftEdgeCount = 0;
    
    // Broadcast receiver for playlist deletion
    private final BroadcastReceiver playlistDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared as well, so any other intent delivered here is ignored.
            if (intent != null && "com.obnolia.PLAYLIST_DELETED".equals(intent.getAction())) {
                Log.w(TAG, "Playlist deleted - redirecting to LoadingActivity");
                try {
                    Intent loadingIntent = new Intent(SeriesActivity.this, LoadingActivity.class);
                    // NEW_TASK with CLEAR_TASK leaves LoadingActivity alone in a fresh task, so
                    // back cannot return to this screen.
                    loadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loadingIntent);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "Error handling playlist deletion: " + e.getMessage());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_modern);
        
        // Views must be found before setupModernRecyclerViews uses categoriesRecyclerView and
        // seriesGridRecyclerView. Data loading comes last because its callback fills the adapters
        // created above.
        initializeModernViews();
        setupModernRecyclerViews();
        initializeThrottleManagers();
        loadSeriesData();
        
        // Register playlist deletion receiver
        try {
            // A registration failure is swallowed; the periodic playlist check then remains the
            // only path to LoadingActivity.
            IntentFilter filter = new IntentFilter("com.obnolia.PLAYLIST_DELETED");
            registerReceiver(playlistDeletedReceiver, filter);
        } catch (Exception e) {
            // Receiver registration failed
        }
    }

    private void initializeModernViews() {
        // Search views are looked up before setupSeriesSearch runs, since it wires listeners on
        // them.
        categoriesRecyclerView = findViewById(R.id.tvixCategoryRecyclerView);
        leftSidePanel = findViewById(R.id.leftSidePanel);
        seriesGridRecyclerView = findViewById(R.id.tvixSeriesGridRecyclerView);
        seriesBackButton = findViewById(R.id.tvixBackButton);
        searchIconButton = findViewById(R.id.tvixSeriesSearchIcon);

        // Series search overlay
        seriesSearchOverlay = findViewById(R.id.seriesSearchOverlay);
        seriesSearchInput = findViewById(R.id.seriesSearchInput);
        seriesSearchInfo = findViewById(R.id.seriesSearchInfo);
        seriesSearchResultList = findViewById(R.id.seriesSearchResultList);
        setupSeriesSearch();

        setupModernBackButton();

        // Enhanced TV detection
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // TV-specific UI optimizations can be added here if needed
        }

        // Setup key navigation from categories: RIGHT goes to grid
        if (categoriesRecyclerView != null) {
            // RIGHT from the category list marks a pending hide and posts focus to the first grid
            // item. When the menu is visible it is also hidden at once, which makes the posted
            // step's own hide check fail. Consuming the key stops the default focus search from
            // also moving focus.
            categoriesRecyclerView.setOnKeyListener((v, keyCode, event) -> {
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    pendingMenuHideOnGridFocus = true;
                    focusSeriesGridFirstItem();
                    if (isMenuVisible) {
                        hideMenu();
                        isInSeriesGrid = true;
                    }
                    return true;
                }
                return false;
            });
        }
    }

    private void focusSeriesGridFirstItem() {
        // Does nothing until ensureSeriesAdapter has created the grid adapter, that is before any
        // grid has been shown.
        if (seriesGridRecyclerView != null && seriesGridAdapter != null) {
            // Posted so it runs after pending layout. When position 0 has no view holder yet, only
            // the RecyclerView itself gets focus and the pending hide flag stays set.
            seriesGridRecyclerView.post(() -> {
                try {
                    seriesGridRecyclerView.requestFocus();
                    seriesGridRecyclerView.scrollToPosition(0);
                    RecyclerView.ViewHolder vh = seriesGridRecyclerView.findViewHolderForAdapterPosition(0);
                    if (vh != null && vh.itemView != null) {
                        vh.itemView.requestFocus();
                        // Hide menu after successfully focusing grid
                        if (pendingMenuHideOnGridFocus && isMenuVisible) {
                            pendingMenuHideOnGridFocus = false;
                            hideMenu();
                            isInSeriesGrid = true;
                        }
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Moves focus to a specific grid position
     * Uses ViewHolder pattern for consistency
     */
    private void moveGridFocus(RecyclerView rv, int targetPosition) {
        // Negative positions are ignored. A position with no laid-out holder after the scroll gets
        // no focus change.
        if (rv == null || targetPosition < 0) return;
        
        // Scrolling first makes the target get a view holder; the lookup is posted so it runs
        // after the layout that the scroll triggers.
        rv.scrollToPosition(targetPosition);
        rv.post(() -> {
            try {
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(targetPosition);
                if (vh != null && vh.itemView != null) {
                    vh.itemView.requestFocus();
                }
            } catch (Exception ignored) {}
        });
    }
    
    private void refreshHiddenSeriesCategories() {
        // Creates settingsManager when onResume has not yet done so; loadSeriesData's ordering
        // step relies on it existing after this call.
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        Set<String> latest = settingsManager != null
                ? settingsManager.getHiddenCategorySet("series")
                : new HashSet<>();
        // Rebuilt from scratch on each call, so categories unhidden in settings show again; for
        // example, " drama " is stored as "DRAMA", and null or empty entries are dropped.
        hiddenSeriesCategories.clear();
        if (latest != null) {
            for (String entry : latest) {
                String normalized = normalizeCategoryKey(entry);
                if (normalized != null) {
                    hiddenSeriesCategories.add(normalized);
                }
            }
        }
    }

    private List<SeriesManager.SeriesCategory> applyHiddenSeriesFilter(List<SeriesManager.SeriesCategory> source) {
        // Always returns a new list, so callers may reorder it without touching the loader's list.
        // With nothing hidden the copy keeps every entry, nulls included; otherwise null entries
        // are dropped.
        if (source == null) {
            return new ArrayList<>();
        }
        if (hiddenSeriesCategories == null || hiddenSeriesCategories.isEmpty()) {
            return new ArrayList<>(source);
        }

        List<SeriesManager.SeriesCategory> filtered = new ArrayList<>();
        for (SeriesManager.SeriesCategory category : source) {
            if (category == null) {
                continue;
            }
            if (isSeriesCategoryHidden(category)) {
                Log.d(TAG, "Series category hidden via settings: " + category.categoryName);
                continue;
            }
            filtered.add(category);
        }
        return filtered;
    }

    private boolean isSeriesCategoryHidden(SeriesManager.SeriesCategory category) {
        if (category == null || hiddenSeriesCategories == null || hiddenSeriesCategories.isEmpty()) {
            return false;
        }
        // Matches by categoryName, or by name when categoryName is empty, and then by id; a hidden
        // entry "12" hides a category whose id is "12" whatever its name.
        String normalizedName = normalizeCategoryKey(!TextUtils.isEmpty(category.categoryName)
                ? category.categoryName
                : category.name);
        if (normalizedName != null && hiddenSeriesCategories.contains(normalizedName)) {
            return true;
        }
        String normalizedId = normalizeCategoryKey(category.categoryId);
        return normalizedId != null && hiddenSeriesCategories.contains(normalizedId);
    }

    private String normalizeCategoryKey(String raw) {
        // Null and empty give null. A whitespace-only string passes this check and comes back as
        // an empty key.
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        // Locale.ROOT keeps the result independent of the device language, so "i" always maps to
        // "I".
        return raw.trim().toUpperCase(Locale.ROOT);
    }

    private void setupSeriesSearch() {
        if (searchIconButton != null) {
            // The icon still opens the overlay even if the result list below is missing.
            searchIconButton.setOnClickListener(v -> showSeriesSearchOverlay());
        }

        if (seriesSearchResultList == null) return;

        // The result grid's column count comes from calculateGridSpanCount and the movie poster
        // width, not from the main grid's count.
        int spanCount = calculateGridSpanCount();
        GridLayoutManager glm = new GridLayoutManager(this, spanCount);
        seriesSearchResultList.setLayoutManager(glm);
        seriesSearchResultList.setFocusable(true);
        seriesSearchResultList.setFocusableInTouchMode(true);
        seriesSearchResultList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Built over searchResults; later changes reach it through updateSeries with a fresh list
        // copy.
        seriesSearchAdapter = new SeriesGridAdapter(searchResults, new SeriesGridAdapter.OnSeriesClickListener() {
            @Override
            public void onSeriesClick(SeriesManager.Series series, int position) {
                hideSeriesSearchOverlay();
                openSeriesDetail(series);
            }
        });
        seriesSearchResultList.setAdapter(seriesSearchAdapter);

        // UP moves focus to the input only while the first visible item is in the top row. With 4
        // columns, a first visible position of 2 jumps to the input, while 8 leaves UP to normal
        // scrolling.
        seriesSearchResultList.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                GridLayoutManager layout = (GridLayoutManager) seriesSearchResultList.getLayoutManager();
                if (layout != null) {
                    int firstVisible = layout.findFirstVisibleItemPosition();
                    int cols = layout.getSpanCount();
                    if (firstVisible < cols && seriesSearchInput != null) {
                        seriesSearchInput.requestFocus();
                        seriesSearchInput.setSelection(seriesSearchInput.getText().length());
                        return true;
                    }
                }
            }
            return false;
        });

        if (seriesSearchInput != null) {
            // Stops the system keyboard from opening on focus so that the on-screen key views do
            // the typing; any Throwable from the call is ignored.
            try { seriesSearchInput.setShowSoftInputOnFocus(false); } catch (Throwable ignored) {}

            seriesSearchInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Every change runs a search here, including the setText calls made by the
                // on-screen keys and by hideSeriesSearchOverlay.
                @Override public void afterTextChanged(Editable s) {
                    String query = s != null ? s.toString() : "";
                    startIncrementalSeriesSearch(query);
                }
            });

            seriesSearchInput.setOnEditorActionListener((v, actionId, event) -> {
                // The search action only hides the soft keyboard; the query has already been
                // searched as it was typed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            seriesSearchInput.setOnKeyListener((v, keyCode, event) -> {
                // DOWN enters the results only when some exist; otherwise the key falls through to
                // default focus handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (seriesSearchResultList != null && seriesSearchAdapter != null && seriesSearchAdapter.getItemCount() > 0) {
                        seriesSearchResultList.requestFocus();
                        seriesSearchResultList.scrollToPosition(0);
                        return true;
                    }
                }
                return false;
            });
            setupSeriesOnScreenKeyboard();
        }
    }

    private void showSeriesSearchOverlay() {
        if (seriesSearchOverlay == null) return;
        // The category list is hidden while the overlay is up and shown again by
        // hideSeriesSearchOverlay.
        if (categoriesRecyclerView != null) categoriesRecyclerView.setVisibility(View.GONE);
        seriesSearchOverlay.setVisibility(View.VISIBLE);
        // The input is focused first and the result list is then asked for focus.
        if (seriesSearchInput != null) seriesSearchInput.requestFocus();
        if (seriesSearchResultList != null) seriesSearchResultList.requestFocus();
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Series search overlay opened");
        }
    }

    private void hideSeriesSearchOverlay() {
        if (seriesSearchOverlay == null) return;
        seriesSearchOverlay.setVisibility(View.GONE);
        // Set before the text is cleared, so search answers still in flight are discarded by
        // isStaleSeriesSearch.
        searchCancel = true;
        if (categoriesRecyclerView != null) categoriesRecyclerView.setVisibility(View.VISIBLE);
        if (seriesSearchInput != null) {
            // This setText fires the text watcher with an empty query, which clears the results
            // and restores the start hint; searchCancel stays set until the next search of three
            // or more characters.
            seriesSearchInput.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(seriesSearchInput.getWindowToken(), 0);
        }
        searchResults.clear();
        if (seriesSearchAdapter != null) seriesSearchAdapter.notifyDataSetChanged();
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Series search overlay closed");
        }
    }

    private void setupSeriesOnScreenKeyboard() {
        // Two key layouts share the one input: letters in seriesKeyboard and digits in
        // seriesNumberKeyboard.
        seriesKeyboard = findViewById(R.id.seriesKeyboard);
        seriesNumberKeyboard = findViewById(R.id.seriesNumberKeyboard);
        if (seriesKeyboard == null || seriesSearchInput == null) return;

        // Each key rewrites the whole text and moves the cursor to the end, so edits happen at the
        // end whatever the cursor was. Space appends " ", backspace drops the last character
        // ("abc" becomes "ab"), clear empties the text, and any other TextView appends its own
        // label.
        View.OnClickListener keyClickListener = v -> {
            if (!(v instanceof TextView)) return;
            TextView key = (TextView) v;
            int id = v.getId();
            CharSequence current = seriesSearchInput.getText();

            if (id == R.id.keySpaceSeries) {
                seriesSearchInput.setText(current + " ");
            } else if (id == R.id.keyBackspaceSeries) {
                if (current != null && current.length() > 0) {
                    seriesSearchInput.setText(current.subSequence(0, current.length() - 1));
                }
            } else if (id == R.id.keyClearSeries) {
                seriesSearchInput.setText("");
            } else {
                String letter = key.getText() != null ? key.getText().toString() : "";
                seriesSearchInput.setText((current != null ? current.toString() : "") + letter);
            }
            seriesSearchInput.setSelection(seriesSearchInput.getText().length());
        };

        // Every TextView at any depth inside the layout receives this listener.
        if (seriesKeyboard instanceof ViewGroup) {
            attachSeriesKeyHandlers((ViewGroup) seriesKeyboard, keyClickListener);
        }

        View.OnClickListener numberKeyClickListener = v -> {
            if (!(v instanceof TextView)) return;
            TextView key = (TextView) v;
            int id = v.getId();
            CharSequence current = seriesSearchInput.getText();

            if (id == R.id.keySpaceSeriesNum) {
                seriesSearchInput.setText(current + " ");
            } else if (id == R.id.keyBackspaceSeriesNum) {
                if (current != null && current.length() > 0) {
                    seriesSearchInput.setText(current.subSequence(0, current.length() - 1));
                }
            } else if (id == R.id.keyClearSeriesNum) {
                seriesSearchInput.setText("");
            } else {
                String character = key.getText() != null ? key.getText().toString() : "";
                seriesSearchInput.setText((current != null ? current.toString() : "") + character);
            }
            seriesSearchInput.setSelection(seriesSearchInput.getText().length());
        };

        if (seriesNumberKeyboard instanceof ViewGroup) {
            attachSeriesKeyHandlers((ViewGroup) seriesNumberKeyboard, numberKeyClickListener);
        }

        // The switch keys get their listeners after the containers are walked, so if they sit
        // inside a layout as TextViews these listeners replace the text-appending one.
        View key123 = findViewById(R.id.seriesKeySwitch123);
        if (key123 != null) {
            key123.setOnClickListener(v -> switchToSeriesNumberKeyboard());
            key123.setFocusable(true);
            key123.setClickable(true);
            TouchClickHelper.applySingleTap(key123);
        }

        View keyABC = findViewById(R.id.seriesKeySwitchABC);
        if (keyABC != null) {
            keyABC.setOnClickListener(v -> switchToSeriesLetterKeyboard());
            keyABC.setFocusable(true);
            keyABC.setClickable(true);
            TouchClickHelper.applySingleTap(keyABC);
        }
    }

    /**
     * Assigned in setupSeriesOnScreenKeyboard; both switch methods return early unless both are
     * present.
     */
    private View seriesKeyboard;
    private View seriesNumberKeyboard;

    private void switchToSeriesNumberKeyboard() {
        if (seriesKeyboard == null || seriesNumberKeyboard == null) return;
        seriesKeyboard.setVisibility(View.GONE);
        seriesNumberKeyboard.setVisibility(View.VISIBLE);
        
        // Focus moves to a visible key so the D-pad does not stay on a view in the hidden layout.
        View firstNumKey = findViewById(R.id.seriesKeyNum1);
        if (firstNumKey != null) firstNumKey.requestFocus();
    }

    private void switchToSeriesLetterKeyboard() {
        if (seriesKeyboard == null || seriesNumberKeyboard == null) return;
        seriesNumberKeyboard.setVisibility(View.GONE);
        seriesKeyboard.setVisibility(View.VISIBLE);
        
        // As above, focus goes to the first letter key of the layout just shown.
        View firstLetterKey = findViewById(R.id.seriesKeyQ);
        if (firstLetterKey != null) firstLetterKey.requestFocus();
    }

    private void attachSeriesKeyHandlers(ViewGroup container, View.OnClickListener listener) {
        // Depth-first walk: groups are entered, and each TextView leaf, Buttons included, becomes
        // a focusable, clickable key with single-tap handling and LEFT navigation.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                attachSeriesKeyHandlers((ViewGroup) child, listener);
            } else if (child instanceof TextView) {
                child.setOnClickListener(listener);
                child.setFocusable(true);
                child.setClickable(true);
                TouchClickHelper.applySingleTap(child);
                setupSeriesKeyboardLeftNavigation(child);
            }
        }
    }

    private void setupSeriesKeyboardLeftNavigation(View key) {
        int keyId = key.getId();
        // LEFT steps one key left within the letter rows, from the switch key to M, and from clear
        // to backspace to space. Keys not listed, such as the digits, fall through to default
        // focus handling.
        key.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                View targetView = null;
                
                if (keyId == R.id.seriesKeyW) targetView = findViewById(R.id.seriesKeyQ);
                else if (keyId == R.id.seriesKeyE) targetView = findViewById(R.id.seriesKeyW);
                else if (keyId == R.id.seriesKeyR) targetView = findViewById(R.id.seriesKeyE);
                else if (keyId == R.id.seriesKeyT) targetView = findViewById(R.id.seriesKeyR);
                else if (keyId == R.id.seriesKeyY) targetView = findViewById(R.id.seriesKeyT);
                else if (keyId == R.id.seriesKeyU) targetView = findViewById(R.id.seriesKeyY);
                else if (keyId == R.id.seriesKeyI) targetView = findViewById(R.id.seriesKeyU);
                else if (keyId == R.id.seriesKeyO) targetView = findViewById(R.id.seriesKeyI);
                else if (keyId == R.id.seriesKeyP) targetView = findViewById(R.id.seriesKeyO);
                
                else if (keyId == R.id.seriesKeyS) targetView = findViewById(R.id.seriesKeyA);
                else if (keyId == R.id.seriesKeyD) targetView = findViewById(R.id.seriesKeyS);
                else if (keyId == R.id.seriesKeyF) targetView = findViewById(R.id.seriesKeyD);
                else if (keyId == R.id.seriesKeyG) targetView = findViewById(R.id.seriesKeyF);
                else if (keyId == R.id.seriesKeyH) targetView = findViewById(R.id.seriesKeyG);
                else if (keyId == R.id.seriesKeyJ) targetView = findViewById(R.id.seriesKeyH);
                else if (keyId == R.id.seriesKeyK) targetView = findViewById(R.id.seriesKeyJ);
                else if (keyId == R.id.seriesKeyL) targetView = findViewById(R.id.seriesKeyK);
                
                else if (keyId == R.id.seriesKeyX) targetView = findViewById(R.id.seriesKeyZ);
                else if (keyId == R.id.seriesKeyC) targetView = findViewById(R.id.seriesKeyX);
                else if (keyId == R.id.seriesKeyV) targetView = findViewById(R.id.seriesKeyC);
                else if (keyId == R.id.seriesKeyB) targetView = findViewById(R.id.seriesKeyV);
                else if (keyId == R.id.seriesKeyN) targetView = findViewById(R.id.seriesKeyB);
                else if (keyId == R.id.seriesKeyM) targetView = findViewById(R.id.seriesKeyN);
                
                else if (keyId == R.id.seriesKeySwitch123) targetView = findViewById(R.id.seriesKeyM);
                else if (keyId == R.id.keyBackspaceSeries) targetView = findViewById(R.id.keySpaceSeries);
                else if (keyId == R.id.keyClearSeries) targetView = findViewById(R.id.keyBackspaceSeries);
                
                else if (keyId == R.id.seriesKeyQ || keyId == R.id.seriesKeyA || keyId == R.id.seriesKeyZ || keyId == R.id.keySpaceSeries) {
                    // The leftmost keys (Q, A, Z and space) send focus to the results when there
                    // are any; the LEFT is consumed either way, so focus cannot leave the keyboard
                    // leftward.
                    if (seriesSearchResultList != null && seriesSearchAdapter != null && seriesSearchAdapter.getItemCount() > 0) {
                        seriesSearchResultList.requestFocus();
                        seriesSearchResultList.scrollToPosition(0);
                        return true;
                    }
                    return true;
                }
                
                if (targetView != null) {
                    targetView.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Set by hideSeriesSearchOverlay and cleared when a new search is issued; isStaleSeriesSearch
     * reads it.
     */
    private volatile boolean searchCancel = false;
    /**
     * Mirrors the hits currently shown by seriesSearchAdapter.
     */
    private final List<SeriesManager.Series> searchResults = new ArrayList<>();

    private void startIncrementalSeriesSearch(String query) {
        // Three tiers by trimmed length: empty shows the start hint, one or two characters show
        // the minimum-length hint without searching, and three or more search. "  ab " trims to
        // two characters and does not search.
        if (query == null || query.trim().isEmpty()) {
            searchResults.clear();
            if (seriesSearchAdapter != null) { 
                seriesSearchAdapter.updateSeries(new ArrayList<>()); 
            }
            if (seriesSearchInfo != null) { 
                seriesSearchInfo.setText(getString(R.string.series_search_info_start)); 
            }
            return;
        }
        
        if (query.trim().length() < 3) {
            searchResults.clear();
            if (seriesSearchAdapter != null) { 
                seriesSearchAdapter.updateSeries(new ArrayList<>()); 
            }
            if (seriesSearchInfo != null) { 
                seriesSearchInfo.setText(getString(R.string.series_search_info_min_chars)); 
            }
            return;
        }
        
        if (seriesSearchInfo != null) { 
            seriesSearchInfo.setText(getString(R.string.series_search_info_searching, query)); 
        }
        
        if (seriesManager != null) {
            // Reset so that answers to this query are accepted even after the overlay was closed
            // earlier.
            searchCancel = false;
            // The untrimmed query is sent and later compared. When typing "bre" then "brea", the
            // answer for "bre" arriving after the input reads "brea" is dropped.
            seriesManager.searchSeriesLocally(query, new SeriesManager.SeriesListListener() {
                @Override
                public void onSeriesLoaded(List<SeriesManager.Series> seriesList) {
                    runOnUiThread(() -> {
                        if (isStaleSeriesSearch(query)) return;
                        if (seriesList != null && !seriesList.isEmpty()) {
                            if (seriesSearchInfo != null) {
                                seriesSearchInfo.setText(getString(R.string.series_search_info_results_found, seriesList.size(), query));
                            }
                            // updateSeriesSearchResults then replaces the info text with its own
                            // count line.
                            updateSeriesSearchResults(seriesList);
                        } else {
                            if (seriesSearchInfo != null) {
                                seriesSearchInfo.setText(getString(R.string.series_search_info_no_results, query));
                            }
                            updateSeriesSearchResults(new ArrayList<>());
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        if (isStaleSeriesSearch(query)) return;
                        searchResults.clear();
                        if (seriesSearchAdapter != null) { 
                            seriesSearchAdapter.updateSeries(new ArrayList<>()); 
                        }
                        if (seriesSearchInfo != null) { 
                            seriesSearchInfo.setText(getString(R.string.series_search_info_error, error)); 
                        }
                        Log.e(TAG, "Series search error: " + error);
                    });
                }
            });
        } else {
            Log.e(TAG, "SeriesManager is null - cannot search");
            if (seriesSearchInfo != null) { 
                seriesSearchInfo.setText(R.string.search_unavailable); 
            }
        }
    }
    
    private boolean isStaleSeriesSearch(String query) {
        // An answer is stale if the overlay has been closed or if the input no longer equals the
        // query exactly; "abc" and "abc " count as different.
        return searchCancel || (seriesSearchInput != null
                && !query.equals(seriesSearchInput.getText().toString()));
    }

    /**
     * Update series search results
     * @param results List of search results
     */
    private void updateSeriesSearchResults(List<SeriesManager.Series> results) {
        // searchResults keeps the hits, while the adapter receives its own copy rather than the
        // searchResults instance.
        searchResults.clear();
        searchResults.addAll(results);
        
        if (seriesSearchAdapter != null) {
            seriesSearchAdapter.updateSeries(new ArrayList<>(results));
        }
        
        if (seriesSearchInfo != null) {
            // Replaces whatever info text the caller set with a fixed English count line.
            seriesSearchInfo.setText(results.size() + " series found");
        }
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Search results updated: " + results.size() + " series");
        }
    }

    private int getSeriesRelevanceScore(SeriesManager.Series s, String qNorm) {
        // Scores add up: exact name 10000, prefix 5000, whole-word occurrence 3000 or plain
        // substring 1000, all words of a multi-word query present 2000, and a name under 50
        // characters 10. Name "dark matter" scores 8010 for "dark" and 18010 for "dark matter".
        // The query is expected to be normalized already, while the name is normalized here.
        if (s == null || qNorm == null || qNorm.isEmpty() || s.name == null) return 0;
        String name = normalizeForSearch(s.name);
        int score = 0;
        
        if (name != null && name.equals(qNorm)) {
            score += 10000;
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "SERIES EXACT MATCH: " + s.name + " = " + qNorm);
            }
        }
        
        if (name != null && name.startsWith(qNorm)) score += 5000;
        
        if (name != null && name.contains(qNorm)) {
            if (name.contains(" " + qNorm + " ") || 
                name.startsWith(qNorm + " ") || 
                name.endsWith(" " + qNorm)) {
                score += 3000;
            } else {
                score += 1000;
            }
        }
        
        if (qNorm.contains(" ")) {
            String[] queryWords = qNorm.split("\\s+");
            int matchedWords = 0;
            if (name != null) {
                for (String word : queryWords) {
                    if (name.contains(word)) matchedWords++;
                }
            }
            if (matchedWords == queryWords.length) {
                score += 2000;
            }
        }
        
        if (name != null && name.length() < 50) score += 10;
        
        return score;
    }
    
    private boolean matchesSeriesQuery(SeriesManager.Series s, String qNorm) {
        // Matches when the name contains the whole query. Otherwise each token of a multi-word
        // query must appear, so "matter dark" matches "dark matter". Tokens under two characters
        // never count as hits, so "a dark" matches only as a full substring.
        if (s == null || qNorm == null || qNorm.isEmpty() || s.name == null) return false;
        String name = normalizeForSearch(s.name);
        
        if (name != null && name.contains(qNorm)) return true;
        
        String[] tokens = qNorm.split("\\s+");
        if (tokens.length > 1) {
            int hits = 0;
            for (String t : tokens) {
                if (t.length() >= 2 && name != null && name.contains(t)) hits++;
            }
            return hits >= tokens.length;
        }
        
        return false;
    }

    private String normalizeForSearch(String text) {
        // Lower-cases with the Turkish locale, so "I" becomes "ı" and is then folded to "i". The
        // six Turkish letters are mapped to ASCII, and NFD followed by removal of combining marks
        // strips other accents: "Şahin Çağ" becomes "sahin cag" and "é" becomes "e". Only outer
        // whitespace is trimmed.
        if (text == null || text.isEmpty()) return "";
        String s = text.toLowerCase(Locale.forLanguageTag("tr-TR"))
                .replace('ç','c').replace('ğ','g').replace('ı','i')
                .replace('ö','o').replace('ş','s').replace('ü','u');
        s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s.trim();
    }


    /**
     * Sets up modern search functionality
     */
    private void setupModernSearchFunctionality() {
        // Initialize DebounceManager for search throttling (500ms delay)
        searchDebounce = ThrottleManager.getDebounce(500);
    }

    /**
     * Sets up the modern back button
     */
    private void setupModernBackButton() {
        if (seriesBackButton != null) {
            // Routed through onBackPressed so the on-screen button follows the same order as the
            // remote: reveal the menu, close search, then leave.
            seriesBackButton.setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Periodically processes pending (throttled) category changes
     */
    private void initializeThrottleManagers() {
        // Throttle delay: 120ms for TV, 80ms for mobile
        boolean isTV = DeviceManager.isTvDevice(this);
        // The same delay serves as the poll interval and as the throttle window that
        // onCategoryClick checks.
        long throttleDelay = isTV ? CATEGORY_THROTTLE_TV : CATEGORY_THROTTLE_MOBILE;
        
        // Create pending category handler
        Handler pendingHandler = new Handler(android.os.Looper.getMainLooper());
        // Self-rescheduling main-thread poller. It first runs one delay after onCreate and keeps
        // running through pause and resume until isDestroyed is set.
        pendingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingCategoryId != null && !isDestroyed) {
                    String categoryId = pendingCategoryId;
                    // Cleared before the replay, so if the replayed click is throttled again it
                    // re-parks itself and is retried on the next tick. On mobile, clicks at 0 ms
                    // and 30 ms park the second, which is replayed by a tick at or after 80 ms.
                    pendingCategoryId = null;
                    
                    // Find category index
                    if (categories != null) {
                        for (int i = 0; i < categories.size(); i++) {
                            // Exact, case-sensitive id match; a pending id not found in the list
                            // is dropped. The replayed CategoryItem carries a count and icon of 0.
                            if (categoryId.equals(categories.get(i).categoryId)) {
                                TvixModernCategoryAdapter.CategoryItem item = 
                                    new TvixModernCategoryAdapter.CategoryItem(
                                        categories.get(i).categoryId,
                                        categories.get(i).categoryName, 0, 0);
                                Log.d(TAG, "Processing pending category: " + categoryId);
                                onCategoryClick(item, i);
                                break;
                            }
                        }
                    }
                }
                
                if (!isDestroyed) {
                    pendingHandler.postDelayed(this, throttleDelay);
                }
            }
        }, throttleDelay);
    }
    
    private void setupModernRecyclerViews() {
        // Modern Categories RecyclerView
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this);
        categoryLayoutManager.setOrientation(RecyclerView.VERTICAL);
        categoriesRecyclerView.setLayoutManager(categoryLayoutManager);
        // The category list is vertical; every series item below takes one column.
        RecyclerViewOptimizer.applyLinearOptimization(categoriesRecyclerView, RecyclerViewOptimizer.isTvDevice(this));
        
        // Modern Category Adapter
        modernCategoryAdapter = new TvixModernCategoryAdapter(this);
        categoriesRecyclerView.setAdapter(modernCategoryAdapter);
        
        // Series Grid RecyclerView - Dynamic column count based on screen size
        int spanCount = calculateOptimalSpanCount();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each item occupies a single column, so rows hold exactly spanCount posters.
                return 1; // Each item takes 1 span
            }
        });
        
        // Optimize for performance
        try { 
            // Prefetches about four rows ahead of scrolling.
            gridLayoutManager.setInitialPrefetchItemCount(spanCount * 4);
        } catch (Exception ignored) {}
        
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        seriesGridRecyclerView.setLayoutManager(gridLayoutManager);
        RecyclerViewOptimizer.applyGridOptimization(seriesGridRecyclerView, spanCount, RecyclerViewOptimizer.isTvDevice(this));

        // Grid spacing
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.series_grid_item_spacing);
        // Existing decorations are removed first so that exactly one spacing decoration applies.
        // The padding equals the spacing, and clipToPadding false lets edge rows scroll through
        // it.
        try { while (seriesGridRecyclerView.getItemDecorationCount() > 0) { seriesGridRecyclerView.removeItemDecorationAt(0); } } catch (Exception ignored) {}
        seriesGridRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacingPx, false));
        seriesGridRecyclerView.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        seriesGridRecyclerView.setClipToPadding(false);

        // Set initial focus to categories
        categoriesRecyclerView.post(() -> {
            // Posted so the request runs after the first layout; it is skipped while the search
            // input holds focus.
            if (!isSearchFocused()) {
                categoriesRecyclerView.requestFocus();
            }
        });
        
        categoriesRecyclerView.post(() -> {
            if (!isSearchFocused()) {
                categoriesRecyclerView.requestFocus();
            }
        });
        
        // Pagination listener - triggers load when user scrolls near bottom
        seriesGridRecyclerView.addOnScrollListener(new PaginationScrollListener(seriesGridRecyclerView.getLayoutManager()) {
            @Override
            protected void loadMoreItems() {
                // The load runs synchronously inside the listener, so the flag is true only for
                // the span of this call and is reset in finally even if loadNextPage throws.
                if (isPageLoading) return;
                
                // Paging needs the adapter to exist, paging to be enabled (showSeriesGrid enables
                // it) and the adapter to report more pages.
                if (seriesGridAdapter != null && seriesGridAdapter.isPaginationEnabled() && seriesGridAdapter.hasMorePages()) {
                    isPageLoading = true;
                    try {
                        int before = seriesGridAdapter.getItemCount();
                        seriesGridAdapter.loadNextPage();
                        int after = seriesGridAdapter.getItemCount();
                        Log.d(TAG, "Series page loaded: +" + (after - before));
                    } catch (Exception e) {
                        Log.w(TAG, "Series pagination failed: " + e.getMessage());
                    } finally {
                        isPageLoading = false;
                    }
                }
            }
            
            @Override
            protected boolean isLoading() {
                return isPageLoading;
            }
            
            @Override
            protected boolean hasMoreItems() {
                // Reported to PaginationScrollListener so that it stops asking once no page
                // remains.
                return seriesGridAdapter != null && seriesGridAdapter.isPaginationEnabled() && seriesGridAdapter.hasMorePages();
            }
        });

        // Setup state-based navigation
        setupNavigationSystem();
    }

    /**
     * Setup state-based navigation system
     */
    private void setupNavigationSystem() {
        try {
            // 1. Initialize Menu State Manager
            menuStateManager = new MenuStateManager(MenuStateManager.MenuState.SERIES_CATEGORIES);
            
            // 2. Initialize Category Grid Manager  
            if (seriesGridRecyclerView != null) {
                categoryGridManager = new CategoryGridManager(seriesGridRecyclerView);
                // The left-edge callback hops to the UI thread, and switchToCategoryView itself
                // posts once more.
                categoryGridManager.setLeftEdgeCallback(() -> {
                    runOnUiThread(() -> {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Grid left edge reached, switching to categories");
                        }
                        switchToCategoryView();
                    });
                });
            }
            
            // 3. Initialize Menu Context
            menuContext = new MenuContext(new MenuContext.NavigationCallbacks() {
                @Override
                public void onCategorySelected(Object category) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Nav: Category selected - " + category);
                    }
                }
                
                @Override
                public void onBackNavigation() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Nav: Back pressed");
                    }
                    // Back through the navigation callbacks returns to SimpleMainActivity instead
                    // of finishing into whatever lies below.
                    navigateHome();
                }
                
                @Override
                public void onExitApplication() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Nav: Exit app");
                    }
                    finish();
                }
                
                @Override
                public void onShowMenu() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Nav: Show menu");
                    }
                }
                
                @Override
                public void onShowSearch() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Nav: Show search");
                    }
                    // Show on-screen search
                    focusSearchAndShowKeyboard();
                }
            });
            
            // Connect components
            menuContext.setMenuStateManager(menuStateManager);
            menuContext.setCategoryGridManager(categoryGridManager);
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Navigation system initialized (Tvix Player style)");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup navigation system", e);
        }
    }

    /**
     * Series verilerini yükler
     */
    private void loadSeriesData() {
        // The loader's callback may arrive on another thread, so all category work below is moved
        // onto the UI thread.
        seriesManager = new SeriesManager(this);
        progressiveSeriesLoader = new ProgressiveSeriesLoader(this, seriesManager);
        
        progressiveSeriesLoader.loadSeriesCategories(new SeriesManager.SeriesCategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<SeriesManager.SeriesCategory> loadedCategories) {
                runOnUiThread(() -> {
                    List<SeriesManager.SeriesCategory> safeCategories = loadedCategories != null
                            ? loadedCategories
                            : new ArrayList<>();
                    // Order matters: list sizes fill missing counts first, cached playlist counts
                    // fill what is still missing, and only then are hidden categories removed.
                    fillMissingSeriesCounts(safeCategories);
                    enrichSeriesCountsFromPlaylist(safeCategories);
                    
                    // Also creates settingsManager when needed, which the ordering loop below
                    // dereferences.
                    refreshHiddenSeriesCategories();
                    List<SeriesManager.SeriesCategory> visibleCategories = applyHiddenSeriesFilter(safeCategories);
                    // Honor the user's saved order (names as settings saves them); the rest keep the
                    // incoming order. Names are compared Turkish-upper-cased, as a later delivery
                    // brings back the objects enrichWithSpecialCategories already upper-cased.
                    Locale trLocale = new Locale("tr", "TR");
                    java.util.Map<String, SeriesManager.SeriesCategory> byName = new java.util.LinkedHashMap<>();
                    // Keyed by upper-cased name; if two categories upper-case to the same name,
                    // the map keeps the later one, and the final loop still appends the other.
                    for (SeriesManager.SeriesCategory c : visibleCategories) if (c != null && c.categoryName != null) byName.put(c.categoryName.toUpperCase(trLocale), c);
                    List<SeriesManager.SeriesCategory> ordered = new ArrayList<>();
                    // Saved names claim their categories in saved order, and remove keeps a name
                    // listed twice from placing it twice. Saved order [Drama, Action] over
                    // [Action, Comedy, Drama] gives [Drama, Action, Comedy]; saved names with no
                    // category are skipped.
                    for (String name : settingsManager.getSeriesCategoryOrder()) {
                        SeriesManager.SeriesCategory c = byName.remove(name.toUpperCase(trLocale));
                        if (c != null) ordered.add(c);
                    }
                    for (SeriesManager.SeriesCategory c : visibleCategories) if (!ordered.contains(c)) ordered.add(c);
                    // enrichWithSpecialCategories upper-cases the names on these same objects and
                    // puts the three special entries in front.
                    categories = enrichWithSpecialCategories(ordered);
                    Log.d(TAG, "Categories loaded: " + safeCategories.size() + " (visible: " + visibleCategories.size() + ")");
                    setupCategoriesView();
                });
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error loading series data: " + error);
                // categories stays null on error, so later code treats the list as not loaded yet.
                runOnUiThread(() -> Toast.makeText(SeriesActivity.this, getString(R.string.error_prefix, error), Toast.LENGTH_LONG).show());
            }
        });
    }
    
    /**
     * Update counts for the current and special categories (all/favorites/recent)
     */
    private void updateSpecialCategoryCounts() {
        // Recomputes counts from whatever is loaded now: the current category's own count, the
        // capped "all" total on the UI thread, and favorites and recent on a worker thread.
        if (categories == null || categories.isEmpty()) return;
        // Update counts for currently visible category if it's loaded
        if (currentCategoryIndex >= 0 && currentCategoryIndex < categories.size()) {
            SeriesManager.SeriesCategory current = categories.get(currentCategoryIndex);
            if (current != null) {
                // Only the model is updated here, using the loaded list size when a list exists
                // and otherwise the stored count floored at 0.
                int countNow = current.seriesList != null ? current.seriesList.size() : Math.max(0, current.seriesCount);
                current.seriesCount = countNow;
            }
        }
        
        // Update all (global total across categories)
        SeriesManager.SeriesCategory allCategory = findCategoryById("all");
        if (allCategory != null) {
            // Sums the regular categories: a loaded list contributes its size, even when that is
            // 0, and an unloaded one its positive count. Lists of 40 and 30 plus an unloaded count
            // of 50 give 120, shown as 100.
            int total = 0;
            for (SeriesManager.SeriesCategory cat : categories) {
                if (cat == null || cat.categoryId == null) continue;
                String idLower = cat.categoryId.toLowerCase(Locale.ROOT);
                if ("all".equals(idLower) || "favorites".equals(idLower) || "recent".equals(idLower)) continue;
                if (cat.seriesList != null) {
                    total += cat.seriesList.size();
                } else if (cat.seriesCount > 0) {
                    total += cat.seriesCount;
                }
            }
            int displayTotal = Math.min(SERIES_ALL_DISPLAY_LIMIT, total);
            allCategory.seriesCount = displayTotal;
            if (modernCategoryAdapter != null) {
                modernCategoryAdapter.updateCategoryCount("all", displayTotal);
            }
        }
        
        // Preferences and the favorites store are read off the UI thread; each result is posted
        // back because the category objects and the adapter are touched there. A failure leaves
        // that count unchanged.
        new Thread(() -> {
            // Favorites count
            try {
                // Favorites are saved per playlist by SeriesFavoritesManager, so they are counted
                // from there; an id stored twice counts once.
                final int finalFavCount = new java.util.HashSet<>(new com.obnolia.managers.SeriesFavoritesManager(this).getFavoritesList()).size();
                runOnUiThread(() -> {
                    SeriesManager.SeriesCategory favCategory = findCategoryById("favorites");
                    if (favCategory != null) {
                        favCategory.seriesCount = finalFavCount;
                    }
                    if (modernCategoryAdapter != null) {
                        modernCategoryAdapter.updateCategoryCount("favorites", finalFavCount);
                    }
                });
            } catch (Exception ignored) {}
            // Recent count
            try {
                android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                // A missing or malformed "series_recent" value counts as 0.
                int recentCount = getJsonArrayLength(prefs.getString("series_recent", null));
                runOnUiThread(() -> {
                    SeriesManager.SeriesCategory recCategory = findCategoryById("recent");
                    if (recCategory != null) {
                        recCategory.seriesCount = recentCount;
                    }
                    if (modernCategoryAdapter != null) {
                        modernCategoryAdapter.updateCategoryCount("recent", recentCount);
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    private int getJsonArrayLength(String raw) {
        // "[1,2,3]" gives 3, while blank text or anything that fails to parse as a JSON array,
        // such as "{}", gives 0.
        if (raw == null || raw.trim().isEmpty()) return 0;
        try {
            return new org.json.JSONArray(raw).length();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any adult unlock is dropped whenever the screen returns.
        adultUnlocked = false;
        Log.d(TAG, "[SECURITY] Adult unlock reset on activity resume");
        // Runs one check at once and then repeats; onPause stops it.
        startPlaylistCheck();
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        parentControlEnabled = settingsManager.isParentControlEnabled();
        
        // Refresh counts to reflect any changes while away from screen
        try { 
            // Catches changes to favorites, recent history or hidden categories made while the
            // screen was away.
            updateSpecialCategoryCounts(); 
        } catch (Exception ignored) {}
    }

    private SeriesManager.SeriesCategory findCategoryById(String categoryId) {
        // Case-insensitive id match with the first hit winning; null when the id is empty or
        // categories are not loaded yet.
        if (TextUtils.isEmpty(categoryId) || categories == null) {
            return null;
        }
        for (SeriesManager.SeriesCategory category : categories) {
            if (category == null || category.categoryId == null) {
                continue;
            }
            if (category.categoryId.equalsIgnoreCase(categoryId)) {
                return category;
            }
        }
        return null;
    }

    private void sortSeriesByNewest(List<SeriesManager.Series> list) {
        // Sorts in place, newest first, by sortTimestamp; lists shorter than two are left alone.
        // Long.compare avoids the overflow a subtraction could hit.
        if (list == null || list.size() < 2) {
            return;
        }
        list.sort((a, b) -> Long.compare(b.sortTimestamp, a.sortTimestamp));
    }

    private int findCategoryIndexById(String categoryId) {
        // Same case-insensitive match as findCategoryById, but returns the position, or -1.
        if (TextUtils.isEmpty(categoryId) || categories == null) {
            return -1;
        }
        for (int i = 0; i < categories.size(); i++) {
            SeriesManager.SeriesCategory category = categories.get(i);
            if (category == null || category.categoryId == null) {
                continue;
            }
            if (category.categoryId.equalsIgnoreCase(categoryId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills counts from the per-category counts MovieRepository keeps from the cached M3U
     * playlist, which are keyed by group name, so they are looked up by
     * MovieRepository.normalizeCategoryKey of the name. Only regular
     * categories are touched. When the cache is empty or not ready, nothing changes.
     */
    private void enrichSeriesCountsFromPlaylist(List<SeriesManager.SeriesCategory> baseCategories) {
        // On the first load categories is still null here, so the special-count refresh at the end
        // returns at once; the counts written onto the objects still reach the display through
        // setupCategoriesView.
        if (baseCategories == null || baseCategories.isEmpty()) {
            return;
        }

        android.content.Context appCtx = getApplicationContext();
        java.util.Map<String, Integer> cachedCounts = com.obnolia.managers.MovieRepository.getCategoryCountsFromCachedM3U(appCtx);
        
        // Cached counts not available yet
        if (cachedCounts == null || cachedCounts.isEmpty()) {
            Log.d(TAG, "Series counts not ready yet - will update when prewarm completes");
            return;
        }

        List<SeriesManager.SeriesCategory> updated = new ArrayList<>();
        for (SeriesManager.SeriesCategory category : baseCategories) {
            if (category == null) continue;
            if (!TextUtils.isEmpty(category.categoryId)) {
                String idLower = category.categoryId.toLowerCase(Locale.ROOT);
                if ("all".equals(idLower) || "favorites".equals(idLower) || "recent".equals(idLower)) {
                    continue;
                }
            }
            // A positive count already present wins over the cached playlist count.
            if (category.seriesCount > 0) {
                continue;
            }
            String key = com.obnolia.managers.MovieRepository.normalizeCategoryKey(null, category.categoryName);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Integer cached = cachedCounts.get(key);
            if (cached != null && cached > 0) {
                category.seriesCount = cached;
                updated.add(category);
            }
        }

        // Nothing is pushed to the adapter when no category changed or when the activity is being
        // destroyed.
        if (updated.isEmpty() || isDestroyed) {
            return;
        }

        if (modernCategoryAdapter != null) {
            for (SeriesManager.SeriesCategory category : updated) {
                // The adapter is addressed by category id, or by name when the id is empty.
                String adapterId = !TextUtils.isEmpty(category.categoryId) ? category.categoryId : category.categoryName;
                modernCategoryAdapter.updateCategoryCount(adapterId, Math.max(0, category.seriesCount));
            }
        }

        updateSpecialCategoryCounts();
        Log.d(TAG, "Enriched " + updated.size() + " series categories with cached counts");

    }

    /**
     * Fills a count only where the stored one is 0 or less and a list is present: count 0 with 12
     * series becomes 12, while count 5 with 12 series stays 5.
     */
    private void fillMissingSeriesCounts(List<SeriesManager.SeriesCategory> categories) {
        if (categories == null) {
            return;
        }
        for (SeriesManager.SeriesCategory category : categories) {
            if (category == null) {
                continue;
            }
            int actual = category.seriesList != null ? category.seriesList.size() : 0;
            if (category.seriesCount <= 0 && actual > 0) {
                category.seriesCount = actual;
            }
        }
    }

    private List<SeriesManager.SeriesCategory> enrichWithSpecialCategories(List<SeriesManager.SeriesCategory> baseCategories) {
        // Returns a new list with all, favorites and recent first, followed by the same base
        // objects, whose names are upper-cased in place with the Turkish locale so "istanbul"
        // becomes "İSTANBUL".
        List<SeriesManager.SeriesCategory> enriched = new ArrayList<>();
        
        // Add ALL category first
        Locale trLocale = new Locale("tr", "TR");
        String allLabel = getString(R.string.series_all).toUpperCase(trLocale);
        SeriesManager.SeriesCategory allCat = new SeriesManager.SeriesCategory("all", allLabel);
        // The "all" count starts as the sum of positive base counts, so counts 10, -1 and 5 give
        // 15; favorites and recent keep their default count until updateSpecialCategoryCounts
        // runs.
        allCat.seriesCount = baseCategories.stream().mapToInt(c -> c != null && c.seriesCount > 0 ? c.seriesCount : 0).sum();
        enriched.add(allCat);
        
        // Add Favorites category
        String favLabel = getString(R.string.favorites).toUpperCase(trLocale);
        SeriesManager.SeriesCategory favCat = new SeriesManager.SeriesCategory("favorites", favLabel);
        enriched.add(favCat);
        
        // Add Recently Watched category
        String recentLabel = getString(R.string.series_recent).toUpperCase(trLocale);
        SeriesManager.SeriesCategory recentCat = new SeriesManager.SeriesCategory("recent", recentLabel);
        enriched.add(recentCat);
        
        // Add all base categories with UPPERCASE names
        for (SeriesManager.SeriesCategory cat : baseCategories) {
            if (cat != null && cat.categoryName != null) {
                cat.categoryName = cat.categoryName.toUpperCase(trLocale);
            }
        }
        enriched.addAll(baseCategories);
        
        return enriched;
    }
    private void setupCategoriesView() {
        // Returns before touching views when nothing has loaded, which leaves the category list in
        // its prior state.
        if (categories == null || categories.isEmpty()) {
            return;
        }
        
        categoriesRecyclerView.setVisibility(View.VISIBLE);
        
        if (modernCategoryAdapter != null && categories != null) {
            // Convert SeriesManager.SeriesCategory to CategoryItem
            java.util.List<TvixModernCategoryAdapter.CategoryItem> items = new java.util.ArrayList<>();
            for (SeriesManager.SeriesCategory c : categories) {
                if (c == null) continue;
                String cid = c.categoryId != null ? c.categoryId : "";
                int iconRes;
                // Icons are chosen by id case-insensitively; every regular category gets the TV
                // icon.
                if ("favorites".equalsIgnoreCase(cid)) {
                    iconRes = R.drawable.ic_favorite;
                } else if ("recent".equalsIgnoreCase(cid)) {
                    iconRes = R.drawable.ic_history;
                } else if ("all".equalsIgnoreCase(cid)) {
                    iconRes = R.drawable.ic_add_circle;
                } else {
                    iconRes = R.drawable.ic_tv;
                }
                // The label prefers name, then categoryName, then the id, and is upper-cased with
                // the device locale.
                String displayName = !TextUtils.isEmpty(c.name) ? c.name : (c.categoryName != null ? c.categoryName : cid);
                if (displayName != null) {
                    displayName = displayName.toUpperCase(java.util.Locale.getDefault());
                }
                items.add(new TvixModernCategoryAdapter.CategoryItem(
                        cid,
                        displayName,
                        c.seriesCount,
                        iconRes
                ));
            }
            
            modernCategoryAdapter.setItems(items);
            
            // Decide initial category: from intent extra, else ALL
            int selectIndex = 0;
            String selectId = "all";
            // Picks the intent's category or "all". An id that matches no item leaves index 0,
            // which is "all" because enrichWithSpecialCategories puts it first.
            try {
                String intentCategoryId = getIntent() != null ? getIntent().getStringExtra(EXTRA_START_CATEGORY) : null;
                String want = !TextUtils.isEmpty(intentCategoryId) ? intentCategoryId : "all";
                if (!TextUtils.isEmpty(want)) {
                    for (int i = 0; i < items.size(); i++) {
                        TvixModernCategoryAdapter.CategoryItem it = items.get(i);
                        if (it != null && it.id != null && it.id.equalsIgnoreCase(want)) {
                            selectIndex = i;
                            selectId = it.id;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // If the lookup throws, the first item's id is saved while the index keeps its
                // last value.
                selectId = items.get(0).id;
            }
            currentCategoryIndex = selectIndex;
            modernCategoryAdapter.setSelectedPosition(selectIndex);
            TvixModernCategoryAdapter.CategoryItem chosen = modernCategoryAdapter.getCategoryAt(selectIndex);
            if (chosen != null) {
                saveLastSeriesCategory(selectId);
                // lastCategoryChangeTime starts at 0, so this first click passes the throttle and
                // loads the grid.
                onCategoryClick(chosen, selectIndex);
            }
            // Ensure counts reflect hidden/unhidden operations immediately
            updateSpecialCategoryCounts();
        }
        
        // IMPORTANT: Ensure focus stays on categories panel, not search
        categoriesRecyclerView.requestFocus();
    }
    
    /**
     * Belirli bir category için series loading
     * Favorites are delegated to their own loader
     */
    private void loadSeriesForCategory(SeriesManager.SeriesCategory category) {
        if (category == null || category.categoryId == null) {
            return;
        }
        // Favorites have their own loader. Every other category, recently watched included,
        // stores a copy of the loaded list and its size on the category object before the grid
        // is shown.
        String idLower = category.categoryId.toLowerCase(Locale.ROOT);
        // Favorites use their own loader, which stores the list on the favorites entry without
        // updating the title.
        if ("favorites".equals(idLower)) {
            loadFavoritesSeries();
            return;
        }
        
        showGridLoading(true);
        // Shows the grid only after the list arrives. On error a toast appears and the grid keeps
        // its previous content.
        seriesManager.loadSeriesForCategory(category.categoryId, new SeriesManager.SeriesListListener() {
            @Override
            public void onSeriesLoaded(List<SeriesManager.Series> seriesList) {
                runOnUiThread(() -> {
                    List<SeriesManager.Series> safeList = seriesList != null ? seriesList : new ArrayList<>();
                    if (category != null) {
                        // A copy is kept on the category, so filterSeries and loadSeriesByCategory
                        // can reuse it later without another request.
                        category.seriesList = new ArrayList<>(safeList);
                        category.seriesCount = category.seriesList.size();
                    }
                    Log.d(TAG, "Series loaded for category " + category.categoryId + ": " + (safeList != null ? safeList.size() : 0));
                    updateCategoryTitle(category.name, category.seriesCount);
                    showSeriesGrid(safeList);
                    updateSpecialCategoryCounts();
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showGridLoading(false);
                    Toast.makeText(SeriesActivity.this, getString(R.string.error_prefix, error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    @Override
    public void onSeriesClick(SeriesManager.Series series, int position) {
        // Remembered for showSeriesPreview's fallback and for playEpisode.
        currentSeries = series;
        Log.d(TAG, "Series clicked: " + series.name + " (ID: " + series.seriesId + ")");
        
        // Show simple loading dialog
        showLoadingDialog("Loading series info...");
        
        // Load detailed series information
        seriesManager.loadSeriesInfo(series.seriesId, new SeriesManager.SeriesInfoCallback() {
            @Override
            public void onSeriesInfoLoaded(SeriesManager.SeriesInfo seriesInfo) {
                hideLoadingDialog();
                Log.d(TAG, "Series info loaded: " + seriesInfo.getName());
                
                // Show preview activity
                showSeriesPreview(seriesInfo);
            }
            
            @Override
            public void onError(String error) {
                hideLoadingDialog();
                Log.e(TAG, "Error loading series info: " + error);
                showErrorDialog("Error loading series details: " + error);
            }
        });
    }
    
    /**
     * Open series preview screen
     */
    private void showSeriesPreview(SeriesManager.SeriesInfo seriesInfo) {
        // Start SeriesPreviewActivity with SeriesInfo
        Intent previewIntent = new Intent(this, SeriesPreviewActivity.class);
        // The preview receives the id, title and cover of the loaded info's series; a failed load
        // leaves them empty, and the clicked item's title and cover are passed instead.
        previewIntent.putExtra("series_id", seriesInfo.series.seriesId);
        previewIntent.putExtra("series_title", !TextUtils.isEmpty(seriesInfo.series.name) || currentSeries == null ? seriesInfo.series.name : currentSeries.name);
        previewIntent.putExtra("series_poster", !TextUtils.isEmpty(seriesInfo.series.cover) || currentSeries == null ? seriesInfo.series.cover : currentSeries.cover);
        startActivity(previewIntent);
    }
    
    /**
     * Open series detail screen
     */
    private void openSeriesDetail(SeriesManager.Series series) {
        // Show series preview via SeriesPreviewActivity
        Intent previewIntent = new Intent(this, SeriesPreviewActivity.class);
        // Opens the preview with the search hit's own fields, without first loading series info.
        previewIntent.putExtra("series_id", series.seriesId);
        previewIntent.putExtra("series_title", series.name);
        previewIntent.putExtra("series_poster", series.cover);
        startActivity(previewIntent);
    }
    
    /**
     * Show simple loading dialog
     */
    private void showLoadingDialog(String message) {
        // A dialog already showing is reused with the new message; otherwise a new non-cancelable
        // one is created.
        if (simpleLoadingDialog != null && simpleLoadingDialog.isShowing()) {
            simpleLoadingDialog.setMessage(message);
            return;
        }
        simpleLoadingDialog = new ProgressDialog(this);
        simpleLoadingDialog.setMessage(message);
        simpleLoadingDialog.setCancelable(false);
        simpleLoadingDialog.show();
    }
    
    /**
     * Hide loading dialog
     */
    private void hideLoadingDialog() {
        // The reference is cleared only after dismissing, so the next showLoadingDialog creates a
        // fresh dialog.
        if (simpleLoadingDialog != null && simpleLoadingDialog.isShowing()) {
            simpleLoadingDialog.dismiss();
            simpleLoadingDialog = null;
        }
    }
    
    /**
     * Show error dialog
     */
    private void showErrorDialog(String message) {
        // Title and button label are fixed strings, not resources.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Hata")
                .setMessage(message)
                .setPositiveButton("Tamam", null)
                .show();
    }
    
    /**
     * Episode tıklama olayı
     */
    public void onEpisodeClick(SeriesManager.Episode episode, int position) {
        // The index is recorded before playback starts.
        currentEpisodeIndex = position;
        
        // Play the episode
        playEpisode(episode);
    }
    
    /**
     * Bölüm oynatır
     */
    private void playEpisode(SeriesManager.Episode episode) {
        Intent playerIntent = new Intent(this, SeriesPlayerActivity.class);
        playerIntent.putExtra("episode_title", episode.title);
        playerIntent.putExtra("episode_url", episode.streamUrl);
        playerIntent.putExtra("series_title", currentSeries.name);
        // The series id is attached only when known; season and episode numbers are passed as
        // stored on the episode.
        if (currentSeries != null && currentSeries.seriesId != null) {
            playerIntent.putExtra("series_id", currentSeries.seriesId);
        }
        playerIntent.putExtra("season_number", episode.seasonNum);
        playerIntent.putExtra("episode_number", episode.episodeNum);
        startActivity(playerIntent);
    }
    
    /**
     * Switches to category view and restores last selected category
     */
    private void switchToCategoryView() {
        runOnUiThread(() -> {
            // Reset menu hide flag when returning to categories
            pendingMenuHideOnGridFocus = false;
            
            // Restore to last selected category index
            if (modernCategoryAdapter != null && currentCategoryIndex >= 0 && currentCategoryIndex < categories.size()) {
                // Reselects and scrolls to the last chosen category so that focus lands on it
                // rather than at the top.
                modernCategoryAdapter.setSelectedPosition(currentCategoryIndex);
                categoriesRecyclerView.scrollToPosition(currentCategoryIndex);
                
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Switched to category view, restored to index=" + currentCategoryIndex);
                }
            }
            
            // Move focus to categories
            categoriesRecyclerView.requestFocus();
        });
    }
    
    /**
     * Key event handling: BACK and SEARCH keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If series search overlay is visible let native focus handle navigation
        if (seriesSearchOverlay != null && seriesSearchOverlay.getVisibility() == View.VISIBLE) {
            // With the overlay open, BACK goes through onBackPressed, which closes the overlay;
            // all other keys get default handling so the D-pad moves focus among keys and results.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
            // Let RecyclerView handle focus for D-pad navigation
            return super.onKeyDown(keyCode, event);
        }
        
        // TV key mapping (enhanced remote control support)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        // The remote's search key opens the overlay from anywhere else on the screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            focusSearchAndShowKeyboard();
            return true;
        }

        // Otherwise, failsafe: let the system handle the key (prevents focus-lock)
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recalculate span count on screen rotation
        try {
            // Called only for configuration changes the activity handles itself. The grid is
            // rebuilt only when the column count actually changes.
            int newSpan = calculateOptimalSpanCount();
            if (seriesGridRecyclerView != null) {
                RecyclerView.LayoutManager lm = seriesGridRecyclerView.getLayoutManager();
                if (lm instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) lm;
                    if (glm.getSpanCount() != newSpan) {
                        glm.setSpanCount(newSpan);
                        
                        // Update item decoration
                        while (seriesGridRecyclerView.getItemDecorationCount() > 0) {
                            seriesGridRecyclerView.removeItemDecorationAt(0);
                        }
                        int spacingPx = getResources().getDimensionPixelSize(R.dimen.series_grid_item_spacing);
                        seriesGridRecyclerView.addItemDecoration(new GridSpacingItemDecoration(newSpan, spacingPx, false));
                        
                        // Refresh adapter
                        if (seriesGridAdapter != null) {
                            // The adapter is told the new column count and rebinds every item.
                            seriesGridAdapter.setSpanCount(newSpan);
                            seriesGridAdapter.notifyDataSetChanged();
                        }
                        
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Configuration changed: Grid span updated to " + newSpan + " columns (orientation: " + 
                                  (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ")");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling configuration change", e);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Set before anything else, so the poller and count enrichment see it on their next run.
        isDestroyed = true;
        
        // Unregister playlist deletion receiver
        try {
            // Throws if the receiver was never registered; that is ignored.
            unregisterReceiver(playlistDeletedReceiver);
        } catch (Exception e) {
            // Receiver already unregistered
        }

        super.onDestroy();
    }

    /**
     * Search functionality
     */
    private void setupSearchFunctionality() {
        // Wires live filtering over the loaded category lists through filterSeries, and a back
        // button that goes straight home.
        if (seriesSearchInput != null) {
            seriesSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Real-time search
                    filterSeries(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        
        // Back button functionality
        if (seriesBackButton != null) {
            seriesBackButton.setOnClickListener(v -> navigateHome());
            seriesBackButton.setFocusable(true);
            seriesBackButton.setClickable(true);
        }
    }

    /**
     * Navigate to Home screen
     */
    private void navigateHome() {
        try {
            // CLEAR_TOP with SINGLE_TOP brings back an existing home activity in this task instead
            // of stacking a new one; the activity finishes even if the start fails.
            Intent i = new Intent(this, SimpleMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        } catch (Exception e) {
            finish();
        }
    }
     
     /**
      * Opens the series search overlay
      */
     private void focusSearchAndShowKeyboard() {
        showSeriesSearchOverlay();
     }
     
     /**
      * Show keyboard for search input
      */
     private void showKeyboard(View v) {
         try {
             android.view.inputmethod.InputMethodManager imm = 
                     (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
             // SHOW_IMPLICIT requests the soft keyboard without forcing it.
             if (imm != null) imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
         } catch (Exception ignored) {}
     }
     
     /**
      * Hide keyboard for search input
      */
     private void hideKeyboard(View v) {
         try {
             android.view.inputmethod.InputMethodManager imm = 
                     (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
             if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
         } catch (Exception ignored) {}
     }


    /**
     * On pause - reset adult unlock for security
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the playlist polling so no checks run while the screen is in the background.
        stopPlaylistCheck();
        if (adultUnlocked) {
            Log.d(TAG, "[SECURITY] Resetting adult unlock on activity pause");
            adultUnlocked = false;
        }
        // Persist last selected series category for next open
        try {
            // Saves the adapter's current selection so it is stored for the next open.
            TvixModernCategoryAdapter.CategoryItem sel = modernCategoryAdapter != null ? modernCategoryAdapter.getSelectedCategory() : null;
            if (sel != null && sel.id != null) {
                saveLastSeriesCategory(sel.id);
            }
        } catch (Exception ignored) {}
    }

    private void saveLastSeriesCategory(String id) {
        // Empty ids are ignored; apply writes to disk asynchronously.
        if (TextUtils.isEmpty(id)) return;
        try {
            android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            p.edit().putString(KEY_LAST_SERIES_CATEGORY, id).apply();
        } catch (Exception ignored) {}
    }

    private String getLastSeriesCategory() {
        try {
            android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            // Returns null when nothing was saved or the preferences cannot be read.
            return p.getString(KEY_LAST_SERIES_CATEGORY, null);
        } catch (Exception ignored) { return null; }
    }
    
    /**
     * Filter series based on search query
     */
    private void filterSeries(String query) {
        Log.d(TAG, "Filtering series with query: " + query);
        
        // Needs categories; before they load it only shows a toast.
        if (categories == null || categories.isEmpty()) {
            Log.w(TAG, "Cannot filter series: categories not loaded yet");
            Toast.makeText(this, R.string.series_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // An empty query re-shows the current category's cached list; a category not loaded yet
        // has a null list, which showSeriesGrid ignores.
        if (query == null || query.isEmpty()) {
            // Empty query - show the current category
            if (currentCategoryIndex < categories.size()) {
                SeriesManager.SeriesCategory category = categories.get(currentCategoryIndex);
                Log.d(TAG, "Showing all series from category: " + category.name + ", count: " + (category.seriesList != null ? category.seriesList.size() : 0));
                showSeriesGrid(category.seriesList);
            }
            return;
        }
        
        // Global search - search in all categories
        filteredSeries.clear();
        // Searches only lists already loaded onto categories, lower-casing with the default
        // locale. The first occurrence of each seriesId in category order is kept.
        String queryLower = query.toLowerCase();
        
        // Iterate through all categories
        java.util.LinkedHashMap<String, SeriesManager.Series> uniq = new java.util.LinkedHashMap<>();
        for (SeriesManager.SeriesCategory category : categories) {
            if (category == null || category.seriesList == null) {
                continue;
            }
            
            // Search through series in this category
            for (SeriesManager.Series series : category.seriesList) {
                if (series != null && series.seriesId != null && series.name != null && 
                    series.name.toLowerCase().contains(queryLower)) {
                    if (!uniq.containsKey(series.seriesId)) {
                        uniq.put(series.seriesId, series);
                        Log.d(TAG, "Found matching series: " + series.name + " in category: " + category.name);
                    }
                }
            }
        }
        
        // Add unique results
        filteredSeries.addAll(uniq.values());
        
        Log.d(TAG, "Global search '" + query + "' found: " + filteredSeries.size() + " series across all categories");
        showSeriesGrid(filteredSeries);

        // Show "No results" message if empty
        if (filteredSeries.isEmpty()) {
            Toast.makeText(this, R.string.search_no_results, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Gösterir series grid modern implementation
     */
    private void showSeriesGrid(List<SeriesManager.Series> seriesToShow) {
        Log.d(TAG, "Showing series grid with " + (seriesToShow != null ? seriesToShow.size() : 0) + " series");
        
        // A null list leaves the grid untouched.
        if (seriesToShow == null) {
            Log.w(TAG, "Series list is null!");
            return;
        }
        
        // Deduplicate by seriesId, preserve order
        java.util.LinkedHashMap<String, SeriesManager.Series> uniq = new java.util.LinkedHashMap<>();
        for (SeriesManager.Series s : seriesToShow) {
            if (s != null && s.seriesId != null && !uniq.containsKey(s.seriesId)) {
                uniq.put(s.seriesId, s);
            }
        }
        List<SeriesManager.Series> finalList = new ArrayList<>(uniq.values());
        
        showGridLoading(false);
        
        // Ensure adapter then bind data
        ensureSeriesAdapter();
        // Paging is enabled on every show so that the scroll listener can fetch further pages.
        try { seriesGridAdapter.enablePagination(true); } catch (Exception ignored) {}
        seriesGridAdapter.updateSeries(finalList);
        
        Log.d(TAG, "Series to show: " + finalList.size());
        
        // Reset menu hide flag when a new series grid is displayed
        pendingMenuHideOnGridFocus = false;
        
        // Select the first item for TV navigation
        if (!finalList.isEmpty()) {
            seriesGridAdapter.setSelectedPosition(0);
        }
        
        // Update visibility and view state
        currentView = "series";
        if (categoriesRecyclerView != null) {
            categoriesRecyclerView.setVisibility(View.VISIBLE);
        }
        seriesGridRecyclerView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Ensures series grid adapter exists and is bound
     */
    private void ensureSeriesAdapter() {
        // Created once and bound to the grid, so later shows only swap data.
        if (seriesGridAdapter == null) {
            Log.d(TAG, "Creating SeriesGridAdapter (ensure)");
            seriesGridAdapter = new SeriesGridAdapter(new ArrayList<>(), this);
            
            // Get current span count from RecyclerView
            GridLayoutManager layoutManager = (GridLayoutManager) seriesGridRecyclerView.getLayoutManager();
            // The column count comes from the current layout manager, or 3 if none is set.
            int spanCount = layoutManager != null ? layoutManager.getSpanCount() : 3;
            
            // Inject columnCount into adapter
            seriesGridAdapter.setSpanCount(spanCount);
            
            // Set up Tvix Player-style navigation listener
            seriesGridAdapter.setOnKeyNavigationListener(new SeriesGridAdapter.OnKeyNavigationListener() {
                @Override
                public void onLeftAtEdge(int position) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "LEFT at edge, pos=" + position + " menu=" + isMenuVisible);
                    }
                    // Show menu if hidden
                    if (!isMenuVisible) {
                        showMenu();
                    }
                }
                
                @Override
                public void onRightPress(int position) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "RIGHT pressed, pos=" + position + " menu=" + isMenuVisible + " inGrid=" + isInSeriesGrid);
                    }
                    // The first RIGHT enters grid mode and hides the menu; afterwards RIGHT only
                    // hides it if it is showing again.
                    if (!isInSeriesGrid) {
                        hideMenu();
                        isInSeriesGrid = true;
                    } else if (isMenuVisible) {
                        hideMenu();
                    }
                }

                @Override
                public void onDownPress(int position) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "DOWN pressed, pos=" + position + " menu=" + isMenuVisible + " inGrid=" + isInSeriesGrid);
                    }
                    
                    // If we're not in grid yet, hide menu
                    if (!isInSeriesGrid) {
                        hideMenu();
                        isInSeriesGrid = true;
                    }
                }
                
                @Override
                public void onItemFocused(int position, boolean isFirstColumn) {
                    // Track focus state when item is focused
                    if (isFirstColumn) {
                        if (isMenuVisible) {
                            hideMenu();
                        }
                        isInSeriesGrid = true;
                    }
                }
            });
            
            seriesGridRecyclerView.setAdapter(seriesGridAdapter);
        }
    }
    
    /**
     * Converts dp to px using current density
     */
    private int dpToPx(int dp) {
        // 16 dp at density 2.75 gives Math.round(44.0) = 44 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    /**
     * Adaptive column calculation for the series grid
     * Returns the span count for the current device type and screen width
     */
    private int calculateOptimalSpanCount() {
        // Columns = (screen width dp - 32) / (poster width dp + 16), clamped per device type. A
        // 960 dp screen with 140 dp posters gives 928 / 156 = 5, which TV keeps within 4-6 and a
        // phone cuts to 3. Any exception gives 4.
        try {
            DeviceManager dm = new DeviceManager(this);
            DeviceManager.DeviceType deviceType = dm.getDeviceType();
            DisplayMetrics dm_metrics = getResources().getDisplayMetrics();
            int screenWidthDp = (int) (dm_metrics.widthPixels / dm_metrics.density);
            
            // Item width considerations for adaptive calculation
            int itemWidthPx = getResources().getDimensionPixelSize(R.dimen.series_poster_width);
            int itemWidthDp = (int) (itemWidthPx / dm_metrics.density);
            int spacingDp = 16; // series-specific spacing
            int totalMarginsDp = 32; // side margins + padding
            
            int availableWidthDp = screenWidthDp - totalMarginsDp;
            int calculatedFromWidth = availableWidthDp / (itemWidthDp + spacingDp);
            
            // Device type specific limits
            return switch (deviceType) {
                case PHONE -> Math.max(2, Math.min(calculatedFromWidth, 3)); // Series posters 2-3 için
                case TABLET -> Math.max(3, Math.min(calculatedFromWidth, 5)); // Series posters 3-5 için 
                case LARGE_TABLET -> Math.max(5, Math.min(calculatedFromWidth, 8)); // Series posters 5-8 için
                case ANDROID_TV -> Math.max(4, Math.min(calculatedFromWidth, 6)); // TV series 4-6 için
                default -> Math.max(2, Math.min(calculatedFromWidth, 4)); // Default çok güvenli
            };
        } catch (Exception e) {
            Log.e(TAG, "Error calculating grid span count", e);
            return 4; // Default realistic value
        }
    }

    /**
     * Category tıklama olayı
     * Favorites/recent ayrımı ve optimize loading
     */
    @Override
    public void onCategoryClick(TvixModernCategoryAdapter.CategoryItem category, int position) {
        // The throttle window is 120 ms on TV and 80 ms elsewhere. After a change accepted at 1000
        // ms on TV, a click at 1050 ms is parked and replayed by the poller at or after 1120 ms.
        boolean isTV = DeviceManager.isTvDevice(this);
        long throttleDelay = isTV ? CATEGORY_THROTTLE_TV : CATEGORY_THROTTLE_MOBILE;
        
        // Throttle rapid category clicks
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCategoryChangeTime < throttleDelay) {
            // Store the most recent category change request 
            pendingCategoryId = category.id;
            Log.d(TAG, "Category change throttled, pending: " + category.id);
            return;
        }
        
        // Clear any pending category since we're processing this one
        if (pendingCategoryId != null) {
            Log.d(TAG, "Cancelling pending category: " + pendingCategoryId);
            pendingCategoryId = null;
        }
        
        Log.d(TAG, "Category selected: " + category.name + " (" + category.id + ") at position: " + position);
        lastCategoryChangeTime = currentTime;
        
        if (seriesManager != null) {
            // Asks SeriesManager to drop requests for the previous category before a new one
            // starts.
            seriesManager.cancelPendingRequests();
        }

        currentCategoryIndex = position;
        try { saveLastSeriesCategory(category.id); } catch (Exception ignored) {}
        // Shows the bare name at once; loadSeriesForCategory replaces it with the name and count
        // once the list arrives.
        updateCategoryTitle(category.name);
        
        // Leave grid state
        isInSeriesGrid = false;
        
        // Show menu first for category navigation
        if (!isMenuVisible) {
            // Selecting a category brings the panel back and leaves grid mode.
            showMenu();
        }
        showGridLoading(true);

        if (seriesManager == null) {
            return;
        }

        // The case-insensitive lookup hands the load to loadSeriesForCategory. The fallback below
        // is used only when the id is not in categories, and its results are not stored on any
        // category.
        SeriesManager.SeriesCategory backing = findCategoryById(category.id);
        if (backing != null) {
            loadSeriesForCategory(backing);
            return;
        }

        Log.d(TAG, "Loading category by id (fallback): " + category.id);
        seriesManager.loadSeriesForCategory(category.id, new SeriesManager.SeriesListListener() {
            @Override
            public void onSeriesLoaded(List<SeriesManager.Series> seriesList) {
                runOnUiThread(() -> {
                    List<SeriesManager.Series> safe = seriesList != null ? seriesList : new ArrayList<>();
                    ensureSeriesAdapter();
                    // The fallback binds the raw list and showSeriesGrid then rebinds its
                    // deduplicated copy.
                    try { seriesGridAdapter.enablePagination(true); } catch (Exception ignored) {}
                    seriesGridAdapter.updateSeries(safe);
                    showSeriesGrid(safe);
                    updateSpecialCategoryCounts();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showGridLoading(false);
                    Toast.makeText(SeriesActivity.this, getString(R.string.error_prefix, error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * Yükler Favorites series
     */
    private void loadFavoritesSeries() {
        showGridLoading(true);
        // Without a manager the grid is shown empty.
        if (seriesManager == null) {
            showSeriesGrid(new ArrayList<>());
            return;
        }

        seriesManager.loadSeriesForCategory("favorites", new SeriesManager.SeriesListListener() {
            @Override
            public void onSeriesLoaded(List<SeriesManager.Series> seriesList) {
                runOnUiThread(() -> {
                    List<SeriesManager.Series> safeList = seriesList != null ? seriesList : new ArrayList<>();
                    SeriesManager.SeriesCategory favoritesCategory = findCategoryById("favorites");
                    if (favoritesCategory != null) {
                        // The favorites entry keeps a copy and its size, which
                        // updateSpecialCategoryCounts later compares with the favorites store.
                        favoritesCategory.seriesList = new ArrayList<>(safeList);
                        favoritesCategory.seriesCount = favoritesCategory.seriesList.size();
                    }
                    ensureSeriesAdapter();
                    try { seriesGridAdapter.enablePagination(true); } catch (Exception ignored) {}
                    seriesGridAdapter.updateSeries(safeList);
                    showSeriesGrid(safeList);
                    updateSpecialCategoryCounts();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showGridLoading(false);
                    Toast.makeText(SeriesActivity.this, getString(R.string.error_prefix, error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * Recently watched series - currently shows an empty grid
     */
    private void loadRecentlyWatchedSeries() {
        showGridLoading(true);
        // Simplified implementation - just show empty for now
        showSeriesGrid(new ArrayList<>());
    }
    
    /**
     * Yükler series by category
     * 
     * @param categoryId Category ID
     */
    private void loadSeriesByCategory(String categoryId) {
        // Reuses a cached non-empty list and otherwise loads it. The id match is exact and
        // case-sensitive, unlike findCategoryById, and an unknown id shows an empty grid.
        showGridLoading(true);
        
        // Regular category handling
        if (categories != null && !categories.isEmpty()) {
            for (SeriesManager.SeriesCategory category : categories) {
                if (category.categoryId != null && category.categoryId.equals(categoryId)) {
                    if (category.seriesList != null && !category.seriesList.isEmpty()) {
                        Log.d(TAG, "Loading " + category.seriesList.size() + " series for category: " + categoryId);
                        showSeriesGrid(category.seriesList);
                    } else {
                        // Category not loaded yet, load from API
                        Log.d(TAG, "Series list empty for category: " + categoryId + ", loading from API");
                        loadSeriesForCategory(category);
                    }
                    return;
                }
            }
            
            // Category not found
            Log.w(TAG, "Category not found: " + categoryId);
            showSeriesGrid(new ArrayList<>());
        } else {
            // Categories not loaded yet
            showGridLoading(false);
        }
    }
    
    /**
     * Grid loading indicator (no-op)
     */
    private void showGridLoading(boolean show) {
        // Modern UI no longer uses loading states
    }
    
    /**
     * Updates category title display
     */
    private void updateCategoryTitle(String categoryName) {
        // The title view is looked up on each call; a layout without it makes the call a no-op.
        TextView titleView = findViewById(R.id.tvixCurrentCategoryTitle);
        if (titleView != null) {
            titleView.setText(categoryName);
        }
    }
    
    /**
     * Updates category title display with series count
     */
    private void updateCategoryTitle(String categoryName, int count) {
        TextView titleView = findViewById(R.id.tvixCurrentCategoryTitle);
        if (titleView != null) {
            // Builds "name - count" followed by the R.string.series text, for example "DRAMA - 42
            // " and that text.
            String title = categoryName + " - " + count + " " + getString(R.string.series);
            titleView.setText(title);
        }
    }
    
    /**
     * Performs series search
     */
    private void performSeriesSearch(String query) {
        filterSeries(query);
    }
    
    /**
     * Check if search input is focused
     */
    private boolean isSearchFocused() {
        try {
            // True only when the focused view is the search input itself, not the overlay's keys
            // or results.
            View focused = getCurrentFocus();
            if (focused == null) return false;
            int id = focused.getId();
            return id == R.id.seriesSearchInput;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Shows an advanced loading dialog
     */
    private void showLoadingDialog(final String title, final String message) {
        // Early return if activity is destroyed
        if (isDestroyed() || isFinishing()) {
            return;
        }
        
        try {
            // Dismiss previous dialog if exists
            dismissLoadingDialog();
            
            // Inflate custom loading dialog layout
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_loading, null);
            
            TextView titleView = dialogView.findViewById(R.id.loading_title);
            TextView messageView = dialogView.findViewById(R.id.loading_message);
            
            if (titleView != null) titleView.setText(title);
            if (messageView != null) messageView.setText(message);
            
            // Create dialog with advanced styling
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            advancedLoadingDialog = builder.create();
            
            // Apply advanced dialog styling
            if (advancedLoadingDialog.getWindow() != null) {
                advancedLoadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                advancedLoadingDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
            }
            
            advancedLoadingDialog.show();
            // The show time feeds the minimum-display rule in dismissLoadingDialog.
            loadingDialogShowTime = System.currentTimeMillis();
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Loading dialog shown");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to show loading dialog", e);
        }
    }
    
    /**
     * Dismisses the loading dialog with minimum display time
     */
    private void dismissLoadingDialog() {
        try {
            if (advancedLoadingDialog != null && advancedLoadingDialog.isShowing()) {
                // The remaining time is 1500 ms minus the elapsed time; at 600 ms elapsed, the
                // dismissal is posted 900 ms later and re-checks the field before closing.
                long elapsedTime = System.currentTimeMillis() - loadingDialogShowTime;
                long remainingTime = MIN_LOADING_DISPLAY_MS - elapsedTime;
                
                if (remainingTime > 0) {
                    // Wait minimum display time
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            if (advancedLoadingDialog != null && advancedLoadingDialog.isShowing()) {
                                advancedLoadingDialog.dismiss();
                                advancedLoadingDialog = null;
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "Loading dialog dismissed after min time");
                                }
                            }
                        } catch (Exception ignored) {}
                    }, remainingTime);
                } else {
                    // Past the minimum time the dialog closes at once.
                    advancedLoadingDialog.dismiss();
                    advancedLoadingDialog = null;
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Loading dialog dismissed");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss loading dialog", e);
        }
    }
    
    /**
     * Loading dialog show time for minimum display calculation
     */
    private long loadingDialogShowTime = 0;
    
    /**
     * Calculates span count for the search result grid
     */
    private int calculateGridSpanCount() {
        // Same formula as calculateOptimalSpanCount but using the movie poster width and a range
        // of 2 to 6, or 2 to 8 on TV. A 411 dp phone with 120 dp posters gives 379 / 136 = 2.
        try {
            DeviceManager dm = new DeviceManager(this);
            DeviceManager.DeviceType deviceType = dm.getDeviceType();
            DisplayMetrics dmetrics = getResources().getDisplayMetrics();
            int screenWidthDp = (int) (dmetrics.widthPixels / dmetrics.density);
            
            // Movie poster width for calculation
            int posterWidthPx = getResources().getDimensionPixelSize(R.dimen.movie_poster_width);
            int posterWidthDp = (int) (posterWidthPx / dmetrics.density);
            int spacingDp = 16; // Movie-specific spacing
            int totalMarginsDp = 32; // Side margins + padding
            
            int availableWidthDp = screenWidthDp - totalMarginsDp;
            int calculatedSpan = availableWidthDp / (posterWidthDp + spacingDp);
            
            // Device-specific constraints
            int minSpan = 2;
            int maxSpan = (deviceType == DeviceManager.DeviceType.ANDROID_TV) ? 8 : 6;
            
            return Math.max(minSpan, Math.min(maxSpan, calculatedSpan));
        } catch (Exception e) {
            Log.e(TAG, "Failed to calculate grid span", e);
            return 4; // Safe default
        }
    }
    
    /**
     * Handle back button press (Tvix Player style)
     */
    @Override
    public void onBackPressed() {
        // Priority 1: If in series grid with menu hidden, show menu
        if (isInSeriesGrid && !isMenuVisible) {
            // Checked first: while the grid has focus and the menu is hidden, BACK only reveals
            // the menu, and a second BACK then acts on the overlay or the activity.
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "BACK pressed in grid, showing menu");
            }
            showMenu();
            return;
        }
        
        // Priority 2: If search overlay visible, hide it
        if (seriesSearchOverlay != null && seriesSearchOverlay.getVisibility() == View.VISIBLE) {
            hideSeriesSearchOverlay();
            return;
        }
        
        // Priority 3: Close activity
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "BACK pressed, closing activity");
        }
        // Reached when the menu is showing or focus never entered the grid and the overlay is
        // closed; default handling finishes the activity.
        super.onBackPressed();
    }
    
    /**
     * Playlist kontrol sistemini başlatır
     * İlk açılışta ve sonrasında 10'ar saniyede bir playlist varlığını kontrol eder
     */
    private void startPlaylistCheck() {
        // Handler and runnable are created once; the runnable reposts itself after each check, and
        // removeCallbacks in stopPlaylistCheck drops every queued post of it.
        if (playlistCheckHandler == null) {
            playlistCheckHandler = new Handler(Looper.getMainLooper());
        }
        if (playlistCheckRunnable == null) {
            playlistCheckRunnable = () -> {
                checkPlaylistExists();
                // 10 saniyede bir tekrar kontrol et
                if (playlistCheckHandler != null) {
                    playlistCheckHandler.postDelayed(playlistCheckRunnable, PLAYLIST_CHECK_INTERVAL);
                }
            };
        }
        // İlk kontrolü hemen yap ve sonrasında periyodik olarak yap
        playlistCheckHandler.post(playlistCheckRunnable);
        Log.d(TAG, "Playlist check started - immediate + every 10 seconds");
    }
    
    /**
     * Playlist kontrol sistemini durdurur
     */
    private void stopPlaylistCheck() {
        if (playlistCheckHandler != null && playlistCheckRunnable != null) {
            playlistCheckHandler.removeCallbacks(playlistCheckRunnable);
            Log.d(TAG, "Playlist check stopped");
        }
    }
    
    /**
     * Playlist varlığını API üzerinden kontrol eder; playlist yoksa LoadingActivity'ye yönlendirir
     */
    private void checkPlaylistExists() {
        // Runs on a worker thread because it blocks for up to 5 s waiting on the API callback.
        new Thread(() -> {
            try {
                Log.d(TAG, "========== SERIES PLAYLIST CHECK ==========");
                
                // Get device info
                DeviceManager deviceManager = new DeviceManager(this);
                DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();

                // Check playlist info from API
                TvixApiService apiService = new TvixApiService(this);
                
                // Starts true, so success, API errors, other validation results and a timeout all
                // keep the screen; only a NO_PLAYLIST validation result redirects. The one-element
                // array lets the anonymous callback write to a captured final.
                final boolean[] hasPlaylist = {true};
                final Object lock = new Object();
                
                apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                        Log.d(TAG, "[OK] Playlist OK");
                        synchronized (lock) {
                            hasPlaylist[0] = true;
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "[ERROR] API error: " + error);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onValidationError(TvixApiService.ValidationResult validationResult) {
                        if ("NO_PLAYLIST".equals(validationResult.type)) {
                            Log.w(TAG, "🚨 NO_PLAYLIST - redirecting");
                            synchronized (lock) {
                                hasPlaylist[0] = false;
                                lock.notifyAll();
                            }
                        } else {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
                
                synchronized (lock) {
                    // A callback that finishes before this wait starts has already set the flag,
                    // so the result is still read correctly once the timeout ends.
                    lock.wait(5000);
                }
                
                if (!hasPlaylist[0]) {
                    runOnUiThread(() -> {
                        try {
                            // Clear stored playlist settings
                            SharedPreferences prefs = getSharedPreferences("tvix_settings", MODE_PRIVATE);
                            prefs.edit()
                                .remove("last_playlist_url")
                                .remove("xtream_live_order")
                                .apply();
                            
                            Intent intent = new Intent(this, com.obnolia.activities.LoadingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            
                        } catch (Exception e) {
                            Log.e(TAG, "Error: " + e.getMessage());
                        }
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Check error: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Hides the category menu with smooth animation
     */
    private void hideMenu() {
        // Repeated calls return early, so the animation is not restarted; the flag is flipped
        // before animating so key handlers see the hidden state at once.
        if (!isMenuVisible || leftSidePanel == null) {
            return;
        }
        
        isMenuVisible = false;
        
        // Slides the panel left by its own width while fading it over 200 ms, then sets it GONE so
        // it no longer takes focus or space.
        leftSidePanel.animate()
            .translationX(-leftSidePanel.getWidth())
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> {
                if (leftSidePanel != null) {
                    leftSidePanel.setVisibility(View.GONE);
                }
            })
            .start();
        
        Log.d(TAG, "Menu hidden");
    }
    
    /**
     * Shows the category menu with smooth animation
     */
    private void showMenu() {
        // Showing the menu also leaves grid mode and cancels any pending hide request.
        if (isMenuVisible || leftSidePanel == null) {
            return;
        }
        
        isMenuVisible = true;
        isInSeriesGrid = false;
        pendingMenuHideOnGridFocus = false;
        
        leftSidePanel.setVisibility(View.VISIBLE);
        
        // Start from left, animate in
        leftSidePanel.setTranslationX(-leftSidePanel.getWidth());
        leftSidePanel.setAlpha(0f);
        
        leftSidePanel.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(200)
            .start();
        
        // Give focus to categories after animation
        if (categoriesRecyclerView != null) {
            // Focus moves to the categories after 250 ms, just after the 200 ms slide-in ends.
            categoriesRecyclerView.postDelayed(() -> {
                if (categoriesRecyclerView != null) {
                    categoriesRecyclerView.requestFocus();
                }
            }, 250);
        }
        
        Log.d(TAG, "Menu shown");
    }
}
