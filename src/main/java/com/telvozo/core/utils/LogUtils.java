/*
 * Sends each log call to Android logcat when useLogcat is set and to a log4j Logger named after
 * the tag when saveToFile is set; the two flags are independent. init sets both flags, creates the
 * log directory and attaches a size-rolling file appender to the log4j root logger, so file output
 * only lands in that file after init has run. Because saveToFile defaults to true, calls made
 * before init go to log4j with whatever configuration it has at that point.
 */
package com.telvozo.core.utils;

import android.util.Log;

import de.mindpipe.android.logging.log4j.LogCatAppender;
import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

public class LogUtils {

    /**
     * Each record spans two lines: a timestamp with milliseconds and the logger name (the tag),
     * then the level padded to five characters and the message.
     */
    private static final String LOG_FILE_PATTERN = "[%-d{yyyy-MM-dd HH:mm:ss SSS}][Class: %c] %n[Level: %-5p] - Msg: %m%n";

    /**
     * setDebug changes only this flag; file logging is controlled separately by saveToFile.
     */
    private static boolean useLogcat = true;

    private static boolean saveToFile = true;

    /**
     * Used as the root level in init, so every level including trace reaches the file.
     */
    private static final Level LOG_LEVEL_PRODUCE = Level.ALL;

    private static final Level LOG_LEVEL_RELEASE = Level.INFO;

    public static void setDebug(boolean debug) {
        useLogcat = debug;
    }

    public static boolean isLoggable(String tag, int level){
        // Delegates to Android's per-tag level check; it ignores useLogcat and saveToFile.
        return Log.isLoggable(tag, level);
    }

    public static void setSaveToFile(boolean isEnable) {
        saveToFile = isEnable;
    }

    /**
     * 日志记录方法
     *
     * @param useLogcat     是否在控制台输出日志
     * @param saveToFile    是否保存日志到文件
     * @param pathName      保存日志文件的绝对路径
     * @throws Throwable    记录异常
     */
    public static void init(boolean useLogcat, boolean saveToFile, String pathName) throws Throwable {
        // Both flags are overwritten, so init also undoes any earlier setDebug or setSaveToFile
        // call.
        LogUtils.useLogcat = useLogcat;
        LogUtils.saveToFile = saveToFile;

        // Create the working directory.
        File workDir = new File(pathName);
        if (!workDir.exists()) {
            // The mkdirs result is not checked; if the directory cannot be created, opening the
            // file in configureLogging fails with an IOException wrapped in a RuntimeException.
            workDir.mkdirs();
        }

        LogConfigurator logHelper = new LogConfigurator();
        logHelper.setRootLevel(LOG_LEVEL_PRODUCE);
        // Example: pathName "/data/app/logs" gives the file "/data/app/logs/log".
        logHelper.setFileName(pathName + File.separator + "log");

        logHelper.setFilePattern(LOG_FILE_PATTERN);
        // 5 MiB is 5 242 880 bytes per file; with 12 * 20 = 240 backups, up to 241 files totalling
        // about 1205 MiB can exist.
        logHelper.setMaxFileSize(5 * 1024 *1024);
        logHelper.setMaxBackupSize(12 * 20);
        logHelper.setImmediateFlush(true);
        // Logcat output already comes from the direct Log calls, so a log4j logcat appender would
        // print each message twice.
        logHelper.setUseLogCatAppender(false);

        // Afterwards the "org.apache" logger is limited to ERROR, so any logger under that name,
        // including a tag that starts with "org.apache.", writes only errors to the file.
        configureLogging(logHelper);

        // 设置org.apache的日志等级
        Logger.getLogger("org.apache").setLevel(Level.ERROR);
    }

    /**
     * Verbose maps to log4j trace, which the root level ALL lets through to the file.
     */
    public static void v(String tag, String msg) {
        if (useLogcat) {
            Log.v(tag, msg);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.trace(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useLogcat) {
            Log.d(tag, msg);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.debug(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (useLogcat) {
            Log.i(tag, msg);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.info(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (useLogcat) {
            Log.w(tag, msg);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.warn(msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (useLogcat) {
            Log.w(tag, msg, e);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.warn(msg, e);
        }
    }

    /**
     * The file record has an empty message and only the throwable's stack trace.
     */
    public static void w(String tag, Throwable e) {
        if (useLogcat) {
            Log.w(tag, e);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.warn("", e);
        }
    }

    public static void e(String tag, String msg) {
        if (useLogcat) {
            Log.e(tag, msg);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.error(msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (useLogcat) {
            Log.e(tag, msg, e);
        }
        if (saveToFile) {
            Logger log = Logger.getLogger(tag);
            log.error(msg, e);
        }
    }

    /**
     * Reads back the settings init placed on logHelper and applies them to the log4j root logger;
     * a reset, when the helper asks for it, removes appenders added earlier, such as those of a
     * previous init.
     */
    private static void configureLogging(LogConfigurator logHelper) throws Throwable {
        try {
            Logger rootLog = Logger.getRootLogger();

            if (logHelper.isResetConfiguration()) {
                LogManager.getLoggerRepository().resetConfiguration();
            }
            LogLog.setInternalDebugging(logHelper.isInternalDebugging());

            if (logHelper.isUseFileAppender()) {
                rootLog = Logger.getRootLogger();
                PatternLayout layout = new PatternLayout(logHelper.getFilePattern());

                RollingFileAppender appender;
                try {
                    // log4j's two-argument file appender appends to an existing file, so logs
                    // accumulate across restarts until rollover.
                    appender = new RollingFileAppender(layout, logHelper.getFileName());
                } catch (IOException e) {
                    throw new RuntimeException("Exception configuring log system", e);
                }
                // When the file exceeds the maximum size it is renamed to log.1, older backups
                // shift up, and the oldest beyond the backup count is deleted.
                appender.setMaxBackupIndex(logHelper.getMaxBackupSize());
                appender.setMaximumFileSize(logHelper.getMaxFileSize());
                appender.setImmediateFlush(logHelper.isImmediateFlush());
                rootLog.addAppender(appender);
            }

            if (logHelper.isUseLogCatAppender()) {
                rootLog = Logger.getRootLogger();
                PatternLayout layout = new PatternLayout(logHelper.getLogCatPattern());
                LogCatAppender appender = new LogCatAppender(layout);
                rootLog.addAppender(appender);
            }

            // The root level is applied last, after the appenders are attached.
            rootLog.setLevel(logHelper.getRootLevel());
        } catch (Exception e) {
            // Rethrows the same exception unchanged, so the failure reaches init's caller.
            throw e;
        }
    }
}
