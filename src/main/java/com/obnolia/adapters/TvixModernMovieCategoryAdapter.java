/*
 * Shows movie categories as rows with a name, a plain numeric count and an icon, and tracks one
 * selection both as selectedPosition and as each item's isSelected flag. setItems replaces the
 * contents and selects the first item, and clicks or setSelectedPosition move the selection and
 * rebind the old and new rows. updateCategoryCount finds an item by id or by name, ignoring case,
 * and rebinds only that row. A key listener consumes D-pad down on the last row so focus stays
 * inside the list.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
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
 * Modern Adaptador mejorado para categorías de películas estilo TVIX
 */
public class TvixModernMovieCategoryAdapter extends RecyclerView.Adapter<TvixModernMovieCategoryAdapter.ViewHolder> {
    
    /**
     * Items are copied into this list by setItems, but the MovieCategoryItem objects are shared
     * with the caller, so flag and count changes are visible to the caller.
     */
    private List<MovieCategoryItem> categories;
    private OnMovieCategoryClickListener listener;
    /**
     * Stays 0 on an empty list; getSelectedCategory then returns null because 0 is not below size
     * 0.
     */
    private int selectedPosition = 0;
    
    public static class MovieCategoryItem {
        public String id;
        public String name;
        public int count;
        public int iconResId;
        /**
         * Kept in step with selectedPosition and read on bind to set the row's selected state.
         */
        public boolean isSelected;
        
        public MovieCategoryItem(String id, String name, int count, int iconResId) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.iconResId = iconResId;
            this.isSelected = false;
        }
    }
    
    public interface OnMovieCategoryClickListener {
        void onMovieCategoryClick(MovieCategoryItem category, int position);
    }
    
    public TvixModernMovieCategoryAdapter(OnMovieCategoryClickListener listener) {
        this.categories = new ArrayList<>();
        this.listener = listener;
    }
    
    private void setupDefaultMovieCategories() {
    }
    
    public void setItems(List<MovieCategoryItem> items) {
        this.categories.clear();
        if (items != null) {
            this.categories.addAll(items);
        }
        for (MovieCategoryItem item : this.categories) {
            // Null entries are skipped when flags are cleared; every other item loses its flag
            // before index 0 is flagged.
            if (item != null) item.isSelected = false;
        }
        this.selectedPosition = 0;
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

    /**
     * Devuelve la posición seleccionada actualmente en el panel de categorías.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tvix_movie_category_modern, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MovieCategoryItem category = categories.get(position);
        
        // Configurar nombre de categoría
        holder.categoryName.setText(category.name);
        
        // Configurar contador de elementos
        holder.categoryCount.setText(String.valueOf(category.count));
                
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
                // The selection moves only when a listener is set, using the position captured at
                // bind time.
                setSelectedPosition(position);
                listener.onMovieCategoryClick(category, position);
            }
        });
        // Comportamiento de DPAD UP/DOWN (ver TvixModernCategoryAdapter)
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event == null) return false;
            // The current binding position is read when the key arrives; NO_POSITION leaves the
            // key to default handling.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            // With 3 items the last index is 2, so D-pad down on row 2 is consumed and focus does
            // not leave the list.
            int lastIndex = getItemCount() - 1;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // DPAD_DOWN en el último: consumir el evento
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && adapterPosition == lastIndex) {
                    return true;
                }
                // DPAD_UP en el primero: no interceptar
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && adapterPosition == 0) {
                    return false;
                }
            }
            return false;
        });
    }
    
    @Override
    public int getItemCount() {
        return categories.size();
    }
    
    /**
     * Obtener la categoría seleccionada actualmente
     */
    public MovieCategoryItem getSelectedCategory() {
        // Returns null when selectedPosition is outside the current list.
        if (selectedPosition >= 0 && selectedPosition < categories.size()) {
            return categories.get(selectedPosition);
        }
        return null;
    }
    
    /**
     * Actualizar contador de una categoría
     */
    public void updateCategoryCount(String categoryId, int count) {
        // An empty or null key returns at once, so it can never match an item.
        if (TextUtils.isEmpty(categoryId)) {
            return;
        }

        for (int i = 0; i < categories.size(); i++) {
            MovieCategoryItem category = categories.get(i);
            if (category == null) {
                continue;
            }

            // The key can match either the id or the name, ignoring case: a key of "drama" matches
            // an item with id "DRAMA" or with name "Drama".
            boolean matchesId = !TextUtils.isEmpty(category.id)
                    && category.id.equalsIgnoreCase(categoryId);
            boolean matchesName = !TextUtils.isEmpty(category.name)
                    && category.name.equalsIgnoreCase(categoryId);

            // Only the first matching item is updated and rebound; if no item matches, nothing
            // changes.
            if (matchesId || matchesName) {
                category.count = count;
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    /**
     * Holds the name, count, icon and refresh-icon views from the shared category layout;
     * onBindViewHolder fills them and always hides the refresh icon.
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
