// Stands in for the backend's outdoor air-quality service (BreezoMeter-style station data under
// /v2/outdoor/{email}/...): stations near a point, their current data and their history.
package standin.backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import static standin.backend.BackendStandIn.NODES;
import static standin.backend.BackendStandIn.round1;

/** Outdoor stations (seeded ones plus those made up for points with none in range) and their data. */
final class Outdoors {

    record Station(long id, double lat, double lon, String place, String country) {
    }

    /** Seeded stations; they double as the gazetteer of the geocoding stand-in. */
    static final List<Station> SEED = List.of(
            new Station(2026356, 59.336834733264546, 8.062352240085602, "Telemark", "Norway"),
            new Station(2026357, 59.3293, 18.0686, "Stockholm", "Sweden"),
            new Station(2026358, 59.9139, 10.7522, "Oslo", "Norway"),
            new Station(2026359, 48.8566, 2.3522, "Paris", "France"),
            new Station(2026360, 39.9042, 116.4074, "Beijing", "China"),
            new Station(2026361, 40.7128, -74.0060, "New York", "United States"));

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private final Map<Long, Station> stations = new LinkedHashMap<>();

    Outdoors() {
        reset();
    }

    void reset() {
        stations.clear();
        SEED.forEach(s -> stations.put(s.id(), s));
    }

    /** GET pollution/{lat}/{lon}?range=km[&ttl=s][&interval=month] and GET stations/{id,id,...}/?interval=... */
    ArrayNode serve(BackendStandIn.Req r) {
        ArrayNode out = NODES.arrayNode();
        if (r.is("GET", "pollution", "*", "*")) {
            double lat = r.number(0), lon = r.number(1);
            String range = r.query("range");
            List<Station> near = within(lat, lon, range == null ? 0.3 : BackendStandIn.parse(range));
            if ("month".equals(r.query("interval"))) {
                series(out, near.get(0), 31, 86400);
            } else {
                long hour = BackendStandIn.now() / 3600 * 3600;
                near.forEach(s -> out.add(entry(s, hour)));
            }
            return out;
        }
        if (r.is("GET", "stations", "*")) {
            String interval = r.query("interval") == null ? "last" : r.query("interval");
            for (String id : r.arg(0).split(",")) {
                Station s = stations.get((long) BackendStandIn.parse(id.trim()));
                if (s == null) {
                    throw new BackendStandIn.Http(404, "unknown station " + id);
                }
                switch (interval) {
                    case "last" -> out.add(entry(s, BackendStandIn.now() / 3600 * 3600));
                    case "day" -> series(out, s, 24, 3600);
                    case "week" -> series(out, s, 28, 6 * 3600);
                    case "month" -> series(out, s, 31, 86400);
                    default -> throw new BackendStandIn.Http(400, "bad interval " + interval);
                }
            }
            return out;
        }
        throw new BackendStandIn.Http(404, "no such outdoor call");
    }

    /** Stations within range (km), nearest first; when there is none, one is made up for the point. */
    private List<Station> within(double lat, double lon, double rangeKm) {
        List<Station> near = new ArrayList<>();
        for (Station s : stations.values()) {
            if (km(lat, lon, s.lat(), s.lon()) <= rangeKm) {
                near.add(s);
            }
        }
        if (near.isEmpty()) {
            long id = 3_000_000L + Math.floorMod(31L * Math.round(lat * 1000) + Math.round(lon * 1000), 1_000_000L);
            Station seed = nearestSeed(lat, lon);
            String country = seed != null && km(lat, lon, seed.lat(), seed.lon()) <= 1000 ? seed.country() : "Unknown";
            Station made = new Station(id, lat, lon, "", country);
            stations.putIfAbsent(id, made);
            near.add(stations.get(id));
        }
        near.sort(Comparator.comparingDouble(s -> km(lat, lon, s.lat(), s.lon())));
        return near;
    }

    /** count entries, step seconds apart, ending at the current hour, oldest first. */
    private void series(ArrayNode out, Station s, int count, long step) {
        long end = BackendStandIn.now() / 3600 * 3600;
        for (int i = count - 1; i >= 0; i--) {
            out.add(entry(s, end - i * step));
        }
    }

    /** The station's data at time t (epoch s): fixed by station id and hour. */
    private static ObjectNode entry(Station s, long t) {
        // Readings here are not measured: they come from a random generator seeded by station id
        // and hour plus a daily sine cycle, so the same station and hour always give the same
        // values on every call and after reset.
        SplittableRandom rnd = new SplittableRandom(s.id() * 1_000_003L + t / 3600);
        double cycle = Math.sin(2 * Math.PI * Math.floorMod(t, 86400L) / 86400.0 + s.id() % 7);
        double pm25 = Math.max(1, 6 + 3 * (s.id() % 5) + 4 * cycle + 3 * rnd.nextDouble());
        ObjectNode e = NODES.objectNode().put("stationId", s.id()).put("lat", s.lat()).put("lon", s.lon())
                .put("country_name", s.country())
                .put("datetime", LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC).format(DATE))
                .put("breezometer_aqi", Math.max(0, Math.round(100 - pm25 * 2.5)));
        ObjectNode p = e.putObject("pollutants");
        p.putObject("co").put("concentration", round1(250 + 60 * cycle + 40 * rnd.nextDouble()));
        p.putObject("no2").put("concentration", round1(12 + 6 * cycle + 4 * rnd.nextDouble()));
        p.putObject("o3").put("concentration", round1(55 - 15 * cycle + 8 * rnd.nextDouble()));
        p.putObject("pm10").put("concentration", round1(pm25 * 1.6));
        p.putObject("pm25").put("concentration", round1(pm25));
        p.putObject("so2").put("concentration", round1(1 + rnd.nextDouble()));
        return e;
    }

    static Station nearestSeed(double lat, double lon) {
        return SEED.stream().min(Comparator.comparingDouble(s -> km(lat, lon, s.lat(), s.lon()))).orElse(null);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
