/*
 * Stand-in for the geo-IP and weather services the app calls:
 *   https://ipapi.co/json[/] and /<ip>/json          (SimpleMainActivity clock, WeatherManager)
 *   http(s)://ip-api.com/json[/<ip>]?fields=a,b      (SettingsManager language, clock fallback)
 *   https://api.open-meteo.com/v1/forecast?latitude&longitude[&current=..][&current_weather=true][&timezone=auto]
 * The caller's address (or the one in the path) is looked up by longest prefix in geo.txt beside this file;
 * the forecast comes from the place nearest the given coordinates, with its local time computed now.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeoWeather implements HttpHandler {

    private final List<String[]> places;

    GeoWeather(List<String[]> places) {
        this.places = places;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInServers.query(ex);
        if (host.equals("api.open-meteo.com")) {
            forecast(ex, path, q);
            return;
        }
        // the address asked about: a path part that looks like an IP, else the caller's
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        for (String part : path.split("/")) {
            if (part.matches("[0-9.]+|[0-9a-fA-F:]+:[0-9a-fA-F:]*")) ip = part;
        }
        String[] p = lookup(ip);
        if (host.equals("ipapi.co")) {
            if (!path.matches("/([^/]+/)?json/?")) {
                StandInServers.json(ex, 404, StandInServers.obj("error", true, "reason", "Not found"));
            } else if (p == null) {
                StandInServers.json(ex, 200, StandInServers.obj("ip", ip, "error", true, "reason", "Reserved IP Address"));
            } else {
                String offset = ZonedDateTime.now(ZoneId.of(p[8])).getOffset().getId().replace(":", "").replace("Z", "+0000");
                StandInServers.json(ex, 200, StandInServers.obj("ip", ip, "city", p[2], "region", p[3],
                        "country", p[5], "country_name", p[4], "country_code", p[5],
                        "latitude", Double.parseDouble(p[6]), "longitude", Double.parseDouble(p[7]),
                        "timezone", p[8], "utc_offset", offset));
            }
            return;
        }
        // ip-api.com
        Map<String, Object> all = p == null
                ? StandInServers.obj("status", "fail", "message", "reserved range", "query", ip)
                : StandInServers.obj("status", "success", "country", p[4], "countryCode", p[5], "regionName", p[3],
                        "city", p[2], "lat", Double.parseDouble(p[6]), "lon", Double.parseDouble(p[7]),
                        "timezone", p[8], "query", ip);
        if (q.containsKey("fields")) {
            List<String> wanted = Arrays.asList(q.get("fields").split(","));
            all.keySet().retainAll(wanted);
        }
        StandInServers.json(ex, path.startsWith("/json") ? 200 : 404, all);
    }

    private String[] lookup(String ip) {
        String[] best = null;
        for (String[] p : places) {
            if (ip.startsWith(p[1]) && (best == null || p[1].length() > best[1].length())) best = p;
        }
        return best;
    }

    private void forecast(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lon = Double.parseDouble(q.get("longitude"));
        } catch (RuntimeException bad) {
            StandInServers.json(ex, 400, StandInServers.obj("error", true, "reason", "latitude and longitude are required numbers"));
            return;
        }
        if (!path.equals("/v1/forecast")) {
            StandInServers.json(ex, 404, StandInServers.obj("error", true, "reason", "Not found"));
            return;
        }
        String[] near = null;
        double bestDist = Double.MAX_VALUE;
        for (String[] p : places) {
            double d = Math.pow(Double.parseDouble(p[6]) - lat, 2) + Math.pow(Double.parseDouble(p[7]) - lon, 2);
            if (d < bestDist) {
                bestDist = d;
                near = p;
            }
        }
        String tz = q.getOrDefault("timezone", "GMT");
        ZoneId zone = tz.equals("auto") ? ZoneId.of(near[8]) : ZoneId.of(tz);
        String time = ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
        double temp = Double.parseDouble(near[9]);
        int code = Integer.parseInt(near[10]);
        double wind = Double.parseDouble(near[11]);
        Map<String, Object> out = StandInServers.obj("latitude", lat, "longitude", lon, "timezone", zone.getId(),
                "utc_offset_seconds", ZonedDateTime.now(zone).getOffset().getTotalSeconds());
        if (q.containsKey("current")) {
            Map<String, Object> current = new LinkedHashMap<>(StandInServers.obj("time", time, "interval", 900));
            Map<String, Object> units = new LinkedHashMap<>(StandInServers.obj("time", "iso8601", "interval", "seconds"));
            for (String var : q.get("current").split(",")) {
                Object value = var.equals("temperature_2m") ? (Object) temp
                        : var.equals("weather_code") ? (Object) code : var.equals("wind_speed_10m") ? (Object) wind : null;
                if (value == null) {
                    StandInServers.json(ex, 400, StandInServers.obj("error", true, "reason", "Cannot initialize variable " + var));
                    return;
                }
                current.put(var, value);
                units.put(var, var.equals("temperature_2m") ? "°C" : var.equals("weather_code") ? "wmo code" : "km/h");
            }
            out.put("current_units", units);
            out.put("current", current);
        }
        if ("true".equals(q.get("current_weather"))) {
            out.put("current_weather", StandInServers.obj("time", time, "temperature", temp, "windspeed", wind,
                    "winddirection", 180, "weathercode", code, "is_day", ZonedDateTime.now(zone).getHour() / 6 % 3 == 0 ? 0 : 1));
        }
        StandInServers.json(ex, 200, out);
    }
}
