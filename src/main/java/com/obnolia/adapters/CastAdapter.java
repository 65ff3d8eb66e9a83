/*
 * Adapter showing cast members as circular avatars loaded with Glide, with a poster placeholder
 * when there is no image URL. It keeps its own list, filled by setItems. updateImageForName lets
 * images arrive later: it finds the first actor, by trimmed case-insensitive name, that has no
 * image yet, and refreshes only that row.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastAdapter extends RecyclerView.Adapter<CastAdapter.CastViewHolder> {

    /**
     * Immutable; giving an actor an image replaces the list entry with a new Actor.
     */
    public static class Actor {
        public final String name;
        @Nullable public final String imageUrl;
        public Actor(String name, @Nullable String imageUrl) { this.name = name; this.imageUrl = imageUrl; }
    }

    private final List<Actor> items = new ArrayList<>();

    /**
     * Copies the entries into the adapter's own list; null just clears it.
     */
    public void setItems(@Nullable List<Actor> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Verilen isim için imageUrl güncelleyip ilgili item'ı yeniler.
     */
    public void updateImageForName(@Nullable String name, @Nullable String url) {
        // A null name, or a null or empty URL, changes nothing.
        if (name == null || url == null || url.isEmpty()) return;
        // Locale.US keeps lowercasing independent of the device language, for example the Turkish
        // dotted and dotless i. So " Tom Hanks " and "tom hanks" produce the same key.
        String key = name.trim().toLowerCase(Locale.US);
        for (int i = 0; i < items.size(); i++) {
            Actor a = items.get(i);
            if (a == null || a.name == null) continue;
            // Existing images are never overwritten. With duplicate names, the first entry still
            // lacking an image receives the URL.
            if (a.imageUrl != null && !a.imageUrl.isEmpty()) continue; // zaten var
            if (a.name.trim().toLowerCase(Locale.US).equals(key)) {
                items.set(i, new Actor(a.name, url));
                notifyItemChanged(i);
                // Only one row is updated per call.
                break;
            }
        }
    }

    @NonNull
    @Override
    public CastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast_avatar, parent, false);
        return new CastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CastViewHolder holder, int position) {
        Actor a = items.get(position);
        // A null name is shown as empty text.
        holder.name.setText(a.name != null ? a.name : "");
        if (a.imageUrl != null && !a.imageUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(a.imageUrl)
                    .transform(new CircleCrop())
                    .placeholder(R.drawable.default_movie_poster)
                    .error(R.drawable.default_movie_poster)
                    .into(holder.avatar);
        } else {
            // Clearing cancels any earlier load still pending on this recycled view, so an old
            // image cannot arrive later over the placeholder.
            Glide.with(holder.itemView.getContext()).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.default_movie_poster);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class CastViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        CastViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.castAvatar);
            name = itemView.findViewById(R.id.castName);
        }
    }
}
