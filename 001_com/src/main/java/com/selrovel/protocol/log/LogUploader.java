/*
 * Sends diagnostics off the device over two routes. Error reports become small JSON objects,
 * throttled per message and framed with an LWP text header. They are zipped when large and sent as
 * one UDP datagram on the executor set through setExecutor. Log files are uploaded either through
 * Uploader, after which a fileInfo request over LWP records the returned key, or, for perf logs,
 * directly as the payload of an LWP stat request. Upload results reach the caller's
 * UploadCallback, which FileLogManager uses to decide deletion.
 */
package com.selrovel.protocol.log;

import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;
import com.selrovel.protocol.util.ByteUtils;
import com.selrovel.protocol.util.IOUtils;
import com.selrovel.protocol.util.StringUtils;
import com.selrovel.protocol.version.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogUploader {
    static Logger logger = Loggers.getLogger();

    /**
     * Stays null until setExecutor is called, and while it is null every UDP report is dropped.
     */
    private static TaskExecutor executor;

    public static void setExecutor(TaskExecutor executor) {
        LogUploader.executor = executor;
    }

    /**
     * Throttle state for sendUdpReport, kept as plain static fields shared by all callers.
     */
    static long lastSendTime = 0;
    static String lastMessage = null;

    public static void reportError(String code, Throwable e) {
        // Falls back to the exception's simple class name, e.g. a NullPointerException without a
        // message is reported as NullPointerException.
        String v = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        sendUdpReport(code, v);
    }

    public static void sendUdpReport(String code, String msg) {
        if (executor == null || msg == null)
            return;

        String uid = ByteUtils.getUid();
        // Reports are also dropped while no uid is available.
        if (StringUtils.isEmpty(uid))
            return;

        // the same message is sent at most once every two minutes
        if (lastSendTime > 0 && SystemClock.elapsedRealtime() - lastSendTime < 2 * 60 * 1000 && msg.equals(lastMessage)) {
            logger.infoFormat("[UDP] cancel send %s %s", code, msg);
            return;
        }

        // Only the last sent message is remembered, so A, B, A within two minutes sends all three.
        // A repeated every minute is sent at 0, dropped at 1 and sent again at 2 minutes, because
        // dropped reports do not update these fields.
        lastMessage = msg;
        lastSendTime = SystemClock.elapsedRealtime();

        Map<String, String> data = new HashMap<String, String>();
        data.put(KEY_CODE, code);
        data.put(KEY_UID, uid);
        data.put(KEY_MESSAGE, msg);
        data.put(KEY_VERSION, Config.SDK_VERSION);
        data.put("vhost", Config.VHOST);
        // Carries the fields code, uid, message, version and vhost; the bytes use the platform
        // default charset.
        String json = new JSONObject(data).toString();
        executor.execute(new UdpSendTask(json.getBytes()));
    }

    /**
     * Sends one framed report as a single datagram; a failure is only logged and not retried.
     */
    static class UdpSendTask extends TaskExecutor.Task {
        byte[] payload;

        UdpSendTask(byte[] payload) {
            super("udp");
            this.payload = payload;
        }

        public void run() {
            // If the host cannot be resolved the report is dropped.
            InetAddress inetAddress = resolveHost();
            if (inetAddress == null)
                return;

            DatagramSocket socket = null;
            try {
                byte[] packet = buildPacket(payload);
                socket = new DatagramSocket();
                socket.setSoTimeout(1000);

                DatagramPacket dataGramPacket = new DatagramPacket(packet, packet.length, inetAddress, PORT);
                socket.send(dataGramPacket);
            } catch (Exception e) {
                logger.errorThrowable("[UDP] send error", e);
            } finally {
                // The socket is closed in every case, including a failed send.
                if (socket != null)
                    socket.close();
            }
        }
    }

    final static byte[] LWP_HEADER = "LWP /lwpsdk\n".getBytes();
    final static byte[] ZIP_HEADER = "zip:true\n".getBytes();

    /**
     * Frames a report as the LWP header, then a zip flag line when the payload exceeds 50 bytes, a
     * len line, a blank line and the payload. Example: a 40-byte payload yields LWP /lwpsdk,
     * len:40, an empty line and the 40 bytes uncompressed.
     */
    private static byte[] buildPacket(byte[] payload) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(LWP_HEADER);

        if (payload.length > 50) {
            payload = IOUtils.zip(payload);
            bout.write(ZIP_HEADER);
        }

        // The length written is that of the payload actually sent, after compression when it
        // applied.
        bout.write(String.format("len:%s\n\n", payload.length).getBytes());
        bout.write(payload);

        return bout.toByteArray();
    }

    /**
     * Result of one file upload; FileLogManager deletes or keeps the file depending on which
     * method is called.
     */
    public static interface UploadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Works in two steps: the file goes through Uploader, and on success its key is reported
     * through reportFileInfo, whose response decides between onSuccess and onFailure.
     */
    public static void uploadFile(final File file, boolean forceUpload, final UploadCallback callback) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        extra.setMediaId(false);
        extra.setPrivate(true);

        Uploader.uploadFileWifiOnly(false, extra, new Uploader.OnFileUploadListener() {
            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int current) {

            }

            @Override
            public void onSuccess(Map<String, String> resMapping) {
                // Only the last path segment of up-uri is kept, e.g. x/y/key becomes key; a value
                // with no slash, with a slash only at the start, or with a trailing slash stays
                // whole.
                String tfs = resMapping.get("up-uri");
                // Without an up-uri entry neither callback method is invoked.
                if (tfs != null) {
                    int index = tfs.lastIndexOf("/");
                    if (index > 0 && (index + 1 < tfs.length()))
                        tfs = tfs.substring(index + 1);

                    reportFileInfo(file, tfs, callback);
                    logger.debug("[Log] upload log file result success " + file.getName());
                }
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorMsg) {
                logger.debug("[Log] upload log file failed");
                callback.onFailure();
            }
        }, !forceUpload);
    }

    public static void uploadPerfFile(File file, boolean forceUpload, final UploadCallback callback) {
        try {
            Request request = Request.newRequest(PATH_STAT);
            // Unforced perf uploads carry the WIFI_ONLY attribute.
            if (!forceUpload)
                request.attr(Attributes.WIFI_ONLY).set(true);

            long length = file.length();
            // Files above 500 KiB (512000 bytes) are refused through onFailure before anything is
            // read.
            if (length > 500 * 1024) {
                logger.info("[Log] perf log file too large, " + length + " bytes");
                callback.onFailure();
                return;
            }

            InputStream in = new FileInputStream(file);
            // The cast to int cannot overflow because of the 500 KiB check above.
            byte[] fileBytes = new byte[(int) length];
            in.read(fileBytes);
            in.close();

            request.payload(fileBytes);

            Reply<Response> cb = new Reply<Response>() {
                @Override
                public void on(Response response) {
                    logger.infoFormat("[Log] upload perf log file info result %s", response.status());
                    // Only a Constants.Status.OK response counts as success.
                    if (response.status() == Constants.Status.OK)
                        callback.onSuccess();
                    else
                        callback.onFailure();
                }
            };

            LWP.ask(request, cb);
        } catch (Exception e) {
            logger.errorThrowable("[Log] upload error", e);
            callback.onFailure();
        }
    }

    /**
     * Built once at class load from VersionInfo and sent as the message field of every fileInfo
     * report.
     */
    private static String COMMIT_INFO = "commit="
            + VersionInfo.getCommit() + " time="
            + VersionInfo.getBuildTime();

    /**
     * Sends the file name, SDK version, commit info and upload key as UTF-8 JSON to the fileInfo
     * path; only an OK response reports success.
     */
    private static void reportFileInfo(File file, String tfsKey, final UploadCallback callback) {
        try {
            Request request = Request.newRequest(PATH_FILE_INFO);

            Map<String, String> data = new HashMap<String, String>();
            data.put(KEY_FILE_NAME, file.getName());
            data.put(KEY_VERSION, Config.SDK_VERSION);
            data.put(KEY_MESSAGE, COMMIT_INFO);
            data.put(KEY_TFS_KEY, tfsKey);
            byte[] payload = new JSONObject(data).toString().getBytes(CHARSET);

            request.payload(payload);

            Reply<Response> cb = new Reply<Response>() {
                @Override
                public void on(Response response) {
                    logger.debugFormat("[Log] upload log file info result %s", response.status());
                    if (response.status() == Constants.Status.OK)
                        callback.onSuccess();
                    else
                        callback.onFailure();
                }
            };

            LWP.ask(request, cb);
        } catch (Exception e) {
            logger.errorThrowable("[Log] upload error", e);
            callback.onFailure();
        }
    }

    private static String KEY_UID = "uid";
    private static String KEY_VERSION = "version";
    private static String KEY_FILE_NAME = "fileName";
    private static String KEY_MESSAGE = "message";
    private static String KEY_CODE = "code";
    private static String CHARSET = "utf-8";
    private static String KEY_TFS_KEY = "tfsKey";
    private static String PATH_STAT = "/r/LwpLog/stat";
    private static String PATH_FILE_INFO = "/r/LwpLog/fileInfo";


    /**
     * Destination of the UDP reports, resolved on first use.
     */
    public static String HOST = "log-collector.example";
    public static int PORT = 5000;

    static InetAddress hostAddress;

    /**
     * Caches the first successful lookup and never refreshes it; after a failure hostAddress stays
     * null, so the next report tries again.
     */
    static InetAddress resolveHost() {
        if (hostAddress == null) {
            try {
                hostAddress = InetAddress.getByName(HOST);
            } catch (Throwable e) {
                logger.errorThrowable("[UDP] InetAddress.getByName error", e);
            }
        }
        return hostAddress;
    }
}
