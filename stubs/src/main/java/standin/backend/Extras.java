// Stands in for the app's side services: config manifest (/meta/config), region (/region/),
// BreezoMeter heat-map index and tiles (/breezometer/), Mapbox-style reverse geocoding
// (/geocoding/), the app-update feed (/updates/production.json) and, under /pushy/, the
// registration calls of Pushy's server (register, devices/auth) that the Pushy SDK makes.
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static standin.backend.BackendStandIn.NODES;

/** The side services, each under its own path prefix of the one server. */
final class Extras {

    private static final String MANIFEST = """
            {"config": {
              "analyticsPlatforms": ["answers", "amplitude", "firebase"],
              "screensaver": {"url": "https://zalravex.example/screensaver", "timeout": "5"},
              "tVocScale": {"allow": true, "countries": ["cn"], "breakpoint": 200},
              "iotServices": [
                {"type": "Alexa", "allow": true, "countries": ["us", "gb"], "moreInfo": "https://zalravex.example/alexa",
                 "devices": [{"type": "Aware", "link": "https://zalravex.example/alexa/aware"},
                             {"type": "Sense+", "link": "https://zalravex.example/alexa/sense"},
                             {"type": "Classic I", "link": "https://zalravex.example/alexa/classic-i"},
                             {"type": "Classic 05", "link": "https://zalravex.example/alexa/classic-05"}]},
                {"type": "IFTTT", "allow": true, "countries": ["us"], "moreInfo": "https://zalravex.example/ifttt",
                 "devices": [{"type": "Aware", "link": "https://zalravex.example/ifttt/aware"}]}],
              "joyCountries": {"allow": true, "countries": ["se"]},
              "sensors": [{"type": "co2", "allow": true, "countries": ["se"]}],
              "extendedWarranty": {"allow": true, "countries": ["se"]},
              "calibrationUIDisableCountries": {"allow": false, "countries": ["cn"]}
            }}""";

    /** Heat-map countries: code, name, SW lat/lng, NE lat/lng; China is on its own endpoint. */
    private static final List<Object[]> COUNTRIES = List.of(
            new Object[]{"se", "Sweden", 55.0, 10.9, 69.1, 24.2},
            new Object[]{"no", "Norway", 57.9, 4.5, 71.2, 31.1},
            new Object[]{"fr", "France", 41.3, -5.2, 51.1, 9.6},
            new Object[]{"us", "United States", 24.5, -125.0, 49.4, -66.9},
            new Object[]{"cn", "China", 18.2, 73.5, 53.6, 134.8});

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final String baseUrl;
    String region;
    /** Pushy device tokens handed out, with their auth keys. */
    private final Map<String, String> pushyDevices = new HashMap<>();
    private String latestVersion;
    private int latestVersionCode;

    Extras(String baseUrl) {
        this.baseUrl = baseUrl;
        reset();
    }

    void reset() {
        region = "eu-west-1";
        setLatestVersion("2.6.4", 135);
    }

    void setLatestVersion(String version, int code) {
        latestVersion = version;
        latestVersionCode = code;
    }

