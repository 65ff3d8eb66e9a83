/*
 * Builds a movie detail screen from its launch extras and fills any gaps, first from
 * MovieRepository and then asynchronously from MovieDetailsManager and TmdbManager. It also offers
 * favourite, play and trailer actions. Extras flow into fields and views in onCreate, and a
 * details callback later overwrites each field that arrives non-empty and rebinds the cast and
 * similar-movie lists. The fields movieUrl, posterUrl, trailerUrl and synopsisText are shared
 * state: callbacks and fallbacks rewrite them, and the click handlers read them when they fire.
 * Callback work reaches views only through runOnUiThread.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obnolia.R;
import com.obnolia.adapters.CastAdapter;
import com.obnolia.adapters.SimilarMoviesAdapter;
import com.obnolia.managers.MovieDetailsManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.TmdbManager;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * MoviePreviewActivity - Preview and details activity for movies
 */
public class MoviePreviewActivity extends AppCompatActivity {
    // Intent keys
    public static final String EXTRA_ID = "movie_id";
    /**
     * Extra keys this screen reads. The intents that start MoviePlayerActivity use string literals
     * with these same values, so changing a value here does not change those intents.
     */
    public static final String EXTRA_TITLE = "movie_title";
    public static final String EXTRA_POSTER = "movie_poster";
    public static final String EXTRA_URL = "movie_url";
    public static final String EXTRA_CATEGORY = "movie_category";
    public static final String EXTRA_CATEGORY_ID = "movie_category_id";
    public static final String EXTRA_YEAR = "movie_year";
    public static final String EXTRA_RATING = "movie_rating";
    public static final String EXTRA_DURATION = "movie_duration";
    public static final String EXTRA_GENRE = "movie_genre";
    public static final String EXTRA_DESC = "movie_description";
    public static final String EXTRA_TRAILER_URL = "movie_trailer_url";
    
    /**
     * May be null when no ID extra was sent. The favourite key, the repository lookup, the details
     * fetch and the URL fallback all depend on it.
     */
    private String movieId;
    /**
     * Stream address handed to the player. It can come from the extra, from the repository match,
     * or from buildXtreamVodUrlFallback on the first play click, and it then stays set for later
     * clicks.
     */
    private String movieUrl;
    /**
     * Rewritten when the details callback supplies a poster, so the play and trailer intents send
     * the newest image.
     */
    private String posterUrl;
    private String categoryName;
    private String categoryId;
    /**
     * Trimmed description currently shown. It is kept separate from descText so an empty details
     * result can leave an earlier text in place.
     */
    private String synopsisText = "";
    private com.obnolia.managers.MovieFavoritesManager favoritesManager;
    private ImageView backdropImage;
    private ImageView bannerImage;
    private TextView titleText;
    private TextView descText;
    private ImageButton favoriteButton;
    private View playButton;
    private View trailerButton;
    /**
     * Comes from the extra, or from the asynchronous trailer lookup in setupTrailerButton. Empty
     * means the trailer button falls back to a web search.
     */
    private String trailerUrl;
    private TextView infoText;
    private RecyclerView castRecycler;
    private RecyclerView similarRecycler;
    private CastAdapter castAdapter;
    private TmdbManager tmdbManager;
    /**
     * Title and year of the last cast request sent to TmdbManager. Repeated bindCastList calls for
     * the same movie send no second request. Both are cleared on not-found or error so a later
     * call can retry.
     */
    private String lastTmdbCastQueryTitle = "";
    private String lastTmdbCastQueryYear = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the inflated views take
        // the chosen theme's styles. Any key not matched below selects the red theme. If reading
        // the setting throws, no theme is set here and the activity keeps its declared theme.
        try {
            // Ensure theme matches saved preference before inflate
            com.obnolia.managers.SettingsManager sm = new com.obnolia.managers.SettingsManager(this);
            String key = sm.getCurrentThemeKey();
            if ("ocean".equalsIgnoreCase(key)) {
                setTheme(R.style.AppTheme_Ocean);
            } else if ("blue".equalsIgnoreCase(key)) {
                setTheme(R.style.AppTheme_Blue);
            } else if ("green".equalsIgnoreCase(key)) {
                setTheme(R.style.AppTheme_Green);
            } else if ("purple".equalsIgnoreCase(key)) {
                setTheme(R.style.AppTheme_Purple);
            } else {
                setTheme(R.style.AppTheme_Red);
            }
        } catch (Exception ignored) {}

