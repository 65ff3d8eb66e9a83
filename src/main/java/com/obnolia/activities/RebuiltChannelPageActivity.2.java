package com.obnolia.activities;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Live channel page. onPause hides and releases playback of adult channels and leaves a flag in
 * the "tvix_data" preferences. onResume reads that flag to redirect to the first normal category
 * instead of restoring the last one.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {


    private String selectedCategory;
    /**
     * -1 means no channel is selected. Every read checks this value against the size of
     * currentChannels before indexing.
     */
    private int currentSelectedIndex = -1;

    /**
     * Cleared on every onResume, so an unlock never outlives the activity going to the background.
     */
    private boolean adultUnlocked = false;

    private TextureView vlcTextureView;
    private SurfaceView vlcSurfaceView;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private RecyclerView categoryList;


    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;


    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();

        // OPTIMIZATION: Quick resume if we were just paused (not security resume)
        // Avoids re-initializing the player
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
            boolean wasWatchingAdult = prefs.getBoolean("was_watching_adult_content", false);

            // Quick resume needs three things: the flag is clear, the player was kept, and the
            // selected index is inside currentChannels. The player is non-null here only if
            // onPause took the pause-only branch, because the adult branch releases it and sets it
            // to null. This play() runs before the category restore further down, which can still
            // call playChannel on the same player.
            if (!wasWatchingAdult && exoPlayer != null && currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                // Just quick resume - player already exists and playback was already started
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume: Player exists, resuming playback immediately");
                try {
                    // Just trigger play without re-creating anything
                    exoPlayer.play();
                    Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume SUCCESS - playback resumed in ~50ms");
                } catch (Exception e) {
                    Log.w("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume failed: " + e.getMessage());
                }
            } else if (wasWatchingAdult) {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - was watching adult content");
            } else if (exoPlayer == null) {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - player was released");
            } else {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - no current channel");
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume error: " + e.getMessage());
        }

        // Reset adult unlock on resume for security
        if (adultUnlocked) {
            Log.d("RebuiltChannelPage", "[SECURITY] Resetting adult unlock on activity resume - protect background FOR ADULTS channels");
            adultUnlocked = false;
        }
        refreshParentControlState();

        // CRITICAL: Check if returning from FOR ADULTS BEFORE restoring anything
        // Use safeguard checks: category name, selectedCategory, last played channel, and WAS_WATCHING_ADULT flag
        boolean isReturningToAdultContent = false;
        String or_category = selectedCategory;

        // Check 0: WAS_WATCHING_ADULT flag
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
            // Once the flag is set it decides the outcome on its own, and checks 1 and 2 are
            // skipped.
            isReturningToAdultContent = prefs.getBoolean("was_watching_adult_content", false);
            if (isReturningToAdultContent) {
                Log.d("RebuiltChannelPage", "[SECURITY] WAS_WATCHING_ADULT flag detected - will redirect to first normal category");
            }
        } catch (Exception ignored) {
            Log.e("RebuiltChannelPage", "[SECURITY] Error reading adult flag: " + ignored.getMessage());
        }

        // Check 1: Current category name (if flag didn't already catch it)
        if (!isReturningToAdultContent && TextUtils.isEmpty(or_category)) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
                or_category = prefs.getString("live_last_category", null);
            } catch (Exception ignored) {
            }
        }
        if (!isReturningToAdultContent) {
            // This test is based only on the category name.
            boolean isCurrentCategoryAdult = !TextUtils.isEmpty(or_category) && isAdultCategoryName(or_category);

            // Check 2: Last played channel category (if still in doubt)
            boolean isLastChannelAdult = false;
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
                String lastChannelKey = prefs.getString("live_last_channel_key", null);
                if (!TextUtils.isEmpty(lastChannelKey)) {
                    // When the stored key no longer matches a loaded channel, the channel does not
                    // count as adult.
                    ChannelManager.Channel lastChannel = findChannelByKey(lastChannelKey);
                    if (lastChannel != null) {
                        // The adult name test is also applied to the category id, not just to the
                        // name.
                        isLastChannelAdult = lastChannel.isAdult || isAdultCategoryName(lastChannel.categoryId);
                        if (isLastChannelAdult) {
                            Log.d("RebuiltChannelPage", "[SECURITY] Last played channel is FOR ADULTS: " + lastChannel.name);
                        }
                    }
                }
            } catch (Exception ignored) {
                Log.e("RebuiltChannelPage", "[SECURITY] Error checking last channel: " + ignored.getMessage());
            }

            // Either signal alone is enough to redirect.
            isReturningToAdultContent = isCurrentCategoryAdult || isLastChannelAdult;
        }

        if (isReturningToAdultContent) {
            Log.d("RebuiltChannelPage", "[SECURITY] Returning from FOR ADULTS content - stopping playback and redirecting to first normal category");
            // STOP ALL PLAYBACK immediately
            try {
                // The player is stopped and emptied but not released, so it can be reused by the
                // auto-play that follows the redirect.
                if (exoPlayer != null) {
                    exoPlayer.pause();
                    exoPlayer.stop();
                    exoPlayer.clearMediaItems();
                    Log.d("RebuiltChannelPage", "[SECURITY] Player stopped and media cleared");
                }
            } catch (Exception pauseError) {
                Log.w("RebuiltChannelPage", "Failed to stop ExoPlayer on adult resume: " + pauseError.getMessage());
            }

            // DETACH ExoPlayer from PlayerView to prevent showing old video
            try {
                // Detaching and hiding happen before the posted redirect runs, so no frame from
                // the previous channel can show in between.
                if (playerView != null) {
                    playerView.setPlayer(null);
                    // IMPORTANT: Make sure black background is set
                    playerView.setBackgroundColor(0xFF000000);
                    // IMPORTANT: HIDE the playerView completely when returning from FOR ADULTS
                    playerView.setVisibility(android.view.View.GONE);
                    playerView.invalidate();
                    playerView.requestLayout();
                    Log.d("RebuiltChannelPage", "[SECURITY] Player detached, black background set, view hidden - NO video visible");
                }
            } catch (Exception detachError) {
                // Ignore detach errors
            }
        }

        applyTouchModeIfHandheld();
        try {
            // When the list, its adapter or the categories are not ready, nothing below runs. In
            // that case the adult flag is not cleared, because it is only removed inside the
            // posted redirect, and the player view stays GONE until a later resume gets here.
            if (categoryList != null && categoryAdapter != null && !categoryItems.isEmpty()) {
                // Separar clique (center/select) de foco (toque/hover)
                try {
                    // Focus and selection are decoupled while focus is restored programmatically.
                    // reenableCategoryFocusSelectIfTv switches this back afterwards.
                    categoryAdapter.enableSelectOnFocus(false);
                } catch (Exception ignored) {
                }
                // Reuse previous or_category; validate against loaded categories
                int idx = -1;

                // SECURITY: If returning from FOR ADULTS, FORCE redirect to first NORMAL category regardless of parent control state
                boolean needsRedirectToNormal = isReturningToAdultContent;

                if (needsRedirectToNormal) {
                    // FORCE: Always redirect to first normal category when leaving FOR ADULTS
                    Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS detected - redirecting to first normal category");
                    categoryList.post(() -> {
                        try {
                            Log.d("RebuiltChannelPage", "[SECURITY] Was watching FOR ADULTS content - redirecting to first normal category (parent control: " + isAdultLockActive() + ")");
                            // Find FIRST NORMAL category (not virtual, not adult) by NAME
                            int firstNormalCategoryIndex = 0;
                            for (int j = 0; j < categoryItems.size(); j++) {
                                ChannelManager.Category cat = categoryItems.get(j);
                                if (cat != null && cat.categoryName != null) {
                                    // Virtual categories are those typed "virtual" plus the fixed
                                    // ids all, favorites and recent. They are never chosen as the
                                    // redirect target.
                                    boolean isVirtual = "virtual".equalsIgnoreCase(cat.categoryType) ||
                                            cat.categoryId.equals("all") ||
                                            cat.categoryId.equals("favorites") ||
                                            cat.categoryId.equals("recent");
                                    boolean isAdult = isAdultCategoryName(cat.categoryName);

                                    if (!isVirtual && !isAdult) {
                                        firstNormalCategoryIndex = j;
                                        Log.d("RebuiltChannelPage", "[SECURITY] First normal category: " + cat.categoryName + " at index " + j);
                                        break;
                                    }
                                }
                            }

                            // Clear the flag so next resume works normally
                            // CRITICAL: Also clear last played channel to prevent ExoPlayer from auto-playing it
                            try {
                                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
                                // All three keys are cleared together. Otherwise the next resume
                                // would find the flag (check 0), the last category (check 1) or
                                // the last channel (check 2), and would redirect again.
                                prefs.edit()
                                        .remove("live_last_channel_key")
                                        .remove("live_last_category")
                                        .putBoolean("was_watching_adult_content", false)
                                        .apply();
                                Log.d("RebuiltChannelPage", "[SECURITY] Cleared last channel/category and WAS_WATCHING_ADULT flag");
                            } catch (Exception ignored) {
                            }
                            int safeIdx = firstNormalCategoryIndex;

                            // CLEAN SURFACES: Reset both player surfaces to ensure next playback works
                            try {
                                if (playerView != null) {
                                    // Detach ExoPlayer to reset the surface
                                    playerView.setPlayer(null);
                                    // Clear background to prepare for next render
                                    playerView.setBackgroundResource(0);
                                    Log.d("RebuiltChannelPage", "[SECURITY] ExoPlayer surface cleaned, ready for normal playback");
                                }
                                if (vlcTextureView != null) {
                                    vlcTextureView.setVisibility(android.view.View.VISIBLE);
                                }
                                Log.d("RebuiltChannelPage", "[SECURITY] Surfaces cleaned and ready for normal channel playback");
                            } catch (Exception surfaceError) {
                                Log.e("RebuiltChannelPage", "[SECURITY] Error cleaning surfaces: " + surfaceError.getMessage());
                            }

                            // Capture safeIdx in final variable for use in lambdas
                            final int finalSafeIdx = safeIdx;
                            // The auto-play below reads currentChannels 50 ms after this call. If
                            // the list is empty it reloads the category once and retries after
                            // another 100 ms; if it is still empty, nothing plays.
                            restoreCategoryView(finalSafeIdx);

                            // IMPORTANT: After restoring category view, auto-play first channel
                            // This ensures playback resumes immediately without needing to click category
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // Make PlayerView visible and ready
                                    if (playerView != null) {
                                        playerView.setVisibility(android.view.View.VISIBLE);
                                        playerView.setBackgroundResource(0); // Clear black background
                                        Log.d("RebuiltChannelPage", "[SECURITY] PlayerView set to VISIBLE for normal playback");
                                    }

                                    // Make sure player exists
                                    if (exoPlayer == null) {
                                        Log.d("RebuiltChannelPage", "[SECURITY] Creating ExoPlayer for safe playback");
                                        try {
                                            exoPlayer = new ExoPlayer.Builder(this).build();
                                            exoPlayer.setPlayWhenReady(true);
                                            Log.d("RebuiltChannelPage", "[SECURITY] ExoPlayer created");
                                        } catch (Exception createError) {
                                            Log.e("RebuiltChannelPage", "[SECURITY] Error creating ExoPlayer: " + createError.getMessage());
                                        }
                                    }

                                    // Auto-play first channel of the category
                                    if (currentChannels != null && !currentChannels.isEmpty()) {
                                        ChannelManager.Channel firstChannel = currentChannels.get(0);
                                        Log.d("RebuiltChannelPage", "[SECURITY] Auto-playing first channel: " + firstChannel.name);

                                        // The selected index and the adapter highlight are both
                                        // set to the channel being auto-played.
                                        currentSelectedIndex = 0;
                                        try {
                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(0);
                                        } catch (Exception ignored) {
                                        }

                                        playChannel(firstChannel);
                                        fetchEpgForChannel(firstChannel);
                                        Log.d("RebuiltChannelPage", "[SECURITY] First channel playback started immediately");
                                    } else {
                                        Log.e("RebuiltChannelPage", "[SECURITY] ERROR: currentChannels is empty!");
                                        // Try to load the category channels if they're not loaded
                                        try {
                                            ChannelManager.Category firstCat = categoryItems.get(finalSafeIdx);
                                            if (firstCat != null) {
                                                Log.d("RebuiltChannelPage", "[SECURITY] Reloading category: " + firstCat.categoryName);
                                                updateChannelListFor(firstCat.categoryName);
                                                // Now auto-play after reload
                                                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                                    if (!currentChannels.isEmpty()) {
                                                        Log.d("RebuiltChannelPage", "[SECURITY] Playing first channel after reload");
                                                        ChannelManager.Channel ch = currentChannels.get(0);
                                                        currentSelectedIndex = 0;
                                                        try {
                                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(0);
                                                        } catch (Exception ignored) {
                                                        }
                                                        playChannel(ch);
                                                        fetchEpgForChannel(ch);
                                                    }
                                                }, 100);
                                            }
                                        } catch (Exception reloadError) {
                                            Log.e("RebuiltChannelPage", "[SECURITY] Error reloading category: " + reloadError.getMessage());
                                        }
                                    }
                                } catch (Exception playError) {
                                    Log.e("RebuiltChannelPage", "[SECURITY] Error auto-playing: " + playError.getMessage());
                                }
                            }, 50); // Small delay to ensure surfaces are ready
                        } catch (Exception redirectError) {
                            Log.e("RebuiltChannelPage", "[SECURITY] Error in FOR ADULTS redirect: " + redirectError.getMessage());
                        }
                    });
                    reenableCategoryFocusSelectIfTv();
                    // The normal restore below is skipped entirely. The posted runnable above is
                    // now solely responsible for picking a category and starting playback.
                    return; // Skip the rest of the optimization logic
                }

                // Normal path: search by last or_category
                // For RecyclerView Views we cannot read the name from the view; search by last or_category or selection index
                if (TextUtils.isEmpty(or_category)) {
                    try {
                        android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
                        or_category = prefs.getString("live_last_category", null);
                    } catch (Exception ignored) {
                    }
                }
                if (!TextUtils.isEmpty(or_category)) {
                    for (int i = 0; i < categoryItems.size(); i++) {
                        ChannelManager.Category c = categoryItems.get(i);
                        // The match ignores case, and the first matching category wins.
                        if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(or_category)) {
                            idx = i;
                            break;
                        }
                    }
                }
                // With no matching category there is no restore and no auto-play; the list keeps
                // its current position.
                if (idx >= 0) {
                    // 1) Restore categories, selection and focus
                    // Capture idx in final variable for use in lambda
                    final int finalIdx = idx;
                    categoryList.post(() -> {
                        try {
                            restoreCategoryView(finalIdx);

                            // 2) Auto-play the channel without waiting for focus restoration,
                            // after a small delay so the player is initialized before calling play()
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // CRITICAL: If ExoPlayer was released (adult channel), recreate it!
                                    if (exoPlayer == null) {
                                        Log.d("RebuiltChannelPage", "[UX] ExoPlayer was released, recreating for normal playback");
                                        try {
                                            exoPlayer = new ExoPlayer.Builder(this).build();
                                            exoPlayer.setPlayWhenReady(true);
                                        } catch (Exception recreateError) {
                                            Log.e("RebuiltChannelPage", "[UX] Error recreating ExoPlayer: " + recreateError.getMessage());
                                        }
                                    }

                                    // Restore ALL player surfaces to visible
                                    if (playerView != null) {
                                        if (exoPlayer != null) {
                                            // Both adult paths detach the player from the view, so
                                            // it is attached again before the view is shown.
                                            playerView.setPlayer(exoPlayer);
                                        }
                                        // A fully transparent background replaces the black one
                                        // set when adult content was hidden.
                                        playerView.setBackgroundColor(0x00000000); // Remove black background
                                        playerView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    if (vlcTextureView != null) {
                                        vlcTextureView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    if (vlcSurfaceView != null) {
                                        vlcSurfaceView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    Log.d("RebuiltChannelPage", "[UX] All player surfaces restored");

                                    // IMMEDIATELY play the channel - don't wait for focus restoration
                                    if (currentChannels != null && !currentChannels.isEmpty()) {
                                        // Picks the channel to play: the current index if it is in
                                        // range, otherwise the remembered index for
                                        // selectedCategory if it is in range, otherwise 0. With 5
                                        // channels, currentSelectedIndex 7 and a remembered index
                                        // of 2, channel 2 plays; with no remembered index, channel
                                        // 0 plays.
                                        int indexToPlay = currentSelectedIndex;
                                        if (indexToPlay < 0 || indexToPlay >= currentChannels.size()) {
                                            // The lookup uses selectedCategory, not or_category,
                                            // so a category restored only from preferences may
                                            // fall through to index 0.
                                            Integer lastIdx = lastIndexFor(selectedCategory);
                                            if (lastIdx != null && lastIdx >= 0 && lastIdx < currentChannels.size()) {
                                                indexToPlay = lastIdx;
                                            } else {
                                                indexToPlay = 0;
                                            }
                                        }
                                        ChannelManager.Channel toPlay = currentChannels.get(indexToPlay);
                                        Log.d("RebuiltChannelPage", "[UX] AUTO-PLAYING channel: " + toPlay.name + " at index " + indexToPlay);
                                        currentSelectedIndex = indexToPlay;
                                        try {
                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(indexToPlay);
                                        } catch (Exception ignored) {
                                        }
                                        // Start playback immediately
                                        playChannel(toPlay);
                                        fetchEpgForChannel(toPlay);
                                        Log.d("RebuiltChannelPage", "[UX] Channel playback started automatically");
                                    } else {
                                        Log.w("RebuiltChannelPage", "[UX] No channels available to auto-play");
                                    }
                                } catch (Exception autoPlayError) {
                                    Log.e("RebuiltChannelPage", "[UX] Error auto-playing channel: " + autoPlayError.getMessage());
                                }
                            }, 50); // Small delay to ensure player is ready
                        } catch (Exception ignored) {
                        }
                    });
                } else {
                    // Mantém posição atual (sem forçar foco)
                    reenableCategoryFocusSelectIfTv();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper method to restore category view without auto-play
     * Used when redirecting from FOR ADULTS to normal category
     */
    private void restoreCategoryView(int idx) {
        // Update channel list for the category
        try {
            // An index outside categoryItems throws here, and the catch skips the channel-list
            // update. Selection and scrolling are still attempted below.
            ChannelManager.Category cat = categoryItems.get(idx);
            if (cat != null && cat.categoryName != null) {
                updateChannelListFor(cat.categoryName);
            }
        } catch (Exception ignored) {
        }
        // Restore selection and focus
        try {
            categoryAdapter.setSelectedPosition(idx);
            categoryList.scrollToPosition(idx);
            // After scrollToPosition the item may not be bound yet, so this can return null. In
            // that case focus goes to the list itself.
            RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(idx);
            if (vh != null && vh.itemView != null) {
                vh.itemView.requestFocus();
            } else {
                categoryList.requestFocus();
            }
        } catch (Exception ignored) {
        }
        // Re-enabled here as well because this method is also called from the posted runnables,
        // after onResume has already returned.
        reenableCategoryFocusSelectIfTv();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // SECURITY & OPTIMIZATION: Check for adult content and stop IMMEDIATELY
        try {
            boolean isCurrentlyAdult = false;

            // Check 1: Current selected category (NAME-BASED ONLY)
            if (!TextUtils.isEmpty(selectedCategory)) {
                // Check 1 uses only the category name.
                if (isAdultCategoryName(selectedCategory)) {
                    isCurrentlyAdult = true;
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: Current category is FOR ADULTS: " + selectedCategory);
                }
            }

            // Check 2: Current selected channel (adult flag or category ID)
            if (!isCurrentlyAdult && currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                ChannelManager.Channel currentChannel = currentChannels.get(currentSelectedIndex);
                if (currentChannel != null) {
                    // This applies the same two tests as check 2 in onResume: the channel's adult
                    // flag, or an adult-looking category id.
                    boolean isAdult = currentChannel.isAdult || isAdultCategoryName(currentChannel.categoryId);

                    if (isAdult) {
                        isCurrentlyAdult = true;
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: Current channel is FOR ADULTS: " + currentChannel.name);
                    }
                }
            }

            // In the adult branch the player is fully released and every surface is hidden. The
            // flag written below is what makes the next onResume skip quick resume and redirect to
            // a normal category.
            if (isCurrentlyAdult) {
                // Playing adult content - MUST release/destroy to prevent recents preview (SECURITY)
                Log.d("RebuiltChannelPage", "[SECURITY] onPause: Stopping FOR ADULTS playback IMMEDIATELY - Security Pattern");

                // CRITICAL SECURITY: Clear ALL channel state data to prevent access in recents
                clearAdultChannelState();

                // SAFEGUARD: Set preference to mark that we were watching adult content
                // This will be used in onResume to ensure we don't return to adult category
                try {
                    android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", 0);
                    // apply() updates the in-memory preferences right away and writes to disk
                    // later, so an onResume in the same process sees the flag even before the
                    // write finishes.
                    prefs.edit().putBoolean("was_watching_adult_content", true).apply();
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: Set WAS_WATCHING_ADULT flag for redirect");
                } catch (Exception ignored) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error setting adult flag: " + ignored.getMessage());
                }

                // CRITICAL: Reset category to default to prevent accidental access in recents
                resetToDefaultNormalCategory();

                if (exoPlayer != null) {
                    try {
                        exoPlayer.pause();
                        exoPlayer.stop();
                        exoPlayer.clearMediaItems();
                        exoPlayer.release();
                        // Setting the player to null is the signal onResume uses to skip quick
                        // resume and to build a new player before auto-play.
                        exoPlayer = null;
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: ExoPlayer RELEASED completely");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error releasing player: " + e.getMessage());
                    }
                }

                if (playerView != null) {
                    try {
                        playerView.setPlayer(null);
                        // A black background plus GONE keeps the last adult frame out of the task
                        // preview.
                        playerView.setBackgroundColor(0xFF000000);
                        // CRITICAL SECURITY: HIDE the view completely to prevent preview in recents
                        playerView.setVisibility(android.view.View.GONE);
                        playerView.invalidate();
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: Player view hidden and cleared");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error hiding player view: " + e.getMessage());
                    }
                }

                // IMPORTANT: Also release VLC if active
                try {
                    releaseVlc();
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: VLC Player RELEASED completely");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error releasing VLC player: " + e.getMessage());
                }

                // Hide VLC surfaces for security
                try {
                    if (vlcTextureView != null) {
                        vlcTextureView.setVisibility(android.view.View.GONE);
                    }
                    if (vlcSurfaceView != null) {
                        vlcSurfaceView.setVisibility(android.view.View.GONE);
                    }
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: VLC surfaces hidden");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error hiding VLC surfaces: " + e.getMessage());
                }
            } else {
                // Para conteudo normal, nao liberar o ExoPlayer: apenas PAUSAR.
                // Manter em memória permite resume rápido
                Log.d("RebuiltChannelPage", "[OPTIMIZATION] onPause: Normal content - PAUSING player (keeping in memory for fast resume)");
                if (exoPlayer != null) {
                    try {
                        // Just PAUSE - don't stop, clear, or release
                        exoPlayer.pause();
                        Log.d("RebuiltChannelPage", "[OPTIMIZATION] onPause: ExoPlayer PAUSED (kept in memory)");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[OPTIMIZATION] onPause: Error pausing player: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error in adult content check: " + e.getMessage());
        }
        try {
            // Runs on both branches, whenever a category is selected.
            if (!TextUtils.isEmpty(selectedCategory)) {
                persistLastCategory(selectedCategory);
            }
        } catch (Exception ignored) {
        }
    }
}
