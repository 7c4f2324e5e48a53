// Stands in for the app's remote backend (users, devices, data points, daily jobs, outdoor stations,
// STOMP live channel) and its side services (config manifest, region, heat-map index and tiles,
// reverse geocoding, app-update feed): one in-memory server on localhost.
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SplittableRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The backend stand-in. {@link #start()} runs it once per JVM on the port of the classpath setting
 * {@code labhosts.properties} (key {@code default}); the Java methods below let tests set and read state.
 */
public final class BackendStandIn extends Dispatcher {

    /**
     * One mapper parses every request body and writes every JSON answer; the node factory builds
     * all replies and stored state.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Logger SERVER_LOG = Logger.getLogger("okhttp3.mockwebserver.MockWebServer");
    /**
     * Supplies the 24 random bytes of each issued token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Set only after the server has started, so a failed start leaves it null and the next start()
     * tries again.
     */
    private static BackendStandIn running;

    /** Thrown by a handler to answer with an HTTP error status. */
    static final class Http extends RuntimeException {
        /**
         * The status dispatch answers with; the exception message becomes the plain-text body.
         */
        final int status;

        Http(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One account: email keeps the letter case it was given while the users map keys it
     * lower-cased, lastToken is what a Basic call hands back, and address stays null until first
     * set.
     */
    static final class User {
        long id;
        String email, password, lastToken;
        ObjectNode profile = NODES.objectNode(), address;
        final Map<String, ObjectNode> attributes = new LinkedHashMap<>();
        final List<Long> cities = new ArrayList<>();
        final List<JsonNode> pushDevices = new ArrayList<>();
    }

    /**
     * owner is null while unowned; online starts true and is changed here only by setOnline.
     */
    static final class Device {
        String uuid;
        ObjectNode info;
        final Map<String, String[]> attributes = new LinkedHashMap<>(); // name -> {current, default}
        final List<String> links = new ArrayList<>();
        final Map<String, ObjectNode> jobs = new LinkedHashMap<>();
        ObjectNode notifications;
        User owner;
        boolean online = true;
    }

    /**
     * Kept without trailing slashes, as start() trims them; the homehost call answers it.
     */
    final String baseUrl;
    private final MockWebServer server;
    final Stomp stomp = new Stomp(this);
    final Outdoors outdoors = new Outdoors();
    final Extras extras;

    /**
     * Keyed by key(email), so lookups ignore letter case, and kept in insertion order.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Maps each issued token to its account; an account can hold several live tokens, since
     * issuing a new one never removes an old one.
     */
    final Map<String, User> tokens = new HashMap<>();
    /**
     * Keyed by uuid in the order devices were added, which is the order ownedDevices and the MAC
     * lookup scan.
     */
    final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> forgotten = new ArrayList<>();
    private long nextUserId, nextJobId;
    /**
     * Volatile because dispatch reads it outside the lock and setDown writes it without one.
     */
    private volatile boolean down;

    private BackendStandIn(String baseUrl, MockWebServer server) {
        this.baseUrl = baseUrl;
        this.server = server;
        this.extras = new Extras(baseUrl);
        // Seeding here gives a new instance the same state that reset() returns to.
        seed();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized BackendStandIn start() {
        if (running != null) {
            return running;
        }
        Properties hosts = new Properties();
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/labhosts.properties")) {
            hosts.load(in);
            // Trailing slashes are trimmed so paths can be appended straight after it.
            String base = hosts.getProperty("default").replaceAll("/+$", "");
            URI uri = URI.create(base);
            SERVER_LOG.setLevel(Level.WARNING);
            MockWebServer server = new MockWebServer();
            BackendStandIn standIn = new BackendStandIn(base, server);
            // The dispatcher is set before start so the first request already reaches this object.
            server.setDispatcher(standIn);
            // Binds to the host and port named in the setting's URL, the address the app is
            // configured to call.
            server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
            running = standIn;
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the stand-in in the foreground. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Backend stand-in on " + start().baseUrl);
        // Joining the current thread never returns, which keeps the JVM and the server alive until
        // the process is killed.
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- Java API for tests

    /** Clears every change: users, tokens, devices and STOMP sessions back to the seed. */
    public synchronized void reset() {
        stomp.closeAll();
        users.clear();
        tokens.clear();
        devices.clear();
        forgotten.clear();
        outdoors.reset();
        extras.reset();
        // seed() also restarts the id counters, so the seed account gets id 1000 again and the
        // next added user 1001.
        seed();
    }

    /** While down, every request is answered 503, as by a backend that is out of service. */
    public void setDown(boolean down) {
        // Not synchronized: the field is volatile and dispatch checks it before taking the lock,
        // so the change takes effect with the next request even while another is being handled.
        this.down = down;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Adds an account as if it had signed up; returns its numeric id. */
    public synchronized long addUser(String email, String password) {
        // Ids count up from 1000 with the seed account taking 1000, so the first addUser after
        // start or reset returns 1001; an existing email throws IllegalArgumentException to the
        // caller.
        return createUser(email, password, "ROLE_USER_ZALRAVEX", "en").id;
    }

    /** Adds a device as if a purifier had been provisioned (online, unowned, default attributes). */
    public synchronized void addDevice(String uuid, String mac, String compatibility, String model, String name) {
        // A new Device object replaces any with the same uuid, so its owner, links and jobs are
        // dropped.
        Device d = new Device();
        d.uuid = uuid;
        // One timestamp serves every date field and init_usage_period, so they agree exactly.
        long now = now();
        d.info = NODES.objectNode().put("uuid", uuid).put("name", name).put("mac", mac).put("model", model)
                .put("firmware", "1.0.0").put("mcuFirmware", "1.0.0").put("compatibility", compatibility)
                .put("timezone", "Europe/Stockholm").put("initUsagePeriod", now).put("lastSyncDate", now)
                .put("installationDate", now).put("lastCalibrationDate", now).put("aimSerialNumber", "")
                .put("aimUpdateDate", now);
        // Each default becomes both the current and the default value, which is what the
        // attributes reset call restores.
        String[][] defaults = {{"fan_speed", "1"}, {"mode", "manual"}, {"brightness", "2"}, {"child_lock", "0"},
                {"fan_usage", "0;0;0;0;0"}, {"filterType", "row"}, {"serial", ""}, {"purchaseDate", ""},
                {"dealerName", ""}, {"dealerCountry", ""}, {"auto_mode_dependency", "pm"},
                {"init_usage_period", String.valueOf(now)}};
        for (String[] a : defaults) {
            d.attributes.put(a[0], new String[]{a[1], a[1]});
        }
        // Same shape as the notifications JSON the app reads and writes: a flag object plus a
        // threshold list in which pm and voc have only an upper bound (low is null).
        ObjectNode flags = NODES.objectNode().put("pmflag", true).put("vocflag", true).put("tmpflag", true)
                .put("humflag", true);
        ArrayNode thresholds = NODES.arrayNode();
        thresholds.addObject().put("sensor", "pm").putNull("low").put("high", 35.0);
        thresholds.addObject().put("sensor", "voc").putNull("low").put("high", 500.0);
        thresholds.addObject().put("sensor", "tmp").put("low", 18.0).put("high", 26.0);
        thresholds.addObject().put("sensor", "hum").put("low", 30.0).put("high", 60.0);
        d.notifications = NODES.objectNode();
        d.notifications.set("notificationsFlags", flags);
        d.notifications.set("threshold", thresholds);
        devices.put(uuid, d);
    }

    /** Switches a device on or off the network (offline devices answer no ping and send no stream). */
    public synchronized void setOnline(String uuid, boolean online) {
        // Like every test method that goes through device(), throws IllegalArgumentException for
        // an unknown uuid.
        device(uuid).online = online;
    }

    /** The device changes an attribute itself; the change is published over STOMP. */
    public synchronized void setAttribute(String uuid, String name, String value) {
        // Takes the same path as a PUT from the app, so an owned device publishes the change and
        // an unknown name is created with default "".
        changeAttribute(device(uuid), name, value);
    }

    public synchronized String attribute(String uuid, String name) {
        String[] v = device(uuid).attributes.get(name);
        // Null when the attribute was never set; otherwise the current value, not the default.
        return v == null ? null : v[0];
    }

    public synchronized String ownerOf(String uuid) {
        User owner = device(uuid).owner;
        return owner == null ? null : owner.email;
    }

    /** The device's daily jobs in creation order, as JSON objects. */
    public synchronized List<JsonNode> dailyJobs(String uuid) {
        // A new list, but its JSON nodes are the stored ones, so changing a node changes the
        // device's job.
        return new ArrayList<>(device(uuid).jobs.values());
    }

    /** The devices linked to a device (a purifier's auto-mode sources), in link order. */
    public synchronized List<String> links(String uuid) {
        return new ArrayList<>(device(uuid).links);
    }

    /** The device's notification config: flags and thresholds, as JSON text. */
    public synchronized String notifications(String uuid) {
        return device(uuid).notifications.toString();
    }

    public synchronized String userAttribute(String email, String name) {
        ObjectNode a = user(email).attributes.get(name);
        // asText(null) gives null when the attribute has no currentValue or holds JSON null there.
        return a == null ? null : a.path("currentValue").asText(null);
    }

    public synchronized List<Long> cities(String email) {
        return new ArrayList<>(user(email).cities);
    }

    /** The Pushy ids of the push devices registered for an account. */
    public synchronized List<String> pushyIds(String email) {
        // Reads pushyId from each registered body; a body without one yields "".
        return user(email).pushDevices.stream().map(d -> d.path("pushyId").asText()).toList();
    }

    /** Sets a profile field (firstName, lastName, phoneNumber, ...) or an address field of an account. */
    public synchronized void setUserField(String email, String field, String value) {
        User u = user(email);
        // Address fields go into the address object, created on first use; any other name goes
        // into the profile, always stored as a JSON string.
        if (ADDRESS_FIELDS.contains(field)) {
            if (u.address == null) {
                u.address = NODES.objectNode();
            }
            u.address.put(field, value);
        } else {
            u.profile.put(field, value);
        }
    }

    /** A profile or address field of an account (null if unset), or its password for "password". */
    public synchronized String userField(String email, String field) {
        User u = user(email);
        if (field.equals("password")) {
            return u.password;
        }
        JsonNode from = ADDRESS_FIELDS.contains(field) ? u.address : u.profile;
        // Null also when the address was never set or the field holds JSON null.
        return from == null || !from.hasNonNull(field) ? null : from.get(field).asText();
    }

    /** Drops every token of an account, so calls made with them are answered 401. */
    public synchronized void revokeTokens(String email) {
        User u = user(email);
        // Matches by object identity, so every token of the account goes, including ones issued
        // before an email change.
        tokens.values().removeIf(holder -> holder == u);
        // Clearing lastToken makes the next Basic call issue a fresh token instead of handing back
        // a revoked one.
        u.lastToken = null;
    }

    /**
     * Shared by setUserField and userField; PUT address lists the same five names itself.
     */
    private static final List<String> ADDRESS_FIELDS = List.of("addressLine", "zipCode", "area", "city", "country");

    /** Emails of the password-reset requests received, oldest first. */
    public synchronized List<String> forgottenRequests() {
        // The emails are kept exactly as they appeared in the path, not lower-cased.
        return new ArrayList<>(forgotten);
    }

    /** Sets the version the app-update feed announces. */
    public synchronized void setLatestVersion(String version, int versionCode) {
        extras.setLatestVersion(version, versionCode);
    }

    /** Sets the region the region service answers, e.g. "cn-north-1". */
    public synchronized void setRegion(String region) {
        // Written under this object's lock, the same lock dispatch holds while extras answers.
        extras.region = region;
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // Runs before the down check, so requests answered 503 are drained too.
        pollRecorded();
        if (down) {
            return new MockResponse().setResponseCode(503).setBody("down");
        }
        Req r = new Req(request);
        try {
            // One lock for all request handling, shared with the synchronized test methods, so a
            // test's change never interleaves with a request.
            synchronized (this) {
                List<String> seg = r.segments;
                // Only the exact path v2/stomp upgrades to a WebSocket, on a session Stomp
                // creates.
                if (seg.size() == 2 && seg.get(0).equals("v2") && seg.get(1).equals("stomp")) {
                    return new MockResponse().withWebSocketUpgrade(stomp.newSession());
                }
                if (seg.size() >= 3 && seg.get(0).equals("v2")) {
                    // rest must be set before v2 runs, since authenticate and every r.is() read
                    // it; "/v2/user/a@b/login" leaves rest = [login].
                    r.rest = seg.subList(3, seg.size());
                    MockResponse answer = v2(r, seg.get(1), seg.get(2));
                    // Sign-up and Basic-authenticated calls set r.token, which is echoed here;
                    // calls authenticated by token leave it null and get no header.
                    return r.token == null ? answer : answer.setHeader("X-AUTH-TOKEN", r.token);
                }
                // Paths outside v2 go to extras; a null answer means it does not serve the path.
                MockResponse answer = extras.serve(r);
                if (answer != null) {
                    return answer;
                }
                throw new Http(404, "no such path");
            }
        } catch (Http e) {
            // Http carries its own status and message; any other runtime exception, such as
            // IllegalArgumentException or a failed cast, is answered 500 with the exception's
            // text.
            return new MockResponse().setResponseCode(e.status).setHeader("Content-Type", "text/plain")
                    .setBody(e.getMessage());
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** Drops the copy MockWebServer keeps of each request, so a long run does not fill memory. */
    private void pollRecorded() throws InterruptedException {
        // A zero timeout returns at once; one request is taken per dispatch, matching the one that
        // just arrived.
        server.takeRequest(0L, TimeUnit.SECONDS);
    }

    private MockResponse v2(Req r, String what, String who) {
        switch (what) {
            case "user":
                // POST with nothing after the email is sign-up and needs no credentials.
                if (r.is("POST")) {
                    return signUp(r, who);
                }
                // A reset request needs no credentials either; the email must exist, case ignored,
                // but is recorded as written.
                if (r.is("POST", "forgotten")) {
                    if (!users.containsKey(key(who))) {
                        throw new Http(404, "no such email");
                    }
                    forgotten.add(who);
                    return empty();
                }
                return userCall(r, self(r, who));
            case "owner":
                return ownerCall(r, self(r, who));
            case "outdoor":
                // Only checks that the caller is the account in the path; the user is not passed
                // on.
                self(r, who);
                return json(outdoors.serve(r));
            case "device":
                // The result is unused here, but a Basic call still sets r.token for the reply.
                authenticate(r);
                return deviceCall(r, who);
            default:
                throw new Http(404, "no such resource");
        }
    }

    // ---------------------------------------------------------------- auth

    /** Authenticates by X-AUTH-TOKEN or Basic; a Basic reply carries a token. */
    private User authenticate(Req r) {
        // A token header takes precedence: if present but unknown the answer is 401, with no
        // fallback to Basic.
        String token = r.q.getHeader("X-AUTH-TOKEN");
        if (token != null) {
            User u = tokens.get(token);
            if (u == null) {
                throw new Http(401, "bad token");
            }
            return u;
        }
        String basic = r.q.getHeader("Authorization");
        if (basic == null || !basic.startsWith("Basic ")) {
            throw new Http(401, "no credentials");
        }
        String pair;
        try {
            // substring(6) drops "Basic "; text that is not base64 gives 401 rather than 500.
            pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Http(401, "bad credentials");
        }
        int colon = pair.indexOf(':');
        // Splits at the first colon, so the password may itself contain colons: "a@b:x:y" gives
        // email a@b and password x:y; with no colon there is no user.
        User u = colon < 0 ? null : users.get(key(pair.substring(0, colon)));
        if (u == null || !u.password.equals(pair.substring(colon + 1))) {
            throw new Http(401, "bad credentials");
        }
        // A login call always gets a fresh token; other Basic calls reuse the last one and issue
        // one only if there is none.
        boolean login = r.rest.size() > 0 && r.rest.get(0).equals("login");
        if (login || u.lastToken == null) {
            u.lastToken = issueToken(u);
        }
        r.token = u.lastToken;
        return u;
    }

    private String issueToken(User u) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        // 24 bytes encode to 32 URL-safe characters without padding.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, u);
        return token;
    }

    /** The authenticated user, who must be the account named in the path. */
    private User self(Req r, String who) {
        User u = authenticate(r);
        // Compared lower-cased, so a path "A@B" matches account "a@b"; valid credentials for
        // another account give 403, not 401.
        if (!key(who).equals(key(u.email))) {
            throw new Http(403, "not your account");
        }
        return u;
    }

    // ---------------------------------------------------------------- users

    private MockResponse signUp(Req r, String email) {
        if (users.containsKey(key(email))) {
            throw new Http(409, "email taken");
        }
        JsonNode body = r.body();
        // asText("") turns a missing or null password into "", which is rejected.
        String password = body.path("password").asText("");
        if (password.isEmpty()) {
            throw new Http(400, "password missing");
        }
        // The Accept-Language header is stored as sent, "en" when absent; the role comes from the
        // body with the same default addUser uses.
        String language = r.q.getHeader("Accept-Language");
        User u = createUser(email, password, body.path("role").asText("ROLE_USER_ZALRAVEX"),
                language == null ? "en" : language);
        // Sign-up returns a token at once, so no separate login is needed.
        u.lastToken = issueToken(u);
        r.token = u.lastToken;
        return json(userData(u));
    }

    private User createUser(String email, String password, String role, String language) {
        // Guards the Java API: addUser with an existing email throws here, whereas signUp has
        // already answered 409 before reaching this.
        if (users.containsKey(key(email))) {
            throw new IllegalArgumentException("user exists: " + email);
        }
        User u = new User();
        // Post-increment: the seed takes 1000 and leaves 1001 for the next account.
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        // create and update are epoch seconds, and confirmed is true from the start.
        u.profile.put("username", email).put("firstName", "").put("lastName", "").put("acceptLanguage", language)
                .put("permission", role).put("phoneNumber", "").put("create", now()).put("update", now())
                .put("confirmed", true);
        users.put(key(email), u);
        return u;
    }

    private ObjectNode userData(User u) {
        ObjectNode data = NODES.objectNode().put("id", u.id);
        // id is put first so it leads the JSON object, with the profile fields after it.
        data.setAll(u.profile);
        return data;
    }

    private MockResponse userCall(Req r, User u) {
        // Both paths start with login, so authenticate issues a new token; the one-segment form
        // returns user data, the blueairapp form wraps it with the owned devices under "user" and
        // "devices".
        if (r.is("GET", "login") || r.is("GET", "login", "blueairapp")) {
            if (r.rest.size() == 1) {
                return json(userData(u));
            }
            ObjectNode composite = NODES.objectNode();
            composite.set("user", userData(u));
            composite.set("devices", ownedDevices(u));
            return json(composite);
        }
        if (r.is("GET", "homehost")) {
            // Answers this server's own base URL as plain text.
            return new MockResponse().setHeader("Content-Type", "text/plain;charset=UTF-8").setBody(baseUrl);
        }
        if (r.is("GET")) {
            return json(userData(u));
        }
        if (r.is("PUT")) {
            JsonNode body = r.body();
            // Only these fields can change and only when given non-null; username and permission
            // stay as they are.
            for (String f : new String[]{"firstName", "lastName", "acceptLanguage", "phoneNumber", "update"}) {
                if (body.hasNonNull(f)) {
                    u.profile.set(f, body.get(f));
                }
            }
            return empty();
        }
        if (r.is("PUT", "language", "*")) {
            u.profile.put("acceptLanguage", r.arg(0));
            return empty();
        }
        if (r.is("PUT", "credentials")) {
            JsonNode body = r.body();
            String email = body.path("username").asText(""), password = body.path("password").asText("");
            // An empty field leaves that part unchanged; an email differing only in letter case
            // counts as the same and is not stored.
            if (!email.isEmpty() && !key(email).equals(key(u.email))) {
                if (users.containsKey(key(email))) {
                    throw new Http(409, "email taken");
                }
                // Re-keys the account; its tokens point at the same User object and stay valid
                // under the new email.
                users.remove(key(u.email));
                u.email = email;
                u.profile.put("username", email);
                users.put(key(email), u);
            }
            if (!password.isEmpty()) {
                u.password = password;
            }
            return empty();
        }
        if (r.is("GET", "address")) {
            return u.address == null ? empty() : json(u.address);
        }
        if (r.is("PUT", "address")) {
            u.address = NODES.objectNode();
            // Replaces the whole address; a field missing from the body becomes JSON null rather
            // than keeping its old value.
            for (String f : new String[]{"addressLine", "zipCode", "area", "city", "country"}) {
                u.address.set(f, r.body().path(f).isMissingNode() ? NODES.nullNode() : r.body().get(f));
            }
            return empty();
        }
        if (r.is("GET", "attributes")) {
            return json(NODES.arrayNode().addAll(u.attributes.values()));
        }
        if (r.is("GET", "attributes", "*")) {
            ObjectNode a = u.attributes.get(r.arg(0));
            return a == null ? empty() : json(a);
        }
        if (r.is("PUT", "attributes", "*")) {
            JsonNode body = r.body();
            // Stored under the path name with the account id; a missing currentValue is stored as
            // null, a missing defaultValue as "".
            u.attributes.put(r.arg(0), NODES.objectNode().put("userId", u.id).put("name", r.arg(0))
                    .put("currentValue", body.path("currentValue").asText(null))
                    .put("defaultValue", body.path("defaultValue").asText("")));
            return empty();
        }
        if (r.is("GET", "cities")) {
            return json(JSON.valueToTree(u.cities));
        }
        if (r.is("PUT", "cities")) {
            List<Long> ids = new ArrayList<>();
            // Elements are read with asLong, so a non-numeric entry becomes 0; the old list is
            // replaced only after all are read.
            for (JsonNode id : r.body()) {
                ids.add(id.asLong());
            }
            u.cities.clear();
            u.cities.addAll(ids);
            return empty();
        }
        if (r.is("POST", "pushdevices")) {
            // Duplicates are found by JSON equality, so posting the same body twice registers it
            // once; removing an unregistered body still answers 200.
            if (!u.pushDevices.contains(r.body())) {
                u.pushDevices.add(r.body());
            }
            return empty();
        }
        if (r.is("POST", "pushdevices", "remove")) {
            u.pushDevices.remove(r.body());
            return empty();
        }
        throw new Http(404, "no such user call");
    }

    // ---------------------------------------------------------------- ownership

    private ArrayNode ownedDevices(User u) {
        ArrayNode list = NODES.arrayNode();
        for (Device d : devices.values()) {
            // Compared by identity, in the devices map's insertion order.
            if (d.owner == u) {
                list.addObject().put("uuid", d.uuid).put("name", d.info.path("name").asText(null))
                        .put("model", d.info.path("model").asText(null));
            }
        }
        return list;
    }

    private MockResponse ownerCall(Req r, User u) {
        if (r.is("GET", "devices")) {
            return json(ownedDevices(u));
        }
        if (r.is("POST", "devices", "*")) {
            Device d = devices.get(r.arg(0));
            if (d == null) {
                throw new Http(404, "unknown device");
            }
            if (d.owner != null && d.owner != u) {
                throw new Http(409, "owned by another user");
            }
            d.owner = u;
            return empty();
        }
        if (r.is("DELETE", "devices", "*")) {
            Device d = devices.get(r.arg(0));
            if (d == null || d.owner != u) {
                throw new Http(404, "not your device");
            }
            d.owner = null;
            return empty();
        }
        throw new Http(404, "no such owner call");
    }

    // ---------------------------------------------------------------- devices

    private MockResponse deviceCall(Req r, String uuid) {
        Device d = devices.get(uuid);
        // For an unknown uuid this answers 200 with an empty body, not 404.
        if (r.is("GET", "info")) {
            return d == null ? empty() : json(d.info);
        }
        // Runs before the unknown-uuid check, so the path's uuid may be unknown: MACs are compared
        // after normalMac, the first device in insertion order wins, and without a match or with
        // an empty MAC the path's device is used.
        if (r.is("POST", "identifiers")) {
            String mac = normalMac(r.body().path("mac").asText(""));
            Device found = d;
            for (Device other : devices.values()) {
                if (!mac.isEmpty() && mac.equals(normalMac(other.info.path("mac").asText("")))) {
                    found = other;
                    break;
                }
            }
            if (found == null) {
                throw new Http(404, "unknown device");
            }
            return json(NODES.objectNode().put("uuid", found.uuid).put("mac", found.info.path("mac").asText()));
        }
        if (d == null) {
            throw new Http(404, "unknown device");
        }
        if (r.is("PUT", "info")) {
            // A merge: fields given as JSON null and any uuid are skipped, the rest overwrite or
            // add.
            r.body().fields().forEachRemaining(f -> {
                if (!f.getValue().isNull() && !f.getKey().equals("uuid")) {
                    d.info.set(f.getKey(), f.getValue());
                }
            });
            return empty();
        }
        if (r.is("GET", "attributes")) {
            ArrayNode list = NODES.arrayNode();
            d.attributes.keySet().forEach(name -> list.add(attributeNode(d, name)));
            return json(list);
        }
        if (r.is("GET", "attributes", "*")) {
            return d.attributes.containsKey(r.arg(0)) ? json(attributeNode(d, r.arg(0))) : empty();
        }
        if (r.is("PUT", "attributes", "*")) {
            JsonNode value = r.body().get("currentValue");
            if (value == null || value.isNull()) {
                throw new Http(400, "currentValue missing");
            }
            changeAttribute(d, r.arg(0), value.asText());
            // Setting fan_speed while mode is auto also switches mode to manual, so an owned
            // device publishes two messages, fan_speed first.
            if (r.arg(0).equals("fan_speed") && "auto".equals(d.attributes.get("mode")[0])) {
                changeAttribute(d, "mode", "manual");
            }
            return empty();
        }
        if (r.is("POST", "attributes", "reset")) {
            for (Map.Entry<String, String[]> a : d.attributes.entrySet()) {
                // Only attributes whose current value differs are reset, so each publishes at most
                // once; attributes first made by changeAttribute go back to "".
                if (!a.getValue()[1].equals(a.getValue()[0])) {
                    changeAttribute(d, a.getKey(), a.getValue()[1]);
                }
            }
            return empty();
        }
        if (r.is("GET", "links")) {
            return json(JSON.valueToTree(d.links));
        }
        if (r.is("POST", "links", "*")) {
            if (!devices.containsKey(r.arg(0))) {
                throw new Http(404, "unknown device");
            }
            // Re-linking is a no-op and keeps the link's first position.
            if (!d.links.contains(r.arg(0))) {
                d.links.add(r.arg(0));
            }
            return empty();
        }
        if (r.is("DELETE", "links", "*")) {
            if (!d.links.remove(r.arg(0))) {
                throw new Http(404, "not linked");
            }
            return empty();
        }
        if (r.is("GET", "datapoint", "last")) {
            // Rounds down to a 300 s boundary, e.g. now 1000 gives 900, and answers that single
            // sample.
            long t = now() / 300 * 300;
            return json(strip(d.uuid, t, t, 300));
        }
        if (r.is("GET", "datapoint", "*", "*", "*")) {
            // start, end and interval are parsed as doubles and truncated to long, e.g. "1.9E2"
            // gives 190.
            return json(strip(d.uuid, (long) r.number(0), (long) r.number(1), (long) r.number(2)));
        }
        if (r.is("GET", "jobs", "daily")) {
            return json(NODES.arrayNode().addAll(d.jobs.values()));
        }
        if (r.is("POST", "jobs", "daily")) {
            addJob(d, r);
            return empty();
        }
        if (r.is("POST", "schedule", "daily", "blueairapp")) {
            d.jobs.clear(); // the composer sets the app's schedule anew: it replaces the device's daily jobs
            // Answers the new job's id; nextJobId is shared by all devices, so a device's ids need
            // not start at 1.
            return json(NODES.objectNode().put("id", addJob(d, r)));
        }
        if (r.is("DELETE", "jobs", "*")) {
            if (d.jobs.remove(r.arg(0)) == null) {
                throw new Http(404, "unknown job");
            }
            return empty();
        }
        if (r.is("GET", "notifications")) {
            return json(d.notifications);
        }
        if (r.is("PUT", "notifications")) {
            JsonNode body = r.body();
            if (!body.isObject()) {
                throw new Http(400, "object expected");
            }
            // Replaces the whole config with the body as sent, so any field it lacks is gone.
            d.notifications = (ObjectNode) body;
            return empty();
        }
        if (r.is("GET", "notifications", "thresholds")) {
            // An empty array when the config holds no threshold array.
            return json(d.notifications.path("threshold").isArray() ? d.notifications.get("threshold")
                    : NODES.arrayNode());
        }
        if (r.is("PUT", "notifications", "thresholds")) {
            // The body is stored whatever its JSON type.
            d.notifications.set("threshold", r.body());
            return empty();
        }
        throw new Http(404, "no such device call");
    }

    private static String normalMac(String mac) {
        // Keeps only hex digits, upper-cased, so "aa:bb-cc" and "AABBCC" compare equal.
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
    }

    private String addJob(Device d, Req r) {
        JsonNode body = r.body();
        if (!body.isObject()) {
            throw new Http(400, "job expected");
        }
        // The request's parsed node itself is stored, after id and uuid are set over any the
        // client sent.
        ObjectNode job = (ObjectNode) body;
        // Decimal strings from one counter for all devices, restarting at 1 on reset.
        String id = String.valueOf(nextJobId++);
        job.put("id", id).put("uuid", d.uuid);
        d.jobs.put(id, job);
        return id;
    }

    private ObjectNode attributeNode(Device d, String name) {
        // Callers pass only names present in the map, so v is set.
        String[] v = d.attributes.get(name);
        return NODES.objectNode().put("uuid", d.uuid).put("name", name).put("currentValue", v[0])
                .put("defaultValue", v[1]);
    }

    /** Sets an attribute (new ones default to "") and tells the owner over STOMP. */
    void changeAttribute(Device d, String name, String value) {
        // A new name gets default ""; [0] is then set in either case, so an existing default is
        // untouched.
        d.attributes.computeIfAbsent(name, n -> new String[]{value, ""})[0] = value;
        if (d.owner != null) {
            // One topic per owner id; a change on an unowned device is published nowhere.
            stomp.publish("/topic/user/" + d.owner.id + "/attributes", attributeNode(d, name));
        }
    }

    // ---------------------------------------------------------------- data points

    static final String[] SENSORS = {"time", "pm", "tmp", "hum", "co2", "voc", "allpollu"};

    /** One sample of a device's sensors at time t (epoch s): a daily cycle plus noise, both fixed by uuid and t. */
    static ObjectNode sample(String uuid, long t) {
        // Everything is seeded from the uuid's hash and t, so the same query always returns the
        // same values and overlapping windows agree.
        int h = uuid.hashCode();
        // phase shifts each device's cycle by (h & 0xff)/40, between 0 and 6.375 rad; day is the
        // time of day as an angle, floorMod keeping it in [0, 2π) for negative t too.
        double phase = (h & 0xff) / 40.0, day = 2 * Math.PI * Math.floorMod(t, 86400L) / 86400.0;
        // noise lies in [-0.5, 0.5).
        double noise = new SplittableRandom(h * 1_000_003L + t).nextDouble() - 0.5;
        // pm is floored at 0 and peaks near 12 + 8 + 1.5 = 21.5.
        double pm = Math.max(0, 12 + 8 * Math.sin(day + phase) + 3 * noise);
        long voc = Math.round(180 + 90 * Math.sin(day + phase + 0.5) + 20 * noise);
        // allpollu is capped at 100: pm 20 and voc 200 give 24 + 10 = 34.
        return NODES.objectNode().put("time", t).put("pm", round1(pm))
                .put("tmp", round1(21 + 2 * Math.sin(day + phase - 1) + 0.3 * noise))
                .put("hum", round1(40 + 8 * Math.sin(day + phase + 2) + noise))
                .put("co2", Math.round(600 + 250 * Math.sin(day + phase + 1) + 30 * noise)).put("voc", voc)
                .put("allpollu", round1(Math.min(100, pm * 1.2 + voc / 20.0)));
    }

    private static ObjectNode strip(String uuid, long start, long end, long interval) {
        // 400 for a non-positive interval or a reversed window; start equal to end is allowed.
        if (interval <= 0 || end < start) {
            throw new Http(400, "bad window");
        }
        // Caps the rows near 50,000: a day at interval 1 is 86,400 steps and is refused.
        if ((end - start) / interval > 50_000) {
            throw new Http(400, "window too large");
        }
        ObjectNode strip = NODES.objectNode();
        strip.set("sensors", JSON.valueToTree(SENSORS));
        ArrayNode rows = strip.putArray("datapoints");
        // The first row is start rounded up to a multiple of interval: start 100, end 1000,
        // interval 300 gives rows at 300, 600 and 900.
        for (long t = Math.floorDiv(start + interval - 1, interval) * interval; t <= end; t += interval) {
            ObjectNode s = sample(uuid, t);
            ArrayNode row = rows.addArray();
            for (String name : SENSORS) {
                // Row values follow SENSORS order, which the sensors array states for the client.
                row.add(s.get(name));
            }
        }
        return strip;
    }

    static double round1(double v) {
        // Rounds to one decimal, e.g. 21.47 becomes 214.7, then 215, then 21.5.
        return Math.round(v * 10) / 10.0;
    }

    // ---------------------------------------------------------------- helpers

    private void seed() {
        // Restarting the counters here makes ids after a reset repeat those after start.
        nextUserId = 1000;
        nextJobId = 1;
        // The one account present from the start; it takes id 1000.
        createUser("demo-feed@mail.example", "<OUTDOOR_ACCOUNT_PASSWORD>", "ROLE_USER_ZALRAVEX", "en");
    }

    static long now() {
        // Epoch seconds, the unit of every timestamp and data-point window here.
        return System.currentTimeMillis() / 1000;
    }

    static String key(String email) {
        // Locale.ROOT keeps the result independent of the JVM's default locale.
        return email.toLowerCase(Locale.ROOT);
    }

    private Device device(String uuid) {
        Device d = devices.get(uuid);
        if (d == null) {
            throw new IllegalArgumentException("no device " + uuid);
        }
        return d;
    }

    private User user(String email) {
        User u = users.get(key(email));
        if (u == null) {
            throw new IllegalArgumentException("no user " + email);
        }
        return u;
    }

    static MockResponse json(JsonNode node) {
        try {
            // Every JSON answer carries this content type with UTF-8.
            return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8")
                    .setBody(JSON.writeValueAsString(node));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static MockResponse empty() {
        // Status 200 with an empty body.
        return new MockResponse();
    }

    /** A request: decoded path segments (no trailing empty one), and the part after {what}/{who}. */
    static final class Req {
        final RecordedRequest q;
        final List<String> segments;
        /**
         * Starts as all segments; dispatch narrows it to what follows v2/{what}/{who}.
         */
        List<String> rest;
        List<String> args = new ArrayList<>();
        /**
         * Set by sign-up and Basic authentication; dispatch echoes it as X-AUTH-TOKEN.
         */
        String token;
        private JsonNode body;

        Req(RecordedRequest q) {
            this.q = q;
            segments = new ArrayList<>(q.getRequestUrl().pathSegments());
            // Drops trailing empty segments, so "/v2/user/a/" and "/v2/user/a" match alike.
            while (!segments.isEmpty() && segments.get(segments.size() - 1).isEmpty()) {
                segments.remove(segments.size() - 1);
            }
            rest = segments;
        }

        /** True if the method matches and the rest of the path matches the pattern ("*" = any, captured). */
        boolean is(String method, String... pattern) {
            // rest must have exactly as many segments as the pattern, so a method with no pattern
            // matches only an empty rest.
            if (!q.getMethod().equals(method) || rest.size() != pattern.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*")) {
                    found.add(rest.get(i));
                } else if (!pattern[i].equals(rest.get(i))) {
                    return false;
                }
            }
            // args is replaced only on a match, so arg(i) reads what the last successful is()
            // captured.
            args = found;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        /** A captured argument read as a Java double (so "1.0E-4" and "-0.0" parse). */
        double number(int i) {
            // Text that does not parse gives 400 through parse.
            return parse(arg(i));
        }

        String query(String name) {
            // Null when the URL has no such parameter.
            return q.getRequestUrl().queryParameter(name);
        }

        JsonNode body() {
            // Parsed once and cached, so repeated body() calls give the same node; that is why
            // changes addJob makes also reach the stored job.
            if (body == null) {
                try {
                    // Reads a clone so the recorded request's buffer stays intact.
                    String text = q.getBody().clone().readUtf8();
                    // A blank body becomes JSON null, so path() lookups find nothing and handlers
                    // fall back to their defaults.
                    body = text.isBlank() ? NODES.nullNode() : JSON.readTree(text);
                } catch (IOException e) {
                    throw new Http(400, "bad JSON");
                }
            }
            return body;
        }
    }

    static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw new Http(400, "not a number: " + number);
        }
    }
}
