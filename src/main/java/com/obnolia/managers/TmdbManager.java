/*
 * Looks up people, movies and series on the TMDb web API and reports results through four callback
 * interfaces. Public fetch methods check the callback, the input and the API key on the caller's
 * thread, and may answer at once from one of two static LRU maps shared by every instance.
 * Otherwise they start a new thread that runs a search request and, except for person lookups, a
 * detail request for the chosen id. Image paths from the responses are joined to size-specific
 * image host prefixes to form URLs. The API key comes from the "tvix_data" preferences first and
 * from a built-in constant second, and callbacks may fire on either the caller's thread or the
 * worker thread.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.network.NetworkModule;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMDb entegrasyonu: kişi görseli, film trailer YouTube URL'i, film/dizi görselleri (backdrop/poster) ve oyuncu listeleri.
 */
public class TmdbManager {
    private static final String TAG = "TmdbManager";
    /**
     * Name of the private SharedPreferences file opened in the constructor; getApiKey reads
     * KEY_API from it on every call.
     */
    private static final String PREFS = "tvix_data";
    private static final String KEY_API = "tmdb_api_key"; // SharedPreferences alternatifi
    /**
     * Fallback used by getApiKey only when the preference entry is empty or absent.
     */
    private static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";

    /**
     * One client per instance, built once in the constructor and used by every request this
     * instance makes, from any worker thread.
     */
    private final OkHttpClient http;
    private final SharedPreferences prefs;

