/*
 * Stand-in for the long-connection server's file upload, part of the LwpServer stand-in: "/up/pre"
 * opens a task (or names the index a known task resumes from), "/up/frag" keeps a fragment by its
 * index, "/up/ci" joins the fragments, checks their crc32 against the client's and keeps the file,
 * "/up/abt" drops a task. Requests carry "up-req: taskId;idx;mediaType[;flag=..][;crc32=..][;fext=..]",
 * replies "up-resp: taskId;nextIdx;fragSize[;uri]". A task the server does not know starts anew at 0.
 */
package stub.lwp;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import stub.lwp.LwpServer.Frame;
import stub.lwp.LwpServer.Session;

public class UploadHandlers {

    private final int fragSize;
    private final Map<String, TreeMap<Integer, byte[]>> tasks = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public UploadHandlers(int fragSize) {
        this.fragSize = fragSize;
    }

    /** Answers the upload URIs of the server with fragments of fragSize bytes. */
    public static UploadHandlers register(LwpServer server, int fragSize) {
        UploadHandlers uploads = new UploadHandlers(fragSize);
        server.handle("/up/pre", uploads::pre);
        server.handle("/up/frag", uploads::frag);
        server.handle("/up/ci", uploads::commit);
        server.handle("/up/abt", uploads::abort);
        return uploads;
    }

    /** A committed file by the last segment of its URI, null if none. */
    public byte[] file(String key) {
        return files.get(key);
    }

    public boolean holds(String taskId) {
        return tasks.containsKey(taskId);
    }

    public synchronized Frame pre(Session session, Frame request) {
        String[] up = request.header("up-req").split(";");
        TreeMap<Integer, byte[]> task = tasks.get(up[0]);
        return task == null ? restart() : answer(up[0], next(task));
    }

    public synchronized Frame frag(Session session, Frame request) {
        String[] up = request.header("up-req").split(";");
        TreeMap<Integer, byte[]> task = tasks.get(up[0]);
        if (task == null) {
            return restart();
        }
        if (request.body == null) {
            return Frame.response(400).body("empty fragment");
        }
        int idx = Integer.parseInt(up[1]);
        task.put(idx, request.body);
        return answer(up[0], idx + 1);
    }

    public synchronized Frame commit(Session session, Frame request) {
        String[] up = request.header("up-req").split(";");
        TreeMap<Integer, byte[]> task = tasks.get(up[0]);
        if (task == null) {
            return restart();
        }
        if (request.body != null) {
            task.put(Integer.parseInt(up[1]), request.body);
        }
        if (next(task) != task.size()) {
            return Frame.response(400).body("fragments missing");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        task.values().forEach(data::writeBytes);
        CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        String key = up[0];
        boolean crcOk = false;
        for (String field : up) {
            crcOk |= field.equals("crc32=" + crc.getValue());
            key += field.startsWith("fext=") ? "." + field.substring(5) : "";
        }
        tasks.remove(up[0]);
        if (!crcOk) {
            return Frame.response(400).body("crc32 mismatch");
        }
        files.put(key, data.toByteArray());
        return Frame.response(200).header("up-resp", up[0] + ";" + task.size() + ";" + fragSize + ";/up/files/" + key);
    }

    public synchronized Frame abort(Session session, Frame request) {
        return tasks.remove(request.header("up-req").split(";")[0]) == null ? Frame.response(404) : Frame.response(200);
    }

    private Frame restart() {
        String id = "t" + ids.incrementAndGet();
        tasks.put(id, new TreeMap<>());
        return answer(id, 0);
    }

    private Frame answer(String taskId, int idx) {
        return Frame.response(200).header("up-resp", taskId + ";" + idx + ";" + fragSize);
    }

    /** The first index the task lacks: where an upload resumes. */
    private static int next(TreeMap<Integer, byte[]> task) {
        int i = 0;
        while (task.containsKey(i)) {
            i++;
        }
        return i;
    }
}
