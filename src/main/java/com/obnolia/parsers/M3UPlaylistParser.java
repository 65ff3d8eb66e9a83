package com.obnolia.parsers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * M3U Playlist Parser Utility Class
 * Handles downloading and parsing M3U/M3U8 playlist files from URLs
 * 
 * Usage:
 *   M3UPlaylistParser.ParseResult result = M3UPlaylistParser.parseFromUrl("http://example.com/playlist.m3u");
 *   if (result.success) {
 *       List<Channel> channels = result.channels;
 *   }
 */
public class M3UPlaylistParser {
    private static final String TAG = "M3UPlaylistParser";
    private static final String DEFAULT_VOD_CATEGORY = "Movies";
    private static final String[] VOD_EXTENSIONS = {
        ".mp4", ".mkv", ".avi", ".mov", ".m4v", ".flv", ".wmv", ".mpg", ".mpeg"
    };

    /**
     * Group 1 is the duration, which may be negative (-1 is common for live entries), and the
     * non-capturing group skips the attributes, including double-quoted values that may contain
     * commas, up to the first comma outside quotes. Group 2 is everything after that comma. For
     * example, '#EXTINF:-1 tvg-id="a" group-title="News",News One' gives duration -1 and title
     * "News One".
     */
    private static final Pattern EXTINF_PATTERN = Pattern.compile(
        "#EXTINF:(-?\\d+)(?:[^,\"]|\"[^\"]*\")*,(.*)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Matches only double-quoted key="value" pairs, so unquoted values are ignored. Keys are
     * lowercased before the switch, so "TVG-LOGO" and "tvg-logo" are treated the same.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
        "([A-Za-z0-9_-]+)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Result class holding parsed channels and VOD items
     */
    public static class ParseResult {
        public final boolean success;
        public final String message;
        public final List<Channel> channels;
        public final List<VodItem> vodItems;
        public final String rawM3UContent; // Raw M3U content

        public ParseResult(boolean success, String message, List<Channel> channels, List<VodItem> vodItems) {
            this.success = success;
            this.message = message;
            this.channels = channels;
            this.vodItems = vodItems;
            // Only parseFromUrl supplies raw content. Results from the other parse methods leave
            // it null.
            this.rawM3UContent = null;
        }

        public ParseResult(boolean success, String message, List<Channel> channels, List<VodItem> vodItems, String rawM3UContent) {
            this.success = success;
            this.message = message;
            this.channels = channels;
            this.vodItems = vodItems;
            this.rawM3UContent = rawM3UContent;
        }

        /**
         * Get VOD items grouped by category
         */
        public Map<String, List<VodItem>> getVodByCategory() {
            Map<String, List<VodItem>> grouped = new HashMap<>();
            // Failed results have null lists, and in that case an empty map is returned.
            if (vodItems == null) return grouped;
            for (VodItem vod : vodItems) {
                // parseContent and parseFromReader always set a category, so this fallback only
                // matters for items with a null category. HashMap does not keep category order.
                String category = vod.category != null ? vod.category : DEFAULT_VOD_CATEGORY;
                if (!grouped.containsKey(category)) {
                    grouped.put(category, new ArrayList<>());
                }
                grouped.get(category).add(vod);
            }
            return grouped;
        }
    }

    /**
     * Channel class to hold parsed channel data
     */
    public static class Channel {
        public String name;
        public String url;
        public String category;
        public String logo;
        public String tvgId;
    }

    /**
     * VOD item data extracted from M3U EXTINF metadata
     */
    public static class VodItem {
        public String title;
        public String category;
        public String logo;
        public String tvgId;
        public String url;
        public int duration;

        @Override
        public String toString() {
            return "VodItem{title='" + title + "', category='" + category + "'}";
        }
    }

    private static class ParsedEntry {
        String title;
        String category;
        String logo;
        String tvgId;
        String tvgName;
        int duration;
    }

    /**
     * Download and parse M3U playlist from URL
     * 
     * @param playlistUrl URL to the M3U playlist file
     * @return ParseResult containing success status, message, and channels list
     */
    public static ParseResult parseFromUrl(String playlistUrl) {
        try {
            Log.d(TAG, "Parsing M3U from URL: " + playlistUrl);
            
            // Download M3U content
            String m3uContent = downloadPlaylist(playlistUrl);
            // downloadPlaylist already returns null for empty or whitespace-only bodies, so any
            // failure to download ends up here.
            if (m3uContent == null || m3uContent.isEmpty()) {
                return new ParseResult(false, "Failed to download playlist", null, null);
            }

            ParseResult parsed = parseContent(m3uContent);
            // Rebuilds the result so the raw text is attached. Failed results (download error or
            // exception) carry no raw content.
            return new ParseResult(parsed.success, parsed.message, parsed.channels, parsed.vodItems, m3uContent);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U from URL: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    /**
     * Parse M3U content passed as string
     * 
     * @param content Raw M3U playlist content
     * @return ParseResult containing success status, message, and channels list
     */
    public static ParseResult parseContent(String content) {
        try {
            // A null content throws here, and the catch below turns that into a failed result.
            Log.d(TAG, "parseContent() called with content length: " + content.length());
            List<Channel> channels = new ArrayList<>();
            List<VodItem> vodItems = new ArrayList<>();

            // Accepts both LF and CRLF line endings. The whole content must already be in memory.
            String[] lines = content.split("\\r?\\n");
            ParsedEntry currentEntry = null;
            int processedCount = 0;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();

                if (line.isEmpty()) {
                    continue;
                }

                // Handle #EXTINF lines (metadata)
                if (line.startsWith("#")) {
                    // Other directives (for example #EXTM3U) are skipped without clearing a
                    // pending entry, so tags between #EXTINF and its URL do not lose it. A second
                    // #EXTINF before any URL replaces the first.
                    if (line.startsWith("#EXTINF:")) {
                        currentEntry = parseExtinf(line);
                    }
                    continue;
                }

                // Handle URL lines
                if (currentEntry != null) {
                    // Check if this is likely VOD content
                    if (isVodContent(currentEntry, line)) {
                        VodItem vodItem = new VodItem();
                        vodItem.title = currentEntry.title != null ? currentEntry.title : "";
                        vodItem.category = currentEntry.category != null ? currentEntry.category : DEFAULT_VOD_CATEGORY;
                        vodItem.logo = currentEntry.logo;
                        vodItem.tvgId = currentEntry.tvgId;
                        vodItem.duration = currentEntry.duration;
                        vodItem.url = line;
                        
                        vodItems.add(vodItem);
                        
                        if (vodItems.size() % 50 == 0) {
                            Log.v(TAG, "Parsed " + vodItems.size() + " VOD items so far...");
                        }
                    } else {
                        // This is a live TV channel
                        Channel channel = new Channel();
                        
                        // Use tvg-name if available, fallback to EXTINF title
                        String displayName = (currentEntry.tvgName != null && !currentEntry.tvgName.isEmpty()) 
                                ? currentEntry.tvgName : 
                                (currentEntry.title != null ? currentEntry.title : "");
                        
                        channel.name = displayName;
                        channel.url = line;
                        // Live channels without a group default to "Live TV". VOD items default to
                        // DEFAULT_VOD_CATEGORY instead.
                        channel.category = currentEntry.category != null ? currentEntry.category : "Live TV";
                        channel.logo = currentEntry.logo;
                        channel.tvgId = currentEntry.tvgId;
                        
                        channels.add(channel);
                        
                        if (channels.size() % 50 == 0) {
                            Log.v(TAG, "Parsed " + channels.size() + " channels so far...");
                        }
                    }
                    
                    // Clearing the entry pairs each #EXTINF with exactly one URL, so a second URL
                    // in a row is dropped.
                    currentEntry = null;
                    
                    // Yield every 100 iterations to avoid blocking
                    processedCount++;
                    if (processedCount % 100 == 0) {
                        // The sleep is also where a thread interrupt is noticed. The loop then
                        // breaks and the result still reports success, but holds only the entries
                        // parsed so far.
                        try {
                            Thread.sleep(1);  // Brief pause; an interrupt stops parsing
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Log.w(TAG, "Parse interrupted, returning partial results");
                            break;
                        }
                    }
                }
            }

            Log.d(TAG, "Parsed " + channels.size() + " channels and " + vodItems.size() + " VOD items from M3U");
            return new ParseResult(true, "Success", channels, vodItems);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U content: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    /**
     * Stream-parse M3U from a BufferedReader — processes line-by-line without
     * loading the entire file into memory.
     *
     * @param reader BufferedReader wrapping the playlist input
     * @return ParseResult with channels and vodItems (rawM3UContent is null)
     */
    public static ParseResult parseFromReader(BufferedReader reader) {
        try {
            Log.d(TAG, "parseFromReader() - streaming parse started");
            List<Channel> channels = new ArrayList<>();
            List<VodItem> vodItems = new ArrayList<>();

            String line;
            ParsedEntry currentEntry = null;
            int processedCount = 0;

            // Same pairing rules as parseContent, but this method reads line by line. It never
            // closes the reader, so closing it is up to the caller.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // Handle #EXTINF lines (metadata)
                if (line.startsWith("#")) {
                    if (line.startsWith("#EXTINF:")) {
                        currentEntry = parseExtinf(line);
                    }
                    continue;
                }

                // Handle URL lines — immediately categorize and discard raw data
                if (currentEntry != null) {
                    if (isVodContent(currentEntry, line)) {
                        VodItem vodItem = new VodItem();
                        vodItem.title = currentEntry.title != null ? currentEntry.title : "";
                        vodItem.category = currentEntry.category != null ? currentEntry.category : DEFAULT_VOD_CATEGORY;
                        vodItem.logo = currentEntry.logo;
                        vodItem.tvgId = currentEntry.tvgId;
                        vodItem.duration = currentEntry.duration;
                        vodItem.url = line;
                        vodItems.add(vodItem);

                        // Progress is logged every 500 items here, compared with every 50 in
                        // parseContent.
                        if (vodItems.size() % 500 == 0) {
                            Log.d(TAG, "Streaming parse: " + vodItems.size() + " VOD items");
                        }
                    } else {
                        Channel channel = new Channel();
                        String displayName = (currentEntry.tvgName != null && !currentEntry.tvgName.isEmpty())
                                ? currentEntry.tvgName :
                                (currentEntry.title != null ? currentEntry.title : "");
                        channel.name = displayName;
                        channel.url = line;
                        channel.category = currentEntry.category != null ? currentEntry.category : "Live TV";
                        channel.logo = currentEntry.logo;
                        channel.tvgId = currentEntry.tvgId;
                        channels.add(channel);

                        if (channels.size() % 500 == 0) {
                            Log.d(TAG, "Streaming parse: " + channels.size() + " channels");
                        }
                    }

                    currentEntry = null;
                    processedCount++;

                    // Yield periodically to avoid blocking
                    if (processedCount % 100 == 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt stops the loop with partial lists and a success flag,
                            // the same as in parseContent.
                            Thread.currentThread().interrupt();
                            Log.w(TAG, "Streaming parse interrupted at " + processedCount + " items");
                            break;
                        }
                    }
                }
            }

            Log.d(TAG, "Streaming parse complete: " + channels.size() + " channels, " + vodItems.size() + " VOD items");
            return new ParseResult(true, "Success", channels, vodItems);

        } catch (Exception e) {
            Log.e(TAG, "Error in streaming parse: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    private static ParsedEntry parseExtinf(String line) {
        try {
            ParsedEntry entry = new ParsedEntry();

            // Parse duration and title: #EXTINF:duration,Title
            Matcher extinfMatcher = EXTINF_PATTERN.matcher(line);
            // Without a comma the pattern fails and title stays null and duration stays 0, but
            // attributes are still read below.
            if (extinfMatcher.find()) {
                try {
                    // A value too large for an int, such as "99999999999", throws
                    // NumberFormatException, and the duration becomes 0.
                    entry.duration = Integer.parseInt(extinfMatcher.group(1));
                } catch (NumberFormatException e) {
                    entry.duration = 0;
                }
                entry.title = extinfMatcher.group(2).trim();
            }

            // Parse embedded attributes (tvg-id, logo, group-title, etc.)
            Matcher attrMatcher = ATTRIBUTE_PATTERN.matcher(line);
            while (attrMatcher.find()) {
                String key = attrMatcher.group(1).toLowerCase(Locale.ROOT);
                String value = attrMatcher.group(2);

                // When a key repeats, or both "logo" and "tvg-logo" are present, the attribute
                // appearing last on the line wins.
                switch (key) {
                    case "tvg-logo":
                    case "logo":
                        entry.logo = value;
                        break;
                    case "tvg-id":
                    case "id":
                        entry.tvgId = value;
                        break;
                    case "tvg-name":
                        entry.tvgName = value;
                        break;
                    case "group-title":
                    case "group":
                    case "category":
                        entry.category = value;
                        break;
                    default:
                        break;
                }
            }

            return entry;

        } catch (Exception e) {
            Log.e(TAG, "Error parsing EXTINF: " + e.getMessage());
            return null;
        }
    }

    /**
     * Determine if entry represents VOD content
     * Entries with a positive duration and no HLS URL also count as VOD
     */
    private static boolean isVodContent(ParsedEntry entry, String url) {
        if (entry == null || url == null || url.trim().isEmpty()) {
            return false;
        }
        String urlLower = url.toLowerCase(Locale.ROOT);
        String titleLower = entry.title != null ? entry.title.toLowerCase(Locale.ROOT) : "";
        String categoryLower = entry.category != null ? entry.category.toLowerCase(Locale.ROOT) : "";

        // 1. Strongest indicators: VOD file extensions, VOD URL paths or VOD categories
        boolean strongVodHint = hasVodExtension(urlLower) ||
                urlLower.contains("type=movie") ||
                urlLower.contains("type=vod") ||
                urlLower.contains("/movie") || 
                urlLower.contains("/vod") || 
                urlLower.contains("/series") ||
                categoryLower.contains("movie") ||
                categoryLower.contains("movies") ||
                categoryLower.contains("film") ||
                categoryLower.contains("films") ||
                categoryLower.contains("vod");

        if (strongVodHint) return true;

        // 2. A positive duration on a non-HLS URL is treated as VOD
        if (entry.duration > 0) {
            if (!urlLower.contains(".m3u8")) {
                return true;
            }
        }

        // 3. Pure Live detection heuristics
        boolean explicitlyLive = urlLower.contains("/live") ||
                titleLower.contains("live") ||
                titleLower.contains("24/7") ||
                urlLower.contains("rtmp://");

        if (explicitlyLive) return false;
        
        // HLS streams (.m3u8) and .ts URLs are treated as live channels
        if (urlLower.contains(".m3u8") || urlLower.endsWith(".ts")) {
            return false;
        }

        // Default to Live TV for remaining cases
        return false;
    }

    private static boolean hasVodExtension(String urlLower) {
        for (String ext : VOD_EXTENSIONS) {
            // Uses endsWith, so a URL with a query string such as "movie.mp4?token=x" does not
            // match here. ".ts" is not in the list: a URL ending in ".ts" is a live stream (below).
            if (urlLower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Download M3U playlist content from URL
     * @param urlString URL to the M3U playlist
     * @return Playlist content as string, or null on error
     */
    private static String downloadPlaylist(String urlString) {
        try {
            Log.d(TAG, "Downloading playlist from: " + urlString);
            
            // URL validation
            if (urlString == null || urlString.trim().isEmpty()) {
                Log.w(TAG, "Invalid playlist URL - empty or null");
                return null;
            }
            
            // OkHttpClient with 10s connect / 15s read timeout
            OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(15))
                .build();
            
            Request request = new Request.Builder().url(urlString).get().header("Accept", "*/*").build();
            // try-with-resources closes the response, and with it the connection, on every path.
            try (Response resp = client.newCall(request).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    // string() reads the whole body into memory in one go.
                    String content = resp.body().string();
                    // A body containing only whitespace is treated the same as a failed download.
                    if (content != null && !content.trim().isEmpty()) {
                        Log.d(TAG, "Downloaded valid playlist: " + content.length() + " chars");
                        return content;
                    }
                    Log.w(TAG, "Empty playlist content received");
                    return null;
                } else {
                    Log.w(TAG, "HTTP error downloading playlist: " + (resp != null ? resp.code() : -1));
                    return null;
                }
            }
            
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Playlist download timeout (GalaTV style): " + e.getMessage());
            return null;
        } catch (UnknownHostException e) {
            Log.e(TAG, "Playlist host not found (GalaTV style): " + e.getMessage());
            return null;
        } catch (ConnectException e) {
            Log.e(TAG, "Playlist connection failed (GalaTV style): " + e.getMessage());
            return null;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid playlist URL format (GalaTV style): " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error downloading playlist (GalaTV style): " + e.getMessage());
            return null;
        }
    }

    /**
     * Read InputStream to String
     * @param inputStream Stream to read
     * @return String content
     */
    private static String readInputStream(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(inputStream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets "\n", so CRLF input comes out as LF and the
                // result always ends with a newline unless it is empty.
                result.append(line).append("\n");
            }
        }
        return result.toString();
    }
}
