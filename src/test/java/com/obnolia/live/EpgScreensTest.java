/*
 * Robolectric tests that open the EPG and catch-up screens for stream 101 and follow the Intents
 * they start. A click on a programme row leads to IjkPlayerActivity with a timeshift URL built
 * from the content base, the login, the programme length in minutes and its local start time. In
 * the catch-up case, the IjkPlayerActivity is itself built from that Intent, and its next started
 * activity must be MoviePlayerActivity, whose ExoPlayer loads the same URL. A third test gives
 * IjkSeriesPlayerActivity an episode list and checks what it passes on to SeriesPlayerActivity.
 * Each test starts from the playlist seeded in seedPlaylist, with ChannelManager's kept state
 * cleared.
 */
package com.obnolia.live;

import static com.obnolia.live.ChannelScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.CatchUpTvActivity;
import com.obnolia.activities.EpgActivity;
import com.obnolia.activities.IjkPlayerActivity;
import com.obnolia.activities.IjkSeriesPlayerActivity;
import com.obnolia.activities.MoviePlayerActivity;
import com.obnolia.activities.SeriesPlayerActivity;
import com.obnolia.players.VideoPlayerView;
import com.obnolia.managers.ChannelManager;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The EPG screen and the catch-up screen, each hands a programme to the players; the series hand-over. */
@RunWith(RobolectricTestRunner.class)
public class EpgScreensTest {

    /**
     * Programmes are taken to start on multiples of SLOT seconds since the epoch, so flooring a
     * time with / SLOT * SLOT gives the start of its slot. SLOT / 60 = 30 is the minute length the
     * timeshift path carries.
     */
    private static final long SLOT = 1800; // the stand-in's programme length, in seconds

    private Context ctx;

