package com.obnolia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.DeviceManager;
import com.obnolia.services.TvixApiService;

import java.io.File;

/**
 * Channel page that keeps the player's volume in step with the system volume and polls the server
 * so it can leave playback once the device's playlist is gone.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {
    private AudioManager audioManager;
    private BroadcastReceiver volumeReceiver;
    private ContentObserver volumeObserver;
    // Playlist check
    private Handler playlistCheckHandler;
    private Runnable playlistCheckRunnable;
    private int currentSelectedIndex = -1;
    private ChannelAdapter channelAdapter;
    private ExoPlayer exoPlayer;
    private String selectedCategory;
    private String lockedCategory = null;
    private int lockedCategoryChannelCount = 0;
    /**
     * The lock only holds while the category name matches, ignoring case, and the adapter still
     * shows exactly lockedCategoryChannelCount items. This has a side effect: an empty
     * selectedCategory is overwritten with lockedCategory before the comparison.
     */
    private boolean isCategoryLocked() {
        // Check if a locked category exists
        if (TextUtils.isEmpty(lockedCategory)) {
            return false; // Nothing is locked
        }
        
        // If selectedCategory is empty but we have lockedCategory, restore it
        if (TextUtils.isEmpty(selectedCategory)) {
            Log.d("RebuiltChannelPage", "selectedCategory is empty but lockedCategory exists - restoring: " + lockedCategory);
            selectedCategory = lockedCategory; // Restore the lock
        }
        
        // Verify the current category matches the locked category (case-insensitive)
        boolean categoryMatches = lockedCategory.equalsIgnoreCase(selectedCategory);
        // A null adapter counts as 0 items, so the lock can only hold then if the locked count is
        // also 0.
        int currentSize = channelAdapter != null ? channelAdapter.getItemCount() : 0;
        boolean countMatches = currentSize == lockedCategoryChannelCount;
        
        if (categoryMatches && countMatches) {
            return true;
        } else {
            Log.w("RebuiltChannelPage", "Category lock mismatch - locked: " + lockedCategory + " (" + lockedCategoryChannelCount + "), " +
                  "selected: " + selectedCategory + " (" + currentSize + ")");
            return false;
        }
    }
    
    /**
     * Reload the locked category to ensure its channels are displayed
     */
    private void reloadLockedCategory() {
        // Reloads whatever selectedCategory holds, so call isCategoryLocked first if it needs to
        // be restored from the lock.
        if (TextUtils.isEmpty(selectedCategory)) {
            Log.e("RebuiltChannelPage", "Cannot reload - no selected category");
            return;
        }
        
        Log.d("RebuiltChannelPage", "Reloading locked category: " + selectedCategory);
        
        // Force reload of channels for this category
        updateChannelListFor(selectedCategory);
        
        // Ensure currentSelectedIndex is within bounds
        if (currentSelectedIndex >= lockedCategoryChannelCount) {
            currentSelectedIndex = Math.max(0, lockedCategoryChannelCount - 1);
        }
        if (currentSelectedIndex < 0) {
            currentSelectedIndex = 0;
        }
    }
    
    // ===== VOLUME CONTROL =====
    
    /**
     * Register volume receiver using BroadcastReceiver + ContentObserver
     * 
     * TV Display vs Handheld Display:
     * - TV Display: ExoPlayer volume fixed at 1.0f, user controls via system volume only
     * - Handheld Display: ExoPlayer volume synced with system volume (0.0-1.0 range)
     */
    private void registerVolumeReceiver() {
        // Registers once per unregister cycle. If the audio manager or the player is still null,
        // nothing is registered and nothing is retried.
        if (volumeReceiver == null && audioManager != null && exoPlayer != null) {
            Log.d("RebuiltChannelPage", "registerVolumeReceiver: Registering volume listeners");
            
            // Check if it's a TV display or handheld
            boolean isPhone = isTouchHandheld();
            
            // 1. BroadcastReceiver - volume change broadcasts
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        
                        // Convert system volume (0-maxVolume) to ExoPlayer volume (0.0-1.0)
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        if (exoPlayer != null) {
                            if (isPhone) {
                                // Handheld Display: ExoPlayer volume synced with system volume
                                exoPlayer.setVolume(normalizedVolume);
                                Log.d("RebuiltChannelPage", "Volume changed (PHONE) via BroadcastReceiver: " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                            } else {
                                // TV Display: Keep ExoPlayer at 1.0f, only use system volume
                                exoPlayer.setVolume(1.0f);
                                Log.d("RebuiltChannelPage", "Volume changed (TV) via BroadcastReceiver (system only): " + currentVolume + "/" + maxVolume);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "Error in volume BroadcastReceiver: " + e.getMessage());
                    }
                }
            };
            
            // Register BroadcastReceiver for volume changes
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
            Log.d("RebuiltChannelPage", "BroadcastReceiver registered for VOLUME_CHANGED_ACTION");
            
            // 2. ContentObserver - changes in Settings.System
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        
                        // Convert system volume (0-maxVolume) to ExoPlayer volume (0.0-1.0)
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        if (exoPlayer != null) {
                            if (isPhone) {
                                // Handheld Display: ExoPlayer volume synced with system volume
                                exoPlayer.setVolume(normalizedVolume);
                                Log.d("RebuiltChannelPage", "Volume changed (PHONE) via ContentObserver: " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                            } else {
                                // TV Display: Keep ExoPlayer at 1.0f, only use system volume
                                exoPlayer.setVolume(1.0f);
                                Log.d("RebuiltChannelPage", "Volume changed (TV) via ContentObserver (system only): " + currentVolume + "/" + maxVolume);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "Error in volume ContentObserver: " + e.getMessage());
                    }
                }
            };
            
            // Register ContentObserver for Settings.System changes
            getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                volumeObserver
            );
            Log.d("RebuiltChannelPage", "ContentObserver registered for Settings.System");
            
            // 3. Initial volume sync
            try {
                // Applies the current volume at once, since neither listener fires until the
                // volume next changes.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                
                if (isPhone) {
                    // Handheld Display: ExoPlayer volume synced with system volume
                    exoPlayer.setVolume(normalizedVolume);
                    Log.d("RebuiltChannelPage", "Initial ExoPlayer volume (PHONE) set to: " + normalizedVolume + " (system: " + currentVolume + "/" + maxVolume + ")");
                } else {
                    // TV Display: ExoPlayer volume fixed at 1.0f, user controls via system volume only
                    exoPlayer.setVolume(1.0f);
                    Log.d("RebuiltChannelPage", "Initial ExoPlayer volume (TV) fixed at 1.0f (system: " + currentVolume + "/" + maxVolume + ")");
                }
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error setting initial volume: " + e.getMessage());
            }
        }
    }
    
    /**
     * Unregister volume receiver and observer
     */
    private void unregisterVolumeReceiver() {
        // Fields are nulled even if unregistering throws, so registerVolumeReceiver can register
        // fresh listeners later.
        if (volumeReceiver != null) {
            try {
                unregisterReceiver(volumeReceiver);
                Log.d("RebuiltChannelPage", "BroadcastReceiver unregistered");
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error unregistering BroadcastReceiver: " + e.getMessage());
            }
            volumeReceiver = null;
        }
        
        if (volumeObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(volumeObserver);
                Log.d("RebuiltChannelPage", "ContentObserver unregistered");
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error unregistering ContentObserver: " + e.getMessage());
            }
            volumeObserver = null;
        }
    }
    
    // ===== PLAYLIST CHECK SYSTEM =====
    
    /**
     * Start checking if playlist still exists every 10 seconds
     */
    private void startPlaylistCheck() {
        // Handler and runnable are created lazily and reused, so stopPlaylistCheck can remove the
        // same runnable instance.
        if (playlistCheckHandler == null) {
            playlistCheckHandler = new Handler(Looper.getMainLooper());
        }
        
        if (playlistCheckRunnable == null) {
            playlistCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    checkPlaylistExists();
                    // Schedule next check in 10 seconds
                    if (playlistCheckHandler != null) {
                        // Re-posting here makes the check repeat every 10 seconds.
                        // checkPlaylistExists returns at once because the network wait runs on its
                        // own thread, so the main thread is never held up.
                        playlistCheckHandler.postDelayed(this, 10000);
                    }
                }
            };
        }
        
        // Start the check
        playlistCheckHandler.post(playlistCheckRunnable);
        Log.d("RebuiltChannelPage", "Playlist check started - will check every 10 seconds");
    }
    
    /**
     * Stop the playlist check
     */
    private void stopPlaylistCheck() {
        if (playlistCheckHandler != null && playlistCheckRunnable != null) {
            // removeCallbacks drops every pending post of this runnable. A check thread already
            // started still runs to completion.
            playlistCheckHandler.removeCallbacks(playlistCheckRunnable);
            Log.d("RebuiltChannelPage", "Playlist check stopped");
        }
    }
    
    /**
     * Check if playlist still exists on server
     * If deleted (NO_PLAYLIST error), stop playback and go to LoadingActivity
     */
    private void checkPlaylistExists() {
        // Runs off the main thread because it blocks for up to 5 seconds waiting on the API
        // callback.
        new Thread(() -> {
            try {
                Log.d("RebuiltChannelPage", "========== PLAYLIST CHECK START ==========");
                
                // Get device info
                DeviceManager deviceManager = new DeviceManager(this);
                DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                Log.d("RebuiltChannelPage", "Device MAC: " + deviceInfo.macAddress);
                
                // Call API to check playlist
                TvixApiService apiService = new TvixApiService(this);
                
                // Use a simple synchronous check with callback
                final boolean[] hasPlaylist = {true};
                final Object lock = new Object();
                
                apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                        Log.d("RebuiltChannelPage", "[OK] Playlist check: OK - playlist exists");
                        synchronized (lock) {
                            hasPlaylist[0] = true;
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        Log.e("RebuiltChannelPage", "[ERROR] Playlist check: API error - " + error);
                        // On API error, assume playlist still exists
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onValidationError(TvixApiService.ValidationResult validationResult) {
                        // A null type becomes an empty string, so the equals check below cannot
                        // throw.
                        String errorType = validationResult.type != null ? validationResult.type : "";
                        Log.w("RebuiltChannelPage", "[WARNING] Playlist check: Validation error - " + errorType);
                        
                        // Check if playlist was deleted
                        if (errorType.equals("NO_PLAYLIST")) {
                            Log.w("RebuiltChannelPage", "🚨 NO_PLAYLIST detected - redirecting to LoadingActivity");
                            synchronized (lock) {
                                hasPlaylist[0] = false;
                                lock.notifyAll();
                            }
                        } else {
                            // Other errors - don't logout
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
                
                // Wait for callback (max 5 seconds)
                synchronized (lock) {
                    // Waits at most 5 seconds. If the callback has already run before this point,
                    // its notify is missed and the wait lasts the full timeout. The flag it set is
                    // still read afterwards.
                    lock.wait(5000);
                }
                
                // If playlist was deleted, stop playback and go to LoadingActivity
                if (!hasPlaylist[0]) {
                    Log.w("RebuiltChannelPage", "🚨 Playlist deleted - stopping playback and redirecting");
                    
                    // Stop playback BEFORE redirecting
                    runOnUiThread(() -> {
                        try {
                            // Stop ExoPlayer
                            if (exoPlayer != null) {
                                // Stopped and released before being nulled, so playback ends and
                                // its resources are freed before the redirect.
                                exoPlayer.stop();
                                exoPlayer.release();
                                exoPlayer = null;
                            }
                            
                            // Clear all playlist data
                            SharedPreferences prefs = getSharedPreferences("tvix_settings", MODE_PRIVATE);
                            // These keys and the cached file below are removed so the next screen
                            // starts without the deleted playlist.
                            prefs.edit()
                                .remove("last_playlist_url")
                                .remove("xtream_live_order")
                                .remove("playlist_id")
                                .apply();
                            
                            // Delete cached M3U file
                            try {
                                File cachedFile = new File(getCacheDir(), "cached_playlist.m3u");
                                if (cachedFile.exists()) {
                                    // The return value of delete is not checked, so a failed
                                    // delete is still logged as deleted.
                                    cachedFile.delete();
                                    Log.d("RebuiltChannelPage", "Deleted cached M3U file");
                                }
                            } catch (Exception e) {
                                Log.e("RebuiltChannelPage", "Error deleting cache: " + e.getMessage());
                            }
                            
                            // Go to LoadingActivity
                            Intent intent = new Intent(this, LoadingActivity.class);
                            // CLEAR_TASK empties the back stack, so Back cannot return to this
                            // page after the redirect.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            
                        } catch (Exception e) {
                            Log.e("RebuiltChannelPage", "Error handling playlist deletion: " + e.getMessage());
                        }
                    });
                }
                
                Log.d("RebuiltChannelPage", "========== PLAYLIST CHECK END ==========");
                
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error checking playlist: " + e.getMessage(), e);
            }
        }).start();
    }
}