    // Basit bellek cache
    private static final Map<String, String> cache = new LinkedHashMap<String, String>(64, 0.75f, true) {
        // Third constructor argument true puts the map in access order, so a get moves an entry to
        // the end and the least recently used entry is evicted first. removeEldestEntry runs after
        // each put, so the map never holds more than 128 entries. It is static, so all TmdbManager
        // instances share it; keys are lowercased sanitized person names and values are w185
        // profile image URLs.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 128; // LRU: max 128 giriş
        }
    };

    /**
     * Opens the preferences before building the client; neither step issues a network call, so the
     * constructor is cheap to run on any thread.
     */
    public TmdbManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.http = buildHttpClient(ctx);
    }
    
    /**
     * Prefers the app-wide client from NetworkModule. Any exception from it is logged and replaced
     * by a plain client, so construction never fails because of the shared module.
     */
    private static OkHttpClient buildHttpClient(Context ctx) {
        try {
            return NetworkModule.getClient(ctx);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get NetworkModule client, using fallback", e);
            // The fallback uses 20 second connect and read timeouts and none of the configuration
            // the shared client may carry.
            return new OkHttpClient.Builder()
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    /**
     * onSuccess, onNotFound and onError can each run on the caller's thread (empty name, cache
     * hit, missing key) or on the worker thread, so implementations must switch threads themselves
     * before touching UI.
     */
    public interface PersonImageCallback {
        void onSuccess(String imageUrl);
        void onNotFound();
        void onError(String message);
    }

    public interface TrailerCallback {
        void onSuccess(String youtubeUrl);
        void onNotFound();
        void onError(String message);
    }

    /**
     * Used by both fetchMovieImages and fetchSeriesImages; onSuccess always receives a MovieImages
     * with at least one of posterUrl or backdropUrl set.
     */
    public interface MovieImagesCallback {
        void onSuccess(MovieImages images);
        void onNotFound();
        void onError(String message);
    }

    /**
     * Lists passed to onSuccess are fresh copies, so a receiver may modify them without changing
     * what the cast cache holds.
     */
    public interface CastListCallback {
        void onSuccess(List<CastMember> cast);

        void onNotFound();

        void onError(String message);
    }

    /**
     * In lists built here, name is never empty, character is "" when TMDb gives none, and
     * profileUrl is null when the person has no profile path.
     */
    public static class CastMember {
        public final String name;
        public final String character;
        public final String profileUrl;

        public CastMember(String name, String character, String profileUrl) {
            this.name = name;
            this.character = character;
            this.profileUrl = profileUrl;
        }
    }

    /**
     * posterUrl and backdropUrl may each be null; the two lists hold at most 10 URLs each when
     * built by this class.
     */
    public static class MovieImages {
        public final String posterUrl;
        public final String backdropUrl;
        public final List<String> allPosters;
        public final List<String> allBackdrops;
        
        public MovieImages(String posterUrl, String backdropUrl, 
                          List<String> allPosters, List<String> allBackdrops) {
            this.posterUrl = posterUrl;
            this.backdropUrl = backdropUrl;
            // Null lists are swapped for empty ones, so readers can iterate allPosters and
            // allBackdrops without null checks.
            this.allPosters = allPosters != null ? allPosters : new ArrayList<>();
            this.allBackdrops = allBackdrops != null ? allBackdrops : new ArrayList<>();
        }
    }

    /**
     * Follows getApiKey, so it is true whenever the preference or the constant is non-empty.
     */
    public boolean isConfigured() {
        return !TextUtils.isEmpty(getApiKey());
    }

    /**
     * A non-empty tvix_data preference wins. It is read on every call, so a key saved later is
     * used without rebuilding the manager. Otherwise the built-in constant is used.
     * Returns "" rather than null when neither is set.
     */
    private String getApiKey() {
        String k = prefs.getString(KEY_API, null);
        if (!TextUtils.isEmpty(k)) return k;
        return TextUtils.isEmpty(TMDB_API_KEY) ? "" : TMDB_API_KEY;
    }

    /**
     * Kişi adına göre TMDb'de arama yapıp en popüler sonucun profil fotoğrafı URL'ini döndürür.
     */
    public void fetchPersonProfileUrl(String name, PersonImageCallback cb) {
        // A null callback has nowhere to report to, so the method returns before any work or
        // network call.
        if (cb == null) return;
        try {
            // sanitize trims the name and drops a trailing parenthesised part, so "Name Surname
            // (voice)" and "Name Surname" share one cache key and one search query.
            final String n = sanitize(name);
            if (TextUtils.isEmpty(n)) { cb.onNotFound(); return; }
            // The cache is consulted before the API key, so a name fetched earlier still resolves
            // after the key is removed. The lookup is synchronized because a get on an
            // access-ordered map reorders its entries.
            synchronized (cache) { final String cached = cache.get(n.toLowerCase()); if (!TextUtils.isEmpty(cached)) { cb.onSuccess(cached); return; } }
            final String api = getApiKey(); if (TextUtils.isEmpty(api)) { cb.onError("TMDb API key missing"); return; }
            // URLEncoder.encode with a charset name declares a checked exception; the outer catch
            // turns any such failure into onError.
            final String q = URLEncoder.encode(n, StandardCharsets.UTF_8.name());
            final String url = "https://api.themoviedb.org/3/search/person?api_key=" + api + "&query=" + q + "&include_adult=false";
            // Each call starts its own thread; all later callbacks in this method run on that
            // thread.
            new Thread(() -> { try {
                // Request.Builder.url throws for a URL it cannot parse; that case is reported
                // through onError instead of escaping the thread.
                Request req; try { req = new Request.Builder().url(url).get().build(); } catch (Exception ex) { Log.e(TAG, "fetchPersonProfileUrl error", ex); cb.onError(ex.getMessage()); return; }
                // try-with-resources closes the response on every path, including the early
                // returns after onNotFound.
                try(Response resp = http.newCall(req).execute()){
                    if (resp.isSuccessful() && resp.body()!=null){
                        String body = resp.body().string();
                        JSONObject root = new JSONObject(body);
                        JSONArray results = root.optJSONArray("results");
                        if (results==null || results.length()==0){ cb.onNotFound(); return; }
                        // bestPop starts at -1, so a result with popularity 0 can still win.
                        // Results without a profile_path are skipped entirely. Example:
                        // popularities 12.5 (no photo), 3.1 and 7.4 give the 7.4 entry; ties keep
                        // the earlier result because the test is strict.
                        String best=null; double bestPop=-1;
                        for(int i=0;i<results.length();i++){
                            JSONObject p=results.optJSONObject(i);
                            if (p==null) continue;
                            String path=p.optString("profile_path", null);
                            if (!TextUtils.isEmpty(path)){
                                double pop=p.optDouble("popularity", 0);
                                if (pop>bestPop){ best=path; bestPop=pop; }
                            }
                        }
                        if (TextUtils.isEmpty(best)){ cb.onNotFound(); return; }
                        // w185 is the image width used for every profile URL in this class,
                        // matching the cast lists.
                        String imageUrl = "https://image.tmdb.org/t/p/w185" + best;
                        // Only found URLs are stored; onNotFound and onError results are not
                        // cached, so the same miss triggers a new search each time.
                        synchronized (cache) { cache.put(n.toLowerCase(), imageUrl); }
                        cb.onSuccess(imageUrl);
                    } else { cb.onError("HTTP "+(resp!=null?resp.code():-1)); }
                }
            } catch (Exception e){ Log.e(TAG, "fetchPersonProfileUrl error", e); cb.onError(e.getMessage()); } }).start();
        } catch (Exception e) {
            // Reached only for failures before the thread starts, such as encoding or thread
            // creation; errors on the worker are handled by the inner catch.
            Log.e(TAG, "fetchPersonProfileUrl error outer", e);
            cb.onError(e.getMessage());
        }
    }

    public void fetchSeriesCast(String seriesName,
                                String year,
                                CastListCallback cb) {
        if (cb == null) return;
        try {
            // Null name or year become "", so the cache key and URL never contain the text "null".
            final String name = seriesName != null ? seriesName.trim() : "";
            final String y = year != null ? year.trim() : "";

            if (TextUtils.isEmpty(name)) {
                cb.onNotFound();
                return;
            }

            final String api = getApiKey();
            if (TextUtils.isEmpty(api)) {
                cb.onError("TMDb API key missing");
                return;
            }

            // The "tv|" prefix keeps series entries apart from movie entries in the shared
            // castCache, whose keys are title|year. Example: "Dark" with year "2017" gives
            // "tv|dark|2017", and with no year "tv|dark|".
            final String cacheKey = ("tv|" + name + "|" + y).toLowerCase();
            // Unlike fetchPersonProfileUrl, the key check runs before the cache, so a missing key
            // reports an error even when the cast is already cached.
            synchronized (castCache) {
                List<CastMember> cached = castCache.get(cacheKey);
                if (cached != null && !cached.isEmpty()) {
                    cb.onSuccess(new ArrayList<>(cached));
                    return;
                }
            }

            final String q = URLEncoder.encode(name, StandardCharsets.UTF_8.name());
            // first_air_date_year is added only for a non-empty year, narrowing the search on the
            // server side as well as in the scoring below.
            final String searchUrl = "https://api.themoviedb.org/3/search/tv?api_key=" + api + "&query=" + q + "&include_adult=false" +
                    (TextUtils.isEmpty(y) ? "" : "&first_air_date_year=" + y);

            new Thread(() -> {
                try {
                    Request searchReq = new Request.Builder().url(searchUrl).get().build();
                    try (Response resp = http.newCall(searchReq).execute()) {
                        if (!resp.isSuccessful() || resp.body() == null) {
                            cb.onError("HTTP " + (resp != null ? resp.code() : -1));
                            return;
                        }
                        String body = resp.body().string();
                        JSONObject root = new JSONObject(body);
                        JSONArray results = root.optJSONArray("results");
                        if (results == null || results.length() == 0) {
                            cb.onNotFound();
                            return;
                        }
                        int seriesId = -1;
                        // Score is popularity plus 100 when first_air_date starts with the year,
                        // plus 50 each for a case-insensitive match on original_name and on name.
                        // Example: popularity 20 with matching year and both names gives 220,
                        // beating an unrelated show at popularity 150. Starting at
                        // -Double.MAX_VALUE lets any valid id win.
                        double bestScore = -Double.MAX_VALUE;
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            int id = item.optInt("id", -1);
                            if (id <= 0) continue;
                            double base = item.optDouble("popularity", 0);
                            String firstAir = item.optString("first_air_date", "");
                            if (!TextUtils.isEmpty(y) && !TextUtils.isEmpty(firstAir) && firstAir.startsWith(y)) {
                                base += 100;
                            }
                            String originalName = item.optString("original_name", "");
                            if (!TextUtils.isEmpty(originalName) && originalName.equalsIgnoreCase(name)) {
                                base += 50;
                            }
                            String itemName = item.optString("name", "");
                            if (!TextUtils.isEmpty(itemName) && itemName.equalsIgnoreCase(name)) {
                                base += 50;
                            }
                            // The strict comparison keeps the earlier result when two scores tie.
                            if (base > bestScore) {
                                bestScore = base;
                                seriesId = id;
                            }
                        }
                        // seriesId stays -1 only when every result lacked a positive id.
                        if (seriesId <= 0) {
                            cb.onNotFound();
                            return;
                        }
                        // aggregate_credits is requested in the same call as the series details,
                        // and language is fixed to en-US regardless of the caller.
                        String creditsUrl = "https://api.themoviedb.org/3/tv/" + seriesId + "?api_key=" + api + "&language=en-US&append_to_response=aggregate_credits";
                        Request creditsReq = new Request.Builder().url(creditsUrl).get().build();
                        try (Response creditsResp = http.newCall(creditsReq).execute()) {
                            if (!creditsResp.isSuccessful() || creditsResp.body() == null) {
                                cb.onError("HTTP " + (creditsResp != null ? creditsResp.code() : -1));
                                return;
                            }
                            String creditsBody = creditsResp.body().string();
                            JSONObject creditsRoot = new JSONObject(creditsBody);
                            JSONObject aggregate = creditsRoot.optJSONObject("aggregate_credits");
                            if (aggregate == null) {
                                cb.onNotFound();
                                return;
                            }
                            JSONArray castArray = aggregate.optJSONArray("cast");
                            if (castArray == null || castArray.length() == 0) {
                                cb.onNotFound();
                                return;
                            }
                            List<CastMember> castList = new ArrayList<>();
                            for (int i = 0; i < castArray.length(); i++) {
                                JSONObject castItem = castArray.optJSONObject(i);
                                if (castItem == null) continue;
                                String actorName = castItem.optString("name", "");
                                if (TextUtils.isEmpty(actorName)) continue;
                                String character = "";
                                JSONArray roles = castItem.optJSONArray("roles");
                                // Aggregate credits list several roles per actor; only the first
                                // role's character is kept, and "" when there is none.
                                if (roles != null && roles.length() > 0) {
                                    JSONObject role = roles.optJSONObject(0);
                                    if (role != null) {
                                        character = role.optString("character", "");
                                    }
                                }
                                String profilePath = castItem.optString("profile_path", null);
                                String profileUrl = TextUtils.isEmpty(profilePath) ? null : "https://image.tmdb.org/t/p/w185" + profilePath;
                                castList.add(new CastMember(actorName, character, profileUrl));
                                // The loop stops after 12 accepted members, so entries without a
                                // name do not count toward the limit.
                                if (castList.size() >= 12) break;
                            }
                            // An empty result is neither cached nor delivered as success, so a
                            // later call will query TMDb again.
                            if (castList.isEmpty()) {
                                cb.onNotFound();
                            } else {
                                synchronized (castCache) {
                                    // A copy is stored and a separate copy is handed out, so
                                    // neither the cache nor the callback sees the other's changes.
                                    castCache.put(cacheKey, new ArrayList<>(castList));
                                }
                                cb.onSuccess(new ArrayList<>(castList));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fetchSeriesCast error", e);
                    cb.onError(e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "fetchSeriesCast outer error", e);
            cb.onError(e.getMessage());
        }
    }

    public void fetchMovieTrailerUrl(String movieTitle, String year, TrailerCallback cb) {
        // Defaults the video language filter to "tr,en".
        fetchMovieTrailerUrl(movieTitle, year, "tr,en", cb);
    }

    public void fetchMovieTrailerUrl(String movieTitle, String year, String preferredLanguages, TrailerCallback cb) {
        if (cb == null) return;
        try {
            // There is no empty-title check here: a null title becomes an empty query, and the
            // search decides what comes back.
            final String api = getApiKey(); if (TextUtils.isEmpty(api)) { cb.onError("TMDb API key missing"); return; }
            final String q = URLEncoder.encode(movieTitle != null ? movieTitle : "", StandardCharsets.UTF_8.name());
            // An empty or null preference list falls back to "tr,en" as well.
            final String lang = !TextUtils.isEmpty(preferredLanguages) ? preferredLanguages : "tr,en";
            // year is appended untrimmed and only when non-empty; it filters the search
            // server-side and plays no part in choosing a result.
            final String searchUrl = "https://api.themoviedb.org/3/search/movie?api_key=" + api + "&query=" + q + "&include_adult=false" + (!TextUtils.isEmpty(year)? ("&year="+year):"");
            new Thread(() -> { try {
                Request req; try { req = new Request.Builder().url(searchUrl).get().build(); } catch (Exception ex) { Log.e(TAG, "fetchMovieTrailerUrl error", ex); cb.onError(ex.getMessage()); return; }
                try(Response resp = http.newCall(req).execute()){
                    if (!resp.isSuccessful() || resp.body()==null){ cb.onError("HTTP "+(resp!=null?resp.code():-1)); return; }
                    String body = resp.body().string();
                    JSONObject root = new JSONObject(body);
                    JSONArray results = root.optJSONArray("results");
                    if (results==null || results.length()==0){ cb.onNotFound(); return; }
                    // Unlike the image and cast lookups, the first search result is taken as is,
                    // with no scoring by year or title.
                    JSONObject first = results.optJSONObject(0); if (first==null){ cb.onNotFound(); return; }
                    // optInt returns -1 when the id is missing or not numeric, which is treated as
                    // not found.
                    String id = String.valueOf(first.optInt("id", -1)); if (TextUtils.isEmpty(id) || id.equals("-1")){ cb.onNotFound(); return; }
                    // lang only limits which videos TMDb returns; the scoring below favours "tr"
                    // and "en" whatever languages were requested.
                    String vurl = "https://api.themoviedb.org/3/movie/"+id+"/videos?api_key="+api+"&include_video_language="+lang;
                    try(Response vresp = http.newCall(new Request.Builder().url(vurl).get().build()).execute()){
                        if (!vresp.isSuccessful() || vresp.body()==null){ cb.onError("HTTP "+(vresp!=null?vresp.code():-1)); return; }
                        String vbody = vresp.body().string();
                        JSONObject vroot = new JSONObject(vbody);
                        JSONArray vres = vroot.optJSONArray("results");
                        if (vres==null || vres.length()==0){ cb.onNotFound(); return; }
                        String bestKey=null; int bestScore=-1;
                        for(int i=0;i<vres.length();i++){
                            JSONObject it = vres.optJSONObject(i); if (it==null) continue;
                            String site = it.optString("site", "");
                            String type = it.optString("type", "");
                            String key = it.optString("key", "");
                            String iso = it.optString("iso_639_1", "");
                            boolean official = it.optBoolean("official", false);
                            // Entries missing site, type or key, or hosted anywhere other than
                            // YouTube, are never candidates.
                            if (TextUtils.isEmpty(site) || TextUtils.isEmpty(type) || TextUtils.isEmpty(key)) continue;
                            if (!"YouTube".equalsIgnoreCase(site)) continue;
                            // Trailer adds 10, Teaser 5, official 3, a "tr" language 20 and "en"
                            // 10. Example: an official English trailer scores 10+3+10=23, while an
                            // unofficial Turkish teaser scores 5+20=25 and wins.
                            int score = 0;
                            if ("Trailer".equalsIgnoreCase(type)) score += 10; else if ("Teaser".equalsIgnoreCase(type)) score += 5;
                            if (official) score += 3;
                            if ("tr".equalsIgnoreCase(iso)) score += 20; else if ("en".equalsIgnoreCase(iso)) score += 10;
                            // bestScore starts at -1, so a YouTube clip scoring 0, such as a
                            // featurette in another language, is still returned when nothing
                            // better exists; ties keep the earlier entry.
                            if (score > bestScore){ bestScore=score; bestKey=key; }
                        }
                        if (TextUtils.isEmpty(bestKey)){ cb.onNotFound(); return; }
                        String yt = "https://www.youtube.com/watch?v=" + bestKey;
                        cb.onSuccess(yt);
                    }
                }
            } catch (Exception e){ Log.e(TAG, "fetchMovieTrailerUrl error", e); cb.onError(e.getMessage()); } }).start();
        } catch (Exception e) { Log.e(TAG, "fetchMovieTrailerUrl outer error", e); cb.onError(e.getMessage()); }
    }

    public void fetchMovieImages(String movieTitle, String year, String language, MovieImagesCallback cb) {
        if (cb == null) return;
        try {
            final String title = movieTitle != null ? movieTitle.trim() : "";
            final String yearStr = year != null ? year.trim() : "";
            // The language, default "en", is used for the search, for the detail text and as the
            // first entry of include_image_language.
            final String lang = !TextUtils.isEmpty(language) ? language : "en";
            
            if (TextUtils.isEmpty(title)) {
                cb.onNotFound();
                return;
            }
            
            final String api = getApiKey();
            if (TextUtils.isEmpty(api)) {
                cb.onError("TMDb API key missing");
                return;
            }
            
            // Önce film ID'sini bul - popularity ve year'a göre en uygun sonucu seç
            final String q = URLEncoder.encode(title, StandardCharsets.UTF_8.name());
            // The year filter is sent only when non-empty and is also reused for the score bonus
            // below.
            final String searchUrl = "https://api.themoviedb.org/3/search/movie?api_key=" + api + "&query=" + q + "&include_adult=false&language=" + lang +
                    (!TextUtils.isEmpty(yearStr) ? ("&year=" + yearStr) : "");
            
            new Thread(() -> {
                try {
                    Request req = new Request.Builder().url(searchUrl).get().build();
                    try (Response resp = http.newCall(req).execute()) {
                        if (!resp.isSuccessful() || resp.body() == null) {
                            cb.onError("HTTP " + (resp != null ? resp.code() : -1));
                            return;
                        }
                        
                        String body = resp.body().string();
                        JSONObject root = new JSONObject(body);
                        JSONArray results = root.optJSONArray("results");
                        
                        if (results == null || results.length() == 0) {
                            cb.onNotFound();
                            return;
                        }
                        
                        // En iyi eşleşmeyi bul
                        int bestMovieId = -1;
                        // Starting at -Double.MAX_VALUE means any result with a positive id
                        // becomes a candidate, even with popularity 0 and no bonuses.
                        double bestScore = -Double.MAX_VALUE;
                        
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            int id = item.optInt("id", -1);
                            if (id <= 0) continue;
                            
                            // Popularity skoru
                            double popularity = item.optDouble("popularity", 0);
                            // Score is popularity plus 100 when release_date starts with the year,
                            // plus 50 each for case-insensitive matches on original_title and
                            // title. Example: for "Solaris" with year "1972", a result at
                            // popularity 8 with both titles matching and date 1972-03-20 scores
                            // 208, ahead of a 2002 film at popularity 25 with both titles matching
                            // (125).
                            double score = popularity;
                            
                            // Yıl eşleşmesi varsa bonus
                            String releaseDate = item.optString("release_date", "");
                            if (!TextUtils.isEmpty(yearStr) && !TextUtils.isEmpty(releaseDate)) {
                                if (releaseDate.startsWith(yearStr)) {
                                    score += 100; // Yıl eşleşmesi büyük bonus
                                }
                            }
                            
                            // Original title eşleşmesi
                            String originalTitle = item.optString("original_title", "");
                            if (!TextUtils.isEmpty(originalTitle) && originalTitle.equalsIgnoreCase(title)) {
                                score += 50;
                            }
                            
                            // Title eşleşmesi
                            String itemTitle = item.optString("title", "");
                            if (!TextUtils.isEmpty(itemTitle) && itemTitle.equalsIgnoreCase(title)) {
                                score += 50;
                            }
                            
                            if (score > bestScore) {
                                bestScore = score;
                                bestMovieId = id;
                            }
                        }
                        
                        // bestMovieId stays -1 only when no result carried a positive id.
                        if (bestMovieId <= 0) {
                            cb.onNotFound();
                            return;
                        }
                        
                        // Filmin detaylarını ve görsellerini al
                        String movieUrl = "https://api.themoviedb.org/3/movie/" + bestMovieId + "?api_key=" + api + "&language=" + lang 
                                + "&append_to_response=images&include_image_language=" + lang + ",en,null";
                        
                        // Details and the image gallery come back in one request because images is
                        // appended to the movie detail call.
                        Request movieReq = new Request.Builder().url(movieUrl).get().build();
                        try (Response movieResp = http.newCall(movieReq).execute()) {
                            if (!movieResp.isSuccessful() || movieResp.body() == null) {
                                cb.onError("HTTP " + (movieResp != null ? movieResp.code() : -1));
                                return;
                            }
                            
                            String movieBody = movieResp.body().string();
                            JSONObject movieRoot = new JSONObject(movieBody);
                            
                            // Ana poster ve backdrop
                            String mainPoster = movieRoot.optString("poster_path", null);
                            String mainBackdrop = movieRoot.optString("backdrop_path", null);
                            
                            // Posters use the w500 size and backdrops w1280; the gallery lists
                            // below use the same sizes.
                            String posterUrl = TextUtils.isEmpty(mainPoster) ? null : 
                                    "https://image.tmdb.org/t/p/w500" + mainPoster;
                            String backdropUrl = TextUtils.isEmpty(mainBackdrop) ? null : 
                                    "https://image.tmdb.org/t/p/w1280" + mainBackdrop;
                            
                            // Tüm posterler ve backdrop'lar
                            List<String> allPosters = new ArrayList<>();
                            List<String> allBackdrops = new ArrayList<>();
                            
                            JSONObject images = movieRoot.optJSONObject("images");
                            if (images != null) {
                                // Posterler
                                JSONArray postersArray = images.optJSONArray("posters");
                                if (postersArray != null) {
                                    // Only the first 10 array entries are examined, and ones
                                    // without a file_path are skipped, so a list can hold fewer
                                    // than 10 URLs even when more images exist.
                                    for (int i = 0; i < Math.min(postersArray.length(), 10); i++) {
                                        JSONObject posterObj = postersArray.optJSONObject(i);
                                        if (posterObj != null) {
                                            String filePath = posterObj.optString("file_path", null);
                                            if (!TextUtils.isEmpty(filePath)) {
                                                allPosters.add("https://image.tmdb.org/t/p/w500" + filePath);
                                            }
                                        }
                                    }
                                }
                                
                                // Backdrop'lar
                                JSONArray backdropsArray = images.optJSONArray("backdrops");
                                if (backdropsArray != null) {
                                    for (int i = 0; i < Math.min(backdropsArray.length(), 10); i++) {
                                        JSONObject backdropObj = backdropsArray.optJSONObject(i);
                                        if (backdropObj != null) {
                                            String filePath = backdropObj.optString("file_path", null);
                                            if (!TextUtils.isEmpty(filePath)) {
                                                allBackdrops.add("https://image.tmdb.org/t/p/w1280" + filePath);
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // onNotFound depends only on the main poster and backdrop paths;
                            // gallery images alone do not count as success.
                            if (TextUtils.isEmpty(posterUrl) && TextUtils.isEmpty(backdropUrl)) {
                                cb.onNotFound();
                            } else {
                                cb.onSuccess(new MovieImages(posterUrl, backdropUrl, allPosters, allBackdrops));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fetchMovieImages error", e);
                    cb.onError(e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "fetchMovieImages outer error", e);
            cb.onError(e.getMessage());
        }
    }

    /**
     * Follows fetchMovieImages step for step but queries the tv endpoints, scores on
     * first_air_date, original_name and name, and caches nothing.
     */
    public void fetchSeriesImages(String seriesName, String year, String language, MovieImagesCallback cb) {
        if (cb == null) return;
        try {
            final String title = seriesName != null ? seriesName.trim() : "";
            final String yearStr = year != null ? year.trim() : "";
            final String lang = !TextUtils.isEmpty(language) ? language : "en";

            if (TextUtils.isEmpty(title)) {
                cb.onNotFound();
                return;
            }

            final String api = getApiKey();
            if (TextUtils.isEmpty(api)) {
                cb.onError("TMDb API key missing");
                return;
            }

            final String q = URLEncoder.encode(title, StandardCharsets.UTF_8.name());
            // The year goes in as first_air_date_year, the tv search's filter, and only when
            // non-empty.
            final String searchUrl = "https://api.themoviedb.org/3/search/tv?api_key=" + api + "&query=" + q + "&include_adult=false&language=" + lang +
                    (!TextUtils.isEmpty(yearStr) ? ("&first_air_date_year=" + yearStr) : "");

            new Thread(() -> {
                try {
                    Request req = new Request.Builder().url(searchUrl).get().build();
                    try (Response resp = http.newCall(req).execute()) {
                        if (!resp.isSuccessful() || resp.body() == null) {
                            cb.onError("HTTP " + (resp != null ? resp.code() : -1));
                            return;
                        }

                        String body = resp.body().string();
                        JSONObject root = new JSONObject(body);
                        JSONArray results = root.optJSONArray("results");

                        if (results == null || results.length() == 0) {
                            cb.onNotFound();
                            return;
                        }

                        int bestSeriesId = -1;
                        // Scoring matches fetchMovieImages: popularity, +100 for a matching
                        // first-air year, +50 each for matching original_name and name.
                        double bestScore = -Double.MAX_VALUE;

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            int id = item.optInt("id", -1);
                            if (id <= 0) continue;

                            double popularity = item.optDouble("popularity", 0);
                            double score = popularity;

                            String firstAirDate = item.optString("first_air_date", "");
                            if (!TextUtils.isEmpty(yearStr) && !TextUtils.isEmpty(firstAirDate)) {
                                if (firstAirDate.startsWith(yearStr)) {
                                    score += 100;
                                }
                            }

                            String originalName = item.optString("original_name", "");
                            if (!TextUtils.isEmpty(originalName) && originalName.equalsIgnoreCase(title)) {
                                score += 50;
                            }

                            String itemName = item.optString("name", "");
                            if (!TextUtils.isEmpty(itemName) && itemName.equalsIgnoreCase(title)) {
                                score += 50;
                            }

                            if (score > bestScore) {
                                bestScore = score;
                                bestSeriesId = id;
                            }
                        }

                        if (bestSeriesId <= 0) {
                            cb.onNotFound();
                            return;
                        }

                        // Series details and images are fetched together, with images in the
                        // chosen language first and then en.
                        String detailUrl = "https://api.themoviedb.org/3/tv/" + bestSeriesId + "?api_key=" + api + "&language=" + lang
                                + "&append_to_response=images&include_image_language=" + lang + ",en,null";

                        Request detailReq = new Request.Builder().url(detailUrl).get().build();
                        try (Response detailResp = http.newCall(detailReq).execute()) {
                            if (!detailResp.isSuccessful() || detailResp.body() == null) {
                                cb.onError("HTTP " + (detailResp != null ? detailResp.code() : -1));
                                return;
                            }

                            String detailBody = detailResp.body().string();
                            JSONObject detailRoot = new JSONObject(detailBody);

                            String mainPoster = detailRoot.optString("poster_path", null);
                            String mainBackdrop = detailRoot.optString("backdrop_path", null);

                            String posterUrl = TextUtils.isEmpty(mainPoster) ? null : "https://image.tmdb.org/t/p/w500" + mainPoster;
                            String backdropUrl = TextUtils.isEmpty(mainBackdrop) ? null : "https://image.tmdb.org/t/p/w1280" + mainBackdrop;

                            List<String> allPosters = new ArrayList<>();
                            List<String> allBackdrops = new ArrayList<>();

                            JSONObject images = detailRoot.optJSONObject("images");
                            if (images != null) {
                                JSONArray postersArray = images.optJSONArray("posters");
                                if (postersArray != null) {
                                    for (int i = 0; i < Math.min(postersArray.length(), 10); i++) {
                                        JSONObject posterObj = postersArray.optJSONObject(i);
                                        if (posterObj != null) {
                                            String filePath = posterObj.optString("file_path", null);
                                            if (!TextUtils.isEmpty(filePath)) {
                                                allPosters.add("https://image.tmdb.org/t/p/w500" + filePath);
                                            }
                                        }
                                    }
                                }

                                JSONArray backdropsArray = images.optJSONArray("backdrops");
                                if (backdropsArray != null) {
                                    for (int i = 0; i < Math.min(backdropsArray.length(), 10); i++) {
                                        JSONObject backdropObj = backdropsArray.optJSONObject(i);
                                        if (backdropObj != null) {
                                            String filePath = backdropObj.optString("file_path", null);
                                            if (!TextUtils.isEmpty(filePath)) {
                                                allBackdrops.add("https://image.tmdb.org/t/p/w1280" + filePath);
                                            }
                                        }
                                    }
                                }
                            }

                            // Returns onNotFound only when the series has neither a main poster
                            // nor a main backdrop.
                            if (TextUtils.isEmpty(posterUrl) && TextUtils.isEmpty(backdropUrl)) {
                                cb.onNotFound();
                            } else {
                                cb.onSuccess(new MovieImages(posterUrl, backdropUrl, allPosters, allBackdrops));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fetchSeriesImages error", e);
                    cb.onError(e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "fetchSeriesImages outer error", e);
            cb.onError(e.getMessage());
        }
    }

    // Cast cache için
    private static final Map<String, List<CastMember>> castCache = new LinkedHashMap<String, List<CastMember>>(32, 0.75f, true) {
        // Shared by fetchSeriesCast and fetchMovieCast and, being static, by every instance.
        // Access order plus the size check after each put keeps at most 64 lists, evicting the
        // least recently read or written key.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<CastMember>> eldest) {
            return size() > 64; // LRU: max 64 giriş
        }
    };

    /**
     * Film adı ve yıla göre cast bilgisini çeker.
     */
    public void fetchMovieCast(String movieTitle,
                               String year,
                               CastListCallback cb) {
        if (cb == null) return;
        try {
            // Null title or year become "", and both are trimmed before being used in the cache
            // key and the query.
            final String title = movieTitle != null ? movieTitle.trim() : "";
            final String y = year != null ? year.trim() : "";

            if (TextUtils.isEmpty(title)) {
                cb.onNotFound();
                return;
            }

            final String api = getApiKey();
            if (TextUtils.isEmpty(api)) {
                cb.onError("TMDb API key missing");
                return;
            }

            // Cache kontrolü
            final String cacheKey = (title + "|" + y).toLowerCase();
            // Movie keys are lowercased title|year, e.g. "Title" with "2001" gives "title|2001".
            // The key check above runs first, so a missing key reports an error even for cached
            // titles.
            synchronized (castCache) {
                List<CastMember> cached = castCache.get(cacheKey);
                if (cached != null && !cached.isEmpty()) {
                    cb.onSuccess(new ArrayList<>(cached));
                    return;
                }
            }

            // 1) /search/movie ile film ara
            final String q = URLEncoder.encode(title, StandardCharsets.UTF_8.name());
            // The year filter is added only when a year is given; the same year also earns the
            // +100 bonus in the scoring below.
            final String searchUrl = "https://api.themoviedb.org/3/search/movie?api_key=" + api + "&query=" + q + "&include_adult=false" +
                    (TextUtils.isEmpty(y) ? "" : ("&year=" + y));

            new Thread(() -> {
                try {
                    Request req = new Request.Builder().url(searchUrl).get().build();
                    try (Response resp = http.newCall(req).execute()) {
                        if (!resp.isSuccessful() || resp.body() == null) {
                            cb.onError("HTTP " + (resp != null ? resp.code() : -1));
                            return;
                        }
                        String body = resp.body().string();
                        JSONObject root = new JSONObject(body);
                        JSONArray results = root.optJSONArray("results");
                        if (results == null || results.length() == 0) {
                            cb.onNotFound();
                            return;
                        }

                        // En yakın eşleşmeyi seç (popularity, year ve başlığa göre)
                        int bestId = -1;
                        // Same scoring as fetchMovieImages: popularity, +100 for a release_date
                        // starting with the year, +50 each for matching original_title and title.
                        double bestScore = -Double.MAX_VALUE;
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            int id = item.optInt("id", -1);
                            if (id <= 0) continue;
                            double base = item.optDouble("popularity", 0);
                            String date = item.optString("release_date", "");
                            if (!TextUtils.isEmpty(y) && !TextUtils.isEmpty(date) && date.startsWith(y)) {
                                base += 100;
                            }
                            String originalTitle = item.optString("original_title", "");
                            if (!TextUtils.isEmpty(originalTitle) && originalTitle.equalsIgnoreCase(title)) base += 50;
                            String itemTitle = item.optString("title", "");
                            if (!TextUtils.isEmpty(itemTitle) && itemTitle.equalsIgnoreCase(title)) base += 50;
                            if (base > bestScore) {
                                bestScore = base;
                                bestId = id;
                            }
                        }
                        if (bestId <= 0) {
                            cb.onNotFound();
                            return;
                        }

                        // 2) /movie/{id}?append_to_response=credits ile cast al
                        String creditsUrl = "https://api.themoviedb.org/3/movie/" + bestId + "?api_key=" + api + "&language=en-US&append_to_response=credits";
                        // credits is appended to the movie detail request, so one call returns the
                        // cast; language is fixed to en-US.
                        Request creq = new Request.Builder().url(creditsUrl).get().build();
                        try (Response cresp = http.newCall(creq).execute()) {
                            if (!cresp.isSuccessful() || cresp.body() == null) {
                                cb.onError("HTTP " + (cresp != null ? cresp.code() : -1));
                                return;
                            }
                            String cbody = cresp.body().string();
                            JSONObject croot = new JSONObject(cbody);
                            JSONObject credits = croot.optJSONObject("credits");
                            if (credits == null) {
                                cb.onNotFound();
                                return;
                            }
                            JSONArray castArr = credits.optJSONArray("cast");
                            if (castArr == null || castArr.length() == 0) {
                                cb.onNotFound();
                                return;
                            }
                            List<CastMember> out = new ArrayList<>();
                            for (int i = 0; i < castArr.length(); i++) {
                                JSONObject c = castArr.optJSONObject(i);
                                if (c == null) continue;
                                String name = c.optString("name", "");
                                if (TextUtils.isEmpty(name)) continue;
                                // Movie credits carry character directly on each entry, unlike
                                // series aggregate credits, which nest it under roles.
                                String character = c.optString("character", "");
                                String profilePath = c.optString("profile_path", null);
                                String profileUrl = TextUtils.isEmpty(profilePath) ? null : ("https://image.tmdb.org/t/p/w185" + profilePath);
                                out.add(new CastMember(name, character, profileUrl));
                                // At most 12 named members are kept, taken in the order TMDb lists
                                // them.
                                if (out.size() >= 12) break;
                            }
                            if (out.isEmpty()) {
                                cb.onNotFound();
                                return;
                            }
                            // Only non-empty lists reach the cache; the stored list and the
                            // delivered list are separate copies.
                            synchronized (castCache) {
                                castCache.put(cacheKey, new ArrayList<>(out));
                            }
                            cb.onSuccess(new ArrayList<>(out));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fetchMovieCast error", e);
                    cb.onError(e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "fetchMovieCast outer error", e);
            cb.onError(e.getMessage());
        }
    }

    /**
     * Turns a display name into a search string and cache key. Example: "  Name\nSurname  (voice)"
     * is trimmed, cut before "(" to "Name\nSurname", then the newline becomes a space, giving
     * "Name Surname". Null or empty input gives "".
     */
    private String sanitize(String in) {
        if (TextUtils.isEmpty(in)) return "";
        String s = in.trim();
        int idx = s.indexOf('(');
        // idx > 0 leaves a name that starts with "(" whole, since cutting there would leave
        // nothing.
        if (idx > 0) s = s.substring(0, idx).trim();
        // Newlines become spaces before runs of two or more spaces collapse to one, so line breaks
        // next to spaces do not leave double gaps.
        s = s.replaceAll("\n", " ").replaceAll(" {2,}", " ").trim();
        return s;
    }
}
