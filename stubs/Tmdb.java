/*
 * Stand-in for The Movie Database (TMDB) API at https://api.themoviedb.org/3 and its image host
 * https://image.tmdb.org/t/p/<size>/<file>, the calls TmdbManager makes:
 *   /3/search/movie?query[&year]   titles containing the query (and of that year), most popular first
 *   /3/movie/{id}/videos[?include_video_language=a,b]   that movie's videos in those languages
 *   /3/movie/{id}[?append_to_response=credits,images,videos]   details plus the appended parts
 *   /3/search/person?query   people whose name contains the query
 * Answers are looked up in tmdb.txt beside this file; a request without api_key gets TMDB's 401 answer and
 * an unknown id its 404. Images are plain one-colour PNGs of the requested width, for known file paths only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Tmdb implements HttpHandler {

    private final List<String[]> rows;

    Tmdb(List<String[]> rows) {
        this.rows = rows;
    }

    private List<String[]> of(String type) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals(type)) out.add(r);
        }
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("image.tmdb.org".equals(String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""))) {
            image(ex, path);
            return;
        }
        Map<String, String> q = StandInServers.query(ex);
        // Any non-empty api_key passes here, and a Bearer token in the Authorization header is not
        // accepted, unlike TMDB, which checks the key and takes either form.
        if (q.getOrDefault("api_key", "").isEmpty()) {
            StandInServers.json(ex, 401, StandInServers.obj("status_code", 7, "success", false,
                    "status_message", "Invalid API key: You must be granted a valid key."));
            return;
        }
        String query = q.getOrDefault("query", "").toLowerCase();
        String[] seg = path.split("/");
        Object answer = null;
        if (path.equals("/3/search/movie")) {
            String year = q.getOrDefault("year", "");
            List<String[]> hits = new ArrayList<>();
            for (String[] m : of("movie")) {
                boolean named = !query.isEmpty() && (m[2].toLowerCase().contains(query) || m[3].toLowerCase().contains(query));
                if (named && m[4].startsWith(year)) hits.add(m);
            }
            hits.sort(Comparator.comparingDouble((String[] m) -> -Double.parseDouble(m[5])));
            List<Object> results = new ArrayList<>();
            for (String[] m : hits) results.add(movie(m));
            answer = page(results);
        } else if (path.equals("/3/search/person")) {
            List<Object> results = new ArrayList<>();
            for (String[] p : of("person")) {
                if (!query.isEmpty() && p[2].toLowerCase().contains(query)) results.add(person(p, null));
            }
            answer = page(results);
        } else if (seg.length >= 4 && seg[2].equals("movie")) {
            String[] m = null;
            for (String[] r : of("movie")) {
                if (r[1].equals(seg[3])) m = r;
            }
            if (m != null && seg.length == 5 && seg[4].equals("videos")) {
                answer = videos(m, q.get("include_video_language"));
            } else if (m != null && seg.length == 4) {
                Map<String, Object> details = movie(m);
                List<String> append = Arrays.asList(q.getOrDefault("append_to_response", "").split(","));
                if (append.contains("credits")) {
                    List<Object> cast = new ArrayList<>();
                    for (String[] c : of("cast")) {
                        for (String[] p : of("person")) {
                            if (c[1].equals(m[1]) && p[1].equals(c[2])) cast.add(person(p, c[3]));
                        }
                    }
                    // The crew list is always empty in this stub, whereas TMDB's credits also list
                    // crew members.
                    details.put("credits", StandInServers.obj("id", Integer.parseInt(m[1]), "cast", cast, "crew", List.of()));
                }
                if (append.contains("images")) {
                    details.put("images", StandInServers.obj(
                            "posters", List.of(StandInServers.obj("file_path", m[6], "width", 500, "height", 750)),
                            "backdrops", List.of(StandInServers.obj("file_path", m[7], "width", 1280, "height", 720))));
                }
                if (append.contains("videos")) {
                    details.put("videos", videos(m, null));
                }
                answer = details;
            }
        }
        if (answer == null) {
            StandInServers.json(ex, 404, StandInServers.obj("status_code", 34, "success", false,
                    "status_message", "The resource you requested could not be found."));
        } else {
            StandInServers.json(ex, 200, answer);
        }
    }

    private static Map<String, Object> page(List<Object> results) {
        // Every result comes back on page 1 and no page parameter is read, unlike TMDB, which
        // splits results into pages of 20.
        return StandInServers.obj("page", 1, "results", results, "total_pages", 1, "total_results", results.size());
    }

    /**
     * adult is fixed false and original_language fixed "en" in this stub, whereas TMDB reports
     * each movie's own values.
     */
    private static Map<String, Object> movie(String[] m) {
        return StandInServers.obj("id", Integer.parseInt(m[1]), "title", m[2], "original_title", m[3], "release_date", m[4],
                "popularity", Double.parseDouble(m[5]), "poster_path", m[6], "backdrop_path", m[7], "overview", m[8],
                "adult", false, "original_language", "en");
    }

    private static Map<String, Object> person(String[] p, String character) {
        Map<String, Object> out = StandInServers.obj("id", Integer.parseInt(p[1]), "name", p[2],
                "popularity", Double.parseDouble(p[3]), "profile_path", p[4].isEmpty() ? null : p[4],
                "known_for_department", p[5]);
        if (character != null) out.put("character", character);
        return out;
    }

    private Map<String, Object> videos(String[] m, String languages) {
        List<String> langs = languages == null ? null : Arrays.asList(languages.split(","));
        List<Object> results = new ArrayList<>();
        for (String[] v : of("video")) {
            if (v[1].equals(m[1]) && (langs == null || langs.contains(v[6]))) {
                // The video id repeats its key here, while TMDB gives each video its own separate
                // id.
                results.add(StandInServers.obj("iso_639_1", v[6], "name", v[3], "key", v[2], "site", v[4],
                        "type", v[5], "official", Boolean.parseBoolean(v[7]), "id", v[2]));
            }
        }
        return StandInServers.obj("id", Integer.parseInt(m[1]), "results", results);
    }

    private void image(HttpExchange ex, String path) throws IOException {
        // /t/p/w185/f8001.jpg: the size says the width; known files only
        String[] seg = path.split("/");
        String file = seg.length == 5 ? "/" + seg[4] : "";
        boolean known = false;
        for (String[] r : rows) {
            known |= (r[0].equals("movie") && (r[6].equals(file) || r[7].equals(file)))
                    || (r[0].equals("person") && r[4].equals(file));
        }
        if (!known || !seg[3].matches("w\\d+|original")) {
            StandInServers.send(ex, 404, "text/plain", "no such image".getBytes());
            return;
        }
        int w = seg[3].equals("original") ? 500 : Math.min(1280, Integer.parseInt(seg[3].substring(1)));
        int h = file.startsWith("/b") ? w * 9 / 16 : w * 3 / 2;
        // The body is always a PNG, even for a .jpg path, whereas TMDB serves the file in its own
        // format.
        StandInServers.send(ex, 200, "image/png", StandInServers.png(w, h, file.startsWith("/f") ? 0x6a4c93 : 0x1982c4));
    }
}
