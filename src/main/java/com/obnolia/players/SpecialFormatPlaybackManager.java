/*
 * Recognises two fixed video profiles from ExoPlayer track formats, or from a size hint when the
 * formats give no match, and adjusts playback while one of them is active. On activation it
 * requests audio focus, holds speed and pitch at 1.0, passes an audio buffer size to the audio
 * service, raises the music stream volume to a baseline once, and shrinks the player view to a
 * centred box sized from the profile. evaluateTracks drives all of this and is meant to be called
 * repeatedly: it applies the full set only when activation, profile or view changes, and otherwise
 * only re-checks speed. The view's first captured layout size is restored when the profile stops
 * matching, when the view changes, or on release(). handleHardwareVolume lets the caller route
 * volume keys through a finer curve while a profile is active.
 */
package com.obnolia.players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Arrays;
import java.util.List;

/**
 * Birden fazla özel video profilini (örn. PROFILE-5245, PROFILE-1643)
 * optimize eden merkezi yardımcı sınıf.
 */
public class SpecialFormatPlaybackManager {

    private static final String TAG = "SpecialFormatManager";

    /**
     * Used as the target for both speed and pitch in enforcePlaybackParams.
     */
    private static final float TARGET_SPEED = 1.0f;
    private final Context appContext;
    private final AudioManager audioManager;
    /**
     * A no-op listener, so focus loss or ducking triggers nothing here and playback is not paused
     * by focus changes. The same instance is used to abandon focus on older APIs.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {};
    private AudioFocusRequest audioFocusRequest;

    /**
     * Order matters because lookups return the first match. Both profiles share 640x400, so a
     * size-only hint always yields PROFILE-5245, and a format that passes PROFILE-5245's checks
     * never reaches PROFILE-1643.
     */
    private static final List<FormatProfile> FORMAT_PROFILES = Arrays.asList(
            new FormatProfile("PROFILE-5245", 640, 400, 5245000, 120000, 24.0f, 0.8f, 0.42f),
            new FormatProfile("PROFILE-1643", 640, 400, 1643000, 90000, 23.0f, 0.8f, 0.42f)
    );

    private boolean specialFormatActive;
    private boolean volumeBoostApplied;
    private FormatProfile activeProfile;
    private FormatProfile hintedProfile;
    private View lastPlayerView;
    /**
     * Guards originalWidth and originalHeight: they hold the view's layout size from its first
     * activation and are written back only while this flag is true.
     */
    private boolean originalSizeCaptured;
    private int originalWidth = -1;
    private int originalHeight = -1;

    public SpecialFormatPlaybackManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void updateVideoSizeHint(int width, int height) {
        // Only size is compared, so a 640x400 hint maps to the first profile, and any other size
        // sets the hint to null.
        hintedProfile = findProfileBySize(width, height);
    }

    public void evaluateTracks(@Nullable Tracks tracks,
                                @Nullable ExoPlayer exoPlayer,
                                @Nullable View playerView) {
        if (exoPlayer == null || playerView == null) {
            return;
        }

        // Track formats take precedence. The hint is the fallback when no format matches, for
        // example before the video tracks are known.
        FormatProfile detected = findProfileFromTracks(tracks);
        if (detected == null) {
            detected = hintedProfile;
        }

        if (detected != null) {
            // Everything is re-applied on first activation, on a profile switch or on a new view.
            // A profile switch on the same view keeps the first captured size, because
            // captureOriginalLayout skips once a size is captured.
            if (!specialFormatActive || activeProfile != detected || lastPlayerView != playerView) {
                specialFormatActive = true;
                activeProfile = detected;
                if (lastPlayerView != playerView) {
                    // Returns the previous view to its original size first. restoreLayout also
                    // clears the capture flag, so the new view's size is captured next.
                    restoreLayout(lastPlayerView);
                }
                lastPlayerView = playerView;
                applySpecialOptimizations(exoPlayer, playerView, detected);
            } else {
                // When already active on the same view and profile, only speed and pitch are
                // re-checked, which undoes outside changes on each call.
                enforcePlaybackParams(exoPlayer);
            }
        } else if (specialFormatActive) {
            // With no match from tracks or hint, the profile is deactivated and the view restored;
            // audio focus is held until release().
            reset(playerView);
        }
    }

    public boolean handleHardwareVolume(boolean increase) {
        if (!specialFormatActive || audioManager == null) {
            // Returning false tells the caller the key was not handled here, so the normal volume
            // handling applies.
            return false;
        }

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return false;
        }

        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The current index is read back through the inverse of the 1.5 power curve, the 8 percent
        // step moves that fraction, then the curve maps it to a stream index. With max 15 and
        // current 0, increasing gives 0.08^1.5 x 15 ≈ 0.34, which rounds to 0; the nudge below
        // then lifts it to 1.
        double percent = Math.pow(current / (double) max, 1d / 1.5d);
        double step = 0.08d; // ~%8 hassas ayar
        percent += increase ? step : -step;
        percent = Math.max(0d, Math.min(1d, percent));
        double scaled = Math.pow(percent, 1.5d); // Daha yumuşak artış/azalış

