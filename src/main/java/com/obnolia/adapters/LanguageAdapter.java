/*
 * Displays a grid of languages and marks the one whose code matches the current language code.
 * Taps go to OnLanguageSelectedListener without changing the mark itself. The caller moves the
 * mark through setCurrentLanguage, which rebinds only the rows that lost and gained it. Each row
 * keeps its selection flag from the last bind and restyles itself on focus, touch and hover, so a
 * remote or a pointer can move the highlight. Selection styling always wins over focus styling.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.SettingsManager;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {
    
    // Interface for click events
    public interface OnLanguageSelectedListener {
        void onLanguageSelected(SettingsManager.Language language);
    }
    
    private final List<SettingsManager.Language> languages;
    private String currentLanguage;
    private final OnLanguageSelectedListener listener;
    
    public LanguageAdapter(List<SettingsManager.Language> languages, String currentLanguage, OnLanguageSelectedListener listener) {
        // A null list becomes an empty one; otherwise the caller's list is kept by reference, not
        // copied.
        this.languages = languages != null ? languages : new java.util.ArrayList<SettingsManager.Language>();
        this.currentLanguage = currentLanguage != null ? currentLanguage : "";
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language_grid, parent, false);
        // Ensure equal spacing and width inside GridLayoutManager
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The inflated params are reused when present, otherwise fresh WRAP_CONTENT params are
        // made; both branches end with the same fixed width and equal margins on all four sides.
        if (lp != null) {
            RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) lp;
            // Both sizes are dp values turned into pixels, e.g. at density 2.0 the margin is 16 px
            // and the width 280 px; the int cast drops any fraction.
            int m = (int) (8 * parent.getResources().getDisplayMetrics().density);
            int wDp = (int) (140 * parent.getResources().getDisplayMetrics().density);
            rlp.width = wDp;
            rlp.setMargins(m, m, m, m);
            view.setLayoutParams(rlp);
        } else {
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            int m = (int) (8 * parent.getResources().getDisplayMetrics().density);
            int wDp = (int) (140 * parent.getResources().getDisplayMetrics().density);
            rlp.width = wDp;
            rlp.setMargins(m, m, m, m);
            view.setLayoutParams(rlp);
        }
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Out-of-range positions and null entries leave the holder showing whatever it had before.
        if (position < 0 || position >= languages.size()) return;
        
        SettingsManager.Language language = languages.get(position);
        if (language == null) return;
        
        // Selection is an exact, case-sensitive match of the code against currentLanguage; a
        // language with a null code is never selected.
        boolean isSelected = language.code != null && language.code.equals(currentLanguage);
        
        // Ensure language is effectively final for lambda
        final SettingsManager.Language finalLanguage = language;
        
        holder.bind(language, isSelected);
        // The listener only reports the tap; the mark moves only when the caller later calls
        // setCurrentLanguage.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null && finalLanguage != null) {
                listener.onLanguageSelected(finalLanguage);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return languages != null ? languages.size() : 0;
    }
    
    /**
     * Stores the new code and, if it differs from the old one, scans for the rows holding each
     * code and rebinds just those. For example, with codes [en, de, fr] and a change from en to
     * fr, the scan finds old 0 and new 2, stops at index 2, and notifies rows 0 and 2.
     */
    public void setCurrentLanguage(String languageCode) {
        String oldLanguage = currentLanguage;
        this.currentLanguage = languageCode;
        
        // Only notify changed items instead of entire dataset
        if (oldLanguage == null || !oldLanguage.equals(languageCode)) {
            int oldPosition = -1;
            int newPosition = -1;
            
            for (int i = 0; i < languages.size(); i++) {
                SettingsManager.Language lang = languages.get(i);
                // Rows with no language or no code can match neither code.
                if (lang == null || lang.code == null) continue;
                if (lang.code.equals(oldLanguage)) {
                    oldPosition = i;
                }
                if (lang.code.equals(currentLanguage)) {
                    newPosition = i;
                }
                
                // Stops scanning as soon as both rows are known.
                if (oldPosition != -1 && newPosition != -1) {
                    break;
                }
            }
            
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition);
            }
            if (newPosition != -1 && newPosition != oldPosition) {
                notifyItemChanged(newPosition);
            }
        }
    }
    

    
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView languageFlagTextView;
        private final TextView languageNameTextView;
        private final TextView languageCodeTextView;
        private final View selectedIndicator;
        private boolean isSelectedLanguage = false;
        /**
         * Static, so one cached set of colours serves every holder; -1 marks the value as not yet
         * loaded.
         */
        private static int accentColor = -1;
        private static int textPrimaryColor = -1;
        private static int textSecondaryColor = -1;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            languageFlagTextView = itemView.findViewById(R.id.languageFlag);
            languageNameTextView = itemView.findViewById(R.id.languageName);
            languageCodeTextView = itemView.findViewById(R.id.languageCode);
            selectedIndicator = itemView.findViewById(R.id.selectedIndicator);
            
            // Log whether the selected indicator view was found
            android.util.Log.d("LanguageAdapter", "ViewHolder created successfully with selectedIndicator: " + 
                (selectedIndicator != null ? selectedIndicator.getClass().getSimpleName() : "null"));
            
            // Update visual state and scale animation on focus change
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // Just update visual state, never disturb the RecyclerView
                applyVisualState(hasFocus);
            });
            // Allow focus on touch for remote controls and smooth highlight behavior
            itemView.setOnTouchListener((v, event) -> {
                // A press moves focus to this row in touch mode, so the focus styling follows the
                // finger.
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.requestFocusFromTouch();
                }
                // Returning false lets normal click handling still run, so the click listener set
                // in onBindViewHolder still fires.
                return false; // Do not consume
            });
            // Hover entry likewise pulls focus to this row, and the event is not consumed.
            itemView.setOnHoverListener((v, event) -> {
                // Hover triggers focus to improve D-Pad/remote interactions in hybrid scenarios
                if (event.getAction() == android.view.MotionEvent.ACTION_HOVER_ENTER) {
                    v.requestFocusFromTouch();
                }
                return false; // Do not consume
            });
        }
        
        /**
         * Fills the texts, falling back to string resources for a missing name or code and to an
         * empty flag. Then it stores the selection so later focus changes restyle the row
         * correctly.
         */
        void bind(SettingsManager.Language language, boolean isSelected) {
            if (language == null) return;
            
            // Set language display data
            String defaultName = itemView.getContext().getString(R.string.settings_language_unknown_name);
            String defaultCode = itemView.getContext().getString(R.string.settings_language_unknown_code);
            String langName = language.name != null ? language.name : defaultName;
            // Codes are shown in upper case, e.g. en as EN.
            String langCode = language.code != null ? language.code.toUpperCase() : defaultCode;
            String langFlag = language.flag != null ? language.flag : "";
            
            if (languageFlagTextView != null) {
                languageFlagTextView.setText(langFlag);
            }
            languageNameTextView.setText(langName);
            languageCodeTextView.setText(langCode);
            
            // Store selection state for focus changes
            this.isSelectedLanguage = isSelected;
            
            // Cache colors if not done yet
            if (accentColor == -1) {
                // Colours are read only on the first bind of any holder; if reading throws, fixed
                // fallback values fill all three.
                try {
                    accentColor = itemView.getContext().getResources().getColor(R.color.accent_color);
                    textPrimaryColor = itemView.getContext().getResources().getColor(R.color.text_primary);
                    textSecondaryColor = itemView.getContext().getResources().getColor(R.color.text_secondary);
                } catch (Exception e) {
                    // Fallback colors if resources are not available
                    accentColor = 0xFF2196F3; // Material blue
                    textPrimaryColor = 0xFFFFFFFF; // White
                    textSecondaryColor = 0xFFBBBBBB; // Light gray
                }
            }
            
            // Apply visual state based on focus and selection
            applyVisualState(itemView.hasFocus());
            
            // Ensure proper focus hierarchy for TV remote control
            itemView.setFocusable(true);
            // Focusable in touch mode so requestFocusFromTouch from the touch and hover listeners
            // can give this row focus.
            itemView.setFocusableInTouchMode(true);
        }
        
        /**
         * The selection indicator shows only on the selected row. Selected rows get the selected
         * background and accent texts whatever the focus. Unselected focused rows get the focused
         * background with accent texts. Other rows get the normal background with primary name and
         * secondary code colours.
         */
        private void applyVisualState(boolean hasFocus) {
            // Always show selection indicator state appropriately
            if (selectedIndicator != null) {
                selectedIndicator.setVisibility(isSelectedLanguage ? View.VISIBLE : View.GONE);
            }
            
            try {
                if (isSelectedLanguage) {
                    // Selection takes precedence over focus
                    itemView.setBackgroundResource(R.drawable.language_item_selected);
                    languageNameTextView.setTextColor(accentColor);
                    languageCodeTextView.setTextColor(accentColor);
                } else if (hasFocus) {
                    // Focus shows when not selected
                    itemView.setBackgroundResource(R.drawable.language_item_focused);
                    languageNameTextView.setTextColor(accentColor);  
                    languageCodeTextView.setTextColor(accentColor);
                } else {
                    // Normal state
                    itemView.setBackgroundResource(R.drawable.language_item_normal);
                    languageNameTextView.setTextColor(textPrimaryColor);
                    languageCodeTextView.setTextColor(textSecondaryColor);
                }
            } catch (Exception e) {
                // Direct color approach to avoid any resource problems
                languageNameTextView.setTextColor(isSelectedLanguage || hasFocus ? accentColor : textPrimaryColor);
                languageCodeTextView.setTextColor(isSelectedLanguage || hasFocus ? accentColor : textSecondaryColor);
            }
            
            // Use scale animation for focus
            float scale = hasFocus ? 1.05f : 1.0f;
            // Focused rows scale to 105% over 120 ms; every other call animates back to 100%.
            itemView.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(120)
                    .start();
        }
        
    }
}
