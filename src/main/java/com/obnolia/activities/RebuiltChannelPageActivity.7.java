package com.obnolia.activities;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.players.SpecialFormatPlaybackManager;
import com.obnolia.ui.Toasts;
import com.obnolia.ui.TvixSplashView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import org.json.JSONObject;

public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener,
        ChannelAdapter.OnChannelSelectedListener {

    // ==== UI ====
    private TvixSplashView rebuiltLoadingDots;
    private View loadingOverlay;
    private RecyclerView channelList;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    // ==== Data ====
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private String selectedCategory = null;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private SpecialFormatPlaybackManager specialFormatManager;
    private SurfaceView vlcSurfaceView;
    private TextureView vlcTextureView;
    private SettingsManager settingsManager;

    // ==== Fullscreen state ====
    private boolean isFullscreen = false;
    /**
     * -1 means no channel has been selected yet.
     */
    private long lastSelectTs = -1L;
    
    // Quick resume protection flag - prevents loading overlay from showing during app start
    private boolean quickResumeStarted = false;
    
    // UX debounce guards
    private long lastExitFullscreenAtMs = 0L;

    // === Kategori bazlı son kanal indeksi hafızası ===
    private final LinkedHashMap<String, Integer> lastIndexByCategory = new LinkedHashMap<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingCategoryApply;
    private Runnable pendingChannelSelection;

    /**
     * Insertion order doubles as recency order, so the oldest key comes first.
     */
    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();

    // Selected channel index to persist playback state
    private int currentSelectedIndex = -1;

    // Ebeveyn kontrolü durumu
    private boolean adultUnlocked = false;
    private boolean parentControlEnabled = false;

    // EPG display
    private String lastEpgNowText = "";

    private String applyMacPlaceholders(String url) {
        if (TextUtils.isEmpty(url)) return url;
        // The MAC comes from the first non-empty of device_mac, last_mac and last_mac_address, in
        // that order. If none is set, the URL is returned unchanged.
        SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String mac = prefs.getString("device_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac_address", null);
        if (TextUtils.isEmpty(mac)) return url;
        // Separators and spaces are stripped and letters upper-cased, so every stored spelling of
        // the same address yields one plain form.
        String macPlain = mac.trim().replace(":", "").replace("-", "").replace(" ", "").toUpperCase(Locale.getDefault());
        // Fewer than 12 characters after stripping leaves the URL as it was. Longer values are
        // still used.
        if (macPlain.length() < 12) return url; // geçersizse dokunma
        String macColon = formatMac(macPlain, ':');
        String macHyphen = formatMac(macPlain, '-');
        String macLower = macPlain.toLowerCase(Locale.getDefault());
        // The first pattern takes {MAC}, {MACCOLON} and MAC: forms and gives them the colon form.
        // Its lookahead leaves MACHYPHEN, MACPLAIN and MACLOWER untouched so the later patterns
        // can still match them. Matching ignores case and the braces and percent signs are
        // optional, so a bare "mac" anywhere in the URL is replaced too. Example: a stored
        // "aa-bb-cc-dd-ee-ff" gives AA:BB:CC:DD:EE:FF, AA-BB-CC-DD-EE-FF, AABBCCDDEEFF and
        // aabbccddeeff.
        return url
                .replaceAll("(?i)\\{?%?MAC(?!HYPHEN|PLAIN|LOWER)(COLON|:)?%?\\}?", Matcher.quoteReplacement(macColon)) // {MAC} veya {MACCOLON}
                .replaceAll("(?i)\\{?%?MACHYPHEN%?\\}?", Matcher.quoteReplacement(macHyphen))     // {MACHYPHEN}
                .replaceAll("(?i)\\{?%?MACPLAIN%?\\}?", Matcher.quoteReplacement(macPlain))       // {MACPLAIN}
                .replaceAll("(?i)\\{?%?MACLOWER%?\\}?", Matcher.quoteReplacement(macLower))       // {MACLOWER}
                .replaceAll("(?i)\\{?%?MAC%?\\}?", Matcher.quoteReplacement(macPlain));
    }

    /**
     * Splits the string into two-character groups joined by sep, e.g. "AABBCC" with ':' gives
     * "AA:BB:CC". The input must have an even length, because each step reads up to i+2.
     */
    private String formatMac(String macPlain, char sep) {
        StringBuilder b = new StringBuilder();
        for (int i=0;i<macPlain.length(); i+=2) {
            b.append(macPlain, i, i+2);
            if (i+2 < macPlain.length()) b.append(sep);
        }
        return b.toString();
    }

    // ==== UI helpers ====
    private void showLoading(boolean show, String carouselMessage) {
        // This always runs on the UI thread, so it can be called from any thread. While
        // quickResumeStarted is set, the overlay stays hidden even if show is true.
        runOnUiThread(() -> {
            // CRITICAL: Completely block loading overlay if quick resume is active (any phase)
            if (quickResumeStarted && loadingOverlay != null) {
                // Force hide any loading overlay during quick resume
                loadingOverlay.setVisibility(View.GONE);
                if (rebuiltLoadingDots != null) {
                    rebuiltLoadingDots.stopAnimation();
                    rebuiltLoadingDots.setVisibility(View.GONE);
                }
                return;
            }
            
            // The dots view is looked up lazily the first time the overlay exists.
            if (rebuiltLoadingDots == null && loadingOverlay != null) {
                try { rebuiltLoadingDots = loadingOverlay.findViewById(R.id.rebuiltLoadingDots); } catch (Exception ignored) {}
            }
            if (loadingOverlay != null) {
                if (show) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    // While shown, the overlay is clickable and focusable, so taps and focus stop
                    // there instead of reaching the list beneath.
                    loadingOverlay.setClickable(true);
                    loadingOverlay.setFocusable(true);
                    if (rebuiltLoadingDots != null) { rebuiltLoadingDots.setVisibility(View.VISIBLE); rebuiltLoadingDots.startAnimation(); }
                    Log.d("RebuiltChannelPage", "showLoading(true) - Loading overlay displayed");
                } else {
                    loadingOverlay.setVisibility(View.GONE);
                    loadingOverlay.setClickable(false);
                    loadingOverlay.setFocusable(false);
                    if (rebuiltLoadingDots != null) { rebuiltLoadingDots.stopAnimation(); rebuiltLoadingDots.setVisibility(View.GONE); }
                    Log.d("RebuiltChannelPage", "showLoading(false) - Loading overlay hidden");
                }
            }
        });
    }

    /**
     * The overlay is hidden before the toast. An empty message falls back to the network_error
     * text.
     */
    private void showError(String msg) {
        showLoading(false, null);
        Toasts.show(this, TextUtils.isEmpty(msg) ? getString(R.string.network_error) : msg, android.widget.Toast.LENGTH_LONG);
    }

    // ========= Adult / YETİŞKİN kategori sağlamlaştırma =========
    private boolean isAdultCategoryName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        String n = name.trim().toLowerCase(java.util.Locale.getDefault());
        return n.contains("adult")
            || n.contains("xxx")
            || n.contains("xx ")      // "XX KANALLARI"
            || n.startsWith("xx")     // "XX" ile başlıyor
            || n.contains("erotik")   // Türkçe
            || n.contains("18+") || n.contains("+18") || n.contains("18 ")
            || n.contains("porn")
            || n.contains("yetişkin") || n.contains("yetiş")
            || n.contains("sex")
            || n.contains("erotic");
    }

    /**
     * The unlock state is reset only when the setting actually changes. Disabled means unlocked
     * and newly enabled means locked again.
     */
    private void refreshParentControlState() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        boolean enabled = settingsManager.isParentControlEnabled();
        if (enabled != parentControlEnabled) {
            parentControlEnabled = enabled;
            // Eğer yeni ayar kapalıysa PIN gereksizdir, açıldıysa reset
            if (!parentControlEnabled) {
                adultUnlocked = true;
            } else {
                adultUnlocked = false;
            }
        }
    }

    /**
     * Reads the setting fresh on every call. Turning control off here also marks adult content
     * unlocked. Turning it on does not relock it here; refreshParentControlState does that.
     */
    private boolean isAdultLockActive() {
        // Daima SettingsManager'dan güncel durumu al
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        parentControlEnabled = settingsManager.isParentControlEnabled();
        if (!parentControlEnabled) adultUnlocked = true; // kapalıysa daima açık kabul et
        return parentControlEnabled;
    }

    /**
     * onSuccess runs only when parent control is off or the PIN verifies. Cancel, back and a
     * failed inflate all return without running it.
     */
    private void promptAdultPin(Runnable onSuccess) {
        // İlk kontrol: ebeveyn kilidi aktif değilse doğrudan devam et
        if (!isAdultLockActive()) {
            adultUnlocked = true;
            if (onSuccess != null) onSuccess.run();
            return;
        }
        
        try {
            // Modern keypad dialog kullan
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_adult_pin_keypad, null);
            EditText pinInput = dialogView.findViewById(R.id.pinInput);
            StringBuilder pinBuffer = new StringBuilder();
            
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            
            // Numeric button click handlers
            int[] keyIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                           R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
            
            for (int id : keyIds) {
                View btn = dialogView.findViewById(id);
                if (btn != null) {
                    // Each key's digit is taken from its button label, so the layout text decides
                    // what gets entered.
                    String digit = ((Button) btn).getText().toString();
                    btn.setOnClickListener(v -> {
                        // The PIN buffer holds at most 6 digits, and further presses are ignored.
                        if (pinBuffer.length() < 6) {
                            pinBuffer.append(digit);
                            pinInput.setText(pinBuffer.toString());
                        }
                    });
                }
            }
            
            // Clear button
            View btnClear = dialogView.findViewById(R.id.btn_clear);
            if (btnClear != null) {
                btnClear.setOnClickListener(v -> {
                    pinBuffer.setLength(0);
                    pinInput.setText("");
                });
            }
            
            // Backspace button
            View btnBackspace = dialogView.findViewById(R.id.btn_backspace);
            if (btnBackspace != null) {
                btnBackspace.setOnClickListener(v -> {
                    if (pinBuffer.length() > 0) {
                        pinBuffer.setLength(pinBuffer.length() - 1);
                        pinInput.setText(pinBuffer.toString());
                    }
                });
            }
            
            // OK button
            View btnOk = dialogView.findViewById(R.id.btnOk);
            if (btnOk != null) {
                btnOk.setOnClickListener(v -> {
                    String pin = pinBuffer.toString().trim();
                    // settingsManager is non-null here because isAdultLockActive created it before
                    // this dialog was built.
                    if (settingsManager != null && settingsManager.verifyParentControlPin(pin)) {
                        dialog.dismiss();
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        // Animasyonlu shake efekti
                        pinInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                        Toasts.show(this, R.string.channel_error_invalid_password);
                        // A wrong PIN clears the whole entry rather than the last digit.
                        pinBuffer.setLength(0);
                        pinInput.setText("");
                    }
                });
            }
            
            // Cancel button
            View btnCancel = dialogView.findViewById(R.id.btnCancel);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> dialog.dismiss());
            }
            
            dialog.show();
            
            // İlk butona focus ver (TV için)
            View firstBtn = dialogView.findViewById(R.id.btn_1);
            if (firstBtn != null) {
                // Focus is requested in a post so it lands after the dialog window is shown. This
                // matters for D-pad navigation on TV.
                firstBtn.post(() -> firstBtn.requestFocus());
            }
            
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "Error showing adult PIN dialog", e);
            Toasts.show(this, R.string.channel_error_password_required);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterVolumeReceiver();
        if (exoPlayer != null) {
            try { exoPlayer.release(); } catch (Exception ignored) {}
            exoPlayer = null;
        }
        if (specialFormatManager != null) {
            specialFormatManager.release();
        }
        releaseVlc();
    }

    // ==== Category / Channel interactions ====
    @Override
    public void onCategorySelected(int categoryIndex) {
        Log.d("RebuiltChannelPage", "onCategorySelected() called with index: " + categoryIndex);
        
        if (categoryIndex < 0 || categoryIndex >= categoryItems.size()) {
            Log.e("RebuiltChannelPage", "Invalid category index: " + categoryIndex);
            return;
        }
        ChannelManager.Category selectedCat = categoryItems.get(categoryIndex);
        String categoryName = selectedCat.categoryName;
        Log.d("RebuiltChannelPage", "Selected category: " + categoryName);
        
        // FOR ADULTS kategorisi kontrolü - PIN gerekiyorsa callback'te devam et
        if (isAdultCategoryName(categoryName) && !adultUnlocked) {
            promptAdultPin(() -> {
                adultUnlocked = true;
                
                // PIN girişinden sonra surface'leri hazırla
                try {
                    if (playerView != null) {
                        playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        playerView.setVisibility(View.VISIBLE);
                        Log.d("RebuiltChannelPage", "[SECURITY] PlayerView ready for FOR ADULTS category after PIN");
                    }
                    if (vlcTextureView != null) {
                        vlcTextureView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        vlcTextureView.setVisibility(View.VISIBLE);
                        Log.d("RebuiltChannelPage", "[SECURITY] VLC TextureView ready for FOR ADULTS category after PIN");
                    }
                    if (vlcSurfaceView != null) {
                        vlcSurfaceView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] Error preparing surfaces for FOR ADULTS: " + e.getMessage());
                }
                
                // Kategori handling'i yeniden çağır
                onCategorySelected(categoryIndex);
            });
            return;
        }
        
        selectedCategory = categoryName;
        // Persist last selected category immediately for deterministic startup later
        persistLastCategory(selectedCategory);
        
        // Önceki kaydedilmiş son kanal durumunu temizle - artık o kategoriye ait değil
        try {
            // The saved last channel belongs to the previous category. It is removed so a later
            // start shows this category's first channel.
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            prefs.edit()
                 .remove("live_last_channel_key")
                 .remove("live_last_channel_index")
                 .apply();
            Log.d("RebuiltChannelPage", "Cleared last channel state - will show first channel in category: " + categoryName);
        } catch (Exception ignored) {}
        
        // Favoriler kategorisi için özel işlem
        boolean isFavoritesCategory = equalsAny(categoryName, getString(R.string.favorites), "favorites") 
            || categoryName.equalsIgnoreCase("Favoriler");
        if (isFavoritesCategory) {
            // Favoriler için her zaman 0
            currentSelectedIndex = 0;
            // Also update category channel count to reflect latest favorites
            List<ChannelManager.Channel> favoritesList = buildFavoriteListFromMaster();
            selectedCat.channelCount = favoritesList.size();
            runOnUiThread(() -> {
                if (categoryAdapter != null) categoryAdapter.notifyItemChanged(categoryIndex);
            });
        } else {
            // Diğer kategoriler için her zaman 0
            currentSelectedIndex = 0;
        }
        
        // Cancel any pending category apply before the instant update
        try { if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply); } catch (Exception ignored) {}
        updateChannelListFor(selectedCategory);
        
        // Yeni klasor sistemi: Kategoriye giris yapinca ilk kanal otomatik calsin
        if (channelList != null) {
            // Posting lets the updated list lay out first. Before that,
            // findViewHolderForAdapterPosition(0) can return null and focus would be lost.
            channelList.post(() -> {
                try {
                    // Kategorideki kanallar yuklendikten sonra ilk kanali oynat
                    if (currentChannels != null && !currentChannels.isEmpty()) {
                        // Ilk kanali sec (index 0)
                        currentSelectedIndex = 0;
                        if (channelAdapter != null) {
                            channelAdapter.setSelectedPosition(0);
                        }
                        // Ilk kanala scroll yap
                        channelList.scrollToPosition(0);
                        
                        // Ilk kanala focus ver
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(0);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                        }
                        
                        // Ilk kanali otomatik oynat
                        ChannelManager.Channel firstChannel = currentChannels.get(0);
                        if (firstChannel != null) {
                            // Adult kanal kontrolü - ebeveyn kontrolü aktifse
                            if (!(firstChannel.isAdult && isAdultLockActive() && !adultUnlocked)) {
                                Log.d("RebuiltChannelPage", "Category selected - playing first channel: " + firstChannel.name);
                                playChannel(firstChannel);
                                fetchEpgForChannel(firstChannel);
                            } else {
                                Log.d("RebuiltChannelPage", "First channel is adult - skipping auto-play");
                            }
                        }
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    @Override
    public void onChannelSelected(int channelIndex) {
        if (channelIndex < 0 || channelIndex >= currentChannels.size()) return;
        ChannelManager.Channel ch = currentChannels.get(channelIndex);
        // Adult kanal için PIN gerekiyorsa callback sonrası devam et
        if (ch != null && ch.isAdult && isAdultLockActive() && !adultUnlocked) {
            promptAdultPin(() -> {
                adultUnlocked = true;
                
                // PIN girişinden sonra PlayerView'ı görünür yap
                try {
                    if (playerView != null) {
                        if (playerView.getVisibility() != View.VISIBLE) {
                            playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            playerView.setVisibility(View.VISIBLE);
                            Log.d("RebuiltChannelPage", "[SECURITY] PlayerView made visible after PIN entry");
                        }
                    }
                    if (vlcTextureView != null) {
                        if (vlcTextureView.getVisibility() != View.VISIBLE) {
                            vlcTextureView.setVisibility(View.VISIBLE);
                            Log.d("RebuiltChannelPage", "[SECURITY] VLC TextureView made visible after PIN entry");
                        }
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] Error preparing surfaces after PIN: " + e.getMessage());
                }
                
                onChannelSelected(channelIndex);
            });
            return;
        }
        currentSelectedIndex = channelIndex;
        // Persist visual selection on the list for rebind safety
        try { if (channelAdapter != null) channelAdapter.setSelectedPosition(channelIndex); } catch (Exception ignored) {}
        lastSelectTs = SystemClock.elapsedRealtime();
        Log.d("RebuiltChannelPage", "UX: select channel index=" + channelIndex + ", name=" + (ch != null ? ch.name : "?") + ", t=" + lastSelectTs);
        // Kategori başına son indeks hafızasına yaz
        try {
            if (!TextUtils.isEmpty(selectedCategory)) {
                // The index is remembered per category and written to preferences on every
                // selection.
                lastIndexByCategory.put(selectedCategory, channelIndex);
                persistLastIndexByCategory();
            }
        } catch (Exception ignored) {}
        // Debounce rapid selection; play once onto stable surface
        playChannelDebounced(ch);
        fetchEpgForChannel(ch);
    }

    private void playChannelDebounced(ChannelManager.Channel ch) {
        if (pendingChannelSelection != null) {
            uiHandler.removeCallbacks(pendingChannelSelection);
        }
        pendingChannelSelection = () -> playChannel(ch);
        uiHandler.postDelayed(pendingChannelSelection, 150);
    }

    // ========= Kategori bazlı son indeks hafızası =========
    private Integer lastIndexFor(String category) {
        if (TextUtils.isEmpty(category)) return null;
        Integer v = lastIndexByCategory.get(category);
        return v;
    }

    /**
     * Clamps an index into the channel range, e.g. size 5 and index 7 give 4. An empty list also
     * gives 0, so callers must check emptiness before using the result.
     */
    private int clampIndex(int idx) {
        if (idx < 0) return 0;
        int max = (currentChannels != null) ? currentChannels.size() : 0;
        if (max <= 0) return 0;
        if (idx >= max) return max - 1;
        return idx;
    }

    /**
     * The map is cleared before parsing, so unparseable JSON leaves it empty. Negative or
     * non-numeric values are dropped.
     */
    private void loadLastIndexByCategory() {
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String raw = prefs.getString("live_last_index_by_category", null);
            lastIndexByCategory.clear();
            if (raw == null || raw.isEmpty()) return;
            JSONObject obj = new JSONObject(raw);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                int v = obj.optInt(k, -1);
                if (v >= 0) lastIndexByCategory.put(k, v);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The whole map is rewritten as one JSON object on every change.
     */
    private void persistLastIndexByCategory() {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Integer> e : lastIndexByCategory.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    obj.put(e.getKey(), e.getValue());
                }
            }
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                .edit()
                .putString("live_last_index_by_category", obj.toString())
                .apply();
        } catch (Exception ignored) {}
    }

    @Override
    public void onChannelDoubleClicked(int channelIndex) {
        long now = SystemClock.elapsedRealtime();
        // A double-click within 400 ms of leaving fullscreen is ignored, so the second tap of an
        // exit gesture does not re-enter fullscreen.
        if (now - lastExitFullscreenAtMs < 400) { // short window to avoid immediate fullscreen after exit
            Log.d("RebuiltChannelPage", "UX: ignore double-click right after exit (" + (now - lastExitFullscreenAtMs) + "ms)");
            return;
        }
        if (isFullscreen) exitFullscreen(); else enterFullscreen();
    }

    @Override
    public int getCurrentSelectedIndex() { return currentSelectedIndex; }

    // ==== Player logic (seçili kanalı VLC veya ExoPlayer ile oynat) ====
    private void playChannel(ChannelManager.Channel channel) {
        if (channel == null || TextUtils.isEmpty(channel.streamUrl)) {
            return;
        }

        boolean preferVlc = shouldUseVlcForUrl(channel.streamUrl);
        
        // Only one engine is kept. The other is released before starting so two players never hold
        // the stream at once.
        if (preferVlc && isVlcAvailable()) {
            // VLC ile oynat
            releaseExo();
            playWithVlc(channel.streamUrl);
        } else {
            // ExoPlayer ile oynat (varsayılan)
            releaseVlc();
            playWithExo(channel.streamUrl);
        }

        // Clear previous EPG and reset overlay
        lastEpgNowText = "";
        // Also update overlay to show channel name even if EPG is not yet available
        showPlayerOverlay(channel, "");

        // Kanalı son kanallara ekle
        String rKey = buildChannelKey(channel);
        // With no key, recent-list and last-state persistence are skipped entirely.
        if (TextUtils.isEmpty(rKey)) return;
        
        // KRİTİK GÜVENLİK: FOR ADULTS kanallarını recent listesine ekleme
        boolean isAdultChannel = channel.isAdult || isAdultCategoryName(selectedCategory);
        
        if (isAdultChannel) {
            Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS channel NOT added to recent list: " + channel.name);
        } else {
            // Removing and re-adding moves the key to the end, so iteration order runs from oldest
            // to newest.
            recentKeys.remove(rKey);
            recentKeys.add(rKey);
            // keep last 50 entries
            if (recentKeys.size() > 50) {
                // remove oldest
                Iterator<String> it = recentKeys.iterator();
                it.next();
                it.remove();
            }
            persistRecent();
            Log.d("RebuiltChannelPage", "Channel added to recent list: " + channel.name);
        }
        
        // Persist last playback state including explicit category (FOR ADULTS kanalları dahil)
        persistLastPlaybackState(rKey, currentSelectedIndex, selectedCategory);
        // Persist last stream hints
        persistLastStreamInfo(channel);

        // If currently viewing Son İzlenenler, refresh list
        if (equalsAny(selectedCategory, getString(R.string.label_last_watched), "recent")) {
            updateChannelListFor(selectedCategory);
        }
    }

}
