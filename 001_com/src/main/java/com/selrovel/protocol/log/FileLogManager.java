/*
 * Coordinates the file loggers registered with it. flush() queues a flush of every logger's
 * buffers on the I/O executor. At most every 30 minutes it also queues an upload of the previous
 * hour's log files and a sweep that deletes files older than three days. Uploads go through
 * LogUploader, whose callbacks decide whether each file is deleted, and loggers named stat take
 * the perf upload path. doExecute handles remote text commands that force an upload of a chosen
 * hour or toggle Config flags. Flush, upload and cleanup run as tasks on ioExecutor, while
 * deleteAllFiles runs on the caller's thread.
 */
package com.selrovel.protocol.log;

import android.annotation.TargetApi;
import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(8)
public class FileLogManager implements CommandHandler.Command {
    /**
     * Taken from Loggers when the manager is constructed, so if Loggers.init has not run yet this
     * stays the global logger.
     */
    Logger logger = Loggers.getLogger();
    ConnectionManager transmission;
    TaskExecutor ioExecutor;
    /**
     * Holds only FileLogger instances, in registration order; the flush, upload and clean tasks
     * all iterate it.
     */
    List<FileLogger> fileLoggers;

    public FileLogManager(TaskExecutor ioExecutor, ConnectionManager transmission){
        this.fileLoggers = new ArrayList<FileLogger>();
        this.transmission = transmission;
        this.ioExecutor = ioExecutor;
    }

    public void addLogger(Logger logger) {
        // Loggers of any other type are ignored without notice.
        if (logger instanceof FileLogger)
            fileLoggers.add((FileLogger) logger);
    }

    /**
     * 30 minutes in milliseconds, compared against SystemClock.elapsedRealtime, which keeps
     * counting during deep sleep.
     */
    long flushIntervalMillis = 30 * 60 * 1000;
    /**
     * Starts at zero, so the first flush() also uploads and cleans only when the device has been
     * up for at least 30 minutes.
     */
    long lastFlushTime = 0;

    public void flush() {
        ioExecutor.execute(flushTask);
        // The flush task is queued on every call; this gate only limits upload and cleanup.
        // Example: calls at 31 and 40 minutes of uptime upload once, and the next upload comes no
        // earlier than 61 minutes.
        if (SystemClock.elapsedRealtime() - lastFlushTime >= flushIntervalMillis) {
            lastFlushTime = SystemClock.elapsedRealtime();

            // Config.UPLOAD_LOG_ENABLED is read at each gated call, so the openUploadLog and
            // closeUploadLog commands take effect on the next one.
            if (Config.UPLOAD_LOG_ENABLED)
                ioExecutor.execute(uploadTask);
            ioExecutor.execute(cleanTask);
        }
    }

    TaskExecutor.Task flushTask = new TaskExecutor.Task("flush-log") {
        public void run() {
            logger.debug("[Log] flush log");
            for (FileLogger fileLogger : fileLoggers)
                fileLogger.flush();

            // BizLogger is flushed too, after the registered file loggers.
            BizLogger.flush();
        }
    };


    /**
     * Shared periodic task: a null date means the previous hour, and not forcing means only
     * loggers with upload enabled take part.
     */
    UploadTask uploadTask = new UploadTask(null, false, null, false);

    /**
     * Uploads one hour's file from each eligible logger and reports the names handed to the
     * uploader through the optional callback.
     */
    class UploadTask extends TaskExecutor.Task {
        Date uploadDate;
        boolean deleteForce;
        Callback<String> callback;
        boolean uploadForce;

        UploadTask(Date uploadDate, boolean deleteForce, Callback<String> callback, boolean uploadForce) {
            super("upload-log", true);
            this.uploadDate = uploadDate;
            this.deleteForce = deleteForce;
            this.callback = callback;
            this.uploadForce = uploadForce;
        }

        public void run() {
            Calendar now = Calendar.getInstance();
            boolean delete;
            Date uploadDate = this.uploadDate;
            if (uploadDate == null) {
                // Calendar is lenient by default, so at hour 0 this rolls back to hour 23 of the
                // previous day.
                now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) - 1); // 上一个时间点的

                uploadDate = now.getTime();
                delete = true;
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(uploadDate);

