/*
 * Shows series as poster cards in a RecyclerView grid and reports clicks and D-pad moves to the
 * screen that owns it. The adapter keeps its own list of what is displayed. With pagination on,
 * that list is the displayed slice taken from a PaginationHelper, and it is rebuilt after each
 * setAllItems or loadNextPage call. Each bind fills the card's title, rating badge and poster, and
 * sets its focus and key listeners. Column maths uses spanCount, so setSpanCount must match the
 * grid's real column count.
 */
package com.obnolia.adapters;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.obnolia.R;
import com.obnolia.image.PosterLoader;
import com.obnolia.managers.SeriesManager;
import com.obnolia.utils.TouchClickHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SeriesGridAdapter extends RecyclerView.Adapter<SeriesGridAdapter.ViewHolder> {
    
    /**
     * The adapter's own copy of what is on screen. With pagination on, it holds only the pages
     * loaded so far, not the full set.
     */
    private List<SeriesManager.Series> seriesList;
    private final OnSeriesClickListener listener;
    @Nullable private OnKeyNavigationListener keyNavigationListener;
    /**
     * Starts at 0, and -1 is never stored. It only drives which rows setSelectedPosition rebinds.
     */
    private int selectedPosition = 0;
    /**
     * Used for position % spanCount in the key and focus listeners. With 3 columns, positions 0, 3
     * and 6 are the first column.
     */
    private int spanCount = 3; // Corresponde ao n√∫mero de colunas na UI

    // Sistema de pagina√ß√£o (opcional)
    @Nullable private PaginationHelper<SeriesManager.Series> paginationHelper;
    /**
     * Set by enablePagination. isPaginationEnabled also needs the helper to exist.
     */
    private boolean paginationEnabled = false;

    public interface OnSeriesClickListener {
        void onSeriesClick(SeriesManager.Series series, int position);
    }

    /**
     * Every callback receives an adapter position. Key callbacks fire on ACTION_DOWN only.
     */
    public interface OnKeyNavigationListener {
        void onDownPress(int currentPosition);
        void onRightPress(int currentPosition);
        void onLeftAtEdge(int currentPosition);
        void onItemFocused(int position, boolean isFirstColumn);
    }

    public SeriesGridAdapter(List<SeriesManager.Series> seriesList, OnSeriesClickListener listener) {
        // Copies the caller's list, so later changes to it do not reach the adapter until
        // updateSeries is called. A null list becomes empty.
        this.seriesList = seriesList != null ? new ArrayList<>(seriesList) : new ArrayList<>();
        this.listener = listener;
        this.paginationHelper = null;
        
        // Stable ids come from getItemId, which hashes seriesId. RecyclerView can then keep views
        // matched to series across notifyDataSetChanged.
        setHasStableIds(true);
    }

    // === SISTEMA DE PAGINA√á√ÉO ===

    /**
     * Ativa o sistema de pagina√ß√£o
     * @param enabled true para ativar, false para desativar
     */
    public void enablePagination(boolean enabled) {
        // Uses a default page size of 40.
        enablePagination(enabled, 40);
    }

    /**
     * Ativa o sistema de pagina√ß√£o com tamanho customizado
     * @param enabled true para ativar, false para desativar
     * @param pageSize n√∫mero de s√©ries por p√°gina (m√≠nimo 10)
     */
    public void enablePagination(boolean enabled, int pageSize) {
        // The flag changes even when the helper is left untouched below.
        this.paginationEnabled = enabled;
        
        if (enabled) {
            if (paginationHelper == null) {
                // The helper is built only when none exists, so pageSize applies only the first
                // time. A request for 5 becomes 10, and a later call with 60 keeps the old size.
                int safePageSize = Math.max(10, pageSize);
                paginationHelper = new PaginationHelper<>(safePageSize);
            }
            
            // Reconfigurar com dados atuais se j√° houver lista
            if (seriesList != null) {
                // Hands the current list to the helper as the full set, then replaces seriesList
                // with only the displayed slice. The whole grid is redrawn.
                paginationHelper.setAllItems(seriesList);
                seriesList = new ArrayList<>(paginationHelper.getDisplayedItems());
                notifyDataSetChanged();
            }
        } else {
            // Desativar paginação, mantendo os itens já exibidos
            if (paginationHelper != null) {
                // Keeps only the items already displayed, not the helper's full set. Any pages not
                // yet loaded are dropped until updateSeries is called.
                List<SeriesManager.Series> allItems = new ArrayList<>(paginationHelper.getDisplayedItems());
                paginationHelper = null;
                seriesList = allItems;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Carrega a pr√≥xima p√°gina de conte√∫do
     */
    public void loadNextPage() {
        // Does nothing without a helper or when it reports no more items, so repeated scroll
        // triggers are harmless.
        if (paginationHelper != null && paginationHelper.hasMoreItems()) {
            int previousSize = seriesList.size();
            paginationHelper.loadNextPage();
            seriesList = new ArrayList<>(paginationHelper.getDisplayedItems());
            // Notifies only the appended range. For example, with 40 shown and a page of 40 added,
            // it reports 40 items inserted at position 40.
            notifyItemRangeInserted(previousSize, seriesList.size() - previousSize);
        }
    }

    /**
     * Verifica se h√° mais conte√∫do para carregar
     */
    public boolean hasMorePages() {
        return paginationHelper != null && paginationHelper.hasMoreItems();
    }

    /**
     * Verifica se a pagina√ß√£o est√° ativada
     */
    public boolean isPaginationEnabled() {
        // Both the flag and a live helper are required.
        return paginationEnabled && paginationHelper != null;
    }

    public void setOnKeyNavigationListener(@Nullable OnKeyNavigationListener listener) {
        this.keyNavigationListener = listener;
    }

    public void setSpanCount(int count) { 
        // Must be above zero before any D-pad LEFT reaches the key listener, which divides by it.
        this.spanCount = count; 
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tvix_modern_series_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Indexes the displayed list, so the position is always within what getItemCount reported.
        SeriesManager.Series series = seriesList.get(position);

        // Vincula a s√©rie aos componentes
        holder.bind(series, position);
        holder.bindFocusListener(keyNavigationListener, spanCount);

        // position is the value captured at bind time and is passed to the listener as it stands.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onSeriesClick(series, position);
        });

        // Aplica o clique com toque simples
        TouchClickHelper.applySingleTap(holder.itemView);

        // Only ACTION_DOWN events are handled. Key-up and other actions return false straight
        // away.
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Column from the flat index. With spanCount 3, position 6 gives column 0, so LEFT
                // there is reported as an edge.
                int col = position % spanCount;
                if (col == 0 && keyNavigationListener != null) {
                    keyNavigationListener.onLeftAtEdge(position);
                    // Every branch returns false, so the key still reaches the default focus
                    // search after the listener is told.
                    return false;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyNavigationListener != null) {
                keyNavigationListener.onRightPress(position);
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && keyNavigationListener != null) {
                keyNavigationListener.onDownPress(position);
            }

            // RIGHT and DOWN only notify the listener. Focus still moves by the default search.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return seriesList.size();
    }

    public void updateSeries(List<SeriesManager.Series> newSeries) {
        // A null list is treated as empty, which clears the grid.
        List<SeriesManager.Series> safeList = newSeries != null ? newSeries : new ArrayList<>();
        
        // With a helper, the new set becomes its full list and only the displayed slice is shown.
        // Without one, the whole list is copied.
        if (paginationHelper != null) {
            // Atualiza o helper de pagina√ß√£o
            paginationHelper.setAllItems(safeList);
            seriesList = new ArrayList<>(paginationHelper.getDisplayedItems());
        } else {
            // Sem paginação: usa a lista completa
            seriesList = new ArrayList<>(safeList);
        }
        
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions return NO_ID rather than throwing.
        if (position < 0 || position >= seriesList.size()) return RecyclerView.NO_ID;
        SeriesManager.Series item = seriesList.get(position);
        // A series with no seriesId falls back to its position as the id.
        return item != null && item.seriesId != null ? item.seriesId.hashCode() : position;
    }

    /**
     * Define a posição selecionada
     */
    public void setSelectedPosition(int pos) {
        // -1 is ignored, so the current selection is kept.
        if (pos == -1) {
            return;
        }

        int old = selectedPosition;
        selectedPosition = pos;

        // Both the old and new rows are rebound, each only if it is inside the current list.
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * ViewHolder para s√©ries modernas com suporte a D-PAD
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardView;
        private final ImageView posterImage;
        private final TextView titleText;
        private final ImageView favoriteIcon;
        private final TextView tmdbRatingBadge;
        private final View tmdbRatingContainer;
        /**
         * Resting elevation. The focus listener raises the card 2dp above this and returns it
         * here.
         */
        private final float baseElevation;
        /**
         * Stroke colour for the focused card. The stroke is transparent and 0 wide when not
         * focused.
         */
        private final int focusStrokeColor;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.seriesPosterImage);
            titleText = itemView.findViewById(R.id.seriesTitleText);
            favoriteIcon = itemView.findViewById(R.id.seriesFavoriteIcon); // pode ser null no item atual
            tmdbRatingBadge = itemView.findViewById(R.id.movieTmdbRating);
            tmdbRatingContainer = itemView.findViewById(R.id.tmdbRatingContainer);
            cardView = itemView.findViewById(R.id.posterCard);
            baseElevation = itemView.getResources().getDimension(R.dimen.series_card_elevation);
            focusStrokeColor = ContextCompat.getColor(itemView.getContext(), R.color.series_card_focus_stroke);

            // The card is styled once here. The focus listener then changes only elevation and
            // stroke on top of this.
            if (cardView != null) {
                int surfaceColor = ContextCompat.getColor(itemView.getContext(), R.color.series_card_background);
                cardView.setCardBackgroundColor(surfaceColor);
                cardView.setCardElevation(baseElevation);
                cardView.setStrokeWidth(0);
                cardView.setPreventCornerOverlap(true);
                cardView.setUseCompatPadding(false);
            }
        }

        void bind(SeriesManager.Series series, int position) {
            // A null series resets every field, including the poster, so a recycled view shows
            // nothing left over from its last item.
            if (series == null) {
                if (titleText != null)
                    titleText.setText("");
                if (favoriteIcon != null)
                    favoriteIcon.setVisibility(View.GONE);
                if (tmdbRatingContainer != null)
                    tmdbRatingContainer.setVisibility(View.GONE);
                Glide.with(itemView.getContext()).clear(posterImage);
                posterImage.setImageResource(R.drawable.placeholder_poster);
                return;
            }

            if (titleText != null)
                titleText.setText(series.name != null ? series.name : "");

            // Oculta o indicador de favorito
            if (favoriteIcon != null)
                favoriteIcon.setVisibility(View.GONE);

        // Exibe nota TMDb se dispon√≠vel (SeriesManager.Series.rating deve estar preenchido)
        if (tmdbRatingContainer != null) {
            // The badge shows only when rating is a non-empty string that parses as a float.
            if (tmdbRatingBadge != null && series.rating != null && !series.rating.isEmpty()) {
                try {
                    float rating = Float.parseFloat(series.rating);
                    // Locale.US keeps a dot as the decimal separator, so "8.46" shows as "8.5".
                    tmdbRatingBadge.setText(String.format(java.util.Locale.US, "%.1f", rating));
                    tmdbRatingContainer.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    // Text that does not parse, such as "N/A", hides the whole rating container.
                    tmdbRatingContainer.setVisibility(View.GONE);
                }
            } else {
                tmdbRatingContainer.setVisibility(View.GONE);
            }
        }

        // Carrega o poster via PosterLoader
        loadPosterImage(series);
    }

    void bindFocusListener(@Nullable OnKeyNavigationListener navigationListener, int spanCount) {
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            // The listener is replaced on every bind, and its spanCount and navigationListener are
            // the values passed in that bind.
            itemView.setOnFocusChangeListener((view, hasFocus) -> {
                // UI mode is read on every focus change. If the lookup fails, the card is treated
                // as non-TV.
                boolean isTv = false;
                try {
                    UiModeManager uiModeManager = (UiModeManager) itemView.getContext().getSystemService(Context.UI_MODE_SERVICE);
                    isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                } catch (Exception ignored) {}

                float targetScale;
                if (hasFocus) {
                    // Focused cards grow 7% on TV and 2% elsewhere. Losing focus animates back to
                    // 1.0 over 170 ms.
                    targetScale = isTv ? 1.07f : 1.02f;
                } else {
                    targetScale = 1.0f;
                }
                view.animate()
                        .scaleX(targetScale)
                        .scaleY(targetScale)
                        .setDuration(170)
                        .start();
                if (cardView != null) {
                    // On a density-2.0 screen, dpToPx(2) is 4 px, added both to elevation and as
                    // the stroke width.
                    float targetElevation = hasFocus ? baseElevation + dpToPx(2) : baseElevation;
                    cardView.setCardElevation(targetElevation);
                    cardView.setStrokeWidth(hasFocus ? dpToPx(2) : 0);
                    cardView.setStrokeColor(hasFocus ? focusStrokeColor : Color.TRANSPARENT);
                } else {
                    // Without a card view, plain view elevation values are used instead.
                    view.setElevation(hasFocus ? 8f : 4f);
                }

                if (hasFocus && navigationListener != null) {
                    // Reads the position when focus arrives rather than at bind time. It skips
                    // NO_POSITION, which occurs while the holder is not bound.
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // The spanCount > 0 check avoids dividing by zero. With 3 columns,
                        // position 3 is reported as first column.
                        boolean isFirstColumn = spanCount > 0 && (pos % spanCount == 0);
                        navigationListener.onItemFocused(pos, isFirstColumn);
                    }
                }
            });
        }
        
        private void loadPosterImage(SeriesManager.Series series) {
            String posterUrl = series.cover;
            
            Log.d("SeriesGridAdapter", "Loading poster for series: " + series.name);
            
            // An empty or null cover clears any Glide request still running on this ImageView, so
            // an earlier load cannot overwrite the placeholder set next.
            if (!TextUtils.isEmpty(posterUrl)) {
                // Com URL: o PosterLoader carrega e guarda em cache
                PosterLoader.loadPoster(itemView.getContext(), posterUrl, posterImage);
            } else {
                // Sem URL: mostra placeholder
                Glide.with(itemView.getContext()).clear(posterImage);
                posterImage.setImageResource(R.drawable.placeholder_poster);
            }
        }
        
        /**
         * Returns true if seriesId appears in the "series_favorites" JSON array in either of two
         * preference files, checked in order. Blank ids and read errors give false.
         */
        private boolean isSeriesFavorite(Context context, String seriesId) {
            if (context == null || seriesId == null || seriesId.trim().isEmpty()) {
                return false;
            }
            // Procura primeiro nas preferências padrão, depois em "tvix_data"
            try {
                // Mode 0 is MODE_PRIVATE. The file name matches the default shared preferences
                // name for the package.
                SharedPreferences defaultPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
                if (containsIdInJsonArray(defaultPrefs.getString("series_favorites", null), seriesId)) {
                    return true;
                }
            } catch (Exception ignored) {}
            try {
                SharedPreferences dataPrefs = context.getSharedPreferences("tvix_data", 0);
                if (containsIdInJsonArray(dataPrefs.getString("series_favorites", null), seriesId)) {
                    return true;
                }
            } catch (Exception ignored) {}
            return false;
        }

        /**
         * Malformed JSON, a blank string or a null id all give false instead of throwing.
         */
        private boolean containsIdInJsonArray(String raw, String id) {
            if (raw == null || raw.trim().isEmpty() || id == null) {
                return false;
            }
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    // Compares elements as strings. Entries stored as numbers are matched by their
                    // string form.
                    if (id.equals(array.optString(i, null))) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}
            return false;
        }
        
        private int dpToPx(int dp) {
            float density = itemView.getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel. For example, 2dp at density 2.625 is 5.25, which rounds
            // to 5.
            return Math.round(dp * density);
        }
    }
    
    /**
     * Implementa√ß√£o de DiffUtil para otimiza√ß√£o de atualiza√ß√µes
     */
    static class SeriesDiffCallback extends DiffUtil.Callback {
        private final List<SeriesManager.Series> oldList;
        private final List<SeriesManager.Series> newList;
        
        /**
         * Holds both lists by reference, so they must not change while a diff runs.
         */
        public SeriesDiffCallback(List<SeriesManager.Series> oldList, List<SeriesManager.Series> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }
        
        @Override
        public int getOldListSize() {
            return oldList.size();
        }
        
        @Override
        public int getNewListSize() {
            return newList.size();
        }
        
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two entries are the same item when their seriesId values are equal.
            return oldList.get(oldItemPosition).seriesId.equals(
                newList.get(newItemPosition).seriesId);
        }
        
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            SeriesManager.Series oldItem = oldList.get(oldItemPosition);
            SeriesManager.Series newItem = newList.get(newItemPosition);
            // Contents match only when name, cover and releaseDate are all equal.
            return oldItem.name.equals(newItem.name) &&
                   oldItem.cover.equals(newItem.cover) &&
                   oldItem.releaseDate.equals(newItem.releaseDate);
        }
    }
}
