package com.obnolia.testsupport;

import android.content.Context;

import com.obnolia.services.TvixApiService;
import com.obnolia.utils.PlaylistPreferenceHelper;

import java.io.File;
import java.time.LocalDate;

/**
 * Test support: starts the stand-ins of stubs/ (StandInServers) once per JVM and tells where they are.
 * The servers are loaded by the system class loader, so every Robolectric sandbox shares the one set;
 * their addresses travel in System properties.
 */
public final class StandIns {

    private StandIns() {
    }

    /** Starts the four stand-ins on loopback; later calls, from any sandbox, reuse them. */
    public static StandIns start() {
        if (System.getProperty("standins.contentBase") == null) {
            try {
                File target = new File(System.getProperty("user.dir"), "target/stubs");
                Class.forName("StandInServers", true, ClassLoader.getSystemClassLoader())
                        .getMethod("start", String.class, String.class, String.class)
                        .invoke(null,
                                System.getProperty("standins.dir", "stubs"),
                                System.getProperty("standins.keystore", new File(target, "server.p12").getPath()),
                                System.getProperty("jdk.net.hosts.file", new File(target, "hosts").getPath()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-ins did not start", e);
            }
        }
        return new StandIns();
    }

    /** http://127.0.0.1:port of the IPTV content stand-in. */
    public static String contentBase() {
        start();
        return System.getProperty("standins.contentBase");
    }

    public static String username() {
        start();
        return System.getProperty("standins.username");
    }

    public static String password() {
        start();
        return System.getProperty("standins.password");
    }

    /**
     * Waits, for at most 20 s and without running the main looper, until no thread runs code of the
     * given class, such as a request to a stand-in on its way; its answer then waits on the main looper.
     */
    public static void awaitNoThreadIn(Class<?> owner) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(owner.getName()))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("a thread still runs " + owner.getName());
            Thread.sleep(5);
        }
    }

    /**
     * The stand-in's streams hold nothing to decode, so no player reaches ready on them; this reports
     * ready to the screen that listens to the player, as the player does once a stream decodes.
     */
    public static void reportReady(com.obnolia.players.VideoPlayerView video) throws ReflectiveOperationException {
        java.lang.reflect.Field listener = com.obnolia.players.VideoPlayerView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((com.obnolia.players.VideoPlayerView.VideoPlayerListener) listener.get(video)).onPlayerReady();
    }

    /** The get.php playlist URL a delivered playlist would carry. */
    public static String playlistUrl() {
        return contentBase() + "/get.php?username=" + username() + "&password=" + password() + "&type=m3u_plus";
    }

    /**
     * Leaves what a delivered playlist leaves (tvix_data playlist_data, last_playlist_url, expire_date,
     * xtream_host/username/password, the current playlist id) by handing the app's own
     * PlaylistPreferenceHelper the panel answer such a device would get.
     */
    public static void seedDeliveredPlaylist(Context ctx) {
        TvixApiService.PlaylistInfoResponse delivered = new TvixApiService.PlaylistInfoResponse();
        delivered.primaryPlaylistUrl = playlistUrl();
        delivered.primaryPlaylistName = "Stand-in playlist";
        delivered.expireDate = LocalDate.now().plusYears(1).toString();
        delivered.isTrial = 2;
        delivered.hasOwnPlaylist = true;
        delivered.deviceKey = "123456";
        PlaylistPreferenceHelper.persistResponse(ctx, delivered);
        FreshAppState.drainCacheCleaner();
    }
}
