/*
 * Robolectric tests that the manifest routes both the launcher intent and a VIEW of a content
 * document to MainActivity, and of the activity's title, lifecycle flags and screen size. They
 * also cover the screenshot poll, which runs on the main looper while the activity is in the
 * foreground and reports to native code. The tests read what that code received back through
 * NativeLog.
 */
package com.zalbebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesFromTheManifestAndGoesThroughItsLifecycle() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zalbebex.reader");
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://docs/exam.pcdoc"), "application/octet-stream");
        for (Intent intent : new Intent[] {launcher, view}) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        assertEquals("ZalbeBex Reader", activity.getTitle().toString());
        assertTrue(activity.isForeground);
        // No observer under the default storage state, which the storage tests show is not a
        // read-write mount.
        assertNull(activity.fileObserver);

        controller.newIntent(view);
        // The activity is expected to adopt each new intent as its own, so getIntent returns the
        // VIEW intent afterwards.
        assertSame(view, activity.getIntent());

        controller.pause();
        assertFalse(activity.isForeground);
        controller.stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSizeIsTheShorterSide() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1080, activity.screenSize());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(1080, activity.screenSize());
    }

    @Test
    public void screenshotPollReportsEachScreenshotServiceOnlyInTheForeground() {
        ActivityManager.RunningServiceInfo screenshot = new ActivityManager.RunningServiceInfo();
        // Only the ":screenshot" process counts; plain systemui is there to show that other
        // services add no line.
        screenshot.process = "com.android.systemui:screenshot";
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.process = "com.android.systemui";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Arrays.asList(screenshot, other));

        // Each three seconds of main-looper time adds one ForegrChanged() line for the one
        // screenshot service, one after the first idle and two after the second.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("ForegrChanged()"), NativeLog.lines());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, NativeLog.lines().size());

        controller.pause();
        // Once paused, six more seconds add no line, so polling stops outside the foreground.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(2, NativeLog.lines().size());
    }
}
