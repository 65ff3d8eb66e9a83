package com.obnolia.parsers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.utils.DeviceOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Smart M3U Parser with dynamic thread optimization based on device specs
 */
public class ParallelM3UParser {
    private static final String TAG = "ParallelM3UParser";
    
    // Dynamic optimization parameters
    private static int DEFAULT_CHUNK_SIZE = 1000; // Default, will be optimized
    private static int MAX_THREADS = 4; // Default, will be optimized
    private static final int PARSE_TIMEOUT_SECONDS = 60;
    private static boolean optimizationApplied = false;
    
    // Parse result
    public static class ParseResult {
        public final List<Channel> channels;
        public final long parseTimeMs;
        public final int totalLines;
        public final int chunksProcessed;
        public final boolean success;
        public final String error;
        
        public ParseResult(List<Channel> channels, long parseTimeMs, int totalLines, int chunksProcessed) {
            this.channels = channels;
            this.parseTimeMs = parseTimeMs;
            this.totalLines = totalLines;
            this.chunksProcessed = chunksProcessed;
            this.success = true;
            this.error = null;
        }
        
        public ParseResult(String error) {
            // On failure, channels is an empty immutable list and never null.
            this.channels = Collections.emptyList();
            this.parseTimeMs = 0;
            this.totalLines = 0;
            this.chunksProcessed = 0;
            this.success = false;
            this.error = error;
        }
    }
    
    /**
     * Initialize device-specific optimizations
     */
    public static void applyDeviceOptimizations(Context context) {
        // This applies only once per process. Later calls, and any other context passed, have no
        // effect.
        if (!optimizationApplied) {
            MAX_THREADS = DeviceOptimizer.getOptimalThreadCount();
            DEFAULT_CHUNK_SIZE = DeviceOptimizer.getOptimalChunkSize();
            optimizationApplied = true;
            Log.d(TAG, "Device optimizations applied: threads=" + MAX_THREADS + ", chunkSize=" + DEFAULT_CHUNK_SIZE);
        }
    }
    
    /**
     * Parse M3U content with automatic parallel processing
     */
    public static ParseResult parse(String m3uContent) {
        // This uses the current DEFAULT_CHUNK_SIZE, which is 1000 unless device optimizations were
        // applied first.
        return parse(m3uContent, DEFAULT_CHUNK_SIZE);
    }
    
    /**
     * Parse M3U content with device optimizations
     */
    public static ParseResult parse(String m3uContent, Context context) {
        applyDeviceOptimizations(context);
        return parse(m3uContent, DEFAULT_CHUNK_SIZE);
    }
    
