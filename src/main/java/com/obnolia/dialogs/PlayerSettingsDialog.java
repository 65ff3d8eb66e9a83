/*
 * Full-screen dialog that lists the current player's audio and subtitle tracks and applies a
 * selection straight to the VideoPlayerView. onCreate finds the views and fills two RecyclerViews
 * from the player's track strings, then wires a close button. Each "name (details)" string is
 * split into a title and a description. The track lists are read once, when the dialog is first
 * created, so tracks that appear later are not listed by this instance.
 */
package com.obnolia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.TrackSelectionAdapter;
import com.obnolia.players.VideoPlayerView;

import java.util.ArrayList;
import java.util.List;

public class PlayerSettingsDialog extends Dialog {
    private static final String TAG = "PlayerSettingsDialog";

    /**
     * The player whose tracks are listed and changed; held for the dialog's whole life.
     */
    private VideoPlayerView videoPlayer;
    private RecyclerView audioTracksRecyclerView;
    private RecyclerView subtitleTracksRecyclerView;
    private Button closeButton;

    private TrackSelectionAdapter audioAdapter;
    private TrackSelectionAdapter subtitleAdapter;

    public PlayerSettingsDialog(Context context, VideoPlayerView videoPlayer) {
        // The platform full-screen, no-title theme makes the dialog cover the whole screen instead
        // of floating.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.videoPlayer = videoPlayer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects it with an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_player_settings);

        // The immersive-sticky flag keeps the status and navigation bars hidden again after a
        // swipe briefly reveals them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Keep hidden
        );

        // The views must be found first, because the setup methods attach adapters and listeners
        // to them.
        initializeViews();
        setupAudioTracks();
        setupSubtitleTracks();
        setupCloseButton();

        Log.d(TAG, "PlayerSettingsDialog created and initialized");
    }

    private void initializeViews() {
        audioTracksRecyclerView = findViewById(R.id.audioTracksRecyclerView);
        subtitleTracksRecyclerView = findViewById(R.id.subtitleTracksRecyclerView);
        closeButton = findViewById(R.id.closeButton);

        audioTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Making the lists focusable lets key navigation move into them, not only touch.
        audioTracksRecyclerView.setFocusable(true);
        audioTracksRecyclerView.setFocusableInTouchMode(true);

        subtitleTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        subtitleTracksRecyclerView.setFocusable(true);
        subtitleTracksRecyclerView.setFocusableInTouchMode(true);
    }

    private void setupAudioTracks() {
        List<String> audioTracks = videoPlayer.getAudioTracks();
        List<TrackSelectionAdapter.TrackInfo> trackInfos = new ArrayList<>();

        Log.d(TAG, "Found " + audioTracks.size() + " audio tracks");

        for (int i = 0; i < audioTracks.size(); i++) {
            String trackInfo = audioTracks.get(i);
            String name = trackInfo;
            // The default description is 1-based for display, while the index passed to the
            // adapter stays 0-based.
            String description = "Audio Track " + (i + 1);

            // Split "name (details)" into its parts
            if (trackInfo.contains("(") && trackInfo.contains(")")) {
                // Only the text before the first "(" becomes the name, and only the next segment,
                // with its ")" removed, becomes the description. So "English (AAC stereo)" gives
                // "English" and "AAC stereo", and anything after a second "(" is dropped.
                String[] parts = trackInfo.split("\\(");
                if (parts.length >= 2) {
                    name = parts[0].trim();
                    description = parts[1].replace(")", "").trim();
                }
            }

            trackInfos.add(new TrackSelectionAdapter.TrackInfo(name, description, i));
            Log.d(TAG, "Audio track " + i + ": " + name + " - " + description);
        }

        // Add default audio option if no tracks found
        if (trackInfos.isEmpty()) {
            // With no tracks the list still shows one entry; its index is -1, and the callback
            // below acts only on non-negative values.
            trackInfos.add(new TrackSelectionAdapter.TrackInfo("Default Audio", "System default", -1));
        }

        audioAdapter = new TrackSelectionAdapter(trackInfos, selectedPosition -> {
            Log.d(TAG, "Selected audio track: " + selectedPosition);
            // Negative values are ignored, so the player's audio track is left as it is.
            if (selectedPosition >= 0) {
                videoPlayer.setAudioTrack(selectedPosition);
            }
        });

        audioTracksRecyclerView.setAdapter(audioAdapter);
        // Row 0 is the first real track, or the placeholder when none exist.
        audioAdapter.setSelectedTrack(0);
    }

    private void setupSubtitleTracks() {
        List<String> subtitleTracks = videoPlayer.getSubtitleTracks();
        List<TrackSelectionAdapter.TrackInfo> trackInfos = new ArrayList<>();

        Log.d(TAG, "Found " + subtitleTracks.size() + " subtitle tracks");

        // Add "No Subtitles" option first
        trackInfos.add(new TrackSelectionAdapter.TrackInfo("No Subtitles", "Disable subtitles", -1));

        // The "No Subtitles" entry sits at row 0 with index -1, so real tracks start at row 1
        // while keeping their 0-based player index.
        for (int i = 0; i < subtitleTracks.size(); i++) {
            String trackInfo = subtitleTracks.get(i);
            String name = trackInfo;
            String description = "Subtitle Track " + (i + 1);

            // Split "name (details)" into its parts
            if (trackInfo.contains("(") && trackInfo.contains(")")) {
                String[] parts = trackInfo.split("\\(");
                if (parts.length >= 2) {
                    name = parts[0].trim();
                    description = parts[1].replace(")", "").trim();
                }
            }

            trackInfos.add(new TrackSelectionAdapter.TrackInfo(name, description, i));
            Log.d(TAG, "Subtitle track " + i + ": " + name + " - " + description);
        }

        subtitleAdapter = new TrackSelectionAdapter(trackInfos, selectedPosition -> {
            Log.d(TAG, "Selected subtitle track: " + selectedPosition);
            // A non-negative value selects that track and turns subtitles on. A negative one, such
            // as the -1 of the "No Subtitles" entry, only turns them off and leaves the chosen
            // track unchanged.
            if (selectedPosition >= 0) {
                videoPlayer.setSubtitleTrack(selectedPosition);
                // Ensure subtitles are enabled
                videoPlayer.setSubtitlesEnabled(true);
            } else {
                // Disable subtitles
                videoPlayer.setSubtitlesEnabled(false);
            }
        });

        subtitleTracksRecyclerView.setAdapter(subtitleAdapter);
        // Row 0 here is the "No Subtitles" entry, whatever tracks exist.
        subtitleAdapter.setSelectedTrack(0);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(v -> {
            Log.d(TAG, "Close button clicked");
            dismiss();
        });

        // Set initial focus to close button
        closeButton.requestFocus();
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on the first call, so the views exist by the time the lines
        // below run.
        super.show();
        Log.d(TAG, "PlayerSettingsDialog shown");

        // Focus the close button once the dialog is shown
        if (closeButton != null) {
            // Posting runs the focus request on a later pass of the UI thread's queue, after the
            // window has been shown.
            closeButton.post(() -> {
                closeButton.requestFocus();
            });
        }
    }
}
