/*
 * Turns M3U playlist text into movie categories, and M3U URLs into batches of channels, each on
 * its own background thread. The text path splits the content into lines and pairs each #EXTINF
 * line with the next URL line. It keeps the entries judged VOD and groups them by group-title into
 * categories kept in first-seen order. It hands snapshots to a Listener whenever the Config
 * thresholds are crossed, and once more at the end. The URL path downloads the playlist over
 * HttpURLConnection, pairs lines the same way into Channel objects without a VOD filter, and
 * reports them through StreamingCallback in chunks until its ParseController is cancelled.
 * Callbacks on both paths run on the worker thread, not on the caller's thread.
 */
package com.obnolia.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.obnolia.BuildConfig;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StreamingM3UParser {
    private static final String TAG = "StreamingM3UParser";
    private static final String[] VOD_EXTENSIONS = {".mp4", ".mkv", ".avi", ".mov", ".m4v", ".flv", ".mpg", ".mpeg", ".wmv"};

    /**
     * Called from the parsing thread, not the caller's thread, so UI work must be posted
     * elsewhere. Each parse ends with exactly one call where isFinal is true.
     */
    public interface Listener {
        void onBatch(List<MovieCategory> snapshot, boolean isFinal, BatchStats stats);
    }

    /**
     * With the defaults, the first snapshot goes out once 100 VOD movies or 10 categories exist.
     * After that, one goes out every 300 more movies: for example at 100, then 400, then 700.
     */
    public static class Config {
        public int firstBatchItems = 100;      // ilk boya için minimum item sayısı
        public int firstBatchCategories = 10;  // veya minimum kategori sayısı
        public int subsequentBatchItems = 300; // sonraki boylar için eşik
        public boolean telemetry = true;       // debug log
    }

    public static class BatchStats {
        public int totalLines;
        public int processedEntries;
        public int categoryCount;
        public int vodCount;
        public long elapsedMs;
        public boolean firstPaint;
    }

    /**
     * Returns at once and offers no way to cancel. A null content parses as an empty string and
     * still yields one final, empty snapshot. A null config falls back to the defaults.
     */
    public static void parseAsync(String content, Config config, Listener listener) {
        final String safe = content == null ? "" : content;
        final Config cfg = config == null ? new Config() : config;
        new Thread(() -> parseInternal(safe, cfg, listener)).start();
    }

    private static void parseInternal(String content, Config config, Listener listener) {
        final long start = System.currentTimeMillis();
        // A CRLF playlist leaves a trailing '\r' on each piece, which the trim below removes.
        final String[] lines = content.split("\n");
        // byName holds the category objects, while order records category names in first-seen
        // order. The emitted snapshot follows order, so categories appear in the sequence the
        // playlist first mentions them.
        final Map<String, MovieCategory> byName = new LinkedHashMap<>();
        final List<String> order = new ArrayList<>();

        int lineTotal = lines.length;
        int processed = 0;
        int vodCount = 0;
        String pendingInf = null;
        boolean firstPaintDone = false;
        // Holds vodCount at the previous emit, so later batches are measured as growth since that
        // emit rather than as a total.
        int lastBatchVodCount = 0;

        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("#EXTINF:")) {
                pendingInf = line;
                continue;
            }
            // Other directives such as #EXTGRP are skipped without clearing pendingInf, so an
            // #EXTINF separated from its URL by such lines still pairs with that URL.
            if (line.startsWith("#")) continue;

            // A URL line with no pending #EXTINF is ignored and not counted in processed.
            if (pendingInf != null) {
                // processed counts every paired entry, including ones rejected as non-VOD or
                // dropped for an empty title.
                processed++;
                String url = line;
                if (isVodEntry(url, pendingInf)) {
                    Movie movie = createMovieFrom(pendingInf, url);
                    if (movie != null) {
                        vodCount++;
                        // Uses the same "Movies" fallback as addMovieToCategory, so names in order
                        // and keys in byName always match.
                        String cat = (movie.categoryName != null && !movie.categoryName.trim().isEmpty()) ? movie.categoryName : "Movies";
                        if (!order.contains(cat)) order.add(cat);
                        addMovieToCategory(movie, byName);
                    }
                }
                // Cleared so that a second URL line can never reuse the same #EXTINF.
                pendingInf = null;

                // Flush condition: ilk çıktı veya eşik aşımı
                boolean shouldEmit = false;
                // This test runs after every paired entry, including non-VOD ones. It only fires
                // when one of the counts has actually reached its threshold.
                if (!firstPaintDone && (vodCount >= config.firstBatchItems || order.size() >= config.firstBatchCategories)) {
                    shouldEmit = true;
                } else if (firstPaintDone && (vodCount - lastBatchVodCount) >= config.subsequentBatchItems) {
                    shouldEmit = true;
                }

                if (shouldEmit) {
                    // The first emit is flagged as the first paint. If no threshold was ever
                    // reached, the final emit below carries that flag instead.
                    emitSnapshot(byName, order, start, lineTotal, processed, vodCount, !firstPaintDone, false, listener);
                    lastBatchVodCount = vodCount;
                    if (!firstPaintDone) firstPaintDone = true;
                }
            }
        }

        // Final
        emitSnapshot(byName, order, start, lineTotal, processed, vodCount, !firstPaintDone, true, listener);
    }

    /**
     * Builds a new list, but it holds the same MovieCategory objects that later lines keep adding
     * movies to. Stats are computed at the moment of the call.
     */
    private static void emitSnapshot(Map<String, MovieCategory> byName,
                                     List<String> order,
                                     long start,
                                     int lineTotal,
                                     int processed,
                                     int vodCount,
                                     boolean firstPaint,
                                     boolean isFinal,
                                     Listener listener) {
        List<MovieCategory> snapshot = new ArrayList<>();
        for (String name : order) {
            MovieCategory cat = byName.get(name);
            if (cat != null) {
                // Recounts from the movie list so that movieCount matches the list exactly as it
                // is handed out.
                cat.movieCount = cat.movies != null ? cat.movies.size() : 0;
                snapshot.add(cat);
            }
        }

        BatchStats stats = new BatchStats();
        stats.totalLines = lineTotal;
        stats.processedEntries = processed;
        stats.vodCount = vodCount;
        stats.categoryCount = snapshot.size();
        stats.elapsedMs = System.currentTimeMillis() - start;
        stats.firstPaint = firstPaint;

        if (listener != null) listener.onBatch(snapshot, isFinal, stats);

        // Logs only in debug builds. The helper consulted here returns true unconditionally, so
        // the Config flag plays no part in the decision.
        if (BuildConfig.DEBUG && configTelemetryEnabled()) {
            if (firstPaint) {
                Log.d(TAG, "First paint: cats=" + stats.categoryCount + ", vod=" + stats.vodCount + ", t=" + stats.elapsedMs + "ms");
            } else if (isFinal) {
                Log.d(TAG, "Final batch: cats=" + stats.categoryCount + ", vod=" + stats.vodCount + ", t=" + stats.elapsedMs + "ms");
            } else {
                Log.d(TAG, "Batch: vod=" + stats.vodCount + " at " + stats.elapsedMs + "ms");
            }
        }
    }

    private static boolean configTelemetryEnabled() { return true; }

    /**
     * The title is checked only after every other field is built. An #EXTINF line with no comma
     * gives an empty title, so the entry returns null and is not counted as VOD.
     */
    private static Movie createMovieFrom(String infoLine, String url) {
        if (url == null || url.isEmpty()) return null;
        Movie m = new Movie();
        m.id = buildStableId(url);
        m.title = extractTitle(infoLine);
        m.streamUrl = url;
        m.categoryName = extractGroupTitle(infoLine);
        String logo = extractLogo(infoLine);
        m.posterUrl = optimizePosterUrl(logo, url);
        m.groupTitle = m.categoryName;
        if (m.title == null || m.title.isEmpty()) return null;
        return m;
    }

    /**
     * The same URL always maps to the same id: "m_" followed by 40 lowercase hex digits of its
     * SHA-1. Duplicate URLs in one playlist therefore share an id.
     */
    private static String buildStableId(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format(Locale.ROOT, "%02x", b));
            return "m_" + sb.toString();
        } catch (Exception e) {
            // Fallback
            return "m_" + Integer.toHexString(url.hashCode());
        }
    }

    /**
     * Takes the text after the last comma, trimmed. For '#EXTINF:-1 group-title="A",My Film' the
     * result is "My Film".
     */
    private static String extractTitle(String info) {
        if (info == null) return "";
        String[] parts = info.split(",");
        return parts.length > 1 ? parts[parts.length - 1].trim() : "";
    }

    private static String extractGroupTitle(String info) {
        if (info == null) return "Movies";
        String key = "group-title=\"";
        int start = info.indexOf(key);
        if (start >= 0) {
            int end = info.indexOf("\"", start + key.length());
            // An empty value such as group-title="" puts end right at the value start, so the
            // method falls through to "Movies".
            if (end > start + key.length()) return info.substring(start + key.length(), end);
        }
        return "Movies";
    }

    private static String extractLogo(String info) {
        if (info == null) return "";
        String key = "tvg-logo=\"";
        int start = info.indexOf(key);
        if (start >= 0) {
            int end = info.indexOf("\"", start + key.length());
            if (end > start + key.length()) return info.substring(start + key.length(), end);
        }
        return "";
    }

    private static String optimizePosterUrl(String logo, String streamUrl) {
        if (logo != null && !logo.isEmpty()) return logo;
        if (streamUrl == null) return "";
        String low = streamUrl.toLowerCase(Locale.ROOT);
        if (low.contains(".ts") || low.contains(".m3u8")) {
            String sep = streamUrl.contains("?") ? "&" : "?";
            return streamUrl + sep + "time=10&format=jpg&width=200&height=300";
        }
        return streamUrl;
    }

    private static void addMovieToCategory(Movie movie, Map<String, MovieCategory> byName) {
        String catName = (movie.categoryName != null && !movie.categoryName.trim().isEmpty()) ? movie.categoryName : "Movies";
        MovieCategory cat = byName.get(catName);
        if (cat == null) {
            // The id comes from the map size before insertion, so the first category is cat_0, the
            // second cat_1, and so on in first-seen order.
            cat = new MovieCategory("cat_" + byName.size(), catName, "movie");
            byName.put(catName, cat);
        }
        cat.movies.add(movie);
        movie.categoryId = cat.categoryId;
        cat.movieCount = cat.movies.size();
    }

    /**
     * The checks run in a fixed order and the first match decides. The path, cut at '?', is
     * checked first for /live/, then /movie/ or /vod/. Next come type= markers on the #EXTINF
     * line, then the group-title rule, and finally the file extensions.
     */
    private static boolean isVodEntry(String url, String infoLine) {
        if (TextUtils.isEmpty(url)) return false;
        String low = url.toLowerCase(Locale.ROOT);
        String path = low.split("\\?")[0];
        // /live/ is tested first, so a live path is rejected even if it ends in .mp4 or carries
        // type=movie.
        if (path.contains("/live/")) return false;
        if (path.contains("/movie/") || path.contains("/vod/")) return true;
        if (!TextUtils.isEmpty(infoLine)) {
            String inf = infoLine.toLowerCase(Locale.ROOT);
            if (inf.contains("type=movie") || inf.contains("type=vod")) return true;
            // With a group-title present, the whole EXTINF line decides
            if (inf.contains("group-title")) {
                // Any of these words anywhere on the line counts, including in the title or logo
                // URL. When group-title is present and none of them appears, the extension checks
                // below are never reached.
                return inf.contains("movie") || inf.contains("movies") || inf.contains("film") || inf.contains("films") || inf.contains("sinema");
            }
        }
        for (String ext : VOD_EXTENSIONS) if (path.endsWith(ext)) return true;
        // With no other hint, plain .ts and .m3u8 streams are accepted as VOD.
        return path.endsWith(".ts") || path.endsWith(".m3u8");
    }

    // ============================================
    // M3U URL STREAMING PARSER
    // ============================================

    /**
     * Streaming callback interface for M3U URL parsing
     */
    public interface StreamingCallback {
        /**
         * The progress value is a rough estimate that stays below 100 until the last call. The end
         * of a parse is signalled by a batch with isParsingComplete true, by onCancelled, or by
         * onError. All three are invoked on the download thread.
         */
        void onChannelBatch(List<Channel> channels, int progress, boolean isParsingComplete);
        void onError(String message);
        void onCancelled();
    }

    /**
     * M3U Channel model for streaming parser
     */
    public static class Channel {
        public String name;
        public String url;
        public String groupTitle;
        public String tvgLogo;
        public String tvgId;
        public String id;

        public Channel(String name, String url) {
            this.name = name;
            this.url = url;
            // The URL keeps a channel's id the same from one load to the next, so favourites
            // saved under it match again.
            this.id = url;
        }
    }

    /**
     * Parse controller for M3U URL parsing
     */
    public static class ParseController {
        /**
         * volatile so that a cancel() issued from another thread is seen by the download loop on
         * its next line.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Parse M3U from URL with streaming support
     */
    public ParseController parseFromUrl(String m3uUrl, StreamingCallback callback, int timeoutMs, int chunkSize) {
        // The controller is returned before the download begins, so cancel() can be called
        // immediately.
        ParseController controller = new ParseController();

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "Starting M3U download from URL: " + m3uUrl);

                // Setup connection
                URL url = new URL(m3uUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestProperty("User-Agent", "ObnoLia/1.0");
                connection.setRequestProperty("Accept", "*/*");

                // Check response code
                int responseCode = connection.getResponseCode();
                // Any status other than 200 is reported as an error and no batches are sent.
                // Redirect statuses that HttpURLConnection does not follow also end up here.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    callback.onError("HTTP Error: " + responseCode + " - " + connection.getResponseMessage());
                    return;
                }

                // Read M3U content with progress
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder content = new StringBuilder();
                String line;
                int totalChannels = 0;

                // Read lines in chunks for progress reporting
                List<Channel> currentBatch = new ArrayList<>();
                String pendingExtinf = null;
                int processedLines = 0;

                // readLine runs before the cancel check, so up to one more line may be read after
                // cancel().
                while ((line = reader.readLine()) != null && !controller.isCancelled()) {
                    processedLines++;
                    line = line.trim();

                    if (line.startsWith("#EXTINF:")) {
                        pendingExtinf = line;
                    } else if (!line.startsWith("#") && !line.isEmpty() && pendingExtinf != null) {
                        // Parse channel URL line with EXTINF info
                        Channel channel = parseChannelFromExtinf(pendingExtinf, line);
                        if (channel != null) {
                            currentBatch.add(channel);
                            totalChannels++;

                            // Report progress when batch is full
                            if (currentBatch.size() >= chunkSize) {
                                // A copy is handed out because currentBatch is cleared and reused
                                // right after the call.
                                List<Channel> batchToEmit = new ArrayList<>(currentBatch);
                                // The estimate is totalChannels*100/(totalChannels+100). For
                                // example, 100 channels give 50 and 300 give 75, so the value
                                // approaches but never reaches 100 here.
                                int progress = Math.min(100, (totalChannels * 100) / Math.max(1, totalChannels + 100)); // Rough estimate
                                callback.onChannelBatch(batchToEmit, progress, false);
                                currentBatch.clear();
                            }
                        }
                        pendingExtinf = null;
                    }
                }

                // Emit final batch
                if (!currentBatch.isEmpty() && !controller.isCancelled()) {
                    callback.onChannelBatch(currentBatch, 100, true);
                } else if (!controller.isCancelled()) {
                    callback.onChannelBatch(new ArrayList<>(), 100, true);
                } else {
                    callback.onCancelled();
                }

                Log.d(TAG, "M3U parsing completed successfully. Total channels: " + totalChannels);

            } catch (SocketTimeoutException e) {
                Log.e(TAG, "Network timeout while downloading M3U", e);
                callback.onError("Network timeout - check your internet connection");
            } catch (IOException e) {
                Log.e(TAG, "IO error while downloading M3U", e);
                callback.onError("Network error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error during M3U parsing", e);
                // Unexpected errors are not reported once cancelled. Timeouts and I/O errors above
                // are reported whether or not cancel() was called.
                if (!controller.isCancelled()) {
                    callback.onError("Parse error: " + e.getMessage());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();

        return controller;
    }

    /**
     * Parse individual channel from EXTINF line and URL
     */
    private Channel parseChannelFromExtinf(String extinfLine, String urlLine) {
        try {
            // Extract channel name (everything after the first comma outside quotes)
            String name = ParallelM3UParser.extractChannelName(extinfLine);
            // No such comma, or nothing after it, leaves "Unknown Channel".
            if (name.isEmpty()) {
                name = "Unknown Channel";
            }

            // Extract group-title attribute
            String groupTitle = null;
            // The contains check accepts unquoted values, but extractAttribute returns null for
            // them, so the field stays null either way.
            if (extinfLine.contains("group-title=")) {
                groupTitle = extractAttribute(extinfLine, "group-title");
            }

            // Extract tvg-logo attribute
            String tvgLogo = null;
            if (extinfLine.contains("tvg-logo=")) {
                tvgLogo = extractAttribute(extinfLine, "tvg-logo");
            }

            // Extract tvg-id attribute
            String tvgId = null;
            if (extinfLine.contains("tvg-id=")) {
                tvgId = extractAttribute(extinfLine, "tvg-id");
            }

            Channel channel = new Channel(name, urlLine);
            channel.groupTitle = groupTitle;
            channel.tvgLogo = tvgLogo;
            channel.tvgId = tvgId;

            return channel;
        } catch (Exception e) {
            Log.w(TAG, "Error parsing channel from EXTINF: " + extinfLine, e);
            // Any failure still yields a channel for the URL, so a malformed #EXTINF never drops
            // an entry on this path.
            return new Channel("Unknown Channel", urlLine);
        }
    }

    /**
     * Extract attribute value from EXTINF line
     */
    private String extractAttribute(String extinfLine, String attributeName) {
        try {
            String pattern = attributeName + "=\"";
            int start = extinfLine.indexOf(pattern);
            if (start == -1) {
                return null;
            }
            start += pattern.length();
            int end = extinfLine.indexOf("\"", start);
            if (end == -1) {
                return null;
            }
            // Unlike the group-title helper, an empty quoted value returns "" here, not a default.
            // A missing closing quote returns null.
            return extinfLine.substring(start, end);
        } catch (Exception e) {
            return null;
        }
    }
}
