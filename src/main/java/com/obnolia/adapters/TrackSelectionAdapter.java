/*
 * Lists tracks as rows with a name, a details line and a radio button, and keeps one row checked
 * by its list position. A click first reports the track's own index to the listener and then moves
 * the check to the clicked row. setSelectedTrack lets the caller set the check from outside, where
 * -1 means no row is checked. The checked position and the reported TrackInfo.index are separate
 * values and can differ.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.List;

public class TrackSelectionAdapter extends RecyclerView.Adapter<TrackSelectionAdapter.TrackViewHolder> {
    
    /**
     * The caller's list is stored by reference; if it changes, the caller must notify the adapter.
     */
    private List<TrackInfo> tracks;
    private OnTrackSelectedListener listener;
    /**
     * A list position, not a TrackInfo.index; -1 means no row is checked.
     */
    private int selectedTrackIndex = -1;
    
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }
    
    public static class TrackInfo {
        public final String name;
        public final String details;
        /**
         * The value given to the listener on click; it is separate from the row's position.
         */
        public final int index;
        
        public TrackInfo(String name, String details, int index) {
            this.name = name;
            this.details = details;
            this.index = index;
        }
    }
    
    public TrackSelectionAdapter(List<TrackInfo> tracks, OnTrackSelectedListener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }
    
    public void setSelectedTrack(int index) {
        int oldSelected = selectedTrackIndex;
        selectedTrackIndex = index;
        
        // Both the old and the new row are rebound, so one radio is cleared and the other is
        // checked; moving from 2 to 5 rebinds rows 2 and 5, and a -1 on either side is skipped.
        if (oldSelected != -1) {
            notifyItemChanged(oldSelected);
        }
        if (selectedTrackIndex != -1) {
            notifyItemChanged(selectedTrackIndex);
        }
    }
    
    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track_selection, parent, false);
        return new TrackViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        TrackInfo track = tracks.get(position);
        
        holder.trackNameText.setText(track.name);
        holder.trackDetailsText.setText(track.details);
        holder.trackRadioButton.setChecked(position == selectedTrackIndex);
        
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The listener gets the track's index before the check moves, so at that moment
                // selectedTrackIndex still holds the old row.
                listener.onTrackSelected(track.index);
            }
            // Uses the position captured at bind time to move the check.
            setSelectedTrack(position);
        });
        
        // TV focus handling
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // On focus the row background is replaced with solid blue; when focus leaves, it
                // is set to transparent rather than to the layout's own background.
                v.setBackgroundColor(0xFF1976D2); // Focus highlight
            } else {
                v.setBackgroundColor(0x00000000); // Transparent
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return tracks.size();
    }
    
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        RadioButton trackRadioButton;
        TextView trackNameText;
        TextView trackDetailsText;
        
        TrackViewHolder(View itemView) {
            super(itemView);
            trackRadioButton = itemView.findViewById(R.id.trackRadioButton);
            trackNameText = itemView.findViewById(R.id.trackNameText);
            trackDetailsText = itemView.findViewById(R.id.trackDetailsText);
        }
    }
}
