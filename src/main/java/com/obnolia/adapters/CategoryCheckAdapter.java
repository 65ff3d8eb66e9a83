/*
 * Lists category names with a checkbox that means "visible", for one category type: "live", "vod"
 * or "series". Hidden names are loaded once into a set at construction, and checkbox or row clicks
 * edit only that set. The changes reach SettingsManager only when the host calls
 * saveHiddenCategories.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.SettingsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryCheckAdapter extends RecyclerView.Adapter<CategoryCheckAdapter.ViewHolder> {
    
    private static final String TAG = "CategoryCheckAdapter";
    
    private Context context;
    /**
     * Held by reference, not copied.
     */
    private List<String> categories;
    /**
     * This must be non-null, because switching on a null String throws NullPointerException. Any
     * other unknown value loads an empty set and saves nothing.
     */
    private String categoryType; // "live", "vod" veya "series"
    private SettingsManager settingsManager;
    private Set<String> hiddenCategories; // Gizli kategorileri takip etmek için
    
    public CategoryCheckAdapter(Context context, List<String> categories, String categoryType, SettingsManager settingsManager) {
        this.context = context;
        this.categories = categories;
        this.categoryType = categoryType;
        this.settingsManager = settingsManager;
        // Uses a set for fast membership tests; duplicate names from settings collapse to one
        // entry.
        this.hiddenCategories = new HashSet<>(loadHiddenCategories());
        
        Log.d(TAG, "Loaded " + hiddenCategories.size() + " hidden categories for " + categoryType);
    }
    
    // Güncel gizli kategorileri yükle
    private List<String> loadHiddenCategories() {
        List<String> hidden = new ArrayList<>();
        switch (categoryType) {
            case "live":
                hidden = settingsManager.getHiddenLiveCategories();
                break;
            case "vod":
                hidden = settingsManager.getHiddenVodCategories();
                break;
            case "series":
                hidden = settingsManager.getHiddenSeriesCategories();
                break;
        }
        // Null safety
        return hidden != null ? hidden : new ArrayList<>();
    }
    
    // Değişiklikleri kaydet
    public void saveHiddenCategories() {
        // The saved order follows the HashSet's iteration order, not the order of the rows.
        List<String> hiddenList = new ArrayList<>(hiddenCategories);
        
        switch (categoryType) {
            case "live":
                settingsManager.setHiddenLiveCategories(hiddenList);
                break;
            case "vod":
                settingsManager.setHiddenVodCategories(hiddenList);
                break;
            case "series":
                settingsManager.setHiddenSeriesCategories(hiddenList);
                break;
        }
        
        Log.d(TAG, "Saved " + hiddenList.size() + " hidden categories for " + categoryType);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category_checkbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String category = categories.get(position);
        
        // Kategori görünür mü kontrol et - hidden categories'de YOK > görünür
        boolean isVisible = !hiddenCategories.contains(category);
        
        holder.categoryName.setText(category);
        holder.visibilityCheckbox.setChecked(isVisible);
        
        // A click listener is used rather than a checked-change listener, so the setChecked call
        // during bind does not edit the set. By the time the click runs, isChecked already holds
        // the toggled value. The listener is re-registered on each bind for that row's current
        // category.
        holder.visibilityCheckbox.setOnClickListener(v -> {
            boolean checked = holder.visibilityCheckbox.isChecked();
            if (checked) {
                // Görünür yap - hidden'dan çıkar
                hiddenCategories.remove(category);
            } else {
                // Gizli yap - hidden'a ekle
                hiddenCategories.add(category);
            }
            
            Log.d(TAG, "Category " + category + " visibility: " + checked);
        });
        
        // Card tıklamasında da aynı davranış
        holder.itemView.setOnClickListener(v -> {
            // A row click goes through performClick, which toggles the checkbox and runs the same
            // listener above.
            holder.visibilityCheckbox.performClick();
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return categories != null ? categories.size() : 0;
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        CheckBox visibilityCheckbox;
        
        ViewHolder(View view) {
            super(view);
            categoryName = view.findViewById(R.id.category_name);
            visibilityCheckbox = view.findViewById(R.id.category_checkbox);
        }
    }
}
