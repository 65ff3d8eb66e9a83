/*
 * Adapter listing ChannelManager catch-up programs. Each row shows the title, the time range and
 * duration produced by CatchUpProgram, an optional description and a thumbnail that cross-fades in
 * through Glide. The constructor copies the given list, updatePrograms replaces its contents in
 * place, and row clicks send the bound program to the listener.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obnolia.R;
import com.obnolia.managers.ChannelManager;

import java.util.ArrayList;
import java.util.List;

public class CatchUpProgramAdapter extends RecyclerView.Adapter<CatchUpProgramAdapter.ProgramViewHolder> {

    public interface OnProgramClickListener {
        void onProgramClick(ChannelManager.CatchUpProgram program);
    }

    /**
     * The reference is final; only its contents change, through updatePrograms.
     */
    private final List<ChannelManager.CatchUpProgram> programs;
    private final OnProgramClickListener listener;

    public CatchUpProgramAdapter(List<ChannelManager.CatchUpProgram> programs,
                                 OnProgramClickListener listener) {
        // Copies the list so later changes by the caller do not affect the rows; null starts
        // empty.
        this.programs = programs != null ? new ArrayList<>(programs) : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_catchup_program, parent, false);
        return new ProgramViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        ChannelManager.CatchUpProgram program = programs.get(position);
        holder.bind(program, listener);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * A null argument leaves the list empty, and every row is rebound.
     */
    public void updatePrograms(List<ChannelManager.CatchUpProgram> newPrograms) {
        programs.clear();
        if (newPrograms != null) {
            programs.addAll(newPrograms);
        }
        notifyDataSetChanged();
    }

    static class ProgramViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView timeRange;
        private final TextView duration;
        private final TextView description;

        ProgramViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.program_thumbnail);
            title = itemView.findViewById(R.id.program_title);
            timeRange = itemView.findViewById(R.id.program_time_range);
            duration = itemView.findViewById(R.id.program_duration);
            description = itemView.findViewById(R.id.program_description);
        }

        void bind(ChannelManager.CatchUpProgram program, OnProgramClickListener listener) {
            title.setText(program.title);
            timeRange.setText(program.getTimeRange());
            duration.setText(program.getDuration());

            // TextUtils.isEmpty covers both null and "". Both branches set visibility because
            // recycled rows may carry a previous program's state.
            if (!TextUtils.isEmpty(program.description)) {
                description.setText(program.description);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(program.thumbnailUrl)) {
                Glide.with(thumbnail.getContext())
                        .load(program.thumbnailUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.ic_tv_placeholder)
                        .error(R.drawable.ic_tv_placeholder)
                        .into(thumbnail);
            } else {
                // Cancels any pending load on this recycled view before showing the placeholder,
                // so an earlier program's thumbnail cannot appear here later.
                Glide.with(thumbnail.getContext()).clear(thumbnail);
                thumbnail.setImageResource(R.drawable.ic_tv_placeholder);
            }

            // Rebound on every bind so the click reports the current program; a null listener
            // ignores clicks.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onProgramClick(program);
                }
            });
        }
    }
}
