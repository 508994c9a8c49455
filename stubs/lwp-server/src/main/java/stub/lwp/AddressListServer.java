/*
 * Stand-in for the server-address list service of the long-connection server: a plain HTTP server
 * on loopback (JDK HttpServer) that answers GET /lwp/vips with the addresses it holds, one per
 * line, and a "Max-Age" header in seconds when one is set. The list is the operator's (set()),
 * nothing is canned.
 */
package stub.lwp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressListServer {

    private final HttpServer http;
    private volatile List<String> addresses = new ArrayList<>();
    private volatile int maxAge;
    private final AtomicInteger fetches = new AtomicInteger();

    /** @param port 0 picks a free one */
    public AddressListServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/lwp/vips", exchange -> {
            fetches.incrementAndGet();
            byte[] body = String.join("\n", addresses).getBytes(StandardCharsets.UTF_8);
            if (maxAge > 0) {
                exchange.getResponseHeaders().set("Max-Age", String.valueOf(maxAge));
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public AddressListServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Replaces the list; maxAge 0 sends no Max-Age. */
    public void set(List<String> addresses, int maxAge) {
        this.addresses = new ArrayList<>(addresses);
        this.maxAge = maxAge;
    }

    public List<String> addresses() {
        return addresses;
    }

    /** How many times the list was fetched. */
    public int fetches() {
        return fetches.get();
    }

    public URI uri() {
        return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/lwp/vips");
    }
}
