/*
 * Lists guide entries as rows showing a time range, a title and an optional description, and
 * highlights the entry on air at the moment each row is bound. The adapter keeps its own list,
 * which the constructor fills and updatePrograms replaces in place. Each ProgramViewHolder formats
 * and colors its row from the entry it is given. Tapping a row passes that row's entry to the
 * listener supplied at construction.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.ChannelManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpgProgramAdapter extends RecyclerView.Adapter<EpgProgramAdapter.ProgramViewHolder> {
    
    private final List<ChannelManager.EpgEntry> programs;
    private final OnProgramClickListener listener;
    
    public interface OnProgramClickListener {
        void onProgramClick(ChannelManager.EpgEntry program);
    }
    
    public EpgProgramAdapter(List<ChannelManager.EpgEntry> programs, OnProgramClickListener listener) {
        // Copies the caller's list, so later changes to that list show only after updatePrograms.
        // A null list gives an empty adapter.
        this.programs = programs != null ? new ArrayList<>(programs) : new ArrayList<>();
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_epg_program, parent, false);
        return new ProgramViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        ChannelManager.EpgEntry program = programs.get(position);
        // The listener is passed into each bind because the static holder cannot read adapter
        // fields.
        holder.bind(program, listener);
    }
    
    @Override
    public int getItemCount() {
        return programs.size();
    }
    
    /**
     * Clears and refills the same list object, since the field is final, and null leaves it empty.
     * notifyDataSetChanged rebinds every visible row, which is also when each on-air marker is
     * worked out again.
     */
    public void updatePrograms(List<ChannelManager.EpgEntry> newPrograms) {
        programs.clear();
        if (newPrograms != null) {
            programs.addAll(newPrograms);
        }
        notifyDataSetChanged();
    }
    
    static class ProgramViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeRange;
        private final TextView title;
        private final TextView description;
        private final View currentIndicator;
        
        ProgramViewHolder(@NonNull View itemView) {
            super(itemView);
            timeRange = itemView.findViewById(R.id.program_time_range);
            title = itemView.findViewById(R.id.program_title);
            description = itemView.findViewById(R.id.program_description);
            currentIndicator = itemView.findViewById(R.id.current_indicator);
        }
        
        void bind(ChannelManager.EpgEntry program, OnProgramClickListener listener) {
            // Format time range
            String timeRangeText = formatTimeRange(program.startTimestamp, program.endTimestamp);
            timeRange.setText(timeRangeText);
            
            // Set title
            title.setText(program.title);
            
            // Set description if available
            if (!TextUtils.isEmpty(program.description)) {
                description.setText(program.description);
                description.setVisibility(View.VISIBLE);
            } else {
                // The view is only hidden, not cleared, because the next bind that has a
                // description sets the text before showing it.
                description.setVisibility(View.GONE);
            }
            
            // Check if this program is currently airing
            long now = System.currentTimeMillis() / 1000;
            // Timestamps are epoch seconds.
            // Both ends are inclusive. The check runs only at bind time, so a row keeps its marker
            // until it is rebound.
            boolean isCurrent = now >= program.startTimestamp && now <= program.endTimestamp;
            
            // Both branches set the indicator and the background, so a recycled row that was on
            // air does not keep its highlight for a later entry.
            if (isCurrent) {
                currentIndicator.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), 
                        R.color.epg_current_program_bg));
            } else {
                currentIndicator.setVisibility(View.GONE);
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), 
                        android.R.color.transparent));
            }
            
            // Set click listener
            itemView.setOnClickListener(v -> {
                // The listener is replaced on every bind and captures this entry, so a recycled
                // row reports the entry it currently shows. A null listener makes taps do nothing.
                if (listener != null) {
                    listener.onProgramClick(program);
                }
            });
        }
        
        /**
         * Timestamps are epoch seconds shown as 24-hour times in the device time zone. For
         * example, an entry from 09:00 to 10:30 gives "09:00 - 10:30". Each call makes its own
         * formatter because SimpleDateFormat is not thread-safe.
         */
        private String formatTimeRange(long startTimestamp, long endTimestamp) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Multiplying by 1000L turns seconds into the milliseconds that Date expects, in long
            // arithmetic. No date is shown, so an entry from 23:30 to 00:30 reads "23:30 - 00:30".
            String start = timeFormat.format(new Date(startTimestamp * 1000L));
            String end = timeFormat.format(new Date(endTimestamp * 1000L));
            return start + " - " + end;
        }
    }
}
