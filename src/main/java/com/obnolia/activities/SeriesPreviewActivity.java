/*
 * Builds the screen that previews one series before playback: it fills the views from intent
 * extras first, then replaces them with the full record that SeriesManager returns. onCreate binds
 * the views, reads the id, title and poster extras, and sets up the three lists. It then calls
 * loadSeriesInfo, whose listener stores the result in seriesInfo and calls applySeriesInfo.
 * applySeriesInfo fills the metadata and then refreshes the favorite, trailer, seasons and cast
 * sections from that shared field. Picking a season rebuilds the episode list, and clicking an
 * episode starts SeriesPlayerActivity with that episode's URL and numbers as extras.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.obnolia.R;
import com.obnolia.adapters.EpisodeListAdapter;
import com.obnolia.adapters.SeasonsAdapter;
import com.obnolia.adapters.SeriesCastAdapter;
import com.obnolia.managers.SeriesFavoritesManager;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.TmdbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Series preview screen.
 * Shows metadata, genres, seasons, cast and episode list before launching playback.
 */
public class SeriesPreviewActivity extends AppCompatActivity implements EpisodeListAdapter.OnEpisodeClickListener {

    /**
     * Log tag, used for the trailer and cast lookup warnings.
     */
    private static final String TAG = "SeriesPreviewActivity";

    /**
     * Intent extra keys read in onCreate; the id is required, because without it loadSeriesInfo
     * shows an error and closes the screen, while title and poster only prefill the views.
     */
    public static final String EXTRA_ID = "series_id";
    public static final String EXTRA_TITLE = "series_title";
    public static final String EXTRA_POSTER = "series_poster";

    private SeriesManager seriesManager;

    private ImageView posterImage;
    private ImageView ratingIcon;
    private TextView titleText;
    private TextView yearText;
    private TextView ratingText;
    private TextView descriptionText;
    private MaterialButton trailerButton;
    private ChipGroup genreGroup;
    private TextView episodesLabel;

    private RecyclerView seasonsRecyclerView;
    private RecyclerView episodesRecyclerView;
    private RecyclerView castRecyclerView;

    private EpisodeListAdapter episodeAdapter;
    private SeasonsAdapter seasonAdapter;
    private SeriesCastAdapter castAdapter;

    /**
     * Stays null until the load listener fires, which is why every bind and update method checks
     * it before use.
     */
    private SeriesManager.SeriesInfo seriesInfo;
    /**
     * Starts as the title extra; applySeriesInfo falls back to the series name only when the extra
     * was empty, and playEpisode sends it to the player as the series title.
     */
    private String seriesTitle;
    private String posterUrl;
    private String seriesId;

    private ImageButton backButton;
    private ImageButton favoriteButton;
    private SeriesFavoritesManager favoritesManager;
    /**
     * Empty means no trailer; updateTrailerButton resets and refills it, and openTrailer refuses
     * to act while it is empty.
     */
    private String trailerUrl = "";
    private TmdbManager tmdbManager;

