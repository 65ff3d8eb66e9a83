/*
 * Stand-in for the IPTV content server (an Xtream-Codes style server) that a delivered playlist URL
 * http://<host>/get.php?username=U&password=P&type=m3u_plus points at:
 *   GET /player_api.php?username&password[&action=...]  user info, live/radio/vod/series categories and
 *       streams (filtered by category_id), get_vod_info, get_series_info, get_short_epg (one id or a
 *       comma list), get_simple_data_table (start/end range);
 *   GET /get.php?username&password&type=m3u|m3u_plus[&output=ts|m3u8]  the M3U of the same catalog, with
 *       ETag / Last-Modified and 304 on a conditional GET;
 *   GET /live/, /movie/, /series/, /timeshift/, /radio/ and /U/P/<id> stream paths: a small MPEG-TS file
 *       (or an HLS list pointing at it); /images/<name>.png: a placeholder picture.
 * Every answer is computed from catalog.txt beside this file (filtering, id lookups, EPG relative to the
 * current time, credentials checked against its accounts); nothing is canned.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContentServer implements HttpHandler {

    private static final long SLOT = 1800; // one EPG programme every 30 minutes

    private final List<String[]> rows;
    private final String base;
    private final long lastModified; // seconds; the catalog file's time

    ContentServer(Path catalog, String base) throws IOException {
        this.rows = StandInServers.records(catalog);
        this.base = base;
        this.lastModified = Files.getLastModifiedTime(catalog).toMillis() / 1000;
    }

    String[] firstAccount() {
        String[] a = of("account").get(0);
        return new String[] {a[1], a[2]};
    }

    private List<String[]> of(String type) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals(type)) out.add(r);
        }
        return out;
    }

    private String[] find(String type, String id) {
        for (String[] r : of(type)) {
            if (r[1].equals(id)) return r;
        }
        return null;
    }

    private String[] account(String user, String pass) {
        for (String[] a : of("account")) {
            if (a[1].equals(user) && a[2].equals(pass)) return a;
        }
        return null;
    }

    private String categoryName(String kind, String id) {
        for (String[] c : of("category")) {
            if (c[1].equals(kind) && c[2].equals(id)) return c[3];
        }
        return "";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInServers.query(ex);
        if (path.equals("/player_api.php")) {
            playerApi(ex, q);
        } else if (path.equals("/get.php")) {
            playlist(ex, q);
        } else if (path.startsWith("/images/")) {
            StandInServers.send(ex, 200, "image/png", StandInServers.png(120, 120, 0x204060 + (path.hashCode() & 0x7f7f7f)));
        } else {
            stream(ex, path);
        }
    }

    // ---- player_api.php ----

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] acc = account(q.get("username"), q.get("password"));
        if (acc == null) {
            StandInServers.json(ex, 401, StandInServers.obj("user_info", StandInServers.obj("auth", 0)));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String cat = q.get("category_id");
        Object answer;
        switch (q.getOrDefault("action", "")) {
            case "":
                answer = StandInServers.obj(
                        "user_info", StandInServers.obj("username", acc[1], "password", acc[2], "auth", 1,
                                "status", "Active", "exp_date", String.valueOf(now + Long.parseLong(acc[3]) * 86400),
                                "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(lastModified),
                                "max_connections", acc[4], "allowed_output_formats", List.of("m3u8", "ts")),
                        "server_info", StandInServers.obj("url", "127.0.0.1", "port", String.valueOf(ex.getLocalAddress().getPort()),
                                "server_protocol", "http", "timezone", "UTC", "timestamp_now", now,
                                "time_now", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
                break;
            case "get_live_categories": answer = categories("live", null); break;
            case "get_radio_categories": answer = categories("live", "radio"); break;
            case "get_vod_categories": answer = categories("vod", null); break;
            case "get_series_categories": answer = categories("series", null); break;
            case "get_live_streams": answer = streams(cat, "live", "radio"); break;
            case "get_radio_streams": answer = streams(cat, "radio"); break;
            case "get_vod_streams": answer = streams(cat, "movie"); break;
            case "get_series": answer = streams(cat, "series"); break;
            case "get_vod_info": answer = vodInfo(find("movie", q.getOrDefault("vod_id", ""))); break;
            case "get_series_info": answer = seriesInfo(find("series", q.getOrDefault("series_id", ""))); break;
            case "get_short_epg": answer = shortEpg(q.getOrDefault("stream_id", ""), q.getOrDefault("limit", "4"), now); break;
            case "get_simple_data_table": answer = dataTable(q, now); break;
            default: answer = null;
        }
        if (answer == null) {
            StandInServers.json(ex, 404, StandInServers.obj("error", "unknown action or id"));
        } else {
            StandInServers.json(ex, 200, answer);
        }
    }

    private List<Object> categories(String kind, String holding) {
        List<Object> out = new ArrayList<>();
        for (String[] c : of("category")) {
            if (!c[1].equals(kind)) continue;
            if (holding != null && streams(c[2], holding).isEmpty()) continue;
            out.add(StandInServers.obj("category_id", c[2], "category_name", c[3], "parent_id", 0));
        }
        return out;
    }

    /** Rows of the given types, all or those of one category, as the list actions answer them. */
    private List<Object> streams(String category, String... types) {
        List<Object> out = new ArrayList<>();
        for (String[] r : rows) {
            if (!List.of(types).contains(r[0]) || (category != null && !r[2].equals(category))) continue;
            int num = out.size() + 1;
            String added = String.valueOf(lastModified - num * 3600L);
            switch (r[0]) {
                case "live":
                case "radio":
                    boolean archive = r[0].equals("live") && !r[5].equals("0");
                    out.add(StandInServers.obj("num", num, "name", r[3], "stream_type", r[0], "stream_id", Integer.parseInt(r[1]),
                            "stream_icon", base + "/images/live_" + r[1] + ".png", "epg_channel_id", "ch" + r[1],
                            "added", added, "category_id", r[2], "category_name", categoryName("live", r[2]),
                            "tv_archive", archive ? 1 : 0, "tv_archive_duration", archive ? r[5] : "0",
                            "container_extension", r[0].equals("radio") ? "mp3" : "ts", "direct_source", ""));
                    break;
                case "movie":
                    out.add(StandInServers.obj("num", num, "name", r[3], "stream_type", "movie", "stream_id", Integer.parseInt(r[1]),
                            "stream_icon", base + "/images/movie_" + r[1] + ".png", "rating", r[5],
                            "rating_5based", Double.parseDouble(r[5]) / 2, "added", added, "category_id", r[2],
                            "container_extension", "mp4", "plot", r[10], "genre", r[6], "director", r[7], "cast", r[8],
                            "duration", r[9] + " min", "releaseDate", r[4] + "-01-01"));
                    break;
                default:
                    out.add(StandInServers.obj("num", num, "name", r[3], "series_id", Integer.parseInt(r[1]),
                            "cover", base + "/images/series_" + r[1] + ".png", "plot", r[9], "cast", r[8], "director", r[7],
                            "genre", r[6], "releaseDate", r[4] + "-01-01", "last_modified", added, "rating", r[5],
                            "category_id", r[2]));
            }
        }
        return out;
    }

    private Object vodInfo(String[] m) {
        if (m == null) return null;
        int secs = Integer.parseInt(m[9]) * 60;
        return StandInServers.obj(
                "info", StandInServers.obj("name", m[3], "o_name", m[3], "movie_image", base + "/images/movie_" + m[1] + ".png",
                        "plot", m[10], "director", m[7], "cast", m[8], "genre", m[6], "rating", m[5],
                        "duration_secs", secs, "duration", String.format("%02d:%02d:00", secs / 3600, secs / 60 % 60),
                        "releaseDate", m[4] + "-01-01", "container_extension", "mp4",
                        "backdrop_path", List.of(base + "/images/backdrop_" + m[1] + ".png")),
                "movie_data", List.of(StandInServers.obj("stream_id", Integer.parseInt(m[1]), "name", m[3],
                        "category_id", m[2], "container_extension", "mp4")));
    }

    private Object seriesInfo(String[] s) {
        if (s == null) return null;
        Map<String, Object> episodes = new LinkedHashMap<>();
        List<Object> seasons = new ArrayList<>();
        for (String[] e : of("episode")) {
            if (!e[2].equals(s[1])) continue;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) episodes.computeIfAbsent(e[3], k -> new ArrayList<>());
            int secs = Integer.parseInt(e[6]) * 60;
            list.add(StandInServers.obj("id", e[1], "episode_num", Integer.parseInt(e[4]), "title", e[5],
                    "container_extension", "mp4", "season", Integer.parseInt(e[3]), "duration", e[6] + " min",
                    "info", StandInServers.obj("movie_image", base + "/images/episode_" + e[1] + ".png",
                            "plot", e[5] + " - " + s[3], "duration_secs", secs, "releasedate", s[4] + "-01-01")));
        }
        for (Map.Entry<String, Object> season : episodes.entrySet()) {
            seasons.add(StandInServers.obj("season_number", Integer.parseInt(season.getKey()), "name", "Season " + season.getKey(),
                    "episode_count", ((List<?>) season.getValue()).size(), "cover", base + "/images/series_" + s[1] + ".png"));
        }
        return StandInServers.obj("seasons", seasons,
                "info", StandInServers.obj("name", s[3], "cover", base + "/images/series_" + s[1] + ".png", "plot", s[9],
                        "cast", s[8], "director", s[7], "genre", s[6], "releaseDate", s[4] + "-01-01", "releasedate", s[4] + "-01-01",
                        "rating", s[5], "backdrop_path", base + "/images/backdrop_s" + s[1] + ".png",
                        "youtube_trailer", s.length > 10 ? "https://www.youtube.com/watch?v=" + s[10] : "",
                        "category_id", s[2]),
                "episodes", episodes);
    }

    // ---- EPG: each channel cycles its titles through 30-minute slots, so any time has a programme ----

    private Map<String, Object> programme(String[] ch, long slot, long now) {
        String[] titles = ch[4].split(",");
        String title = titles[(int) (slot % titles.length)];
        long start = slot * SLOT;
        long end = start + SLOT;
        long archiveFrom = now - Long.parseLong(ch[5]) * 86400;
        // Title and description go out here as plain text, whereas Xtream Codes servers send these
        // EPG fields base64-encoded.
        return StandInServers.obj("id", ch[1] + "_" + slot, "epg_id", "ch" + ch[1], "title", title, "lang", "en",
                "start", String.valueOf(start), "end", String.valueOf(end), "description", title + " on " + ch[3],
                "channel_id", "ch" + ch[1], "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(end),
                "now_playing", start <= now && now < end ? 1 : 0,
                "has_archive", end <= now && start >= archiveFrom && archiveFrom < now ? 1 : 0);
    }

    private Object shortEpg(String ids, String limitText, long now) {
        int limit = Math.max(1, Integer.parseInt(limitText.replaceAll("\\D", "").isEmpty() ? "4" : limitText.replaceAll("\\D", "")));
        Map<String, Object> batch = new LinkedHashMap<>();
        for (String id : ids.split(",")) {
            String[] ch = find("live", id.trim());
            List<Object> list = new ArrayList<>();
            for (int i = 0; ch != null && i < limit; i++) {
                list.add(programme(ch, now / SLOT + i, now));
            }
            batch.put(id.trim(), list);
        }
        return StandInServers.obj("epg_listings", ids.contains(",") ? batch : batch.values().iterator().next());
    }

    private Object dataTable(Map<String, String> q, long now) {
        String[] ch = find("live", q.getOrDefault("stream_id", ""));
        if (ch == null) return StandInServers.obj("epg_listings", List.of());
        long from = q.containsKey("start") ? Long.parseLong(q.get("start")) : now - Math.max(1, Long.parseLong(ch[5])) * 86400;
        long to = q.containsKey("end") ? Long.parseLong(q.get("end")) : now + 86400;
        List<Object> list = new ArrayList<>();
        for (long slot = from / SLOT; slot * SLOT < to && list.size() < 1000; slot++) {
            list.add(programme(ch, slot, now));
        }
        return StandInServers.obj("epg_listings", list);
    }

    // ---- get.php ----

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.get("username");
        String pass = q.get("password");
        if (account(user, pass) == null) {
            StandInServers.send(ex, 401, "text/plain", "bad username or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean plus = !"m3u".equals(q.get("type"));
        String liveExt = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output")) ? "m3u8" : "ts";
        String cred = "/" + user + "/" + pass + "/";
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] r : rows) {
            switch (r[0]) {
                case "live":
                case "radio":
                    entry(m3u, plus, "ch" + r[1], r[3], "live_" + r[1], categoryName("live", r[2]), base + "/live" + cred + r[1] + "." + liveExt);
                    break;
                case "movie":
                    entry(m3u, plus, "", r[3], "movie_" + r[1], categoryName("vod", r[2]), base + "/movie" + cred + r[1] + ".mp4");
                    break;
                case "episode":
                    String[] s = find("series", r[2]);
                    String name = String.format("%s S%02dE%02d", s[3], Integer.parseInt(r[3]), Integer.parseInt(r[4]));
                    entry(m3u, plus, "", name, "series_" + s[1], categoryName("series", s[2]), base + "/series" + cred + r[1] + ".mp4");
                    break;
                default:
            }
        }
        byte[] body = m3u.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(m3u.toString().hashCode()) + "-" + lastModified + "\"";
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(lastModified).atZone(ZoneOffset.UTC));
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", modified);
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        boolean unchanged = inm != null ? inm.contains(etag) : ims != null && notModifiedSince(ims);
        StandInServers.send(ex, unchanged ? 304 : 200, "audio/x-mpegurl; charset=utf-8", body);
    }

    private boolean notModifiedSince(String ims) {
        try {
            return ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= lastModified;
        } catch (RuntimeException bad) {
            return false;
        }
    }

    private void entry(StringBuilder m3u, boolean plus, String tvgId, String name, String logo, String group, String url) {
        m3u.append("#EXTINF:-1");
        if (plus) {
            m3u.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
                    .append(base).append("/images/").append(logo).append(".png\" group-title=\"")
                    .append(group).append('"');
        }
        m3u.append(',').append(name).append('\n').append(url).append('\n');
    }

    // ---- streams ----

    private void stream(HttpExchange ex, String path) throws IOException {
        String[] seg = path.substring(1).split("/");
        List<String> kinds = List.of("live", "movie", "series", "timeshift", "radio");
        boolean prefixed = kinds.contains(seg[0]);
        String kind = prefixed ? seg[0] : "live";
        int c = prefixed ? 1 : 0;
        if (seg.length < c + 3) {
            StandInServers.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (account(seg[c], seg[c + 1]) == null) {
            StandInServers.send(ex, 401, "text/plain", "bad username or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The id comes from the last segment, and any segments between the credentials and it are
        // ignored. So the duration and start that Xtream Codes timeshift URLs carry there do not
        // change the answer, which is the same stream as for live.
        String file = seg[seg.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        String[] row = kind.equals("movie") ? find("movie", id)
                : kind.equals("series") ? find("episode", id)
                : find("live", id) != null ? find("live", id) : find("radio", id);
        if (row == null || (kind.equals("timeshift") && (!row[0].equals("live") || row[5].equals("0")))) {
            StandInServers.send(ex, 404, "text/plain", ("no such stream " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (ext.equals("m3u8")) {
            String list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4.0,\n"
                    + id + ".ts\n#EXT-X-ENDLIST\n";
            StandInServers.send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // 64 MPEG-TS null packets: a small, well-formed transport stream with nothing in it
        byte[] ts = new byte[188 * 64];
        for (int p = 0; p < ts.length; p += 188) {
            ts[p] = 0x47;
            ts[p + 1] = 0x1F;
            ts[p + 2] = (byte) 0xFF;
            ts[p + 3] = 0x10;
        }
        String type = ext.equals("mp4") ? "video/mp4" : ext.equals("mkv") ? "video/x-matroska"
                : row[0].equals("radio") || ext.equals("mp3") ? "audio/mpeg" : "video/mp2t";
        StandInServers.send(ex, 200, type, ts);
    }
}
