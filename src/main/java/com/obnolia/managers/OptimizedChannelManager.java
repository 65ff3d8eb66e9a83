/*
 * Turns M3U playlist text into channel categories and serves channels per category, with callbacks
 * delivered through a main-looper Handler. loadChannelsChunked hands the whole text to a
 * single-thread parse executor. There each #EXTINF header is paired with the next URL line, and
 * channels are grouped by group-title. loadCategoryChannelsLazy checks an in-memory LRU list cache
 * before falling back to a three-thread background executor. loadChannelsFromUrlStreaming converts
 * StreamingM3UParser batches into this class's Channel type and caches each batch in that same
 * list cache. cleanup empties the caches and stops both executors, so it belongs at the end of the
 * manager's use.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.obnolia.R;
import com.obnolia.parsers.ParallelM3UParser;
import com.obnolia.parsers.StreamingM3UParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Optimized channel manager with lazy loading and chunked parsing
 */
public class OptimizedChannelManager {
    
    private static final String TAG = "OptimizedChannelManager";
    /**
     * Batch size passed to the streaming parser in loadChannelsFromUrlStreaming.
     */
    private static final int CHUNK_SIZE = 50;
    /**
     * Capacity of both LruCaches, which sizeOf measures in channels rather than entries, so the
     * limit is 100 channels summed over all cached lists, not 100 lists.
     */
    private static final int MAX_CACHE_SIZE = 100;
    /**
     * loadCategoryChannelsLazy does not put lists longer than this, or empty lists, into
     * channelCache.
     */
    private static final int MAX_CHANNELS_PER_CATEGORY = 500; // Daha büyük kategoriler cache'lenmez
    private static final int PARSE_TIMEOUT_MS = 15000;
    
    private final ExecutorService backgroundExecutor;
    private final ExecutorService parseExecutor;
    /**
     * Success and error callbacks from background work are posted here so they run on the main
     * thread.
     */
    private final Handler mainHandler;
    private final LruCache<String, CategoryChunk> categoryCache;
    private final LruCache<String, List<Channel>> channelCache;
    private WeakReference<Context> contextRef;
    private SharedPreferences prefs;
    
    public OptimizedChannelManager(Context context) {
        // Held weakly so a destroyed context can be collected; getStringOrFallback then switches
        // to the built-in English text.
        this.contextRef = new WeakReference<>(context);
        this.prefs = context.getSharedPreferences("tvix_optimized", Context.MODE_PRIVATE);
        this.backgroundExecutor = Executors.newFixedThreadPool(3);
        this.parseExecutor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        // LRU Cache for categories (Java uyumlu)
        this.categoryCache = new LruCache<String, CategoryChunk>(MAX_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, CategoryChunk chunk) {
                // Weighs an entry by its channel count, so one large chunk uses as much capacity
                // as many small ones.
                return chunk.channels.size();
            }
        };
        
