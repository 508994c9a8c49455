/*
 * The operator's console of the stand-in long-connection server when it runs from main: it also
 * serves lws:// on the same port with the stand-in's test key (written as a DER certificate to
 * -Dlws.cert=FILE when given, for the app's pubkeys()) and the server-address list over HTTP on
 * -Dlwp.vipPort (default port+1). Commands typed on stdin, one a line:
 *   token UID                     issues a token for a user
 *   sessions                      lists the connections
 *   push UID URI [TEXT]           pushes to the user's connections and prints the acks
 *   cmd UID KEY TEXT              pushes a config command (header cmd) on /lwp/cmd
 *   control UID TYPE [TEXT]       pushes a no-ack LWS control push of that type
 *   vips URI[;URI...] [MAXAGE]    sets the address list and tells every connection ("vip refresh")
 * and, with accounts (UserPushes):
 *   notice UID TYPE TEXT          pushes a notice list of one notice
 *   sync UID TYPE TEXT            holds a sync item (type 3501, model{TYPE, TEXT}) and pushes what is not acked
 *   setting MODULE KEY VALUE VERSION  adds a cloud setting, sent with the next auth
 */
package stub.lwp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Console {

    static final String COMMAND_URI = "/lwp/cmd";

    static void run(LwpServer server, UserPushes pushes) throws Exception {
        server.lws = LwsTransport.testKey();
        if (System.getProperty("lws.cert") != null) {
            Files.write(Paths.get(System.getProperty("lws.cert")), server.lws.certificate());
        }
        AddressListServer vips = new AddressListServer(Integer.getInteger("lwp.vipPort", server.port() + 1)).start();
        vips.set(Arrays.asList("tcp://127.0.0.1:" + server.port()), 3600);
        System.out.println("lws:// on the same port; address list at " + vips.uri());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] a = line.trim().split(" ", 4);
            try {
                if ("token".equals(a[0])) {
                    System.out.println(server.issueToken(a[1]));
                } else if ("sessions".equals(a[0])) {
                    for (LwpServer.Session s : server.sessions()) {
                        System.out.println(s.socket.getRemoteSocketAddress() + " uid=" + s.uid() + " did=" + s.deviceId());
                    }
                } else if ("push".equals(a[0]) || "cmd".equals(a[0])) {
                    LwpServer.Frame push = "push".equals(a[0]) ? LwpServer.Frame.request(a[2])
                            : LwpServer.Frame.request(COMMAND_URI).header("cmd", a[2]);
                    if (a.length > 3) {
                        push.body(a[3]);
                    }
                    for (CompletableFuture<LwpServer.Frame> ack : server.push(a[1], push)) {
                        LwpServer.Frame f = ack.get(30, TimeUnit.SECONDS);
                        System.out.println("ack " + f.status + " " + f.text());
                    }
                } else if ("control".equals(a[0])) {
                    for (LwpServer.Session s : server.sessions()) {
                        if (a[1].equals(s.uid())) {
                            byte[] body = (a.length > 3 ? a[3] : "").getBytes(StandardCharsets.UTF_8);
                            System.out.println("sent " + server.lws.pushControl(s, Integer.parseInt(a[2]), body));
                        }
                    }
                } else if ("vips".equals(a[0])) {
                    vips.set(Arrays.asList(a[1].split(";")), a.length > 2 ? Integer.parseInt(a[2]) : 0);
                    for (LwpServer.Session s : server.sessions()) {
                        s.push(LwpServer.Frame.request(COMMAND_URI).header("cmd", "vip").body("refresh"));
                    }
                } else if (pushes != null && "notice".equals(a[0])) {
                    System.out.println("acks " + pushes.notice(a[1], Integer.parseInt(a[2]), a[3]).size());
                } else if (pushes != null && "sync".equals(a[0])) {
                    pushes.hold(a[1], 3501, AuthHandlers.model(Integer.parseInt(a[2]), a[3]));
                    System.out.println("acks " + pushes.sync(a[1]).size());
                } else if (pushes != null && "setting".equals(a[0])) {
                    String[] v = a[3].split(" ");
                    pushes.setting(a[1], a[2], v[0], Long.parseLong(v[1]));
                } else {
                    System.out.println("commands: token, sessions, push, cmd, control, vips"
                            + (pushes == null ? "" : ", notice, sync, setting"));
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        Thread.currentThread().join();
    }
}
