/*
 * Buffers log lines in memory, each tagged with its hourly file name. The lines are appended to
 * files under root/name on flush() or once the buffer reaches 500 lines. Each log method records
 * the line only if its level is at least Config.FILE_LOG_LEVEL, which is read on every call. The
 * original message is still forwarded to the delegate, whatever its level. Write failures during a
 * flush are reported only to the delegate, so without a delegate they go unreported.
 */
package com.selrovel.protocol.log;

import com.selrovel.protocol.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps log lines in hourly files under root/name ("yyyy-MM-dd_HH.log"), at or above
 * Config.FILE_LOG_LEVEL, and hands every line on to its delegate. Lines are buffered and
 * appended to their hour's file on flush().
 */
public class FileLogger implements Logger {

    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    private final String name;

    private final File logDir;

    private Logger delegate;

    /**
     * Holds {file name, line} pairs. The file name is fixed when the line is logged, so a line
     * logged at 10:59 goes into the 10 o'clock file even if it is flushed after 11.
     */
    private final List<String[]> buffer = new ArrayList<String[]>();

    public FileLogger(File root, String name) {
        this.name = name;
        this.logDir = new File(root, name);
    }

    public void setDelegate(Logger delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return name;
    }

    public File getLogDir() {
        return logDir;
    }

    public boolean isUploadEnabled() {
        return true;
    }

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe. The hour
     * is taken in the default time zone.
     */
    public File getLogFile(Date hour) {
        return new File(logDir, new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US).format(hour) + ".log");
    }

    private void write(Level level, String msg) {
        // Levels compare by ordinal, DEBUG < INFO < WARN < ERROR. With the INFO default, a debug
        // line is left out of the file but still reaches the delegate.
        if (level.ordinal() < Config.FILE_LOG_LEVEL.ordinal()) {
            return;
        }
        Date now = new Date();
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + " " + msg;
        boolean full;
        synchronized (buffer) {
            buffer.add(new String[]{getLogFile(now).getName(), line});
            full = buffer.size() >= 500;
        }
        // The flush runs outside the lock, so other threads can keep logging while files are
        // written.
        if (full) {
            flush();
        }
    }

    /**
     * Appends the buffered lines to their files.
     */
    public void flush() {
        List<String[]> lines;
        synchronized (buffer) {
            // Copying and clearing under the lock means each buffered line is handed to at most
            // one flush.
            lines = new ArrayList<String[]>(buffer);
            buffer.clear();
        }
        if (lines.isEmpty()) {
            return;
        }
        logDir.mkdirs();
        FileOutputStream out = null;
        String current = null;
        try {
            for (String[] line : lines) {
                // A new append stream is opened only when the file name changes between
                // consecutive lines, so lines of the same hour share one stream.
                if (!line[0].equals(current)) {
                    if (out != null) {
                        out.close();
                    }
                    current = line[0];
                    out = new FileOutputStream(new File(logDir, current), true);
                }
                // If an IOException occurs, the rest of this batch is not written, because those
                // lines were already cleared from the buffer.
                out.write((line[1] + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            if (delegate != null) {
                delegate.errorThrowable("[Log] write " + name + " error", e);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public void debug(String msg) {
        write(Level.DEBUG, msg);
        if (delegate != null) {
            delegate.debug(msg);
        }
    }

    public void debugFormat(String msg, Object... params) {
        debug(String.format(msg, params));
    }

    public void warn(String msg) {
        write(Level.WARN, msg);
        if (delegate != null) {
            delegate.warn(msg);
        }
    }

    public void warnFormat(String msg, Object... params) {
        warn(String.format(msg, params));
    }

    public void info(String msg) {
        write(Level.INFO, msg);
        if (delegate != null) {
            delegate.info(msg);
        }
    }

    public void infoFormat(String msg, Object... params) {
        info(String.format(msg, params));
    }

    public void error(String msg) {
        write(Level.ERROR, msg);
        if (delegate != null) {
            delegate.error(msg);
        }
    }

    /**
     * The stack trace goes to the file only while Config.FILE_LOG_PRINT_TRACE is set.
     */
    public void errorThrowable(String msg, Throwable t) {
        // String.valueOf gives "null" for a null throwable, so the message is still written.
        String detail = String.valueOf(t);
        if (Config.FILE_LOG_PRINT_TRACE && t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            detail = sw.toString();
        }
        write(Level.ERROR, msg + " " + detail);
        if (delegate != null) {
            delegate.errorThrowable(msg, t);
        }
    }
}
