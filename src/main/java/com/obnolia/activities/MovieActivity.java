/*
 * Runs a movie browsing screen: a left panel lists movie categories and a grid shows the movies of
 * the selected one. Categories arrive through ProgressiveMovieLoader; handleMoviesLoaded then
 * builds the virtual "all", "recent" and "favorites" entries ahead of the real categories and
 * opens a start category. Category clicks are throttled and, when parental control is on, gated by
 * a PIN before they reach loadCategoryMoviesById. That method shows a cached list at once, then
 * asks MovieManager and drops any reply whose id no longer equals selectedVodCategoryId. Choosing
 * "all" starts a background aggregation that merges per-category loads, de-duplicated by movie id.
 * currentCategory, allCategories, virtualAllCategory and searchGeneration are shared by these
 * paths, and searches, menu state and saved scroll positions all read them.
 */
package com.obnolia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.obnolia.adapters.MovieGridAdapter;
import com.obnolia.adapters.PaginationScrollListener;
import com.obnolia.adapters.TvixModernMovieCategoryAdapter;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieFavoritesManager;
import com.obnolia.managers.MovieManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.ProgressiveMovieLoader;
import com.obnolia.managers.SettingsManager;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.optimization.RecyclerViewOptimizer;
import com.obnolia.services.TvixApiService;
import com.obnolia.ui.GridSpacingItemDecoration;
import com.obnolia.utils.ThrottleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Modern Movie Activity using TvixApiService
 */
public class MovieActivity extends AppCompatActivity {
    private static final String TAG = "MovieActivity";

    private RecyclerView categoryRecyclerView;
    private RecyclerView movieGridRecyclerView;
    private View leftSidePanel;
    private TvixModernMovieCategoryAdapter categoryAdapter;
    private MovieGridAdapter movieGridAdapter;
    private MovieManager movieManager;
    private EditText movieSearchInput;
    private ImageButton movieBackButton;
    private ImageButton movieSearchIcon;
    /**
     * The category whose movies the grid shows. It is replaced by loadCategoryMoviesById and the
     * aggregation updates, and its list is edited by applyMoviesToCategoryCache. applySearchFilter
     * reads it to decide between in-category and global search, and isAdultMovie reads it to gate
     * any movie shown under an adult category.
     */
    private MovieCategory currentCategory;

    // Search overlay views
    private View movieSearchOverlay;
    /**
     * Set only when the search overlay exists in the layout. If it stays null, setupRecyclerViews
     * skips building movieSearchAdapter, and the overlay click paths find nothing to fill.
     */
    private RecyclerView movieSearchResultList;
    private TextView movieSearchInfo;
    private MovieGridAdapter movieSearchAdapter;
    
    // Navigation debouncing to prevent rapid clicks
    private long lastNavigationTime = 0;
    /**
     * lastNavigationTime starts at 0, so the first navigateHome call always passes this check,
     * because currentTimeMillis is far larger than 600.
     */
    private static final long NAVIGATION_COOLDOWN = 600; // 600ms cooldown
    /**
     * Set once navigateHome gets past its guards and cleared only in onDestroy. A second home
     * navigation from the same instance is therefore refused even after the cooldown has passed.
     */
    private boolean isNavigating = false;
    /**
     * Set in onDestroy. Async movie callbacks, aggregation updates and showLoadingDialog check it
     * before they touch views or caches.
     */
    private boolean isDestroyed = false;
    /**
     * Holds only the newest throttled target. It is cleared when the delayed replay fires, when a
     * click on a different category is accepted, or in onDestroy; a stale delayed replay finds a
     * different value and does nothing.
     */
    private String pendingCategoryId = null; // For throttled category selection
    
    // Loading dialog
    private AlertDialog loadingDialog;
    private long loadingDialogShowTime = 0;
    /**
     * Example: a dialog that has been visible for 400 ms makes dismissLoadingDialog wait a further
     * 1100 ms; one visible for 2000 ms is dismissed at once.
     */
    private static final long MIN_LOADING_DISPLAY_MS = 1500; // Minimum 1.5 seconds

    private static final String PREF_NAME = "tvix_data";
    private static final String KEY_LAST_VOD_CATEGORY = "vod_last_category";
    /**
     * The saved grid position is keyed by this prefix plus the category id, so each category,
     * including "all", "recent" and "favorites", keeps its own scroll position in the same
     * preferences file.
     */
    private static final String KEY_VOD_SCROLL_PREFIX = "vod_scroll_";
    /**
     * Optional intent extra that handleMoviesLoaded matches, case-insensitively, against category
     * ids to choose the first category shown; without it, "all" is opened.
     */
    private static final String EXTRA_START_CATEGORY = "start_category";

	    // Category click throttle: reduce default on mobile devices to feel snappier
	    private static final long CATEGORY_THROTTLE_TV = 120; // ms (TV)
	    /**
	     * Example on TV: a second click 50 ms after an accepted one falls inside the 120 ms window
	     * and is replayed 220 ms later if it is still the pending target; on mobile the replay
	     * comes after 180 ms.
	     */
	    private static final long CATEGORY_THROTTLE_MOBILE = 80;  // ms (Mobile)