        // Any view looked up after this point only exists once the layout is inflated here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_preview);

        // Initialize managers
        favoritesManager = new com.obnolia.managers.MovieFavoritesManager(this);
        
        // Initialize views
        backdropImage = findViewById(R.id.previewBackdrop);
        bannerImage = findViewById(R.id.previewBanner);
        titleText = findViewById(R.id.previewTitle);
        infoText = null;
        descText = findViewById(R.id.previewDescription);
        favoriteButton = findViewById(R.id.previewFavorite);
        playButton = findViewById(R.id.previewPlay);
        trailerButton = findViewById(R.id.previewTrailer);
        castRecycler = findViewById(R.id.castRecycler);
        similarRecycler = findViewById(R.id.similarRecycler);
        castAdapter = new CastAdapter();
        tmdbManager = new TmdbManager(this);
        
        // Ensure focus/touch enabled (especially for Android TV remotes)
        try {
            // Making the buttons focusable lets a D-pad move between them. Focusable-in-touch-mode
            // means a touch on an unfocused button first moves focus, and the play button's touch
            // listener further down handles that case.
            favoriteButton.setClickable(true);
            favoriteButton.setFocusable(true);
            favoriteButton.setFocusableInTouchMode(true);
            playButton.setEnabled(true);
            playButton.setClickable(true);
            playButton.setFocusable(true);
            playButton.setFocusableInTouchMode(true);
            // Request initial focus on the play button for discoverability on D-pad
            playButton.requestFocus();
        } catch (Exception ignored) {}

        // Get intent extras
        movieId = getIntent().getStringExtra(EXTRA_ID);
        // These four may stay null. The safe-wrapped values below are never null and are already
        // trimmed, so later code can call isEmpty on them directly.
        movieUrl = getIntent().getStringExtra(EXTRA_URL);
        posterUrl = getIntent().getStringExtra(EXTRA_POSTER);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String year = safe(getIntent().getStringExtra(EXTRA_YEAR));
        String rating = safe(getIntent().getStringExtra(EXTRA_RATING));
        String duration = safe(getIntent().getStringExtra(EXTRA_DURATION));
        String genre = safe(getIntent().getStringExtra(EXTRA_GENRE));
        String desc = getIntent().getStringExtra(EXTRA_DESC);
        categoryName = safe(getIntent().getStringExtra(EXTRA_CATEGORY));
        categoryId = safe(getIntent().getStringExtra(EXTRA_CATEGORY_ID));
        trailerUrl = safe(getIntent().getStringExtra(EXTRA_TRAILER_URL));
        
