/*
 * Stand-in for the licence / activation panel (https://panel.example/api, TvixApiService.PANEL_URLS):
 * POST /api/playlist_information with the form fields mac_address, app_type, version, optional playlist_id
 * and device_model. A licence server is not rebuilt: this one always refuses. It checks the request and
 * answers every well-formed device as not activated, its trial ended the day before it first called,
 * with no playlist - in the JSON shape TvixApiService.parsePlaylistInfoResponse reads. A malformed
 * request gets a validation_error answer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LicencePanel implements HttpHandler {

    /** Devices seen so far and the day each first called. */
    private final Map<String, LocalDate> firstSeen = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/api/playlist_information")) {
            StandInServers.json(ex, 404, StandInServers.obj("error", "unknown endpoint " + path));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServers.json(ex, 405, StandInServers.obj("error", "POST only"));
            return;
        }
        Map<String, String> form = StandInServers.params(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String mac = form.getOrDefault("mac_address", "").toUpperCase();
        if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            StandInServers.json(ex, 200, StandInServers.obj("validation_error", "invalid_mac",
                    "validation_message", "mac_address missing or malformed"));
            return;
        }
        if (form.getOrDefault("app_type", "").isEmpty() || form.getOrDefault("version", "").isEmpty()) {
            StandInServers.json(ex, 200, StandInServers.obj("validation_error", "invalid_request",
                    "validation_message", "app_type and version are required"));
            return;
        }
        LocalDate since = firstSeen.computeIfAbsent(mac, m -> LocalDate.now());
        StandInServers.json(ex, 200, StandInServers.obj(
                "is_trial", 1,
                "has_own_playlist", 0,
                "is_demo", false,
                "expire_date", since.minusDays(1).toString(),
                "playlist_url", "",
                "playlist_name", "",
                "urls", java.util.List.of()));
    }
}