    /**
     * Position in seriesInfo.seasons, not a season number, set by bindSeasons and selectSeason.
     */
    private int selectedSeasonIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_series_preview);

        seriesManager = new SeriesManager(this);
        favoritesManager = new SeriesFavoritesManager(this);
        tmdbManager = new TmdbManager(this);

        // Initialize views
    posterImage = findViewById(R.id.seriesPreviewPoster);
    // Looked up only locally and null-checked, so the layout may omit this container.
    android.view.View posterCard = findViewById(R.id.posterCard);
        ratingIcon = findViewById(R.id.seriesPreviewRatingIcon);
        titleText = findViewById(R.id.seriesPreviewTitle);
        yearText = findViewById(R.id.seriesPreviewYear);
        ratingText = findViewById(R.id.seriesPreviewRating);
        descriptionText = findViewById(R.id.seriesPreviewDescription);
        genreGroup = findViewById(R.id.seriesGenresGroup);
    episodesLabel = findViewById(R.id.episodesLabel);
        seasonsRecyclerView = findViewById(R.id.seasonsRecyclerView);
        episodesRecyclerView = findViewById(R.id.episodesRecyclerView);
    castRecyclerView = findViewById(R.id.castRecyclerView);
        backButton = findViewById(R.id.seriesPreviewBack);
    favoriteButton = findViewById(R.id.seriesPreviewFavorite);
    trailerButton = findViewById(R.id.seriesPreviewTrailer);

        // Any of these extras may be absent; the id is checked in loadSeriesInfo, the other two
        // with TextUtils.isEmpty.
        seriesId = getIntent().getStringExtra(EXTRA_ID);
        seriesTitle = getIntent().getStringExtra(EXTRA_TITLE);
        posterUrl = getIntent().getStringExtra(EXTRA_POSTER);

        if (!TextUtils.isEmpty(seriesTitle)) {
            titleText.setText(seriesTitle);
        }
        // Glide's error drawable covers a failed download, and the catch covers an exception
        // thrown while building the request, so the default poster shows in either case.
        if (!TextUtils.isEmpty(posterUrl)) {
            try {
                Glide.with(this)
                        .load(posterUrl)
                        .placeholder(R.drawable.default_series_poster)
                        .error(R.drawable.default_series_poster)
                        .into(posterImage);
            } catch (Exception e) {
                posterImage.setImageResource(R.drawable.default_series_poster);
            }
        } else {
            posterImage.setImageResource(R.drawable.default_series_poster);
        }

    // Poster should not be focusable/clickable in preview
    posterImage.setClickable(false);
    // Keeps focus off the poster and its card so it goes to the buttons and lists.
    posterImage.setFocusable(false);
    if (posterCard != null) {
        posterCard.setClickable(false);
        posterCard.setFocusable(false);
    }

        // Must run before loadSeriesInfo, because applySeriesInfo feeds the season and cast
        // adapters created here.
        setupRecyclerViews();

    backButton.setOnClickListener(v -> onBackPressed());
    if (favoriteButton != null) {
        favoriteButton.setOnClickListener(v -> toggleFavorite());
        updateFavoriteState();
    }
    if (trailerButton != null) {
        trailerButton.setOnClickListener(v -> openTrailer());
        // Hidden until updateTrailerButton finds a trailer URL in the loaded info.
        trailerButton.setVisibility(View.GONE);
    }

        // Called last, so every view and adapter the listener touches already exists.
        loadSeriesInfo();
    }

    private void setupRecyclerViews() {
        // Seasons (vertical)
        seasonAdapter = new SeasonsAdapter((seasonNumber, position) -> selectSeason(position));
    LinearLayoutManager seasonsLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    seasonsRecyclerView.setLayoutManager(seasonsLayoutManager);
        seasonsRecyclerView.setAdapter(seasonAdapter);
    // With no item animator, moving the selection redraws rows without change animations.
    seasonsRecyclerView.setItemAnimator(null);

        // Episodes (vertical)
        episodesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    episodesRecyclerView.setItemAnimator(null);

        // Cast (horizontal)
        castAdapter = new SeriesCastAdapter();
        castRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        castRecyclerView.setAdapter(castAdapter);
        castRecyclerView.setItemAnimator(null);
    }

    private void loadSeriesInfo() {
        // Without an id there is nothing to request, so the user gets the network error text and
        // the screen finishes.
        if (TextUtils.isEmpty(seriesId)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        seriesManager.loadSeriesInfo(seriesId, new SeriesManager.SeriesInfoListener() {
            @Override
            public void onSeriesInfoLoaded(SeriesManager.SeriesInfo info) {
                // A screen left meanwhile takes no image loads.
                if (isFinishing() || isDestroyed()) return;
                seriesInfo = info;
                applySeriesInfo();
            }

            @Override
            public void onError(String error) {
                // On failure the screen stays open with whatever title and poster came from the
                // intent, and the message falls back to the generic network error when null.
                Toast.makeText(SeriesPreviewActivity.this,
                        error != null ? error : getString(R.string.network_error),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void applySeriesInfo() {
        if (seriesInfo == null) {
            return;
        }

        SeriesManager.Series series = seriesInfo.series;
        // Passed to the season adapter even when series is null, with series.name as the fallback
        // when getName is empty.
        String resolvedSeriesName = seriesInfo.getName();
        if (TextUtils.isEmpty(resolvedSeriesName) && series != null) {
            resolvedSeriesName = series.name;
        }
        if (seasonAdapter != null) {
            seasonAdapter.setSeriesTitle(resolvedSeriesName);
        }

        if (series != null) {
            String name = seriesInfo.getName();
            if (!TextUtils.isEmpty(name)) {
                titleText.setText(name);
            }

            // Release year
            yearText.setText(extractYear(series.releaseDate));
            // Visibility follows the text just set, so an empty year from extractYear hides the
            // field.
            yearText.setVisibility(TextUtils.isEmpty(yearText.getText()) ? View.GONE : View.VISIBLE);

            // Rating
            String ratingValue = safe(series.rating);
            // Empty, "0" and "0.0" count as unrated and hide both the text and the star; for
            // example "7.5" is shown, but "0.00" is also shown because only those exact strings
            // are filtered.
            if (!TextUtils.isEmpty(ratingValue) && !"0".equals(ratingValue) && !"0.0".equals(ratingValue)) {
                ratingText.setText(ratingValue);
                ratingText.setVisibility(View.VISIBLE);
                ratingIcon.setVisibility(View.VISIBLE);
            } else {
                ratingText.setVisibility(View.GONE);
                ratingIcon.setVisibility(View.GONE);
            }

            // Genres (split by comma/slash/pipe if present)
            updateGenreChips(series.genre);

            // Description
            String plot = seriesInfo.getPlot();
            if (!TextUtils.isEmpty(plot)) {
                descriptionText.setText(plot);
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Poster (prefer latest cover)
            String cover = seriesInfo.getCover();
            // A non-empty cover replaces the poster loaded from the intent extra; an empty one
            // resets it to the default drawable.
            if (!TextUtils.isEmpty(cover)) {
                Glide.with(this)
                        .load(cover)
                        .placeholder(R.drawable.default_series_poster)
                        .error(R.drawable.default_series_poster)
                        .into(posterImage);
            } else {
                posterImage.setImageResource(R.drawable.default_series_poster);
            }

            // The intent title wins, so the player later gets the title the user came from, not
            // the server name.
            seriesTitle = !TextUtils.isEmpty(seriesTitle) ? seriesTitle : series.name;
        }

    // Update favorite state, trailer, seasons and cast
    updateFavoriteState();
    // These four run even when series is null, since favorites use seriesId and trailer and
    // seasons read seriesInfo directly.
    updateTrailerButton();
    bindSeasons();
    bindCast(series != null ? series.cast : null);
    }

    private void updateGenreChips(String genreText) {
        if (genreGroup == null) {
            return;
        }

        // Chips from an earlier call are removed first, so repeated calls do not stack genres.
        genreGroup.removeAllViews();
        if (TextUtils.isEmpty(genreText)) {
            genreGroup.setVisibility(View.GONE);
            return;
        }

        // Splits on comma, slash or pipe, for example "Drama, Action/Comedy" gives three chips,
        // while "Drama,,|" gives one, because blank parts are skipped.
        String[] genres = genreText.split("[,/|]");
        int added = 0;
        for (String raw : genres) {
            String genre = raw != null ? raw.trim() : "";
            if (genre.isEmpty()) {
                continue;
            }
            Chip chip = new Chip(this);
            chip.setText(genre);
            chip.setCheckable(false);
            chip.setClickable(false);
            chip.setFocusable(false);
            chip.setEnsureMinTouchTargetSize(false);
            chip.setChipBackgroundColorResource(R.color.tvapp_grayscale_dark);
            chip.setTextColor(ContextCompat.getColor(this, R.color.white));
            genreGroup.addView(chip);
            added++;
        }

        // The group is shown only if at least one non-blank genre made a chip.
        genreGroup.setVisibility(added > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateFavoriteState() {
        // Does nothing when the button is missing or no id was passed, so the icon keeps its
        // layout default.
        if (favoriteButton == null || favoritesManager == null || TextUtils.isEmpty(seriesId)) return;
        boolean isFav = favoritesManager.isFavorite(seriesId);
        favoriteButton.setImageResource(isFav ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_outline);
        // Apply color tint based on state
    int tintRes = isFav ? R.color.tvapp_primary_red : R.color.white;
    favoriteButton.setColorFilter(ContextCompat.getColor(this, tintRes));
    }

    private void toggleFavorite() {
        if (favoritesManager == null || TextUtils.isEmpty(seriesId)) return;
        // After the toggle the state is read again, so the icon and the toast both reflect the
        // stored result, not a guess.
        favoritesManager.toggleFavorite(seriesId);
        updateFavoriteState();
        boolean nowFav = favoritesManager.isFavorite(seriesId);
        Toast.makeText(this, nowFav ? R.string.added_to_favorites : R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
    }

    private void updateTrailerButton() {
        if (trailerButton == null) {
            return;
        }
        // Reset first so a trailer from an earlier call is not reused when the new info has none.
        trailerUrl = "";
        if (seriesInfo != null) {
            trailerUrl = safe(seriesInfo.youtubeTrailer);
        }

        boolean hasTrailer = !TextUtils.isEmpty(trailerUrl);
        trailerButton.setVisibility(hasTrailer ? View.VISIBLE : View.GONE);
        // The click listener is removed when there is no trailer, replacing the one set in
        // onCreate.
        trailerButton.setOnClickListener(hasTrailer ? v -> openTrailer() : null);

        if (hasTrailer) {
            // Posted so the focus request runs after the visibility change is laid out; focus goes
            // to the trailer if shown, otherwise to the favorite button.
            trailerButton.post(() -> trailerButton.requestFocus());
        } else if (favoriteButton != null) {
            favoriteButton.post(() -> favoriteButton.requestFocus());
        }
    }

    private void openTrailer() {
        if (TextUtils.isEmpty(trailerUrl)) {
            Toast.makeText(this, R.string.series_preview_trailer_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The URL is handed to whatever app handles ACTION_VIEW; if none can, startActivity
            // throws and the catch shows the unavailable message.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to open trailer: " + e.getMessage());
            Toast.makeText(this, R.string.series_preview_trailer_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void bindSeasons() {
        // Looked up on each call, since no field holds this label.
        View seasonsLabel = findViewById(R.id.seasonsLabel);
        if (seasonAdapter == null || seasonsRecyclerView == null) {
            return;
        }

        // With no seasons, both season and episode sections are hidden and no adapter data
        // changes.
        if (seriesInfo == null || seriesInfo.seasons == null || seriesInfo.seasons.isEmpty()) {
            if (seasonsLabel != null) {
                seasonsLabel.setVisibility(View.GONE);
            }
            seasonsRecyclerView.setVisibility(View.GONE);
            episodesLabel.setVisibility(View.GONE);
            episodesRecyclerView.setVisibility(View.GONE);
            return;
        } else {
            if (seasonsLabel != null) {
                seasonsLabel.setVisibility(View.VISIBLE);
            }
            seasonsRecyclerView.setVisibility(View.VISIBLE);
        }

        List<Integer> seasonNumbers = new ArrayList<>();
        for (int i = 0; i < seriesInfo.seasons.size(); i++) {
            SeriesManager.Season season = seriesInfo.seasons.get(i);
            if (season == null) continue;
            // Season numbers of zero or below are replaced by position plus one, so numbers 0, 0,
            // 3 at positions 0 to 2 become 1, 2, 3.
            int number = season.seasonNumber > 0 ? season.seasonNumber : (i + 1);
            seasonNumbers.add(number);
        }

        // Reached when every entry in the seasons list was null.
        if (seasonNumbers.isEmpty()) {
            seasonsRecyclerView.setVisibility(View.GONE);
            if (seasonsLabel != null) {
                seasonsLabel.setVisibility(View.GONE);
            }
            episodesLabel.setVisibility(View.GONE);
            episodesRecyclerView.setVisibility(View.GONE);
            return;
        }

        seasonAdapter.setSeasons(seasonNumbers);

        // Starts on the first season that has episodes instead of always the first season, so the
        // episode list is not empty when an earlier season is.
        int initialIndex = findFirstSeasonWithEpisodes();
        selectedSeasonIndex = initialIndex;
    seasonAdapter.setSelectedPosition(initialIndex);
        bindEpisodesForSeason(initialIndex);
    }

    private int findFirstSeasonWithEpisodes() {
        // Returns 0 when no season has episodes; bindEpisodesForSeason then finds an empty list
        // and hides the episode section.
        if (seriesInfo == null || seriesInfo.seasons == null || seriesInfo.seasons.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < seriesInfo.seasons.size(); i++) {
            SeriesManager.Season season = seriesInfo.seasons.get(i);
            if (season != null && season.episodes != null && !season.episodes.isEmpty()) {
                return i;
            }
        }
        return 0;
    }

    private void bindEpisodesForSeason(int index) {
        if (episodesRecyclerView == null || seriesInfo == null || seriesInfo.seasons == null || seriesInfo.seasons.isEmpty()) {
            episodesLabel.setVisibility(View.GONE);
            episodesRecyclerView.setVisibility(View.GONE);
            return;
        }

        // An out-of-range index falls back to the first season instead of throwing.
        if (index < 0 || index >= seriesInfo.seasons.size()) {
            index = 0;
        }

        SeriesManager.Season season = seriesInfo.seasons.get(index);
        // A null season or null episode list is treated as empty.
        List<SeriesManager.Episode> episodes = season != null && season.episodes != null ? season.episodes : Collections.emptyList();

        if (episodes.isEmpty()) {
            episodesLabel.setVisibility(View.GONE);
            episodesRecyclerView.setVisibility(View.GONE);
            // The old adapter is detached so the previous season's episodes are not left attached
            // while hidden.
            episodesRecyclerView.setAdapter(null);
            return;
        }

        episodesLabel.setVisibility(View.VISIBLE);
        episodesRecyclerView.setVisibility(View.VISIBLE);
        // A copy of the episode list goes to the adapter, with this activity as its click
        // listener, so clicks end in playEpisode.
        episodeAdapter = new EpisodeListAdapter(new ArrayList<>(episodes), this);
        episodesRecyclerView.setAdapter(episodeAdapter);

        // Select first episode
    episodeAdapter.setSelectedPosition(0);
    }

    private void bindCast(String castRaw) {
        View castLabel = findViewById(R.id.castLabel);
        // Without an adapter there is nowhere to put cast members, so the whole section is hidden.
        if (castAdapter == null) {
            if (castLabel != null) castLabel.setVisibility(View.GONE);
            if (castRecyclerView != null) castRecyclerView.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(castRaw)) {
            castAdapter.setItems(Collections.emptyList());
            if (castLabel != null) castLabel.setVisibility(View.GONE);
            if (castRecyclerView != null) castRecyclerView.setVisibility(View.GONE);
            return;
        }

        // Splits on newline, comma or pipe, for example "A as B, C: D|E" gives the pairs (A, B),
        // (C, D) and (E, empty).
        String[] parts = castRaw.split("[\\n,|]");
        java.util.List<SeriesCastAdapter.CastMember> items = new java.util.ArrayList<>();
        for (String part : parts) {
            String p = part != null ? part.trim() : "";
            if (p.isEmpty()) continue;
            // Support formats like "Actor as Character"
            String name = p;
            String character = "";
            // " as " is tested before the colon, so "X as Y: Z" yields name X and character "Y:
            // Z".
            if (p.contains(" as ")) {
                String[] nc = p.split(" as ", 2);
                name = nc[0].trim();
                character = nc[1].trim();
            } else if (p.contains(":")) {
                // "Name: Character"
                String[] nc = p.split(":", 2);
                name = nc[0].trim();
                character = nc[1].trim();
            }
            // Each member starts with no image; the TMDb lookups below fill images in later.
            items.add(new SeriesCastAdapter.CastMember(name, character, null));
        }

        if (items.isEmpty()) {
            castAdapter.setItems(Collections.emptyList());
            if (castLabel != null) castLabel.setVisibility(View.GONE);
            if (castRecyclerView != null) castRecyclerView.setVisibility(View.GONE);
            return;
        }

    castAdapter.setItems(items);
        if (castLabel != null) castLabel.setVisibility(View.VISIBLE);
        if (castRecyclerView != null) {
            castRecyclerView.setVisibility(View.VISIBLE);
            // Restores a horizontal layout manager if none is set, since setupRecyclerViews
            // normally provides one.
            if (castRecyclerView.getLayoutManager() == null) {
                castRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            }
        }

        // Fetch TMDb images per actor if possible
        if (tmdbManager != null && tmdbManager.isConfigured()) {
            // At most the first 12 members get a lookup, for example 20 parsed members give 12
            // requests.
            int max = Math.min(items.size(), 12);
            for (int i = 0; i < max; i++) {
                SeriesCastAdapter.CastMember m = items.get(i);
                final String nm = m != null ? m.name : null;
                final String ch = m != null ? m.character : null;
                if (TextUtils.isEmpty(nm)) continue;
                tmdbManager.fetchPersonProfileUrl(nm, new TmdbManager.PersonImageCallback() {
                    @Override
                    public void onSuccess(String profileUrl) {
                        // The adapter is updated through runOnUiThread whatever thread the
                        // callback uses, and the image is matched by the same name and character.
                        runOnUiThread(() -> castAdapter.updateImageForName(nm, ch, profileUrl));
                    }

                    @Override
                    public void onNotFound() {
                        // leave placeholder
                    }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "TMDb cast lookup failed for " + nm + ": " + message);
                    }
                });
            }
        }
    }

    private void selectSeason(int position) {
        if (seriesInfo == null || seriesInfo.seasons == null || seriesInfo.seasons.isEmpty()) {
            return;
        }
        // An out-of-range position falls back to the first season, the same as in
        // bindEpisodesForSeason.
        if (position < 0 || position >= seriesInfo.seasons.size()) {
            position = 0;
        }
        selectedSeasonIndex = position;
    seasonAdapter.setSelectedPosition(position);
        bindEpisodesForSeason(position);
    }

    private String extractYear(String releaseDate) {
        if (TextUtils.isEmpty(releaseDate)) {
            return "";
        }
        // Takes the first run of four digits, so "2019-05-03" gives "2019" and "12345" gives
        // "1234"; text with no such run is returned whole.
        Pattern pattern = Pattern.compile("(\\d{4})");
        Matcher matcher = pattern.matcher(releaseDate);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return releaseDate;
    }

    /**
     * Turns null into an empty string so TextUtils checks and intent extras never get null from
     * these fields.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void onEpisodeClick(SeriesManager.Episode episode, int position) {
        // The adapter position is not needed, since the episode carries its own season and episode
        // numbers.
        playEpisode(episode);
    }

    private void playEpisode(SeriesManager.Episode episode) {
        if (episode == null) {
            Toast.makeText(this, R.string.series_preview_no_episode, Toast.LENGTH_SHORT).show();
            return;
        }

        // An episode without a stream URL is rejected before anything is recorded in recents.
        if (TextUtils.isEmpty(episode.streamUrl)) {
            Toast.makeText(this, R.string.series_player_invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }

        // Add to recent list when user chooses to watch
        try {
            // A failure while recording the recent entry is swallowed, so playback still starts.
            if (seriesInfo != null && seriesInfo.series != null) {
                seriesManager.addToRecent(seriesInfo.series);
            }
        } catch (Exception ignored) {}

        Intent intent = new Intent(this, SeriesPlayerActivity.class);
        intent.putExtra("episode_title", safe(episode.title));
    intent.putExtra("episode_url", episode.streamUrl);
        // Prefers the title from the intent or series name, then the loaded name, then an empty
        // string.
        String seasonTitlePart = !TextUtils.isEmpty(seriesTitle) ? seriesTitle : (seriesInfo != null ? seriesInfo.getName() : "");
        intent.putExtra("series_title", safe(seasonTitlePart));
        try {
            String sid = seriesInfo != null && seriesInfo.series != null ? seriesInfo.series.seriesId : null;
            // The series id extra is added only when the loaded series has a non-empty one.
            if (!TextUtils.isEmpty(sid)) intent.putExtra("series_id", sid);
        } catch (Exception ignored) {}
        // Season and episode numbers come from the episode object, not from the selected season
        // position.
        intent.putExtra("season_number", episode.seasonNum);
        intent.putExtra("episode_number", episode.episodeNum);
        startActivity(intent);
    }
}
