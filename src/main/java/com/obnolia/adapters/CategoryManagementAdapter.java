/*
 * Backs a settings list where each row shows a category's name, its item count and a visibility
 * switch. Flipping the switch writes visible into that CategoryItem in place and then reports it
 * to the listener. The adapter keeps the caller's list by reference, so getCategories returns that
 * same list with the edits made by the switches.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Ayarlar ekranında kategori yönetimi için adapter
 * Görünürlük toggle'larını destekler
 */
public class CategoryManagementAdapter extends RecyclerView.Adapter<CategoryManagementAdapter.CategoryViewHolder> {

    private List<CategoryItem> categories = new ArrayList<>();
    private OnCategoryChangeListener changeListener;

    public interface OnCategoryChangeListener {
        void onVisibilityChanged(CategoryItem category, boolean visible);
    }

    public static class CategoryItem {
        public String id;
        public String name;
        public boolean visible;
        public int itemCount;
        public int order;

        /**
         * order always starts at 0 here.
         */
        public CategoryItem(String id, String name, boolean visible, int itemCount) {
            this.id = id;
            this.name = name;
            this.visible = visible;
            this.itemCount = itemCount;
            this.order = 0;
        }
    }

    public CategoryManagementAdapter(OnCategoryChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Keeps the given list reference and rebinds every row.
     */
    public void setCategories(List<CategoryItem> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    /**
     * This is the same list object that was passed in or edited in place, not a copy.
     */
    public List<CategoryItem> getCategories() {
        return categories;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_category_management, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryItem category = categories.get(position);
        holder.bind(category, changeListener);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView dragHandle;
        private TextView categoryName;
        private TextView categoryCount;
        private SwitchCompat visibilitySwitch;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            dragHandle = itemView.findViewById(R.id.drag_handle);
            categoryName = itemView.findViewById(R.id.category_name);
            categoryCount = itemView.findViewById(R.id.category_count);
            visibilitySwitch = itemView.findViewById(R.id.visibility_switch);
        }

        void bind(CategoryItem category, OnCategoryChangeListener listener) {
            categoryName.setText(category.name);
            // The count text is the number followed by a fixed literal suffix, not a string
            // resource.
            categoryCount.setText(category.itemCount + " öğe");
            
            // Switch'in listener'ını temizle (reuse problemi için)
            visibilitySwitch.setOnCheckedChangeListener(null);
            visibilitySwitch.setChecked(category.visible);
            
            // Yeni listener ekle
            visibilitySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                category.visible = isChecked;
                if (listener != null) {
                    listener.onVisibilityChanged(category, isChecked);
                }
            });
        }
    }
}
