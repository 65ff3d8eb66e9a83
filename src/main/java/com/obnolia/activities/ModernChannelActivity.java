/*
 * Shows channels grouped by category. On creation it wires a paging adapter, runs a cache
 * migration check, and then loads the saved playlist through ModernChannelManager, which reports
 * categories, progress, completion or errors through callbacks. Once categories arrive, the first
 * one's channels are shown from the repository's paging flow, converted to LiveData. If setting
 * that up throws, the manager's plain list loading is used instead, wrapped into one PagingData.
 * The progress view and status text are shared by all these paths, and each path that finishes
 * loading hides the progress view.
 */
package com.obnolia.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LiveData;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.ChannelPagingAdapter;
import com.obnolia.database.entities.CategoryEntity;
import com.obnolia.database.entities.ChannelEntity;
import com.obnolia.managers.ModernChannelManager;
import com.obnolia.repository.ChannelRepository;
import com.obnolia.ui.TvixSplashView;
import com.obnolia.utils.CacheMigrationHelper;

import java.util.List;

/**
 * Kanalları kategori bazında gösteren Activity
 * 
 * Kanal listesi Paging ile sayfalı şekilde gösterilir,
 * paging başarısız olursa klasik yüklemeye düşülür
 */
public class ModernChannelActivity extends AppCompatActivity {
    private static final String TAG = "ModernChannelActivity";
    
    private RecyclerView recyclerView;
    private ChannelPagingAdapter adapter;
    private TvixSplashView progressBar;
    private TextView statusTextView;
    private TextView categoryNameTextView;
    
    private ModernChannelManager channelManager;
    private ChannelRepository channelRepository;
    
