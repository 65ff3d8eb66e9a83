/*
 * Shows a series' episodes as rows with a cleaned title, an optional duration and a thumbnail, and
 * marks one row as selected. The caller's list is used as given and read by position on each bind.
 * selectedPosition starts at 0 and changes only through setSelectedPosition, which rebinds every
 * row so the new row gains the selected look and asks for focus. Taps report the episode and
 * position captured when the row was bound.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnolia.R;
import com.obnolia.managers.SeriesManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(SeriesManager.Episode episode, int position);
    }

    private final List<SeriesManager.Episode> episodes;
    private final OnEpisodeClickListener listener;
    /**
     * Starts at 0, so the first episode shows as selected before any call to setSelectedPosition,
     * as long as the list is not empty.
     */
    private int selectedPosition = 0;

    public EpisodeListAdapter(List<SeriesManager.Episode> episodes, OnEpisodeClickListener listener) {
        // Keeps the caller's list itself, not a copy, so changes made there appear on the next
        // bind. The list must be non-null because getItemCount reads its size.
        this.episodes = episodes;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SeriesManager.Episode episode = episodes.get(position);
        holder.bind(episode, position == selectedPosition);
        // A new listener is set on each bind, capturing that bind's episode and position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEpisodeClick(episode, position);
        });
    }

    @Override
    public int getItemCount() { return episodes.size(); }

    public void setSelectedPosition(int position) {
        android.util.Log.d("EpisodeAdapter", "setSelectedPosition called: old=" + selectedPosition + ", new=" + position);
        int previous = selectedPosition;
        selectedPosition = position;
        // Every visible row reruns bind, so the old row loses its selected colors, and the new
        // selected row requests focus again.
        notifyDataSetChanged();
        android.util.Log.d("EpisodeAdapter", "Selection changed from " + previous + " to " + selectedPosition);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView episodeThumbnailImageView;
        private final TextView episodeTitleTextView;
        private final TextView episodeNumberTextView;
        private final TextView episodeDescriptionTextView;
        private final TextView episodeDurationTextView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            episodeThumbnailImageView = itemView.findViewById(R.id.episodeThumbnail);
            episodeTitleTextView = itemView.findViewById(R.id.episodeTitle);
            episodeNumberTextView = itemView.findViewById(R.id.episodeNumber);
            episodeDescriptionTextView = itemView.findViewById(R.id.episodeDescription);
            episodeDurationTextView = itemView.findViewById(R.id.episodeDuration);
        }

        void bind(SeriesManager.Episode episode, boolean isSelected) {
            // Set episode title, cleaning up redundant episode info
            String cleanTitle = safe(episode.title)
                    .replaceAll("\\s*-\\s*Episode\\s+\\d+.*$", "") // Remove " - Episode X..." patterns
                    .replaceAll("\\s*-\\s*Episod.*$", ""); // Remove " - Episod..." patterns
            // In the cleaned title, the first pattern drops everything from a dash followed by
            // "Episode" and a number, so "Show - Episode 3 - Pilot" becomes "Show". The second
            // then drops a dash followed by any word starting with "Episod", so "Show - Episodio
            // 4" becomes "Show". A null title becomes empty.
            episodeTitleTextView.setText(cleanTitle);
            
            // Hide episode number
            episodeNumberTextView.setVisibility(View.GONE);
            
            // Hide description to remove plot text
            episodeDescriptionTextView.setVisibility(View.GONE);

            // Set episode duration
            if (episode.duration != null && !episode.duration.isEmpty() && !episode.duration.equals("0")) {
                // The duration is hidden when it is null, empty or the text "0". Otherwise it is
                // shown exactly as stored.
                episodeDurationTextView.setText(episode.duration);
                episodeDurationTextView.setVisibility(View.VISIBLE);
            } else {
                episodeDurationTextView.setVisibility(View.GONE);
            }

            // Load episode thumbnail if available
            if (episode.movieImage != null && !episode.movieImage.isEmpty() && !episode.movieImage.equals("null")) {
                // The literal text "null" also counts as no image, alongside null and empty.
                android.util.Log.d("EpisodeAdapter", "=== LOADING IMAGE for " + episode.title + " ===");
                android.util.Log.d("EpisodeAdapter", "Image URL: " + episode.movieImage);

                // thumbnail(0.1f) first shows a copy at 10% of the size and then the full image.
                // DiskCacheStrategy.ALL caches both the downloaded data and the decoded result,
                // and the request gives up after 10000 ms.
                Glide.with(itemView.getContext())
                        .load(episode.movieImage)
                        .placeholder(R.drawable.default_episode)
                        .error(R.drawable.default_episode)
                        .thumbnail(0.1f) // Load 10% as thumbnail first
                        .centerCrop()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .timeout(10000) // 10 second timeout
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e,
                                                        Object model,
                                                        @NonNull com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                        boolean isFirstResource) {
                                android.util.Log.e("EpisodeAdapter", "=== IMAGE LOAD FAILED for " + episode.title + " ===");
                                android.util.Log.e("EpisodeAdapter", "URL: " + episode.movieImage);
                                android.util.Log.e("EpisodeAdapter", "Error: " + (e != null ? e.getMessage() : "Unknown error"));
                                if (e != null && e.getRootCauses() != null) {
                                    for (Throwable cause : e.getRootCauses()) {
                                        android.util.Log.e("EpisodeAdapter", "Root cause: " + cause.getMessage());
                                    }
                                }

                                // Check if URL looks valid
                                if (episode.movieImage.startsWith("http")) {
                                    android.util.Log.e("EpisodeAdapter", "URL appears valid but failed to load - possible network/server issue");
                                } else {
                                    android.util.Log.e("EpisodeAdapter", "URL format invalid - should start with http/https");
                                }
                                // Returning false lets Glide handle the failure as usual by
                                // showing the error drawable, so this callback only logs.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                                           Object model,
                                                           com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                           com.bumptech.glide.load.DataSource dataSource,
                                                           boolean isFirstResource) {
                                android.util.Log.d("EpisodeAdapter", "=== IMAGE LOAD SUCCESS for " + episode.title + " ===");
                                android.util.Log.d("EpisodeAdapter", "URL: " + episode.movieImage);
                                android.util.Log.d("EpisodeAdapter", "Data source: " + dataSource);
                                // Returning false lets Glide place the image into the view as
                                // usual, so this callback only logs.
                                return false;
                            }
                        })
                        .into(episodeThumbnailImageView);
            } else {
                android.util.Log.w("EpisodeAdapter", "=== NO VALID EPISODE IMAGE for " + episode.title + " ===");
                android.util.Log.w("EpisodeAdapter", "movieImage value: '" + episode.movieImage + "'");
                android.util.Log.w("EpisodeAdapter", "Using default episode placeholder (not series poster)");
                // Clearing cancels a load from an earlier bind of this recycled holder, so it
                // cannot overwrite the default drawable.
                Glide.with(itemView.getContext()).clear(episodeThumbnailImageView);
                episodeThumbnailImageView.setImageResource(R.drawable.default_episode);
            }

            // Handle selection state
            itemView.setSelected(isSelected);
            if (isSelected) {
                // The selected row asks for focus each time it is bound, so a full rebind moves
                // focus back to it.
                itemView.requestFocus();
            }

            // Update title color based on selection
            if (isSelected) {
                // Both text colors are set in each branch, so a recycled row drops the white text
                // it had while selected.
                episodeTitleTextView.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
                episodeDurationTextView.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
            } else {
                episodeTitleTextView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_primary));
                episodeDurationTextView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_secondary));
            }

            // Make sure the item is focusable
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
        }

        private String buildSubtitle(SeriesManager.Episode e) {
            String duration = null;
            if (!TextUtils.isEmpty(e.duration)) duration = e.duration;
            if (!TextUtils.isEmpty(e.plot) && looksJson(e.plot)) {
                if (duration == null) {
                    try {
                        JSONObject obj = new JSONObject(e.plot);
                        duration = obj.optString("duration");
                        if (TextUtils.isEmpty(duration)) {
                            int secs = obj.optInt("duration_secs", 0);
                            if (secs > 0) duration = formatSecs(secs);
                        }
                    } catch (Exception ignored) {}
                }
            } else if (!TextUtils.isEmpty(e.plot)) {
                // Plain-text plot: use a shortened snippet
                String p = e.plot.trim();
                if (p.length() > 80) p = p.substring(0, 80) + "\u2026";
                return p;
            }
            return TextUtils.isEmpty(duration) ? "" : duration;
        }
        private boolean looksJson(String s) {
            String t = s.trim();
            return (t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"));
        }
        private String formatSecs(int secs) {
            int h = secs / 3600; int m = (secs % 3600) / 60; int s = secs % 60;
            if (h > 0) return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }
        private String safe(String v){ return v == null?"":v; }
        private String firstNonEmpty(String a, String b){ return !TextUtils.isEmpty(a)? a : b; }
    }
}