    /** The answer for a side-service path, or null if the path is none of theirs. */
    MockResponse serve(BackendStandIn.Req r) {
        List<String> seg = r.segments;
        if (r.q.getMethod().equals("POST") && seg.size() >= 2 && seg.get(0).equals("pushy")) {
            return BackendStandIn.json(pushy(String.join("/", seg.subList(1, seg.size())), r.body()));
        }
        if (!r.q.getMethod().equals("GET") || seg.isEmpty()) {
            return null;
        }
        String path = String.join("/", seg);
        switch (path) {
            case "meta/config":
                String env = r.query("environment");
                if (!List.of("develop", "beta", "production").contains(String.valueOf(env))) {
                    throw new BackendStandIn.Http(400, "unknown environment " + env);
                }
                return BackendStandIn.json(read(MANIFEST));
            case "region":
                return BackendStandIn.json(NODES.objectNode().put("region", region));
            case "breezometer/resourceparams":
            case "breezometer/resourceparams_chn":
                String key = r.query("key");
                if (key == null || key.isBlank()) {
                    throw new BackendStandIn.Http(401, "key missing");
                }
                return BackendStandIn.json(heatMapIndex(path.endsWith("_chn")));
            case "updates/production.json":
                ObjectNode update = NODES.objectNode().put("latestVersion", latestVersion)
                        .put("latestVersionCode", latestVersionCode)
                        .put("url", "https://play.google.com/store/apps/details?id=com.zalravex.blueairandroid");
                update.putArray("releaseNotes").add("Version " + latestVersion);
                return BackendStandIn.json(update);
            default:
        }
        if (seg.size() == 4 && path.startsWith("breezometer/tiles/") && seg.get(3).matches("(low|hi_[01]_[01])\\.png")
                && COUNTRIES.stream().anyMatch(c -> c[0].equals(seg.get(2)))) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(tile(path)));
        }
        if (seg.size() == 2 && seg.get(0).equals("geocoding") && seg.get(1).matches("[^,]+,[^,]+\\.json")) {
            String token = r.query("access_token");
            if (token == null || token.isBlank()) {
                throw new BackendStandIn.Http(401, "access_token missing");
            }
            String[] lonLat = seg.get(1).substring(0, seg.get(1).length() - 5).split(",");
            return BackendStandIn.json(geocode(lonLat[0], lonLat[1]));
        }
        return null;
    }

    /** Pushy's server: a registration gets a new token and auth key; a known pair passes the auth check. */
    private ObjectNode pushy(String call, JsonNode body) {
        switch (call) {
            case "register":
                String token = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                String auth = UUID.randomUUID().toString().replace("-", "");
                pushyDevices.put(token, auth);
                return NODES.objectNode().put("token", token).put("auth", auth);
            case "devices/auth":
                boolean known = body.path("auth").asText().equals(pushyDevices.get(body.path("token").asText()));
                ObjectNode answer = NODES.objectNode().put("success", known);
                return known ? answer : answer.put("error", "unknown device");
            default:
                throw new BackendStandIn.Http(404, "no such Pushy call");
        }
    }

    private ArrayNode heatMapIndex(boolean china) {
        ArrayNode list = NODES.arrayNode();
        for (Object[] c : COUNTRIES) {
            if (c[0].equals("cn") != china) {
                continue;
            }
            double swLat = (double) c[2], swLng = (double) c[3], neLat = (double) c[4], neLng = (double) c[5];
            ObjectNode country = list.addObject().put("Name", (String) c[1]).put("Country_Code", (String) c[0])
                    .put("Base_URL", baseUrl + "/breezometer/tiles/").put("AQI_URL", baseUrl + "/breezometer/aqi/" + c[0])
                    .put("High_Resolution_Zoom_Level_Start", 7);
            country.putObject("Country_Bounds").put("SW_Lat", swLat).put("SW_Lng", swLng).put("NE_Lat", neLat)
                    .put("NE_Lng", neLng);
            country.put("Low_Resolution_Image_Path", c[0] + "/low.png");
            ArrayNode tiles = country.putArray("High_Resolution_Image_Overlay_Tiles");
            double midLat = (swLat + neLat) / 2, midLng = (swLng + neLng) / 2;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    tiles.addObject().put("Image_Path", c[0] + "/hi_" + row + "_" + col + ".png")
                            .put("SW_Lat", row == 0 ? swLat : midLat).put("SW_Lng", col == 0 ? swLng : midLng)
                            .put("NE_Lat", row == 0 ? midLat : neLat).put("NE_Lng", col == 0 ? midLng : neLng);
                }
            }
        }
        return list;
    }

    /** A small translucent PNG whose colour (green to red) is fixed by the tile's path. */
    private static byte[] tile(String path) {
        // Each tile is one flat colour taken from the hash of its path, the same on every request
        // for that path, whereas a real heat-map tile shows air-quality values that vary across
        // the image.
        float level = Math.floorMod(path.hashCode(), 100) / 100f;
        Color color = Color.getHSBColor((1 - level) / 3f, 0.8f, 0.9f);
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        int argb = (0x80 << 24) | (color.getRGB() & 0xffffff);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** Mapbox-shaped answer naming the nearest known place (within 50 km) and its country (within 1000 km). */
    private static ObjectNode geocode(String lonText, String latText) {
        double lon = BackendStandIn.parse(lonText), lat = BackendStandIn.parse(latText);
        ObjectNode answer = NODES.objectNode().put("type", "FeatureCollection");
        answer.putArray("query").add(lonText).add(latText);
        ArrayNode features = answer.putArray("features");
        Outdoors.Station s = Outdoors.nearestSeed(lat, lon);
        double km = Outdoors.km(lat, lon, s.lat(), s.lon());
        if (km <= 50) {
            feature(features, "place", s.place(), s.place() + ", " + s.country());
        }
        if (km <= 1000) {
            feature(features, "country", s.country(), s.country());
        }
        return answer;
    }

    private static void feature(ArrayNode features, String type, String text, String placeName) {
        // Each feature holds only a place type, a text, a place name and empty address fields,
        // with no center or geometry, whereas Mapbox's reverse-geocoding features give the
        // coordinates of each match.
        ObjectNode f = features.addObject();
        f.putArray("place_type").add(type);
        f.put("text", text).put("place_name", placeName).put("address", "");
        f.putObject("properties").put("address", "");
    }

    private static JsonNode read(String json) {
        try {
            return BackendStandIn.JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
