package com.obnolia.activities;

import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Live TV page with category, channel and detail panes, an embedded player with fullscreen, a
 * search overlay and colour legend buttons. It is the listener for both the category and channel
 * adapters.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener,
        ChannelAdapter.OnChannelSelectedListener {

    private RecyclerView categoryList;
    private RecyclerView channelList;
    private PlayerView playerView;
    private TextureView vlcTextureView;
    private SurfaceView vlcSurfaceView;
    private Surface vlcTextureSurface;
    private View loadingOverlay;
    private TextView epgNowTitle;
    private TextView epgNowTime;
    private TextView epgNextTitle;
    private TextView epgNextTime;
    private TextView epgNext2Title;
    private TextView epgNext2Time;
    private TextView epgNext3Title;
    private TextView epgNext3Time;
    private TextView epgDescription;
    private View categoriesContainer;
    private View channelsContainer;
    private View epgContainer;
    private View detailContainer;
    private View legendRed;
    private View legendBlue;
    private View legendYellow;

    private View playerInfoOverlay;
    private ImageView overlayLogo;
    private TextView overlayTitle;
    private TextView overlayEpg;
    private TextView overlayResolution;

    private View searchOverlay;
    private RecyclerView searchResultList;
    private ChannelAdapter searchAdapter;
    private final List<ChannelManager.Channel> searchResults = new ArrayList<>();

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();

    private String selectedCategory;
    private boolean isFullscreen = false;
    /**
     * Time of the last fullscreen exit by OK or BACK, in elapsedRealtime milliseconds. Starting at
     * 0 means the first press always passes the 200 ms check.
     */
    private long lastOkHandledAtMs = 0L;
    /**
     * -1 means no channel is selected. onSaveInstanceState only reads currentChannels when this is
     * a valid index.
     */
    private int currentSelectedIndex = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adult content is detected either from the selected category name or from the selected
        // channel's own flag or category id.
        try {
            // SECURITY: do NOT persist state for any adult content (category or any adult channel)
            boolean isAdultContext = false;
            if (!TextUtils.isEmpty(selectedCategory) && isAdultCategoryName(selectedCategory)) {
                isAdultContext = true;
            }
            if (!isAdultContext) {
                if (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                    ChannelManager.Channel selected = currentChannels.get(currentSelectedIndex);
                    if (selected != null && (selected.isAdult || isAdultCategoryName(selected.categoryId))) {
                        isAdultContext = true;
                    }
                }
            }
            // Clearing the bundle and returning without calling super means no view hierarchy or
            // fragment state is saved for adult content. If an exception is thrown, execution
            // falls through and state is saved as normal.
            if (isAdultContext) {
                Log.d("RebuiltChannelPage", "[SECURITY] onSaveInstanceState: FOR ADULTS detected - NOT saving state");
                outState.clear();
                return;
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] onSaveInstanceState error: " + e.getMessage());
        }
        super.onSaveInstanceState(outState);
    }

    private boolean isTouchHandheld() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            boolean isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            boolean hasTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            return hasTouch && !isTv; // phone/tablet touch
        } catch (Exception e) {
            // If the device checks fail, the device is treated as a touch handheld, so touch
            // interaction is still enabled.
            return true; // veilig fallback
        }
    }

    private void applyTouchModeIfHandheld() {
        if (!isTouchHandheld()) return;
        try {
            // Lijsten klikbaar en focusbaar maken, ook in touch mode
            if (categoryList != null) {
                categoryList.setFocusable(true);
                categoryList.setFocusableInTouchMode(true);
                categoryList.setClickable(true);
            }
            if (channelList != null) {
                channelList.setFocusable(true);
                channelList.setFocusableInTouchMode(true);
                channelList.setClickable(true);
            }
            // Root krijgt pas focus als geen van de kinderen die wil
            ViewGroup root = findViewById(android.R.id.content);
            if (root != null) {
                // Children get focus first, so taps and DPAD focus land on the lists instead of
                // the content root.
                root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            // Zorg dat geen ongewenste overlays interactie blokkeren
            ensureOverlaysDoNotBlock();
        } catch (Exception ignored) {}
    }

    private void adjustLayoutForTouchDevices() {
        if (!isTouchHandheld()) return;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Weights are chosen by width in dp, not pixels. For example, 1080 px at density 2.625
            // is about 411 dp, which falls in the narrowest bucket.
            float widthDp = dm.widthPixels / dm.density;

            float categoryWeight;
            float channelWeight;
            float detailWeight;

            if (widthDp < 720f) {
                categoryWeight = 0.95f;
                channelWeight = 1.5f;
                detailWeight = 1.55f;
            } else if (widthDp < 960f) {
                categoryWeight = 1.0f;
                channelWeight = 1.5f;
                detailWeight = 1.5f;
            } else {
                categoryWeight = 1.05f;
                channelWeight = 1.45f;
                detailWeight = 1.5f;
            }

            Log.d("RebuiltChannelPage", "Phone/Tablet layout: widthDp=" + widthDp + ", weights: cat=" + categoryWeight + ", ch=" + channelWeight + ", detail=" + detailWeight);

            // These weights only take effect when the containers share a LinearLayout parent;
            // applyContainerWeight ignores any other parent type.
            applyContainerWeight(categoriesContainer, categoryWeight);
            applyContainerWeight(channelsContainer, channelWeight);
            applyContainerWeight(detailContainer, detailWeight);

            int catStart = getResources().getDimensionPixelSize(R.dimen.handheld_live_category_padding_start);
            int catEnd = getResources().getDimensionPixelSize(R.dimen.handheld_live_category_padding_end);
            int chStart = getResources().getDimensionPixelSize(R.dimen.handheld_live_channel_padding_start);
            int chEnd = getResources().getDimensionPixelSize(R.dimen.handheld_live_channel_padding_end);

            if (categoryList != null) {
                // With clipToPadding off, list items still scroll into the start and end padding
                // instead of being cut off at it.
                categoryList.setClipToPadding(false);
                categoryList.setPaddingRelative(catStart, categoryList.getPaddingTop(), catEnd, categoryList.getPaddingBottom());
            }
            if (channelList != null) {
                channelList.setClipToPadding(false);
                channelList.setPaddingRelative(chStart, channelList.getPaddingTop(), chEnd, channelList.getPaddingBottom());
            }
        } catch (Exception e) {
            Log.w("RebuiltChannelPage", "adjustLayoutForTouchDevices failed", e);
        }
    }

    private void applyContainerWeight(View view, float weight) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp;
            // The params are only reassigned when the weight changes by more than 0.01, so
            // repeated calls do not trigger a new layout pass.
            if (Math.abs(p.weight - weight) > 0.01f) {
                p.weight = weight;
                view.setLayoutParams(p);
            }
        }
    }

    private void ensureOverlaysDoNotBlock() {
        try {
            if (loadingOverlay != null) {
                // The overlay is hidden and made non-clickable so it cannot swallow touches meant
                // for the lists beneath it.
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.setClickable(false);
                loadingOverlay.setFocusable(false);
                // Als er lijsten gevuld zijn, zorg dat ze interactief zijn
                if ((channelAdapter != null && channelAdapter.getItemCount() > 0) || (categoryAdapter != null && categoryAdapter.getItemCount() > 0)) {
                    if (categoryList != null) {
                        categoryList.setClickable(true);
                        categoryList.setFocusableInTouchMode(true);
                    }
                    if (channelList != null) {
                        channelList.setClickable(true);
                        channelList.setFocusableInTouchMode(true);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private void initViews() {
        categoryList = findViewById(R.id.rebuiltCategoryList);
        channelList = findViewById(R.id.rebuiltChannelList);
        playerView = findViewById(R.id.rebuiltPlayerView);
        if (playerView != null) {
            // The background is cleared first and then set to solid black, so no earlier drawable
            // shows around or behind the video.
            playerView.setBackground(null);
            playerView.setBackgroundColor(Color.BLACK);
            Log.d("RebuiltChannelPage", "[SECURITY] PlayerView initialized with black background");
        }
        // Alternatieve renderers: SurfaceView en TextureView
        try { vlcTextureView = findViewById(R.id.vlcTextureView); } catch (Exception ignored) {}
        try { vlcSurfaceView = findViewById(R.id.vlcSurfaceView); } catch (Exception ignored) {}
        if (vlcTextureView != null) {
            vlcTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // This Surface wraps the texture and stays valid until
                    // onSurfaceTextureDestroyed releases it and sets it back to null.
                    vlcTextureSurface = new Surface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    try { if (vlcTextureSurface != null) vlcTextureSurface.release(); } catch (Exception ignored) {}
                    vlcTextureSurface = null;
                    // Returning true tells TextureView to release the SurfaceTexture itself. The
                    // Surface wrapper is released just above.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });
        }
        playerInfoOverlay = findViewById(R.id.playerInfoOverlay);
        overlayLogo = findViewById(R.id.overlayLogo);
        overlayTitle = findViewById(R.id.overlayTitle);
        overlayEpg = findViewById(R.id.overlayEpg);
        overlayResolution = findViewById(R.id.overlayResolution);
        categoriesContainer = findViewById(R.id.rebuiltCategoriesContainer);
        channelsContainer = findViewById(R.id.rebuiltChannelsContainer);
        epgContainer = findViewById(R.id.rebuiltEpgContainer);
        detailContainer = findViewById(R.id.rebuiltDetailContainer);
        loadingOverlay = findViewById(R.id.rebuiltLoadingOverlay);
        epgNowTitle = findViewById(R.id.rebuiltEpgNowTitle);
        epgNowTime = findViewById(R.id.rebuiltEpgNowTime);
        epgNextTitle = findViewById(R.id.rebuiltEpgNextTitle);
        epgNextTime = findViewById(R.id.rebuiltEpgNextTime);
        epgNext2Title = findViewById(R.id.rebuiltEpgNext2Title);
        epgNext2Time = findViewById(R.id.rebuiltEpgNext2Time);
        epgNext3Title = findViewById(R.id.rebuiltEpgNext3Title);
        epgNext3Time = findViewById(R.id.rebuiltEpgNext3Time);
        epgDescription = findViewById(R.id.rebuiltEpgDescription);
        legendRed = findViewById(R.id.legendRed);
        legendBlue = findViewById(R.id.legendBlue);
        legendYellow = findViewById(R.id.legendYellow);

        // Search overlay
        try {
            searchOverlay = findViewById(R.id.searchOverlay);
            searchResultList = findViewById(R.id.searchResultList);
            View btnCloseSearch = findViewById(R.id.btnCloseSearch);
            if (btnCloseSearch != null) {
                btnCloseSearch.setOnClickListener(v -> hideSearchOverlay());
            }
            if (searchResultList != null) {
                searchResultList.setLayoutManager(new LinearLayoutManager(this));
                // Search results use their own list and adapter, so clicks are routed to
                // handleSearchResultClick and not to the main channel selection.
                searchAdapter = new ChannelAdapter(searchResults, index -> handleSearchResultClick(index));
                searchResultList.setAdapter(searchAdapter);
            }
        } catch (Exception ignored) {}

        if (legendRed != null) {
            legendRed.setOnClickListener(v -> toggleMoveMode());
        }

        if (legendBlue != null) {
            legendBlue.setOnClickListener(v -> showSearchDialog());
        }

        if (legendYellow != null) {
            legendYellow.setOnClickListener(v -> toggleFavorite());
        }

        // Extra: Maak klik op speler ook een fullscreen toggle op handheld
        setupPlayerTapToggleIfHandheld();

        // Extra: KeyListener op speler, overlay en renderers: OK of BACK verlaat fullscreen (met korte debounce)
        try {
            final View.OnKeyListener playerKeyHandler = (v, keyCode, event) -> {
                if (event == null) return false;
                // Outside fullscreen the handler returns false, so OK and BACK keep their normal
                // list and activity behaviour.
                if (!isFullscreen) return false;
                int action = event.getAction();
                // Both DOWN and UP are inspected because either one can arrive first on a given
                // view.
                if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
                long now = SystemClock.elapsedRealtime();
                if (isOkKey(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) {
                    // The 200 ms window stops one key press from exiting twice. For example, DOWN
                    // at 1000 ms exits, and UP at 1080 ms is consumed without another exit.
                    if (now - lastOkHandledAtMs > 200) {
                        lastOkHandledAtMs = now;
                        exitFullscreen();
                    }
                    return true;
                }
                return false;
            };
            if (playerView != null) {
                playerView.setFocusable(true);
                playerView.setFocusableInTouchMode(true);
                playerView.setOnKeyListener(playerKeyHandler);
            }
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setFocusable(true);
                playerInfoOverlay.setFocusableInTouchMode(true);
                playerInfoOverlay.setOnKeyListener(playerKeyHandler);
            }
            // The texture and surface renderers keep this debounced handler. The playerView and
            // overlay handlers are replaced in the block below.
            if (vlcTextureView != null) {
                vlcTextureView.setFocusable(true);
                vlcTextureView.setFocusableInTouchMode(true);
                vlcTextureView.setOnKeyListener(playerKeyHandler);
            }
            if (vlcSurfaceView != null) {
                vlcSurfaceView.setFocusable(true);
                vlcSurfaceView.setFocusableInTouchMode(true);
                vlcSurfaceView.setOnKeyListener(playerKeyHandler);
            }
        } catch (Exception ignored) {}
        
        // Extra: Exit fullscreen met OK of BACK, ook wanneer de PlayerView focus heeft
        try {
            // setOnKeyListener holds only one listener, so this handler replaces the debounced one
            // on playerView and playerInfoOverlay. On those two views, only ACTION_DOWN exits
            // fullscreen and there is no debounce.
            final View.OnKeyListener playerKeyHandler = (v, keyCode, event) -> {
                if (event == null) return false;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (!isFullscreen) return false;
                // Afsluiten op DPAD_CENTER/ENTER/NUMPAD_ENTER/BUTTON_A/BUTTON_SELECT of BACK
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    exitFullscreen();
                    return true;
                }
                return false;
            };
            if (playerView != null) {
                playerView.setFocusable(true);
                playerView.setFocusableInTouchMode(true);
                playerView.setOnKeyListener(playerKeyHandler);
            }
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setFocusable(true);
                playerInfoOverlay.setFocusableInTouchMode(true);
                playerInfoOverlay.setOnKeyListener(playerKeyHandler);
            }
        } catch (Exception ignored) {}
    }

    private void setupPlayerTapToggleIfHandheld() {
        if (!isTouchHandheld()) return;
        // A tap toggles fullscreen in both directions. Key handling only ever exits fullscreen.
        View.OnClickListener toggle = v -> {
            if (isFullscreen) exitFullscreen(); else enterFullscreen();
        };
        if (playerView != null) {
            playerView.setClickable(true);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.setOnClickListener(toggle);
        }
        if (playerInfoOverlay != null) {
            playerInfoOverlay.setClickable(true);
            playerInfoOverlay.setOnClickListener(toggle);
        }
        // Klik op een zender opent fullscreen
        if (channelAdapter != null) {
            channelAdapter.setOnChannelClickListener(index -> {
                // Tapping a channel only ever enters fullscreen and never toggles it back.
                if (!isFullscreen) enterFullscreen();
            });
        }
    }

    /**
     * This compares a normalized playlist URL with the last one stored in tvix_data. Hidden live
     * categories are cleared only when the signature changes, never on the first run.
     */
    private void checkAndResetOnPlaylistChange(String currentUrl) {
        String sig = normalizeSignature(currentUrl);
        SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String saved = prefs.getString("playlist_signature", null);
        // On the first run, the signature is stored without clearing anything, so existing hidden
        // categories and favorites are kept.
        if (saved == null) {
            // eerste keer: initialiseer en ga verder
            prefs.edit().putString("playlist_signature", sig).apply();
            return;
        }
        if (!saved.equals(sig)) {
            // Nieuwe playlist-URL gedetecteerd → nieuwe signatuur opslaan
            prefs.edit().putString("playlist_signature", sig).apply();
            // Wis verborgen categorieën voor nieuwe playlist
            try {
                new SettingsManager(this).clearHiddenCategories("live");
            } catch (Exception ignored) {}
            // laad favorieten opnieuw en bouw lijst
            loadFavoritesFromPrefs();
            rebuildCategoriesWithVirtuals();
        }
    }

    private String normalizeSignature(String url) {
        // Empty or null input gives an empty signature, which is still stored and compared like
        // any other value.
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri u = Uri.parse(url);
            // Query and fragment are dropped, so URLs that differ only in query parameters give
            // the same signature. The port is kept only when the URL gives one explicitly. A
            // missing scheme or host appears as the text "null", which is still stable from run to
            // run.
            String base = u.getScheme() + "://" + u.getHost()
                    + (u.getPort() > 0 ? (":" + u.getPort()) : "")
                    + u.getPath(); // geen query of fragment
            return base != null ? base.trim() : url.trim();
        } catch (Exception e) {
            return url.trim();
        }
    }

}
