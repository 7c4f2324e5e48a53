// Stands in for the backend's STOMP 1.2 broker over WebSocket (path /v2/stomp): live attribute
// changes, device sensor streams and device pings.
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The broker: sessions, their subscriptions, and the device streams running. Locks on the backend. */
final class Stomp {

    private static final Pattern DEVICE = Pattern.compile("/(topic|app)/device/([^/]+)/(stream|ping)");
    private static final int MAX_TTL = 600;

    private final BackendStandIn backend;
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, ScheduledFuture<?>> streams = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "stomp-stand-in-streams");
        t.setDaemon(true);
        return t;
    });
    private long messageId;

    Stomp(BackendStandIn backend) {
        this.backend = backend;
    }

    WebSocketListener newSession() {
        return new Session();
    }

    /** Sends {"content": content} to every subscription of the destination. Caller holds the backend lock. */
    void publish(String destination, JsonNode content) {
        ObjectNode envelope = BackendStandIn.NODES.objectNode();
        envelope.set("content", content);
        String body = envelope.toString();
        for (Session s : sessions) {
            s.subscriptions.forEach((id, dest) -> {
                if (dest.equals(destination)) {
                    s.send("MESSAGE", body, "subscription", id, "message-id", String.valueOf(++messageId),
                            "destination", destination, "content-type", "application/json",
                            "content-length", String.valueOf(body.getBytes(StandardCharsets.UTF_8).length));
                }
            });
        }
    }

    /** Ends every session and stream (state reset). Caller holds the backend lock. */
    void closeAll() {
        streams.values().forEach(f -> f.cancel(false));
        streams.clear();
        for (Session s : sessions) {
            s.ws.close(1001, "reset");
        }
        sessions.clear();
    }

    /** Streams a sample of the device every refreshFreq seconds for ttl seconds, replacing a running stream. */
    private void startStream(String uuid, int refreshFreq, int ttl) {
        stopStream(uuid);
        long until = System.currentTimeMillis() + Math.min(Math.max(ttl, 0), MAX_TTL) * 1000L;
        String destination = "/topic/device/" + uuid + "/stream";
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable tick = () -> {
            synchronized (backend) {
                BackendStandIn.Device d = backend.devices.get(uuid);
                if (System.currentTimeMillis() >= until || d == null || !d.online) {
                    self[0].cancel(false);
                    streams.remove(uuid, self[0]);
                    return;
                }
                publish(destination, BackendStandIn.sample(uuid, BackendStandIn.now()));
            }
        };
        self[0] = timer.scheduleAtFixedRate(tick, 0, Math.max(refreshFreq, 1), TimeUnit.SECONDS);
        streams.put(uuid, self[0]);
    }

    private void stopStream(String uuid) {
        ScheduledFuture<?> running = streams.remove(uuid);
        if (running != null) {
            running.cancel(false);
        }
    }

    /** One WebSocket connection. */
    private final class Session extends WebSocketListener {
        WebSocket ws;
        BackendStandIn.User user;
        final Map<String, String> subscriptions = new LinkedHashMap<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (backend) {
                ws = webSocket;
                sessions.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (backend) {
                // Frames are cut only at NUL characters, and an incoming content-length header is
                // never read, so a body that contains a NUL is split here; STOMP 1.2 instead lets
                // content-length fix the body length.
                for (String frame : text.split("\0")) {
                    frame = frame.replaceFirst("^[\r\n]+", "");
                    if (!frame.isEmpty() && !handle(frame)) {
                        return;
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            forget();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            forget();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget();
        }

        private void forget() {
            synchronized (backend) {
                sessions.remove(this);
            }
        }

        /** Handles one frame; false once the session is closed. */
        private boolean handle(String frame) {
            String[] lines = frame.split("\n", -1);
            String command = lines[0].replace("\r", "");
            boolean raw = command.equals("CONNECT") || command.equals("STOMP");
            Map<String, String> h = new HashMap<>();
            int i = 1;
            for (; i < lines.length && !lines[i].replace("\r", "").isEmpty(); i++) {
                String line = lines[i].replace("\r", "");
                int colon = line.indexOf(':');
                if (colon > 0) {
                    h.putIfAbsent(unescape(line.substring(0, colon), raw), unescape(line.substring(colon + 1), raw));
                }
            }
            String body = i + 1 < lines.length ? String.join("\n", List.of(lines).subList(i + 1, lines.length)) : "";
            if (user == null && !raw) {
                return error("not connected");
            }
            switch (command) {
                case "CONNECT":
                case "STOMP":
                    BackendStandIn.User u = backend.tokens.get(h.get("X-AUTH-TOKEN"));
                    if (u == null || !String.valueOf(u.id).equals(h.get("login"))) {
                        return error("bad token");
                    }
                    user = u;
                    // The accept-version and host headers of CONNECT are never checked, and the
                    // reply always claims version 1.2, even where STOMP 1.2 would fall back to 1.0
                    // because accept-version is missing.
                    send("CONNECTED", "", "version", "1.2", "heart-beat", "0,0");
                    break;
                case "SUBSCRIBE":
                    String dest = h.get("destination");
                    boolean own = ("/topic/user/" + user.id + "/attributes").equals(dest);
                    if (h.get("id") == null || dest == null || !own && !(DEVICE.matcher(dest).matches()
                            && dest.startsWith("/topic/"))) {
                        return error("cannot subscribe to " + dest);
                    }
                    subscriptions.put(h.get("id"), dest);
                    break;
                case "UNSUBSCRIBE":
                    subscriptions.remove(h.get("id"));
                    break;
                case "SEND":
                    if (!deviceCommand(h.get("destination"), body)) {
                        return error("cannot send to " + h.get("destination"));
                    }
                    break;
                case "DISCONNECT":
                    receipt(h);
                    ws.close(1000, "bye");
                    return false;
                // ACK, NACK, BEGIN, COMMIT and ABORT are valid STOMP 1.2 commands, but here they
                // land in this branch, so each one gets an ERROR frame and closes the session.
                default:
                    return error("unknown command " + command);
            }
            receipt(h);
            return true;
        }

        /** SEND to /app/device/{uuid}/stream or /ping; acts only for an online device of this user. */
        private boolean deviceCommand(String destination, String body) {
            Matcher m = DEVICE.matcher(destination == null ? "" : destination);
            if (!m.matches() || !m.group(1).equals("app")) {
                return false;
            }
            String uuid = m.group(2);
            BackendStandIn.Device d = backend.devices.get(uuid);
            boolean reachable = d != null && d.online && d.owner == user;
            if (m.group(3).equals("ping")) {
                if (reachable) {
                    publish("/topic/device/" + uuid + "/ping", TextNode.valueOf("pong"));
                }
                return true;
            }
            JsonNode config;
            try {
                config = BackendStandIn.JSON.readTree(body.isBlank() ? "{}" : body);
            } catch (IOException e) {
                return false;
            }
            if (config.path("onOff").asInt() != 1) {
                stopStream(uuid);
            } else if (reachable) {
                startStream(uuid, config.path("refreshFreq").asInt(2), config.path("ttl").asInt(10));
            }
            return true;
        }

        private void receipt(Map<String, String> h) {
            if (h.get("receipt") != null) {
                send("RECEIPT", "", "receipt-id", h.get("receipt"));
            }
        }

        private boolean error(String message) {
            send("ERROR", message, "message", message, "content-type", "text/plain");
            ws.close(1000, "error");
            return false;
        }

        void send(String command, String body, String... headers) {
            StringBuilder frame = new StringBuilder(command).append('\n');
            for (int i = 0; i < headers.length; i += 2) {
                boolean raw = command.equals("CONNECTED");
                frame.append(escape(headers[i], raw)).append(':').append(escape(headers[i + 1], raw)).append('\n');
            }
            ws.send(frame.append('\n').append(body).append('\0').toString());
        }
    }

    private static String escape(String s, boolean raw) {
        return raw ? s : s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String s, boolean raw) {
        if (raw) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // An unknown escape such as a backslash followed by t keeps just the character
                // after the backslash, and a trailing lone backslash is kept as it is; STOMP 1.2
                // treats an undefined escape as a fatal protocol error.
                out.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'c' ? ':' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
