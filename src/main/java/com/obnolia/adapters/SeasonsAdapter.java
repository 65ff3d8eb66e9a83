/*
 * Shows a row of season chips, each labelled with the series title and season number, with at most
 * one selected chip, and forwards taps to a listener with the season number and position.
 * setSeasons copies the numbers into the adapter's own list and moves an out-of-range selection
 * back to the first chip, or to none when the list is empty. Every change of seasons, selection or
 * title triggers a full rebind. Each bind rebuilds the label and the click and focus handlers from
 * the values current at that moment.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.ViewHolder> {
    public interface OnSeasonClickListener { void onSeasonClick(int seasonNumber, int position); }
    private final List<Integer> seasons = new ArrayList<>();
    /**
     * NO_POSITION until set, so no chip is highlighted at first.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final OnSeasonClickListener listener;
    private String seriesTitle = "";
    public SeasonsAdapter(OnSeasonClickListener l) { this.listener = l; }
    public void setSeasons(List<Integer> items) {
        android.util.Log.d("SeasonsAdapter", "setSeasons called with: " + items);
        seasons.clear();
        if (items != null) {
            android.util.Log.d("SeasonsAdapter", "Adding " + items.size() + " seasons");
            for (Integer item : items) {
                android.util.Log.d("SeasonsAdapter", "Adding season: " + item);
            }
            seasons.addAll(items);
        } else {
            android.util.Log.w("SeasonsAdapter", "setSeasons called with null items!");
        }
        // Example: a selection of 4 with a new list of 3 seasons becomes 0. A selection of
        // NO_POSITION is below any size, so it stays unselected.
        if (selectedPosition >= seasons.size()) {
            selectedPosition = seasons.isEmpty() ? RecyclerView.NO_POSITION : 0;
        }
        android.util.Log.d("SeasonsAdapter", "Final seasons list: " + seasons);
        notifyDataSetChanged();
    }
    public void setSelectedPosition(int pos) {
        android.util.Log.d("SeasonsAdapter", "setSelectedPosition called: old=" + selectedPosition + ", new=" + pos);
        // The caller must pass an index within the list or NO_POSITION; a full rebind refreshes
        // every chip's highlight.
        int old = selectedPosition; selectedPosition = pos; notifyDataSetChanged();
        android.util.Log.d("SeasonsAdapter", "Season selection changed from " + old + " to " + selectedPosition);
    }

    public void setSeriesTitle(String title) {
        String normalized = title != null ? title.trim() : "";
        // Null becomes empty and surrounding whitespace is trimmed, so a title with extra spaces
        // equals the stored one and causes no rebind.
        if (!normalized.equals(seriesTitle)) {
            seriesTitle = normalized;
            notifyDataSetChanged();
        }
    }
    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_season_chip, parent, false);
        return new ViewHolder(v);
    }
    @Override public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        Integer sn = seasons.get(position);
        android.util.Log.d("SeasonsAdapter", "=== BINDING SEASON at position " + position + " ===");
        android.util.Log.d("SeasonsAdapter", "Original season number from list: " + sn);

        // Ensure valid season number
        int validSeasonNumber;
        // A null or non-positive number falls back to the 1-based position: a 0 at position 2 is
        // shown and reported as season 3.
        if (sn == null || sn <= 0) {
            validSeasonNumber = position + 1; // Use position as fallback (1-based)
            android.util.Log.w("SeasonsAdapter", "Invalid season number (" + sn + "), using fallback: " + validSeasonNumber);
        } else {
            validSeasonNumber = sn;
            android.util.Log.d("SeasonsAdapter", "Using original valid season number: " + validSeasonNumber);
        }

        boolean isSelected = (position == selectedPosition);
        h.bind(validSeasonNumber, isSelected, seriesTitle);
        // Both listeners capture the position, number and selection as of this bind and report
        // those values until the next rebind; a tap does not change the selection by itself.
        h.itemView.setOnClickListener(v -> { if (listener != null) { android.util.Log.d("SeasonsAdapter", "Season clicked: " + validSeasonNumber + " at position " + position); listener.onSeasonClick(validSeasonNumber, position); } });
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus grows the chip by 5 percent over 120 ms and shrinks it back when focus is
            // lost, then redraws the background so focus shows unless the chip is selected.
            v.animate().scaleX(hasFocus?1.05f:1f).scaleY(hasFocus?1.05f:1f).setDuration(120).start();
            h.applyBackground(isSelected, hasFocus);
        });
    }
    @Override public int getItemCount() { return seasons.size(); }
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text; private final View container;
        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.seasonChipText);
            container = itemView.findViewById(R.id.seasonChipContainer);
        }
        void bind(int seasonNumber, boolean selected, String seriesTitle) { 
            android.util.Log.d("SeasonsAdapter", "bind() called - seasonNumber: " + seasonNumber + ", selected: " + selected);
            
            // Ensure season number is valid (should not be 0)
            if (seasonNumber <= 0) {
                android.util.Log.w("SeasonsAdapter", "Invalid season number: " + seasonNumber + ", using fallback");
                seasonNumber = 1; // Fallback to season 1 instead of 0
            }
            
            // Clear any existing text and set our own
            text.setText(""); 
            
            // Use the appropriate string resource for "Saison"
            String seasonWord = itemView.getContext().getString(R.string.info_season);
            // Falls back to the generic series string when no title is set; for the title Dark and
            // season 2, the label reads Dark, a dash, the season word and 2.
            String title = !TextUtils.isEmpty(seriesTitle)
                    ? seriesTitle
                    : itemView.getContext().getString(R.string.series);
            String seasonText = title + " - " + seasonWord + " " + seasonNumber;
            android.util.Log.d("SeasonsAdapter", "Setting text to: '" + seasonText + "'");
            text.setText(seasonText);
            
            // Verify the text was set correctly
            String actualText = text.getText().toString();
            android.util.Log.d("SeasonsAdapter", "Text verification - Expected: '" + seasonText + "', Actual: '" + actualText + "'");
            
            // Reads the text back and, if it differs, sets it again and forces a redraw and a
            // relayout.
            if (!seasonText.equals(actualText)) {
                android.util.Log.w("SeasonsAdapter", "Text mismatch detected! Retrying setText...");
                text.setText(seasonText);
                text.invalidate();
                text.requestLayout();
            }
            
            // Uses the view's current focus, so a rebind while the chip is focused keeps the focus
            // background.
            applyBackground(selected, itemView.hasFocus());
            android.util.Log.d("SeasonsAdapter", "bind() completed for season " + seasonNumber);
        }
        /**
         * Selection outranks focus; the background goes on the container when the layout has one,
         * otherwise on the whole item.
         */
        void applyBackground(boolean selected, boolean focused) {
            int bg;
            if (selected) bg = R.drawable.season_chip_selected; else if (focused) bg = R.drawable.season_chip_focus; else bg = R.drawable.season_chip_normal;
            (container != null ? container : itemView).setBackgroundResource(bg);
        }
    }
}
