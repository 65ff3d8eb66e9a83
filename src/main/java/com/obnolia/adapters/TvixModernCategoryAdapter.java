/*
 * Shows categories as rows with a name, a formatted count and an icon, and tracks one selected row
 * in two places: selectedPosition and each item's isSelected flag. setItems replaces the contents
 * and selects the first item. A click or setSelectedPosition moves the selection and rebinds the
 * old and new rows, and updateCategoryCount changes one item's count by exact id. On bind the flag
 * drives the row's selected view state, and a key listener consumes D-pad down on the last row.
 */
package com.obnolia.adapters;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Modern Adaptador mejorado para categorías estilo TVIX
 */
public class TvixModernCategoryAdapter extends RecyclerView.Adapter<TvixModernCategoryAdapter.ViewHolder> {
    
    /**
     * setItems copies items into this list, but the CategoryItem objects are shared with the
     * caller, so changes to isSelected and count are visible outside the adapter.
     */
    private List<CategoryItem> categories;
    private OnCategoryClickListener listener;
    /**
     * Starts at 0 even while the list is empty; getSelectedCategory then returns null because 0 is
     * not below size 0.
     */
    private int selectedPosition = 0;
    
    public static class CategoryItem {
        public String id;
        public String name;
        public int count;
        public int iconResId;
        /**
         * Kept in step with selectedPosition by setItems and setSelectedPosition, and read on bind
         * to set the row's selected state.
         */
        public boolean isSelected;
        
        public CategoryItem(String id, String name, int count, int iconResId) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.iconResId = iconResId;
            this.isSelected = false;
        }
    }
    
    public interface OnCategoryClickListener {
        void onCategoryClick(CategoryItem category, int position);
    }
    
    public TvixModernCategoryAdapter(OnCategoryClickListener listener) {
        this.categories = new ArrayList<>();
        this.listener = listener;
    }
    
    private void setupDefaultMovieCategories() {
    }
    
    public void setItems(List<CategoryItem> items) {
        this.categories.clear();
        if (items != null) {
            this.categories.addAll(items);
        }
        // Every flag is cleared first, so flags left on reused item objects do not show; after
        // that only index 0 is flagged, when the list is not empty.
        this.selectedPosition = 0;
        for (CategoryItem item : this.categories) {
            item.isSelected = false;
        }
        if (!this.categories.isEmpty()) {
            this.categories.get(0).isSelected = true;
        }
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored and the current selection stays as it is.
        if (position < 0 || position >= categories.size()) return;
        if (selectedPosition < categories.size()) {
            categories.get(selectedPosition).isSelected = false;
            // The old row is rebound so its selected state is cleared on screen as well as in its
            // flag.
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        categories.get(position).isSelected = true;
        notifyItemChanged(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public CategoryItem getCategoryAt(int position) {
        if (position < 0 || position >= categories.size()) {
            // Out-of-range positions give null instead of throwing.
            return null;
        }
        return categories.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tvix_movie_category_modern, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CategoryItem category = categories.get(position);
        
        // Configurar nombre de categoría
        holder.categoryName.setText(category.name);
        
        // Configurar contador de elementos
        holder.categoryCount.setText(holder.itemView.getContext().getString(R.string.category_count_format, category.count));
                
        // Configurar icono de categoría
        holder.categoryIcon.setImageResource(category.iconResId);
        
        // Forzar blanco para mejor visibilidad en header oscuro
        try {
            // The count text and the icon tint are forced to white whatever the layout sets, and
            // any exception here is ignored.
            holder.categoryCount.setTextColor(0xFFFFFFFF);
            holder.categoryIcon.setColorFilter(0xFFFFFFFF);
        } catch (Exception ignored) {}
        
        // Configurar estado seleccionado
        holder.itemView.setSelected(category.isSelected);
        
        // Ocultar icono de actualización
        holder.refreshIcon.setVisibility(View.GONE);
        
        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The selection moves only when a listener is set; without one, a click does
                // nothing.
                setSelectedPosition(position);
                listener.onCategoryClick(category, position);
            }
        });
        // Comportamiento de DPAD UP/DOWN:
        // - DOWN desde la última se consume y el foco no sale de la lista
        // - UP desde la primera no se intercepta
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event == null) return false;
            // The current binding position is read when the key arrives, so the last-row check
            // stays correct after other rows change; NO_POSITION leaves the key to default
            // handling.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            // With 5 items the last index is 4, so D-pad down on row 4 is consumed and focus does
            // not leave the list.
            int lastIndex = getItemCount() - 1;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // DPAD_DOWN en el último item: consumir el evento.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && adapterPosition == lastIndex) {
                    return true;
                }
                // DPAD_UP en el primer item: no interceptar.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && adapterPosition == 0) {
                    return false;
                }
            }
            return false; // no interceptar el resto
        });
    }
    
    @Override
    public int getItemCount() {
        return categories.size();
    }
    
    /**
     * Obtener la categoría seleccionada actualmente
     */
    public CategoryItem getSelectedCategory() {
        // Returns null when selectedPosition is outside the current list, for example when the
        // list is empty.
        if (selectedPosition >= 0 && selectedPosition < categories.size()) {
            return categories.get(selectedPosition);
        }
        return null;
    }
    
    /**
     * Actualizar contador de una categoría
     */
    public void updateCategoryCount(String categoryId, int count) {
        for (int i = 0; i < categories.size(); i++) {
            CategoryItem category = categories.get(i);
            // The id match is exact and case-sensitive; only the first match is updated and
            // rebound, and if nothing matches, nothing changes.
            if (category.id.equals(categoryId)) {
                category.count = count;
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    /**
     * Holds the name, count, icon and refresh-icon views looked up by id; onBindViewHolder fills
     * them and always hides the refresh icon.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        TextView categoryCount;
        ImageView categoryIcon;
        ImageView refreshIcon;
        
        ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.tvixCategoryName);
            categoryCount = itemView.findViewById(R.id.tvixCategoryCount);
            categoryIcon = itemView.findViewById(R.id.tvixCategoryIcon);
            refreshIcon = itemView.findViewById(R.id.tvixCategoryRefreshIcon);
        }
    }
}
