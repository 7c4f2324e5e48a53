/*
 * Keeps a STOMP 1.2 session over one OkHttp WebSocket and routes server messages to typed
 * callbacks. connect opens the socket, and the Listener's onOpen sends CONNECT with the JWT and
 * user id. connect then waits up to ten seconds on a latch, which onFrame releases on CONNECTED or
 * ERROR and fail releases on a close or socket failure. subscribe stores a JSON-parsing handler
 * under a generated id before sending SUBSCRIBE, and each incoming MESSAGE frame reaches the
 * handler named by its subscription header. connect must succeed before any subscribe, publish,
 * ping or disconnect, since those all send through the socket it creates.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.WsDefinition;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.quarorix.liblabclient.type.PatateModeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * STOMP 1.2 session of one user over a WebSocket to {user API host}/v2/stomp.
 */
public class StompMessenger {

    /**
     * A STOMP message body: {"content": ...}.
     */
    public static class BasicStompMessage<T> {
        /**
         * Filled from the "content" field of the JSON body, parsed into the type the subscription
         * asked for.
         */
        public T content;
    }

    private static final Logger LOG = Logger.getLogger(StompMessenger.class.getName());
    private static final long CONNECT_TIMEOUT_S = 10;
    /**
     * One OkHttpClient is shared by every messenger, so sockets reuse its threads and pool.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Fields that BasicStompMessage doesn't declare are skipped instead of failing the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String sUrl;
    private final String sHost;
    private final int userId;
    private final String jwt;
    /**
     * Body handler per subscription id.
     */
    private final Map<String, Consumer<String>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Source of subscription ids: sub-1, sub-2 and so on, counted per messenger.
     */
    private final AtomicInteger lastId = new AtomicInteger();
    private WebSocket socket;
    /**
     * Volatile because OkHttp's callback thread writes these fields while the caller's thread
     * reads them in connect and isConnected.
     */
    private volatile boolean connected;
    private volatile String failure;
    /**
     * Replaced by each connect; onFrame and fail count down whichever latch is current.
     */
    private volatile CountDownLatch connectLatch;

    public StompMessenger(User user, int userId, String jwt) {
        String sBase = user.GetLabAdrs("UserLabHost", user.GetEnvironment());
        this.sUrl = sBase.replaceFirst("^http", "ws") + WsDefinition.STOMP_PATH;
        // The bare host name goes into the CONNECT frame's host header.
        this.sHost = HttpUrl.parse(sBase).host();
        this.userId = userId;
        this.jwt = jwt;
    }

    /**
     * Opens the WebSocket and blocks until the server answers CONNECTED.
     *
     * @throws IllegalStateException on an ERROR frame, a failed socket or a timeout
     */
    public void connect() throws InterruptedException {
        connectLatch = new CountDownLatch(1);
        // Preset so that a timeout, where no callback records a reason, still reports one.
        failure = "no answer within " + CONNECT_TIMEOUT_S + " s";
        socket = HTTP.newWebSocket(new Request.Builder().url(sUrl).build(), new Listener());
        // The await result is ignored; connected alone decides, so an ERROR frame that arrives in
        // time also reaches the throw below.
        connectLatch.await(CONNECT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connected) {
            // cancel releases the socket at once, without a close handshake.
            socket.cancel();
            throw new IllegalStateException("STOMP connect to " + sUrl + " failed: " + failure);
        }
    }

    public void disconnect() {
        connected = false;
        // The DISCONNECT frame goes out before the WebSocket close with code 1000 (normal
        // closure).
        socket.send(frame("DISCONNECT", ""));
        socket.close(1000, null);
    }

    public boolean isConnected() {
        return connected;
    }

    public void subscribeToDeviceAttributeChanges(AttributeMessageListener listener) {
        // One topic per user id, for example /topic/user/7/attributes.
        subscribe("/topic/user/" + userId + "/attributes", Attribute.class, listener::onMessage);
    }

    public void subscribeToPatateMode(SimpleDatapointMessageListener listener, String uuid) {
        subscribe("/topic/device/" + uuid + "/stream", SimpleDatapoint.class, listener::onMessage);
    }

    public void subscribeToPing(StringMessageListener listener, String uuid) {
        subscribe("/topic/device/" + uuid + "/ping", String.class, listener::onMessage);
    }

