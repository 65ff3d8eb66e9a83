/*
 * Lists the catch-up programs that aired on one channel on a chosen day and plays a tapped one.
 * The channel id comes from the launching intent, and the day comes from a CalendarView limited to
 * the last seven days through today. Each date choice becomes a midnight-to-midnight time range
 * passed to ChannelManager.fetchCatchUpPrograms. Replies are handled on the UI thread and dropped
 * unless they belong to the latest request, then shown in a two-column grid through one reused
 * CatchUpProgramAdapter; tapping a program that has a stream URL opens IjkPlayerActivity marked as
 * catch-up.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.CatchUpProgramAdapter;
import com.obnolia.managers.ChannelManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for Catch-Up TV functionality
 * Allows users to watch previously aired programs using a calendar date picker
 */
public class CatchUpTvActivity extends AppCompatActivity implements CatchUpProgramAdapter.OnProgramClickListener {
    private static final String TAG = "CatchUpTvActivity";
    private static final int DAYS_BACK = 7; // Look back 7 days

    private RecyclerView recyclerView;
    private CalendarView calendarView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private CatchUpProgramAdapter adapter;

    private String streamId;
    private String channelName;
    private Date selectedDate;
    private ChannelManager channelManager;
    /**
     * Incremented for each load; every callback compares its captured id with it, so only the
     * newest request updates the screen.
     */
    private int loadRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_tv);

        // Get intent data
        streamId = getIntent().getStringExtra("stream_id");
        if (streamId == null) {
            // Try alternative key if stream_id not found
            streamId = getIntent().getStringExtra("channel_id");
        }

        // If neither id extra is present, streamId stays null and every load shows the
        // configuration error toast and the empty view.
        channelName = getIntent().getStringExtra("channel_name");

        // Initialize selected date to today
        selectedDate = new Date();

        // Initialize ChannelManager
        channelManager = ChannelManager.getInstance(this);

        // Initialize views
        initViews();
        setupToolbar();
        setupCalendar();

        // Load today's catch-up content
        loadCatchUpContent(selectedDate);
    }

    private void initViews() {
        calendarView = findViewById(R.id.calendar_view);
        recyclerView = findViewById(R.id.catchup_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);

        // Two columns; fixed size tells the RecyclerView that adapter changes do not alter its own
        // dimensions.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setHasFixedSize(true);
    }

    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Catch-Up TV");
            if (channelName != null) {
                getSupportActionBar().setSubtitle(channelName);
            }
        }
    }

    private void setupCalendar() {
        // Set maximum date to today
        Calendar maxDate = Calendar.getInstance();
        long maxDateMillis = maxDate.getTimeInMillis();
        // Today is the latest selectable day and the same moment seven days earlier is the
        // earliest, which gives eight selectable days counting today.
        calendarView.setMaxDate(maxDateMillis);

        // Set minimum date to 7 days back
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.DAY_OF_YEAR, -DAYS_BACK);
        long minDateMillis = minDate.getTimeInMillis();
        calendarView.setMinDate(minDateMillis);

        // Set current date as selected
        calendarView.setDate(maxDateMillis);

        // Handle date change
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            Calendar selectedCalendar = Calendar.getInstance();
            // The listener's month is zero-based like Calendar's, so it is passed straight
            // through; the time of day stays at the current time, which loadCatchUpContent later
            // zeroes.
            selectedCalendar.set(year, month, dayOfMonth);
            selectedDate = selectedCalendar.getTime();

            // Format date for display
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
            String dateStr = dateFormat.format(selectedDate);

            // Show toast with selected date
            Toast.makeText(this, "Seçilen tarih: " + dateStr, Toast.LENGTH_SHORT).show();

            // Load catch-up content for selected date
            loadCatchUpContent(selectedDate);
        });
    }

    private void loadCatchUpContent(Date date) {
        // Without a channel id nothing is requested and the loading indicator is never shown.
        if (channelManager == null || streamId == null || streamId.isEmpty()) {
            Toast.makeText(this, "Invalid channel configuration", Toast.LENGTH_SHORT).show();
            showEmptyView();
            return;
        }

        // Show loading indicator
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Calculate start and end timestamps for the selected date (midnight to next midnight)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Fields are zeroed in the default time zone, giving local midnight of the chosen day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTimestamp = calendar.getTimeInMillis();

        // End of day
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        long endTimestamp = calendar.getTimeInMillis();

        Log.d(TAG, "Loading catch-up content for stream " + streamId + " on date: " +
              new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));

        // Fetch catch-up programs
        final int requestId = ++loadRequestId;
        channelManager.fetchCatchUpPrograms(streamId, startTimestamp, endTimestamp,
            new ChannelManager.CatchUpCallback() {
                @Override
                public void onCatchUpLoaded(List<ChannelManager.CatchUpProgram> catchUpPrograms) {
                    runOnUiThread(() -> {
                        if (requestId != loadRequestId) return;
                        progressBar.setVisibility(View.GONE);

                        // A null list and an empty list both count as no programs.
                        if (catchUpPrograms == null || catchUpPrograms.isEmpty()) {
                            showEmptyView();
                            Toast.makeText(CatchUpTvActivity.this, "No programs found for this date", Toast.LENGTH_SHORT).show();
                        } else {
                            showProgramList(catchUpPrograms);
                            Toast.makeText(CatchUpTvActivity.this, catchUpPrograms.size() + " programs found", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        if (requestId != loadRequestId) return;
                        progressBar.setVisibility(View.GONE);
                        showEmptyView();
                        Toast.makeText(CatchUpTvActivity.this, "Error loading programs: " + error, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Catch-up load error: " + error);
                    });
                }
            });
    }

    private void showProgramList(List<ChannelManager.CatchUpProgram> programs) {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The first non-empty result creates the adapter; later results are passed to
        // updatePrograms, so the RecyclerView keeps a single adapter.
        if (adapter == null) {
            adapter = new CatchUpProgramAdapter(programs, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updatePrograms(programs);
        }
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        // The text is set on every call, replacing whatever the layout defined.
        emptyView.setText("Bu tarih için içerik bulunamadı");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onProgramClick(ChannelManager.CatchUpProgram program) {
        // Play the catch-up program directly
        if (program != null && program.streamUrl != null && !program.streamUrl.isEmpty()) {
            Log.d(TAG, "Playing catch-up program: " + program.title + " URL: " + program.streamUrl);

            Intent intent = new Intent(this, IjkPlayerActivity.class);
            intent.putExtra("stream_url", program.streamUrl);
            intent.putExtra("title", program.title);
            intent.putExtra("stream_description", program.description);
            intent.putExtra("is_catchup", true); // Mark this as catch-up content

            startActivity(intent);
        } else {
            Toast.makeText(this, "Cannot play this program", Toast.LENGTH_SHORT).show();
        }
    }
}