    /**
     * Parse M3U content with custom chunk size
     */
    public static ParseResult parse(String m3uContent, int chunkSize) {
        long startTime = System.currentTimeMillis();
        
        // Null or empty content returns an error result, not an empty success.
        if (TextUtils.isEmpty(m3uContent)) {
            return new ParseResult("Empty M3U content");
        }
        
        try {
            // Step 1: Split into lines
            String[] lines = m3uContent.split("\n");
            Log.d(TAG, "Parsing " + lines.length + " lines with " + MAX_THREADS + " threads");
            
            // Step 2: Create chunks for parallel processing
            List<String[]> chunks = createChunks(lines, chunkSize);
            Log.d(TAG, "Created " + chunks.size() + " chunks");
            
            // Step 3: Parse chunks in parallel
            List<Channel> allChannels = parseChunksParallel(chunks);
            
            // The reported time includes splitting, chunking and waiting on every chunk.
            long parseTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "Parsed " + allChannels.size() + " channels in " + parseTime + "ms");
            
            return new ParseResult(allChannels, parseTime, lines.length, chunks.size());
        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U", e);
            return new ParseResult("Parse error: " + e.getMessage());
        }
    }
    
    /**
     * Create chunks from lines for parallel processing
     */
    private static List<String[]> createChunks(String[] lines, int chunkSize) {
        List<String[]> chunks = new ArrayList<>();
        List<String> currentChunk = new ArrayList<>();
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            currentChunk.add(line);
            
            // Create chunk when we have enough lines
            // But keep #EXTINF and URL together (only split right before the next #EXTINF)
            if ((currentChunk.size() >= chunkSize || i == lines.length - 1) &&
                (i >= lines.length - 1 || lines[i + 1].startsWith("#EXTINF:"))) {
                chunks.add(currentChunk.toArray(new String[0]));
                currentChunk = new ArrayList<>();
            }
        }
        
        return chunks;
    }
    
    /**
     * Parse chunks in parallel and maintain original M3U order
     */
    private static List<Channel> parseChunksParallel(List<String[]> chunks) {
        // A new pool is made on every call. A MAX_THREADS of zero or less throws here, and parse()
        // turns that into an error result.
        ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
        List<Future<List<Channel>>> futures = new ArrayList<>();
        
        try {
            // Submit all chunks - futures are kept in submission order
            for (int i = 0; i < chunks.size(); i++) {
                final String[] chunk = chunks.get(i);
                final int chunkIndex = i;
                Future<List<Channel>> future = executor.submit(new Callable<List<Channel>>() {
                    @Override
                    public List<Channel> call() {
                        return parseChunk(chunk, chunkIndex);
                    }
                });
                futures.add(future);
            }
            
            // Collect results in original index order (future[0] gets added first, then future[1], etc.)
            List<Channel> allChannels = new ArrayList<>();
            for (int i = 0; i < futures.size(); i++) {
                try {
                    // The timeout applies to each future separately, so the total wait can reach
                    // chunks × 60 s. A chunk that fails or times out is logged and its channels
                    // are dropped, yet the ParseResult still reports success.
                    List<Channel> chunkChannels = futures.get(i).get(PARSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    allChannels.addAll(chunkChannels);
                } catch (Exception e) {
                    Log.e(TAG, "Error getting chunk " + i + " result", e);
                    // Continue with other chunks even if one fails
                }
            }
            
            Log.d(TAG, "Collected " + allChannels.size() + " channels in original M3U order");
            return allChannels;
        } finally {
            executor.shutdown();
            try {
                // A task that is still running after the wait is interrupted with shutdownNow().
                if (!executor.awaitTermination(PARSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Parse a single chunk of lines
     */
    private static List<Channel> parseChunk(String[] lines, int chunkIndex) {
        List<Channel> channels = new ArrayList<>();
        
        try {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                
                if (line.startsWith("#EXTINF:")) {
                    String streamUrl = null;
                    // The URL search skips blank lines and other lines that start with '#',
                    // and it stops at the next #EXTINF line or the end of the chunk.
                    for (int j = i + 1; j < lines.length; j++) {
                        String candidate = lines[j].trim();
                        if (candidate.startsWith("#EXTINF:")) {
                            break;
                        }
                        if (!candidate.isEmpty() && !candidate.startsWith("#")) {
                            streamUrl = candidate;
                            break;
                        }
                    }

                    // Entries are kept only if the URL contains "://" and the entry is not classed
                    // as VOD or series.
                    if (!TextUtils.isEmpty(streamUrl) && streamUrl.contains("://") && !isVodOrSeries(line, streamUrl)) {
                        Channel channel = parseChannelFromExtinf(line, streamUrl, chunkIndex, i);
                        if (channel != null) {
                            channels.add(channel);
                        }
                    }
                }
            }
            
            Log.d(TAG, "Chunk " + chunkIndex + " parsed " + channels.size() + " channels");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing chunk " + chunkIndex, e);
        }
        
        return channels;
    }
    
    /**
     * Parse channel from #EXTINF line
     */
    private static Channel parseChannelFromExtinf(String extinf, String streamUrl, int chunkIndex, int lineIndex) {
        try {
            // Extract display name (text after the first unquoted comma, with any attribute pairs removed)
            String name = extractChannelName(extinf);
            if (TextUtils.isEmpty(name)) {
                // The fallback uses the chunk number and the line index inside that chunk, for
                // example "Channel 2_14". This is unique within one parse but not across parses.
                name = "Channel " + chunkIndex + "_" + lineIndex;
            }
            
            // Extract attributes
            String tvgId = extractAttribute(extinf, "tvg-id");
            String tvgLogo = extractAttribute(extinf, "tvg-logo");
            String groupTitle = extractAttribute(extinf, "group-title");
            String language = extractAttribute(extinf, "tvg-language");
            
            // Use tvg-id as stream ID if available, otherwise generate from chunk + line
            String streamId = !TextUtils.isEmpty(tvgId) ? tvgId : "stream_" + chunkIndex + "_" + lineIndex;
            
            Channel channel = new Channel(streamId, name, streamUrl);
            // category falls back to "General", while groupTitle keeps the raw value, which may be
            // "".
            channel.category = !TextUtils.isEmpty(groupTitle) ? groupTitle : "General";
            channel.groupTitle = groupTitle;
            channel.tvgId = tvgId;
            channel.tvgLogo = tvgLogo;
            channel.language = language;
            channel.isAdult = isAdultChannel(name, groupTitle);
            
            return channel;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing channel from extinf", e);
            return null;
        }
    }

    public static String extractChannelName(String extinf) {
        int comma = -1;
        char quote = 0;
        for (int k = 0; k < extinf.length() && comma < 0; k++) {
            char c = extinf.charAt(k);
            if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            } else if (c == ',' && quote == 0) {
                comma = k;
            }
        }
        if (comma >= 0) {
            // The text after the first comma outside quotes is taken, so `#EXTINF:-1,News, HD`
            // gives "News, HD". The regex then removes any key=value pair that follows whitespace.
            return extinf.substring(comma + 1).trim()
                    .replaceAll("(?i)\\s+[a-z0-9_-]+=(\"[^\"]*\"|'[^']*'|[^\\s,]+)", "")
                    .trim();
        }
        return "";
    }
    
    /**
     * Extract attribute from #EXTINF line
     */
    private static String extractAttribute(String extinf, String attribute) {
        try {
            // Support both double and single quoted values. Unquoted values are ignored.
            String pattern = attribute + "=\"";
            // indexOf finds the first occurrence of the text anywhere in the line, not only at an
            // attribute boundary.
            int start = extinf.indexOf(pattern);
            if (start >= 0) {
                start += pattern.length();
                int end = extinf.indexOf("\"", start);
                // An empty value such as tvg-id="" fails this check and falls through. The method
                // returns "" and never null.
                if (end > start) {
                    return extinf.substring(start, end).trim();
                }
            }

            String pattern1 = attribute + "='";
            int start1 = extinf.indexOf(pattern1);
            if (start1 >= 0) {
                start1 += pattern1.length();
                int end = extinf.indexOf("'", start1);
                if (end > start1) {
                    return extinf.substring(start1, end).trim();
                }
            }
        } catch (Exception e) {
            // Ignore extraction errors
        }
        
        return "";
    }
    
    /**
     * Check if this is VOD or Series
     */
    private static boolean isVodOrSeries(String extinf, String url) {
        String urlLower = url.toLowerCase();
        String extinfLower = extinf.toLowerCase();
        
        // Check URL patterns
        if (urlLower.contains("/movie") || urlLower.contains("/series") || urlLower.contains("/vod")) {
            return true;
        }
        
        // Check EXTINF metadata
        if (extinfLower.contains("type=movie") || extinfLower.contains("type=vod") || extinfLower.contains("type=series")) {
            return true;
        }
        
        // Check file extensions in URL
        String[] vodExtensions = {".mp4", ".mkv", ".avi", ".mov", ".m4v", ".flv", ".wmv", ".mpg", ".mpeg"};
        for (String ext : vodExtensions) {
            // An extension only counts at the very end of the URL.
            if (urlLower.endsWith(ext)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if channel is adult content
     */
    private static boolean isAdultChannel(String name, String category) {
        if (TextUtils.isEmpty(name)) return false;
        String nameLower = name.toLowerCase();
        // category comes from extractAttribute and is never null here, but the guard keeps the
        // method safe for other callers.
        String catLower = category != null ? category.toLowerCase() : "";
        return nameLower.contains("adult") || nameLower.contains("xxx") || nameLower.contains("erotik") ||
               catLower.contains("adult") || catLower.contains("xxx");
    }
    
    /**
     * Channel data model
     */
    public static class Channel {
        public String streamId;
        public String name;
        public String streamUrl;
        public String category;
        public String groupTitle;
        public String tvgId;
        public String tvgLogo;
        public String language;
        public boolean isAdult;
        
        public Channel(String streamId, String name, String streamUrl) {
            this.streamId = streamId;
            this.name = name;
            this.streamUrl = streamUrl;
        }
    }

}
