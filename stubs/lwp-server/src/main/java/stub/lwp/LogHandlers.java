/*
 * Stand-in for the long-connection server's log collection, part of the LwpServer stand-in: keeps
 * the perf logs sent to "/r/LwpLog/stat", the log files that "/r/LwpLog/fileInfo" names (uploaded
 * before through UploadHandlers; the JSON's "tfsKey" is the last segment of the file's URI), and
 * the error reports that arrive as single UDP datagrams ("LWP /lwpsdk" frames) on a loopback port.
 */
package stub.lwp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.lwp.LwpServer.Frame;

public class LogHandlers {

    private static final Pattern FILE_NAME = Pattern.compile("\"fileName\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TFS_KEY = Pattern.compile("\"tfsKey\"\\s*:\\s*\"([^\"]*)\"");

    /** The perf log files received, in order. */
    public final List<byte[]> stats = new CopyOnWriteArrayList<>();
    /** The log files received, by their name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The bodies of the error reports received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    private final DatagramSocket udp;

    /** Answers the log URIs of the server and receives error reports on udpPort (0: a free one). */
    public static LogHandlers register(LwpServer server, UploadHandlers uploads, int udpPort) throws IOException {
        LogHandlers logs = new LogHandlers(udpPort);
        server.handle("/r/LwpLog/stat", (session, request) -> {
            logs.stats.add(request.body == null ? new byte[0] : request.body);
            return Frame.response(200);
        });
        server.handle("/r/LwpLog/fileInfo", (session, request) -> {
            Matcher name = FILE_NAME.matcher(request.text());
            Matcher key = TFS_KEY.matcher(request.text());
            byte[] file = name.find() && key.find() ? uploads.file(key.group(1)) : null;
            if (file == null) {
                return Frame.response(404);
            }
            logs.files.put(name.group(1), file);
            return Frame.response(200);
        });
        return logs;
    }

    LogHandlers(int udpPort) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[65536];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    Frame frame = LwpServer.read(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                    if (frame != null && "/lwpsdk".equals(frame.uri)) {
                        reports.add(frame.text());
                    }
                } catch (Exception e) {
                    // a closed socket ends the loop; a bad datagram is dropped
                }
            }
        }, "lwp-udp");
        reader.setDaemon(true);
        reader.start();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        udp.close();
    }
}