        // LRU Cache for channels (Java uyumlu)
        this.channelCache = new LruCache<String, List<Channel>>(MAX_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, List<Channel> channels) {
                return channels.size();
            }
        };
    }
    
    /**
     * Get localized string with null context safety
     */
    private String getStringOrFallback(int stringResId, String fallback, Object... formatArgs) {
        // Resolves the message from resources while the context is still reachable. Otherwise it
        // formats the fallback pattern with the default locale, e.g. "Parsing error: %s" with
        // "timeout" gives "Parsing error: timeout".
        Context context = contextRef != null ? contextRef.get() : null;
        if (context != null) {
            return formatArgs != null && formatArgs.length > 0 ? 
                context.getString(stringResId, formatArgs) : context.getString(stringResId);
        } else {
            // Fallback to simple string formatting when context is null
            return formatArgs != null && formatArgs.length > 0 ? 
                String.format(Locale.getDefault(), fallback, formatArgs) : fallback;
        }
    }

    /**
     * Load M3U file with chunked parsing to avoid memory issues
     */
    public void loadChannelsChunked(String m3uContent, OptimizedCategoryCallback callback) {
        // These early failures call onError directly on the calling thread, unlike parse results,
        // which arrive via mainHandler.
        if (TextUtils.isEmpty(m3uContent)) {
            callback.onError(getStringOrFallback(R.string.error_m3u_empty, "M3U data is empty"));
            return;
        }

        Log.d(TAG, "Starting chunked M3U parsing - size: " + m3uContent.length());
        
        // Large file detection and warning
        if (m3uContent.length() > 10_000_000) { // 10MB threshold
            String warningMsg = getStringOrFallback(R.string.large_file_detected, "Large file detected! Use streaming parse!");
            Log.w(TAG, warningMsg);
            callback.onError(getStringOrFallback(R.string.file_too_large, "File too large! Use streaming parse!"));
            return;
        }

        // The single-thread executor runs parses one at a time in submission order, so two loads
        // started together finish in that order.
        parseExecutor.execute(() -> {
            try {
                List<Category> categories = parseM3UInChunks(m3uContent);
                mainHandler.post(() -> {
                    callback.onCategoriesLoaded(categories);
                    Log.d(TAG, "Chunked parsing completed - categories: " + categories.size());
                });
            } catch (Exception e) {
                // A null exception message is replaced by an empty string so the format pattern
                // still gets an argument.
                mainHandler.post(() -> callback.onError(getStringOrFallback(R.string.error_parsing_with_reason, "Parsing error: %s", e.getMessage() != null ? e.getMessage() : "")));
            }
        });
    }

    /**
     * Lazy load channels for specific category (on-demand)
     */
    public void loadCategoryChannelsLazy(String categoryId, OptimizedChannelCallback callback) {
        Log.d(TAG, "Loading category channels lazy: " + categoryId);
        
        // Check cache first
        List<Channel> cachedChannels = channelCache.get(categoryId);
        if (cachedChannels != null) {
            Log.d(TAG, "Found cached channels for category: " + categoryId);
            callback.onChannelsLoaded(cachedChannels);
            return;
        }

        // Load on background thread
        backgroundExecutor.execute(() -> {
            try {
                List<Channel> channels = loadChannelsForCategory(categoryId);
                
                // Cache the loaded channels
                if (!channels.isEmpty() && channels.size() <= MAX_CHANNELS_PER_CATEGORY) {
                    channelCache.put(categoryId, channels);
                }
                
                mainHandler.post(() -> callback.onChannelsLoaded(channels));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(getStringOrFallback(R.string.error_loading_category, "Error loading category: %s", e.getMessage())));
            }
        });
    }

    /**
     * Parse M3U data in small chunks
     */
    private List<Category> parseM3UInChunks(String content) {
        List<Category> categories = new ArrayList<>();
        
        try {
            // Memory check for large files
            if (content.length() > 15_000_000) { // 15MB limit
                Log.w(TAG, "M3U too large, truncating for performance");
                // Keeps only the first 15,000,000 characters; the cut can fall in the middle of an
                // entry.
                content = content.substring(0, 15_000_000);
            }
            
            // Splits on LF or CRLF, so files with either line ending give the same lines.
            String[] lines = content.split("\\r?\\n");
            Map<String, List<Channel>> categoryMap = new HashMap<>();
            
            int totalLines = lines.length;
            int currentLine = 0;
            
            for (int i = 0; i < lines.length; i++) {
                // Only lines that start with #EXTINF: after trimming begin an entry; URL and other
                // tag lines are reached through parseChannelFromExtinf.
                String line = lines[i].trim();
                
                if (line.startsWith("#EXTINF:")) {
                    Channel channel = parseChannelFromExtinf(lines, i);
                    if (channel != null) {
                        String categoryName = !TextUtils.isEmpty(channel.categoryName) ? 
                            channel.categoryName : "Genel";
                        // Channels without a group-title go into "Genel"; within a category they
                        // keep file order.
                        categoryMap.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(channel);
                    }
                    // Counts #EXTINF headers, including ones that yield no channel, while
                    // totalLines counts every line, so the logged progress runs lower than the
                    // total.
                    currentLine++;
                    
                    // Progress log every 50 entries
                    if (currentLine % 50 == 0) {
                        int progress = currentLine;
                        mainHandler.post(() -> Log.d(TAG, "Parsing progress: " + progress + "/" + totalLines));
                        
                        // CPU'ya nefes aldır
                        if (progress % 200 == 0) {
                            try {
                                Thread.sleep(10); // Her 200 kayıtta bir küçük duraksama
                            } catch (InterruptedException ie) {
                                // An interrupt, such as one from cleanup's shutdownNow, restores
                                // the flag and ends the loop; the channels gathered so far are
                                // still grouped and returned.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
            }
            
            // Convert to Category objects
            for (Map.Entry<String, List<Channel>> entry : categoryMap.entrySet()) {
                // Ids come from the name's hashCode, so the same group name gets the same id
                // across parses, and names with equal hash codes get equal ids.
                Category category = new Category("cat_" + entry.getKey().hashCode(), entry.getKey());
                category.channels = entry.getValue();
                category.channelCount = entry.getValue().size();
                // The category already holds all of its channels, so nothing needs lazy loading
                // afterwards.
                category.isLoaded = true; // Already loaded in chunked mode
                categories.add(category);
            }
            
            Log.d(TAG, "Chunked parsing completed - categories: " + categories.size());
            return categories;
            
        } catch (Exception e) {
            Log.e(TAG, "Error in chunked parsing", e);
            // Wrapped unchecked so the executor task's catch turns it into an onError callback.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a channel for the #EXTINF line at extinfIndex. Returns null when no URL follows
     * before the next header, or when anything throws.
     */
    private Channel parseChannelFromExtinf(String[] lines, int extinfIndex) {
        try {
            String extinfLine = lines[extinfIndex];
            
            // Find the URL line (next non-empty, non-comment line)
            String urlLine = null;
            int urlIndex = -1;
            // The URL is the first later line that is non-blank, not a '#' line, and contains
            // "://". Other lines are passed over, and the search stops at the next #EXTINF header.
            for (int i = extinfIndex + 1; i < lines.length; i++) {
                String candidate = lines[i].trim();
                if (candidate.startsWith("#EXTINF:")) {
                    break; // Next entry reached without a URL
                }
                if (!candidate.isEmpty() && !candidate.startsWith("#")) {
                    if (candidate.contains("://")) { // Simple URL check
                        urlLine = candidate;
                        urlIndex = i;
                        break;
                    }
                }
            }
            
            if (urlLine == null) {
                return null; // No URL found
            }
            
            // Extract channel info
            String channelName = extractChannelName(extinfLine);
            // Built from the URL line's array index, so ids are unique within one parse but shift
            // when lines are added above; e.g. a header at index 4 with its URL at index 6 gives
            // "ch_6".
            String streamId = "ch_" + urlIndex;
            
            Channel channel = new Channel(streamId, channelName, urlLine);
            // Missing attributes stay null; a null group-title later sends the channel to "Genel".
            channel.categoryName = extractAttribute(extinfLine, "group-title");
            channel.tvgLogo = extractAttribute(extinfLine, "tvg-logo");
            channel.tvgId = extractAttribute(extinfLine, "tvg-id");
            
            return channel;
            
        } catch (Exception e) {
            Log.w(TAG, "Error parsing channel at index " + extinfIndex, e);
            return null;
        }
    }

    private List<Channel> loadChannelsForCategory(String categoryId) {
        // This would be implemented to load channels from your data source
        // For now, return empty list - implement based on your data structure
        return new ArrayList<>();
    }

    private String extractChannelName(String extinfLine) {
        // Name is the text after the first comma outside quotes, e.g. `#EXTINF:-1,News, Weather`
        // gives "News, Weather". No such comma, or nothing after it, gives "Unknown Channel".
        String name = ParallelM3UParser.extractChannelName(extinfLine);
        return name.isEmpty() ? "Unknown Channel" : name;
    }

    private String extractAttribute(String extinfLine, String attribute) {
        // Matches the attribute name case-insensitively, followed by a quoted value, and returns
        // the first match's text, e.g. tvg-id="abc" gives "abc". An empty value gives "" rather
        // than null.
        String pattern = attribute + "=\"([^\"]*?)\"";
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(extinfLine);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Clean up resources
     */
    public void cleanup() {
        // Evicting drops the cached lists; shutdownNow then interrupts running tasks, and any
        // later load that submits to these executors is rejected with RejectedExecutionException.
        categoryCache.evictAll();
        channelCache.evictAll();
        
        // Güvenli executor shutdown
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            try {
                backgroundExecutor.shutdownNow();
            } catch (Exception e) {
                // Executor shutdown error - ignore
            }
        }
        if (parseExecutor != null && !parseExecutor.isShutdown()) {
            try {
                parseExecutor.shutdownNow();
            } catch (Exception e) {
                // Executor shutdown error - ignore
            }
        }
    }

    // Callback interfaces
    public interface OptimizedCategoryCallback {
        void onCategoriesLoaded(List<Category> categories);
        void onError(String error);
        void onProgressUpdate(int current, int total);
        void onCategoryChunkLoaded(String categoryId, List<Channel> channels, boolean isComplete);
    }

    /**
     * onChannelsLoaded runs on the caller's thread for a cache hit, otherwise on the main thread.
     */
    public interface OptimizedChannelCallback {
        void onChannelsLoaded(List<Channel> channels);
        void onError(String error);
        void onChannelSelected(Channel channel);
    }
    
    // Streaming channel callback for UI integration
    public interface StreamingChannelCallback {
        void onChannelBatch(List<Channel> channelBatch, int totalCount, boolean isComplete);
        void onError(String error);
        void onCancelled();
    }

    // Data classes
    public static class Category {
        public String categoryId;
        public String categoryName;
        public String categoryType;
        public List<Channel> channels;
        public int channelCount;
        public boolean isLoaded;

        public Category(String id, String name) {
            this.categoryId = id;
            this.categoryName = name;
            this.categoryType = "category";
            this.channels = new ArrayList<>();
            this.channelCount = 0;
            this.isLoaded = false;
        }
    }

    /**
     * In this class only streamId, name, streamUrl, categoryName, tvgLogo and tvgId are set; the
     * other fields keep their defaults here.
     */
    public static class Channel {
        public String streamId;
        public String name;
        public String streamUrl;
        public String categoryName;
        public String categoryId;
        public String tvgLogo;
        public String tvgId;
        public String groupTitle;
        public String streamIcon;
        public String language;
        public boolean isFavorite = false;
        public boolean isAdult = false;

        public Channel(String id, String name, String url) {
            this.streamId = id;
            this.name = name;
            this.streamUrl = url;
        }
    }

    /**
     * Holds one category's channels with a completeness flag and its creation time in
     * milliseconds; in this class it is the value type of categoryCache.
     */
    public static class CategoryChunk {
        public final String categoryId;
        public final String categoryName;
        public final List<Channel> channels;
        public final boolean isComplete;
        public final long timestamp;

        public CategoryChunk(String id, String name, List<Channel> channels, boolean isComplete) {
            this.categoryId = id;
            this.categoryName = name;
            // Copies the list, so later changes to the caller's list do not show up in the chunk.
            this.channels = new ArrayList<>(channels);
            this.isComplete = isComplete;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Load M3U from URL with streaming support
     * Avoids large memory usage by processing data batch by batch
     */
    public StreamingM3UParser.ParseController loadChannelsFromUrlStreaming(String m3uUrl, StreamingChannelCallback callback) {
        // The URL may carry account credentials, so it is not logged
        Log.d(TAG, "Starting streaming M3U parse from URL");
        
        // With no callback there is nowhere to report errors, so this returns null without
        // starting a parse. An empty URL reports onError synchronously and also returns null.
        if (callback == null) {
            Log.e(TAG, "StreamingChannelCallback is null");
            return null;
        }
        
        if (TextUtils.isEmpty(m3uUrl)) {
            callback.onError("Empty M3U URL provided");
            return null;
        }
        
        // A new parser is made for each call, so the returned controller belongs to this one load.
        StreamingM3UParser streamingParser = new StreamingM3UParser();
        
        StreamingM3UParser.ParseController controller = streamingParser.parseFromUrl(m3uUrl, 
            new StreamingM3UParser.StreamingCallback() {
                @Override
                public void onChannelBatch(List<StreamingM3UParser.Channel> parserChannels, int totalLines, boolean isComplete) {
                    try {
                        // Convert StreamingM3UParser.Channel to OptimizedChannelManager.Channel
                        List<Channel> convertedChannels = new ArrayList<>();
                        for (StreamingM3UParser.Channel parserChannel : parserChannels) {
                            Channel channel = new Channel(
                                parserChannel.id != null ? parserChannel.id : String.valueOf(System.currentTimeMillis()),
                                parserChannel.name != null ? parserChannel.name : "Unknown Channel",
                                parserChannel.url != null ? parserChannel.url : ""
                            );
                            
                            // Set additional properties
                            channel.categoryName = parserChannel.groupTitle;
                            channel.tvgLogo = parserChannel.tvgLogo;
                            channel.tvgId = parserChannel.tvgId;
                            
                            convertedChannels.add(channel);
                        }
                        
                        // Cache the parsed channels using LruCache
                        String streamId = "streaming_" + System.currentTimeMillis();
                        channelCache.put(streamId, convertedChannels);
                        
                        // Call UI callback on main thread
                        mainHandler.post(() -> {
                            callback.onChannelBatch(convertedChannels, totalLines, isComplete);
                        });
                        
                    } catch (Exception e) {
                        // A failure while converting a batch is logged and reported through
                        // onError on the main thread.
                        Log.e(TAG, "Error processing channel batch", e);
                        mainHandler.post(() -> {
                            callback.onError("Error processing channels: " + e.getMessage());
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "Streaming M3U parse error: " + error);
                    mainHandler.post(() -> {
                        callback.onError(error);
                    });
                }
                
                @Override
                public void onCancelled() {
                    Log.d(TAG, "Streaming M3U parse cancelled");
                    mainHandler.post(() -> {
                        callback.onCancelled();
                    });
                }
            }, 
            30000, // 30 seconds timeout
            CHUNK_SIZE // Batch size of 50 channels
        );
        
        return controller;
    }
}
