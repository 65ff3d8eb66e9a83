/*
 * Shows paged channel rows and turns taps on them into selection, single-tap, double-tap and
 * long-press callbacks. Paging supplies ChannelEntity items through getItem, DIFF_CALLBACK decides
 * which rows changed, and each ChannelViewHolder either binds a channel or clears itself when the
 * item is a null placeholder. The adapter owns one selectedPosition that every holder reads. A
 * single tap moves it through selectPosition, which refreshes the old and new rows so bind can
 * redraw their highlight. Taps reach the caller only after setOnChannelClickListener is called,
 * but a single tap moves the selection even without a listener.
 */
package com.obnolia.adapters;

import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnolia.R;
import com.obnolia.database.entities.ChannelEntity;
import com.obnolia.utils.TouchClickHelper;

public class ChannelPagingAdapter extends PagingDataAdapter<ChannelEntity, ChannelPagingAdapter.ChannelViewHolder> {
    private static final String TAG = "ChannelPagingAdapter";

    /**
     * Two taps on the same row whose uptime stamps differ by less than this many milliseconds make
     * a double tap. At exactly 450 ms apart, the second tap is single again.
     */
    private static final long DOUBLE_TAP_TIMEOUT_MS = 450L;

    private OnChannelClickListener clickListener;
    /**
     * Adapter position of the highlighted row, or NO_POSITION (-1) before the first tap. Only
     * selectPosition sets it, and onBindViewHolder compares each bound position with it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface OnChannelClickListener {
        void onChannelClick(ChannelEntity channel, int position);
        void onChannelLongClick(ChannelEntity channel, int position);

        /**
         * The default does nothing, so implementers that ignore double taps need not override it.
         * The first tap of a pair has already gone to onChannelClick and moved the selection.
         */
        default void onChannelDoubleClick(ChannelEntity channel, int position) {}

