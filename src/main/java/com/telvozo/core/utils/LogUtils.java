package com.telvozo.core.utils;

import a.a.a.a.a.a_2;
import a.a.a.a.a.b;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.a.a.b.h;
import org.a.a.j;
import org.a.a.k;
import org.a.a.l;
import org.a.a.p;
import org.a.a.t;

public class LogUtils {

    private static final String LOG_FILE_PATTERN = "[%-d{yyyy-MM-dd HH:mm:ss SSS}][Class: %c] %n[Level: %-5p] - Msg: %m%n";

    private static boolean useLogcat = true;

    private static boolean saveToFile = true;

    private static final j LOG_LEVEL_PRODUCE = j.h;

    private static final j LOG_LEVEL_RELEASE = j.e;

    public static void setDebug(boolean debug) {
        useLogcat = debug;
    }

    public static boolean isLoggable(String tag, int level){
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
        LogUtils.useLogcat = useLogcat;
        LogUtils.saveToFile = saveToFile;

        // Create the working directory.
        File workDir = new File(pathName);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        b logHelper = new b();
        logHelper.a = LOG_LEVEL_PRODUCE;
        logHelper.d = pathName + File.separator + "log";

        // 设置org.apache的日志等级
        l.a("org.apache").a(j.c);

        logHelper.b = LOG_FILE_PATTERN;
        logHelper.f = 5 * 1024 *1024;
        logHelper.e = 12 * 20;
        logHelper.g = true;
        logHelper.h = false;

        configureLogging(logHelper);
    }

    public static void v(String tag, String msg) {
        if (useLogcat) {
            Log.v(tag, msg);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.e(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useLogcat) {
            Log.d(tag, msg);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.a((Object) msg);
        }
    }

    public static void i(String tag, String msg) {
        if (useLogcat) {
            Log.i(tag, msg);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.c(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (useLogcat) {
            Log.w(tag, msg);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.d(msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (useLogcat) {
            Log.w(tag, msg, e);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.b(msg, e);
        }
    }

    public static void w(String tag, Throwable e) {
        if (useLogcat) {
            Log.w(tag, e);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.b("", e);
        }
    }

    public static void e(String tag, String msg) {
        if (useLogcat) {
            Log.e(tag, msg);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.b(msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (useLogcat) {
            Log.e(tag, msg, e);
        }
        if (saveToFile) {
            l log = l.a(tag);
            log.a(msg, e);
        }
    }

    private static void configureLogging(b logHelper) throws Throwable {
        try {
            l rootLog = l.g();

            if (logHelper.j_2) {
                k.a().resetConfiguration();
            }
            h.a(logHelper.k);

            if (logHelper.i) {
                rootLog = l.g();
                p layout = new p(logHelper.b);

                t appender;
                try {
                    appender = new t(layout, logHelper.d);
                } catch (IOException e) {
                    throw new RuntimeException("Exception configuring log system", e);
                }
                appender.a(logHelper.e);
                appender.a(logHelper.f);
                appender.a(logHelper.g);
                rootLog.addAppender(appender);
            }

            if (logHelper.h) {
                rootLog = l.g();
                p layout = new p(logHelper.c);
                a_2 appender = new a_2(layout);
                rootLog.addAppender(appender);
            }

            rootLog.a(logHelper.a);
        } catch (Exception e) {
            return ;
        }
    }
}
