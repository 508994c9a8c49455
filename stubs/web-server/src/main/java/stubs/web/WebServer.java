/*
 * Serves one folder's files over loopback for GET and echoes POST bodies with their Content-Type;
 * other methods get 405.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for any web server, for doraemon's request client: on loopback it serves the files of
 * a folder (GET, with Content-Length and a single byte range "bytes=a-b" or "bytes=a-")
 * and echoes the body of a POST, with its Content-Type.
 * Run: {@code java stubs.web.WebServer <port> <folder>} (port 0 picks a free one).
 */
public class WebServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer mServer;

    private final File mFolder;

    public WebServer(int port, File folder) throws IOException {
        mFolder = folder.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                echo(exchange);
            } else if ("GET".equals(method)) {
                serve(exchange);
            } else {
                // HEAD gets 405 here too, though HTTP requires general-purpose servers to support
                // it.
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void echo(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
        exchange.getResponseBody().write(body.toByteArray());
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(mFolder.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = file.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A suffix range such as bytes=-500 or a list of ranges does not match, so the whole file
        // goes out with 200, where real servers would honour them.
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start >= size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Every file is typed application/octet-stream, unlike servers that type by file name.
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebServer <port> <folder>");
            System.exit(2);
        }
        WebServer server = new WebServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("web server on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
    }
}
