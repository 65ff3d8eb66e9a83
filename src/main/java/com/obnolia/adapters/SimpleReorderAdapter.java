/*
 * Keeps its own copy of a list of category names and shows each one as a focusable row with its
 * 1-based number, so the caller can reorder rows by position. Row holders pass long presses and
 * key events to listeners set on the adapter. A caller can react to those events by calling
 * onItemMove, which changes the list and refreshes the affected rows, and can then read the final
 * order with getData. Listeners are looked up when an event fires, so they can be set before or
 * after rows are created.
 */
package com.obnolia.adapters;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple RecyclerView adapter for reordering categories
 */
public class SimpleReorderAdapter extends RecyclerView.Adapter<SimpleReorderAdapter.ViewHolder> {
    
    /**
     * The adapter's own list: onItemMove changes only this copy and never the list given to the
     * constructor.
     */
    private final List<String> data;
    /**
     * Each holder reads this when a long press happens; while it is null, long presses are not
     * consumed.
     */
    private OnItemLongClickListener longClickListener;
    private OnItemKeyListener keyListener;

    /**
     * The boolean it returns becomes the row's key-listener result, so returning true consumes the
     * key.
     */
    public interface OnItemKeyListener {
        boolean onItemKey(RecyclerView.ViewHolder holder, int keyCode, KeyEvent event);
    }
    
    public SimpleReorderAdapter(List<String> initialData) {
        // A null input gives an empty list, so getItemCount returns 0 instead of failing.
        this.data = initialData != null ? new ArrayList<>(initialData) : new ArrayList<>();
    }
    
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnItemKeyListener(OnItemKeyListener listener) {
        this.keyListener = listener;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_reorder_modern, parent, false);
        // The holder keeps a reference to this adapter, so it can reach whichever listeners are
        // set at event time.
        return new ViewHolder(view, this);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String categoryName = data.get(position);
        
        // Set text with null check
        if (holder.text != null) {
            holder.text.setText(categoryName);
        } else {
            Log.e("SimpleReorderAdapter", "categoryName TextView is NULL!");
        }

        // Set category number (position + 1)
        if(holder.categoryNumber != null) {
           // The number depends on the position, so rows that shift during a move must be rebound
           // to show the right number; onItemMove does this with notifyItemRangeChanged.
           holder.categoryNumber.setText(String.valueOf(position + 1));
        }
        
        // Add subtle animation during binding
        holder.itemView.setAlpha(0.9f);
        // The row starts at 0.9 alpha and fades to full opacity over 100 ms, and this runs on
        // every bind, including the rebinds that follow a move.
        holder.itemView.animate()
            .alpha(1.0f)
            .setDuration(100)
            .start();
    }
    
    @Override
    public int getItemCount() {
        return data.size();
    }
    
    /**
     * Moves an item from one position to another
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both indexes must be within 0..size-1; otherwise nothing changes, and the false result
        // tells the caller the move was refused.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= data.size() || toPosition >= data.size()) {
            return false;
        }
        
        // Move the item in the data list
        String item = data.remove(fromPosition);
        // Removing and then inserting at toPosition leaves the item at toPosition in both
        // directions: moving 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A].
        data.add(toPosition, item);
        
        // Notify adapter of the move
        notifyItemMoved(fromPosition, toPosition);
        
        // Update positions on screen immediately
        int start = Math.min(fromPosition, toPosition);
        int end = Math.max(fromPosition, toPosition);
        // The range covers every row between the two ends, because all of their numbers change;
        // moving from 4 to 1 rebinds positions 1 to 4, a count of 4.
        notifyItemRangeChanged(start, end - start + 1);
        
        return true;
    }
    
    /**
     * Return a copy of the current data
     */
    public List<String> getData() {
        return new ArrayList<>(data);
    }
    
    public interface OnItemLongClickListener {
        /**
         * Receives the holder of the row that was long-pressed.
         */
        void onItemLongClick(RecyclerView.ViewHolder viewHolder);
    }
    
    /**
     * Finds the name view under either of two ids, plus an optional number view, and wires focus,
     * long-press and key handlers that read the adapter's current listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView categoryNumber;
        private final SimpleReorderAdapter adapter;
        
        ViewHolder(View itemView, SimpleReorderAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            text = itemView.findViewById(R.id.categoryName);
            // If ID is wrong, try the other
            if (text == null) {
                // If neither id is found, text stays null and onBindViewHolder logs an error
                // instead of setting the text.
                text = itemView.findViewById(R.id.simpleText);
            }
            categoryNumber = itemView.findViewById(R.id.categoryNumber);
            
            // Ensure each item is focusable
            itemView.setFocusable(true);
            // Being focusable in touch mode lets a row take focus even after touch input, so focus
            // handling keeps working.
            itemView.setFocusableInTouchMode(true);
            
            // Add subtle focus indicators with scale effect
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // A focused row grows to 103% and becomes fully opaque; an unfocused row goes back
                // to 0.9 alpha, the same alpha the bind animation starts from.
                v.animate()
                    .scaleX(hasFocus ? 1.03f : 1.0f)
                    .scaleY(hasFocus ? 1.03f : 1.0f)
                    .alpha(hasFocus ? 1.0f : 0.9f)
                    .setDuration(200)
                    .start();
            });
            
            // Long press notifies the listener
            itemView.setOnLongClickListener(v -> {
                if (adapter != null && adapter.longClickListener != null) {
                    adapter.longClickListener.onItemLongClick(ViewHolder.this);
                    // The press is consumed only when a listener exists, so without one the
                    // default long-press handling stays in place.
                    return true;
                }
                return false;
            });

            itemView.setOnKeyListener((v, keyCode, event) -> {
                if (adapter != null && adapter.keyListener != null) {
                    // The listener gets this holder together with the raw key code and event, and
                    // its result decides whether the key is consumed.
                    return adapter.keyListener.onItemKey(this, keyCode, event);
                }
                return false;
            });
        }
    }
}
