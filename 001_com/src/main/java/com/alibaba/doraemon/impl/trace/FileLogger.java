/*
 * Buffers trace text per category and appends it to hourly log files, one for info and one for
 * error, in a category directory on external storage or, failing that, internal storage. One
 * instance is cached per category; creating it queues deletion of old log files and registers a
 * crash handler. traceLog appends to an in-memory buffer and hands the text to a low-priority
 * thread group once the buffer reaches 1024 chars or a main-looper message fires three seconds
 * later. forceFlush drains both buffers and briefly waits for the writes. The clone methods flush,
 * then copy files whose hour-stamped names fall inside a time range to an output stream.
 */
package com.alibaba.doraemon.impl.trace;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the callback of its own main-looper handler; a message's what value is the log
 * type, 0 for info and 1 for error.
 */
public class FileLogger implements Handler.Callback {

    private static final String TAG = FileLogger.class.getSimpleName();

    private static final String MOTU_MODULE_NAME = "Trace";
    private static final String MOTU_MONITOR_POINT = "FileSize";

    /* 缓冲区达到该长度时写入文件 */
    private static final int LOG_STRBUFFER_SIZE = 1024;

    /**
     * 内部文件类型
     */
    public static final String sFileNames[] = {
            "trace_info.log",
            "trace_error.log",
    };

    /**
     * 模块关注的用户ID，只有采集这些用户的日志大小信息
     */
    public static final String sAttentionUsers[] = {
            "22003", "21097", "21105", "21050", "21074", "23005"
    };

    /**
     * Storage kinds set by createStorageDir; isNeedDel keeps 10 days of logs on external storage
     * and 5 days on internal storage.
     */
    private static final int SDCARD_TYPE = 0;
    private static final int MEMORY_TYPE = 1;

    /**
     * Category-to-instance cache guarded by its own lock; sCategorys records each category once,
     * in creation order.
     */
    private static final Map<String, FileLogger> sCache = new HashMap<String, FileLogger>();
    private static final List<String> sCategorys = new ArrayList<String>();


    private int mStorageType = SDCARD_TYPE;
    private String mStorageDir = null;
    private String mCategory = null;

    /**
     * Hour-resolution pattern used to build file name prefixes and to parse them back in
     * isNeedDel, so all writes within one hour go to the same info file and the same error file.
     */
    private final SimpleDateFormat mFileNameSdf = new SimpleDateFormat("yyyy-MM-dd-HH");
    /**
     * Index 0 is the info file and index 1 the error file; each entry caches the current hour's
     * File and its open append channel. The array is also the lock for opening and writing files.
     */
    private OpenedFile mOpenedFiles[] = new OpenedFile[2];

    /**
     * Pending text per type, index 0 for info and 1 for error; each builder is also the lock that
     * guards its own contents.
     */
    private StringBuilder mStringBuilders[] = new StringBuilder[2];
    private Handler mMainHandler;

    //系统崩溃时的回调，这时候需要走同步写
    private CrashHandler crashListener = new CrashHandler() {
        // Runs on the crashing thread. forceFlush first pushes out the buffered text, then the
        // crash line is written synchronously to both files rather than through the thread pool.
        @Override
        public void onCaughtCrash(Thread thread, Throwable throwable) {
            //强制一次IO
            forceFlush();
            //准备日志数据
            StringBuilder sb = new StringBuilder();
            // Builds one line of separator-joined fields: the timestamp, -1, E, an empty field,
            // the message, then every stack frame, ending with a newline.
            sb.append(CommonUtils.getDateWithMillis(System.currentTimeMillis()));
            sb.append(TraceImpl.LOG_ITEM_SEPARATOR).append("-1");
            sb.append(TraceImpl.LOG_ITEM_SEPARATOR).append("E").append(TraceImpl.LOG_ITEM_SEPARATOR).append("");
            sb.append(TraceImpl.LOG_ITEM_SEPARATOR).append(throwable.getMessage()).append(" ");

            for (StackTraceElement element : throwable.getStackTrace()) {
                sb.append(TraceImpl.LOG_ITEM_SEPARATOR).append(element.toString()).append(" ");
            }
            sb.append("\n");
            //写文件：error 和 info
            syncWriteTrace2File(sb.toString(), 1);
            syncWriteTrace2File(sb.toString(), 0);
        }
    };