        // Decreasing with max 15 and current 15: percent 1.0 drops to 0.92, 0.92^1.5 ≈ 0.882, and
        // 0.882 × 15 ≈ 13.24 rounds to 13.
        int target = (int) Math.rint(scaled * max);
        if (target == current) {
            target += increase ? 1 : -1;
        }

        // Clamping comes after the nudge: decreasing from 0 yields -1, which is clamped back to 0,
        // and the method still returns true.
        target = Math.max(0, Math.min(max, target));
        // FLAG_SHOW_UI shows the system volume panel, unlike the silent baseline boost.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    public boolean isSpecialFormatActive() {
        return specialFormatActive;
    }

    public void release() {
        // Focus is abandoned even if it was never requested; the focus request object is dropped,
        // so the next activation builds a new one.
        abandonAudioFocus();
        restoreLayout(lastPlayerView);
        specialFormatActive = false;
        volumeBoostApplied = false;
        originalSizeCaptured = false;
        lastPlayerView = null;
        activeProfile = null;
        hintedProfile = null;
    }

    private void applySpecialOptimizations(ExoPlayer exoPlayer, View playerView, FormatProfile profile) {
        Log.d(TAG, "Activating special format profile: " + profile.name);
        // Runs on every re-activation, so focus is requested again and the buffer parameter
        // re-sent; the volume boost is guarded to run once until reset.
        requestAudioFocus();
        enforcePlaybackParams(exoPlayer);
        tuneAudioBuffer();
        boostVolumeBaseline();
        applyAnsiScaling(playerView, profile);
    }

    private void reset(@Nullable View playerView) {
        // Also clears the hint, so reactivation needs a matching track format or a fresh
        // updateVideoSizeHint call.
        specialFormatActive = false;
        volumeBoostApplied = false;
        activeProfile = null;
        hintedProfile = null;
        originalSizeCaptured = false;
        restoreLayout(playerView);
    }

    private void enforcePlaybackParams(ExoPlayer exoPlayer) {
        try {
            PlaybackParameters params = exoPlayer.getPlaybackParameters();
            float speed = params != null ? params.speed : 1f;
            float pitch = params != null ? params.pitch : 1f;
            // A difference over 0.01 in either speed or pitch resets both to 1.0: speed 1.25 is
            // reset, while 1.005 is left as is.
            if (Math.abs(speed - TARGET_SPEED) > 0.01f || Math.abs(pitch - TARGET_SPEED) > 0.01f) {
                exoPlayer.setPlaybackParameters(new PlaybackParameters(TARGET_SPEED, TARGET_SPEED));
            } else if (params == null) {
                exoPlayer.setPlaybackParameters(new PlaybackParameters(TARGET_SPEED, TARGET_SPEED));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to enforce playback params", e);
        }
    }

    private void tuneAudioBuffer() {
        if (audioManager == null) {
            return;
        }

        try {
            // Sent as a key=value string to the audio service. Failures are only logged, so
            // activation continues without it.
            audioManager.setParameters("audio_buffer_size=8192");
        } catch (Exception e) {
            Log.w(TAG, "audio_buffer_size parameter unsupported", e);
        }
    }

    private void boostVolumeBaseline() {
        if (audioManager == null || volumeBoostApplied) {
            return;
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume <= 0) {
            return;
        }

        // With a maximum of 15 the target is 12. A current volume of 7 is raised to 12, while 13
        // is left alone, so this never lowers the volume.
        int target = (int) Math.rint(maxVolume * 0.8f);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (current < target) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        }
        // Set even when nothing changed, so the boost runs at most once per activation.
        volumeBoostApplied = true;
    }

    private void applyAnsiScaling(View playerView, FormatProfile profile) {
        captureOriginalLayout(playerView);

        // Posted to run after pending layout on the UI thread, when widths are more likely to be
        // measured. The width source falls back from the parent width to the view width, then to
        // the screen width.
        playerView.post(() -> {
            ViewGroup.LayoutParams params = playerView.getLayoutParams();
            if (params == null) {
                return;
            }

            View parent = (View) playerView.getParent();
            int parentWidth = (parent != null && parent.getWidth() > 0)
                    ? parent.getWidth()
                    : playerView.getWidth();

            if (parentWidth <= 0) {
                parentWidth = playerView.getResources().getDisplayMetrics().widthPixels;
            }

            float aspectRatio = (float) profile.width / (float) profile.height;
            // Uses the profile's share of the parent width, or 0.45 when that share lies outside
            // (0, 1].
            float ratioLimit = (profile.screenWidthRatio > 0f && profile.screenWidthRatio <= 1f)
                    ? profile.screenWidthRatio
                    : 0.45f;
            int minWidth = (int) (playerView.getResources().getDisplayMetrics().density * 180);
            // With parent width 1080, ratio 0.42 and density 2.0: minWidth is 360, 1080 × 0.42 =
            // 453.6 truncates to 453, and the height is 453 / 1.6 = 283.
            int adjustedWidth = Math.max(minWidth, (int) (parentWidth * ratioLimit));
            int adjustedHeight = (int) (adjustedWidth / aspectRatio);

            // Caps the height at the parent's height and keeps the aspect ratio: a parent 200 tall
            // gives 320 × 200. This can end up below minWidth, because the cap is applied after
            // it.
            if (parent != null && parent.getHeight() > 0 && adjustedHeight > parent.getHeight()) {
                adjustedHeight = parent.getHeight();
                adjustedWidth = (int) (adjustedHeight * aspectRatio);
            }

            params.width = adjustedWidth;
            params.height = adjustedHeight;
            // Centring is set only when the parent is a FrameLayout; other layout params keep
            // their own placement.
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
            }
            playerView.setLayoutParams(params);
        });
    }

    private void captureOriginalLayout(View playerView) {
        // Only the first size is kept, so a later profile switch on the same view never captures
        // the already shrunk size.
        if (originalSizeCaptured) {
            return;
        }
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        if (params != null) {
            originalWidth = params.width;
            originalHeight = params.height;
            originalSizeCaptured = true;
        }
    }

    private void restoreLayout(@Nullable View playerView) {
        if (!originalSizeCaptured || playerView == null) {
            return;
        }
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        if (params != null) {
            params.width = originalWidth;
            params.height = originalHeight;
            playerView.setLayoutParams(params);
        }
        // Clearing the flag lets the next activation capture the view's size afresh.
        originalSizeCaptured = false;
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Built once and reused by later requests on API 26 and above. It accepts delayed
                // gain, so focus may be granted later instead of refused; the request result is
                // not checked.
                if (audioFocusRequest == null) {
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build())
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusChangeListener)
                            .setWillPauseWhenDucked(false)
                            .build();
                }
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                // On older APIs the listener-based form is used, tied to the music stream.
                audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            Log.w(TAG, "Audio focus request failed", e);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        try {
            // When no request object exists on API 26 and above, for example because no profile
            // was ever activated, the listener-based call is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(focusChangeListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "Audio focus abandon failed", e);
        } finally {
            // Cleared in finally, so a failed abandon still causes a new request object to be
            // built next time.
            audioFocusRequest = null;
        }
    }

    @Nullable
    private FormatProfile findProfileFromTracks(@Nullable Tracks tracks) {
        if (tracks == null) {
            return null;
        }

        for (Tracks.Group trackGroup : tracks.getGroups()) {
            // Only video groups are scanned, and the first format that matches any profile wins.
            if (trackGroup == null || trackGroup.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }

            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getTrackFormat(i);
                FormatProfile match = findProfileByFormat(format);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    @Nullable
    private FormatProfile findProfileByFormat(@Nullable Format format) {
        if (format == null) {
            return null;
        }

        for (FormatProfile profile : FORMAT_PROFILES) {
            if (profile.matchesFormat(format)) {
                return profile;
            }
        }
        return null;
    }

    @Nullable
    private FormatProfile findProfileBySize(int width, int height) {
        for (FormatProfile profile : FORMAT_PROFILES) {
            if (profile.matchesSize(width, height)) {
                return profile;
            }
        }
        return null;
    }

    private static final class FormatProfile {
        final String name;
        final int width;
        final int height;
        final int bitrate;
        final int bitrateTolerance;
        final float frameRate;
        final float frameRateTolerance;
        final float screenWidthRatio;

        FormatProfile(String name,
                      int width,
                      int height,
                      int bitrate,
                      int bitrateTolerance,
                      float frameRate,
                      float frameRateTolerance,
                      float screenWidthRatio) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.bitrateTolerance = bitrateTolerance;
            this.frameRate = frameRate;
            this.frameRateTolerance = frameRateTolerance;
            this.screenWidthRatio = screenWidthRatio;
        }

        boolean matchesFormat(Format format) {
            if (format == null) {
                return false;
            }

            // An exact size match is required before bitrate or frame rate are looked at.
            if (format.width != width || format.height != height) {
                return false;
            }

            // A non-positive profile bitrate means the check is skipped and passes. Otherwise an
            // unknown format bitrate (≤ 0) fails, and a known one must lie within the tolerance:
            // 5,200,000 against 5,245,000 differs by 45,000, which is within 120,000.
            boolean bitratePass = bitrate <= 0;
            if (!bitratePass && format.bitrate <= 0) {
                bitratePass = false;
            } else if (!bitratePass) {
                bitratePass = Math.abs(format.bitrate - bitrate) <= bitrateTolerance;
            }

            // Follows the same rule as bitrate: 24.5 fps against a profile's 24 differs by 0.5,
            // which is within 0.8.
            boolean fpsPass = frameRate <= 0;
            if (!fpsPass && format.frameRate <= 0) {
                fpsPass = false;
            } else if (!fpsPass) {
                fpsPass = Math.abs(format.frameRate - frameRate) <= frameRateTolerance;
            }

            // Either check is enough. A 640x400 stream at 1,643,000 bps and 24 fps fails
            // PROFILE-5245's bitrate but passes its frame rate, so it resolves to PROFILE-5245.
            return bitratePass || fpsPass;
        }

        boolean matchesSize(int w, int h) {
            // Compares size only, which is why a size hint cannot tell the two profiles apart.
            return w == width && h == height;
        }
    }
}
