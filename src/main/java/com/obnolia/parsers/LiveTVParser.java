package com.obnolia.parsers;

import android.content.Context;
import android.util.Log;

import com.obnolia.network.NetworkModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LiveTVParser {
    private static final String TAG = "LiveTVParser";

    // M3U format patterns with case-insensitive flags
    private static final Pattern EXTINF_PATTERN = Pattern.compile("#EXTINF:(-?\\d+)[^,]*,(.*)$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);

    public static class Channel {
        public String streamId;
        public String name;
        public String streamUrl;
        public String category;
        public String groupTitle;
        public String tvgId;
        public String tvgLogo;
        public String streamIcon;
        public String language;
        public boolean isAdult = false;
    }

    public static class VodItem {
    }

    /**
     * On failure both lists are null, and parseContent always leaves vodItems null, so callers
     * must check for null before iterating.
     */
    public static class ParseResult {
        public final boolean success;
        public final String message;
        public final List<Channel> channels;
        public final List<VodItem> vodItems;

        public ParseResult(boolean success, String message, List<Channel> channels, List<VodItem> vodItems) {
            this.success = success;
            this.message = message;
            this.channels = channels;
            this.vodItems = vodItems;
        }
    }

    /**
     * This method never throws. Download and parse errors both come back as a ParseResult with
     * success false, and an empty body counts as a failed download.
     */
    public static ParseResult parseFromUrl(Context context, String playlistUrl) {
        try {
            Log.d(TAG, "Parsing Live TV M3U from URL: " + playlistUrl);
            String content = downloadPlaylist(context, playlistUrl);
            if (content != null && !content.isEmpty()) {
                return parseContent(content);
            }
            return new ParseResult(false, "Failed to download playlist", null, null);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Live TV M3U from URL: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    public static ParseResult parseFromUrl(String playlistUrl) {
        try {
            Log.d(TAG, "Parsing Live TV M3U from URL (noctx): " + playlistUrl);
            String content = downloadPlaylist(null, playlistUrl);
            if (content != null && !content.isEmpty()) {
                return parseContent(content);
            }
            return new ParseResult(false, "Failed to download playlist", null, null);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Live TV M3U from URL: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    public static ParseResult parseContent(String m3uData) {
        try {
            Log.d(TAG, "parseContent() called with data length: " + (m3uData != null ? m3uData.length() : 0));
            List<Channel> channels = new ArrayList<>();
            int maxChannels = 20000;
            int processedChannels = 0;

            // Check if data is too large
            if (m3uData.length() > 50_000_000) {
                Log.w(TAG, "M3U data very large, soft-limiting to 20k entries");
                m3uData = limitM3uEntries(m3uData, maxChannels);
            }

            // Content that comes from parseFromUrl has no carriage returns because readLine strips
            // them. Other callers may pass CRLF text, and the trims below remove the trailing \r.
            String[] lines = m3uData.split("\\n");
            Log.d(TAG, "Split M3U into " + lines.length + " lines");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();

                if (line.startsWith("#EXTINF:")) {
                    // Only accepted live channels count toward the cap, so skipped VOD or series
                    // entries never use up any of the 20000 slots.
                    if (processedChannels >= maxChannels) {
                        Log.w(TAG, "Reached maximum channel limit, stopping parse");
                        break;
                    }

                    // Skip to URL line
                    int j = resolveStreamUrlIndex(lines, i);
                    if (j != -1) {
                        String streamUrl = lines[j].trim();

                        // Validate URL
                        if (!streamUrl.isEmpty() && streamUrl.contains("://") && !isVodOrSeriesStream(line, streamUrl)) {
                            processedChannels++;

                            String categoryName = extractCategoryName(line);
                            String tvgId = extractAttribute(line, "tvg-id");
                            String channelName = extractChannelName(line);
                            String tvgName = extractAttribute(line, "tvg-name");

                            // Prefer tvg-name if available for display
                            if (!tvgName.isEmpty()) {
                                channelName = tvgName;
                            }

                            Log.d(TAG, "Processing channel: " + channelName + ", category: " + categoryName);
                            Channel channel = new Channel();
                            // Use tvg-id as stable stream id when available
                            channel.streamId = (tvgId != null && !tvgId.isEmpty()) ? tvgId
                                    : deriveStreamId(line, streamUrl, processedChannels);
                            channel.name = channelName;
                            channel.streamUrl = streamUrl;
                            channel.category = categoryName;
                            channel.groupTitle = (categoryName != null && !categoryName.isEmpty()) ? categoryName
                                    : extractAttribute(line, "group-title");
                            channel.tvgId = tvgId;
                            channel.tvgLogo = extractAttribute(line, "tvg-logo");
                            channel.streamIcon = (channel.tvgLogo != null && !channel.tvgLogo.isEmpty()) ? channel.tvgLogo
                                    : extractAttribute(line, "logo");
                            channel.language = extractAttribute(line, "tvg-language");
                            channel.isAdult = isAdultChannel(channel);

                            channels.add(channel);
                            Log.v(TAG, "Added Live TV channel: " + channel.name + " (" + channel.category + ")");
                            // Moving i onto the URL line keeps it from being scanned again. This
                            // happens only for accepted channels; a skipped entry's URL line is
                            // later passed over because it does not start with #EXTINF:.
                            i = j; // Advance main loop
                        }
                    }
                }
            }

            Log.d(TAG, "Parsed " + processedChannels + " live TV channels");
            Log.d(TAG, "Final channels list size: " + channels.size());
            return new ParseResult(true, "Success", channels, null);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing Live TV content: " + e.getMessage());
            return new ParseResult(false, e.getMessage(), null, null);
        }
    }

    // Resolve the next non-empty, non-comment line as the stream URL. Return -1 if
    // not found or next EXTINF encountered first.
    private static int resolveStreamUrlIndex(String[] lines, int extInfIndex) {
        // Blank lines and directives such as #EXTGRP or #EXTVLCOPT between #EXTINF and the URL are
        // skipped. Reaching the next #EXTINF first means this entry has no URL.
        for (int j = extInfIndex + 1; j < lines.length; j++) {
            String candidate = lines[j].trim();
            if (candidate.isEmpty())
                continue;
            if (candidate.startsWith("#EXTINF:"))
                return -1; // next channel started
            if (candidate.startsWith("#"))
                continue; // other directive, skip
            return j;
        }
        return -1;
    }

    // Extract a clean name from the EXTINF line: take the part after the first
    // comma outside quotes, strip attributes and stray tokens
    private static String extractChannelName(String extinf) {
        // "#EXTINF:-1,News, Live" yields "News, Live". A line with no such comma yields
        // "Unknown Channel".
        return cleanChannelTitle(ParallelM3UParser.extractChannelName(extinf));
    }

    private static String cleanChannelTitle(String s) {
        if (s == null)
            return "";
        String cleaned = s;
        // Remove any leftover key=VALUE tokens (including logo=, id=, etc.)
        cleaned = cleaned.replaceAll("(?i)\\s+[a-z0-9_-]+=(\"[^\"]*\"|'[^']*'|[^\\s,]+)", "");
        // Remove stray unquoted tokens like tvg-logo, group-title, logo=
        cleaned = cleaned.replaceAll("(?i)tvg-(logo|id|name)|group-title|logo=", "");
        // Trim quotes, spaces and commas at edges
        cleaned = cleaned.replaceAll("^[\"' ,]+|[\"' ,]+$", "").replaceAll("\\s{2,}", " ").trim();
        if (cleaned.isEmpty())
            return "Unknown Channel";
        return cleaned;
    }

    private static String extractCategoryName(String extinf) {
        // Try to extract category from group-title attribute
        if (extinf.contains("group-title=\"")) {
            // 13 is the length of group-title=" (and of group-title='), so start points at the
            // first character of the value.
            int start = extinf.indexOf("group-title=\"") + 13;
            int end = extinf.indexOf("\"", start);
            if (end > start) {
                String categoryName = extinf.substring(start, end);

                // Clean up category name - remove emojis, special characters but keep original
                // text
                categoryName = categoryName.trim()
                        .replaceAll("[\\p{So}\\p{Cn}]", "") // Remove emojis only
                        .trim()
                        .replaceAll("\\s+", " "); // Clean up multiple spaces

                // Keep the original category name even if it contains some special characters
                if (!categoryName.isEmpty()) {
                    return categoryName;
                }
            }
        }

        // Try single quotes as well
        if (extinf.contains("group-title='")) {
            int start = extinf.indexOf("group-title='") + 13;
            int end = extinf.indexOf("'", start);
            if (end > start) {
                String categoryName = extinf.substring(start, end);

                // Clean up category name - remove emojis, special characters but keep original
                // text
                categoryName = categoryName.trim()
                        .replaceAll("[\\p{So}\\p{Cn}]", "") // Remove emojis only
                        .trim()
                        .replaceAll("\\s+", " "); // Clean up multiple spaces

                // Keep the original category name even if it contains some special characters
                if (!categoryName.isEmpty()) {
                    return categoryName;
                }
            }
        }

        // This means a channel never ends up with an empty category.
        return "Genel"; // Default category if not found
    }

    private static String extractAttribute(String extinf, String attribute) {
        if (extinf == null || extinf.isEmpty() || attribute == null || attribute.isEmpty()) {
            return "";
        }

        // Convert both strings for case-insensitive comparison but preserve original
        // case in result
        String extinfLower = lowerSameLength(extinf);
        String attributeLower = lowerSameLength(attribute);

        // First try standard format with quotes
        String result = findAttributeValue(extinfLower, extinf, attributeLower + "=\"");
        if (!result.isEmpty()) {
            return result;
        }

        // Try with single quotes
        result = findAttributeValue(extinfLower, extinf, attributeLower + "='");
        if (!result.isEmpty()) {
            return result;
        }

        // Try without quotes as last resort
        if (extinfLower.contains(attributeLower + "=")) {
            String pattern = attributeLower + "=";
            int start = extinfLower.indexOf(pattern) + pattern.length();
            if (start > 0 && start < extinf.length()) {
                char first = extinf.charAt(start);
                if (first == '"' || first == '\'') {
                    return "";
                }
                int end = extinf.indexOf(" ", start);
                if (end == -1) {
                    end = extinf.length();
                }
                // An unquoted value runs from the equals sign to the next space or the end of the
                // line, with every comma removed.
                return extinf.substring(start, end).replaceAll(",", "").trim();
            }
        }

        return "";
    }

    /** Lowercases char by char, so the result has the same length and positions as s. */
    public static String lowerSameLength(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            chars[k] = Character.toLowerCase(chars[k]);
        }
        return new String(chars);
    }

    private static String findAttributeValue(String extinfLower, String originalExtinf, String pattern) {
        int index = extinfLower.indexOf(pattern);
        if (index >= 0) {
            int start = index + pattern.length();
            // The value ends at the next quote of the same kind, and escaped quotes are not
            // recognised.
            int end = originalExtinf.indexOf(pattern.endsWith("\"") ? '"' : '\'', start);
            if (end > start) {
                return originalExtinf.substring(start, end).trim();
            }
        }
        return "";
    }

    private static String deriveStreamId(String extinf, String streamUrl, int fallbackIndex) {
        // First check for channel-id attribute
        String streamId = extractAttribute(extinf, "channel-id");
        if (!streamId.isEmpty()) {
            return streamId;
        }

        // Then check for tvg-id
        streamId = extractAttribute(extinf, "tvg-id");
        if (!streamId.isEmpty()) {
            return streamId;
        }

        // Finally check for id attribute
        streamId = extractAttribute(extinf, "id");
        if (!streamId.isEmpty()) {
            return streamId;
        }

        // Try to extract a unique ID from the URL
        if (!streamUrl.isEmpty()) {
            try {
                // Get the last part of the URL path
                String path = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
                // Drop everything from the first dot on
                if (path.contains(".")) {
                    path = path.substring(0, path.indexOf('.'));
                }
                if (!path.isEmpty()) {
                    return path;
                }
            } catch (Exception e) {
                // Ignore and fall back to index-based ID
            }
        }

        // As an absolute last resort, use the channel index
        return String.valueOf(fallbackIndex + 1);
    }

    /**
     * The check looks only at the display name and uses substring matches, so for example "xxx"
     * inside a longer word also flags the channel.
     */
    private static boolean isAdultChannel(Channel channel) {
        if (channel == null || channel.name == null || channel.name.isEmpty()) {
            return false;
        }

        String nameLower = channel.name.toLowerCase(Locale.getDefault());
        return nameLower.contains("adult") ||
                nameLower.contains("xxx") ||
                nameLower.contains("erotik");
    }

    private static boolean isVodOrSeriesStream(String extinf, String url) {
        // Check for VOD/Series indicators in URL
        String lowerUrl = url.toLowerCase(Locale.getDefault());
        // These are substring tests, so paths such as /movies/ or /vod2/ also count as VOD.
        if (lowerUrl.contains("/movie") || lowerUrl.contains("/series") || lowerUrl.contains("/vod")) {
            return true;
        }

        // Check for VOD/Series indicators in EXTINF
        String lowerExtinf = extinf.toLowerCase(Locale.getDefault());
        return lowerExtinf.contains("type=movie") ||
                lowerExtinf.contains("type=vod") ||
                lowerExtinf.contains("type=series");
    }

    // Downloads playlist using OkHttp; uses the shared client from NetworkModule
    // when a context is given.
    private static String downloadPlaylist(Context context, String urlString) {
        try {
            OkHttpClient client;
            // Without a context, each call builds a fresh OkHttpClient with default timeouts
            // instead of the shared one.
            if (context != null) {
                client = NetworkModule.getClient(context);
            } else {
                client = new OkHttpClient();
            }

            Request request = new Request.Builder()
                    .url(urlString)
                    .get()
                    .header("User-Agent", "ObnoLia/1.0")
                    .build();

            try (Response resp = client.newCall(request).execute()) {
                // A non-2xx status or a missing body returns null, and callers report that as
                // "Failed to download playlist".
                if (resp.isSuccessful() && resp.body() != null) {
                    InputStream in = resp.body().byteStream();
                    return readInputStream(in);
                } else {
                    Log.w(TAG, "HTTP error: " + (resp != null ? resp.code() : -1));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error downloading playlist: " + e.getMessage());
        }
        return null;
    }

    private static String readInputStream(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        // With no charset argument, the reader uses the platform default, which is UTF-8 on
        // Android.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    // Helper method to limit the number of EXTINF entries in an M3U playlist
    private static String limitM3uEntries(String m3uContent, int maxEntries) {
        if (m3uContent == null || maxEntries <= 0) {
            return m3uContent;
        }

        String[] lines = m3uContent.split("\\n");
        int entryCount = 0;

        // Use StringBuilder for better performance with large content
        StringBuilder limitedM3u = new StringBuilder();

        for (String line : lines) {
            // The count check runs before an #EXTINF line is appended, so the output keeps
            // maxEntries entries with their URL lines and stops at the next #EXTINF line.
            if (line.startsWith("#EXTINF:")) {
                if (entryCount >= maxEntries) {
                    Log.d(TAG, "Limited M3U to " + maxEntries + " entries to prevent OOM");
                    break;
                }

                entryCount++;
            }

            limitedM3u.append(line).append('\n');
        }

        return limitedM3u.toString();
    }
}
