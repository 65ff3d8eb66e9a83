/*
 * Displays a list of channels in a RecyclerView. Each row shows a 1-based index, the name, an
 * optional category, adult and favorite markers, and a logo loaded through Glide. Callers either
 * replace the whole list with updateChannels, which diffs old against new by stream ID and by
 * contents, or add to the end with appendChannels; both keep the adapter's own list in step with
 * the notifications RecyclerView receives. Each view holder remembers its bound channel and logo
 * URL, so click handlers created once per holder and late image callbacks act on the latest bind.
 * cleanup empties Glide's memory cache and drops the context and the listener.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnolia.R;
import com.obnolia.managers.OptimizedChannelManager.Channel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OptimizedChannelAdapter extends RecyclerView.Adapter<OptimizedChannelAdapter.ChannelViewHolder> {

    private static final String TAG = "OptimizedChannelAdapter";
    private static final int IMAGE_CACHE_SIZE = 50;
    private static final int PREFETCH_DISTANCE = 10;

    /**
     * Owned by the adapter: updateChannels and appendChannels copy entries into it with addAll
     * rather than keeping the caller's list, so later changes to that list do not reach the
     * adapter.
     */
    private List<Channel> channels = new ArrayList<>();
    private OnChannelClickListener listener;
    /**
     * Held weakly so the adapter does not keep the context reachable; each use falls back to a
     * view's own context once the reference has been cleared, for example after cleanup.
     */
    private WeakReference<Context> contextRef;
    /**
     * Built once and shared by every logo request: caches both source and decoded images on disk,
     * shows the placeholder while loading and the error drawable on failure, and center-crops to a
     * 120 by 120 pixel target.
     */
    private RequestOptions imageOptions;

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel, int position);
        void onChannelLongClick(Channel channel, int position);
    }

    public OptimizedChannelAdapter(Context context) {
        this.contextRef = new WeakReference<>(context);

        this.imageOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_tv_placeholder)
            .error(R.drawable.ic_tv_error)
            .centerCrop()
            .override(120, 120);

        // 🔥 Activer le stable IDs pour optimiser RecyclerView
        setHasStableIds(true);
    }

    /**
     * Derives the stable ID from the stream ID's hash, widened to long, so a channel keeps its ID
     * when it moves; a null stream ID gives 0, and a position outside the list gives -1, the same
     * value as RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < channels.size()) {
            return Objects.hashCode(channels.get(position).streamId);
        }
        return -1L;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Prefers the constructor's context and falls back to the parent's once the weak reference
        // has been cleared.
        Context context = contextRef.get();
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_channel_optimized, parent, false);

        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // Guards against a bind requested after the list shrank; the row is left showing whatever
        // it held before.
        if (position >= channels.size()) {
            Log.w(TAG, "Position " + position + " out of bounds (size: " + channels.size() + ")");
            return;
        }

        Channel channel = channels.get(position);
        holder.bind(channel, position);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    // 🔥 OPTIMISATION AVEC DIFFUTIL POUR MISES À JOUR EFFICACES
    public void updateChannels(List<Channel> newChannels) {
        if (newChannels == null) {
            newChannels = new ArrayList<>();
        }

        // The diff must be computed before the list is cleared, because the callback reads the
        // adapter's own channels list as its old side. With detectMoves set to true, a stream ID
        // that reappears at another index is reported as a move rather than as a removal plus an
        // insertion.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
            new ChannelDiffCallback(channels, newChannels), true);

        channels.clear();
        channels.addAll(newChannels);

        // Dispatching after the list is replaced means RecyclerView sees the new contents when it
        // rebinds the changed rows.
        diffResult.dispatchUpdatesTo(this);

        Log.d(TAG, "Updated channels with DiffUtil - count: " + newChannels.size());
    }

    // 🔥 CHARGEMENT PAR BATCH POUR LISTES VOLUMINEUSES
    public void appendChannels(List<Channel> newChannels) {
        // Null or empty input returns without notifying, so no zero-length insert is sent.
        if (newChannels == null || newChannels.isEmpty()) {
            return;
        }

        int startPosition = channels.size();
        channels.addAll(newChannels);

        // Only the new tail is announced: with 30 channels and 10 appended, RecyclerView gets an
        // insert of 10 items starting at position 30, and existing rows are not rebound, so their
        // index labels stay as they were bound.
        notifyItemRangeInserted(startPosition, newChannels.size());

        Log.d(TAG, "Appended " + newChannels.size() + " channels lazily");
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range positions are ignored instead of being passed to RecyclerView.
     */
    public void notifyChannelChanged(int position) {
        if (position >= 0 && position < channels.size()) {
            notifyItemChanged(position);
        }
    }

    // 🔥 GESTION MÉMOIRE
    public void cleanup() {
        // Glide's in-memory cache is cleared only while the context is still reachable. Afterwards
        // the context reference and the listener are dropped, so clicks are ignored until a new
        // listener is set, and later view creation uses the parent's context.
        Context context = contextRef.get();
        if (context != null) {
            try {
                Glide.get(context).clearMemory();
            } catch (Exception e) {
                Log.w(TAG, "Error clearing Glide cache", e);
            }
        }
        contextRef.clear();
        listener = null;
    }

    // 🔥 DIFFUTIL CALLBACK POUR PERFORMANCES
    private static class ChannelDiffCallback extends DiffUtil.Callback {
        private final List<Channel> oldChannels;
        private final List<Channel> newChannels;

        public ChannelDiffCallback(List<Channel> oldChannels, List<Channel> newChannels) {
            this.oldChannels = oldChannels;
            this.newChannels = newChannels;
        }

        @Override
        public int getOldListSize() {
            return oldChannels.size();
        }

        @Override
        public int getNewListSize() {
            return newChannels.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Out-of-range indexes count as different items; TextUtils.equals treats two null
            // stream IDs as equal.
            if (oldItemPosition >= oldChannels.size() || newItemPosition >= newChannels.size()) {
                return false;
            }

            Channel oldChannel = oldChannels.get(oldItemPosition);
            Channel newChannel = newChannels.get(newItemPosition);

            return TextUtils.equals(oldChannel.streamId, newChannel.streamId);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            if (oldItemPosition >= oldChannels.size() || newItemPosition >= newChannels.size()) {
                return false;
            }

            Channel oldChannel = oldChannels.get(oldItemPosition);
            Channel newChannel = newChannels.get(newItemPosition);

            // Any mismatch here makes DiffUtil issue a change notification, so that row is
            // rebound.
            return TextUtils.equals(oldChannel.name, newChannel.name) &&
                   TextUtils.equals(oldChannel.categoryName, newChannel.categoryName) &&
                   TextUtils.equals(oldChannel.tvgLogo, newChannel.tvgLogo) &&
                   oldChannel.isFavorite == newChannel.isFavorite &&
                   oldChannel.isAdult == newChannel.isAdult;
        }
    }

    // 🔥 VIEW HOLDER AVEC LAZY LOADING
    class ChannelViewHolder extends RecyclerView.ViewHolder {
        /**
         * findViewById returns null when the layout lacks an ID, which is why bind and the logo
         * loader check each view before using it.
         */
        private final TextView channelName;
        private final TextView channelIndex;
        private final TextView channelCategory;
        private final ImageView channelLogo;
        private final View adultIndicator;
        private final View favoriteIndicator;

        private Channel currentChannel; // 🔥 Référence pour les clicks
        private String currentLogoUrl; // 🔥 Cache pour éviter rechargements

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);

            channelName = itemView.findViewById(R.id.channelName);
            channelIndex = itemView.findViewById(R.id.channelIndex);
            channelCategory = itemView.findViewById(R.id.channelCategory);
            channelLogo = itemView.findViewById(R.id.channelLogo);
            adultIndicator = itemView.findViewById(R.id.adultIndicator);
            favoriteIndicator = itemView.findViewById(R.id.favoriteIndicator);

            // 🔥 Click listener créé une seule fois par ViewHolder
            itemView.setOnClickListener(v -> {
                // Reads the channel and the position at click time, so the listener reports the
                // latest bind; clicks while the position is NO_POSITION, such as during a removal
                // animation, are dropped.
                if (listener != null && currentChannel != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onChannelClick(currentChannel, position);
                    }
                }
            });

            // Returns true, consuming the long press, only when the listener was actually called;
            // otherwise the event goes on to normal handling.
            itemView.setOnLongClickListener(v -> {
                if (listener != null && currentChannel != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onChannelLongClick(currentChannel, position);
                        return true;
                    }
                }
                return false;
            });
        }

        public void bind(Channel channel, int position) {
            currentChannel = channel; // 🔥 Stockage référence pour les clicks

            if (channelIndex != null) {
                // The index label is 1-based: position 0 shows 1.
                channelIndex.setText(String.valueOf(position + 1));
            }

            if (channelName != null) {
                channelName.setText(TextUtils.isEmpty(channel.name) ?
                    "Unknown Channel" : channel.name);
            }

            if (channelCategory != null) {
                // A null or empty category hides the view with GONE, so the row's layout closes
                // the gap.
                if (!TextUtils.isEmpty(channel.categoryName)) {
                    channelCategory.setText(channel.categoryName);
                    channelCategory.setVisibility(View.VISIBLE);
                } else {
                    channelCategory.setVisibility(View.GONE);
                }
            }

            if (adultIndicator != null) {
                adultIndicator.setVisibility(channel.isAdult ? View.VISIBLE : View.GONE);
            }

            if (favoriteIndicator != null) {
                favoriteIndicator.setVisibility(channel.isFavorite ? View.VISIBLE : View.GONE);
            }

            // 🔥 LAZY LOADING DU LOGO
            loadChannelLogoLazy(channel);
        }

        private void loadChannelLogoLazy(Channel channel) {
            if (channelLogo == null) return;

            // 🔥 Utiliser tvgLogo en priorité, fallback sur streamIcon
            String rawLogo = !TextUtils.isEmpty(channel.tvgLogo) ?
                channel.tvgLogo : channel.streamIcon;
            // tvgLogo wins when it is non-empty, otherwise streamIcon is used; either one may come
            // back null from the cleanup.
            final String logoUrl = sanitizeLogoUrl(rawLogo);

            // 🔥 Éviter le rechargement si même URL
            if (TextUtils.equals(currentLogoUrl, logoUrl)) {
                return;
            }

            // Recorded before the request starts, so a later bind that changes this value makes
            // this request's result be ignored.
            currentLogoUrl = logoUrl;

            Context context = contextRef.get();
            if (context == null) {
                context = itemView.getContext();
            }

            // A value that fails either check skips Glide, and the placeholder is shown right
            // away.
            if (!TextUtils.isEmpty(logoUrl) && isValidLogoUrl(logoUrl)) {
                // Each bind creates a new CustomTarget that is not attached to the ImageView, so
                // an earlier request from this holder is not replaced by this one. The URL check
                // in onResourceReady is what stops a recycled row from showing the previous
                // channel's logo.
                Glide.with(context)
                    .load(logoUrl)
                    .apply(imageOptions)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                  Transition<? super Drawable> transition) {
                            // 🔥 Vérifier que l'URL n'a pas changé entre-temps
                            if (TextUtils.equals(currentLogoUrl, logoUrl) && channelLogo != null) {
                                channelLogo.setImageDrawable(resource);
                            }
                        }

                        @Override
                        public void onLoadCleared(@androidx.annotation.Nullable Drawable placeholder) {
                            // Called when Glide clears the request; the placeholder argument may
                            // be null, which leaves the view empty.
                            if (channelLogo != null) {
                                channelLogo.setImageDrawable(placeholder);
                            }
                        }
                    });
            } else {
                // 🔥 Afficher placeholder directement sans Glide
                channelLogo.setImageResource(R.drawable.ic_tv_placeholder);
            }
        }

        // 🔥 MÉTHODES DE VALIDATION
        private String sanitizeLogoUrl(String value) {
            // Strips one layer of wrapping brackets or braces, then one layer of quotes, trimming
            // after each step: ["x.png"] becomes x.png.
            if (value == null) return null;
            String v = value.trim();
            if ((v.startsWith("[") && v.endsWith("]")) || (v.startsWith("{") && v.endsWith("}"))) {
                v = v.substring(1, v.length() - 1).trim();
            }
            if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) {
                v = v.substring(1, v.length() - 1).trim();
            }
            // Empty text, the word null in any letter case, and the literal slash followed by two
            // double quotes all mean no logo.
            if (v.isEmpty() || v.equalsIgnoreCase("null") || "/\"\"".equals(v)) return null;
            return v;
        }

        private boolean isValidLogoUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            String u = url.trim();
            if (u.length() < 4) return false;
            if (!(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("data:image"))) {
                return u.equals("/\"\"") ? false : false;
            }
            return true;
        }
    }
}