    /**
     * Asks the device to stream its sensor data as configured.
     */
    public void publishStartPatateMode(String uuid, PatateModeConfig config) throws JsonProcessingException {
        socket.send(frame("SEND", MAPPER.writeValueAsString(config),
                "destination", "/app/device/" + uuid + "/stream", "content-type", "application/json"));
    }

    /**
     * Asks the device for a reply on its ping topic.
     */
    public void ping(String uuid) {
        socket.send(frame("SEND", "", "destination", "/app/device/" + uuid + "/ping"));
    }

    private <T> void subscribe(String destination, Class<T> type, Consumer<BasicStompMessage<T>> listener) {
        // Builds the runtime type BasicStompMessage<type> so that content is parsed as an
        // Attribute, a SimpleDatapoint or a String.
        JavaType messageType = MAPPER.getTypeFactory().constructParametricType(BasicStompMessage.class, type);
        String id = "sub-" + lastId.incrementAndGet();
        // The handler is stored before SUBSCRIBE is sent, so a MESSAGE that arrives right after it
        // already finds its handler.
        subscriptions.put(id, body -> {
            try {
                listener.accept(MAPPER.readValue(body, messageType));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "STOMP message on " + destination + " not handled", e);
            }
        });
        socket.send(frame("SUBSCRIBE", "", "id", id, "destination", destination));
    }

    /**
     * Builds a frame text: frame("SEND", "", "destination", "/a") gives "SEND\ndestination:/a\n\n"
     * followed by a NUL terminator.
     */
    private static String frame(String command, String body, String... headers) {
        StringBuilder sb = new StringBuilder(command).append('\n');
        // Headers come as name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            sb.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
        }
        return sb.append('\n').append(body).append('\0').toString();
    }

    private void onFrame(String text) {
        // A text with no blank line, such as a lone newline heart-beat, has no headers or body to
        // route.
        int headEnd = text.indexOf("\n\n");
        if (headEnd < 0) {
            return; // heart-beat
        }
        // Carriage returns are stripped so CRLF frames split like LF frames; index 0 is the
        // command, and header parsing starts at 1.
        String[] head = text.substring(0, headEnd).replace("\r", "").split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            // Splits at the first colon only, so a value may itself contain colons; a line with no
            // colon, or one that starts with a colon, is skipped.
            int colon = head[i].indexOf(':');
            // the first occurrence of a repeated header wins
            if (colon > 0) {
                headers.putIfAbsent(head[i].substring(0, colon), head[i].substring(colon + 1));
            }
        }
        int bodyEnd = text.indexOf('\0', headEnd);
        // The body runs from after the blank line to the first NUL; without a NUL, it takes the
        // rest of the text.
        String body = text.substring(headEnd + 2, bodyEnd < 0 ? text.length() : bodyEnd);
        switch (head[0].trim()) {
            case "CONNECTED":
                // connected is set before the countdown so that connect, once woken, sees true.
                connected = true;
                connectLatch.countDown();
                break;
            case "MESSAGE":
                // A subscription id with no stored handler, or a frame with no subscription
                // header, finds null and is dropped.
                Consumer<String> handler = subscriptions.get(headers.get("subscription"));
                if (handler != null) {
                    handler.accept(body);
                }
                break;
            case "ERROR":
                connected = false;
                failure = headers.get("message") + " " + body;
                LOG.warning("STOMP ERROR: " + failure);
                // Wakes a pending connect early, which then throws with this failure text.
                connectLatch.countDown();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a pending connect() with this reason, unless an ERROR frame ended it first.
     */
    private void fail(String reason) {
        // Only the first reason is kept; once CONNECTED or ERROR has counted the latch down, a
        // later close or failure leaves failure as it was.
        if (connectLatch.getCount() > 0) {
            failure = reason;
            connectLatch.countDown();
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The JWT travels in X-AUTH-TOKEN (empty when null) and the user id as login.
            webSocket.send(frame("CONNECT", "", "accept-version", "1.2", "host", sHost,
                    "X-AUTH-TOKEN", jwt == null ? "" : jwt, "login", String.valueOf(userId)));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            onFrame(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connected = false;
            fail("closed by the server: " + code + " " + reason);
            // Answers the server's close with a normal close so the socket finishes shutting down.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connected = false;
            // The throwable's string form becomes the failure that connect reports.
            fail(String.valueOf(t));
        }
    }
}
