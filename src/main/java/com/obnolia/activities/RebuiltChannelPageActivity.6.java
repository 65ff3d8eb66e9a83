package com.obnolia.activities;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.utils.PlaylistFilterUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RebuiltChannelPageActivity extends AppCompatActivity implements
        CategoryAdapter.OnCategorySelectedListener,
        ChannelAdapter.OnChannelSelectedListener {

    private static boolean sFirstLiveEntryDone = false;

    // UI
    private RecyclerView categoryList;
    private RecyclerView channelList;

    // Data holders
    private final Map<String, ChannelManager.Category> categoriesMap = new LinkedHashMap<>();
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>();
    private final List<ChannelManager.Channel> searchResults = new ArrayList<>();

    /**
     * Insertion order is the order shown in the Favorites category.
     */
    private final LinkedHashSet<String> favoriteKeys = new LinkedHashSet<>();

    // Requested start category
    private String pendingStartCategory = null;
    private boolean suppressInitialCategorySelect = false;

    // Recently watched channel keys
    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();

    // Adapters
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    // Settings
    private SettingsManager settingsManager;

    // State
    private int currentSelectedIndex = -1;
    // Adult/Locking state
    private boolean adultUnlocked = false;
    private String lockedCategory = null;
    /**
     * Set together with lockedCategory each time updateChannelListFor builds a list. It holds the
     * size of the list built for that category.
     */
    private int lockedCategoryChannelCount = 0;

    // ---------------- Filtering & Group Setup ----------------

    private void rebuildCategoriesWithVirtuals() {
        categoryItems.clear();

        int all = allChannelsMaster.size();
        int fav = computeFavoriteCountFromMaster();

        // Add Favorites category with correct count
        ChannelManager.Category favCat = new ChannelManager.Category("favorites", getString(R.string.favorites));
        favCat.channelCount = fav;
        categoryItems.add(favCat);

        // Add Recent category with correct count
        ChannelManager.Category recentCat = new ChannelManager.Category("recent", getString(R.string.label_last_watched));
        recentCat.channelCount = recentKeys.size();
        categoryItems.add(recentCat);

        List<String> nativeNames = new ArrayList<>();
        List<ChannelManager.Category> realCats = new ArrayList<>();
        int filteredHidden = 0;
        for (Map.Entry<String, ChannelManager.Category> e : categoriesMap.entrySet()) {
            String n = e.getKey();
            boolean hidden = settingsManager != null && settingsManager.isCategoryHidden(n, "live");
            if (hidden) { filteredHidden++; continue; }
            ChannelManager.Category c = e.getValue();
            if (c != null) {
                Log.d("RebuiltChannelPage", "Category '" + n + "' sortOrder=" + c.sortOrder + " channels=" + c.channelCount);
                realCats.add(c);
                nativeNames.add(n);
            }
        }
        // The saved names are the visible ones in categoriesMap iteration order, taken before
        // sorting and before the saved user order is applied.
        if (settingsManager != null) settingsManager.saveLastLiveCategories(nativeNames);

        // Fail-safe: if too few categories remain visible, clear the hidden list and show all categories
        if (settingsManager != null && !nativeNames.isEmpty()) {
            int totalCategories = nativeNames.size();
            // Both lists get exactly the same entries in the loop above, so their sizes are always
            // equal when this test runs.
            if (realCats.size() * 4 < totalCategories && totalCategories >= 20) {
                settingsManager.clearHiddenCategories("live");
                realCats.clear();
                for (Map.Entry<String, ChannelManager.Category> e : categoriesMap.entrySet()) {
                    ChannelManager.Category c = e.getValue();
                    if (c != null) realCats.add(c);
                }
            }
        }

        // Keep the panel-provided sortOrder
        Log.d("RebuiltChannelPage", "=== BEFORE SORT (realCats) ===");
        for (int i = 0; i < Math.min(15, realCats.size()); i++) {
            ChannelManager.Category c = realCats.get(i);
            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + c.categoryName + "\" sortOrder=" + c.sortOrder);
        }
        
        // List.sort is stable, so categories with equal sortOrder keep the iteration order of
        // categoriesMap.
        realCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        
        Log.d("RebuiltChannelPage", "=== AFTER SORT (realCats) ===");
        for (int i = 0; i < Math.min(15, realCats.size()); i++) {
            ChannelManager.Category c = realCats.get(i);
            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + c.categoryName + "\" sortOrder=" + c.sortOrder);
        }
        Log.d("RebuiltChannelPage", "Categories sorted by sortOrder (panel order preserved)");

        // Apply user-defined category order
        realCats = applySavedLiveOrder(realCats);

        categoryItems.addAll(realCats);

        // The adapter gets categoryItems itself, so the list should not be changed again before
        // this queued update has run.
        runOnUiThread(() -> categoryAdapter.updateCategories(categoryItems));
    }

    // ---------------- Initial Selection / Resume (Category + Last Channel) ----------------
    private void applyInitialCategorySelection() {
        // Handle resume case: if both category and channel keys exist from previous session
        SharedPreferences resumePrefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String lastCat = resumePrefs.getString("live_last_category", null);
        String lastKey = resumePrefs.getString("live_last_channel_key", null);

        // Default to first REAL category when there is no requested start and nothing to resume
        if (TextUtils.isEmpty(pendingStartCategory) && TextUtils.isEmpty(lastCat) && TextUtils.isEmpty(lastKey) && !categoryItems.isEmpty()) {
            // When only the two virtual categories exist this index is 0, the Favorites entry.
            int idx = indexOfFirstRealCategory();
            String startName = categoryItems.get(idx).categoryName;
            Log.d("RebuiltChannelPage", "Defaulting to first real category: " + startName + " (index=" + idx + ")");
            updateChannelListFor(startName);

            // Select visually at computed position
            try {
                categoryAdapter.setSelectedPosition(idx);
                categoryList.scrollToPosition(idx);
            } catch (Exception ignored) {}

            // Mark first entry done
            sFirstLiveEntryDone = true;
            suppressInitialCategorySelect = false;
            return;
        }

        String startCat = null;
        if (!TextUtils.isEmpty(pendingStartCategory)) {
            // Resolve virtual categories to localized names
            if ("favorites".equalsIgnoreCase(pendingStartCategory)) {
                startCat = getString(R.string.favorites);
            } else if ("all".equalsIgnoreCase(pendingStartCategory)) {
                startCat = getFirstRealCategoryName();
            } else {
                startCat = pendingStartCategory;
            }
        } else if (!TextUtils.isEmpty(lastCat)) {
            startCat = lastCat;
        }

        // Priority: an explicit start request first, then the saved category. "all" resolves to
        // the first real category name, which can be null.
        if (!TextUtils.isEmpty(startCat)) {
            updateChannelListFor(startCat);
            int idx = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                ChannelManager.Category c = categoryItems.get(i);
                if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(startCat)) {
                    idx = i; break;
                }
            }
            if (idx >= 0) {
                try {
                    categoryAdapter.setSelectedPosition(idx);
                    categoryList.scrollToPosition(idx);
                } catch (Exception ignored) {}
            }
            // The requested name matched no category. The first call above has already set
            // lockedCategory and queued a list for that name, and this call replaces both.
            if (idx < 0) {
                // Fallback to first REAL category if requested one not found
                int ridx = indexOfFirstRealCategory();
                String rname = categoryItems.get(ridx).categoryName;
                updateChannelListFor(rname);
                try {
                    categoryAdapter.setSelectedPosition(ridx);
                    categoryList.scrollToPosition(ridx);
                } catch (Exception ignored) {}
            }
            // Post channel caret to last channel if requested by resume and no explicit pending start
            if (TextUtils.isEmpty(pendingStartCategory) && !TextUtils.isEmpty(lastKey)) {
                final String fLastKey = lastKey;
                // Posted so it runs after the list swap queued by updateChannelListFor, when
                // currentChannels holds the resumed category's channels.
                channelList.post(() -> {
                    try {
                        int pos = -1;
                        for (int i = 0; i < currentChannels.size(); i++) {
                            ChannelManager.Channel ch = currentChannels.get(i);
                            String k = buildChannelKey(ch);
                            if (!TextUtils.isEmpty(k) && k.equals(fLastKey)) { pos = i; break; }
                        }
                        if (pos >= 0) {
                            currentSelectedIndex = pos;
                            channelAdapter.setSelectedPosition(pos);
                            channelList.scrollToPosition(pos);
                            final int selectedPos = pos;
                            // The view holder exists only after the layout pass that follows
                            // scrollToPosition, so focus is requested one post later.
                            channelList.post(() -> {
                                RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(selectedPos);
                                if (vh != null && vh.itemView != null) vh.itemView.requestFocus();
                            });
                            ChannelManager.Channel toPlay = currentChannels.get(selectedPos);
                            if (toPlay != null) {
                                // Plays unless the adult lock is active, the channel is adult and
                                // the session has not been unlocked.
                                if (!isAdultLockActive() || !toPlay.isAdult || adultUnlocked) {
                                    playChannel(toPlay);
                                    fetchEpgForChannel(toPlay);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            return;
        }

        // Fallback when no categories are loaded yet
        if (categoriesMap.isEmpty()) {
            String fallbackCat;
            if (!TextUtils.isEmpty(pendingStartCategory)) {
                if ("favorites".equalsIgnoreCase(pendingStartCategory)) {
                    fallbackCat = getString(R.string.favorites);
                } else if ("all".equalsIgnoreCase(pendingStartCategory)) {
                    fallbackCat = getFirstRealCategoryName();
                } else {
                    fallbackCat = pendingStartCategory;
                }
            } else if (!TextUtils.isEmpty(lastCat)) {
                fallbackCat = lastCat;
            } else {
                fallbackCat = getFirstRealCategoryName();
            }
            updateChannelListFor(fallbackCat);
            int idx = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                ChannelManager.Category c = categoryItems.get(i);
                if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(fallbackCat)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                try {
                    categoryAdapter.setSelectedPosition(idx);
                    categoryList.scrollToPosition(idx);
                } catch (Exception ignored) {}
            }
        }
    }

    /** Show saved user order for live categories, appending any new server-side categories not yet in saved order. */
    private List<ChannelManager.Category> applySavedLiveOrder(List<ChannelManager.Category> base) {
        if (settingsManager == null || base == null || base.isEmpty()) return base;
        List<String> saved = settingsManager.getLiveCategoryOrder();
        if (saved == null || saved.isEmpty()) return base;
        Map<String, ChannelManager.Category> byName = new LinkedHashMap<>();
        for (ChannelManager.Category c : base) {
            if (c != null && c.categoryName != null && !c.categoryName.trim().isEmpty()) {
                byName.put(c.categoryName.trim(), c);
            }
        }
        List<ChannelManager.Category> ordered = new ArrayList<>();
        for (String name : saved) {
            if (name == null || name.trim().isEmpty()) continue;
            // remove() means a name listed twice in the saved order places its category only once.
            ChannelManager.Category c = byName.remove(name.trim());
            if (c != null) ordered.add(c);
        }
        ordered.addAll(byName.values());
        return ordered;
    }

    private int indexOfFirstRealCategory() {
        for (int i = 0; i < categoryItems.size(); i++) {
            ChannelManager.Category c = categoryItems.get(i);
            if (c == null) continue;
            String id = c.categoryId != null ? c.categoryId.toLowerCase(Locale.ROOT) : "";
            String name = c.categoryName != null ? c.categoryName : "";
            // An entry counts as virtual by its id, compared after lowercasing with Locale.ROOT,
            // or by its localized or English name.
            if ("favorites".equals(id) || "recent".equals(id)) continue;
            if (equalsAny(name, getString(R.string.favorites), "favorites")) continue;
            if (equalsAny(name, getString(R.string.label_last_watched), "recent")) continue;
            return i; // first non-virtual category
        }
        // 0 is returned even for an empty list, so callers indexing categoryItems need at least
        // one entry.
        return 0; // fallback to first element if all are virtual
    }

    private String getFirstRealCategoryName() {
        int idx = indexOfFirstRealCategory();
        if (idx >= 0 && idx < categoryItems.size()) {
            ChannelManager.Category c = categoryItems.get(idx);
            return c != null ? (c.categoryName != null ? c.categoryName : c.categoryId) : null;
        }
        return null;
    }

    // ---------------- Channel List Management ----------------

    private void updateChannelListFor(String category) {
        Log.d("RebuiltChannelPage", "updateChannelListFor called with category: " + category);
        
        List<ChannelManager.Channel> list = new ArrayList<>();
        
        // Remember the category being shown
        lockedCategory = category;
        
        // Virtual labels are checked before real names, so a real category whose name matches one
        // of these labels shows the virtual list instead. The real-name lookup in categoriesMap is
        // exact, unlike the case-insensitive matching used for selection.
        if (equalsAny(category, getString(R.string.label_all), "all")) {
            list.addAll(allChannelsMaster);
        } else if (equalsAny(category, getString(R.string.search_results), "search")) {
            // Special case: search results category
            list.addAll(searchResults);
        } else if (equalsAny(category, getString(R.string.favorites), "favorites") || "Favoriler".equalsIgnoreCase(category)) {
            // Build favorite list from the current master list
            list.addAll(buildFavoriteListFromMaster());
        } else if (equalsAny(category, getString(R.string.label_last_watched), "recent")) {
            // Reversed so the most recently added key is listed first. Keys with no matching
            // channel are skipped, so this list can be shorter than the count shown on the Recent
            // category.
            ArrayList<String> tmp = new ArrayList<>(recentKeys);
            Collections.reverse(tmp);
            for (String k : tmp) {
                ChannelManager.Channel ch = findChannelByKey(k);
                if (ch != null) list.add(ch);
            }
        } else {
            ChannelManager.Category c = categoriesMap.get(category);
            if (c != null && c.channels != null) list.addAll(c.channels);
        }

        // Remember how many channels the category has
        lockedCategoryChannelCount = list.size();
        Log.d("RebuiltChannelPage", "Category locked: " + lockedCategory + " with " + lockedCategoryChannelCount + " channels");

        final List<ChannelManager.Channel> snapshot = list;
        
        // Only restore last channel if we're returning to the SAME category
        // When switching categories, always start from beginning (index 0)
        int targetIndex = 0;
        try {
            SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String lastCat = sp.getString("live_last_category", null);
            
            // Only restore last channel if category name matches (case-insensitive)
            boolean isSameCategory = !TextUtils.isEmpty(lastCat) && category != null && category.equalsIgnoreCase(lastCat);
            Log.d("RebuiltChannelPage", "Category switch check: lastCat='" + lastCat + "', currentCat='" + category + "', isSame=" + isSameCategory);
            
            if (!isSameCategory) {
                // Different category selected - always start from beginning
                targetIndex = 0;
                Log.d("RebuiltChannelPage", "Different category - starting from first channel (index 0)");
            } else {
                // Same category - restore last channel if it exists in this category
                String lastKey = sp.getString("live_last_channel_key", null);
                // If the saved key is not in this list, targetIndex stays 0.
                if (!TextUtils.isEmpty(lastKey) && !snapshot.isEmpty()) {
                    for (int i = 0; i < snapshot.size(); i++) {
                        String k = buildChannelKey(snapshot.get(i));
                        if (!TextUtils.isEmpty(k) && k.equals(lastKey)) {
                            targetIndex = i;
                            Log.d("RebuiltChannelPage", "Same category - restored to last channel at index: " + i);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Clamp target index to valid range
        if (targetIndex < 0) targetIndex = 0;
        // An empty list clamps to 0. The UI block below then treats that as no selection (-1).
        if (targetIndex >= snapshot.size()) {
            targetIndex = Math.max(0, snapshot.size() - 1);
        }
        
        Log.d("RebuiltChannelPage", "Final channel list size for category '" + category + "': " + snapshot.size());
        Log.d("RebuiltChannelPage", "Target channel index for category '" + category + "': " + targetIndex);

        final int finalTargetIndex = targetIndex;
        // currentChannels is replaced only here, on the UI thread. The adapter receives snapshot
        // itself, while currentChannels gets a copy of it.
        runOnUiThread(() -> {
            currentChannels.clear();
            currentChannels.addAll(snapshot);
            channelAdapter.updateChannels(snapshot);
            if (!snapshot.isEmpty()) {
                int idx = (finalTargetIndex >= snapshot.size()) ? Math.max(0, snapshot.size() - 1) : finalTargetIndex;
                currentSelectedIndex = idx;
                if (channelAdapter != null) {
                    channelAdapter.setSelectedPosition(idx);
                }
                ensureChannelRowVisible(idx, false);
            } else {
                currentSelectedIndex = -1;
            }
        });
    }

    /**
     * Results follow favoriteKeys order, not master order. Favorite keys with no channel in the
     * master list are dropped. Empty if either collection is empty.
     */
    private List<ChannelManager.Channel> buildFavoriteListFromMaster() {
        List<ChannelManager.Channel> out = new ArrayList<>();
        if (allChannelsMaster.isEmpty() || favoriteKeys.isEmpty()) return out;
        
        // Build map of master channels by key for O(1) lookup
        LinkedHashMap<String, ChannelManager.Channel> byKey = new LinkedHashMap<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String k = buildChannelKey(c);
            // When several master channels build the same key, the first one wins. Null keys are
            // never matched.
            if (k != null && !byKey.containsKey(k)) {
                byKey.put(k, c);
            }
        }
        
        // Collect favorites in order of favoriteKeys (preserves user's order)
        for (String fav : favoriteKeys) {
            ChannelManager.Channel c = byKey.get(fav);
            if (c != null) out.add(c);
        }
        
        return out;
    }

    /**
     * Example: "News HD!" becomes "order_news_hd_". Any character outside a-z, 0-9 and _ is
     * replaced, including non-ASCII letters, so "Haber 1" and "haber-1" share one key. A null
     * category uses "order_default".
     */
    private String orderKeyFor(String category) {
        String key = (category == null) ? "default" : category.trim().toLowerCase(Locale.ROOT);
        key = key.replaceAll("[^a-z0-9_]+", "_");
        return "order_" + key;
    }

    private void saveCategoryOrder(String category, List<ChannelManager.Channel> channels) {
        if (channels == null) return;
        SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        for (ChannelManager.Channel c : channels) {
            // The stored id falls back from streamId to name to streamUrl, taking the first one
            // that is non-empty.
            String id = !TextUtils.isEmpty(c.streamId) ? c.streamId : (!TextUtils.isEmpty(c.name) ? c.name : c.streamUrl);
            arr.put(id);
        }
        sp.edit().putString(orderKeyFor(category), arr.toString()).apply();
    }

    /**
     * Selection order: the entry whose id matches the active playlist id, then the first entry
     * flagged active, then the first non-demo entry, then the first entry with a url. Entries
     * without a url are never chosen. Malformed JSON or any other error falls back to
     * last_playlist_url. Null is returned when neither source yields a url.
     */
    private String resolvePrimaryPlaylistUrl() {
        SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
        try {
            String json = sp.getString("playlist_data", null);
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                JSONArray urls = obj.optJSONArray("urls");
                if (urls != null && urls.length() > 0) {
                    // Prefer the entry matching the active playlist id
                    String preferredId = obj.optString("active_playlist_id", "");
                    // An empty active_playlist_id in playlist_data defers to the playlist_id
                    // setting, which may be null. The isEmpty check below handles that.
                    if (TextUtils.isEmpty(preferredId)) {
                        try {
                            preferredId = getSharedPreferences("tvix_settings", MODE_PRIVATE).getString("playlist_id", null);
                        } catch (Exception ignored) {}
                    }
                    JSONObject preferred = null;
                    JSONObject active = null;
                    JSONObject nonDemo = null;
                    JSONObject first = null;
                    for (int i = 0; i < urls.length(); i++) {
                        JSONObject u = urls.optJSONObject(i);
                        if (u == null) continue;
                        String url = u.optString("url");
                        if (TextUtils.isEmpty(url)) continue;
                        if (first == null) first = u;
                        // An entry without an id is matched by its index as text, so a preferred
                        // id of "0" selects the first entry that has no id.
                        String id = u.optString("id", String.valueOf(i));
                        if (preferred == null && !TextUtils.isEmpty(preferredId) && preferredId.equalsIgnoreCase(id)) {
                            preferred = u;
                        }
                        if (active == null && u.optBoolean("active", false)) {
                            active = u;
                        }
                        boolean demo = PlaylistFilterUtils.isAdminDemoEntry(
                                id, u.optString("name", ""), u.optString("type", ""), url);
                        if (!demo && nonDemo == null) nonDemo = u;
                    }
                    JSONObject chosen = preferred != null ? preferred
                            : (active != null ? active : (nonDemo != null ? nonDemo : first));
                    if (chosen != null) {
                        String url = chosen.optString("url");
                        if (!TextUtils.isEmpty(url)) return applyMacPlaceholders(url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "resolvePrimaryPlaylistUrl error", e);
        }
        String last = sp.getString("last_playlist_url", null);
        if (!TextUtils.isEmpty(last)) return applyMacPlaceholders(last);
        return null;
    }

}