                // Files for an explicit date are kept after a successful upload only when its
                // month, day and hour all match the current time; any other hour is deleted once
                // uploaded.
                if (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)
                        && cal.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))
                    delete = false;
                else
                    delete = true;
            }

            // Copied into a final local because the anonymous callback below can only read final
            // locals.
            final boolean deleteAfterUpload = delete;
            StringBuilder sb = new StringBuilder("upload files:");
            for (final FileLogger fileLogger : fileLoggers) {
                // Forced uploads, as issued by doExecute, include loggers whose upload is
                // disabled.
                if (!uploadForce && !fileLogger.isUploadEnabled())
                    continue;

                final File file = fileLogger.getLogFile(uploadDate);
                // Loggers with no file for that hour are skipped and left out of the reported
                // list.
                if (file == null || !file.exists())
                    continue;

                LogUploader.UploadCallback cb = new LogUploader.UploadCallback() {
                    public void onSuccess() {
                        logger.infoFormat("[Log] upload log success and delete %s %s",
                                deleteAfterUpload || deleteForce
                                , file.getName());

                        // On success the file is removed if its hour is not the current one or
                        // deletion is forced; on failure only a forced delete removes it,
                        // otherwise it remains on disk.
                        if (deleteAfterUpload || deleteForce)
                            file.delete();
                    }

                    public void onFailure() {
                        logger.infoFormat("[Log] upload log failed and deleteForce %s %s", deleteForce, file.getName());
                        if (deleteForce)
                            file.delete();
                    }
                };

                sb.append(file.getName()).append(";");
                // Files of the logger named stat go to the perf endpoint; all others use the
                // general file uploader.
                if ("stat".equals(fileLogger.getName()))
                    LogUploader.uploadPerfFile(file, uploadForce, cb);
                else
                    LogUploader.uploadFile(file, uploadForce, cb);
            }

            // Runs right after the uploads are started, so the text lists file names, e.g. upload
            // files:a.log;b.log;, not whether they succeeded.
            if (callback != null)
                callback.apply(sb.toString());
        }
    }

    TaskExecutor.Task cleanTask = new TaskExecutor.Task("clean-log") {
        public void run() {
            try {
                // Exceptions are caught so a failing sweep does not propagate out of the executor
                // task.
                cleanOldFiles();
            } catch (Exception e) {
                logger.infoFormat("[Log] clean error", e);
            }
        }
    };

    private void cleanOldFiles() {
        Calendar now = Calendar.getInstance();
        // The lenient Calendar moves into the previous month when the day would drop below 1; the
        // cutoff keeps the current time of day.
        now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 3); // 三天前

        final long time = now.getTime().getTime();
        // Iterates a snapshot so loggers added meanwhile are not seen mid-loop.
        List<FileLogger> loggers = new ArrayList<FileLogger>(fileLoggers);
        for (final FileLogger fileLogger : loggers) {
            File fileDir = fileLogger.getLogDir();
            if (fileDir == null)
                continue;
            File[] files = fileDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    // Age is judged only by last-modified time, so every entry older than the
                    // cutoff is deleted, uploaded or not.
                    return pathname.lastModified() < time;
                }
            });
            // listFiles returns null when the directory is missing or cannot be read.
            if (files == null)
                continue;
            for (File f : files) {
                boolean deleted = f.delete();
                fileLogger.infoFormat("[Log] delete3daysBefore %s %s", fileDir.getName(), deleted);
            }
        }
    }

    /**
     * Deletes every entry in each logger's directory at once, with no age check and no upload.
     */
    public void deleteAllFiles() {

        List<FileLogger> loggers = new ArrayList<FileLogger>(fileLoggers);
        for (FileLogger fileLogger : loggers) {
            File fileDir = fileLogger.getLogDir();
            if (fileDir == null)
                continue;
            File[] files = fileDir.listFiles();
            if (files == null)
                continue;
            for (File f : files) {
                boolean deleted = f.delete();
                fileLogger.infoFormat("[Log] delete all files %s %s", fileDir.getName(), deleted);
            }
        }
    }

    /**
     * Parses the second word of an upload command, which must match the yyyy-MM-dd_HH pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.getDefault());

    /**
     * Answers through callback with an error text, with the upload task's file list, or with the
     * body followed by execute done; unrecognised bodies also get execute done.
     */
    public void doExecute(String body, Callback<String> callback) {
        try {
            if (StringUtils.isEmpty(body)) {
                callback.apply("required body command");
                return;
            }

            if (body.startsWith("upload")) {
                String[] v = body.split(" ");
                // A bare upload forces the previous hour, and upload plus an hour string forces
                // that hour; an unparsable hour ends in the catch below with log command error.
                if (v.length == 1)
                    ioExecutor.execute(new UploadTask(null, false, callback, true));
                else {
                    Date date = dateFormat.parse(v[1]);
                    ioExecutor.execute(new UploadTask(date, false, callback, true));
                }
                return;
            } else if ("openUploadLog".equals(body)) {
                Config.UPLOAD_LOG_ENABLED = true;
            } else if ("closeUploadLog".equals(body)) {
                Config.UPLOAD_LOG_ENABLED = false;
            } else if ("openErrorStack".equals(body)) {
                Config.FILE_LOG_PRINT_TRACE = true;
            } else if ("closeErrorStack".equals(body)) {
                Config.FILE_LOG_PRINT_TRACE = false;
            } else if (body.startsWith("setLevel ")) {
                String level = body.replace("setLevel ", "");
                // valueOf needs the exact constant name; otherwise IllegalArgumentException
                // reaches the catch and the level stays unchanged.
                Config.FILE_LOG_LEVEL = FileLogger.Level.valueOf(level);
            }
            callback.apply(body + " execute done");
        } catch (Exception e) {
            callback.apply("log command error " + e.getMessage());
            logger.errorThrowable("[Log] command error", e);
        }
    }
}