    /**
     * The guards run in a fixed order: the in-progress and destroyed flags first, then the 600 ms
     * cooldown. lastNavigationTime is updated only once both pass, so a blocked attempt does not
     * extend the cooldown.
     */
    private void navigateHome() {
        if (isNavigating || isDestroyed) {
            Log.w(TAG, "Navigation blocked - already navigating or destroyed");
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // Example: a press at t=1000 followed by one at t=1400 gives 400 < 600, so the second is
        // dropped and only logged.
        if (currentTime - lastNavigationTime < NAVIGATION_COOLDOWN) {
            Log.w(TAG, "Navigation cooldown - too fast navigation attempt");
            return;
        }
        
        lastNavigationTime = currentTime;
        isNavigating = true;
        
        try {
            // Starting an activity from one that is already finishing or destroyed is skipped; in
            // that case isNavigating stays true, so later presses are refused as well.
            if (!isFinishing() && !isDestroyed()) {
                Intent i = new Intent(this, SimpleMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing SimpleMainActivity in the task to
                // the front and removes the activities above it instead of stacking a new copy.
                // finish() then takes this screen off the stack.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            } else {
                Log.w(TAG, "Activity finishing/destroyed - aborting navigation");
            }
        } catch (Exception e) {
            // If startActivity or anything before it throws, the screen still closes, so the user
            // is not left on a half-navigated page.
            Log.e(TAG, "Error navigating home", e);
            // Force finish on error to prevent crashes
            finish();
        }
    }

    /**
     * Empty or null ids are ignored. StrictMode disk reads are allowed only for the
     * getSharedPreferences call, because the file may have to be loaded from disk on this thread,
     * and the caller's policy is restored in finally. apply() writes in the background, and any
     * exception is swallowed.
     */
    private void saveLastVodCategory(String categoryId) {
        try {
            if (TextUtils.isEmpty(categoryId)) return;
            android.os.StrictMode.ThreadPolicy old = android.os.StrictMode.allowThreadDiskReads();
            try {
                android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                p.edit().putString(KEY_LAST_VOD_CATEGORY, categoryId).apply();
            } finally {
                android.os.StrictMode.setThreadPolicy(old);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the stored id, or null when none was saved or reading the preferences fails. It uses
     * the same StrictMode allowance as the save path.
     */
    private String getLastVodCategory() {
        try {
            android.os.StrictMode.ThreadPolicy old = android.os.StrictMode.allowThreadDiskReads();
            try {
                android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                return p.getString(KEY_LAST_VOD_CATEGORY, null);
            } finally {
                android.os.StrictMode.setThreadPolicy(old);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to true when DeviceManager throws, so a detection failure picks the TV defaults:
     * the longer click throttle, 40-item pages and the larger count prefetch.
     */
    private boolean isTvDevice() {
        try {
            return DeviceManager.isTvDevice(this);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only a GridLayoutManager has its position read. findFirstVisibleItemPosition returns -1 on
     * an empty grid, and Math.max turns that into 0, which restoreGridScrollForCategory treats as
     * "no scroll needed".
     */
    private void saveGridScrollForCategory(String categoryId) {
        if (TextUtils.isEmpty(categoryId) || movieGridRecyclerView == null) return;
        RecyclerView.LayoutManager lm = movieGridRecyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            int first = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
            android.os.StrictMode.ThreadPolicy old = android.os.StrictMode.allowThreadDiskReads();
            try {
                android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                p.edit().putInt(KEY_VOD_SCROLL_PREFIX + categoryId, Math.max(0, first)).apply();
            } finally {
                android.os.StrictMode.setThreadPolicy(old);
            }
        }
    }

    /**
     * Both a stored 0 and a missing key leave the grid where it is. A positive position is posted
     * to the view's queue, so the scroll runs after the adapter update that precedes each call has
     * been handed to the RecyclerView.
     */
    private void restoreGridScrollForCategory(String categoryId) {
        if (TextUtils.isEmpty(categoryId) || movieGridRecyclerView == null) return;
        try {
            int pos;
            android.os.StrictMode.ThreadPolicy old = android.os.StrictMode.allowThreadDiskReads();
            try {
                android.content.SharedPreferences p = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                pos = p.getInt(KEY_VOD_SCROLL_PREFIX + categoryId, 0);
            } finally {
                android.os.StrictMode.setThreadPolicy(old);
            }
            if (pos > 0) {
                movieGridRecyclerView.post(() -> movieGridRecyclerView.scrollToPosition(pos));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Real categories after the hidden-category filter, in received order.
     * applyMoviesToCategoryCache and the count code edit these same objects, onDestroy clears the
     * list, and loadMovieData's first-delivery check treats a non-empty list as "menu already
     * built".
     */
    private final List<MovieCategory> allCategories = new ArrayList<>();
    /**
     * Guards loadMoreItems against re-entry. Because loadNextPage runs synchronously here, the
     * flag is true only for the duration of that call.
     */
    private boolean isPageLoading = false; // pagination loading state

    private SettingsManager settingsManager;
    private ThrottleManager.DebounceManager searchDebounce;
    /**
     * True means adult categories and movies open without a PIN. initializeManagers starts it as
     * the inverse of the parental-control setting, onResume clears it, and each successful PIN
     * entry sets it.
     */
    private boolean adultUnlocked = false;
    private boolean parentControlEnabled = false;
    // Raised by every filter run and category load; a global search applies its results only while it is still the latest.
    private final java.util.concurrent.atomic.AtomicInteger searchGeneration = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * The order matters: views must exist before setupRecyclerViews dereferences them, and
     * loadMovieData needs the movieManager built in initializeManagers. Any exception in this
     * chain is logged and the activity finishes instead of showing a half-built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (BuildConfig.DEBUG) Log.d(TAG, "=== MovieActivity onCreate STARTED ===");
        try {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_modern);
            // Provide context to repository
            MovieRepository.setContext(this);
            if (BuildConfig.DEBUG) Log.d(TAG, "Layout set, initializing views...");

        initializeViews();
            setupRecyclerViews();
        initializeManagers();

            loadMovieData();
            if (BuildConfig.DEBUG) Log.d(TAG, "=== MovieActivity onCreate COMPLETED ===");
        } catch (Exception e) {
            Log.e(TAG, "CRASH in onCreate: " + e.getMessage(), e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        // When parental control is off, the false value left here does not lead to a prompt,
        // because promptAdultPin first calls isAdultLockActive, which sets adultUnlocked back to
        // true and runs the action without a dialog.
        super.onResume();
        // Reset adult unlock state on resume to prevent reloading without PIN
        // User must re-enter PIN when returning to the activity
        adultUnlocked = false;
        Log.d(TAG, "[ADULT] Unlock state reset on activity resume");
        // Always re-check parent control state when user returns to the screen.
        refreshParentControlState();
    }
    
    /**
     * findViewById can return null for any of these. Later code checks most of them, except the
     * two main RecyclerViews. The overlay's list and info text are searched only inside the
     * overlay, so they stay null when the overlay is absent.
     */
    private void initializeViews() {
        if (BuildConfig.DEBUG) Log.d(TAG, "initializeViews starting...");
        categoryRecyclerView = findViewById(R.id.tvixMovieCategoryRecyclerView);
        movieGridRecyclerView = findViewById(R.id.tvixMovieGridRecyclerView);
        leftSidePanel = findViewById(R.id.leftSidePanel);
        movieSearchInput = findViewById(R.id.movieSearchInput);
        movieBackButton = findViewById(R.id.tvixMovieBackButton);
        movieSearchIcon = findViewById(R.id.tvixMovieSearchIcon);
        // Search overlay view references
        movieSearchOverlay = findViewById(R.id.movieSearchOverlay);
        if (movieSearchOverlay != null) {
            movieSearchResultList = movieSearchOverlay.findViewById(R.id.movieSearchResultList);
            movieSearchInfo = movieSearchOverlay.findViewById(R.id.movieSearchInfo);
        }
        if (BuildConfig.DEBUG) Log.d(TAG, "Views initialized: categoryRV=" + (categoryRecyclerView != null) +
              ", movieRV=" + (movieGridRecyclerView != null) +
              ", leftSidePanel=" + (leftSidePanel != null));
    }
    
    /**
     * categoryRecyclerView and movieGridRecyclerView are used without null checks, so a layout
     * lacking either throws into onCreate's catch, which finishes the activity. Listeners
     * installed here read fields such as movieManager and allCategories only when they fire, after
     * initializeManagers has run.
     */
    private void setupRecyclerViews() {
        if (BuildConfig.DEBUG) Log.d(TAG, "Setting up RecyclerViews...");
        
        // Category RecyclerView
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        
        // Category RecyclerView için de optimizasyon
        RecyclerViewOptimizer.applyLinearOptimization(categoryRecyclerView, 
            RecyclerViewOptimizer.isTvDevice(this));
        
        // Grid için dinamik span count hesaplama
        int columns = calculateGridSpanCount(); // Device-based dynamic calculation
        if (BuildConfig.DEBUG) Log.d(TAG, "Grid span count: " + columns);
        
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        // Every position takes exactly one column, so each movie fills one cell, and a row holds
        // as many movies as there are columns.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        // Optimize prefetch behavior: set small initial prefetch for smoother scroll
        try { gridLayoutManager.setInitialPrefetchItemCount(columns * 4); } catch (Exception ignored) {}
        movieGridRecyclerView.setLayoutManager(gridLayoutManager);

        // Grid için grid optimizasyonu
        RecyclerViewOptimizer.applyGridOptimization(movieGridRecyclerView, columns,
                RecyclerViewOptimizer.isTvDevice(this));

        // Ensure only one decoration is present to avoid stacked/uneven spacing
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.series_grid_item_spacing);
        // Removing every existing decoration before adding one keeps spacing from being applied
        // twice when the grid is set up again. onConfigurationChanged uses the same pattern.
        try {
            while (movieGridRecyclerView.getItemDecorationCount() > 0) {
                movieGridRecyclerView.removeItemDecorationAt(0);
            }
        } catch (Exception ignored) {}
        
        // Grid için eşit mesafe: item decoration + RecyclerView edge padding (spacing)
        movieGridRecyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, spacingPx, false));
        // Padding equal to the item spacing gives the outer edges the same gap as the space
        // between cells. Turning clipToPadding off lets items scroll into the padded area instead
        // of being cut at it.
        movieGridRecyclerView.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        movieGridRecyclerView.setClipToPadding(false);

        // Read once, so the click throttle keeps the device type detected at setup for the
        // lifetime of the listener.
        final boolean isTv = isTvDevice();

        // Category Adapter
        categoryClickListener = (categoryItem, position) -> {
            // Throttle fast clicks (longer window on TV); remember the latest target as pending
            final long TH = (isTv ? CATEGORY_THROTTLE_TV : CATEGORY_THROTTLE_MOBILE);
            final String targetId = (categoryItem != null) ? categoryItem.id : null;

            long now = System.currentTimeMillis();
            // Example on mobile: if the last accepted click was at t=1000 and this one is at
            // t=1050, then 50 < 80 and the click is throttled instead of handled.
            if (now - lastCategoryChangeTime < TH) {
                // A throttled click on the category that was just accepted is simply dropped. Only
                // a different target is remembered and scheduled for replay.
                if (targetId != null && !targetId.equals(lastAcceptedCategoryId)) {
                    pendingCategoryId = targetId;
                    Log.d(TAG, "Category change throttled, pending: " + targetId);
                    // Replayed once after TH + 100 ms through this same handler (so the PIN check
                    // and its own row apply), unless a later click replaced or cleared it.
                    categoryRecyclerView.postDelayed(() -> {
                        // The replay runs only if no later click replaced or cleared the pending
                        // id. Clearing it first means that when the handler is re-entered it is
                        // not treated as pending again.
                        if (targetId.equals(pendingCategoryId)) {
                            pendingCategoryId = null;
                            categoryClickListener.onMovieCategoryClick(categoryItem, position);
                        }
                    }, TH + 100);
                }
                return;
            }
            
            // Cancel pending if user clicks different category
            if (pendingCategoryId != null && !pendingCategoryId.equals(targetId)) {
                Log.d(TAG, "Cancelling pending category: " + pendingCategoryId);
                pendingCategoryId = null;
            }
            
            // These timestamps and ids are recorded before the adult check, so a click that opens
            // the PIN dialog still starts a new throttle window.
            lastCategoryChangeTime = now;
            lastAcceptedCategoryId = targetId;
            lastAcceptedAtMs = now;
            
            if (BuildConfig.DEBUG) Log.d(TAG, "Category selected: " + categoryItem.name + " (" + categoryItem.id + ") at position: " + position);
            
            // Check if this is an adult category and needs PIN verification
            boolean isAdultCategory = isAdultCategoryName(categoryItem.name);
            // Adult categories stop here until the PIN succeeds. The success callback does the
            // same selection, save and load work as the normal path below, but it does not touch
            // isInMovieGrid or the menu.
            if (isAdultCategory && !adultUnlocked) {
                Log.d(TAG, "[ADULT] Adult category clicked - prompting PIN: " + categoryItem.name);
                promptAdultPin(() -> {
                    // After PIN verified, proceed with category load
                    adultUnlocked = true;
                    Log.d(TAG, "[ADULT] PIN verified, loading adult category");
                    
                    categoryAdapter.setSelectedPosition(position);
                    saveLastVodCategory(categoryItem.id);
                    selectedVodCategoryId = categoryItem.id;
                    // MovieManager is told the newest requested id. What it does with this is
                    // defined in MovieManager; failures are ignored.
                    try { if (movieManager != null) movieManager.setLatestRequestedCategory(categoryItem.id); } catch (Exception ignored) {}
                    
                    // Clear search when switching categories
                    try {
                        if (movieSearchInput != null) {
                            movieSearchInput.setText("");
                            movieSearchInput.clearFocus();
                        }
                    } catch (Exception ignored) {}
                    
                    loadCategoryMoviesById(categoryItem.id);
                });
                return;
            }
            
            // Non-adult category or already unlocked
            categoryAdapter.setSelectedPosition(position);
            saveLastVodCategory(categoryItem.id);
            // selectedVodCategoryId is updated before loadCategoryMoviesById, so any reply still
            // in flight for an earlier category fails that method's staleness check and is
            // discarded.
            selectedVodCategoryId = categoryItem.id;
            try { if (movieManager != null) movieManager.setLatestRequestedCategory(categoryItem.id); } catch (Exception ignored) {}

            isInMovieGrid = false; // menu still visible, user hasn't entered grid yet
            if (!isMenuVisible) {
                showMenu();
            }

            // Clear search when switching categories
            try {
                if (movieSearchInput != null) {
                    // Clearing the field fires the debounced TextWatcher, which later runs
                    // applySearchFilter with an empty query and shows the full list of
                    // currentCategory.
                    movieSearchInput.setText("");
                    movieSearchInput.clearFocus();
                }
            } catch (Exception ignored) {}

            // Every accepted selection, whether an instant cache hit or a network load, goes
            // through loadCategoryMoviesById.
            loadCategoryMoviesById(categoryItem.id);
        };
        categoryAdapter = new TvixModernMovieCategoryAdapter(categoryClickListener);
        
        // Movie Grid Adapter
        movieGridAdapter = new MovieGridAdapter();
        
        // Enable pagination for better scalability and performance
        // Larger page size on TV devices to reduce page loads while scrolling
        int pageSize = isTvDevice() ? 40 : 24;
        try { movieGridAdapter.enablePagination(true, pageSize); } catch (Exception ignored) {}
        
        // Keep the adapter's span count in sync with the grid
        movieGridAdapter.setSpanCount(columns);
        
        // Grid TV key navigation listener
        movieGridAdapter.setOnKeyNavigationListener(new MovieGridAdapter.OnKeyNavigationListener() {
            @Override
            public void onLeftAtEdge(int position) {
                // LEFT pressed at left edge - show menu
                if (BuildConfig.DEBUG) Log.d(TAG, "LEFT at edge, pos=" + position + " menu=" + isMenuVisible);
                if (!isMenuVisible) {
                    showMenu();
                }
                // If menu already visible, stay in grid (don't move focus)
            }
            
            @Override
            public void onRightPress(int position) {
                // RIGHT pressed in grid - hide menu if visible
                if (BuildConfig.DEBUG) Log.d(TAG, "RIGHT pressed, pos=" + position + " menu=" + isMenuVisible + " inGrid=" + isInMovieGrid);
                
                // The first RIGHT press after a category selection moves into the grid and hides
                // the menu. Later RIGHT presses hide it only if something has shown it again.
                if (!isInMovieGrid) {
                    // First RIGHT press: move from menu to grid
                    hideMenu();
                    isInMovieGrid = true;
                } else if (isMenuVisible) {
                    // Menu still visible (fast scroll case): hide it
                    hideMenu();
                }
            }
            
            @Override
            public void onItemFocused(int position, boolean isFirstColumn) {
                // Focus landing on a first-column item counts as being in the grid even without a
                // RIGHT press, for example after a vertical move from the menu.
                if (isFirstColumn) {
                    // First column item focused - menu should be hidden
                    if (isMenuVisible) {
                        hideMenu();
                    }
                    isInMovieGrid = true;
                }
            }
        });
        
        movieGridAdapter.setOnMovieClickListener(new MovieGridAdapter.OnMovieClickListener() {
            @Override
            public void onMovieClick(Movie movie, int position) {
                if (BuildConfig.DEBUG) Log.d(TAG, "Movie clicked: " + movie.title);
                
                // Adult content requires PIN unless already unlocked
                if (movie != null && isAdultMovie(movie) && !adultUnlocked) {
                    Log.d(TAG, "[ADULT] Movie detected - prompting PIN: " + movie.title);
                    promptAdultPin(() -> {
                        adultUnlocked = true;
                        Log.d(TAG, "[ADULT] PIN verified, opening preview");
                        openPreview(movie);
                    });
                    return;
                } else if (movie != null && isAdultMovie(movie)) {
                    Log.d(TAG, "[ADULT] Movie already unlocked: " + movie.title);
                }
                openPreview(movie);
            }
            
            @Override
            public void onMovieLongClick(Movie movie, int position) {
                if (BuildConfig.DEBUG) Log.d(TAG, "Movie long clicked: " + movie.title);
            }
        });
        
        categoryRecyclerView.setAdapter(categoryAdapter);
        movieGridRecyclerView.setAdapter(movieGridAdapter);
        
        // Attach pagination scroll listener
        movieGridRecyclerView.addOnScrollListener(new PaginationScrollListener(movieGridRecyclerView.getLayoutManager()) {
            @Override
            protected void loadMoreItems() {
                // Guard against duplicate triggers
                if (isPageLoading) return;
                if (movieGridAdapter != null && movieGridAdapter.isPaginationEnabled() && movieGridAdapter.hasMorePages()) {
                    isPageLoading = true;
                    try {
                        int before = movieGridAdapter.getItemCount();
                        movieGridAdapter.loadNextPage();
                        int after = movieGridAdapter.getItemCount();
                        Log.d(TAG, "Loaded next page: " + (after - before) + " items (total: " + after + ")");
                    } catch (Exception e) {
                        Log.w(TAG, "Pagination load failed: " + e.getMessage());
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
                return movieGridAdapter != null && movieGridAdapter.isPaginationEnabled() && movieGridAdapter.hasMorePages();
            }
        });
        if (BuildConfig.DEBUG) Log.d(TAG, "RecyclerViews setup completed");

        // Search wiring with debounce
        if (movieSearchInput != null) {
            // Each text change is handed to the 300 ms debouncer under the key "search". The
            // resulting filter run is moved to the UI thread, because applySearchFilter updates
            // the adapter.
            searchDebounce = new ThrottleManager.DebounceManager(300);
            movieSearchInput.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    final String query = s != null ? s.toString() : "";
                    searchDebounce.debounce("search", () -> runOnUiThread(() -> applySearchFilter(query)));
                }
            });
        }

        // Attach infinite scroll listener to ALL category (pagination / aggregation)
        allAggScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!allAggActive) return;
                // If user scrolls down at all, disable automatic jump-to-top/auto-scroll behaviors
                if (dy > 0) allAggAutoScroll = false;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int total = movieGridAdapter.getItemCount();
                int last = lm.findLastVisibleItemPosition();
                if (total == 0) return;
                // If near bottom, set next batch scheduling
                if (last >= total - Math.max(8, lm.getSpanCount())) {
                    scheduleNextAllBatch();
                }
            }
        };
        // This is a second scroll listener next to the pagination one; both receive every scroll
        // event.
        movieGridRecyclerView.addOnScrollListener(allAggScrollListener);
        
        // Back button listener
        if (movieBackButton != null) {
            // The back button follows the same debounced path as the system back key when the menu
            // is open.
            movieBackButton.setOnClickListener(v -> navigateHome());
            movieBackButton.setFocusable(true);
            movieBackButton.setFocusableInTouchMode(true);
        }
        if (movieSearchIcon != null) {
            movieSearchIcon.setOnClickListener(v -> showMovieSearchOverlay());
            movieSearchIcon.setFocusable(true);
            movieSearchIcon.setFocusableInTouchMode(true);
        }
        
        // Search result list setup - Use GridLayoutManager for 4 columns
        if (movieSearchResultList != null) {
            // Search results always use four columns, independent of the span count calculated for
            // the main grid.
            GridLayoutManager searchLayoutManager = new GridLayoutManager(this, 4);
            movieSearchResultList.setLayoutManager(searchLayoutManager);
            movieSearchAdapter = new MovieGridAdapter(this);
            movieSearchAdapter.setOnMovieClickListener(new MovieGridAdapter.OnMovieClickListener() {
                @Override
                public void onMovieClick(Movie movie, int position) {
                    // The overlay is hidden, which also clears its input, before the adult check,
                    // so the PIN dialog and the preview open over the main screen.
                    hideMovieSearchOverlay();
                    if (movie != null && isAdultMovie(movie) && !adultUnlocked) {
                        Log.d(TAG, "[ADULT] Search result detected - prompting PIN: " + movie.title);
                        promptAdultPin(() -> {
                            adultUnlocked = true;
                            openPreview(movie);
                        });
                        return;
                    }
                    openPreview(movie);
                }

                @Override
                public void onMovieLongClick(Movie movie, int position) {
                }
            });
            movieSearchResultList.setAdapter(movieSearchAdapter);
        }
    }

    /**
     * Every movie gathered for "all" during the current aggregation, de-duplicated through
     * allAggSeenIds. It is reset at each start, sorted newest-first in loadNextAllBatch, and
     * copied into the grid list.
     */
    private final List<Movie> allAggList = new ArrayList<>();
    private final java.util.List<Movie> allAggDisplayList = new java.util.ArrayList<>();
    /**
     * Movie ids already added to allAggList. Set.add returns false for a repeat, which is how both
     * aggregation paths skip duplicates.
     */
    private final java.util.Set<String> allAggSeenIds = new java.util.HashSet<>();
    private RecyclerView.OnScrollListener allAggScrollListener;
    /**
     * Ids of real categories to load for "all", built in startAllAggregation from ids that are
     * digits only. allAggNextIndex marks the first id not yet requested.
     */
    private final java.util.List<String> allAggCategoryQueue = new java.util.ArrayList<>();
    private int allAggNextIndex = 0;
    /**
     * loadNextAllBatch stops requesting more categories once allAggList holds 12000 movies; a
     * batch that is already running can still push it past this number.
     */
    private static final int ALL_AGG_MAX_ITEMS = 12000; // safety cap
    /**
     * The most movies the "all" view takes from a list in handleMoviesLoaded and
     * buildAllDisplayList; the category count still reports the full total there.
     */
    private static final int ALL_AGG_DISPLAY_LIMIT = 100; // cap shown grid
    /**
     * Set by startAllAggregation and cleared by stopAllAggregation or any downward scroll. While
     * set, each loadNextAllBatch that adds movies scrolls the grid back to the first item.
     */
    private boolean allAggAutoScroll = false; // Only true when aggregation just started now
    private boolean allAggActive = false;
    /**
     * Incremented when a category request starts and decremented in its callbacks.
     * scheduleNextAllBatch sends nothing more while it is at or above ALL_AGG_MAX_INFLIGHT.
     */
    private int allAggInFlight = 0; // concurrent loadMoviesForCategory requests in progress
    private static final int ALL_AGG_MAX_INFLIGHT = 2;
    /**
     * Starts true because the layout shows the side panel first. hideMenu clears it before its
     * animation ends, and showMenu sets it before its animation starts.
     */
    private boolean isMenuVisible = true;
    private boolean isInMovieGrid = false; // Track if focus is in grid
    /**
     * Category names and ids the user has hidden, stored after normalizeCategoryKey (trimmed,
     * upper case) so the match ignores case and surrounding spaces.
     */
    private Set<String> hiddenVodCategories = new HashSet<>();
    /**
     * Id of the last click the throttle accepted. A throttled click on this same id is dropped
     * instead of being queued for replay.
     */
    private String lastAcceptedCategoryId = null;
    private long lastAcceptedAtMs = 0L;
    private String selectedVodCategoryId = null;
    private TvixModernMovieCategoryAdapter.OnMovieCategoryClickListener categoryClickListener;

    /**
     * Builds the API service and managers the movie loads depend on. It must run before
     * loadMovieData, which hands movieManager to the progressive loader. adultUnlocked begins as
     * the opposite of the parental-control setting.
     */
    private void initializeManagers() {
        TvixApiService apiService = new TvixApiService(this);
        DeviceManager deviceManager = new DeviceManager(this);
        movieManager = new MovieManager(this, apiService, deviceManager);
        settingsManager = new SettingsManager(this);
        parentControlEnabled = settingsManager.isParentControlEnabled();
        adultUnlocked = !parentControlEnabled;
    }

    /**
     * The list, grid and search field are hidden until the first category delivery or an error, so
     * the user never sees an empty menu while loading.
     */
    private void loadMovieData() {
        Log.d(TAG, "Loading movie categories from new repository...");
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setVisibility(View.GONE);
        }
        if (movieGridRecyclerView != null) {
            movieGridRecyclerView.setVisibility(View.GONE);
        }
        if (movieSearchInput != null) {
            movieSearchInput.setVisibility(View.GONE);
        }
        
        // Through the progressive loader, as the series screen loads through its own: it may deliver
        // twice (its cache, then the server), and only the first list builds the menu.
        new ProgressiveMovieLoader(this, movieManager).loadMovieCategories(new MovieManager.MovieCategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<MovieCategory> categories) {
                Log.d(TAG, "Categories loaded: " + (categories != null ? categories.size() : 0));
                // Only the first delivery that leaves allCategories non-empty builds the menu. A
                // null or empty first delivery, or one whose categories were all hidden, leaves
                // the list empty, so a later server delivery can still build it.
                if (!allCategories.isEmpty()) return;
                if (categoryRecyclerView != null) {
                    categoryRecyclerView.setVisibility(View.VISIBLE);
                }
                if (movieGridRecyclerView != null) {
                    movieGridRecyclerView.setVisibility(View.VISIBLE);
                }
                if (movieSearchInput != null) {
                    movieSearchInput.setVisibility(View.VISIBLE);
                }
                if (categories != null && !categories.isEmpty()) {
                    handleMoviesLoaded(categories);
                } else {
                    Log.w(TAG, "Initial category load from DB was empty.");
                }
            }
            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Failed to load categories: " + errorMessage);
                if (categoryRecyclerView != null) {
                    categoryRecyclerView.setVisibility(View.VISIBLE);
                }
                if (movieGridRecyclerView != null) {
                    movieGridRecyclerView.setVisibility(View.VISIBLE);
                }
                if (movieSearchInput != null) {
                    movieSearchInput.setVisibility(View.VISIBLE);
                }
                // The load error text is placed directly after the localized prefix and shown as a
                // long toast.
                showError(getString(R.string.error_movie_load) + errorMessage);
            }
        });
    }
    
    /**
     * Builds the whole menu from a category list. It filters hidden categories, fills counts from
     * the cached playlist, prepends the virtual ALL, recent and favorites entries, applies the
     * user's saved order, saves the category names, then picks and loads the start category,
     * behind the PIN if it is adult.
     */
    private void handleMoviesLoaded(List<MovieCategory> categories) {
        if (categories == null || categories.isEmpty()) {
            showError(getString(R.string.error_movie_categories_not_found));
            return;
        }
        
        // Copy categories in the order received, then apply hidden filter
        allCategories.clear();
        allCategories.addAll(categories);
        applyHiddenVodFilter();
        
        // M3U-ONLY: Enrich category counts from already-loaded M3U cache (no request)
        enrichCategoryCountsFromPlaylist(allCategories);
        
        Log.d(TAG, "FINAL category order in MovieActivity:");
        for (int i = 0; i < allCategories.size(); i++) {
            MovieCategory cat = allCategories.get(i);
            Log.d(TAG, "  #" + i + ": " + cat.categoryName + " (" + cat.movies.size() + " movies)");
        }

        // Update repository snapshot for consistent availability
        MovieRepository.setLatestCategories(allCategories);

        // Prepare display categories (add virtual ALL) then bind to adapter (order from repository/manager)
        java.util.List<MovieCategory> displayCategories;
            try {
            java.util.List<MovieCategory> withVirtuals = new java.util.ArrayList<>();
            
            // Add ALL category - populated from repository, or in background if empty
            MovieCategory allCat = new MovieCategory("all", getString(R.string.label_all), "virtual");
            
            // Get movies from repository
            List<Movie> allMovies = MovieRepository.getAllMovies();
            if (allMovies == null) {
                allMovies = new ArrayList<>();
            }
            
            // INSTANT DISPLAY: Show last 100 newest movies immediately (even if cache is empty)
            sortMoviesByNewest(allMovies);
            int limit = Math.min(ALL_AGG_DISPLAY_LIMIT, allMovies.size());
            if (limit > 0) {
                allCat.movies = new ArrayList<>(allMovies.subList(0, limit));
            } else {
                allCat.movies = new ArrayList<>(); // Empty but valid
            }
            allCat.movieCount = allMovies.size(); // Show total count
            
            virtualAllCategory = allCat;
            withVirtuals.add(allCat);
            
            Log.d(TAG, "ALL category created: " + allCat.movies.size() + " movies displayed, " + allCat.movieCount + " total");
            
            // If cache is empty, load from database in background
            if (allCat.movies.isEmpty()) {
                Log.d(TAG, "ALL category empty, loading from database in background...");
                MovieRepository.loadAllMoviesAsync(new MovieRepository.MovieLoadCallback() {
                    @Override
                    public void onMoviesLoaded(List<Movie> movies) {
                        runOnUiThread(() -> {
                            if (movies != null && !movies.isEmpty()) {
                                sortMoviesByNewest(movies);
                                int lim = Math.min(ALL_AGG_DISPLAY_LIMIT, movies.size());
                                allCat.movies = new ArrayList<>(movies.subList(0, lim));
                                allCat.movieCount = movies.size();
                                Log.d(TAG, "ALL category updated from database: " + allCat.movies.size() + " displayed, " + movies.size() + " total");
                                if (categoryAdapter != null) {
                                    categoryAdapter.updateCategoryCount("all", allCat.movieCount);
                                }
                                // The search filter is applied again so a typed query stays in
                                // effect over the newly arrived ALL list.
                                if (movieGridAdapter != null && currentCategory != null && "all".equalsIgnoreCase(currentCategory.categoryId)) {
                                    currentCategory = allCat;
                                    applySearchFilter(movieSearchInput != null ? movieSearchInput.getText().toString() : "");
                                    updateCategoryTitle(allCat);
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Failed to load movies from database", e);
                    }
                });
            }
            
            // Recent (expose at position 1) within this activity as well
            try {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
                com.obnolia.managers.MovieRecentsManager recents;
                try {
                    recents = new com.obnolia.managers.MovieRecentsManager(this);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                java.util.List<String> ids = recents.getRecentIds();
                java.util.List<Movie> recList = new java.util.ArrayList<>();
                // Recent ids are read from last to first, so the last id in the stored list
                // becomes the first entry. Ids that the repository cannot resolve are left out of
                // the list and the count.
                for (int i = ids.size() - 1; i >= 0; i--) {
                    String id = ids.get(i);
                    Movie m = MovieRepository.findById(id);
                    if (m != null) recList.add(m);
                }
                com.obnolia.models.MovieCategory recentCat = new com.obnolia.models.MovieCategory("recent", getString(R.string.label_last_watched), "virtual");
                recentCat.movies = recList;
                recentCat.movieCount = recList.size();
                withVirtuals.add(recentCat);
            } catch (Exception ignored) {}
            
            // Favorites
            try {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
                MovieFavoritesManager favs;
                try {
                    favs = new MovieFavoritesManager(this);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                java.util.List<String> fids = favs.getFavoriteIds();
                java.util.List<Movie> favList = new java.util.ArrayList<>();
                // Favorites keep their stored order here; ids that cannot be resolved are left
                // out.
                for (String id : fids) {
                    Movie m = MovieRepository.findById(id);
                    if (m != null) favList.add(m);
                }
                com.obnolia.models.MovieCategory favCat = new com.obnolia.models.MovieCategory("favorites", getString(R.string.favorites), "virtual");
                favCat.movies = favList;
                favCat.movieCount = favList.size();
                withVirtuals.add(favCat);
            } catch (Exception ignored) {}
            
            // Normal categories: honor user's saved order if exists
            try {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
                com.obnolia.managers.SettingsManager sm;
                try {
                    sm = new com.obnolia.managers.SettingsManager(this);
                } finally { StrictMode.setThreadPolicy(old); }
                // Saved names are matched by categoryName. Example: saved order [Action, Drama]
                // with categories Drama, Comedy, Action gives Action, Drama, Comedy. Categories
                // with the same name collapse to the last one, because the map keeps one entry per
                // name.
                java.util.List<String> userOrder = sm.getVodCategoryOrder();
                if (userOrder != null && !userOrder.isEmpty()) {
                    java.util.Map<String, MovieCategory> map = new java.util.LinkedHashMap<>();
                    for (MovieCategory c : allCategories) if (c != null) map.put(c.categoryName, c);
                    for (String name : userOrder) {
                        MovieCategory c = map.remove(name);
                        if (c != null) withVirtuals.add(c);
                    }
                    // append remaining not in saved order
                    withVirtuals.addAll(map.values());
                } else {
                    withVirtuals.addAll(allCategories);
                }
            } catch (Exception e) {
                // If anything fails, just append original order
                withVirtuals.addAll(allCategories);
            }
            displayCategories = withVirtuals;
            
            // Adapter'a item listesini ver
            java.util.List<com.obnolia.adapters.TvixModernMovieCategoryAdapter.MovieCategoryItem> items = new java.util.ArrayList<>();
            for (MovieCategory c : displayCategories) {
                if (c == null) continue;
                int icon;
                if ("recent".equals(c.categoryId)) icon = R.drawable.ic_refresh;
                else if ("favorites".equals(c.categoryId)) icon = R.drawable.ic_favorite;
                else icon = R.drawable.ic_movies;
                items.add(new com.obnolia.adapters.TvixModernMovieCategoryAdapter.MovieCategoryItem(
                    c.categoryId != null ? c.categoryId : c.categoryName,
                    c.getDisplayName(),
                    Math.max(0, c.movieCount),
                    icon
                ));
            }
            categoryAdapter.setItems(items);
        } catch (Exception ignored) {
            // Fallback
            java.util.List<MovieCategory> fallback = allCategories;
            java.util.List<com.obnolia.adapters.TvixModernMovieCategoryAdapter.MovieCategoryItem> items = new java.util.ArrayList<>();
            for (MovieCategory c : fallback) {
                if (c == null) continue;
                items.add(new com.obnolia.adapters.TvixModernMovieCategoryAdapter.MovieCategoryItem(
                    c.categoryId != null ? c.categoryId : c.categoryName,
                    c.getDisplayName(),
                    Math.max(0, c.movieCount),
                    R.drawable.ic_movies
                ));
            }
            categoryAdapter.setItems(items);
            displayCategories = fallback;
        }

        // Update ALL summary and persist last categories
        updateAllCategorySummary();
        try {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
            com.obnolia.managers.SettingsManager sm;
            try {
                sm = new com.obnolia.managers.SettingsManager(this);
            } finally {
                StrictMode.setThreadPolicy(old);
            }
            // Names are saved in received order, after the hidden filter, without blank names and
            // without any saved user ordering.
            java.util.List<String> names = new java.util.ArrayList<>();
            for (MovieCategory c : allCategories) {
                if (c != null && c.categoryName != null && !c.categoryName.trim().isEmpty()) {
                    names.add(c.categoryName);
                }
            }
            sm.saveLastVodCategories(names);
        } catch (Exception ignored) {}

        // Select default category from launch intent if provided; otherwise "all"
        if (!displayCategories.isEmpty()) {
            // The intent extra overrides the default start id "all".
            String startId = "all";
            try {
                if (getIntent() != null) {
                    String extra = getIntent().getStringExtra(EXTRA_START_CATEGORY);
                    if (!TextUtils.isEmpty(extra)) startId = extra;
                }
            } catch (Exception ignored) {}

            // Try to find by id first (supports "all" id)
            int selectIndex = 0;
            String selectId = "all";
            String selectName = null;
            if (!TextUtils.isEmpty(startId)) {
                for (int i = 0; i < displayCategories.size(); i++) {
                    MovieCategory c = displayCategories.get(i);
                    String id = (c != null) ? (c.categoryId != null ? c.categoryId : c.categoryName) : null;
                    if (id != null && id.equalsIgnoreCase(startId)) {
                        selectIndex = i;
                        selectId = id;
                        selectName = c.categoryName;
                        break;
                    }
                }
            } else {
                selectId = displayCategories.get(0).categoryId;
                selectName = displayCategories.get(0).categoryName;
            }

            final int finalSelectIndex = selectIndex;
            final String finalSelectId = selectId;
            // Highlighting, saving and loading run together so the highlighted row, the stored
            // last category and the grid contents agree.
            Runnable applySelection = () -> {
                try {
                    categoryAdapter.setSelectedPosition(finalSelectIndex);
                    saveLastVodCategory(finalSelectId);
                    loadCategoryMoviesById(finalSelectId);
                } catch (Exception e) {
                    Log.e(TAG, "Default/restore selection failed", e);
                }
            };

            // selectName stays null when the start id matched nothing, and isAdultCategoryName
            // returns false for null, so that case never asks for a PIN.
            if (isAdultCategoryName(selectName) && !adultUnlocked) {
                Log.d(TAG, "[ADULT] Start category requires PIN: " + selectName);
                promptAdultPin(() -> {
                    adultUnlocked = true;
                    applySelection.run();
                });
            } else {
                applySelection.run();
            }
        }

        Log.d(TAG, "Total " + allCategories.size() + " categories loaded in original API order");
        Log.d(TAG, "Category counts loaded from M3U cache, NO PANEL REQUESTS");
    }

    /**
     * Refreshes the hidden set from settings first, so changes made since the last build are used.
     * An iterator removes entries safely while looping over the list.
     */
    private void applyHiddenVodFilter() {
        refreshHiddenVodCategories();
        if (hiddenVodCategories.isEmpty()) {
            return;
        }
        Iterator<MovieCategory> iterator = allCategories.iterator();
        while (iterator.hasNext()) {
            MovieCategory category = iterator.next();
            if (shouldHideMovieCategory(category)) {
                Log.d(TAG, "VOD category hidden via settings: " + (category != null ? category.categoryName : "null"));
                iterator.remove();
            }
        }
    }

    /**
     * Each entry is trimmed and upper-cased; empty entries become null and are skipped. A null set
     * from settings leaves the hidden set empty.
     */
    private void refreshHiddenVodCategories() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        hiddenVodCategories.clear();
        Set<String> latest = settingsManager != null ?
                settingsManager.getHiddenCategorySet("vod") : new HashSet<>();
        if (latest != null) {
            for (String entry : latest) {
                String normalized = normalizeCategoryKey(entry);
                if (normalized != null) {
                    hiddenVodCategories.add(normalized);
                }
            }
        }
    }

    /**
     * A category is hidden when either its normalized name or its normalized id is in the set.
     * Example: hidden "DRAMA" matches a category named " drama ".
     */
    private boolean shouldHideMovieCategory(MovieCategory category) {
        if (category == null || hiddenVodCategories.isEmpty()) {
            return false;
        }
        String normalizedName = normalizeCategoryKey(category.categoryName);
        if (normalizedName != null && hiddenVodCategories.contains(normalizedName)) {
            return true;
        }
        String normalizedId = normalizeCategoryKey(category.categoryId);
        return normalizedId != null && hiddenVodCategories.contains(normalizedId);
    }

    /**
     * Example: " Action " becomes "ACTION". Null or empty input returns null, which callers skip.
     */
    private String normalizeCategoryKey(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        return raw.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Asks for real categories whose count is still unknown, skipping virtual ids and categories
     * with a positive count, and stops after the device limit. Each result goes through
     * applyMoviesToCategoryCache, which fills the count, the menu number and the ALL summary.
     */
    private void prefetchCountsForAllRealCategories() {
        if (movieManager == null || allCategories == null || allCategories.isEmpty()) return;
        int PREFETCH_LIMIT = computePrefetchLimitForCounts();
        int scheduled = 0;
        for (com.obnolia.models.MovieCategory c : allCategories) {
            if (c == null) continue;
            final String id = c.categoryId;
            if (TextUtils.isEmpty(id)) continue;
            String lower = id.toLowerCase(Locale.ROOT);
            if ("all".equals(lower) || "recent".equals(lower) || "favorites".equals(lower)) continue; // skip virtual
            if (c.movieCount > 0) continue; // already known
            if (scheduled >= PREFETCH_LIMIT) break;
            // LOW PRIORITY prefetch to avoid blocking UI/active loads
            movieManager.loadMoviesForCategoryLowPriority(id, false, new com.obnolia.managers.MovieManager.MovieListCallback() {
                @Override public void onMoviesLoaded(java.util.List<Movie> movies) {
                    applyMoviesToCategoryCache(id, movies != null ? movies : new java.util.ArrayList<>());
                }
                @Override public void onError(String errorMessage) {
                    android.util.Log.w(TAG, "Prefetch count failed for category " + id + ": " + errorMessage);
                }
            });
            scheduled++;
        }
    }

    /**
     * Example: on TV up to 24 categories are requested, elsewhere 12; an exception during
     * detection also gives 12.
     */
    private int computePrefetchLimitForCounts() {
        try {
            boolean tv = isTvDevice();
            // Prefetch more categories on Android TV devices
            return tv ? 24 : 12;
        } catch (Exception e) {
            return 12;
        }
    }
    
    /**
     * Any non-adult selection revokes an earlier unlock. An adult selection asks for the PIN and
     * then calls this method again with the unlock set, so the second pass reaches the display
     * code. The live filter here compares lowercased titles only.
     */
    private void selectCategory(MovieCategory category) {
        if (category == null) {
            Log.w(TAG, "Category is null, ignoring selection");
            return;
        }
        
        try {
            // Check if this is an adult category and needs PIN verification
            boolean isAdultCategory = isAdultCategoryName(category.categoryName);
            if (!isAdultCategory && adultUnlocked) {
                // Reset unlock state when switching to non-adult category
                Log.d(TAG, "[ADULT] Switching to non-adult category - resetting unlock state");
                adultUnlocked = false;
            }
            if (isAdultCategory && !adultUnlocked) {
                Log.d(TAG, "[ADULT] Category detected - prompting PIN: " + category.categoryName);
                promptAdultPin(() -> {
                    // After PIN verified, proceed with category selection
                    adultUnlocked = true;
                    Log.d(TAG, "[ADULT] PIN verified, selecting category");
                    selectCategory(category);
                });
                return;
            } else if (isAdultCategory) {
                Log.d(TAG, "[ADULT] Category already unlocked: " + category.categoryName);
            }
            
            currentCategory = category;
            
            // Apply search live-filter if query exists; else show all
            final java.util.List<Movie> moviesInCategory = (category.movies != null) ? category.movies : new java.util.ArrayList<>();
            String query = (movieSearchInput != null) ? movieSearchInput.getText().toString() : "";
            if (query != null && !query.trim().isEmpty()) {
                java.util.List<Movie> filtered = new java.util.ArrayList<>();
                String q = query.trim().toLowerCase();
                for (Movie m : moviesInCategory) {
                    if (m != null && m.title != null && m.title.toLowerCase().contains(q)) {
                        filtered.add(m);
                    }
                }
                movieGridAdapter.updateMovies(filtered);
            } else {
                movieGridAdapter.updateMovies(moviesInCategory);
            }
            
            Log.d(TAG, "Selected category: " + category.categoryName + " with " + (category.movies != null ? category.movies.size() : 0) + " movies");
            updateCategoryTitle(category);
        } catch (Exception e) {
            Log.e(TAG, "Error selecting category: " + category.categoryName, e);
            movieGridAdapter.updateMovies(new ArrayList<>());
        }
    }

    /**
     * Checks substrings of the trimmed, lowercased name, lowercased with the device locale.
     * Example: "Drama" matches nothing and returns false; any name containing "adult" or starting
     * with "xx" returns true.
     */
    private boolean isAdultCategoryName(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(java.util.Locale.getDefault());
        return n.contains("adult") || 
               n.contains("xxx") || 
               n.contains("xx ") ||  // xx with space
               n.startsWith("xx") || // starts with xx
               n.contains("erotik") || 
               n.contains("18+") || 
               n.contains("+18") || 
               n.contains("18 ") ||   // 18 with space
               n.contains("porn") || 
               n.contains("yetişkin") || 
               n.contains("yetiş") || 
               n.contains("sex") || 
               n.contains("erotic");  // erotic keyword
    }

    /**
     * Checks run in order and stop at the first hit: the movie's source flag, its title, its own
     * category name, the name of the category currently shown, and finally its genre. Being listed
     * under an adult category flags every movie in it.
     */
    private boolean isAdultMovie(Movie movie) {
        if (movie == null) return false;

        if (movie.isAdult) {
            Log.d(TAG, "[ADULT] Flagged by source: " + movie.title);
            return true;
        }

        Locale locale = Locale.getDefault();
        String title = movie.title != null ? movie.title.trim().toLowerCase(locale) : "";
        if (containsAdultKeyword(title)) {
            Log.d(TAG, "[ADULT] Content detected in movie title: " + movie.title);
            return true;
        }

        if (!TextUtils.isEmpty(movie.categoryName) && isAdultCategoryName(movie.categoryName)) {
            Log.d(TAG, "[ADULT] Content detected via movie categoryName: " + movie.categoryName + " movie=" + movie.title);
            return true;
        }

        if (currentCategory != null && !TextUtils.isEmpty(currentCategory.categoryName) && isAdultCategoryName(currentCategory.categoryName)) {
            Log.d(TAG, "[ADULT] Content detected via current category: " + currentCategory.categoryName + " for movie: " + movie.title);
            return true;
        }

        if (!TextUtils.isEmpty(movie.genre)) {
            String genre = movie.genre.trim().toLowerCase(locale);
            if (containsAdultKeyword(genre)) {
                Log.d(TAG, "[ADULT] Content detected via genre: " + movie.genre + " movie=" + movie.title);
                return true;
            }
        }

        return false;
    }

    /**
     * Expects a value that the caller has already lowercased. Unlike isAdultCategoryName, this
     * list also contains "hardcore".
     */
    private boolean containsAdultKeyword(String value) {
        if (TextUtils.isEmpty(value)) return false;
        return value.contains("xxx") ||
               value.contains("xx ") ||
               value.startsWith("xx") ||
               value.contains("adult") ||
               value.contains("18+") ||
               value.contains("+18") ||
               value.contains("18 ") ||
               value.contains("yetişkin") ||
               value.contains("erotik") ||
               value.contains("erotic") ||
               value.contains("porn") ||
               value.contains("sex") ||
               value.contains("hardcore");
    }

    /**
     * Changes the unlock state only when the setting differs from the last value seen. Switching
     * protection on locks adult content; switching it off unlocks it.
     */
    private void refreshParentControlState() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        boolean enabled = settingsManager.isParentControlEnabled();
        if (enabled != parentControlEnabled) {
            parentControlEnabled = enabled;
            adultUnlocked = !parentControlEnabled;
        }
    }

    /**
     * Reads the setting on every call, so a change made in settings takes effect at the next adult
     * check. A disabled setting also marks content as unlocked.
     */
    private boolean isAdultLockActive() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        parentControlEnabled = settingsManager.isParentControlEnabled();
        if (!parentControlEnabled) {
            adultUnlocked = true;
        }
        return parentControlEnabled;
    }

    /**
     * When protection is off, the action runs immediately. Otherwise a keypad dialog collects up
     * to six digits, and OK runs the action only after verifyParentControlPin accepts the input.
     * Cancel, back or a failed attempt never run the action, and a failure to build the dialog
     * only shows a toast.
     */
    private void promptAdultPin(Runnable onSuccess) {
        if (!isAdultLockActive()) {
            adultUnlocked = true;
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        try {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_adult_pin_keypad, null);
            EditText pinInput = dialogView.findViewById(R.id.pinInput);
            StringBuilder pinBuffer = new StringBuilder();

            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(
                    this, R.style.TvixAlertDialogBase)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();

            int[] buttonIds = {
                    R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                    R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9
            };

            for (int id : buttonIds) {
                View btn = dialogView.findViewById(id);
                if (btn != null) {
                    // Each digit comes from the button's own label, so the keypad layout defines
                    // what digits are entered.
                    String digit = ((android.widget.Button) btn).getText().toString();
                    btn.setOnClickListener(v -> {
                        if (pinBuffer.length() < 6) {
                            pinBuffer.append(digit);
                            pinInput.setText(pinBuffer.toString());
                        }
                    });
                }
            }

            View btnClear = dialogView.findViewById(R.id.btn_clear);
            if (btnClear != null) {
                btnClear.setOnClickListener(v -> {
                    pinBuffer.setLength(0);
                    pinInput.setText("");
                });
            }

            View btnBackspace = dialogView.findViewById(R.id.btn_backspace);
            if (btnBackspace != null) {
                btnBackspace.setOnClickListener(v -> {
                    if (pinBuffer.length() > 0) {
                        pinBuffer.setLength(pinBuffer.length() - 1);
                        pinInput.setText(pinBuffer.toString());
                    }
                });
            }

            View btnOk = dialogView.findViewById(R.id.btnOk);
            if (btnOk != null) {
                btnOk.setOnClickListener(v -> {
                    // A wrong PIN shakes the field, shows a toast and clears the buffer, and the
                    // dialog stays open for another attempt.
                    String pin = pinBuffer.toString().trim();
                    // Verify against Parental Control PIN via SettingsManager
                    if (settingsManager != null && settingsManager.verifyParentControlPin(pin)) {
                        dialog.dismiss();
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        // Shake animation
                        pinInput.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.shake));
                        android.widget.Toast.makeText(this, R.string.channel_error_invalid_password, android.widget.Toast.LENGTH_SHORT).show();
                        pinBuffer.setLength(0);
                        pinInput.setText("");
                    }
                });
            }

            View btnCancel = dialogView.findViewById(R.id.btnCancel);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> dialog.dismiss());
            }

            dialog.show();

            // Focus first number for TV navigation
            View firstBtn = dialogView.findViewById(R.id.btn_1);
            if (firstBtn != null) {
                // Focus is requested after the dialog is shown and laid out, so remote-control
                // navigation starts on the keypad.
                firstBtn.post(firstBtn::requestFocus);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing adult PIN dialog", e);
            android.widget.Toast.makeText(this, R.string.channel_error_password_required, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Every call raises searchGeneration. An empty query restores the full current list. A
     * specific category is filtered synchronously on the UI thread. ALL or no category searches
     * every repository movie on a new thread, and the result is applied only if no newer filter or
     * category load has happened since.
     */
    private void applySearchFilter(String query) {
        final int gen = searchGeneration.incrementAndGet();
        String q = query != null ? query.trim() : "";
        if (q.isEmpty()) {
            java.util.List<Movie> base = (currentCategory != null && currentCategory.movies != null)
                    ? currentCategory.movies : new java.util.ArrayList<>();
            movieGridAdapter.updateMovies(base);
            return;
        }
        
        String qNorm = normalizeForSearch(q);
        
        // Check if current category is "all" or null
        if (currentCategory != null && 
            currentCategory.categoryId != null && 
            !"all".equalsIgnoreCase(currentCategory.categoryId)) {
            // Category selected: search within this category only
            java.util.List<Movie> inCategory = (currentCategory.movies != null)
                    ? currentCategory.movies : new java.util.ArrayList<>();
            
            java.util.List<Movie> filtered = new java.util.ArrayList<>();
            for (Movie m : inCategory) {
                if (matchesQuery(m, qNorm)) {
                    filtered.add(m);
                }
            }
            movieGridAdapter.updateMovies(filtered);
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Search '" + q + "' in category '" + currentCategory.categoryId + "': " + filtered.size() + " results (source=" + inCategory.size() + ")");
            }
        } else {
            // Category "all" selected or null: search across ALL movies (global)
            new Thread(() -> {
                java.util.List<Movie> results = new java.util.ArrayList<>();
                
                // Get all movies from repository
                java.util.List<Movie> allMovies = MovieRepository.getAllMovies();
                
                // If repository is empty, fallback to loading from cached M3U
                if (allMovies == null || allMovies.isEmpty()) {
                    // An empty repository falls back to the movies parsed from the cached M3U
                    // playlist.
                    allMovies = MovieRepository.getAllMoviesFromCachedM3U(this, 10000);
                }
                
                // Filter
                for (Movie m : allMovies) {
                    if (matchesQuery(m, qNorm)) {
                        results.add(m);
                    }
                }
                
                // Update UI on main thread
                final java.util.List<Movie> finalResults = results;
                final int totalMovies = allMovies != null ? allMovies.size() : 0;
                runOnUiThread(() -> {
                    // Example: typing "ab" starts search 5 and "abc" search 6; if search 5
                    // finishes later, 5 differs from the current 6 and its results are dropped.
                    if (gen != searchGeneration.get()) return;
                    movieGridAdapter.updateMovies(finalResults);
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Search '" + q + "': " + finalResults.size() + " results from " + totalMovies + " total movies (global)");
                    }
                });
            }).start();
        }
    }
    
    /**
     * Lowercases with the root locale, maps the listed Turkish and circumflexed letters to plain
     * ones, then decomposes with NFD and removes combining marks. Example: "Gülüş" becomes
     * "gulus". If normalization throws, the mapped text is returned unchanged.
     */
    private String normalizeForSearch(String s) {
        if (s == null) return "";
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        lower = lower.replace('ç', 'c')
                     .replace('ğ', 'g')
                     .replace('ı', 'i')
                     .replace('ö', 'o')
                     .replace('ş', 's')
                     .replace('ü', 'u')
                     .replace('â', 'a')
                     .replace('î', 'i')
                     .replace('û', 'u');
        try {
            String normalized = java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD);
            return normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Throwable t) {
            return lower;
        }
    }
    
    /**
     * First tests the whole query against title, tvgName, genre, actors, director and year. A
     * multi-word query then also matches when any word of two or more letters appears in any field
     * except year. Example: "dark knight" matches a title "the dark tower" through "dark".
     */
    private boolean matchesQuery(Movie m, String qNorm) {
        if (m == null || qNorm == null || qNorm.isEmpty()) return false;
        String title = normalizeForSearch(m.title);
        String alt = normalizeForSearch(m.tvgName);
        String genre = normalizeForSearch(m.genre);
        String actors = normalizeForSearch(m.actors);
        String director = normalizeForSearch(m.director);
        String year = normalizeForSearch(m.year);
        
        // Check each field individually
        if (title != null && title.contains(qNorm)) return true;
        if (alt != null && alt.contains(qNorm)) return true;
        if (genre != null && genre.contains(qNorm)) return true;
        if (actors != null && actors.contains(qNorm)) return true;
        if (director != null && director.contains(qNorm)) return true;
        if (year != null && year.contains(qNorm)) return true;
        
        // Also check if query contains multiple words, match if any word matches
        String[] tokens = qNorm.split("\\s+");
        if (tokens.length > 1) {
            int hits = 0;
            for (String t : tokens) {
                if (t.length() < 2) continue;
                if ((title != null && title.contains(t))
                        || (alt != null && alt.contains(t))
                        || (genre != null && genre.contains(t))
                        || (actors != null && actors.contains(t))
                        || (director != null && director.contains(t))) {
                    hits++;
                }
            }
            if (hits >= 1) return true; // At least one token matches
        }
        
        return false;
    }

    /**
     * Loads one category into the grid. It invalidates pending global searches, cancels manager
     * requests for a different category, shows a cached copy at once if present, then branches:
     * ALL restarts aggregation, favorites and recent are built from ids, and real categories are
     * requested from MovieManager with a staleness check.
     */
    private void loadCategoryMoviesById(final String categoryId) {
        if (movieManager == null) return;
        if (isDestroyed) return;
        
        // CRITICAL: Cancel any pending requests from previous category selection
        // This ensures we don't process stale responses
        searchGeneration.incrementAndGet();
        if (categoryId != null && !categoryId.equals(selectedVodCategoryId)) {
            if (movieManager != null) {
                movieManager.cancelPendingRequests();
            }
        }
        
        // Keep the latest user selection to avoid races with async stages
        // Only set here if nothing has been selected yet
        if (selectedVodCategoryId == null) {
            selectedVodCategoryId = categoryId;
        }
        
        // The title shows the display name right away, before any movie list is known.
        updateCategoryTitle(getMovieCategoryDisplayName(categoryId));
        
        // INSTANT LOAD: Try to find category in cached allCategories first
        MovieCategory cachedCategory = findCachedCategoryById(categoryId);
        // A cached category with movies appears immediately; the branches below may replace it
        // with fresher data.
        if (cachedCategory != null && cachedCategory.movies != null && !cachedCategory.movies.isEmpty()) {
            currentCategory = cachedCategory;
            movieGridAdapter.updateMovies(cachedCategory.movies);
            restoreGridScrollForCategory(categoryId);
            updateCategoryTitle(currentCategory);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "⚡ INSTANT LOAD from cache: " + categoryId + " (" + cachedCategory.movies.size() + " movies)");
            }
        }
        
        // ALL shows the current virtual list, updates its menu count and scroll position, and then
        // restarts the background aggregation, which resets and reseeds the grid from the same
        // virtual list.
        if ("all".equalsIgnoreCase(categoryId)) {
            stopAllAggregation();
            if (virtualAllCategory != null && virtualAllCategory.movies != null) {
                currentCategory = virtualAllCategory;
                movieGridAdapter.updateMovies(virtualAllCategory.movies);
                categoryAdapter.updateCategoryCount("all", virtualAllCategory.movieCount);
                restoreGridScrollForCategory("all");
                updateCategoryTitle(currentCategory);
                Log.d(TAG, "ALL category displayed: " + virtualAllCategory.movies.size() + " movies");
            } else {
                Log.w(TAG, "virtualAllCategory is null or empty");
            }
            // Always continue aggregation in background for "All" category
            // This ensures fresh data and updates UI as new movies load
            startAllAggregation();
            return;
        }
        
        // Favorites pseudo-channel
        if ("favorites".equalsIgnoreCase(categoryId)) {
            stopAllAggregation();
            try {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
                com.obnolia.managers.MovieFavoritesManager favs;
                try {
                    favs = new com.obnolia.managers.MovieFavoritesManager(this);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                java.util.List<String> fids = favs.getFavoriteIds();
                java.util.List<Movie> favList = new java.util.ArrayList<>();
                for (String id : fids) {
                    Movie m = MovieRepository.findById(id);
                    if (m != null) favList.add(m);
                }
                // Favorites and recents are sorted newest-first here, while the menu build keeps
                // their stored order.
                sortMoviesByNewest(favList);
                MovieCategory temp = new MovieCategory("favorites", getString(R.string.favorites));
                temp.movies = favList;
                temp.movieCount = favList.size();
                // Only apply if this is still the requested category to avoid overriding ALL
                if ("favorites".equalsIgnoreCase(selectedVodCategoryId)) {
                    currentCategory = temp;
                    movieGridAdapter.updateMovies(favList);
                    categoryAdapter.updateCategoryCount("favorites", favList.size());
                }
                // Scroll pozisyonunu geri yükle
                restoreGridScrollForCategory("favorites");
                updateCategoryTitle(temp);
            } catch (Exception e) {
                Log.e(TAG, "Failed to load favorite movies", e);
                showError(getString(R.string.error_movie_load));
            }
            return;
        }
        
        // Recent pseudo-channel (last watched movies)
        if ("recent".equalsIgnoreCase(categoryId)) {
            stopAllAggregation();
            try {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
                com.obnolia.managers.MovieRecentsManager recents;
                try {
                    recents = new com.obnolia.managers.MovieRecentsManager(this);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }
                java.util.List<String> ids = recents.getRecentIds();
                java.util.List<Movie> recList = new java.util.ArrayList<>();
                // Iterate from end to start
                for (int i = ids.size() - 1; i >= 0; i--) {
                    String id = ids.get(i);
                    Movie m = MovieRepository.findById(id);
                    if (m != null) recList.add(m);
                }
                sortMoviesByNewest(recList);
                MovieCategory temp = new MovieCategory("recent", getString(R.string.label_last_watched));
                temp.movies = recList;
                temp.movieCount = recList.size();
                if ("recent".equalsIgnoreCase(selectedVodCategoryId)) {
                    currentCategory = temp;
                    movieGridAdapter.updateMovies(recList);
                    categoryAdapter.updateCategoryCount("recent", recList.size());
                }
                // Scroll pozisyonunu geri yükle
                restoreGridScrollForCategory("recent");
                updateCategoryTitle(temp);
            } catch (Exception e) {
                Log.e(TAG, "Failed to load recent movies", e);
                showError(getString(R.string.error_movie_load));
            }
            return;
        }
        
        // Leaving ALL stops aggregation, so its callbacks no longer touch the grid.
        stopAllAggregation();
        final String requestCategoryId = categoryId;
        movieManager.loadMoviesForCategory(categoryId, new MovieManager.MovieListCallback() {
            @Override
            public void onMoviesLoaded(List<Movie> movies) {
                // CRITICAL: Only apply results if this is still the current selection
                if (requestCategoryId == null || !requestCategoryId.equals(selectedVodCategoryId)) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Stale movies load ignored for " + requestCategoryId);
                    }
                    return;
                }
                
                if (movies == null) movies = new java.util.ArrayList<>();
                // The cache is updated first, so the menu count and the ALL summary reflect this
                // load even if the user then types a filter.
                applyMoviesToCategoryCache(requestCategoryId, movies);
                MovieCategory temp = new MovieCategory(requestCategoryId, getMovieCategoryDisplayName(requestCategoryId));
                temp.movies = movies;
                temp.movieCount = movies.size();
                currentCategory = temp;
                // Applying the current query over the new list keeps a typed filter in effect
                // after the category changes.
                applySearchFilter(movieSearchInput != null ? movieSearchInput.getText().toString() : "");
                // Scroll pozisyonunu geri yükle
                restoreGridScrollForCategory(requestCategoryId);
                updateCategoryTitle(temp);
            }
            @Override
            public void onError(String errorMessage) {
                // CRITICAL: Only show error if this is still the current selection
                if (requestCategoryId == null || !requestCategoryId.equals(selectedVodCategoryId)) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Stale error ignored for " + requestCategoryId + ": " + errorMessage);
                    }
                    return;
                }
                // Errors are reported only for the category still selected.
                Log.e(TAG, "Failed to load movies for category " + categoryId + ": " + errorMessage);
                showError(getString(R.string.error_movie_load) + errorMessage);
            }
        });
    }

    // Background aggregation of ALL real categories (round-robin load, cap growth)
    private void startAllAggregation() {
        // Resets all aggregation state before anything is queued, so counters, seen ids and lists
        // from an earlier ALL visit do not carry over.
        allAggActive = true;
        allAggInFlight = 0;
        allAggList.clear();
        allAggDisplayList.clear();
        allAggSeenIds.clear();
        allAggCategoryQueue.clear();
        allAggNextIndex = 0;
        allAggAutoScroll = true; // Only auto-scroll when aggregation just started
        
            
            // Enqueue all real (numeric) categories
            for (MovieCategory c : allCategories) {
                if (c == null || c.categoryId == null) continue;
                String id = c.categoryId.trim();
                if (TextUtils.isEmpty(id)) continue;
                // Only ids made of digits are queued, which also excludes the virtual ids "all",
                // "recent" and "favorites"; a category with a non-numeric id is not part of the
                // aggregation.
                if (!TextUtils.isDigitsOnly(id)) continue;
                String lower = id.toLowerCase(Locale.ROOT);
                // Skip virtual ids
                if ("all".equals(id) || "favorites".equals(id) || "recent".equals(id) ||
                        "all".equals(lower) || "favorites".equals(lower) || "recent".equals(lower)) continue;
                allAggCategoryQueue.add(id);
            }
        
            // Show cached movies immediately (instant display)
            if (virtualAllCategory != null && virtualAllCategory.movies != null && !virtualAllCategory.movies.isEmpty()) {
                // The grid is seeded from the cached ALL list, and those ids are marked as seen,
                // so later batches add only movies not already shown.
                for (Movie m : virtualAllCategory.movies) {
                    if (m == null || TextUtils.isEmpty(m.id)) continue;
                    if (allAggSeenIds.add(m.id)) allAggList.add(m);
                }
                sortMoviesByNewest(allAggList);
                MovieCategory temp = new MovieCategory("all", getString(R.string.label_all));
                temp.movies = new ArrayList<>(allAggList);
                temp.movieCount = allAggList.size();
                currentCategory = temp;
                movieGridAdapter.updateMovies(currentCategory.movies);
                updateCategoryTitle(temp);
                
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "ALL INSTANT: " + allAggList.size() + " movies from cache");
                }
            } else {
                // If cache is empty, show empty state while loading
                MovieCategory temp = new MovieCategory("all", getString(R.string.label_all));
                temp.movies = new ArrayList<>();
                temp.movieCount = 0;
                currentCategory = temp;
                movieGridAdapter.updateMovies(new ArrayList<>());
                updateCategoryTitle(temp);
            }
            
            // Start loading categories in parallel
            loadAllCategoriesInParallel();
    }
    
    /**
     * Sends at most 10 requests, taken from the head of the queue, and advances allAggNextIndex
     * past them so later batches go on with the rest. Each request raises allAggInFlight and lowers it again on success or error.
     * An empty queue sends nothing.
     */
    private void loadAllCategoriesInParallel() {
        if (allAggCategoryQueue.isEmpty()) return;
        
        // Counts completions of this wave only. totalCategories is the whole queue size, so with
        // 30 queued and 10 launched, the grid refreshes at every even completion and the "done >=
        // total" rule never applies.
        final java.util.concurrent.atomic.AtomicInteger completed = new java.util.concurrent.atomic.AtomicInteger(0);
        final int totalCategories = allAggCategoryQueue.size();
        
        // Launch requests in parallel (up to 10 at once)
        int launched = 0;
        // The loop starts at the head of the queue, which is correct only because
        // startAllAggregation has just reset allAggNextIndex to 0.
        for (String categoryId : allAggCategoryQueue) {
            if (launched >= 10) break;
            launched++;
            allAggNextIndex++;
            allAggInFlight++;
            
            movieManager.loadMoviesForCategory(categoryId, false, new MovieManager.MovieListCallback() {
                @Override
                public void onMoviesLoaded(List<Movie> movies) {
                    // As in loadNextAllBatch, the category keeps its list, so favourites and
                    // recents (looked up by id) find these movies.
                    if (!isDestroyed && movies != null) applyMoviesToCategoryCache(categoryId, movies);
                    if (isDestroyed || !allAggActive) return;
                    
                    if (movies != null && !movies.isEmpty()) {
                        // The lock is on allAggList itself; the seen-id set is only changed inside
                        // it on this path.
                        synchronized (allAggList) {
                            for (Movie m : movies) {
                                if (m == null || m.id == null) continue;
                                if (allAggSeenIds.add(m.id)) {
                                    allAggList.add(m);
                                }
                            }
                        }
                        
                        // Also update virtualAllCategory cache directly for persistence
                        if (virtualAllCategory != null) {
                            // Movies are added to the stored ALL category after a linear id scan,
                            // so this list grows across waves and keeps the total count current
                            // between visits.
                            synchronized (virtualAllCategory) {
                                for (Movie m : movies) {
                                    if (m == null || m.id == null) continue;
                                    boolean exists = false;
                                    if (virtualAllCategory.movies != null) {
                                        for (Movie existing : virtualAllCategory.movies) {
                                            if (existing != null && m.id.equals(existing.id)) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        if (virtualAllCategory.movies == null) {
                                            virtualAllCategory.movies = new ArrayList<>();
                                        }
                                        virtualAllCategory.movies.add(m);
                                    }
                                }
                                virtualAllCategory.movieCount = virtualAllCategory.movies != null ? virtualAllCategory.movies.size() : 0;
                            }
                        }
                    }
                    
                    allAggInFlight--;
                    int done = completed.incrementAndGet();
                    
                    // Update UI after every second completed category and at the end (progressive display)
                    if (done % 2 == 0 || done >= totalCategories) {
                        runOnUiThread(() -> {
                            if (!allAggActive || isDestroyed) return;
                            
                            // Update ALL category display with current accumulated movies
                            List<Movie> sorted = new ArrayList<>(allAggList);
                            sortMoviesByNewest(sorted);
                            
                            MovieCategory temp = new MovieCategory("all", getString(R.string.label_all));
                            temp.movies = sorted;
                            temp.movieCount = sorted.size();
                            currentCategory = temp;
                            movieGridAdapter.updateMovies(sorted);
                            updateCategoryTitle(temp);
                            
                            // Update category adapter count
                            categoryAdapter.updateCategoryCount("all", sorted.size());
                            
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "ALL UPDATE: " + sorted.size() + " movies (" + done + "/" + totalCategories + " cats)");
                            }
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    // A failed category still frees its in-flight slot and counts as done, but it
                    // triggers no grid update.
                    allAggInFlight--;
                    completed.incrementAndGet();
                }
            });
        }
    }

    /**
     * Sends one more queued category when aggregation is active, under the item cap, with ids left
     * and a manager present. Its callback caches the result, merges unseen movies, shows the
     * newest 100 in the grid and ALL entry, and then calls scheduleNextAllBatch to chain the next
     * request.
     */
    private boolean loadNextAllBatch() {
        if (!allAggActive) return false;
        if (allAggList.size() >= ALL_AGG_MAX_ITEMS) return false;
        if (allAggNextIndex >= allAggCategoryQueue.size()) return false;
        if (movieManager == null) {
            Log.w(TAG, "MovieManager is null, cannot load batch - activity likely destroyed");
            return false;
        }
        
        // The index is advanced before the request, so a failed category is skipped, not retried.
        final String nextCategoryId = allAggCategoryQueue.get(allAggNextIndex++);
        
        allAggInFlight++;
        movieManager.loadMoviesForCategory(nextCategoryId, false, new com.obnolia.managers.MovieManager.MovieListCallback() {
            @Override public void onMoviesLoaded(java.util.List<Movie> movies) {
                if (isDestroyed || movieManager == null) {
                    Log.w(TAG, "Activity destroyed during movie loading callback, skipping");
                    return;
                }
                
                if (movies == null) {
                    movies = new ArrayList<>();
                }
                applyMoviesToCategoryCache(nextCategoryId, movies);
                allAggInFlight--;
                if (!allAggActive) return;
                
                // Process added movies
                sortMoviesByNewest(movies);
                java.util.List<Movie> toAdd = new java.util.ArrayList<>();
                for (Movie m : movies) {
                    if (m == null || m.id == null) continue;
                    if (allAggSeenIds.add(m.id)) toAdd.add(m);
                }
                
                if (!toAdd.isEmpty()) {
                    allAggList.addAll(toAdd);
                    sortMoviesByNewest(allAggList);
                    // From here on, the grid, currentCategory and the stored ALL category all hold
                    // only the newest 100 movies, while allAggList keeps the full merged set.
                    java.util.List<Movie> display = buildAllDisplayList();
                    currentCategory.movies = display;
                    currentCategory.movieCount = display.size();
                    
                    // Update cached virtual ALL category so ALL filter stays accurate between opens
                    if (virtualAllCategory != null) {
                        virtualAllCategory.movies = display;
                        virtualAllCategory.movieCount = display.size();
                    }
                    
                    if (categoryAdapter != null) {
                        categoryAdapter.updateCategoryCount("all", currentCategory.movieCount);
                    }
                    
                    // Handle search filter update for aggregation
                    updateCategoryTitle(currentCategory);
                    String q = movieSearchInput != null ? movieSearchInput.getText().toString().trim() : "";
                    // With no query, the 100-item list goes straight to the grid; otherwise the
                    // active search is run again against it.
                    if (q.isEmpty()) {
                        movieGridAdapter.updateMovies(currentCategory.movies);
                        restoreGridScrollForCategory(currentCategory.categoryId != null ? currentCategory.categoryId : currentCategory.categoryName);
                    } else {
                        applySearchFilter(q);
                    }
                    
                    // Ensure displays top only if auto-scroll is still enabled (fresh start, not user scroll)
                    if (allAggAutoScroll) {
                        ensureAllCategoryTopIfNeeded();
                    }
                }
                
                scheduleNextAllBatch();
            }

            @Override public void onError(String error) {
                if (isDestroyed || movieManager == null) {
                    Log.w(TAG, "Activity destroyed during movie loading error callback, skipping");
                    return;
                }
                
                allAggInFlight--;
                scheduleNextAllBatch();
            }
        });
        return true;
    }

    /**
     * Fills counts only for categories whose count is still 0, using the cached playlist and never
     * a network request. The cache is keyed by a normalized group title, so the lookup uses the
     * category name. Updated counts are pushed to the menu and the ALL summary.
     */
    private void enrichCategoryCountsFromPlaylist(List<MovieCategory> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        
        // M3U-ONLY / PANEL SPAM PREVENTION:
        // Do NOT trigger a new playlist load here. If the background warmer already loaded M3U,
        // use cached category counts; otherwise skip until warm completes (avoids extra panel hits).
        Context appCtx = getApplicationContext();
        Map<String, Integer> cachedCounts = MovieRepository.getCategoryCountsFromCachedM3U(appCtx);
        
        // If no cached M3U data available, skip enrichment - will update when warm completes
        if (cachedCounts == null || cachedCounts.isEmpty()) {
            Log.d(TAG, "Category counts not ready yet - will update when prewarm completes");
            return;
        }
        
        List<MovieCategory> updated = new ArrayList<>();
        for (MovieCategory cat : categories) {
            if (cat == null || cat.movieCount > 0) {
                continue;
            }
            // The cached counts are keyed by group title (name only), so the lookup uses the name.
            String key = MovieRepository.normalizeCategoryKey(null, cat.categoryName);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Integer count = cachedCounts.get(key);
            if (count != null && count > 0) {
                cat.movieCount = count;
                updated.add(cat);
            }
        }
        
        if (!updated.isEmpty() && !isDestroyed) {
            if (categoryAdapter != null) {
                for (MovieCategory updatedCat : updated) {
                    String adapterId = !TextUtils.isEmpty(updatedCat.categoryId) ? updatedCat.categoryId : updatedCat.categoryName;
                    categoryAdapter.updateCategoryCount(adapterId, Math.max(0, updatedCat.movieCount));
                }
            }
            updateAllCategorySummary();
            Log.d(TAG, "Enriched " + updated.size() + " categories with cached counts");
        }
    }

    /**
     * Sends the next category only while aggregation is active, the queue has ids left and fewer
     * than two requests are open. Example: after a ten-request wave, nothing more is sent until
     * eight of those have completed.
     */
    private void scheduleNextAllBatch() {
        if (!allAggActive) return;
        if (allAggNextIndex >= allAggCategoryQueue.size()) return;
        if (allAggInFlight >= ALL_AGG_MAX_INFLIGHT) return;
        
        // Critical null check: check if MovieManager is still valid before scheduling more
        if (movieManager == null) {
            Log.w(TAG, "MovieManager is null, cannot schedule batch - activity likely destroyed");
            return;
        }
        
        // Fire next batch
        loadNextAllBatch();
    }

    /**
     * Copies the first 100 entries of the sorted allAggList and returns a new list, so the next
     * clear of allAggDisplayList cannot change a list already given to the grid.
     */
    private java.util.List<Movie> buildAllDisplayList() {
        allAggDisplayList.clear();
        int limit = Math.min(ALL_AGG_DISPLAY_LIMIT, allAggList.size());
        for (int i = 0; i < limit; i++) {
            allAggDisplayList.add(allAggList.get(i));
        }
        return new java.util.ArrayList<>(allAggDisplayList);
    }

    /**
     * The scroll is posted so it runs after the grid has applied the adapter update made just
     * before this call.
     */
    private void ensureAllCategoryTopIfNeeded() {
        if (!allAggActive || movieGridRecyclerView == null) return;
        // Don't force scroll-to-top if user has interacted - only if auto-scroll is still enabled
        // (auto-scroll disables when user scrolls down)
        if (!allAggAutoScroll) return;
        movieGridRecyclerView.post(() -> {
            RecyclerView.LayoutManager lm = movieGridRecyclerView.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).scrollToPositionWithOffset(0, 0);
            } else {
                movieGridRecyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Clearing the flag makes aggregation callbacks and the scroll listener return early. Requests
     * already sent are not cancelled.
     */
    private void stopAllAggregation() {
        allAggActive = false;
        allAggInFlight = 0;
        allAggAutoScroll = false; // Disable auto-scroll when stopping aggregation
    }

    // virtual ALL category remembered
    private MovieCategory virtualAllCategory;

    // category click throttle
    private ThrottleManager categoryClickThrottle;
    /**
     * Time of the last click the category throttle accepted; 0 means none yet, so the first click
     * is never throttled.
     */
    private long lastCategoryChangeTime = 0;

    /**
     * A count of zero or less is replaced by the list size. Example: movieCount 0 with 42 loaded
     * movies shows 42.
     */
    private void updateCategoryTitle(MovieCategory category) {
        if (category == null) {
            updateCategoryTitle((String) null);
            return;
        }
        int count = category.movieCount;
        if (count <= 0 && category.movies != null) {
            count = category.movies.size();
        }
        updateCategoryTitle(category.getDisplayName(), count);
    }

    private void updateCategoryTitle(String title) {
        updateCategoryTitle(title, -1);
    }

    /**
     * A count of -1, from the title-only overload, shows just the title. Any other count shows the
     * title, a bullet, the number and the localized movies word. An empty title falls back to that
     * same word.
     */
    private void updateCategoryTitle(String title, int count) {
        TextView tv = findViewById(R.id.tvixCurrentMovieCategoryTitle);
        if (tv == null) return;
        String displayTitle = !TextUtils.isEmpty(title) ? title : getString(R.string.movies);
        if (count >= 0) {
            tv.setText(displayTitle + " • " + count + " " + getString(R.string.movies));
        } else {
            tv.setText(displayTitle);
        }
    }

    /**
     * Virtual ids map to their localized labels, real ids to the matching category's display name.
     * An unknown id is returned as it is, so the title still shows something.
     */
    private String getMovieCategoryDisplayName(String categoryId) {
        if (categoryId == null) return "";
        String id = categoryId.toLowerCase(Locale.ROOT);
        if ("all".equals(id)) return getString(R.string.label_all);
        if ("favorites".equals(id)) return getString(R.string.favorites);
        if ("recent".equals(id)) return getString(R.string.label_last_watched);
        for (MovieCategory c : allCategories) {
            if (c != null && c.categoryId != null && c.categoryId.equalsIgnoreCase(categoryId)) {
                return c.getDisplayName();
            }
        }
        return categoryId;
    }

    /**
     * Sorts in place by sortTimestamp, newest first. Null entries count as timestamp 0 and fall
     * behind any positive value. Collections.sort is stable, so movies with equal timestamps keep
     * their relative order.
     */
    private void sortMoviesByNewest(List<Movie> movies) {
        if (movies == null || movies.size() < 2) return;
        Collections.sort(movies, (a, b) -> {
            long left = a != null ? a.sortTimestamp : 0L;
            long right = b != null ? b.sortTimestamp : 0L;
            return Long.compare(right, left);
        });
    }

    /**
     * Stores a sorted copy without nulls in the matching cached category, matched by id or by name
     * when the id is null. It also updates currentCategory if that is the same id, sets the menu
     * count, refreshes the ALL summary and republishes the categories to the repository.
     */
    private void applyMoviesToCategoryCache(String categoryId, List<Movie> movies) {
        if (categoryId == null || movies == null) return;
        List<Movie> snapshot = new ArrayList<>();
        for (Movie m : movies) {
            if (m != null) snapshot.add(m);
        }
        sortMoviesByNewest(snapshot);
        
        // Update the category in cache
        for (int i = 0; i < allCategories.size(); i++) {
            MovieCategory cat = allCategories.get(i);
            if (cat == null) continue;
            boolean matches = cat.categoryId != null && cat.categoryId.equalsIgnoreCase(categoryId);
            if (!matches && cat.categoryId == null && cat.categoryName != null) {
                matches = cat.categoryName.equalsIgnoreCase(categoryId);
            }
            if (matches) {
                cat.movies = snapshot;
                cat.movieCount = snapshot.size();
                // CRITICAL: Always update the cache, even if not selected yet
                allCategories.set(i, cat);
                
                // Only update UI if this is the currently selected category
                if (currentCategory != null && currentCategory.categoryId != null &&
                        currentCategory.categoryId.equalsIgnoreCase(cat.categoryId)) {
                    currentCategory.movies = snapshot;
                    currentCategory.movieCount = snapshot.size();
                    updateCategoryTitle(currentCategory);
                }
                if (categoryAdapter != null) {
                    String adapterId = !TextUtils.isEmpty(cat.categoryId) ? cat.categoryId : cat.categoryName;
                    categoryAdapter.updateCategoryCount(adapterId, snapshot.size());
                }
                break;
            }
        }
        
        updateAllCategorySummary();
        MovieRepository.setLatestCategories(allCategories);
    }

    /**
     * Works only if allCategories holds an entry with id "all"; without one it returns at once.
     * Otherwise it merges the movies of every real category, newest first, into that entry, its
     * menu count and, when ALL is current, the grid.
     */
    private void updateAllCategorySummary() {
        MovieCategory allCategory = null;
        for (MovieCategory cat : allCategories) {
            if (cat != null && cat.categoryId != null && "all".equalsIgnoreCase(cat.categoryId)) {
                allCategory = cat;
                break;
            }
        }
        if (allCategory == null) return;
        
        List<Movie> aggregated = new ArrayList<>();
        
        // Collect movies from all real categories (skip virtual categories)
        for (MovieCategory cat : allCategories) {
            if (cat == null || cat.movies == null) continue;
            
            // Skip virtual categories (all, recent, favorites) to avoid duplication
            if (cat.categoryId != null) {
                String id = cat.categoryId.toLowerCase(Locale.ROOT);
                if ("all".equals(id) || "recent".equals(id) || "favorites".equals(id)) {
                    continue;
                }
            }
            
            aggregated.addAll(cat.movies);
        }
        
        sortMoviesByNewest(aggregated);
        allCategory.movies = aggregated;
        allCategory.movieCount = aggregated.size();
        
        if (categoryAdapter != null) {
            categoryAdapter.updateCategoryCount("all", aggregated.size());
        }
        
        if (currentCategory != null && currentCategory.categoryId != null &&
                "all".equalsIgnoreCase(currentCategory.categoryId)) {
            currentCategory.movies = aggregated;
            currentCategory.movieCount = aggregated.size();
            movieGridAdapter.updateMovies(aggregated);
            updateCategoryTitle(currentCategory);
        }
    }
    
    /**
     * Only logs and shows a toast with the title; it starts nothing.
     */
    private void selectMovie(Movie movie) {
        if (movie == null) return;
        
        Log.d(TAG, "Movie selected: " + movie.title);
        Toast.makeText(this, getString(R.string.movie_selected, movie.title), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Passes the movie's fields to MoviePreviewActivity as separate string extras keyed "movie_*";
     * a null movie is logged and ignored.
     */
    private void openPreview(Movie movie) {
        if (movie == null) {
            Log.e(TAG, "openPreview: movie is null");
            return;
        }
        
        Log.d(TAG, "openPreview: Starting preview for movie: " + movie.title);
        Log.d(TAG, "openPreview: Movie streamUrl: " + movie.streamUrl);
        Log.d(TAG, "openPreview: Movie ID: " + movie.id);
        
        Intent intent = new Intent(this, MoviePreviewActivity.class);
        intent.putExtra("movie_id", movie.id);
        intent.putExtra("movie_title", movie.title);
        intent.putExtra("movie_poster", movie.getPosterImageUrl());
        intent.putExtra("movie_url", movie.streamUrl);
        intent.putExtra("movie_category", movie.categoryName);
        intent.putExtra("movie_year", movie.year);
        intent.putExtra("movie_rating", movie.rating);
        intent.putExtra("movie_duration", movie.duration);
        intent.putExtra("movie_genre", movie.genre);
        intent.putExtra("movie_description", movie.description);
        
        Log.d(TAG, "openPreview: Starting MoviePreviewActivity");
        startActivity(intent);
    }
    
    /**
     * Saves the highlighted menu id, falling back to currentCategory, and the grid's first visible
     * position for the shown category, so a later visit can come back to the same place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            String id = null;
            TvixModernMovieCategoryAdapter.MovieCategoryItem sel = (categoryAdapter != null) ? categoryAdapter.getSelectedCategory() : null;
            if (sel != null && sel.id != null) id = sel.id;
            if (TextUtils.isEmpty(id) && currentCategory != null) {
                id = currentCategory.categoryId != null ? currentCategory.categoryId : currentCategory.categoryName;
            }
            if (!TextUtils.isEmpty(id)) {
                saveLastVodCategory(id);
            }
            String catId = currentCategory != null ? (currentCategory.categoryId != null ? currentCategory.categoryId : currentCategory.categoryName) : null;
            if (!TextUtils.isEmpty(catId)) {
                saveGridScrollForCategory(catId);
            }
        } catch (Exception ignored) {}
    }
    
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, "Error: " + message);
    }
    
    /**
     * Grid span count hesaplama
     */
    private int calculateGridSpanCount() {
        try {
            DeviceManager deviceManager = new DeviceManager(this);
            DeviceManager.DeviceType deviceType = deviceManager.getDeviceType();
            
            // Get screen dimensions
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
            int posterWidthPx = getResources().getDimensionPixelSize(R.dimen.movie_poster_width);
            int posterWidthDp = (int) (posterWidthPx / displayMetrics.density);
            int spacingDp = 16;
            int sideMarginsDp = 32;
            int availableWidthDp = screenWidthDp - sideMarginsDp;
            int calculatedSpan = availableWidthDp / (posterWidthDp + spacingDp);
            
            // Clamp the poster-based column count per device type
            int gridColumns;
            switch (deviceType) {
                case PHONE:
                    gridColumns = Math.max(2, Math.min(calculatedSpan, 3));
                    break;
                case TABLET:
                    gridColumns = Math.max(3, Math.min(calculatedSpan, 5));
                    break;
                case LARGE_TABLET:
                    gridColumns = Math.max(5, Math.min(calculatedSpan, 8));
                    break;
                case ANDROID_TV:
                    gridColumns = Math.max(4, Math.min(calculatedSpan, 6));
                    break;
                default:
                    gridColumns = Math.max(2, Math.min(calculatedSpan, 4));
                    break;
            }
            
            return gridColumns;
            
        } catch (Exception e) {
            Log.e(TAG, "Error calculating grid span count", e);
            return 4; // Fallback to safe default
        }
    }
    
    /**
     * DP to PX conversion helper
     */
    private int dpToPx(int dp) {
        // Example: 16 dp at density 2.75 is 44 px after rounding.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Find cached category by ID for INSTANT loading without API call
     */
    private MovieCategory findCachedCategoryById(String categoryId) {
        if (categoryId == null || allCategories.isEmpty()) return null;
        
        // Check for virtual "all" category first
        if ("all".equalsIgnoreCase(categoryId)) {
            return virtualAllCategory;
        }
        
        // Search in real categories
        for (MovieCategory cat : allCategories) {
            if (cat == null) continue;
            String id = cat.categoryId != null ? cat.categoryId : cat.categoryName;
            if (categoryId.equalsIgnoreCase(id)) {
                return cat;
            }
        }
        return null;
    }
    
    /**
     * Back first returns from the grid to the menu. Only when the menu is already shown, or focus
     * was never in the grid, does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        // Eğer grid'deyse ve menü kapalıysa, önce menüyü aç
        if (isInMovieGrid && !isMenuVisible) {
            if (BuildConfig.DEBUG) Log.d(TAG, "BACK pressed in grid, showing menu");
            showMenu();
            return;
        }
        
        // Menü açıksa veya grid'de değilsek ana sayfaya git
        if (BuildConfig.DEBUG) Log.d(TAG, "BACK pressed, going home");
        navigateHome();
    }
    
    /**
     * Android calls this only for configuration changes the activity declares it handles itself.
     * The grid is rebuilt only when the column count changes; the edge padding stays as it was.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int newSpan = calculateGridSpanCount();
            if (movieGridRecyclerView != null) {
                RecyclerView.LayoutManager lm = movieGridRecyclerView.getLayoutManager();
                if (lm instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) lm;
                    if (glm.getSpanCount() != newSpan) {
                        glm.setSpanCount(newSpan);
                        // Update decorations to match new span
                        while (movieGridRecyclerView.getItemDecorationCount() > 0) {
                            movieGridRecyclerView.removeItemDecorationAt(0);
                        }
                        int spacingPx = getResources().getDimensionPixelSize(R.dimen.series_grid_item_spacing);
                        movieGridRecyclerView.addItemDecoration(new GridSpacingItemDecoration(newSpan, spacingPx, false));
                        
                        // Refresh adapter
                        if (movieGridAdapter != null) {
                            movieGridAdapter.setSpanCount(newSpan);
                            movieGridAdapter.notifyDataSetChanged();
                        }
                        if (BuildConfig.DEBUG) Log.d(TAG, "Configuration changed: Grid span updated to " + newSpan + " columns (orientation: " + 
                            (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ")");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling configuration change", e);
        }
    }
    
    /**
     * Marks the activity destroyed before clearing anything, so callbacks arriving during cleanup
     * return early. It empties both adapters, cancels manager requests, drops the manager
     * reference and clears the cached categories. super.onDestroy runs on both the normal and the
     * error path.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.d(TAG, "MovieActivity onDestroy - cleaning up resources");
            
            // Set destroyed flag to prevent further operations
            isDestroyed = true;
            isNavigating = false;
            
            // Clear adapters to prevent memory leaks
            if (categoryAdapter != null) {
                categoryAdapter.setItems(new ArrayList<>());
            }
            if (movieGridAdapter != null) {
                movieGridAdapter.clearMovies();
            }
            
            // Cancel any pending requests first
            if (movieManager != null) {
                movieManager.cancelPendingRequests();
                movieManager = null; // Set to null after canceling
            }
            
            // Clear pending operations
            pendingCategoryId = null;
            
            // Clear data structures
            allCategories.clear();
            
            // Set destroyed flag
            isDestroyed = true;
            
            super.onDestroy();
            
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
            isDestroyed = true;
            super.onDestroy();
        }
    }
    
    /**
     * Show loading dialog with title and message
     */
    private void showLoadingDialog(String title, String message) {
        if (isDestroyed || isFinishing()) return;
        
        try {
            // Dismiss any existing dialog
            dismissLoadingDialog();
            
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_loading, null);
            
            TextView titleView = dialogView.findViewById(R.id.loading_title);
            TextView messageView = dialogView.findViewById(R.id.loading_message);
            
            if (titleView != null) titleView.setText(title);
            if (messageView != null) messageView.setText(message);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            loadingDialog = builder.create();
            
            // Set window background to transparent for custom styling
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                loadingDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
            }
            
            loadingDialog.show();
            loadingDialogShowTime = System.currentTimeMillis();
            
            if (BuildConfig.DEBUG) Log.d(TAG, "Loading dialog shown");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to show loading dialog", e);
        }
    }
    
    /**
     * Dismiss loading dialog if it's showing
     * Ensures minimum display time to avoid flickering
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // Calculate how long dialog has been shown
                long displayDuration = System.currentTimeMillis() - loadingDialogShowTime;
                long delayNeeded = MIN_LOADING_DISPLAY_MS - displayDuration;
                
                if (delayNeeded > 0) {
                    // Delay dismissal to ensure minimum display time
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                if (BuildConfig.DEBUG) Log.d(TAG, "Loading dialog dismissed after min time");
                            }
                        } catch (Exception e) {
                            // Ignore
                        }
                    }, delayNeeded);
                } else {
                    // Already past minimum time, dismiss immediately
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    if (BuildConfig.DEBUG) Log.d(TAG, "Loading dialog dismissed");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss loading dialog", e);
        }
    }
    
    // ==================== MOVIE SEARCH ====================
    
    private android.text.TextWatcher overlaySearchWatcher;

    /**
     * Hides the category list and shows the overlay. The previous overlay watcher is removed
     * before a new one is added, so reopening does not stack watchers. Each key press that changes
     * the text calls performMovieSearch. The system keyboard is turned off in favour of the
     * on-screen keys.
     */
    private void showMovieSearchOverlay() {
        if (movieSearchOverlay == null) return;
        
        // Hide category panel when search is open
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setVisibility(View.GONE);
        }
        
        movieSearchOverlay.setVisibility(View.VISIBLE);
        
        // Focus search input
        EditText searchInput = movieSearchOverlay.findViewById(R.id.movieSearchInput);
        if (searchInput != null) {
            searchInput.requestFocus();
            // Disable system keyboard
            try { searchInput.setShowSoftInputOnFocus(false); } catch (Throwable ignored) {}
            
            // Add text watcher for auto-search (replacing the one of an earlier opening)
            searchInput.removeTextChangedListener(overlaySearchWatcher);
            overlaySearchWatcher = new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                
                @Override
                public void afterTextChanged(Editable s) {
                    String query = s != null ? s.toString() : "";
                    performMovieSearch(query);
                }
            };
            searchInput.addTextChangedListener(overlaySearchWatcher);
        }

        // Setup custom on-screen keyboard for movie search
        setupMovieOnScreenKeyboard();
        
        if (BuildConfig.DEBUG) Log.d(TAG, "Movie search overlay opened");
    }
    
    /**
     * Clearing the text fires the overlay watcher once more with an empty query, which resets the
     * result list and shows the start hint.
     */
    private void hideMovieSearchOverlay() {
        if (movieSearchOverlay == null) return;
        
        movieSearchOverlay.setVisibility(View.GONE);
        
        // Show category panel again
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setVisibility(View.VISIBLE);
        }
        
        // Clear search input
        EditText searchInput = movieSearchOverlay.findViewById(R.id.movieSearchInput);
        if (searchInput != null) {
            searchInput.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
        
        if (BuildConfig.DEBUG) Log.d(TAG, "Movie search overlay closed");
    }
    
    /**
     * Empty input shows the start hint and fewer than three characters the minimum-length hint;
     * both clear the results. Example: "ab" is refused and "abc" is searched. Results arrive
     * through MovieManager and are applied on the UI thread.
     */
    private void performMovieSearch(String query) {
        if (query == null || query.trim().isEmpty()) {
            // Show placeholder when empty
            if (movieSearchAdapter != null) {
                movieSearchAdapter.updateMovies(new java.util.ArrayList<>());
            }
            if (movieSearchInfo != null) {
                movieSearchInfo.setText(getString(R.string.movie_search_info_start));
            }
            return;
        }
        
        // Minimum 3 characters for search
        if (query.trim().length() < 3) {
            if (movieSearchAdapter != null) {
                movieSearchAdapter.updateMovies(new java.util.ArrayList<>());
            }
            if (movieSearchInfo != null) {
                movieSearchInfo.setText(getString(R.string.movie_search_info_min_chars));
            }
            return;
        }
        
        if (movieSearchInfo != null) {
            movieSearchInfo.setText(getString(R.string.movie_search_info_searching, query));
        }
        
        // Use MovieManager for search
        if (movieManager != null) {
            movieManager.searchMoviesLocally(query, new MovieManager.MovieListCallback() {
                @Override
                public void onMoviesLoaded(java.util.List<Movie> movies) {
                    runOnUiThread(() -> {
                        if (movies != null && !movies.isEmpty()) {
                            if (movieSearchInfo != null) {
                                movieSearchInfo.setText(getString(R.string.movie_search_info_results_found, movies.size(), query));
                            }
                            if (movieSearchAdapter != null) {
                                movieSearchAdapter.updateMovies(movies);
                            }
                        } else {
                            if (movieSearchInfo != null) {
                                movieSearchInfo.setText(getString(R.string.movie_search_info_no_results, query));
                            }
                            if (movieSearchAdapter != null) {
                                movieSearchAdapter.updateMovies(new java.util.ArrayList<>());
                            }
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        if (movieSearchAdapter != null) {
                            movieSearchAdapter.updateMovies(new java.util.ArrayList<>());
                        }
                        if (movieSearchInfo != null) {
                            movieSearchInfo.setText(getString(R.string.movie_search_info_error, error));
                        }
                        Log.e(TAG, "Movie search error: " + error);
                    });
                }
            });
        } else {
            Log.e(TAG, "MovieManager is null - cannot search");
            if (movieSearchInfo != null) {
                movieSearchInfo.setText(R.string.search_unavailable);
            }
        }
    }

    /**
     * Attaches one click handler to every text key of the letter and number grids. Each key
     * replaces the field's text, which fires the overlay watcher, and moves the cursor to the end.
     * The switch keys toggle the two grids only when both exist. Running this again on each
     * opening replaces the earlier listeners.
     */
    private void setupMovieOnScreenKeyboard() {
        if (movieSearchOverlay == null) return;
        View movieKeyboard = movieSearchOverlay.findViewById(R.id.movieKeyboard);
        View movieNumberKeyboard = movieSearchOverlay.findViewById(R.id.movieNumberKeyboard);
        EditText searchInput = movieSearchOverlay.findViewById(R.id.movieSearchInput);
        if (movieKeyboard == null || searchInput == null) return;

        // Click handler for key buttons
        View.OnClickListener onKeyClick = v -> {
            if (!(v instanceof TextView)) return;
            TextView tv = (TextView) v;
            int id = v.getId();
            CharSequence current = searchInput.getText();
            if (id == R.id.keySpace) {
                searchInput.setText(current + " ");
            } else if (id == R.id.keyBackspace) {
                if (current != null && current.length() > 0) {
                    searchInput.setText(current.subSequence(0, current.length() - 1));
                }
            } else if (id == R.id.keyClear) {
                searchInput.setText("");
            } else {
                String key = tv.getText() != null ? tv.getText().toString() : "";
                searchInput.setText((current != null ? current.toString() : "") + key);
            }
            searchInput.setSelection(searchInput.getText().length());
        };

        // Attach to all TextViews in letter keyboard grid
        if (movieKeyboard instanceof ViewGroup) {
            attachMovieKeyHandlers((ViewGroup) movieKeyboard, onKeyClick);
        }
        
        // Attach to number keyboard
        if (movieNumberKeyboard != null) {
            View.OnClickListener onNumKeyClick = v -> {
                if (!(v instanceof TextView)) return;
                TextView tv = (TextView) v;
                int id = v.getId();
                CharSequence current = searchInput.getText();
                if (id == R.id.keySpaceNum) {
                    searchInput.setText(current + " ");
                } else if (id == R.id.keyBackspaceNum) {
                    if (current != null && current.length() > 0) {
                        searchInput.setText(current.subSequence(0, current.length() - 1));
                    }
                } else if (id == R.id.keyClearNum) {
                    searchInput.setText("");
                } else {
                    String key = tv.getText() != null ? tv.getText().toString() : "";
                    searchInput.setText((current != null ? current.toString() : "") + key);
                }
                searchInput.setSelection(searchInput.getText().length());
            };
            if (movieNumberKeyboard instanceof ViewGroup) {
                attachMovieKeyHandlers((ViewGroup) movieNumberKeyboard, onNumKeyClick);
            }
        }
        
        // Keyboard switch buttons
        View switch123 = movieSearchOverlay.findViewById(R.id.keySwitch123);
        if (switch123 != null) {
            switch123.setOnClickListener(v -> {
                if (movieKeyboard != null && movieNumberKeyboard != null) {
                    movieKeyboard.setVisibility(View.GONE);
                    movieNumberKeyboard.setVisibility(View.VISIBLE);
                }
            });
            switch123.setFocusable(true);
            switch123.setClickable(true);
        }
        
        View switchABC = movieSearchOverlay.findViewById(R.id.keySwitchABC);
        if (switchABC != null) {
            switchABC.setOnClickListener(v -> {
                if (movieKeyboard != null && movieNumberKeyboard != null) {
                    movieNumberKeyboard.setVisibility(View.GONE);
                    movieKeyboard.setVisibility(View.VISIBLE);
                }
            });
            switchABC.setFocusable(true);
            switchABC.setClickable(true);
        }
    }

    /**
     * Walks the whole view tree below group. Buttons are TextViews, so they receive the handler
     * too. Switch keys that sit inside these grids get their own listeners afterwards, which
     * replace this one.
     */
    private void attachMovieKeyHandlers(ViewGroup group, View.OnClickListener handler) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                attachMovieKeyHandlers((ViewGroup) child, handler);
            } else if (child instanceof TextView) {
                child.setOnClickListener(handler);
                child.setFocusable(true);
                child.setClickable(true);
            }
        }
    }
    
    // ==================== MENU VISIBILITY ====================
    
    private void hideMenu() {
        if (BuildConfig.DEBUG) Log.d(TAG, "hideMenu() called: isMenuVisible=" + isMenuVisible + " leftSidePanel=" + (leftSidePanel != null ? "exists" : "NULL"));
        if (!isMenuVisible || leftSidePanel == null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "hideMenu() ABORTED: menu not visible or panel null");
            return;
        }
        
        if (BuildConfig.DEBUG) Log.d(TAG, "hideMenu() EXECUTING animation");
        // The flag drops before the 200 ms slide-out ends, so key events during the animation
        // already see the menu as hidden; the panel is set to GONE only when the animation
        // finishes.
        isMenuVisible = false;
        leftSidePanel.animate()
                .translationX(-leftSidePanel.getWidth())
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    if (leftSidePanel != null) {
                        leftSidePanel.setVisibility(View.GONE);
                    }
                    if (BuildConfig.DEBUG) Log.d(TAG, "Menu hidden animation COMPLETE");
                })
                .start();
    }
    
    private void showMenu() {
        if (isMenuVisible || leftSidePanel == null) return;
        
        isMenuVisible = true;
        isInMovieGrid = false; // Focus is moving to menu
        leftSidePanel.setVisibility(View.VISIBLE);
        // The panel starts one full width to the left and fully transparent, then slides to 0.
        // Focus moves to the category list after 250 ms, once the 200 ms animation has finished.
        leftSidePanel.setTranslationX(-leftSidePanel.getWidth());
        leftSidePanel.setAlpha(0f);
        leftSidePanel.animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(200)
                .start();
        
        // Focus first category with a small delay to ensure animation starts
        if (categoryRecyclerView != null) {
            categoryRecyclerView.postDelayed(() -> {
                if (categoryRecyclerView != null) {
                    categoryRecyclerView.requestFocus();
                }
            }, 250);
        }
        
        if (BuildConfig.DEBUG) Log.d(TAG, "Menu shown");
    }

}