    private List<CategoryEntity> categories;
    private int currentCategoryIndex = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modern_channel);
        
        // UI bileşenlerini başlat
        recyclerView = findViewById(R.id.channels_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        statusTextView = findViewById(R.id.status_text);
        categoryNameTextView = findViewById(R.id.category_name);
        
        // RecyclerView kurulum
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChannelPagingAdapter();
        // The listener reads channelManager only when a row is clicked, so it may be set before
        // the manager is created a few lines below.
        adapter.setOnChannelClickListener(new ChannelPagingAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(ChannelEntity channel, int position) {
                // A tap shows a toast and records the play through the manager, keyed by the
                // channel id.
                Toast.makeText(ModernChannelActivity.this, "Playing: " + channel.name, Toast.LENGTH_SHORT).show();
                channelManager.markChannelAsPlayed(channel.id);
            }
            
            @Override
            public void onChannelLongClick(ChannelEntity channel, int position) {
                // Favori durumunu tersine çevir
                boolean newFavoriteStatus = !channel.isFavorite;
                channelManager.toggleFavorite(channel.id, newFavoriteStatus);
                Toast.makeText(ModernChannelActivity.this, 
                    getString(newFavoriteStatus ? R.string.added_to_favorites : R.string.removed_from_favorites), 
                    Toast.LENGTH_SHORT).show();
            }
        });
        recyclerView.setAdapter(adapter);
        
        // Manager ve Repository başlat
        channelManager = new ModernChannelManager(this);
        channelRepository = new ChannelRepository(this);
        
        // Migration kontrolü ve kanalları yükle
        statusTextView.setText(getString(R.string.status_checking_cache_migration));
        CacheMigrationHelper.migrateIfNeeded(this, new CacheMigrationHelper.MigrationCallback() {
            @Override
            public void onMigrationComplete(boolean dataMigrated) {
                // Views may only be changed on the main thread. runOnUiThread runs the block at
                // once when already on it, and posts it otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dataMigrated) {
                            statusTextView.setText(getString(R.string.status_cache_migration_success));
                        }
                        // Loading goes ahead whether or not data was migrated. loadChannels
                        // immediately overwrites the success text with the loading message.
                        loadChannels();
                    }
                });
            }
            
            @Override
            public void onMigrationError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusTextView.setText(getString(R.string.status_cache_migration_error, error));
                        // A migration error does not block loading. Its message is shown only
                        // until loadChannels replaces the status text.
                        loadChannels();
                    }
                });
            }
        });
    }
    
    /**
     * Kanalları kayıtlı playlist URL'sinden yükle
     */
    private void loadChannels() {
        // Progress göster
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation();
        }
        statusTextView.setText(getString(R.string.channels_loading_message));
        
        // Playlist URL al
        SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        // The URL comes from the private "tvix_data" preferences under "last_playlist_url", and is
        // null when it was never stored.
        String playlistUrl = prefs.getString("last_playlist_url", null);
        
        // A missing or empty URL ends loading. The progress view is stopped and hidden so it does
        // not keep spinning.
        if (playlistUrl == null || playlistUrl.isEmpty()) {
            statusTextView.setText(getString(R.string.status_no_playlist_url));
            if (progressBar != null) {
                progressBar.stopAnimation();
                progressBar.setVisibility(View.GONE);
            }
            return;
        }
        
        // ModernChannelManager ile yükleme
        channelManager.loadChannels(playlistUrl, new ModernChannelManager.LoadCallback() {
            @Override
            public void onCategoriesLoaded(List<CategoryEntity> loadedCategories) {
                // The categories are kept in a field so that loadChannelsForCategory can look them
                // up by index.
                ModernChannelActivity.this.categories = loadedCategories;
                statusTextView.setText(getString(R.string.status_loaded_categories, categories.size()));
                
                // İlk kategoriyi yükle
                if (!categories.isEmpty()) {
                    loadChannelsForCategory(0);
                }
            }
            
            @Override
            public void onProgress(int channelCount, boolean isComplete) {
                // The message is chosen by isComplete, and channelCount is formatted into it, for
                // example 1200 in either the in-progress or the complete text.
                int messageRes = isComplete ? 
                    R.string.status_loading_channels_progress_complete : 
                    R.string.status_loading_channels_progress;
                statusTextView.setText(getString(messageRes, channelCount));
            }
            
            @Override
            public void onComplete() {
                if (progressBar != null) {
                    progressBar.stopAnimation();
                    progressBar.setVisibility(View.GONE);
                }
                statusTextView.setText(getString(R.string.status_loading_complete));
            }
            
            @Override
            public void onError(String error) {
                if (progressBar != null) {
                    progressBar.stopAnimation();
                    progressBar.setVisibility(View.GONE);
                }
                statusTextView.setText(getString(R.string.status_error_with_reason, error));
                Toast.makeText(ModernChannelActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Belirli kategorinin kanallarını göster - Memory efficient paging
     */
    private void loadChannelsForCategory(int categoryIndex) {
        // The check covers a call made before categories arrive and an index past the end of the
        // list.
        if (categories == null || categoryIndex >= categories.size()) {
            return;
        }
        
        currentCategoryIndex = categoryIndex;
        CategoryEntity category = categories.get(categoryIndex);
        
        // UI güncelle
        categoryNameTextView.setText(getString(R.string.category_title_with_count, category.categoryName, category.channelCount));
        
        // Loading göster
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation();
        }
        
        // Only exceptions thrown while building the flow, converting it or registering the
        // observer reach the catch. Failures emitted later by the paging flow do not.
        try {
            // Paging flow'unu LiveData olarak gözle
            LiveData<PagingData<ChannelEntity>> pagingLiveData = 
                FlowLiveDataConversions.asLiveData(
                    channelRepository.getChannelsByCategoryPaged(category.id)
                );
            
            // The observer is bound to this activity's lifecycle. Each emitted PagingData hides
            // the progress view and replaces the adapter's content.
            pagingLiveData.observe(this, pagingData -> {
                if (progressBar != null) {
                    progressBar.stopAnimation();
                    progressBar.setVisibility(View.GONE);
                }
                statusTextView.setText(getString(R.string.status_channels_loaded_paged));
                // submitData with a Lifecycle hands the page stream to the adapter, which stops
                // collecting it when that lifecycle is destroyed.
                adapter.submitData(getLifecycle(), pagingData);
            });
            
        } catch (Throwable t) {
            // Fallback to traditional loading
            channelManager.getChannelsByCategory(category.id, new ModernChannelManager.ChannelCallback() {
                @Override
                public void onChannelsLoaded(List<ChannelEntity> channels) {
                    // In this fallback path the callback receives one complete list, so the
                    // spinner is stopped once, when that list arrives.
                    if (progressBar != null) {
                        progressBar.stopAnimation();
                        progressBar.setVisibility(View.GONE);
                    }
                    statusTextView.setText(getString(R.string.status_channels_loaded, channels.size()));
                    // PagingData.from wraps the fixed list, so the same paging adapter shows
                    // fallback results without a second adapter type.
                    adapter.submitData(getLifecycle(), PagingData.from(channels));
                    Log.d(TAG, "Loaded " + channels.size() + " channels for category: " + category.categoryName);
                }
                
                @Override
                public void onError(String error) {
                    // On failure the adapter keeps whatever it showed before, and only the status
                    // text reports the error.
                    if (progressBar != null) {
                        progressBar.stopAnimation();
                        progressBar.setVisibility(View.GONE);
                    }
                    statusTextView.setText(getString(R.string.status_error_loading_channels, error));
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is released when the activity is destroyed, after its callbacks have been
        // used for loading and for favorite and play updates.
        if (channelManager != null) {
            channelManager.cleanup();
        }
    }
}
