package com.zalbebex.reader;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the native stand-in logged: one line for each call that reached it. */
final class NativeLog {

    static List<String> lines() {
        // Builds a new list from the full log on every call, so counts include everything logged
        // so far in the test.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZalbeBexNative")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Waits up to five seconds for a line that a watcher thread logs. */
    static void await(String line) throws InterruptedException {
        // 100 tries at 50 ms each make the five seconds; on failure, the message lists every line
        // seen.
        for (int i = 0; i < 100; i++) {
            if (lines().contains(line)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("never logged: " + line + "; logged: " + lines());
    }
}
