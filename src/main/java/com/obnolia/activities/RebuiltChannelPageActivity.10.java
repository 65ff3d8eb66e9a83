package com.obnolia.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.players.SpecialFormatPlaybackManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Channel browser with a category list, a channel list, a player and a search overlay, driven
 * mainly by remote-control keys.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity 
    implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {

    // Core components
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private RecyclerView categoryList, channelList;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private SpecialFormatPlaybackManager specialFormatManager;
    // Search UI
    private RecyclerView searchResultList;
    private ChannelAdapter searchAdapter;
    
    // Advanced Search Overlay
    private View searchOverlay;

    // Data
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();

    // Search
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>(); // master snapshot for incremental search
    private final List<ChannelManager.Channel> searchResults = new ArrayList<>();
    private String pendingSearchQuery = null;

    
    // Favorites
    private final java.util.LinkedHashSet<String> favoriteKeys = new java.util.LinkedHashSet<>(); // persisted favorite channel keys

    // State
    private String selectedCategory;
    private boolean isFullscreen = false;
    /**
     * Time of the last fullscreen exit by OK or BACK, used for the 200 ms debounce.
     */
    private long lastOkHandledAtMs = 0L;
    /**
     * OK and ENTER key events are dropped while elapsedRealtime is below this value.
     */
    private long swallowOkUntilMs = 0L;

    // System services
    private AudioManager audioManager;
    
    // Per-channel move mode: true = swap adjacent channels, false = normal navigation
    private boolean isMoveMode = false;
    
    // Currently selected channel index
    private int currentSelectedIndex = -1;
    /**
     * Volatile because the search thread reads it while the UI thread sets it.
     */
    private volatile boolean searchCancel = false;
    private volatile Thread searchThread = null;
    private boolean adultUnlocked = false;
    
    // Category stability - lock current category to prevent accidental changes during DPAD navigation
    private String lockedCategory = null; // Only scroll channels within this category when NOT fullscreen
    /**
     * Upper bound for DPAD navigation in the channel list; 0 or less blocks UP and DOWN there.
     */
    private int lockedCategoryChannelCount = 0; // Channel count in locked category

    /**
     * Keys are routed in this order: volume, digits, OK cooldown, fullscreen keys, then channel
     * list navigation. Anything left goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Always handle hardware volume even before other logic
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Volume is checked first so it works in every state, including fullscreen and during
            // the OK cooldown. The special-format manager gets first refusal; otherwise the music
            // stream is adjusted with the system volume UI. Both volume keys are always consumed.
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_UP) {
                if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(true)) return true;
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            } else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(false)) return true;
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        
        // Handle numeric key input (0-9 keys)
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 - KEYCODE_0 gives 7.
                int numericValue = code - KeyEvent.KEYCODE_0;
                handleNumericKeyInput(numericValue);
                return true; // Consume the event
            }
        }
        
        // Swallow ONLY OK keys within cooldown
        if (event != null) {
            int action = event.getAction();
            int code = event.getKeyCode();
            // elapsedRealtime is monotonic, so the cooldown is not affected by wall-clock changes.
            long now = SystemClock.elapsedRealtime();
            // Only swallow OK keys, do NOT swallow DOWN/UP channel navigation keys
            if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)
                    && isOkKey(code)
                    && now < swallowOkUntilMs) {
                return true; // Block only ENTER/OK during cooldown, allow DPAD for channel nav
            }
        }

        // In fullscreen, handle UP/DOWN/OK/BACK here
        if (isFullscreen && event != null) {
            int action = event.getAction();
            int code = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
                long now = SystemClock.elapsedRealtime();
                // Handle OK and BACK to exit fullscreen
                if (isOkKey(code) || code == KeyEvent.KEYCODE_BACK) {
                    // OK and BACK arrive as both DOWN and UP. The 200 ms window makes a quick
                    // press exit fullscreen only once, while both events are still consumed.
                    if (now - lastOkHandledAtMs > 200) { // debounce
                        lastOkHandledAtMs = now;
                        exitFullscreen();
                    }
                    return true;
                }
                // Handle channel navigation keys ONLY during DOWN event
                if (action == KeyEvent.ACTION_DOWN) {
                    if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                        moveChannelWhileFullscreen(-1);
                        return true;
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        moveChannelWhileFullscreen(1);
                        return true;
                    }
                }
            }
        }

        // Handle DPAD keys on focused channelList - restricted to locked category only
        if (!isFullscreen && event != null && channelList != null && channelList.hasFocus()) {
            int action = event.getAction();
            int code = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN) {
                // UP key - previous channel (ONLY within locked category)
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                    // ===== CATEGORY STABILITY GUARD =====
                    if (!isCategoryLocked()) {
                        Log.w("RebuiltChannelPage", "Category lock broken during UP navigation - reloading category");
                        // Attempt to reload the locked category
                        reloadLockedCategory();
                    }
                    // Bounds come from lockedCategoryChannelCount, not from currentChannels, so
                    // navigation stays within the count recorded for the locked category.
                    int size = lockedCategoryChannelCount;
                    if (size <= 0) {
                        // No channels in locked category - do NOT allow scrolling
                        Log.w("RebuiltChannelPage", "No channels in locked category - ignoring UP");
                        return true; // Consume event, prevent scrolling
                    }
                    
                    // Clamp currentSelectedIndex to the locked category bounds
                    if (currentSelectedIndex < 0) currentSelectedIndex = 0;
                    if (currentSelectedIndex >= size) currentSelectedIndex = size - 1;

                    
                    // Only allow scrolling within the locked category.
                    // If at the first channel of the locked category, DO NOT allow UP (prevent crossing to previous category).
                    if (currentSelectedIndex <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Already at first channel - blocking UP key (no circular scroll)");
                        return true; // Consume event, prevent any scrolling
                    }
                    
                    // Simple upward movement - always stay within bounds
                    int newIndex = currentSelectedIndex - 1;
                    Log.d("RebuiltChannelPage", "dispatchKeyEvent: UP key (LOCKED to " + lockedCategory + ") - currentIndex=" + currentSelectedIndex + " -> target=" + newIndex + " / size=" + size);
                    currentSelectedIndex = newIndex;
                    ensureChannelRowVisible(newIndex, true);
                    return true;
                }
                // DOWN key - next channel (ONLY within locked category)
                if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    // ===== CATEGORY STABILITY GUARD =====
                    if (!isCategoryLocked()) {
                        Log.w("RebuiltChannelPage", "Category lock broken during DOWN navigation - reloading category");
                        // Attempt to reload the locked category
                        reloadLockedCategory();
                    }
                    int size = lockedCategoryChannelCount;
                    if (size <= 0) {
                        // No channels in locked category - do NOT allow scrolling
                        Log.w("RebuiltChannelPage", "No channels in locked category - ignoring DOWN");
                        return true; // Consume event, prevent scrolling
                    }
                    
                    // Clamp currentSelectedIndex to the locked category bounds
                    if (currentSelectedIndex < 0) currentSelectedIndex = 0;
                    if (currentSelectedIndex >= size) currentSelectedIndex = size - 1;

                    
                    // Only allow scrolling within the locked category.
                    // If at the last channel of the locked category, DO NOT allow DOWN (prevent crossing to next category).
                    if (currentSelectedIndex >= size - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Already at last channel - blocking DOWN key (no circular scroll)");
                        return true; // Consume event, prevent any scrolling
                    }
                    
                    // Simple downward movement - always stay within bounds
                    int newIndex = currentSelectedIndex + 1;
                    Log.d("RebuiltChannelPage", "dispatchKeyEvent: DOWN key (LOCKED to " + lockedCategory + ") - currentIndex=" + currentSelectedIndex + " -> target=" + newIndex + " / size=" + size);
                    currentSelectedIndex = newIndex;
                    ensureChannelRowVisible(newIndex, true);
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void moveChannelWhileFullscreen(int delta) {
        try {
            if (currentChannels == null || currentChannels.isEmpty()) return;
            if (currentSelectedIndex < 0 || currentSelectedIndex >= currentChannels.size()) {
                // An out-of-range index is clamped first: -1 becomes 0, and 7 with 5 channels
                // becomes 4.
                currentSelectedIndex = Math.max(0, Math.min(currentSelectedIndex, currentChannels.size() - 1));
            }
            int target = currentSelectedIndex + delta;
            // Fullscreen zapping wraps around, unlike list navigation: with 5 channels, -1 from
            // index 0 goes to 4 and +1 from index 4 goes to 0.
            if (target < 0) target = currentChannels.size() - 1;
            if (target >= currentChannels.size()) target = 0;
            ChannelManager.Channel next = currentChannels.get(target);
            // Adult channels need the PIN before playing; once it is accepted, adultUnlocked stays
            // true and later adult channels play without asking.
            if (next != null && next.isAdult && isAdultLockActive() && !adultUnlocked) {
                final int finalTarget = target;
                promptAdultPin(() -> {
                    adultUnlocked = true;
                    currentSelectedIndex = finalTarget;
                    channelAdapter.setSelectedPosition(finalTarget);
                    playChannel(next);
                });
                return;
            }
            currentSelectedIndex = target;
            if (channelAdapter != null) channelAdapter.setSelectedPosition(target);
            playChannel(next);
        } catch (Exception ignored) {}
    }

    private void highlightLegend(View legendView) {
        if (legendView == null) return;

        // Store original background color
        final int originalColor;
        // Only plain color backgrounds can be restored. Any other drawable falls back to
        // transparent, and the animation ends by replacing the background with that solid color.
        Drawable background = legendView.getBackground();
        if (background instanceof ColorDrawable) {
            originalColor = ((ColorDrawable) background).getColor();
        } else {
            originalColor = Color.TRANSPARENT; // Fallback
        }

        // Highlight color
        final int highlightColor = Color.WHITE;

        // Flashes white and fades back to the original color over 500 ms.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor, originalColor);
        colorAnimation.setDuration(500); // milliseconds

        colorAnimation.addUpdateListener(animator -> {
            legendView.setBackgroundColor((int) animator.getAnimatedValue());
        });

        colorAnimation.start();
    }

    private void toggleMoveMode() {
        isMoveMode = !isMoveMode;
        Toast.makeText(this, isMoveMode ? R.string.label_move_mode_on : R.string.label_move_mode_off, Toast.LENGTH_SHORT).show();
    }

    private void performMove(int direction) {
        if (currentSelectedIndex < 0) return;
        int newIndex = currentSelectedIndex + direction;

        // Moves past either end of the list are ignored, and an index of -1 is rejected above.
        if (newIndex >= 0 && newIndex < currentChannels.size()) {
            Collections.swap(currentChannels, currentSelectedIndex, newIndex);
            currentSelectedIndex = newIndex;

            if (channelAdapter != null) {
                // By now currentSelectedIndex already holds newIndex, so currentSelectedIndex -
                // direction is the old position; with direction +1 and old index 4 this reports a
                // move 4 -> 5. The swap and the move notification only agree for adjacent rows,
                // i.e. a direction of 1 or -1.
                channelAdapter.notifyItemMoved(currentSelectedIndex - direction, newIndex);
                channelAdapter.setSelectedPosition(currentSelectedIndex);
            }
            channelList.scrollToPosition(currentSelectedIndex);
            
            // Save the new order
            saveCategoryOrder(selectedCategory, currentChannels);
        }
    }

    private void showSearchDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_search, null);

        EditText input = view.findViewById(R.id.searchInput);
        TextView btnCancel = view.findViewById(R.id.btnCancel);
        TextView btnSearch = view.findViewById(R.id.btnSearch);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSearch.setOnClickListener(v -> {
            String q = input.getText() != null ? input.getText().toString().trim() : "";
            // Empty or blank input just closes the dialog.
            if (!TextUtils.isEmpty(q)) {
                requestIncrementalSearch(q);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    private void updateSearchCategory(List<ChannelManager.Channel> results) {
        searchResults.clear();
        searchResults.addAll(results);
        String label = getString(R.string.search_results);
        boolean exists = false;
        for (ChannelManager.Category c : categoryItems) {
            if ("search".equals(c.categoryId)) {
                c.channelCount = searchResults.size();
                exists = true;
                break;
            }
        }
        if (!exists) {
            ChannelManager.Category searchCat = new ChannelManager.Category("search", label, "virtual");
            searchCat.channelCount = searchResults.size();
            // The virtual search category goes in at position 3, or at the end when there are
            // fewer than 3 categories; later searches reuse it and only update its count.
            categoryItems.add(Math.min(3, categoryItems.size()), searchCat);
        }
        // Posted to the UI thread so this can be called from any thread.
        runOnUiThread(() -> categoryAdapter.updateCategories(categoryItems));
    }

    private void requestIncrementalSearch(String query) {
        // Until channels are loaded, the query is kept in pendingSearchQuery instead of searching
        // an empty list.
        if (allChannelsMaster.isEmpty()) {
            pendingSearchQuery = query;
            Toast.makeText(this, getString(R.string.loading_channels), Toast.LENGTH_SHORT).show();
            return;
        }
        startIncrementalSearch(query);
    }

    private void startIncrementalSearch(String query) {
        if (searchThread != null && searchThread.isAlive()) {
            searchCancel = true;
            // The previous search gets the cancel flag and at most 200 ms to stop before the flag
            // is reset for the new one.
            try { searchThread.join(200); } catch (InterruptedException ignored) {}
        }
        searchCancel = false;
        showSearchOverlay();
        updateSearchOverlay(new ArrayList<>());
        String q = query.toLowerCase(Locale.getDefault());
        searchThread = new Thread(() -> {
            List<ChannelManager.Channel> acc = new ArrayList<>();
            for (ChannelManager.Channel c : allChannelsMaster) {
                // A cancelled search returns without posting its final results.
                if (searchCancel) return;
                String name = (c != null && c.name != null) ? c.name.toLowerCase(Locale.getDefault()) : "";
                boolean adult = isAdultEntry(c);
                // Adult entries are never listed in search results, whatever the query. Name and
                // query are both lowercased with the default locale, so this is a case-insensitive
                // substring match.
                if (!adult && name.contains(q)) {
                    acc.add(c);
                    // Publish partial results every 20 matches
                    if (acc.size() % 20 == 0) {
                        // A copy is posted because acc keeps growing on the worker thread while
                        // the UI thread reads it.
                        runOnUiThread(() -> updateSearchOverlay(new ArrayList<>(acc)));
                    }
                }
            }
            runOnUiThread(() -> updateSearchOverlay(new ArrayList<>(acc)));
        }, "IncrementalSearchThread");
        searchThread.start();
    }

    private void showSearchOverlay() {
        try {
            if (searchOverlay != null) {
                searchOverlay.setVisibility(View.VISIBLE);
                if (searchResultList != null) searchResultList.requestFocus();
            }
        } catch (Exception ignored) {}
    }

    private void hideSearchOverlay() {
        try {
            if (searchOverlay != null) searchOverlay.setVisibility(View.GONE);
            if (channelList != null) channelList.requestFocus();
        } catch (Exception ignored) {}
    }

    private void updateSearchOverlay(List<ChannelManager.Channel> results) {
        try {
            searchResults.clear();
            searchResults.addAll(results);
            if (searchAdapter != null) {
                searchAdapter.updateChannels(searchResults);
            }
        } catch (Exception ignored) {}
    }

    private boolean isAdultEntry(ChannelManager.Channel c) {
        if (c == null) return false;
        if (c.isAdult) return true;
        String n = c.name != null ? c.name.toLowerCase(Locale.ROOT) : "";
        String cat = c.categoryName != null ? c.categoryName.toLowerCase(Locale.ROOT) : "";
        return containsAdultTerm(n) || containsAdultTerm(cat);
    }

    private boolean containsAdultTerm(String s) {
        if (s == null) return false;
        return s.contains("xxx") || s.contains("erotik") || s.contains("adult") || s.contains("sex");
    }

    private void handleSearchResultClick(int index) {
        if (index < 0 || index >= searchResults.size()) return;
        ChannelManager.Channel ch = searchResults.get(index);
        if (ch == null) return;
        // Navigate to the category of this channel and focus it
        String targetCat = ch.categoryName != null ? ch.categoryName : ch.groupTitle;
        if (!TextUtils.isEmpty(targetCat)) {
            // Switch to target category
            updateChannelListFor(targetCat);
            // Focus the category in the left list
            int catIdx = indexOfCategoryByName(targetCat);
            if (catIdx >= 0) {
                try {
                    if (categoryAdapter != null) categoryAdapter.setSelectedPosition(catIdx);
                } catch (Exception ignored) {}
                ensureCategoryRowVisible(catIdx, false);
            }
            // Try to auto-select this channel in current channels list
            int pos = -1;
            for (int i = 0; i < currentChannels.size(); i++) {
                ChannelManager.Channel cc = currentChannels.get(i);
                // The channel is found again by streamUrl, and the first match wins. When nothing
                // matches, the category is still switched but nothing is selected or played.
                if (cc != null && TextUtils.equals(cc.streamUrl, ch.streamUrl)) { pos = i; break; }
            }
            if (pos >= 0) {
                try {
                    if (channelAdapter != null) channelAdapter.setSelectedPosition(pos);
                    if (channelList != null) channelList.scrollToPosition(pos);
                } catch (Exception ignored) {}
                onChannelSelected(pos);
            }
        }
        // The overlay is hidden on every valid click, even when no category could be resolved; an
        // out-of-range index returns earlier and leaves the overlay open.
        hideSearchOverlay();
    }

    private int indexOfCategoryByName(String name) {
        if (TextUtils.isEmpty(name)) return -1;
        for (int i = 0; i < categoryItems.size(); i++) {
            ChannelManager.Category c = categoryItems.get(i);
            if (c == null) continue;
            String n = c.categoryName != null ? c.categoryName : c.categoryId;
            // The match is case-insensitive against the name (or the id when the name is null) and
            // also against the id.
            if (n != null && n.equalsIgnoreCase(name)) return i;
            if (c.categoryId != null && c.categoryId.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private int computeFavoriteCountFromMaster() {
        // Only favorites still present in the master list are counted, so stale keys do not
        // inflate the number.
        if (favoriteKeys.isEmpty() || allChannelsMaster.isEmpty()) return 0;
        HashSet<String> present = new HashSet<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String key = buildChannelKey(c);
            if (key != null) present.add(key);
        }
        int count = 0;
        for (String fav : favoriteKeys) if (present.contains(fav)) count++;
        return count;
    }
    
    private void cleanupFavoritesAgainstMaster() {
        // Returning when the master list is empty keeps favorites intact until channels have
        // loaded; otherwise every key would look invalid and would be dropped and persisted.
        if (favoriteKeys.isEmpty() || allChannelsMaster.isEmpty()) return;
        HashSet<String> valid = new HashSet<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String k = buildChannelKey(c);
            if (k != null) valid.add(k);
        }
        LinkedHashSet<String> newSet = new LinkedHashSet<>(favoriteKeys);
        newSet.retainAll(valid);
        // Favorites are rewritten and persisted only when some key was removed; LinkedHashSet
        // keeps the remaining keys in their original order.
        if (newSet.size() != favoriteKeys.size()) {
            favoriteKeys.clear();
            favoriteKeys.addAll(newSet);
            persistFavorites();
        }
    }

    private void toggleFavorite() {
        if (currentSelectedIndex < 0 || currentSelectedIndex >= currentChannels.size()) {
            return;
        }
        
        ChannelManager.Channel ch = currentChannels.get(currentSelectedIndex);
        
        // ===== SECURITY RULE: FOR ADULTS channels cannot be added to favorites =====
        // If channel or the selected category is adult, block this action
        boolean isAdultChannel = ch.isAdult || isAdultCategoryName(selectedCategory);
        // Only adding is blocked; an adult channel already marked favorite can still be removed.
        if (isAdultChannel && !ch.isFavorite) {
            // Trying to ADD adult channel to favorites - BLOCK IT
            Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS channel cannot be added to favorites: " + ch.name);
            Toast.makeText(this, R.string.adult_channels_favorite_blocked, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Toggle favorite
        ch.isFavorite = !ch.isFavorite;
        
        // Persist favorite state
        updateFavoriteInPrefs(ch, ch.isFavorite);
        
        // Rebuild categories
        rebuildCategoriesWithVirtuals();
        
        // Switch to favorites category
        try {
            // After any toggle the page switches to favorites, found here by its display name but
            // in the loop below by the "favorites" id.
            selectedCategory = getString(R.string.favorites);
            updateChannelListFor(selectedCategory);
            
            // Find and select favorites category
            int favIndex = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                if ("favorites".equalsIgnoreCase(categoryItems.get(i).categoryId)) {
                    favIndex = i;
                    break;
                }
            }
            if (favIndex >= 0 && categoryAdapter != null) {
                categoryAdapter.setSelectedPosition(favIndex);
                categoryList.scrollToPosition(favIndex);
            }
        } catch (Exception e) {
            // Silent
        }
        
        // Only adding shows a toast; removal is silent.
        if (ch.isFavorite) {
            Toast.makeText(this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
        }
        
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }
    
    private List<ChannelManager.Channel> getAdapterSnapshot() {
        // Returns a copy, so callers can iterate over it or change it without affecting
        // currentChannels.
        return new ArrayList<>(currentChannels);
    }
    
    /**
     * Releases the player and detaches it from the view so playback can restart cleanly.
     */
    private void rebuildDecoderForSecurityReset() {
        try {
            Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Starting decoder rebuild (Security Pattern)");
            
            // Stop and release the player
            if (exoPlayer != null) {
                try {
                    exoPlayer.pause();
                    exoPlayer.stop();
                    exoPlayer.clearMediaItems();
                    exoPlayer.release();
                    Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: ExoPlayer released");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error releasing ExoPlayer: " + e.getMessage());
                }
                exoPlayer = null;
            }
            
            // Detach from playerView if present (keep view visible, just detach player)
            if (playerView != null) {
                try {
                    // The view stays visible with no player attached.
                    playerView.setPlayer(null);
                    Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: PlayerView detached (kept visible)");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error detaching playerView: " + e.getMessage());
                }
            }
            
            // Request garbage collection to free memory
            try {
                // System.gc is only a request, and the runtime may ignore it.
                System.gc();
                Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Garbage collection requested");
            } catch (Exception ignored) {}
            
            Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Decoder rebuild complete - ready for clean start");
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error: " + e.getMessage(), e);
        }
    }

}
