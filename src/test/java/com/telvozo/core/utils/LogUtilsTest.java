/*
 * Checks that LogUtils sends each line both to logcat and to a file named "log" in the directory
 * given to init(). It also checks that turning file saving off stops the file writes but not the
 * logcat ones.
 */
package com.telvozo.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linesGoToLogcatAndToTheRollingFileUntilSavingStops() throws Throwable {
        // The test never creates the "logs" folder itself, so the assertions below depend on
        // init() or the first write creating it.
        File dir = new File(folder.getRoot(), "logs");
        LogUtils.init(true, true, dir.getPath());
        LogUtils.i("Intercom", "logged on");
        LogUtils.d("Intercom", "heartbeat");
        LogUtils.w("Intercom", "slow network");
        LogUtils.e("Intercom", "hung up");

        // Robolectric's ShadowLog captures logcat. Four entries are expected, one per call, and
        // the last one is the e() call at ERROR level.
        assertEquals(4, ShadowLog.getLogsForTag("Intercom").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Intercom").get(3).type);
        File log = new File(dir, "log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each entry starts with a header line holding a millisecond timestamp and the tag. The
        // next line holds the level, padded to five characters, so "INFO " and "WARN " carry a
        // trailing space.
        assertTrue(text, Pattern.compile("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}\\]\\[Class: Intercom\\] \\n"
                + "\\[Level: INFO \\] - Msg: logged on\\n").matcher(text).find());
        assertTrue(text.contains("[Level: DEBUG] - Msg: heartbeat") && text.contains("[Level: WARN ] - Msg: slow network")
                && text.contains("[Level: ERROR] - Msg: hung up"));

        // After this, the file must match the earlier text exactly, while logcat grows from 4 to 5
        // entries.
        LogUtils.setSaveToFile(false);
        LogUtils.i("Intercom", "not saved");
        assertEquals(text, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        assertEquals(5, ShadowLog.getLogsForTag("Intercom").size());
    }
}
