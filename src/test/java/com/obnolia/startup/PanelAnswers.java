package com.obnolia.startup;

import android.app.Activity;

import com.obnolia.managers.DeviceManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.testsupport.StandIns;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.function.Consumer;

/**
 * Test side only: the licence stand-in refuses every device, so a test that starts behind the gate hands a
 * screen's panel callback the answer it needs, on a background thread as the real client does.
 */
final class PanelAnswers {

    private PanelAnswers() {
    }

    static void answer(Activity screen, Consumer<TvixApiService.PlaylistInfoCallback> answer) throws Exception {
        Field api = screen.getClass().getDeclaredField("apiService");
        api.setAccessible(true);
        api.set(screen, new TvixApiService(screen) {
            @Override
            public void fetchPlaylistInformation(DeviceManager.DeviceInfo deviceInfo, PlaylistInfoCallback callback) {
                new Thread(() -> answer.accept(callback)).start();
            }
        });
    }

    /** What the panel answers for an activated device with a delivered playlist on the content stand-in. */
    static TvixApiService.PlaylistInfoResponse delivered() {
        TvixApiService.PlaylistInfoResponse delivered = new TvixApiService.PlaylistInfoResponse();
        delivered.primaryPlaylistUrl = StandIns.playlistUrl();
        delivered.primaryPlaylistName = "Stand-in playlist";
        delivered.expireDate = LocalDate.now().plusYears(1).toString();
        delivered.isTrial = 2;
        delivered.hasOwnPlaylist = true;
        delivered.deviceKey = "123456";
        return delivered;
    }
}