        // Allows callers to query which index is currently selected
        default int getCurrentSelectedIndex() { return -1; }
    }

    public ChannelPagingAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // getItem returns null for a placeholder slot that is not loaded yet, and such a row is
        // cleared so a recycled holder shows no stale channel or highlight. getItem also tells
        // paging which position is in view, which can start loading nearby pages.
        ChannelEntity channel = getItem(position);
        if (channel != null) {
            holder.bind(channel, position == selectedPosition);
        } else {
            holder.clear();
        }
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Tapping the selected row only redraws it. Otherwise the old row is redrawn unhighlighted and
     * the new one highlighted. For example, moving from 2 to 5 sets the field to 5 and then
     * refreshes rows 2 and 5; the field changes first because bind reads it.
     */
    private void selectPosition(int position) {
        if (position == selectedPosition) {
            notifyItemChangedSafe(position);
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChangedSafe(old);
        notifyItemChangedSafe(selectedPosition);
    }

    private void notifyItemChangedSafe(int pos) {
        // Skips the -1 held before any selection and any index past the current count. The
        // Boolean.TRUE payload goes to the default payload-taking onBindViewHolder, which calls
        // the two-argument bind here, so the whole row is rebound.
        if (pos >= 0 && pos < getItemCount()) notifyItemChanged(pos, Boolean.TRUE);
    }

    private static final DiffUtil.ItemCallback<ChannelEntity> DIFF_CALLBACK =
        new DiffUtil.ItemCallback<ChannelEntity>() {
            @Override
            public boolean areItemsTheSame(@NonNull ChannelEntity oldItem,
                    @NonNull ChannelEntity newItem) {
                return oldItem.id == newItem.id;
            }

            @Override
            public boolean areContentsTheSame(@NonNull ChannelEntity oldItem,
                    @NonNull ChannelEntity newItem) {
                // Only name, favorite flag and stream URL decide whether a visible row is rebound,
                // so a change to tvgLogo alone counts as unchanged. equals is called on the old
                // item's name and streamUrl, so both are expected to be non-null.
                return oldItem.name.equals(newItem.name)
                    && oldItem.isFavorite == newItem.isFavorite
                    && oldItem.streamUrl.equals(newItem.streamUrl);
            }
        };

    /**
     * Non-static so its listeners can reach getItem, clickListener and selectedPosition of the
     * adapter. lastTapTimeMs is kept per holder, so taps on two different rows never pair into a
     * double tap.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {
 private final TextView nameTextView;
 private final ImageView logoImageView;
 private final android.widget.ImageView favoriteIcon;
 private long lastTapTimeMs = 0;

 public ChannelViewHolder(@NonNull View itemView) {
 super(itemView);
 nameTextView = itemView.findViewById(R.id.channel_name);
 logoImageView = itemView.findViewById(R.id.channel_logo);
 favoriteIcon = itemView.findViewById(R.id.favorite_icon);

 // Make the view focusable
 itemView.setFocusable(true);
 itemView.setFocusableInTouchMode(true);

        // Handle click with our TouchClickHelper
 TouchClickHelper.applySingleTap(itemView);
 itemView.setOnClickListener(v -> {
 handleTouchClick(v);
 });

 itemView.setOnLongClickListener(v -> {
 // The position is read at press time rather than fixed at construction, because a holder is
 // rebound to other rows as it is recycled.
 int position = getBindingAdapterPosition();
 Log.d(TAG, "Item LONG clicked at position: " + position);
 if (position != RecyclerView.NO_POSITION && clickListener != null) {
 ChannelEntity channel = getItem(position);
 if (channel != null) {
 Log.d(TAG, "LONG CLICK: Channel data found: " + channel.name);
 clickListener.onChannelLongClick(channel, position);
 return true;
 } else {
 Log.w(TAG, "LONG CLICK: Channel data is NULL at position: " + position);
 }
 }
 // Returns true only when the long-click callback fired. With no listener, no position or a
 // placeholder item, it returns false and leaves the long press unconsumed.
 return false;
 });
 }

 private void handleTouchClick(View v) {
 int position = getBindingAdapterPosition();
 if (position == RecyclerView.NO_POSITION) return;
 ChannelEntity channel = getItem(position);
 if (channel == null) {
 Log.w(TAG, "handleTouchClick: Channel is null at position " + position);
 return;
 }
 // uptimeMillis only moves forward and ignores wall-clock changes. Taps at 10000 and 10300 differ
 // by 300, which is under 450, so they make a double tap; taps at 10000 and 10500 make two single
 // taps. The stamp starts at 0, so a holder's first tap is single once uptime exceeds 450 ms.
 long now = SystemClock.uptimeMillis();
 if (now - lastTapTimeMs < DOUBLE_TAP_TIMEOUT_MS) {
 // Reset and deliver double-tap
 lastTapTimeMs = 0L;
 Log.d(TAG, "Double tap detected at position: " + position);
 // Because the stamp was reset to 0, a third quick tap counts as single and selects again. The
 // double tap itself leaves the selection unchanged.
 if (clickListener != null) clickListener.onChannelDoubleClick(channel, position);
 } else {
 lastTapTimeMs = now;
 Log.d(TAG, "Single tap detected at position: " + position);
 // Selection is updated before the callback, so selectedPosition already holds this row when the
 // listener runs.
 selectPosition(position);
 if (clickListener != null) clickListener.onChannelClick(channel, position);
 }
 // Small tactile feedback on taps
 try { v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ignored) {}
 }

 void bind(ChannelEntity channel, boolean isSelected) {
            nameTextView.setText(channel.name);
            // Glide loads the logo asynchronously and shows the placeholder until the image
            // arrives, and again if loading fails.
            if (channel.tvgLogo != null && !channel.tvgLogo.isEmpty()) {
                Glide.with(itemView.getContext())
                    .load(channel.tvgLogo)
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .into(logoImageView);
            } else {
                // Clearing cancels any load started for the channel this recycled holder showed
                // before, so that image cannot arrive late over the placeholder.
                Glide.with(itemView.getContext()).clear(logoImageView);
                logoImageView.setImageResource(R.drawable.ic_tv_placeholder);
            }
            favoriteIcon.setVisibility(channel.isFavorite ? View.VISIBLE : View.GONE);
            updateSelectionVisuals(isSelected);
        }

        void clear() {
            // Resets every view that bind sets, selection included, so a placeholder row never
            // keeps the look of its previous channel.
            nameTextView.setText("");
            Glide.with(itemView.getContext()).clear(logoImageView);
            logoImageView.setImageResource(R.drawable.ic_tv_placeholder);
            favoriteIcon.setVisibility(View.GONE);
            updateSelectionVisuals(false);
        }

        private void updateSelectionVisuals(boolean selected) {
            itemView.setSelected(selected);
            // Selected rows grow by 3% over 120 ms. An unselected bind animates back to scale 1.0,
            // which also undoes the growth on recycled holders.
            float targetScale = selected ? 1.03f : 1.0f;
            itemView.animate().scaleX(targetScale).scaleY(targetScale).setDuration(120).start();
            if (selected) {
                nameTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.white));
            } else {
                try {
                    // Unselected text uses a color state list, whose color can follow the view's
                    // states such as selected.
                    nameTextView.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.channel_row_primary_text));
                } catch (Exception ignored) {}
            }
        }
    }
}
