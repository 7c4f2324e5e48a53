// Stands in for a purifier in set-up mode on its own Wi-Fi: it answers the app's pairing request
// with its identity and, like a real purifier joining the cloud, registers itself at the backend.
package standin.device;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import standin.backend.BackendStandIn;

/** One purifier on the address of the app's setting {@code add_device_host}. */
public final class DeviceStandIn {

    private final HttpServer server;
    private boolean registered;

    private DeviceStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts a purifier with this identity at {@code baseUrl} (e.g. http://localhost:18081/). */
    public static DeviceStandIn start(String baseUrl, String uuid, String mac, String compatibility, String model,
                                      String name) {
        URI uri = URI.create(baseUrl);
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
            DeviceStandIn device = new DeviceStandIn(server);
            String identity = String.format("{\"uuid\":\"%s\",\"mac\":\"%s\",\"compatibility\":\"%s\",\"model\":\"%s\","
                    + "\"name\":\"%s\",\"firmware\":\"1.0.0\",\"timezone\":\"Europe/Stockholm\"}",
                    uuid, mac, compatibility, model, name);
            server.createContext("/pair", exchange -> {
                synchronized (device) {
                    if (!device.registered) {
                        BackendStandIn backend = BackendStandIn.start();
                        try {
                            backend.ownerOf(uuid); // known to the backend already: it keeps its owner
                        } catch (IllegalArgumentException unknown) {
                            backend.addDevice(uuid, mac, compatibility, model, name);
                        }
                        device.registered = true;
                    }
                }
                byte[] body = identity.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return device;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
