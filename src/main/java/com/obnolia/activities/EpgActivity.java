/*
 * Shows the short programme guide for one channel and lets the user tap an entry. The channel id
 * comes from the stream_id extra, or the channel_id extra when that is missing, and is passed to
 * ChannelManager.fetchShortEpg. Its callback moves to the main thread and shows either the list or
 * an empty message. A tap on a programme that has ended builds a timeshift URL from the panel
 * host, user name and password held by ChannelManager and opens IjkPlayerActivity. A tap on a
 * current or upcoming programme only shows its title and description in a toast.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.EpgProgramAdapter;
import com.obnolia.managers.ChannelManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpgActivity extends AppCompatActivity implements EpgProgramAdapter.OnProgramClickListener {
    private static final String TAG = "EpgActivity";
    
    private RecyclerView recyclerView;
    private EpgProgramAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ChannelManager channelManager;
    /**
     * Null or empty stops the load at once. The same check is made again before catch-up, so no
     * URL is ever built without an id.
     */
    private String streamId;
    private String channelName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        
        // Get intent data - try both keys
        streamId = getIntent().getStringExtra("stream_id");
        // The channel_id extra is read only when stream_id is absent, so stream_id wins when both
        // are present.
        if (streamId == null) {
            streamId = getIntent().getStringExtra("channel_id");
        }
        channelName = getIntent().getStringExtra("channel_name");
        
        channelManager = ChannelManager.getInstance(this);
        
        initViews();
        setupToolbar();
        loadEpgData();
    }
    
    private void initViews() {
        recyclerView = findViewById(R.id.epg_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
    }
    
    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(channelName != null ? channelName : "EPG");
        }
    }
    
    private void loadEpgData() {
        // An empty id shows the empty message as well as the toast, so the screen is never left
        // blank with a spinner.
        if (streamId == null || streamId.isEmpty()) {
            showEmptyView();
            Toast.makeText(this, "Geçersiz kanal ID", Toast.LENGTH_SHORT).show();
            return;
        }
        
        progressBar.setVisibility(View.VISIBLE);
        
        // Fetch real EPG data from Xtream API
        channelManager.fetchShortEpg(streamId, new ChannelManager.EpgCallback() {
            @Override
            public void onEpgLoaded(List<ChannelManager.EpgEntry> epgEntries) {
                // View changes are posted to the main thread, so the outcome does not depend on
                // the thread the callback runs on.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    
                    // An empty result shows the same message as a failed fetch. Only the failure
                    // path adds a toast with the error text.
                    if (epgEntries.isEmpty()) {
                        showEmptyView();
                    } else {
                        showEpgList(epgEntries);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showEmptyView();
                    Toast.makeText(EpgActivity.this, "EPG yüklenemedi: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    private void showEpgList(List<ChannelManager.EpgEntry> programs) {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        
        // A new adapter is built for each list it receives, so the adapter field is set only after
        // a load succeeds.
        adapter = new EpgProgramAdapter(programs, this);
        recyclerView.setAdapter(adapter);
        
        Toast.makeText(this, programs.size() + " program yüklendi", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onProgramClick(ChannelManager.EpgEntry program) {
        // This turns milliseconds into seconds so it can be compared with the timestamps. For
        // example, a 20:00–21:00 programme tapped at 21:30 has end < now and goes to catch-up.
        long now = System.currentTimeMillis() / 1000;
        
        // Timestamps are epoch seconds, as get_short_epg gives them. A programme whose end
        // equals now counts as current, not past.
        if (program.endTimestamp < now) {
            // Past program - catch-up playback
            startCatchUpPlayback(program);
        } else if (program.startTimestamp <= now && program.endTimestamp >= now) {
            // Current program
            String message = "Şu an oynatılıyor:\n" + program.title + "\n" + program.description;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            // Future program
            String message = "Gelecek program:\n" + program.title + "\n" + program.description;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    private void startCatchUpPlayback(ChannelManager.EpgEntry program) {
        if (streamId == null || streamId.isEmpty()) {
            Toast.makeText(this, "Kanal bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Get panel credentials from ChannelManager
        String host = channelManager.getXtreamHost();
        String username = channelManager.getXtreamUsername();
        String password = channelManager.getXtreamPassword();
        
        // Any one missing credential stops playback before a URL with "null" in its path can be
        // built.
        if (host == null || username == null || password == null) {
            Toast.makeText(this, "Panel bilgileri bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Calculate duration from timestamps (seconds), in minutes as the path takes it
        long durationMinutes = (program.endTimestamp - program.startTimestamp) / 60;
        
        // Start time for timeshift URL, as the server reads it: yyyy-MM-dd:HH-mm
        String startTime = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(program.startTimestamp * 1000L));
        
        // Xtream timeshift URL format:
        // host/timeshift/username/password/duration/start/stream_id.ts
        String timeshiftUrl = String.format(
            "%s/timeshift/%s/%s/%d/%s/%s.ts",
            host,
            Uri.encode(username),
            Uri.encode(password),
            durationMinutes,
            startTime,
            streamId
        );
        
        // Launch IJK player for catch-up
        Intent intent = new Intent(this, IjkPlayerActivity.class);
        // Example: a programme from 20:00 to 21:00 gives a duration of 3600 / 60 = 60 and a start
        // of the form yyyy-MM-dd:20-00 in the device's default time zone. The path therefore ends
        // in /60/<date>:20-00/<streamId>.ts. Integer division drops leftover seconds, so 90
        // seconds becomes 1. Only the user name and password are URI-encoded.
        intent.putExtra("stream_url", timeshiftUrl);
        intent.putExtra("title", program.title);
        intent.putExtra("stream_description", program.description);
        // IjkPlayerActivity reads stream_url and title from these extras and passes them on to
        // MoviePlayerActivity.
        intent.putExtra("is_catchup", true);
        startActivity(intent);
        
        // Log the catch-up attempt
        Log.d(TAG, "Starting catch-up playback: " + program.title);
    }
    
    /**
     * This is shared by the invalid-id, empty-list and error paths. It hides the list and always
     * sets the same message text.
     */
    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("Bu kanal için EPG verisi bulunamadı");
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // This closes the screen rather than navigating to a parent, so the user goes back to
        // whatever opened it.
        finish();
        return true;
    }
}
