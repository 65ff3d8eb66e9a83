/*
 * Feeds a RecyclerView with instruction rows. setItems replaces the adapter's own list and rebinds
 * everything. onCreateViewHolder inflates item_instruction and caches its three TextViews in a
 * ViewHolder, and onBindViewHolder copies the item at each position into them. Because the adapter
 * keeps its own list, later changes to the caller's list do not show until setItems is called
 * again.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the instructions screen: an emoji, a step title and its text.
 */
public class InstructionsAdapter extends RecyclerView.Adapter<InstructionsAdapter.ViewHolder> {

    /**
     * The fields are final, so a row changes only when a new item is built and passed in a new
     * list.
     */
    public static class InstructionItem {
        public final String title;
        public final String description;
        public final String emoji;

        public InstructionItem(String title, String description, String emoji) {
            this.title = title;
            this.description = description;
            this.emoji = emoji;
        }
    }

    private final List<InstructionItem> items = new ArrayList<>();

    /**
     * The list is cleared before adding, so a null argument empties the screen instead of
     * throwing. notifyDataSetChanged rebinds every visible row, since no per-item difference is
     * worked out.
     */
    public void setItems(List<InstructionItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false keeps the layout params of item_instruction and
        // leaves attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instruction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InstructionItem item = items.get(position);
        holder.emoji.setText(item.emoji);
        holder.title.setText(item.title);
        holder.content.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView emoji;
        final TextView title;
        final TextView content;

        /**
         * The three views are looked up once per inflated row, so binding does no lookups.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            emoji = itemView.findViewById(R.id.instruction_emoji);
            title = itemView.findViewById(R.id.instruction_title);
            content = itemView.findViewById(R.id.instruction_content);
        }
    }
}
