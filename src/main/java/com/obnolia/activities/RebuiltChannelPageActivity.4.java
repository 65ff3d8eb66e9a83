package com.obnolia.activities;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.optimization.RecyclerViewOptimizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Two-pane page with a category list and a channel list. D-pad focus moves between them with LEFT
 * and RIGHT, and on touch devices the channel rows can be reordered by long-press drag.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {

    // Views
    private RecyclerView categoryList;
    private RecyclerView channelList;
    private View legendRed;

    // Data
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();

    // Adapters
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    // State
    private String selectedCategory;
    private Runnable pendingCategoryApply;

    // UI state for scaling and focus
    private boolean enterFromCategoryRight = false;
    /**
     * Set together with forceFirstChannelOnNextCategory by the category adapter's move-right
     * request. Only the flags are set there, and no other work is done in that callback.
     */
    private boolean pendingEnterFromCategoryRight = false; // set when RIGHT is pressed on category item
    private boolean forceFirstChannelOnNextCategory = false;
    private boolean catFastScrollActive = false;

    // Run after a category fast scroll ends
    private final Runnable reenableSelectOnFocus = () -> {
        try {
            if (categoryAdapter != null) {
                categoryAdapter.enableSelectOnFocus(false);
            }
        } catch (Exception ignored) {}
    };

    private void setupLists() {
        // Category Adapter
        categoryAdapter = new CategoryAdapter(categoryItems, this);
        // Disable select-on-focus to avoid focus stealing during fast navigation
        try { categoryAdapter.enableSelectOnFocus(false); } catch (Exception ignored) {}
        categoryAdapter.setOnMoveRightRequest(() -> {
            // Simply set the flags - don't do any other processing
            pendingEnterFromCategoryRight = true;
            forceFirstChannelOnNextCategory = true;
        });

        // Channel Adapter
        channelAdapter = new ChannelAdapter(currentChannels, this);
        
    // LEFT from the channel list goes back to the category row whose name matches
    // selectedCategory. If there is no match, focus goes to the category list as a whole.
    channelAdapter.setOnMoveLeftRequest(() -> focusBackToCurrentCategoryRow());

        // Category list
        LinearLayoutManager catLm = new LinearLayoutManager(this);
        categoryList.setLayoutManager(catLm);
        // Optimization flag is enabled only on non-touch devices
        RecyclerViewOptimizer.applyLinearOptimization(categoryList, !isTouchHandheld());
        categoryList.setAdapter(categoryAdapter);
        try {
            if (isTouchHandheld() && categoryAdapter != null) {
                categoryAdapter.enableCompactForPhone(true);
            }
        } catch (Exception ignored) {}

        // Channel list
        LinearLayoutManager chLm = new LinearLayoutManager(this);
        channelList.setLayoutManager(chLm);
        RecyclerViewOptimizer.applyLinearOptimization(channelList, !isTouchHandheld());
        channelList.setAdapter(channelAdapter);

        // TV: scale rows so that 14 channels fit on screen
        if (!isTouchHandheld()) {
            // The row size is computed after the next layout pass, from the list's real height.
            // For example, a 980 px list gives 980 / 14 = 70 px rows.
            fitChannelRowsToScreen(14);
        } else {
            // Phone: give vertical space, increase heights for taps
            try {
                float density = getResources().getDisplayMetrics().density;
                // The OVERRIDE_* values are static, so they apply to every ChannelAdapter, not
                // just this one. At density 2.0, these give 96 px rows and 56 px logos. Unlike the
                // TV branch, they are set before the first bind.
                ChannelAdapter.OVERRIDE_ROW_HEIGHT_PX = (int) (48 * density); // 48dp approx
                ChannelAdapter.OVERRIDE_LOGO_SIZE_PX = (int) (28 * density);  // 28dp
                ChannelAdapter.OVERRIDE_PRIMARY_TEXT_SP = 13.0f;
                ChannelAdapter.OVERRIDE_META_TEXT_SP = 10.0f;
            } catch (Exception ignored) {}
        }

        // If we know focus entered from the right, do a one-frame post-scroll so the row is visible before drawing focus
        channelList.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            // This is a one-shot step. The flag is set by the RIGHT key handler or by
            // focusChannelListAfterCategory, and it is cleared here before any other work so later
            // focus changes skip this block.
            if (!enterFromCategoryRight) return; // normal focus changes do not need post-scroll
            try {
                // Clear flag so subsequent transitions behave normally
                enterFromCategoryRight = false;
                int idx = clampIndex(currentSelectedIndex);
                if (channelAdapter != null) channelAdapter.setSelectedPosition(idx);
                channelList.scrollToPosition(idx);
                // One-frame post improves reliability for challenging layouts
                channelList.post(() -> {
                    // This stays null until the row is laid out. In that case no row is focused
                    // from here.
                    RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(idx);
                    if (vh != null && vh.itemView != null) {
                        vh.itemView.requestFocus();
                    }
                });
            } catch (Exception ignore) {}
        });

        // Drag & drop with long-press
        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Binding-adapter positions are used, so the indices refer to the channel
                // adapter's own list.
                int from = viewHolder.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                boolean moved = channelAdapter.onItemMove(from, to);
                // Returning false tells ItemTouchHelper the rows were not swapped, so the drag
                // does not move on to the next target.
                if (moved) {
                    // Selection index follows the moved item
                    currentSelectedIndex = to;
                    // Persist order per category
                    saveCategoryOrder(selectedCategory, getAdapterSnapshot());
                }
                return moved;
            }

            // Swipe directions are 0 in the constructor, so ItemTouchHelper never calls this.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // no-op
            }

            @Override
            public boolean isLongPressDragEnabled() { return true; }
        };
        new ItemTouchHelper(dragCallback).attachToRecyclerView(channelList);

        // Listen for logical reorder events
        channelAdapter.setOnOrderChangedListener(newOrder -> {
            // The list is replaced in place rather than reassigned. The field is final and is the
            // same list instance that was passed to the ChannelAdapter constructor.
            currentChannels.clear();
            currentChannels.addAll(newOrder);
            saveCategoryOrder(selectedCategory, currentChannels);
        });

        // Key handling on the category list: bounds blocking, fast scroll and RIGHT to channels
        categoryList.setOnKeyListener((vkey, keyCode, event) -> {
            // A null event is not consumed.
            if (event == null) return false;
            final boolean isUpKey = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                    keyCode == KeyEvent.KEYCODE_PAGE_UP;
            final boolean isDownKey = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                    keyCode == KeyEvent.KEYCODE_PAGE_DOWN;

            // Edge checks run only on ACTION_DOWN, and they cover D-pad, CHANNEL and PAGE keys.
            // Returning true consumes the key, so focus search cannot carry focus out of the list
            // at either end.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (isUpKey || isDownKey)) {
                int itemCount = categoryAdapter != null ? categoryAdapter.getItemCount() : 0;
                if (itemCount <= 0) {
                    // No items: swallow to avoid focus drift
                    Log.d("RebuiltChannelPage", "[UX] No category items - swallowing navigation key");
                    return true;
                }

                // Determine current focused position, fallback to adapter selection
                int focusedPos = -1;
                try {
                    View focusedChild = categoryList.getFocusedChild();
                    if (focusedChild != null) {
                        RecyclerView.ViewHolder vh = categoryList.findContainingViewHolder(focusedChild);
                        if (vh != null) focusedPos = vh.getBindingAdapterPosition();
                    }
                } catch (Exception ignored) {}
                // NO_POSITION is -1, the same as the initial value. If no row has focus, the
                // adapter's selected position is used instead.
                if (focusedPos == RecyclerView.NO_POSITION && categoryAdapter != null) {
                    try { focusedPos = categoryAdapter.getSelectedPosition(); } catch (Exception ignored) {}
                }

                // Block out-of-bounds navigation: top item must ignore UP, bottom item must ignore DOWN
                if ((isUpKey && focusedPos <= 0)) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking UP key at first category (focus pos=" + focusedPos + ")");
                    return true;
                }
                if ((isDownKey && focusedPos >= itemCount - 1)) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key at last category (focus pos=" + focusedPos + ")");
                    return true;
                }

                // Additional safety using visible bounds
                RecyclerView.LayoutManager layoutManager = categoryList.getLayoutManager();
                // This is checked only with a LinearLayoutManager. Any other layout manager skips
                // it.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                    int firstVisible = lm.findFirstVisibleItemPosition();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    if (isUpKey && firstVisible <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking UP key via visible bounds");
                        return true;
                    }
                    if (isDownKey && lastVisible >= itemCount - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key via visible bounds");
                        return true;
                    }
                }
            }

            // Fast category repeat: disable selection handlers while key is held
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                // An edge key that was blocked above has already returned, so at the first or last
                // category this branch is not reached on ACTION_DOWN.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (categoryAdapter != null) {
                            categoryAdapter.enableSelectOnFocus(false);
                            categoryAdapter.setFastScrollActive(true);
                        }
                    } catch (Exception ignored) {}
                    catFastScrollActive = true;
                    return false; // allow normal scroll
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    catFastScrollActive = false;
                    // Commit the real selection only once the key is released
                    commitFocusedCategorySelection();
                    // uiHandler is declared further down, but it is initialised when the activity
                    // is constructed, so it exists before any key event arrives.
                    uiHandler.postDelayed(reenableSelectOnFocus, 16);
                    try {
                        if (categoryAdapter != null) {
                            categoryAdapter.setFastScrollActive(false);
                        }
                    } catch (Exception ignored) {}
                    return true;
                }
            }
            // RIGHT: category -> channel
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                try {
                    // Cancel any pending category apply immediately (avoid flicker)
                    if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply);
                    enterFromCategoryRight = true;

                    // Determine the right category (focused position -> adapter fallback)
                    int catPos = -1;
                    try {
                        View focusedChild = categoryList.getFocusedChild();
                        if (focusedChild != null) {
                            RecyclerView.ViewHolder vh = categoryList.findContainingViewHolder(focusedChild);
                            if (vh != null) catPos = vh.getBindingAdapterPosition();
                        }
                    } catch (Exception ignored) {}
                    // The focused row takes priority. The adapter's selected position is used only
                    // when no row has focus.
                    if (catPos == RecyclerView.NO_POSITION || catPos < 0) {
                        try { catPos = categoryAdapter != null ? categoryAdapter.getSelectedPosition() : RecyclerView.NO_POSITION; } catch (Exception ignored) {}
                    }

                    // Update the selected category and channel list when pressing RIGHT
                    String catName = selectedCategory;
                    // The bounds check against categoryItems guards the get() call. A fallback
                    // position can be stale if the list has changed.
                    if (catPos >= 0 && catPos < categoryItems.size()) {
                        ChannelManager.Category c = categoryItems.get(catPos);
                        if (c != null && !TextUtils.isEmpty(c.categoryName)) catName = c.categoryName;
                    }
                    // Names are compared case-insensitively. The channel list is reloaded only
                    // when the category actually changes, so moving RIGHT into the current
                    // category keeps its loaded channel order.
                    if (!TextUtils.isEmpty(catName) && (selectedCategory == null || !catName.equalsIgnoreCase(selectedCategory))) {
                        selectedCategory = catName;
                        updateChannelListFor(selectedCategory);
                    }

                    // Always focus the FIRST channel (index 0) when pressing RIGHT
                    Log.d("RebuiltChannelPage", "RIGHT key pressed - moving to first channel (index 0) in category: " + selectedCategory);
                    
                    if (channelList != null) {
                        // The posted step runs after this focus change and after the list update
                        // queued above. Index 0 is therefore the final target, even if the focus
                        // listener first targeted currentSelectedIndex.
                        channelList.requestFocus();
                            channelList.post(() -> {
                                try {
                                    int size = currentChannels != null ? currentChannels.size() : 0;
                                    // For an empty category, focus stays on the channel list
                                    // itself with no row focused.
                                    if (size > 0) {
                                        currentSelectedIndex = 0;
                                        ensureChannelRowVisible(currentSelectedIndex, true);
                                        Log.d("RebuiltChannelPage", "Focus set to first channel in category");
                                    }
                                } catch (Exception ignored) {}
                            });
                    }
                } catch (Exception ignored) {}
                // RIGHT is consumed here even if an exception was swallowed above.
                return true;
            }

            return false;
        });

        // Key handling on the channel list: bounds blocking and RIGHT to the legend
        channelList.setOnKeyListener((vk, kc, ev) -> {
            if (ev == null) return false;
            final boolean isUpKey = kc == KeyEvent.KEYCODE_DPAD_UP ||
                    kc == KeyEvent.KEYCODE_CHANNEL_UP ||
                    kc == KeyEvent.KEYCODE_PAGE_UP;
            final boolean isDownKey = kc == KeyEvent.KEYCODE_DPAD_DOWN ||
                    kc == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                    kc == KeyEvent.KEYCODE_PAGE_DOWN;

            if (ev.getAction() == KeyEvent.ACTION_DOWN && (isUpKey || isDownKey)) {
                int itemCount = channelAdapter != null ? channelAdapter.getItemCount() : 0;
                if (itemCount <= 0) {
                    Log.d("RebuiltChannelPage", "[UX] No channel items - swallowing navigation key");
                    return true;
                }

                int focusedPos = -1;
                try {
                    View focusedChild = channelList.getFocusedChild();
                    if (focusedChild != null) {
                        RecyclerView.ViewHolder vh = channelList.findContainingViewHolder(focusedChild);
                        if (vh != null) focusedPos = vh.getBindingAdapterPosition();
                    }
                } catch (Exception ignored) {}
                // If no row has focus, the last selected index is used instead, as returned by
                // clampIndex.
                if (focusedPos == RecyclerView.NO_POSITION) {
                    focusedPos = clampIndex(currentSelectedIndex);
                }

                if (isUpKey && focusedPos <= 0) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking UP key at first channel (focus pos=" + focusedPos + ")");
                    return true;
                }
                if (isDownKey && focusedPos >= itemCount - 1) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key at last channel (focus pos=" + focusedPos + ")");
                    return true;
                }

                RecyclerView.LayoutManager layoutManager = channelList.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                    int firstVisible = lm.findFirstVisibleItemPosition();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    if (isUpKey && firstVisible <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking UP key via visible bounds (channels)");
                        return true;
                    }
                    if (isDownKey && lastVisible >= itemCount - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key via visible bounds (channels)");
                        return true;
                    }
                }
            }

            // If legendRed is null, RIGHT is not consumed here, and normal focus search handles
            // it.
            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT && ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (legendRed != null) {
                    legendRed.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Caps the category list at maxRows rows. For example, 60 px rows × 8 = 480 px. A maxRows of 0
     * or less does nothing.
     */
    private void limitCategoryVisibleRows(final int maxRows) {
        if (categoryList == null || maxRows <= 0) return;
        
        // Wait for layout to be measured before calculating
        categoryList.post(() -> {
            try {
                int rowHeight = estimateCategoryRowHeight();
                // A non-positive estimate leaves the current height unchanged.
                if (rowHeight <= 0) return;
                
                // Calculate max height for maxRows items
                int maxHeight = rowHeight * maxRows;
                
                // Get current layout params or create new ones
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                
                // Set fixed height to constrain the RecyclerView
                if (layoutParams.height != maxHeight) {
                    layoutParams.height = maxHeight;
                    categoryList.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    /**
     * Uses the first laid-out child's height if it has one. Otherwise it measures a freshly
     * inflated row.
     */
    private int estimateCategoryRowHeight() {
        // Try to get actual measured height from existing items
        try {
            if (categoryList.getChildCount() > 0) {
                View child = categoryList.getChildAt(0);
                int height = child.getHeight();
                if (height > 0) return height;
            }
            
            // Fallback: measure a sample item
            LayoutInflater inflater = LayoutInflater.from(this);
            // The row is inflated with the list as parent but not attached. This gives it the
            // parent's LayoutParams without adding it to the list.
            View sampleView = inflater.inflate(R.layout.item_channel_unified, categoryList, false);
            int width = categoryList.getWidth();
            if (width <= 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Before the list has a width, a quarter of the screen is assumed. For example,
                // 1920 / 4 = 480 px.
                width = dm.widthPixels / 4; // Estimate
            }
            
            // The width is capped and the height is left unconstrained, so text wrapped at that
            // width counts towards the measured height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            sampleView.measure(widthSpec, heightSpec);
            return sampleView.getMeasuredHeight();
        } catch (Exception e) {
            // Fallback to estimated 48dp
            return (int) (48 * getResources().getDisplayMetrics().density);
        }
    }

    
    /**
     * Same as limitCategoryVisibleRows, but for the channel list, using estimateChannelRowHeight.
     */
    private void limitChannelVisibleRows(final int maxRows) {
        if (channelList == null || maxRows <= 0) return;
        
        // Wait for layout to be measured before calculating
        channelList.post(() -> {
            try {
                int rowHeight = estimateChannelRowHeight();
                if (rowHeight <= 0) return;
                
                // Calculate max height for maxRows items
                int maxHeight = rowHeight * maxRows;
                
                // Get current layout params or create new ones
                ViewGroup.LayoutParams layoutParams = channelList.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                
                // Set fixed height to constrain the RecyclerView
                if (layoutParams.height != maxHeight) {
                    layoutParams.height = maxHeight;
                    channelList.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    /**
     * Same steps as estimateCategoryRowHeight. The unmeasured-width fallback is 60% of the screen,
     * and the error fallback is 56 dp.
     */
    private int estimateChannelRowHeight() {
        // Try to get actual measured height from existing items
        try {
            if (channelList.getChildCount() > 0) {
                View child = channelList.getChildAt(0);
                int height = child.getHeight();
                if (height > 0) return height;
            }
            
            // Fallback: measure a sample item
            LayoutInflater inflater = LayoutInflater.from(this);
            View sampleView = inflater.inflate(R.layout.item_channel_unified, channelList, false);
            int width = channelList.getWidth();
            if (width <= 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // For example, 1920 × 0.6 = 1152 px.
                width = (int) (dm.widthPixels * 0.6f); // Estimate 60% of screen
            }
            
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            sampleView.measure(widthSpec, heightSpec);
            return sampleView.getMeasuredHeight();
        } catch (Exception e) {
            // Fallback to estimated 56dp
            return (int) (56 * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Sizes the rows so that `rows` channels fill the list's height. For example, with totalH =
     * 900, rows = 14 and density 2.0: rowH = 64, logo = max(24, 38) = 38 px, primary = max(14,
     * 11.2) = 14 sp, meta = max(11, 7.68) = 11 sp.
     */
    private void fitChannelRowsToScreen(final int rows) {
        if (channelList == null || rows <= 0) return;
        
        // Wait for layout to be measured before calculating
        channelList.post(() -> {
            try {
                int totalH = channelList.getHeight();
                if (totalH <= 0) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Before the list is measured, 82% of the screen height is used. For example,
                    // 1080 × 0.82 ≈ 885 px.
                    totalH = (int) (dm.heightPixels * 0.82f); // Estimate 82% of screen
                }
                
                // Calculate row height to fit exactly 'rows' items
                int rowH = Math.max(1, totalH / rows);
                
                // Set override sizes for channel adapter
                ChannelAdapter.OVERRIDE_ROW_HEIGHT_PX = rowH;
                
                // Calculate scaled logo size (60% of row height)
                float density = getResources().getDisplayMetrics().density;
                // The logo floor of 24 is in pixels, not dp.
                ChannelAdapter.OVERRIDE_LOGO_SIZE_PX = Math.max(24, (int)(rowH * 0.6f));
                
                // Calculate scaled text sizes
                ChannelAdapter.OVERRIDE_PRIMARY_TEXT_SP = Math.max(14f, (rowH * 0.35f) / density);
                // Text sizes are converted from px to sp by dividing by density. The floors of 14
                // sp and 11 sp mean small rows never shrink text below these sizes.
                ChannelAdapter.OVERRIDE_META_TEXT_SP = Math.max(11f, (rowH * 0.24f) / density);
                
                // Refresh adapter to apply new sizes
                channelAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    
    /**
     * Finds the first category whose name matches selectedCategory, ignoring case, and gives it
     * focus.
     */
    private void focusBackToCurrentCategoryRow() {
        try {
            if (categoryList == null) return;
            int catIndex = RecyclerView.NO_POSITION;
            if (!TextUtils.isEmpty(selectedCategory) && categoryItems != null) {
                for (int i = 0; i < categoryItems.size(); i++) {
                    ChannelManager.Category c = categoryItems.get(i);
                    if (c != null && selectedCategory != null && selectedCategory.equalsIgnoreCase(c.categoryName)) { catIndex = i; break; }
                }
            }
            if (catIndex >= 0 && categoryAdapter != null) {
                ensureCategoryRowVisible(catIndex, true);
            } else {
                categoryList.requestFocus();
            }
        } catch (Exception ignored) {}
    }
    /**
     * Sets the adapter selection first, then scrolls. Focus is tried on the next frame and again
     * after 32 ms, because a row scrolled into view may not have a view holder until a later
     * layout pass.
     */
    private void ensureCategoryRowVisible(final int index, final boolean requestFocus) {
        if (index < 0) return;
        try {
            if (categoryAdapter != null) categoryAdapter.setSelectedPosition(index);
            if (categoryList != null) {
                categoryList.scrollToPosition(index);
                final int fIdx = index;
                categoryList.post(() -> {
                    try {
                        RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null) {
                            if (requestFocus) vh.itemView.requestFocus();
                        } else {
                            // If the row is not laid out yet, focus goes to the list so that it
                            // does not stay in the other pane.
                            if (requestFocus) categoryList.requestFocus();
                        }
                    } catch (Exception ignored) {}
                });
                // Delayed retry to cover paths that require an extra measure pass
                categoryList.postDelayed(() -> {
                    try {
                        RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(fIdx);
                        // The retry only focuses a row that now exists. It does not fall back to
                        // the list.
                        if (vh != null && vh.itemView != null && requestFocus) {
                            vh.itemView.requestFocus();
                        }
                    } catch (Exception ignored) {}
                }, 32);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same two-step focus as ensureCategoryRowVisible, but no adapter selection is set here.
     */
    private void ensureChannelRowVisible(final int index, final boolean requestFocus) {
        if (index < 0) return;
        try {
            if (channelList != null) {
                channelList.scrollToPosition(index);
                final int fIdx = index;
                channelList.post(() -> {
                    try {
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null) {
                            if (requestFocus) vh.itemView.requestFocus();
                        } else {
                            if (requestFocus) channelList.requestFocus();
                        }
                    } catch (Exception ignored) {}
                });
                // Delayed retry to cover paths that require an extra measure pass
                channelList.postDelayed(() -> {
                    try {
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null && requestFocus) {
                            vh.itemView.requestFocus();
                        }
                    } catch (Exception ignored) {}
                }, 32);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Setting the flag first makes the channel list's focus listener do its own scroll-and-focus
     * when focus arrives.
     */
    private void focusChannelListAfterCategory(final int index) {
        enterFromCategoryRight = true;
        ensureChannelRowVisible(index, true);
    }

    /**
     * Commits only the category row that currently has focus. If no row has focus, nothing is
     * selected, and the adapter's selection is not used as a fallback.
     */
    private void commitFocusedCategorySelection() {
        try {
            if (categoryList == null || categoryAdapter == null) return;
            // Get position from focused child view
            View focused = categoryList.getFocusedChild();
            RecyclerView.ViewHolder vh = null;
            
            if (focused != null) {
                vh = categoryList.findContainingViewHolder(focused);
            }
            
            int pos = RecyclerView.NO_POSITION;
            if (vh != null) {
                pos = vh.getBindingAdapterPosition();
            } 
            
            // Apply the selection if we found a valid position
            if (pos != RecyclerView.NO_POSITION) {
                categoryAdapter.selectPositionIfChanged(pos);
            }
        } catch (Exception ignore) {}
    }

    // Main-thread handler for delayed UI work
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    
    // selection index in channel adapter
    private int currentSelectedIndex = -1;

    }
