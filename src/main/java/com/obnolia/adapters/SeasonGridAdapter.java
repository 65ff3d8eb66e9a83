/*
 * Shows series seasons as a grid of selectable labels and reports taps to a listener, highlighting
 * at most one season at a time. The selected index starts at 0, so the first season is highlighted
 * before any tap. Both a tap and setSelectedPosition rebind the old and new rows, so only one row
 * keeps the selected look.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.SeriesManager;

import java.util.List;

public class SeasonGridAdapter extends RecyclerView.Adapter<SeasonGridAdapter.SeasonViewHolder> {

    /**
     * The caller's list is kept as is, not copied, so changes to it need a notify call; a null
     * list gives zero items.
     */
    private List<SeriesManager.Season> seasons;
    private int selectedPosition = 0;
    private OnSeasonClickListener listener;

    public interface OnSeasonClickListener {
        void onSeasonClick(int position, SeriesManager.Season season);
    }

    public SeasonGridAdapter(List<SeriesManager.Season> seasons, OnSeasonClickListener listener) {
        this.seasons = seasons;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_season_grid, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        SeriesManager.Season season = seasons.get(position);
        holder.bind(season, position == selectedPosition);

        // A new listener is attached on every bind; it reads the holder's position at tap time, so
        // it stays correct after inserts or moves.
        holder.itemView.setOnClickListener(v -> {
            int adapterPos = holder.getBindingAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return;

            int oldSelected = selectedPosition;
            selectedPosition = adapterPos;

            // oldSelected is NO_POSITION only after setSelectedPosition(NO_POSITION); in that case
            // there is no previous row to refresh.
            if (oldSelected != RecyclerView.NO_POSITION) {
                notifyItemChanged(oldSelected);
            }
            notifyItemChanged(selectedPosition);

            if (listener != null) {
                listener.onSeasonClick(adapterPos, seasons.get(adapterPos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasons != null ? seasons.size() : 0;
    }

    /**
     * Unlike a tap, this does not call the listener; passing NO_POSITION clears the highlight.
     */
    public void setSelectedPosition(int position) {
        int oldSelected = selectedPosition;
        selectedPosition = position;
        if (oldSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldSelected);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    static class SeasonViewHolder extends RecyclerView.ViewHolder {
        TextView seasonText;

        SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            seasonText = itemView.findViewById(R.id.seasonText);
        }

        void bind(SeriesManager.Season season, boolean isSelected) {
            seasonText.setText(season.seasonName);
            seasonText.setSelected(isSelected);

            // Background and text color are set on both branches because holders are recycled and
            // would otherwise keep the previous row's look.
            if (isSelected) {
                seasonText.setBackgroundResource(R.drawable.season_button_selector);
                seasonText.setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.white));
            } else {
                seasonText.setBackgroundResource(R.drawable.season_button_unselected);
                seasonText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_secondary));
            }
        }
    }
}
