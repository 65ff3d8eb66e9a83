/*
 * Displays an ordered list of category names, each with a 1-based position number and a drag
 * handle. onItemMove moves one name within the adapter's own copy and refreshes the numbers of the
 * rows that shifted. getData hands back the resulting order as a new list.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

public class ModernCategoryReorderAdapter extends RecyclerView.Adapter<ModernCategoryReorderAdapter.ViewHolder> {

    private final List<String> data;

    public ModernCategoryReorderAdapter(List<String> initial) {
        // Copies the input so moves never alter the caller's list.
        this.data = initial != null ? new ArrayList<>(initial) : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_reorder_modern, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String categoryName = data.get(position);
        holder.categoryName.setText(categoryName);
        // The number comes from the current position, so rows must be rebound after a move to show
        // the right numbers.
        holder.categoryNumber.setText(String.valueOf(position + 1));
        
        // Show drag handle for all items
        holder.dragHandle.setVisibility(View.VISIBLE);
        holder.dragHandle.setAlpha(0.8f);
        
        // Enhanced visual feedback
        holder.itemView.setAlpha(0.9f);
        // Each bind starts the row slightly faded and fades it in over 100 ms.
        holder.itemView.animate().alpha(1.0f).setDuration(100).start();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= data.size() || toPosition >= data.size()) {
            return false;
        }
        // Removing then inserting shifts every name between the two positions by one, e.g. moving
        // index 1 to 4 in [A, B, C, D, E] gives [A, C, D, E, B].
        String item = data.remove(fromPosition);
        data.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
        
        // Update number labels for affected range
        int start = Math.min(fromPosition, toPosition);
        int end = Math.max(fromPosition, toPosition);
        // notifyItemMoved alone does not rebind, so the shifted rows would keep stale numbers;
        // moving 1 to 4 gives start 1 and count 4.
        notifyItemRangeChanged(start, end - start + 1);
        
        return true;
    }

    public List<String> getData() {
        return new ArrayList<>(data);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView dragHandle;
        TextView categoryNumber;
        TextView categoryName;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            dragHandle = itemView.findViewById(R.id.dragHandle);
            categoryNumber = itemView.findViewById(R.id.categoryNumber);
            categoryName = itemView.findViewById(R.id.categoryName);
            
            // Focus effect for TV
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // Focused rows scale to 103% at full opacity, and unfocused rows return to 100% at
                // 90% opacity. The handle fades between 100% and 80%, all over 200 ms.
                v.animate().scaleX(hasFocus ? 1.03f : 1f).scaleY(hasFocus ? 1.03f : 1f).alpha(hasFocus ? 1f : 0.9f).setDuration(200).start();
                if (dragHandle != null) {
                    dragHandle.animate().alpha(hasFocus ? 1f : 0.8f).setDuration(200).start();
                }
            });
        }
    }
}
