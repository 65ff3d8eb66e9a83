package com.obnolia.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.CategoryManagementAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user reorder the live categories by long-press drag and toggle their visibility. Changes
 * stay in memory until Save hands them, by name, to SettingsManager's live order and hidden live
 * categories, which the live screen reads.
 */
public class CategoryManagementActivity extends AppCompatActivity 
        implements CategoryManagementAdapter.OnCategoryChangeListener {
    
    private static final String TAG = "CategoryManagement";
    
    private RecyclerView recyclerView;
    private CategoryManagementAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ProgressBar progressBar;
    private Button saveButton;
    private Button resetButton;
    
    private ChannelManager channelManager;
    private SettingsManager settingsManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_management);
        
        channelManager = ChannelManager.getInstance(this);
        settingsManager = new SettingsManager(this);
        
        initViews();
        setupToolbar();
        setupRecyclerView();
        
        // Load categories from the channel manager
        loadCategories();
    }
    
    private void initViews() {
        recyclerView = findViewById(R.id.category_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        saveButton = findViewById(R.id.save_button);
        resetButton = findViewById(R.id.reset_button);
        
        saveButton.setOnClickListener(v -> saveChanges());
        resetButton.setOnClickListener(v -> resetToDefault());
    }
    
    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Kategori Yönetimi");
        }
    }
    
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        
        adapter = new CategoryManagementAdapter(this);
        recyclerView.setAdapter(adapter);
        
        // Setup drag and drop
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, 
                                @NonNull RecyclerView.ViewHolder viewHolder, 
                                @NonNull RecyclerView.ViewHolder target) {
                
                // ItemTouchHelper calls onMove each time the dragged row crosses a neighbour, so
                // swapping the two positions moves the row one step at a time.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                
                List<CategoryManagementAdapter.CategoryItem> categories = adapter.getCategories();
                // Positions past the end of the backing list are refused, and returning false
                // leaves the row where it was.
                if (fromPosition < categories.size() && toPosition < categories.size()) {
                    Collections.swap(categories, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
                
                return false;
            }
            
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Not used
            }
            
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };
        
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    
    private void loadCategories() {
        progressBar.setVisibility(View.VISIBLE);
        // The channel manager is loaded the way the live screen loads it, off the main thread
        new Thread(() -> channelManager.loadChannelsFromPlaylist(new ChannelManager.ChannelCallback() {
            @Override public void onCategoriesLoaded(List<ChannelManager.Category> categories) { showCategories(categories); }
            @Override public void onChannelsLoaded(List<ChannelManager.Channel> channels) { }
            @Override public void onChannelSelected(ChannelManager.Channel channel) { }
            @Override public void onPlaybackStarted() { }
            @Override public void onPlaybackError(String error) { }
            @Override public void onError(String error) { showCategories(new ArrayList<>()); }
        })).start();
    }

    private void showCategories(List<ChannelManager.Category> realCategories) {
        // Categories and preferences are read off the main thread. The adapter and progress bar
        // are touched only inside runOnUiThread.
        new Thread(() -> {
            List<CategoryManagementAdapter.CategoryItem> categoryItems = new ArrayList<>();
            
            // Get hidden categories from preferences
            Set<String> hiddenNames = settingsManager.getHiddenCategorySet("live");
            
            // Convert to CategoryItems with visibility and counts; the virtual rows are left out
            for (ChannelManager.Category cat : realCategories) {
                if ("virtual".equals(cat.categoryType)) continue;
                boolean visible = !hiddenNames.contains(cat.categoryName);
                int itemCount = cat.channels != null ? cat.channels.size() : 0;
                CategoryManagementAdapter.CategoryItem item = 
                    new CategoryManagementAdapter.CategoryItem(
                        cat.categoryId, cat.categoryName, visible, itemCount);
                // Starts from the channel manager's sortOrder. sortByCustomOrder overrides it only
                // for ids that appear in the saved order.
                item.order = cat.sortOrder;
                categoryItems.add(item);
            }
            
            // Load saved order
            List<String> savedOrder = settingsManager.getLiveCategoryOrder();
            // With no saved order, items keep the order the channel manager delivered and are not
            // sorted by sortOrder.
            if (!savedOrder.isEmpty()) {
                sortByCustomOrder(categoryItems, savedOrder);
            }
            
            runOnUiThread(() -> {
                adapter.setCategories(categoryItems);
                progressBar.setVisibility(View.GONE);
            });
        }).start();
    }
    
    /**
     * Gives each item whose name is in the saved order its index there, then sorts by order. Items
     * missing from the order keep their sortOrder and interleave by value. Saved names with no
     * matching item are skipped, and a repeated name takes its last index. Example: [b, a] with c
     * at sortOrder 1 gives b=0, a=1, c=1.
     */
    private void sortByCustomOrder(List<CategoryManagementAdapter.CategoryItem> items, List<String> names) {
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            for (CategoryManagementAdapter.CategoryItem item : items) {
                if (item.name.equals(name)) {
                    item.order = i;
                    break;
                }
            }
        }
        
        // Collections.sort is stable, so items with equal order, like a and c above, keep their
        // previous relative order.
        Collections.sort(items, (a, b) -> Integer.compare(a.order, b.order));
    }
    
    private List<CategoryManagementAdapter.CategoryItem> generateSampleCategories() {
        List<CategoryManagementAdapter.CategoryItem> items = new ArrayList<>();
        
        items.add(new CategoryManagementAdapter.CategoryItem("1", "Spor", true, 45));
        items.add(new CategoryManagementAdapter.CategoryItem("2", "Haberler", true, 32));
        items.add(new CategoryManagementAdapter.CategoryItem("3", "Filmler", true, 128));
        items.add(new CategoryManagementAdapter.CategoryItem("4", "Diziler", true, 95));
        items.add(new CategoryManagementAdapter.CategoryItem("5", "Belgesel", false, 18));
        items.add(new CategoryManagementAdapter.CategoryItem("6", "Çocuk", true, 22));
        items.add(new CategoryManagementAdapter.CategoryItem("7", "Müzik", false, 15));
        items.add(new CategoryManagementAdapter.CategoryItem("8", "Eğlence", true, 38));
        items.add(new CategoryManagementAdapter.CategoryItem("9", "Dini", false, 12));
        items.add(new CategoryManagementAdapter.CategoryItem("10", "Yabancı", true, 67));
        
        return items;
    }
    
    /**
     * Persists the current on-screen order and visibility, then closes the screen. Example: [a, b
     * hidden, c] saves [a, b, c] and {b}.
     */
    private void saveChanges() {
        List<CategoryManagementAdapter.CategoryItem> categories = adapter.getCategories();
        
        List<String> order = new ArrayList<>();
        // The hidden set is rebuilt from scratch, so names no longer in the list drop out of it.
        Set<String> hiddenNames = new HashSet<>();
        
        for (int i = 0; i < categories.size(); i++) {
            CategoryManagementAdapter.CategoryItem item = categories.get(i);
            item.order = i;
            order.add(item.name);
            
            if (!item.visible) {
                hiddenNames.add(item.name);
            }
        }
        
        settingsManager.saveLiveCategoryOrder(order);
        settingsManager.setHiddenCategorySet("live", hiddenNames);
        
        Toast.makeText(this, "Değişiklikler kaydedildi", Toast.LENGTH_SHORT).show();
        finish();
    }
    
    private void resetToDefault() {
        new AlertDialog.Builder(this)
            .setTitle("Sıfırla")
            .setMessage("Tüm kategorileri varsayılan ayarlara döndürmek istiyor musunuz?")
            .setPositiveButton("Evet", (dialog, which) -> {
                // apply updates the in-memory preferences at once, so the loadCategories call
                // below already sees both cleared. The list comes back in channel manager order
                // with everything visible.
                settingsManager.saveLiveCategoryOrder(new ArrayList<>());
                settingsManager.clearHiddenCategories("live");
                
                loadCategories();
                Toast.makeText(this, "Kategoriler sıfırlandı", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Hayır", null)
            .show();
    }
    
    @Override
    public void onVisibilityChanged(CategoryManagementAdapter.CategoryItem category, boolean visible) {
        String status = visible ? "gösterilecek" : "gizlenecek";
        Toast.makeText(this, category.name + " " + status, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow finishes without saving, so unsaved reordering and visibility changes are
        // dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