        // Fallback: if URL missing but ID present, try to resolve from MovieRepository
        try {
            // The repository is consulted only when the stream URL is missing and an ID exists.
            // Each of the other fields is then taken from the match only if the intent left it
            // blank. An intent that carries a URL gets no repository fill, even if its title or
            // description is empty.
            if ((movieUrl == null || movieUrl.trim().isEmpty()) && movieId != null && !movieId.trim().isEmpty()) {
                android.util.Log.w("MoviePreview", "EXTRA_URL empty, trying to resolve from repository for ID=" + movieId);
                com.obnolia.models.Movie movie = com.obnolia.managers.MovieRepository.findById(movieId);
                if (movie != null) {
                    if (movieUrl == null || movieUrl.trim().isEmpty()) {
                        movieUrl = movie.streamUrl;
                    }
                    if ((posterUrl == null || posterUrl.trim().isEmpty()) && movie.posterUrl != null) {
                        // Only a non-null posterUrl on the model triggers this, but the value
                        // stored is whatever getPosterImageUrl returns.
                        posterUrl = movie.getPosterImageUrl();
                    }
                    if ((title == null || title.trim().isEmpty()) && movie.title != null) {
                        title = movie.title;
                    }
                    if ((categoryName == null || categoryName.trim().isEmpty()) && movie.categoryName != null) {
                        categoryName = movie.categoryName;
                    }
                    // Populate description from repo if intent has none
                    if ((desc == null || desc.trim().isEmpty()) && movie.description != null && !movie.description.trim().isEmpty()) {
                        desc = movie.description;
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MoviePreview", "Repository lookup failed: " + e.getMessage(), e);
        }

        // Set movie details
        titleText.setText(title);
        TextView director = findViewById(R.id.previewDirector);
        // Individual metadata fields
        TextView year_tv = findViewById(R.id.previewYear);
        TextView duration_tv = findViewById(R.id.previewDuration);
        TextView rating_tv = findViewById(R.id.previewRating);
        TextView genre_tv = findViewById(R.id.previewGenre);
        // Passing true makes an empty intent description clear synopsisText and show the
        // no-description string. The later call from the details callback passes false, so an
        // empty result there keeps this text.
        applySynopsisText(desc, true);

        if (year_tv != null) {
            year_tv.setText(year);
        }
        if (duration_tv != null) {
            // Metadata views that may be missing from the layout are null-checked. Duration,
            // rating and genre are hidden when empty, so no blank slots show, while year is always
            // set, even to an empty string.
            if (!duration.isEmpty()) { duration_tv.setText(duration); duration_tv.setVisibility(View.VISIBLE); }
            else duration_tv.setVisibility(View.GONE);
        }
        if (rating_tv != null) {
            if (!rating.isEmpty()) { rating_tv.setText(getString(R.string.rating_format, rating)); rating_tv.setVisibility(View.VISIBLE); }
            else rating_tv.setVisibility(View.GONE);
        }
        if (genre_tv != null) {
            if (!genre.isEmpty()) { genre_tv.setText(genre.toUpperCase()); genre_tv.setVisibility(View.VISIBLE); }
            else genre_tv.setVisibility(View.GONE);
        }
        if (director != null) {
            director.setText("");
        }
        // Load descriptions and posters
        final String desc1 = !TextUtils.isEmpty(synopsisText) ? synopsisText : "";
        // Both images load from the same URL. Glide's thumbnail multiplier first shows a copy at
        // that fraction of the full size (0.1 for the backdrop, 0.25 for the banner) until the
        // full image replaces it. With no poster URL, only the banner gets the default drawable
        // and the backdrop is left as inflated.
        if (!TextUtils.isEmpty(posterUrl)) {
            // Loading flow:
            // 1) Backdrop: very small (thumbnail) for low bandwidth
            // 2) Main poster: lighter thumbnail first, with placeholder/error fallback
            // 3) After details load, title/desc and poster may be updated
            Glide.with(this)
                 .load(posterUrl)
                 .thumbnail(0.1f)
                 .dontAnimate()
                 .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                 .centerCrop()
                 .into(backdropImage);
            Glide.with(this)
                 .load(posterUrl)
                 .thumbnail(0.25f)
                 .dontAnimate()
                 .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                 .centerCrop()
                 .placeholder(R.drawable.default_movie_poster)
                 .error(R.drawable.default_movie_poster)
                 .into(bannerImage);
        } else {
            bannerImage.setImageResource(R.drawable.default_movie_poster);
        }
        
        // If some metadata/description is missing, try to fetch details from Xtream
        if ((desc1.isEmpty() || genre.isEmpty() || duration.isEmpty()) && !TextUtils.isEmpty(movieId)) {
            try {
                MovieDetailsManager mdm = new MovieDetailsManager(this);
                if (mdm.isXtreamConfigured()) {
                    mdm.fetchVodInfo(movieId, new MovieDetailsManager.DetailsCallback() {
                        @Override
                        public void onSuccess(MovieDetailsManager.MovieDetails d) {
                            // View updates go through runOnUiThread, so they run on the main
                            // thread whichever thread delivers the callback. A screen left
                            // meanwhile takes no image loads.
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                // Each value from the details replaces the shown one only when it
                                // is non-empty, so a partial response never blanks out intent
                                // data.
                                if (!TextUtils.isEmpty(d.title)) {
                                    titleText.setText(d.title);
                                }
                                if (year_tv != null && !TextUtils.isEmpty(d.year)) year_tv.setText(d.year);
                                if (duration_tv != null && !TextUtils.isEmpty(d.duration)) {
                                    duration_tv.setText(d.duration);
                                    duration_tv.setVisibility(View.VISIBLE);
                                }
                                if (rating_tv != null && !TextUtils.isEmpty(d.rating)) {
                                    rating_tv.setText(getString(R.string.rating_format, d.rating));
                                    rating_tv.setVisibility(View.VISIBLE);
                                }
                                if (genre_tv != null && !TextUtils.isEmpty(d.genre)) {
                                    genre_tv.setText(d.genre.toUpperCase());
                                    genre_tv.setVisibility(View.VISIBLE);
                                }
                                if (director != null && !TextUtils.isEmpty(d.director)) {
                                    director.setText(getString(R.string.director_label, d.director));
                                }
                                applySynopsisText(d.description, false);
                                // Rebinding with the fetched cast list and title lets bindCastList
                                // replace or enrich the cast row. Similar movies are matched
                                // against the title now on screen and the fetched genre, and a
                                // fresh adapter replaces the earlier list.
                                bindCastList(d.cast, d.title, d.year);
                                bindSimilarMovies(categoryName, d.genre, titleText.getText().toString());
                                // Final image swap after data arrives (from details)
                                String newPoster = firstNonEmpty(d.poster, posterUrl);
                                if (!TextUtils.isEmpty(newPoster)) {
                                    posterUrl = newPoster; // update for play intent
                                    Glide.with(MoviePreviewActivity.this)
                                         .load(newPoster)
                                         .thumbnail(0.25f)
                                         .dontAnimate()
                                         .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                         .centerCrop()
                                         .placeholder(R.drawable.default_movie_poster)
                                         .error(R.drawable.default_movie_poster)
                                         .into(bannerImage);
                                }
                                if (!TextUtils.isEmpty(d.backdrop)) {
                                    Glide.with(MoviePreviewActivity.this)
                                         .load(d.backdrop)
                                         .thumbnail(0.1f)
                                         .dontAnimate()
                                         .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                         .centerCrop()
                                         .into(backdropImage);
                                }
                            });
                        }
                        // A failed details request leaves the screen showing intent and repository
                        // data, with no message to the user.
                        @Override public void onError(String error) { /* ignore */ }
                    });
                }
            } catch (Exception ignored) {}
        }

        // Set favorite icon state
        updateFavoriteIcon();
        
        // Favorite button click listener
        favoriteButton.setOnClickListener(v -> {
            // Without an ID nothing is toggled and no toast is shown. The toast reads the state
            // back after the toggle instead of assuming it flipped.
            if (!TextUtils.isEmpty(movieId)) {
                // The key is the plain movie id, the one the favourites category and home's row
                // read back. It must stay identical to the key in updateFavoriteIcon.
                String movieKey = movieId;
                favoritesManager.toggleFavorite(movieKey);
                updateFavoriteIcon();
                
                boolean isFav = favoritesManager.isFavorite(movieKey);
                Toast.makeText(this, isFav ? R.string.added_to_favorites : R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Play button click listener
        playButton.setOnClickListener(v -> {
            android.util.Log.d("MoviePreview", "Play button clicked");
            // Fallback: si movieUrl vacío, intentar construir Xtream
            if (TextUtils.isEmpty(movieUrl)) {
                String built = buildXtreamVodUrlFallback(movieId);
                if (!TextUtils.isEmpty(built)) {
                    movieUrl = built;
                }
            }
            if (TextUtils.isEmpty(movieUrl)) {
                android.util.Log.e("MoviePreview", "Movie URL is empty after fallback!");
                Toast.makeText(this, R.string.invalid_stream_url, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                android.util.Log.d("MoviePreview", "Starting MoviePlayerActivity");
                // The player receives the title currently on screen, which may be the fetched one,
                // and the poster as updated by the details callback.
                Intent intent = new Intent(this, MoviePlayerActivity.class);
                intent.putExtra("movie_id", movieId);
                intent.putExtra("movie_title", titleText.getText().toString());
                intent.putExtra("movie_url", movieUrl);
                intent.putExtra("movie_poster", posterUrl);
                intent.putExtra("movie_category_id", categoryId);
                android.util.Log.d("MoviePreview", "About to call startActivity...");
                startActivity(intent);
                android.util.Log.d("MoviePreview", "startActivity called successfully");
            } catch (Exception e) {
                android.util.Log.e("MoviePreview", "Error starting MoviePlayerActivity: " + e.getMessage(), e);
                Toast.makeText(this, getString(R.string.movie_preview_error_start_player, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        // Perform a click when a touch on the play button is released while the button lacks
        // focus: such a tap would only focus it. A focused button clicks through onTouchEvent.
        try {
            // The listener returns false, so the view's own touch handling still runs after it.
            // performClick is forced only on release while the button is unfocused, as the comment
            // above explains.
            playButton.setOnTouchListener((v, ev) -> {
                if (ev != null && ev.getAction() == android.view.MotionEvent.ACTION_UP && !v.isFocused()) {
                    v.performClick();
                }
                return false;
            });
        } catch (Exception ignored) {}
        // Trailer button behavior
        setupTrailerButton(title, year);
        // Setup lists
        if (castRecycler != null) {
            castRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            castRecycler.setHasFixedSize(true);
            castRecycler.setAdapter(castAdapter);
        }
        if (similarRecycler != null) {
            similarRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            similarRecycler.setHasFixedSize(true);
        }
        // Bind static/async cast and similar movies
        bindCastList(null, title, year);
        bindSimilarMovies(categoryName, genre, title);
    }

    private void setupTrailerButton(String title, String year) {
        try {
            if (trailerButton == null) return;
            // Initial visibility: show if a title is available
            boolean canShow = !TextUtils.isEmpty(title);
            trailerButton.setVisibility(canShow ? View.VISIBLE : View.GONE);
            // If movie intent provided trailer URL, bind it
            if (!TextUtils.isEmpty(trailerUrl)) {
                trailerButton.setVisibility(View.VISIBLE);
                trailerButton.setOnClickListener(v -> openTrailer(trailerUrl));
                return;
            }
            // If TMDB configured, try fetching trailer URL
            if (tmdbManager != null && tmdbManager.isConfigured() && !TextUtils.isEmpty(title)) {
                final String titleFinal = title;
                // The lookup is asynchronous. The search listener set further down applies until a
                // URL arrives, and then onSuccess replaces it with a listener that opens the found
                // URL. Not-found and errors keep the search behaviour.
                tmdbManager.fetchMovieTrailerUrl(titleFinal, year, new com.obnolia.managers.TmdbManager.TrailerCallback() {
                    @Override
                    public void onSuccess(String url) {
                        trailerUrl = url;
                        runOnUiThread(() -> {
                            if (trailerButton != null) {
                                trailerButton.setVisibility(View.VISIBLE);
                                trailerButton.setOnClickListener(v -> openTrailer(trailerUrl));
                            }
                        });
                    }
                    @Override public void onNotFound() { }
                    @Override public void onError(String message) { /* ignore */ }
                });
            }
            // Fallback click => search on YouTube
            if (trailerButton.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(trailerUrl) && !TextUtils.isEmpty(title)) {
                    trailerButton.setOnClickListener(v -> openTrailerSearch(title, year));
                }
            }
        } catch (Exception ignored) {}
    }

    private void openTrailer(String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            String lower = url.toLowerCase();
            // The suffix test is case-insensitive and runs on the whole string. For example,
            // "clip.MP4" is treated as direct and opened in MoviePlayerActivity, while
            // "clip.mp4?sig=1" is not and goes to TrailerActivity.
            boolean isDirect = lower.endsWith(".mp4") || lower.endsWith(".m3u8") || lower.endsWith(".mkv") || lower.endsWith(".ts");
            if (isDirect) {
                Intent intent = new Intent(this, MoviePlayerActivity.class);
                // The localized trailer label is preferred, and the on-screen title is used only
                // when that string is empty. No movie_id is sent, so the player gets no movie ID
                // for this trailer.
                intent.putExtra("movie_title", firstNonEmpty(getString(R.string.trailer), titleText != null ? titleText.getText().toString() : ""));
                intent.putExtra("movie_url", url);
                intent.putExtra("movie_poster", posterUrl);
                intent.putExtra("movie_category_id", categoryId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, TrailerActivity.class);
                intent.putExtra("trailer_title", firstNonEmpty(getString(R.string.trailer), titleText != null ? titleText.getText().toString() : ""));
                intent.putExtra("trailer_url", url);
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.movie_preview_trailer_open_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void openTrailerSearch(String title, String year) {
        try {
            // For example, title "Night Road" with year "2001" gives the query "Night Road trailer
            // 2001". URLEncoder turns it into "Night+Road+trailer+2001" before it is appended to
            // the YouTube results address and opened with ACTION_VIEW.
            String query = title + " trailer" + (TextUtils.isEmpty(year) ? "" : (" " + year));
            String url = "https://www.youtube.com/results?search_query=" + java.net.URLEncoder.encode(query, "UTF-8");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.movie_preview_trailer_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateFavoriteIcon() {
        String movieKey = movieId;
        // Uses the same plain-ID key as the favourite click handler. With no ID the outline icon
        // is shown and the favourites manager is not queried.
        boolean isFav = !TextUtils.isEmpty(movieId) && favoritesManager.isFavorite(movieKey);
        favoriteButton.setImageResource(
            isFav ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_outline
        );
    }

    /**
     * A non-empty candidate always replaces the synopsis. An empty one clears it only when
     * allowEmptyOverride is true. For example, after "Plot" is shown, a call with "" and false
     * leaves "Plot" in place, while "" and true shows the no-description string.
     */
    private void applySynopsisText(String candidate, boolean allowEmptyOverride) {
        if (!TextUtils.isEmpty(candidate)) {
            synopsisText = candidate.trim();
        } else if (allowEmptyOverride) {
            synopsisText = "";
        }

        if (descText != null) {
            if (TextUtils.isEmpty(synopsisText)) {
                descText.setText(getString(R.string.no_description));
            } else {
                descText.setText(synopsisText);
            }
        }
    }

    /**
     * Turns null into "" and trims, so callers can use isEmpty without null checks.
     */
    private String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Only the first value is tested, so the second may itself be empty or null.
     */
    private String firstNonEmpty(String a, String b) { return !TextUtils.isEmpty(a) ? a : b; }

    private void bindCastList(String castCsv, String fallbackTitle, String fallbackYear) {
        try {
            String source = castCsv != null ? castCsv.trim() : "";
            LinkedHashMap<String, CastAdapter.Actor> dedup = new LinkedHashMap<>();
            if (!TextUtils.isEmpty(source)) {
                // The regex splits on runs of commas, pipes, slashes, newlines and semicolons. For
                // example, "Actor One, actor one | Actor Two (voice)" yields "Actor One" and
                // "Actor Two". The lower-cased key drops the duplicate but keeps the first
                // spelling, and LinkedHashMap keeps source order. The size check after each insert
                // stops at 20 names.
                String[] raw = source.split("[,|/\\n;]+");
                for (String entry : raw) {
                    String normalized = normalizeActorName(entry);
                    if (TextUtils.isEmpty(normalized)) continue;
                    String key = normalized.toLowerCase();
                    if (!dedup.containsKey(key)) {
                        dedup.put(key, new CastAdapter.Actor(normalized, null));
                    }
                    if (dedup.size() >= 20) break;
                }
            }

            List<CastAdapter.Actor> parsedActors = new java.util.ArrayList<>(dedup.values());
            boolean hasLocalActors = !parsedActors.isEmpty();
            // An empty parse leaves the adapter as it is, so a call with no cast string never
            // clears a list already shown.
            if (castAdapter != null && hasLocalActors) {
                castAdapter.setItems(parsedActors);
            }

            if (tmdbManager == null || !tmdbManager.isConfigured()) {
                return;
            }

            if (hasLocalActors) {
                // Photos are requested only for the first 12 names, one request each. Each reply
                // updates the entry matching that name, so replies may arrive in any order.
                int maxPhotos = Math.min(12, parsedActors.size());
                for (int i = 0; i < maxPhotos; i++) {
                    String personName = parsedActors.get(i).name;
                    tmdbManager.fetchPersonProfileUrl(personName, new TmdbManager.PersonImageCallback() {
                        @Override
                        public void onSuccess(String imageUrl) {
                            runOnUiThread(() -> {
                                if (castAdapter != null) {
                                    castAdapter.updateImageForName(personName, imageUrl);
                                }
                            });
                        }

                        @Override
                        public void onNotFound() { }

                        @Override
                        public void onError(String message) { }
                    });
                }
            }

            // The fetched title is preferred, then the title on screen. Without any title no cast
            // lookup is sent.
            String titleCandidate = !TextUtils.isEmpty(fallbackTitle)
                    ? fallbackTitle
                    : (titleText != null ? titleText.getText().toString() : "");
            String yearCandidate = !TextUtils.isEmpty(fallbackYear) ? fallbackYear : "";
            if (TextUtils.isEmpty(titleCandidate)) {
                return;
            }

            String normalizedTitle = titleCandidate.trim();
            String normalizedYear = yearCandidate != null ? yearCandidate.trim() : "";
            // The title compares case-insensitively and the year exactly after trimming. The
            // fields are set before the asynchronous request returns, so a second call made while
            // the first is pending is also suppressed.
            boolean sameQuery = !TextUtils.isEmpty(lastTmdbCastQueryTitle)
                    && lastTmdbCastQueryTitle.equalsIgnoreCase(normalizedTitle)
                    && safe(lastTmdbCastQueryYear).equals(normalizedYear);
            if (sameQuery) {
                return;
            }
            lastTmdbCastQueryTitle = normalizedTitle;
            lastTmdbCastQueryYear = normalizedYear;

            // Captured per call. A lookup sent when no names were parsed replaces the list with up
            // to 20 results, otherwise results only add photos to names already shown.
            final boolean hadLocalActors = hasLocalActors;
            tmdbManager.fetchMovieCast(normalizedTitle, TextUtils.isEmpty(normalizedYear) ? null : normalizedYear, new TmdbManager.CastListCallback() {
                @Override
                public void onSuccess(List<TmdbManager.CastMember> cast) {
                    if (cast == null || cast.isEmpty()) return;
                    runOnUiThread(() -> {
                        if (castAdapter == null) return;
                        if (!hadLocalActors) {
                            List<CastAdapter.Actor> actors = new java.util.ArrayList<>();
                            for (TmdbManager.CastMember m : cast) {
                                if (m == null || TextUtils.isEmpty(m.name)) continue;
                                actors.add(new CastAdapter.Actor(m.name, m.profileUrl));
                                if (actors.size() >= 20) break;
                            }
                            if (!actors.isEmpty()) castAdapter.setItems(actors);
                        } else {
                            for (TmdbManager.CastMember m : cast) {
                                // Only members with both a name and a photo URL are used here,
                                // because this branch changes images, not names.
                                if (m == null || TextUtils.isEmpty(m.name) || TextUtils.isEmpty(m.profileUrl)) continue;
                                castAdapter.updateImageForName(m.name, m.profileUrl);
                            }
                        }
                    });
                }

                @Override
                public void onNotFound() {
                    // Clearing the last-query fields lets a later bindCastList call for the same
                    // title try again.
                    lastTmdbCastQueryTitle = "";
                    lastTmdbCastQueryYear = "";
                }

                @Override
                public void onError(String message) {
                    lastTmdbCastQueryTitle = "";
                    lastTmdbCastQueryYear = "";
                }
            });
        } catch (Exception ignored) {}
    }

    private String normalizeActorName(String raw) {
        if (raw == null) return "";
        String name = raw.trim();
        if (name.isEmpty()) return "";

        // The text from the first '(' onward is dropped, except when '(' is the first character.
        // After that, anything from the first " as " or ":" is cut, and runs of whitespace
        // collapse to one space. For example, "Actor One as Captain (voice)" becomes "Actor One",
        // while "(uncredited)" stays whole.
        int idxParen = name.indexOf('(');
        if (idxParen > 0) {
            name = name.substring(0, idxParen);
        }

        if (name.contains(" as ")) {
            name = name.split(" as ", 2)[0];
        }
        if (name.contains(":")) {
            name = name.split(":", 2)[0];
        }

        return name.replaceAll("\\s{2,}", " ").trim();
    }

    private void bindSimilarMovies(String category, String genre, String currentTitle) {
        try {
            // The pool is the current category when it has a name, otherwise every movie in the
            // repository.
            List<com.obnolia.models.Movie> pool = !TextUtils.isEmpty(category)
                    ? MovieRepository.getByCategory(category)
                    : MovieRepository.getAllMovies();
            List<com.obnolia.models.Movie> similar = new java.util.ArrayList<>();
            String g = genre != null ? genre.trim().toLowerCase() : "";
            String[] titleTokens = currentTitle != null ? currentTitle.toLowerCase().split("\\s+") : new String[0];
            for (com.obnolia.models.Movie m : pool) {
                if (m == null || m.title == null) continue;
                // The exact, case-sensitive title match skips the current movie. A copy whose
                // title differs only in case is still listed.
                if (currentTitle != null && m.title.equals(currentTitle)) continue;
                boolean ok = false;
                // A candidate qualifies if its genre contains the current genre as a substring, or
                // if its title contains any word of the current title longer than three
                // characters. For example, with current title "The Dark Night" only "dark" and
                // "night" count, so "Dark Water" matches and "The End" does not.
                if (!g.isEmpty() && m.genre != null && m.genre.toLowerCase().contains(g)) ok = true;
                if (!ok && titleTokens.length > 0) {
                    String lt = m.title.toLowerCase();
                    int hits = 0; for (String t : titleTokens) { if (t.length() > 3 && lt.contains(t)) hits++; }
                    if (hits >= 1) ok = true;
                }
                if (ok) similar.add(m);
                if (similar.size() >= 20) break;
            }
            // When nothing matched, the first 20 usable pool entries fill the row, so the list is
            // empty only when the pool itself is.
            if (similar.isEmpty()) {
                // fill with first items from the same pool
                for (com.obnolia.models.Movie m : pool) {
                    if (m == null || m.title == null) continue;
                    if (currentTitle != null && m.title.equals(currentTitle)) continue;
                    similar.add(m);
                    if (similar.size() >= 20) break;
                }
            }
            SimilarMoviesAdapter adapter = new SimilarMoviesAdapter();
            adapter.setItems(similar);
            adapter.setOnMovieClick(movie -> {
                // Opens another preview for the chosen movie. Category ID and trailer URL are not
                // passed, so the new screen starts with those empty.
                Intent i = new Intent(this, MoviePreviewActivity.class);
                i.putExtra(MoviePreviewActivity.EXTRA_ID, movie.id);
                i.putExtra(MoviePreviewActivity.EXTRA_TITLE, movie.title);
                i.putExtra(MoviePreviewActivity.EXTRA_POSTER, movie.getPosterImageUrl());
                i.putExtra(MoviePreviewActivity.EXTRA_URL, movie.streamUrl);
                i.putExtra(MoviePreviewActivity.EXTRA_CATEGORY, movie.categoryName);
                i.putExtra(MoviePreviewActivity.EXTRA_YEAR, movie.year);
                i.putExtra(MoviePreviewActivity.EXTRA_RATING, movie.rating);
                i.putExtra(MoviePreviewActivity.EXTRA_DURATION, movie.duration);
                i.putExtra(MoviePreviewActivity.EXTRA_GENRE, movie.genre);
                i.putExtra(MoviePreviewActivity.EXTRA_DESC, movie.description);
                startActivity(i);
            });
            if (similarRecycler != null) similarRecycler.setAdapter(adapter);
        } catch (Exception ignored) {}
    }
    
    /**
     * Backup para construir URL VOD de Xtream si llegó vacía.
     * Usa xtream_* de tvix_data y genera con extensión .mp4
     */
    private String buildXtreamVodUrlFallback(String vodId) {
        try {
            // Returns null when the ID or any stored connection value is missing. The play handler
            // then shows its invalid-URL message.
            if (TextUtils.isEmpty(vodId)) return null;
            android.content.SharedPreferences p = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String host = p.getString("xtream_host", null);
            String user = p.getString("xtream_username", null);
            String pass = p.getString("xtream_password", null);
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) return null;
            // Normalizar host: agregar esquema si falta y asegurar barra final
            if (!host.startsWith("http")) {
                host = "http://" + host;
            }
            if (!host.endsWith("/")) host += "/";
            String ext = ".mp4"; // fallback general
            return host + String.format(java.util.Locale.US, "movie/%s/%s/%s%s", Uri.encode(user), Uri.encode(pass), vodId, ext);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
