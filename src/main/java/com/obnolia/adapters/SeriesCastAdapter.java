/*
 * Shows a list of cast members, each as a row with a name, an optional character role and a
 * circular photo. The adapter keeps its own list. setItems replaces that list and redraws every
 * row. updateImageForName later adds a photo and role to one row that is already shown, and
 * rebinds only that row.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

public class SeriesCastAdapter extends RecyclerView.Adapter<SeriesCastAdapter.CastViewHolder> {
    /**
     * The adapter owns this list. setItems copies entries into it, so later changes to the
     * caller's list do not change the rows.
     */
    private final List<CastMember> items = new ArrayList<>();

    public void setItems(List<CastMember> castMembers) {
        items.clear();
        if (castMembers != null) {
            items.addAll(castMembers);
        }
        notifyDataSetChanged();
    }

    /**
     * The match ignores case and surrounding spaces, so " Ab Cd" matches "ab cd". Only the first
     * matching row that does not already carry this URL is replaced. Calls with an empty name or
     * URL do nothing.
     */
    public void updateImageForName(String name, String role, String imageUrl) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        String normalized = name.trim().toLowerCase();
        for (int i = 0; i < items.size(); i++) {
            CastMember member = items.get(i);
            if (member == null) {
                continue;
            }
            // A row that already shows this URL is passed over, which avoids a needless rebind. A
            // later row with the same name can still be updated.
            if (TextUtils.isEmpty(member.name) || imageUrl.equals(member.imageUrl)) {
                continue;
            }
            if (member.name.trim().toLowerCase().equals(normalized)) {
                // A blank role keeps the character the row already had.
                String newRole = !TextUtils.isEmpty(role) ? role : member.character;
                // CastMember fields are final, so the entry is replaced rather than edited.
                items.set(i, new CastMember(member.name, newRole, imageUrl));
                notifyItemChanged(i);
                break;
            }
        }
    }

    @NonNull
    @Override
    public CastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast_member, parent, false);
        return new CastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CastViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CastViewHolder extends RecyclerView.ViewHolder {
        private final ImageView photo;
        private final TextView name;
        private final TextView character;

        CastViewHolder(@NonNull View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.actorPhoto);
            name = itemView.findViewById(R.id.actorName);
            character = itemView.findViewById(R.id.characterName);
        }

        void bind(CastMember member) {
            // A null name is shown as an empty string rather than the text "null".
            name.setText(member.name != null ? member.name : "");
            if (member.character != null && !member.character.isEmpty()) {
                character.setText(member.character);
                character.setVisibility(View.VISIBLE);
            } else {
                character.setVisibility(View.GONE);
            }

            if (member.imageUrl != null && !member.imageUrl.isEmpty()) {
                Glide.with(photo.getContext())
                    .load(member.imageUrl)
                    .transform(new CircleCrop())
                    .placeholder(R.drawable.ic_person_placeholder)
                    .error(R.drawable.ic_person_placeholder)
                    .into(photo);
            } else {
                // Clearing matters because holders are recycled. Without it, a Glide load still
                // pending from an earlier row could replace the placeholder.
                Glide.with(photo.getContext()).clear(photo);
                photo.setImageResource(R.drawable.ic_person_placeholder);
            }
        }
    }

    /**
     * An immutable row value. Any field may be null, and bind handles each null case.
     */
    public static class CastMember {
        public final String name;
        public final String character;
        public final String imageUrl;

        public CastMember(String name, String character, String imageUrl) {
            this.name = name;
            this.character = character;
            this.imageUrl = imageUrl;
        }
    }
}