    @Before
    public void seedPlaylist() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        ChannelManager.clearPreloadedCategoriesCache(); // singletons outlive a test; start as a fresh app
        ChannelManager.clearInstance();
    }

    /**
     * Formats epoch seconds as a 24-hour time in the default locale and time zone, the same way
     * the rows show their range; seconds are multiplied by 1000 because Date takes milliseconds.
     */
    private static String hhmm(long seconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** A timeshift path's start: the programme's local start time, as the server reads it. */
    private static String timeshiftStart(long seconds) {
        // Locale.US keeps the digits and separators fixed whatever the default locale, while the
        // time zone stays the default one; a programme starting at 14:30 local time gives its day
        // as yyyy-MM-dd followed by :14-30.
        return new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(seconds * 1000L));
    }

    /**
     * Reads the text of one TextView in the row bound at a given adapter position; a position with
     * no bound view holder yet throws a NullPointerException, which is why the tests wait for rows
     * before reading.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The EPG screen reads the clock Robolectric runs, set to the real time the stand-in uses. */
    @Test
    @Config(instrumentedPackages = {"com.obnolia.activities.EpgActivity", "com.obnolia.adapters.EpgProgramAdapter"})
    public void epgMarksTheProgrammeOnNowAndAFinishedOnePlaysThroughTimeshift() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Floors now to its slot start: with SLOT 1800, a time 1000 s past a slot boundary floors
        // to that boundary, so opened is the start of the programme on now.
        long opened = System.currentTimeMillis() / 1000 / SLOT * SLOT;
        Intent open = new Intent(ctx, EpgActivity.class).putExtra("stream_id", "101").putExtra("channel_name", "Harbor News 24");
        EpgActivity screen = Robolectric.buildActivity(EpgActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.epg_recycler_view);
        // Programmes load asynchronously, so the test waits until at least two rows are bound
        // before reading either.
        waitFor("programmes", () -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Harbor News 24", screen.getSupportActionBar().getTitle().toString());

        long start = opened;
        // If the first row does not start at opened, the clock crossed a boundary between
        // computing opened and the load, so the expected start moves one slot later; only one such
        // crossing is allowed for.
        if (!text(list, 0, R.id.program_time_range).startsWith(hhmm(start))) start += SLOT; // a slot ended meanwhile
        assertEquals(hhmm(start) + " - " + hhmm(start + SLOT), text(list, 0, R.id.program_time_range));
        // The first row is the programme on now and the only one marked; the second row is the
        // following slot and stays unmarked.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.current_indicator).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.current_indicator).getVisibility());
        String title = text(list, 0, R.id.program_title);

        // Moves the main looper's clock a minute past the end of the first programme, so the click
        // below treats it as finished and takes the timeshift path.
        ShadowLooper.idleMainLooper(SLOT + 60, TimeUnit.SECONDS); // the programme on now has finished
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(IjkPlayerActivity.class.getName(), played.getComponent().getClassName());
        // The path carries SLOT / 60 = 30 minutes and the row's local start, so a programme from
        // 14:30 to 15:00 ends in /30/, its day, :14-30/101.ts.
        assertEquals(StandIns.contentBase() + "/timeshift/" + StandIns.username() + "/" + StandIns.password()
                + "/" + SLOT / 60 + "/" + timeshiftStart(start) + "/101.ts", played.getStringExtra("stream_url"));
        assertEquals(title, played.getStringExtra("title"));
    }

    @Test
    public void catchUpOffersAWeekAndPlaysAProgrammeOfTheDayInTheMoviePlayer() throws Exception {
        Intent open = new Intent(ctx, CatchUpTvActivity.class).putExtra("stream_id", "101").putExtra("channel_name", "Harbor News 24");
        CatchUpTvActivity screen = Robolectric.buildActivity(CatchUpTvActivity.class, open).setup().get();
        CalendarView calendar = screen.findViewById(R.id.calendar_view);
        // The calendar's span is turned into whole days by dividing milliseconds by 86400000 and
        // rounding, so an hour gained or lost to daylight saving still counts as 7.
        assertEquals(7, Math.round((calendar.getMaxDate() - calendar.getMinDate()) / 86400000.0));
        RecyclerView grid = screen.findViewById(R.id.catchup_recycler_view);
        waitFor("programmes of the day", () -> grid.findViewHolderForAdapterPosition(0) != null);

        // Builds today's local midnight to find the first programme the grid lists for the current
        // day.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Flooring midnight to a multiple of SLOT also handles zones whose offset is not a whole
        // half hour: at UTC+5:45, local midnight floors to 23:45 of the evening before, the slot
        // that contains midnight.
        long first = midnight.getTimeInMillis() / 1000 / SLOT * SLOT; // the slot the day starts in
        assertEquals(hhmm(first) + " - " + hhmm(first + SLOT), text(grid, 0, R.id.program_time_range));
        String title = text(grid, 0, R.id.program_title);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent handOver = shadowOf(screen).getNextStartedActivity();
        assertEquals(IjkPlayerActivity.class.getName(), handOver.getComponent().getClassName());
        // The grid hands over to IjkPlayerActivity, which in turn starts MoviePlayerActivity;
        // building it from the captured Intent lets the test read that second hand-over.
        IjkPlayerActivity ijk = Robolectric.buildActivity(IjkPlayerActivity.class, handOver).setup().get();
        Intent movie = shadowOf(ijk).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), movie.getComponent().getClassName());
        String url = StandIns.contentBase() + "/timeshift/" + StandIns.username() + "/" + StandIns.password()
                + "/" + SLOT / 60 + "/" + timeshiftStart(first) + "/101.ts";
        // On the way to the movie player, the URL is carried as movie_url and the title as
        // movie_title.
        assertEquals(url, movie.getStringExtra("movie_url"));
        assertEquals(title, movie.getStringExtra("movie_title"));

        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup().get();
        VideoPlayerView video = player.findViewById(R.id.videoPlayer);
        // The ExoPlayer's current item must be the same timeshift URL, so the URL survives both
        // hand-overs unchanged.
        assertEquals(url, video.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void seriesHandOverGivesTheChosenEpisodeToTheSeriesPlayer() {
        // Two episodes are given, and episode_index 1 picks the second one (zero-based); the
        // checks below expect its URL, its title and its episode number 2.
        ArrayList<IjkSeriesPlayerActivity.Episode> episodes = new ArrayList<>();
        episodes.add(new IjkSeriesPlayerActivity.Episode(StandIns.contentBase() + "/series/u/p/1.mp4", "Pilot", 1));
        episodes.add(new IjkSeriesPlayerActivity.Episode(StandIns.contentBase() + "/series/u/p/2.mp4", "Second", 2));
        Intent open = new Intent(ctx, IjkSeriesPlayerActivity.class).putExtra("title", "A Series")
                .putExtra("season_number", 2).putExtra("episode_index", 1).putExtra("episodes", episodes);
        IjkSeriesPlayerActivity ijk = Robolectric.buildActivity(IjkSeriesPlayerActivity.class, open).setup().get();

        // The hand-over happens during setup, so the started Intent is already recorded without
        // building SeriesPlayerActivity.
        Intent series = shadowOf(ijk).getNextStartedActivity();
        assertEquals(SeriesPlayerActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(StandIns.contentBase() + "/series/u/p/2.mp4", series.getStringExtra("episode_url"));
        assertEquals("Second", series.getStringExtra("episode_title"));
        assertEquals("A Series", series.getStringExtra("series_title"));
        assertEquals(2, series.getIntExtra("season_number", 0));
        assertEquals(2, series.getIntExtra("episode_number", 0));
    }
}
