/*
 * Shows movies as poster cards in a RecyclerView grid and passes clicks, long clicks, D-pad key
 * presses and focus events to two listeners. updateMovies computes a DiffUtil diff on one
 * background thread and applies it on the main thread. A shared version counter lets any newer
 * update, or loadNextPage, discard a diff still in flight. When pagination is enabled, a
 * PaginationHelper holds the full list, the adapter shows only its displayed items, and
 * loadNextPage grows them. When a Context was given, the first posters of each applied list and
 * each appended batch are preloaded through Glide.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.obnolia.BuildConfig;
import com.obnolia.R;
import com.obnolia.image.PosterLoader;
import com.obnolia.models.Movie;
import com.obnolia.utils.TouchClickHelper;

import java.util.ArrayList;
import java.util.List;

public class MovieGridAdapter extends RecyclerView.Adapter<MovieGridAdapter.MovieViewHolder> {

    /**
     * Runs diffs one at a time in submission order. After release stops it, updateMovies must not
     * be called, because the executor then rejects new tasks.
     */
    private final java.util.concurrent.ExecutorService diffExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by each updateMovies and loadNextPage. A diff applies only if the counter still holds
     * the value taken when it was queued, so the latest request always wins.
     */
    private final java.util.concurrent.atomic.AtomicInteger dataVersion = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Used as the divisor in the LEFT key column check, so it must be positive when that key is
     * pressed. It should match the grid's column count.
     */
    private int spanCount = 3;
    /**
     * Set only by the one-argument constructor. While it is null, no posters are preloaded.
     */
    private Context context; // For preloading

    public interface OnMovieClickListener {
        void onMovieClick(Movie movie, int position);
        void onMovieLongClick(Movie movie, int position);
    }

    public interface OnKeyNavigationListener {
        void onRightPress(int position);
        void onLeftAtEdge(int position);
        void onItemFocused(int position, boolean isFirstColumn);
    }

    /**
     * Replaced on the main thread by an applied diff or a paging change, and appended in place by
     * addMovies.
     */
    private List<Movie> movies = new ArrayList<>();
    /** The full list last asked for, before paging, whether or not its diff has applied yet. */
    private List<Movie> requestedMovies = new ArrayList<>();
    private OnMovieClickListener listener;
    private OnKeyNavigationListener keyNavigationListener;
    
    // Pagination support
    private boolean paginationEnabled = false;
    /**
     * Non-null exactly while paging is in use. Its presence, not paginationEnabled, decides
     * whether updateMovies, addMovies and loadNextPage go through paging.
     */
    private PaginationHelper<Movie> paginationHelper = null;

    {
        // An instance initialiser, so both constructors turn on stable ids before the adapter can
        // be attached.
        setHasStableIds(true);
    }
    
    public MovieGridAdapter() {}
    
    public MovieGridAdapter(Context context) {
        this.context = context;
    }

    public void setOnMovieClickListener(OnMovieClickListener listener) {
        this.listener = listener;
    }

    public void setOnKeyNavigationListener(OnKeyNavigationListener listener) {
        this.keyNavigationListener = listener;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
    
    /**
     * Enable pagination for large lists (performance optimization)
     */
    public void enablePagination(boolean enabled) {
        enablePagination(enabled, 20);
    }
    
    /**
     * Enable pagination with custom page size
     */
    public void enablePagination(boolean enabled, int pageSize) {
        this.paginationEnabled = enabled;
        if (enabled) {
            if (paginationHelper == null) {
                // Page size is at least 10, so 5 becomes 10. A helper created earlier is kept, and
                // a later page size is not applied to it.
                paginationHelper = new PaginationHelper<>(Math.max(10, pageSize));
            }
            if (this.movies != null) {
                // Seeds the helper with the list currently shown rather than requestedMovies, then
                // shows only the helper's displayed items.
                paginationHelper.setAllItems(this.movies);
                this.movies = new ArrayList<>(paginationHelper.getDisplayedItems());
                notifyDataSetChanged();
            }
        } else {
            if (paginationHelper != null) {
                // Keep the items displayed so far
                List<Movie> all = new ArrayList<>(paginationHelper.getDisplayedItems());
                paginationHelper = null;
                this.movies = all;
                requestedMovies = new ArrayList<>(all);
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Load next page of items (for infinite scroll)
     */
    public void loadNextPage() {
        // Reported as an insertion at the end when the displayed list only grew at its tail;
        // otherwise the whole list is refreshed. Any pending diff is superseded by this page.
        if (paginationHelper != null && paginationHelper.hasMoreItems()) {
            int oldSize = movies.size();
            List<Movie> before = movies;
            // Any diff still queued or running for an older update is dropped, so it cannot
            // overwrite the page just shown.
            dataVersion.incrementAndGet();
            paginationHelper.loadNextPage();
            this.movies = new ArrayList<>(paginationHelper.getDisplayedItems());
            // Example: 20 items are shown and the next page yields 40 whose first 20 equal the old
            // ones, so 20 insertions at position 20 are reported. Any other change refreshes the
            // whole grid.
            if (this.movies.size() >= oldSize && before.equals(this.movies.subList(0, oldSize))) {
                notifyItemRangeInserted(oldSize, this.movies.size() - oldSize);
            } else {
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Check if there are more items to load
     */
    public boolean hasMorePages() {
        return paginationHelper != null && paginationHelper.hasMoreItems();
    }
    
    /**
     * Get pagination enabled status
     */
    public boolean isPaginationEnabled() {
        return paginationEnabled && paginationHelper != null;
    }

    public void release() {
        // Interrupts a running diff and discards queued ones, so no later diff reaches the
        // adapter.
        diffExecutor.shutdownNow();
    }

    public void updateMovies(List<Movie> newMovies) {
        if (newMovies == null) newMovies = new ArrayList<>();
        // Kept before paging so addMovies can later append to the full list instead of only the
        // displayed page.
        requestedMovies = new ArrayList<>(newMovies);
        
        // Log for debugging
        android.util.Log.d("MovieGridAdapter", "updateMovies called with " + newMovies.size() + " movies");
        
        // Apply pagination if enabled
        if (paginationHelper != null) {
            // The helper receives the full list and newMovies becomes only its displayed part, so
            // the diff compares what is on screen with the visible page.
            paginationHelper.setAllItems(newMovies);
            newMovies = new ArrayList<>(paginationHelper.getDisplayedItems());
            android.util.Log.d("MovieGridAdapter", "After pagination: " + newMovies.size() + " movies to display");
        }
        
        final int runVersion = dataVersion.incrementAndGet();
        // Both lists are copied so the background diff never reads a list that addMovies or the
        // main thread may change in the meantime.
        final List<Movie> old = new ArrayList<>(movies);
        final List<Movie> now = new ArrayList<>(newMovies);
        diffExecutor.execute(() -> {
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return now.size(); }
                @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Movie o = old.get(oldItemPosition);
                    Movie n = now.get(newItemPosition);
                    // Two entries are the same movie only when both have a non-null, equal id. A
                    // null id never matches, so such a card is removed and inserted rather than
                    // moved.
                    return o != null && n != null && o.id != null && o.id.equals(n.id);
                }
                @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    Movie o = old.get(oldItemPosition);
                    Movie n = now.get(newItemPosition);
                    if (o == null || n == null) return o == n;
                    // A change of title or poster URL makes the card rebind. Other fields, such as
                    // rating, do not trigger a rebind through this diff.
                    return TextUtils.equals(o.title, n.title) && TextUtils.equals(o.posterUrl, n.posterUrl);
                }
            });
            // Checked here to skip the post when a newer update has already started. Checked again
            // on the main thread, because an update can start between the two checks.
            if (dataVersion.get() != runVersion) return;
            mainHandler.post(() -> {
                if (dataVersion.get() != runVersion) return;
                // movies must be replaced just before dispatchUpdatesTo, because the notifications
                // make the RecyclerView read counts and items from the new list.
                movies = now;
                diff.dispatchUpdatesTo(this);
                // Preload first poster images for smooth loading
                preloadPosters(now, 0, Math.min(20, now.size()));
            });
        });
    }
    
    /**
     * Preload poster images for smooth scrolling and loading
     * Uses parallel loading for better performance (280x420 optimized)
     */
    private void preloadPosters(List<Movie> movies, int startIndex, int count) {
        // Nothing is preloaded for an empty list or when no Context was given.
        if (movies == null || movies.isEmpty() || context == null) return;
        
        // Collect URLs first
        java.util.List<String> posterUrls = new java.util.ArrayList<>();
        // Example: startIndex 18 and count 5 on a list of 20 give endIndex 20, so only items 18
        // and 19 are checked.
        int endIndex = Math.min(startIndex + count, movies.size());
        for (int i = startIndex; i < endIndex; i++) {
            Movie movie = movies.get(i);
            if (movie != null && !TextUtils.isEmpty(movie.getPosterImageUrl())) {
                posterUrls.add(movie.getPosterImageUrl());
            }
        }
        
        // Parallel preload with limited concurrency
        if (!posterUrls.isEmpty()) {
            // A new pool of three threads is made for each call. shutdown below lets the submitted
            // preloads finish and the threads end, without blocking the caller.
            java.util.concurrent.ExecutorService executor = 
                java.util.concurrent.Executors.newFixedThreadPool(3);
            for (String url : posterUrls) {
                executor.submit(() -> {
                    try {
                        // Uses the application context, so the preload does not depend on the
                        // calling screen's lifecycle. Each poster is requested at 280 by 420 in
                        // RGB_565 with a tiny thumbnail, and DATA disk caching keeps the
                        // downloaded source file.
                        Glide.with(context.getApplicationContext())
                             .load(url)
                             .thumbnail(0.03f)  // Low-res thumbnail for instant display
                             .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                             .diskCacheStrategy(DiskCacheStrategy.DATA)
                             .override(280, 420)  // Optimized for grid display
                             .preload();
                    } catch (Exception e) {
                        // A failure is only logged, and the other preloads carry on.
                        android.util.Log.w("MoviePoster", "Preload failed for: " + url, e);
                    }
                });
            }
            executor.shutdown();
            if (BuildConfig.DEBUG) android.util.Log.d("MoviePoster", "⚡ Started parallel preload for " + posterUrls.size() + " posters");
        }
    }

    /**
     * Appends in place and notifies directly. While pages are in use or a diff is pending, movies
     * is not the full list asked for, so the added movies join that list through updateMovies.
     */
    public void addMovies(List<Movie> newMovies) {
        if (newMovies == null || newMovies.isEmpty()) {
            return;
        }
        // A direct append is correct only when movies already equals the full requested list.
        // Otherwise the batch is added to a copy of requestedMovies and the whole list goes
        // through updateMovies, so paging and any pending diff include it.
        if (paginationHelper != null || !movies.equals(requestedMovies)) {
            List<Movie> all = new ArrayList<>(requestedMovies);
            all.addAll(newMovies);
            updateMovies(all);
            return;
        }

        // Both lists grow by the same batch, so they stay equal for the next call.
        requestedMovies.addAll(newMovies);
        int oldSize = movies.size();
        movies.addAll(newMovies);
        // Example: with 30 cards shown and 10 added, positions 30 to 39 are reported inserted and
        // their posters preloaded.
        notifyItemRangeInserted(oldSize, newMovies.size());
        // Preload newly added items
        preloadPosters(movies, oldSize, newMovies.size());
        android.util.Log.d("MovieGridAdapter", "Added " + newMovies.size() + " movies, total: " + movies.size());
    }

    public void clearMovies() {
        // Goes through the diff path, so any pending update is superseded and the removal is
        // animated rather than refreshed at once.
        updateMovies(new ArrayList<>());
    }

    public void filterMovies(String query) {
        // No filtering is applied; the list is only refreshed
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tvix_modern_series_card, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= movies.size()) return RecyclerView.NO_ID;
        Movie m = movies.get(position);
        // Uses the hash of the movie id as the stable id. Falls back to the position when the
        // movie or its id is null.
        return m != null && m.id != null ? (long) m.id.hashCode() : position;
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        Movie movie = movies.get(position);
        holder.bind(movie, position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    class MovieViewHolder extends RecyclerView.ViewHolder {
        private final ImageView posterImage;
        private final TextView titleText;
        private final ImageView favoriteIcon;
        private final TextView tmdbRatingBadge;
        private final View tmdbRatingContainer;
        private final MaterialCardView cardView;
        /**
         * The resting elevation is read once from a dimension resource. Focus adds 2dp on top of
         * it.
         */
        private final float baseElevation;
        private final int focusStrokeColor;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.seriesPosterImage);
            titleText = itemView.findViewById(R.id.seriesTitleText);
            favoriteIcon = itemView.findViewById(R.id.seriesFavoriteIcon);
            tmdbRatingBadge = itemView.findViewById(R.id.movieTmdbRating);
            tmdbRatingContainer = itemView.findViewById(R.id.tmdbRatingContainer);
            cardView = itemView.findViewById(R.id.posterCard);
            baseElevation = itemView.getResources().getDimension(R.dimen.series_card_elevation);
            focusStrokeColor = ContextCompat.getColor(itemView.getContext(), R.color.series_card_focus_stroke);

            if (cardView != null) {
                cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.series_card_background));
                cardView.setCardElevation(baseElevation);
                cardView.setStrokeWidth(0);
                cardView.setPreventCornerOverlap(true);
                cardView.setUseCompatPadding(false);
            }
            
            // Set once per holder. The listener reads the current position and movies list at
            // click time, so it stays correct after cards move.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onMovieClick(movies.get(position), position);
                }
            });

            TouchClickHelper.applySingleTap(itemView);
            
            // Returning true consumes the long press so no click follows it. Without a listener it
            // returns false.
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onMovieLongClick(movies.get(position), position);
                    return true;
                }
                return false;
            });
        }

        public void bind(Movie movie, int position) {
            // Set title
            titleText.setText(movie.getDisplayTitle());
            
            // Set favorite icon (not used in this card, hide it)
            if (favoriteIcon != null) {
                favoriteIcon.setVisibility(View.GONE);
            }
            
            // Show TMDB rating if available
            if (tmdbRatingContainer != null && tmdbRatingBadge != null && movie.rating != null && !movie.rating.isEmpty()) {
                try {
                    float rating = Float.parseFloat(movie.rating);
                    tmdbRatingBadge.setText(String.format(java.util.Locale.US, "%.1f", rating));
                    tmdbRatingContainer.setVisibility(View.VISIBLE);
                } catch (NumberFormatException e) {
                    if (tmdbRatingContainer != null) {
                        tmdbRatingContainer.setVisibility(View.GONE);
                    }
                }
            } else if (tmdbRatingContainer != null) {
                tmdbRatingContainer.setVisibility(View.GONE);
            }

            // Load poster image
            loadPosterImage(movie);
            
            // Enhanced focus animation
            applyFocusAnimation();
            
            // Proper D-pad navigation
            itemView.setOnKeyListener((v, keyCode, event) -> {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;

                if (BuildConfig.DEBUG) android.util.Log.d("MovieGridAdapter", "Key: " + keyCode + " pos=" + pos + " spanCount=" + spanCount);
                
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Column is the remainder of the position. With spanCount 3, position 6 is
                    // column 0, so LEFT calls onLeftAtEdge; position 7 is column 1 and is ignored
                    // here.
                    int column = pos % spanCount;
                    if (BuildConfig.DEBUG) android.util.Log.d("MovieGridAdapter", "LEFT: column=" + column);
                    // At first column, notify the listener
                    if (column == 0 && keyNavigationListener != null) {
                        keyNavigationListener.onLeftAtEdge(pos);
                        return false; // Let system handle focus
                    }
                }
                
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (BuildConfig.DEBUG) android.util.Log.d("MovieGridAdapter", "RIGHT pressed at pos=" + pos);
                    if (keyNavigationListener != null) {
                        // Called for every RIGHT press, whatever the column.
                        keyNavigationListener.onRightPress(pos);
                    }
                }
                
                return false; // Always let system handle navigation
            });
        }
        
        /**
         * The favorite key is the id, an underscore and the categoryId when the category is
         * non-blank, otherwise the id alone. Any exception from the manager counts as not
         * favorite.
         */
        private boolean isMovieFavorite(android.content.Context ctx, Movie movie) {
            if (ctx == null || movie == null) return false;
            String key = movie.id;
            if (movie.id != null && movie.categoryId != null && !movie.categoryId.trim().isEmpty()) {
                key = movie.id + "_" + movie.categoryId;
            }
            try {
                com.obnolia.managers.MovieFavoritesManager mf = new com.obnolia.managers.MovieFavoritesManager(ctx);
                return mf.isFavorite(key);
            } catch (Exception e) {
                return false;
            }
        }
        
        private void loadPosterImage(Movie movie) {
            String posterUrl = movie.getPosterImageUrl();
            
            if (BuildConfig.DEBUG) android.util.Log.d("MoviePoster", "Loading poster for: " + movie.title);
            
            if (!TextUtils.isEmpty(posterUrl)) {
                PosterLoader.loadPoster(itemView.getContext(), posterUrl, posterImage);
            } else {
                // Clearing cancels any load still pending for this recycled view, so an earlier
                // movie's poster cannot replace the placeholder.
                Glide.with(itemView.getContext()).clear(posterImage);
                posterImage.setImageResource(R.drawable.placeholder_poster);
                if (BuildConfig.DEBUG) android.util.Log.w("MoviePoster", "No poster URL for: " + movie.title);
            }
        }
        
        private void applyFocusAnimation() {
            // Focusable in touch mode as well, so the card can take focus and show the focus style
            // under touch input.
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // A focused card grows by 7 percent over 170 milliseconds and returns to normal
                // size on losing focus.
                final float scale = hasFocus ? 1.07f : 1.0f;
                v.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(170)
                        .start();

                if (cardView != null) {
                    // With a card, focus adds 2dp of elevation and a 2dp stroke in the focus
                    // colour. Without a card, the view's elevation switches between 8 and 4
                    // pixels.
                    float elevation = hasFocus ? baseElevation + dpToPx(2) : baseElevation;
                    cardView.setCardElevation(elevation);
                    cardView.setStrokeWidth(hasFocus ? dpToPx(2) : 0);
                    cardView.setStrokeColor(hasFocus ? focusStrokeColor : 0);
                } else {
                    v.setElevation(hasFocus ? 8.0f : 4.0f);
                }

                if (hasFocus && keyNavigationListener != null) {
                    int adapterPosition = getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The positive spanCount check keeps this from dividing by zero. With
                        // spanCount 4, positions 0, 4 and 8 report first column.
                        boolean isFirstColumn = spanCount > 0 && (adapterPosition % spanCount == 0);
                        keyNavigationListener.onItemFocused(adapterPosition, isFirstColumn);
                    }
                }
            });
        }

        private int dpToPx(int dp) {
            float density = itemView.getResources().getDisplayMetrics().density;
            // Example: a density of 2.0 turns 2dp into 4px, and 1.5 turns it into 3px.
            return Math.round(dp * density);
        }
    }
}
