/*
 * Backs a grid of settings cards with a BaseAdapter, each card showing an icon and a title. The
 * card layout is chosen once from the TV flag given to the constructor. Inflated views are
 * recycled through a ViewHolder kept in the view's tag. setSelectedPosition and updateItems both
 * refresh every visible card through notifyDataSetChanged.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolia.R;
import com.obnolia.models.SettingMenuItem;

import java.util.List;

/**
 * Adapter para o menu de configuraÃ§Ãµes em formato grid
 * Exibe cards com Ã­cones e tÃ­tulos
 */
public class SettingsGridAdapter extends BaseAdapter {
    private static final String TAG = "SettingsGridAdapter";

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable when updateItems changes the list.
        return position; // Retorna a posiÃ§Ã£o como ID
    }

    private Context context;
    private List<SettingMenuItem> items;
    private LayoutInflater inflater;
    /**
     * -1 means no card is selected, since no position equals it.
     */
    private int selectedPosition = -1;
    /**
     * Fixed at construction. Every view this adapter creates uses the same layout, so recycled
     * views always match.
     */
    private boolean isTVLayout = false;

    public SettingsGridAdapter(Context context, List<SettingMenuItem> items, boolean isTVLayout) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.isTVLayout = isTVLayout;
        Log.d(TAG, "Adapter created with " + (items != null ? items.size() : 0)
                + " items, TV mode: " + isTVLayout);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position past the end. Negative positions are not
        // checked.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when there is none to reuse. Reused views bring their holder
        // from the tag.
        if (convertView == null) {
            int layoutId = isTVLayout ? R.layout.item_setting_grid_tv : R.layout.item_setting_grid;
            convertView = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();
            holder.iconView = convertView.findViewById(R.id.setting_grid_icon);
            holder.textView = convertView.findViewById(R.id.setting_grid_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SettingMenuItem item = items.get(position);
        if (item != null) {
            holder.iconView.setImageResource(item.getIconResId());
            holder.textView.setText(item.getTitle());

            // Destaque visual quando selecionado
            boolean isSelected = (position == selectedPosition);
            // Selected state is set on both the card and its title, so each can show its own
            // selected look.
            convertView.setSelected(isSelected);
            holder.textView.setSelected(isSelected);

            // Logs once for every getView call, which happens on each redraw.
            Log.d(TAG, "getView() position=" + position
                    + ", title=" + item.getTitle()
                    + ", selected=" + isSelected);
        }

        return convertView;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Redraws the whole grid so the old card loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void updateItems(List<SettingMenuItem> newItems) {
        // Keeps the caller's list by reference. A null list shows zero cards.
        this.items = newItems;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView iconView;
        TextView textView;
    }
}