    /**
     * 根据Category获取对应的FileLogger对象
     *
     * @param category 日志文件分类
     * @return FileLogger对象
     */
    public static FileLogger getFileLogger(String category) {

        // A null or empty category maps every such caller to the shared "_default" logger.
        if (TextUtils.isEmpty(category)) {
            category = "_default";
        }

        FileLogger logger = null;
        // Lookup and insert happen under one lock, so two threads asking for the same new category
        // receive the same instance.
        synchronized (sCache) {
            logger = sCache.get(category);
            if (logger == null) {
                logger = new FileLogger(category);
                sCache.put(category, logger);
                sCategorys.add(category);
            }
        }

        return logger;
    }

    private FileLogger(String category) {

        mCategory = category;
        // The handler uses the main looper with this object as its callback, so delayed flush
        // messages are handled on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        // Must run before the cleanup task, which reads mStorageDir and relies on the mStorageType
        // that isNeedDel checks.
        createStorageDir();

        //初始化删除过期日志
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        if (thread != null) {
            // Cleanup joins the same TAG group that asynWriteStr2File uses, and that group's
            // concurrency is set to 1.
            thread.addThread2Group(TAG);
            thread.setGroupConcurrents(1);
            thread.start(new Runnable() {

                @Override
                public void run() {

                    try {
                        File file = new File(mStorageDir);
                        if (!file.isDirectory()) {
                            return;
                        }
                        File[] files = file.listFiles();
                        if (files != null) {
                            for (File logFile : files) {
                                if (!logFile.isDirectory()) {
                                    String fileName = logFile.getName();
                                    // The text before the first dot is the hour stamp. A file
                                    // older than the retention window, or whose stamp does not
                                    // parse, is deleted.
                                    String dateInfo = fileName.substring(0, fileName.indexOf("."));
                                    if (isNeedDel(dateInfo)) {
                                        logFile.delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        //创建StringBuilder
        mStringBuilders[0] = new StringBuilder(2048);
        mStringBuilders[1] = new StringBuilder(2048);

        //崩溃处理
        CrashMonitor crashMonitor = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
        // Registered once per instance, so each category logger flushes and records the crash in
        // its own files.
        if (crashMonitor != null) {
            crashMonitor.registerCrashHandler(crashListener);
        }
    }


    /**
     * 追加内容到日志缓冲区，会在此时发现需要进行文件IO的时候创建IO线程，定时进行文件写操作
     */
    public synchronized void traceLog(String trace, int type) {
        String log = null;

        //同步块
        synchronized (mStringBuilders[type]) {//注意性能考虑
            // Keeps at most one pending flush message per type: the first append after a drain
            // schedules one for three seconds later, and later appends rely on it.
            if (!mMainHandler.hasMessages(type)) {
                mMainHandler.sendEmptyMessageDelayed(type, 3000);//延迟3秒
            }
            // Example: with 1000 chars already buffered, a 30-char trace makes 1030, which reaches
            // 1024, so all 1030 chars are taken and written asynchronously. The pending timer
            // message then finds an empty buffer or only newer text.
            mStringBuilders[type].append(trace);
            //小于 LOG_STRBUFFER_SIZE 则留在缓冲区，等待下次追加操作
            if (mStringBuilders[type].length() < LOG_STRBUFFER_SIZE) {
                return;
            }
            // The text is copied and the builder cleared inside the lock; the write is queued only
            // after the lock is released.
            log = mStringBuilders[type].toString();
            mStringBuilders[type].setLength(0);
        }
        //异步写文件
        asynWriteStr2File(type, log, false);
    }


    /**
     * 同步写日志文件
     */
    public void syncWriteTrace2File(String trace, int type) {

        // A null trace is ignored and nothing is opened.
        if (trace == null) {
            return;
        }

        //崩溃线程与写日志的线程互斥打开和写入文件
        synchronized (mOpenedFiles) {
            // A null channel means the file could not be opened, and the text is dropped.
            FileChannel writer = getLogFileWriter(type);
            if (writer == null) {
                return;
            }

            try {
                // getBytes uses the platform default charset. The channel was opened in append
                // mode, so each write adds to the end of the current hour's file.
                writer.write(ByteBuffer.wrap(trace.getBytes()));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * An empty buffer here means a size-triggered write already took the text. Returning true
     * marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        String log = null;
        //同步块
        synchronized (mStringBuilders[msg.what]) {
            // msg.what must be 0 or 1, the type that traceLog used when it sent the message.
            if (mStringBuilders[msg.what].length() <= 0) {
                return true;
            }
            log = mStringBuilders[msg.what].toString();
            mStringBuilders[msg.what].setLength(0);
        }

        //异步写文件
        asynWriteStr2File(msg.what, log, false);

        return true;
    }


    /**
     * 用于异步写文件的Runnable
     */
    class FileWriteRunnable implements Runnable {

        private String mTrace = null;

        private int mTraceType = -1;

        private boolean mNeedNotify = false;//写完后是否通知等待线程



        public FileWriteRunnable(String trace, int type, boolean needNotify) {
            mTrace = trace;
            mTraceType = type;
            mNeedNotify = needNotify;
        }


        @Override
        public void run() {

            // Writes synchronously on the pool thread. When flagged, it takes the FileLogger
            // monitor and wakes forceFlush, which waits on that monitor.
            syncWriteTrace2File(mTrace, mTraceType);
            if (mNeedNotify) {
                synchronized (FileLogger.this) {
                    FileLogger.this.notify();
                }
            }
        }
    }


    /**
     * 强制将缓冲区内容Flush到日志文件中
     */
    public void forceFlush() {

        // Returns early if neither storage location can be created; the call also refreshes
        // mStorageDir and mStorageType.
        File dir = createStorageDir();
        if (dir == null) {
            return;
        }

        //当前异步任务不会马上执行，需要等待
        boolean needWait = false;
        // traceLog synchronizes on this same object, so it cannot append while the buffers are
        // drained; wait releases the monitor.
        synchronized (FileLogger.this) {

            //写入info信息
            synchronized (mStringBuilders[0]) {
                if (mStringBuilders[0].length() > 0) {
                    // The info write signals completion only if no error write will follow;
                    // otherwise the error write, queued second, carries the notify. Example: with
                    // 200 info chars and 0 error chars, the info write notifies. With 200 info
                    // chars and 50 error chars, only the error write notifies.
                    asynWriteStr2File(0, mStringBuilders[0].toString(), (mStringBuilders[1].length() <= 0));
                    needWait = true;
                    mStringBuilders[0].setLength(0);
                }
            }

            //写入error信息
            synchronized (mStringBuilders[1]) {
                if (mStringBuilders[1].length() > 0) {
                    asynWriteStr2File(1, mStringBuilders[1].toString(), true);
                    needWait = true;
                    mStringBuilders[1].setLength(0);
                }
            }

            if (needWait) {
                try {
                    // The writer must take this same monitor to notify, so its notify cannot
                    // arrive before the wait starts. After 500 ms the method returns whether or
                    // not the write has finished.
                    FileLogger.this.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取一段时间当前Category的日志
     *
     * @param beginTime 起始读取时间点
     * @param endTime   终止读取时间点
     * @param level     读取日志级别：0 info ; 1 error
     * @param outStream 输出流
     */
    public void cloneLog(Date beginTime, Date endTime, int level, OutputStream outStream) {
        // A begin time after the end time returns with no output; equal times read the single file
        // for that hour.
        if (TextUtils.isEmpty(mCategory) || null == beginTime || null == endTime || beginTime.after(endTime)) {
            return;
        }

        //强制一次IO
        forceFlush();

        File logFileDir = createStorageDir();
        if (logFileDir == null) {
            return;
        }

        // Both times are reduced to the file-name hour stamp, so the string comparison later
        // selects whole hours, including both ends.
        SimpleDateFormat fileNameSdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String beginName = fileNameSdf.format(beginTime);
        String endName = fileNameSdf.format(endTime);

        //读取日志
        readLogFormDir(logFileDir, beginName, endName, level, outStream);
    }

    /** 读取一段时间**全部分类**的日志
     * @param beginTime 起始读取时间点
     * @param endTime 终止读取时间点
     * @param level 读取日志级别：0 info ; 1 error
     * @param outStream 输出流
     */
    public static void cloneAllLog(Date beginTime, Date endTime, int level, OutputStream outStream) {
        if (null == beginTime || null == endTime || beginTime.after(endTime)) {
            return;
        }

        //强制一次IO
        List<FileLogger> tmpList = null;
        // Instances are copied under the cache lock and flushed after it is released, so the lock
        // is not held during forceFlush, which can wait up to 500 ms per logger.
        synchronized (sCache) {
            if (sCache.size() > 0) {
                tmpList = new ArrayList<FileLogger>();
                Iterator<Map.Entry<String, FileLogger>> it = sCache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, FileLogger> entry = it.next();
                    tmpList.add(entry.getValue());
                }
            }
        }
        if (null != tmpList) {
            for (FileLogger fileLogger : tmpList) {
                fileLogger.forceFlush();
            }
        }

        // The trace root is the parent of every category directory that createStorageDir builds,
        // and readLogFormDir recurses into it, so files of all categories are read.
        File logFileDir = getUserStorageDir();
        if (null == logFileDir) {
            return;
        }

        SimpleDateFormat fileNameSdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String beginName = fileNameSdf.format(beginTime);
        String endName = fileNameSdf.format(endTime);

        //读取日志
        readLogFormDir(logFileDir, beginName, endName, level, outStream);
    }

    /** 读取一段时间指定用户目录下的日志
     * @param userId 用户ID
     * @param beginTime 起始读取时间点
     * @param endTime 终止读取时间点
     * @param level 读取日志级别：0 info ; 1 error
     * @param outStream 输出流
     */
    public static void cloneAllLog(String userId, Date beginTime, Date endTime, int level, OutputStream outStream) {
        if (TextUtils.isEmpty(userId) || null == beginTime || null == endTime || beginTime.after(endTime)) {
            return;
        }

        //强制一次IO
        List<FileLogger> tmpList = null;
        synchronized (sCache) {
            if (sCache.size() > 0) {
                tmpList = new ArrayList<FileLogger>();
                Iterator<Map.Entry<String, FileLogger>> it = sCache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, FileLogger> entry = it.next();
                    tmpList.add(entry.getValue());
                }
            }
        }
        if (null != tmpList) {
            for (FileLogger fileLogger : tmpList) {
                fileLogger.forceFlush();
            }
        }

        File logFileDir = getUserStorageDir();
        if (null == logFileDir) {
            return;
        }
        // Narrows the read to the subdirectory named by userId under the trace root.
        logFileDir = new File(logFileDir, userId);

        SimpleDateFormat fileNameSdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String beginName = fileNameSdf.format(beginTime);
        String endName = fileNameSdf.format(endTime);

        //读取日志
        readLogFormDir(logFileDir, beginName, endName, level, outStream);
    }

    /**
     * Makes the same external-then-internal choice as createStorageDir, but without a category,
     * giving the root that holds the category directories. Returns null if neither directory can
     * be created.
     */
    private static File getUserStorageDir() {
        String dir = null;
        try {
            // A NullPointerException anywhere while building the external path is caught, and the
            // code falls through to internal storage.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/" + Doraemon.getContext().getPackageName()
                        + File.separator + "files" + File.separator + "trace";

                File storageDir = new File(dir);
                if (storageDir.isDirectory() || storageDir.mkdirs()) {
                    return storageDir;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        dir = Doraemon.getContext().getFilesDir().getPath() + File.separator + "data" + File.separator + "trace";
        File storageDir = new File(dir);
        if (storageDir.isDirectory() || storageDir.mkdirs()) {
            return storageDir;
        }
        return null;
    }

    private static void readLogFormDir(File dir, String beginName,
                                       String endName, int level, OutputStream outStream) {
        // Recurses into subdirectories, so nested category or user directories are included.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                readLogFormDir(file, beginName, endName, level, outStream);
            } else {

                // A 2 KB pooled buffer is taken for each file and always returned in finally,
                // including for files skipped by continue.
                byte[] buffer = ByteArrayPool.getBuf(2 * 1024);
                try {
                    String totalName = file.getName();
                    // level indexes sFileNames, so 0 selects info files and 1 selects error files.
                    if (!totalName.endsWith("." + sFileNames[level])) {
                        continue;
                    }
                    String dateInfo=totalName.substring(0, totalName.indexOf("."));
                    // Example: with begin and end stamps for hours 09 and 11 of the same day,
                    // files stamped 09, 10 and 11 pass. The stamps compare correctly as strings
                    // because every field has a fixed width.
                    if (dateInfo.compareTo(beginName) < 0  || dateInfo.compareTo(endName) > 0) {
                        continue;
                    }
                    FileInputStream is = new FileInputStream(file);
                    try {
                        int readLen;
                        while (-1 != (readLen = is.read(buffer))) {
                            outStream.write(buffer, 0, readLen);
                        }
                    } finally {
                        is.close();
                    }
                } catch(Exception e){
                    // A failure on one file is printed and the loop moves to the next file; any
                    // bytes already copied from the failed file stay in the stream.
                    e.printStackTrace();
                } finally {
                    ByteArrayPool.returnBuf(buffer);
                }
            }
        }
    }

    /**
     * 打开日志文件准备写IO,记录上个文件大小
     *
     * @param type 写入文件类型
     * @return FileChannel 文件写入通道
     */
    private FileChannel getLogFileWriter(int type) {
        // Set when the size of the file being closed has already been reported here, so the
        // previous-hour check below does not report it again.
        boolean isRecord=false;
        // 打开当前小时对应的日志文件
        Date curDate = new Date();
        String fileName = mFileNameSdf.format(curDate) + "." + sFileNames[type];

        // Reopens when nothing is open yet, the hour has changed, the channel is missing or
        // closed, or the file has been deleted from disk.
        if (mOpenedFiles[type] == null || mOpenedFiles[type].mFile == null
                || !mOpenedFiles[type].mFile.getAbsolutePath().endsWith(fileName)
                || mOpenedFiles[type].mFileChannel == null || !mOpenedFiles[type].mFileChannel.isOpen()
                || !mOpenedFiles[type].mFile.exists()) {
            if (mOpenedFiles[type] == null) {
                mOpenedFiles[type] = new OpenedFile();
            }

            // 关闭之前已经打开的文件，并且记录大小
            if (mOpenedFiles[type] != null && mOpenedFiles[type].mFileChannel != null) {
                try {
                    mOpenedFiles[type].mFileChannel.close();
                    // 如果是更换小时导致需要关闭channel，记录当前小时的日志大小。
                    if (!mOpenedFiles[type].mFile.getAbsolutePath().endsWith(fileName)) {
                        // Only an hour change reports the old file's size; a deleted file or a
                        // closed channel with the same name just reopens.
                        recordLogSize(mOpenedFiles[type].mFile.getAbsolutePath(),
                                mOpenedFiles[type].mFile.length());
                        isRecord=true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 创建
            mOpenedFiles[type].mFile = new File(mStorageDir + File.separator + fileName);
            try {
                // Covers a previous-hour file that was never closed here, e.g. on the first write
                // since this object was created: when the new hour's file does not exist yet, the
                // file from one hour earlier is reported if it exists.
                if(!isRecord && !mOpenedFiles[type].mFile.exists()) {
                    // 切换到新的文件时，检测前一个文件是否存在，如果存在，记录大小。
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(curDate);
                    cal.add(Calendar.HOUR_OF_DAY, -1);
                    String prevFileName = mFileNameSdf.format(cal.getTime()) + "." + sFileNames[type];
                    File prevFile = new File(mStorageDir + File.separator + prevFileName);
                    if(prevFile.exists()) {
                        recordLogSize(
                            prevFile.getAbsolutePath(),
                            prevFile.length()
                        );
                    }
                }
                // Parent directories are recreated in case the category directory was removed.
                // Append mode keeps the existing content of a file reopened within the same hour.
                mOpenedFiles[type].mFile.getParentFile().mkdirs();
                mOpenedFiles[type].mFileChannel = new FileOutputStream(
                        mOpenedFiles[type].mFile.getAbsolutePath(), true).getChannel();
            } catch (FileNotFoundException e) {
                // On failure the entry keeps a closed or null channel. A closed channel fails its
                // isOpen check on the next call, which then retries the open.
                e.printStackTrace();
            }
        }

        return mOpenedFiles[type].mFileChannel;
    }

    class OpenedFile {

        public File mFile;

        public FileChannel mFileChannel;
    }

    /**
     * Tries external storage first and falls back to the app's files directory. It sets
     * mStorageDir and mStorageType as side effects and returns null only if neither directory
     * exists or can be created.
     */
    private File createStorageDir() {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                mStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/" + Doraemon.getContext().getPackageName()
                        + "/files/trace/" + mCategory;

                File storageDir = new File(mStorageDir);
                if (storageDir.isDirectory() || storageDir.mkdirs()) {
                    mStorageType = SDCARD_TYPE;
                    return storageDir;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        mStorageDir = Doraemon.getContext().getFilesDir().getPath() + File.separator + "data" + File.separator
                + "trace" + File.separator + mCategory;

        File storageDir = new File(mStorageDir);
        if (storageDir.isDirectory() || storageDir.mkdirs()) {
            mStorageType = MEMORY_TYPE;
            return storageDir;
        }

        return null;
    }

    private boolean isNeedDel(String dateStr) {

        Calendar calendar = Calendar.getInstance();
        // Example: on external storage keepCount is 10, so a file stamped more than 10 days before
        // now is deleted; on internal storage the limit is 5 days.
        int keepCount = mStorageType == MEMORY_TYPE ? 5 : 10;
        calendar.add(Calendar.DATE, -1 * keepCount);
        Date date = calendar.getTime();

        boolean needDel = true;
        try {
            Date createDate = mFileNameSdf.parse(dateStr);
            needDel = createDate.before(date);
        } catch (ParseException e) {
            // A stamp that does not parse is treated as expired, so the file is deleted.
            needDel = true;
        }

        return needDel;
    }

    /**
     * 异步写日志文件
     *
     * @param trace      追加到日志文件的内容
     * @param needNotify 写完后是否通知等待线程
     */
    protected void asynWriteStr2File(int type, String trace, boolean needNotify) {

        // Null text is skipped. If there is no thread artifact, nothing is written and any waiting
        // forceFlush times out after 500 ms.
        if (trace == null) {
            return;
        }

        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        if (thread == null) {
            return;
        }

        // Each write joins the TAG group, whose concurrency the constructor set to 1, and runs at
        // low priority.
        thread.addThread2Group(TAG);
        thread.setPriority(Priority.LOW);
        thread.start(new FileWriteRunnable(trace, type, needNotify));

    }

    /**
     * 采集trace日志文件大小
     */
    private void recordLogSize(String path, long size) {

        // Sizes are reported only in gray running mode and only for user IDs listed in
        // sAttentionUsers.
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if(null!=statistics){
            String uid = statistics.getUid();
            if (Doraemon.MODE_GRAY == Doraemon.getRunningMode() && isAttentionUser(uid)) {
                statistics.commitCountEvent(MOTU_MODULE_NAME,MOTU_MONITOR_POINT,path,size);
            }

        }

    }

    /**
     * 判断是否为当前模块关注的用户
     *
     * @param uid 统计模块中的用户ID
     * @return 是否关注
     */
    private boolean isAttentionUser(String uid) {
        // Linear search of the list for the statistics uid. A null uid never matches, because
        // equals is called on the list entries.
        if(sAttentionUsers.length>0){
            for(String attentionUid:sAttentionUsers){
                if(attentionUid.equals(uid)){
                    return true;
                }
            }
        }

        return false;
    }
}
