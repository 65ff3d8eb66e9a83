/*
 * Lists setting entries in a RecyclerView, each row showing a title, an optional icon and a
 * selection indicator. The highlighted row follows selectedPosition, and each bind sets the
 * indicator and the row's selected state. Focus only scales the row and dims or brightens the
 * indicator. A click, or DPAD_CENTER or ENTER, sends the item's id and current position to the
 * listener.
 */
package com.obnolia.adapters;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.models.SettingMenuItem;

import java.util.List;

/**
 * Adapter para o menu de configuraÃ§Ãµes
 */
public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's later changes show up at the next bind.
     */
    private final List<SettingMenuItem> menuItems;
    private int selectedPosition = 0;
    private final OnSettingItemClickListener listener;

    public interface OnSettingItemClickListener {
        /**
         * actionType is the item's id field.
         */
        void onSettingItemClick(String actionType, int position);
    }

    public SettingsMenuAdapter(List<SettingMenuItem> menuItems, OnSettingItemClickListener listener) {
        this.menuItems = menuItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings_menu_compact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SettingMenuItem item = menuItems.get(position);
        // Selection is decided per bind. Moving it needs setSelectedPosition so the affected rows
        // are rebound.
        boolean isSelected = position == selectedPosition;
        holder.bind(item, isSelected, listener);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // Rebinds only the previous and new rows. If they are equal, the same row is simply
        // rebound twice.
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final View indicator;
        @Nullable
        private final ImageView iconView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.categoryName);
            indicator = itemView.findViewById(R.id.categoryIndicator);
            iconView = itemView.findViewById(R.id.categoryIcon);
        }

        void bind(SettingMenuItem item, boolean isSelected, OnSettingItemClickListener listener) {
            titleTextView.setText(item.title);

            if (iconView != null) {
                try {
                    iconView.setImageResource(item.iconResId);
                } catch (Exception ignored) {
                }
            }

            // ðŸŽ¯ ESTADO VISUAL: Indicador sempre sincronizado com selecao
            itemView.setSelected(isSelected);
            if (indicator != null) {
                // An unselected indicator is made invisible, and its alpha is set even though it
                // is not shown.
                indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                try {
                    indicator.setAlpha(isSelected ? 1f : 0.2f);
                } catch (Exception ignored) {
                }
            }

            // isSelected is captured at bind time, so the focus listener keeps that value until
            // the row is bound again.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.animate()
                        .scaleX(hasFocus ? 1.03f : 1f)
                        .scaleY(hasFocus ? 1.03f : 1f)
                        .setDuration(140)
                        .start();

                if (indicator != null) {
                    indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                    try {
                        // Selected rows stay at full alpha. Otherwise focus raises alpha from 0.2
                        // to 0.35.
                        indicator.setAlpha(isSelected ? 1f : (hasFocus ? 0.35f : 0.2f));
                    } catch (Exception ignored) {
                    }
                }
            });

            // ðŸŽ¯ CLIQUE/ENTER
            itemView.setOnClickListener(v -> {
                // Reads the adapter position when clicked, not the bind position, and ignores
                // NO_POSITION.
                int pos = getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onSettingItemClick(item.id, pos);
                }
            });

            itemView.setOnKeyListener((v, keyCode, event) -> {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // CENTER and ENTER are turned into a click and return true, so the key-down is
                // reported as handled. Other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.performClick();
                    return true;
                }
                return false;
            });

            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
        }
    }
}
