package com.obnolia.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnolia.R;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.models.Movie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lightweight adapter using the existing Series modern card so Home rows look identical to Series rows.
 */
public class HomePosterRowAdapter extends RecyclerView.Adapter<HomePosterRowAdapter.PosterViewHolder> {
    /**
     * Movies for one Home row, drawn with the series card layout.
     */
    private final List<Movie> items = new ArrayList<>();
    private final LayoutInflater inflater;
    // Each distinct movie.id keeps the same ID for the adapter's lifetime; values lie above any position.
    private final Map<String, Long> stableIds = new HashMap<>();

    public HomePosterRowAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
        // Enable stable IDs to prevent unnecessary rebinds and blinking
        setHasStableIds(true);
    }

    public void setItems(List<Movie> list) {
        items.clear();
        // Null leaves the row empty. Every call replaces the whole list and redraws it.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PosterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuse exact series card layout for a consistent look; its width fills a grid cell, so in
        // this horizontal row each card gets the poster width and a gap instead of the whole row.
        View v = inflater.inflate(R.layout.item_tvix_modern_series_card, parent, false);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        lp.width = v.getResources().getDimensionPixelSize(R.dimen.movie_poster_width);
        lp.setMarginEnd(v.getResources().getDimensionPixelSize(R.dimen.series_grid_item_spacing));
        return new PosterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PosterViewHolder h, int position) {
        Movie it = items.get(position);
        h.bind(it);
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public long getItemId(int position) {
        // Positions outside the list get NO_ID.
        if (position >= 0 && position < items.size()) {
            Movie movie = items.get(position);
            if (movie != null && movie.id != null) {
                // Map the full movie ID string to a long that is unique within this adapter
                try {
                    // The ID is assigned the first time movie.id is seen and reused afterwards.
                    return stableIdFor(movie.id);
                } catch (Exception e) {
                    // If no ID can be given, use position
                    return position;
                }
            }
            return position;
        }
        return RecyclerView.NO_ID;
    }

    private long stableIdFor(String movieId) {
        Long id = stableIds.get(movieId);
        if (id == null) {
            id = (long) Integer.MAX_VALUE + 1L + stableIds.size();
            stableIds.put(movieId, id);
        }
        return id;
    }

    class PosterViewHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title;
        View root;
        PosterViewHolder(@NonNull View v) { super(v); root = v; poster = v.findViewById(R.id.seriesPosterImage); title = v.findViewById(R.id.seriesTitleText); }
        void bind(Movie m) {
            // A null movie leaves the view as it was last bound.
            if (m == null) return;
            // Title
            title.setText(m.getDisplayTitle());
            // Image
            String url = m.getPosterImageUrl();
            if (!TextUtils.isEmpty(url)) {
                Glide.with(itemView.getContext())
                        .load(url)
                        .placeholder(R.drawable.default_series_poster)
                        .error(R.drawable.default_series_poster)
                        .into(poster);
            } else {
                Glide.with(itemView.getContext()).clear(poster);
                poster.setImageResource(R.drawable.default_series_poster);
            }
            // Click to open preview: use OnClickListener to ensure proper click handling
            root.setOnClickListener(v -> openPreview(m));
            root.setFocusable(true);
            root.setClickable(true);
        }

        private void openPreview(Movie m) {
            Context c = itemView.getContext();
            Intent i = new Intent(c, MoviePreviewActivity.class);
            // The extras carry the raw fields (title, posterUrl), not getDisplayTitle or
            // getPosterImageUrl used for the card.
            i.putExtra("movie_id", m.id);
            i.putExtra("movie_title", m.title);
            i.putExtra("movie_poster", m.posterUrl);
            i.putExtra("movie_url", m.streamUrl);
            i.putExtra("movie_category", m.categoryName);
            i.putExtra("movie_category_id", m.categoryId);
            c.startActivity(i);
        }
        
    }

}
