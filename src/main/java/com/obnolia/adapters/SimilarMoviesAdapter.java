/*
 * Fills a RecyclerView with similar-movie cards, each showing a poster and a display title, and
 * sends the tapped Movie to an optional callback. setItems replaces the internal list and redraws
 * everything. Posters load through Glide with a default image as placeholder and error fallback.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnolia.R;
import com.obnolia.models.Movie;

import java.util.ArrayList;
import java.util.List;

public class SimilarMoviesAdapter extends RecyclerView.Adapter<SimilarMoviesAdapter.Holder> {

    public interface OnMovieClick { void onClick(Movie movie); }

    /**
     * Owned by the adapter. setItems copies entries into it rather than keeping the caller's list.
     */
    private final List<Movie> items = new ArrayList<>();
    private OnMovieClick listener;

    public void setItems(List<Movie> list) {
        items.clear();
        // A null list leaves the adapter empty.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnMovieClick(OnMovieClick l) { listener = l; }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_movie, parent, false);
        // Garantir que o card e o conteÃºdo possam receber foco D-PAD
        v.setFocusable(true);
        // Makes each card focusable by D-pad as soon as it is created.
        v.setFocusableInTouchMode(true);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        Movie m = items.get(pos);
        // Usa o tÃ­tulo de exibiÃ§Ã£o do filme
        h.title.setText(m != null ? m.getDisplayTitle() : "");
        // A null movie gets an empty title and no image URL, so it falls through to the default
        // poster.
        String img = m != null ? m.getPosterImageUrl() : null;

        // ðŸ”¥ IMPORTANTE: Verifica se hÃ¡ URL vÃ¡lida antes de carregar
        if (img != null && !img.isEmpty()) {
            // The 0.25 thumbnail first shows a quarter-size version while the full image loads.
            Glide.with(h.itemView.getContext())
                    .load(img)
                    .thumbnail(0.25f)
                    .centerCrop()
                    .placeholder(R.drawable.default_movie_poster)
                    .error(R.drawable.default_movie_poster)
                    .into(h.poster);
        } else {
            // Sem URL: mostra o poster padrÃ£o
            Glide.with(h.itemView.getContext()).clear(h.poster);
            // Clearing first cancels any Glide load still running on this recycled ImageView, so
            // it cannot replace the default poster.
            h.poster.setImageResource(R.drawable.default_movie_poster);
        }

        h.itemView.setOnClickListener(v -> {
            // Passes the Movie captured at bind time, which may be null.
            if (listener != null) listener.onClick(m);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView poster; TextView title;
        Holder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.similarPoster);
            title = itemView.findViewById(R.id.similarTitle);
        }
    }
}
