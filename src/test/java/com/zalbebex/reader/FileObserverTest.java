package com.zalbebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileObserverTest {

    @Before
    public void holdTheScanFromRoot() {
        // A scan of the whole tree would take an inotify instance for each directory.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    @Test
    public void directoryWatcherReportsNamesWithAReadWriteMountOnly() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File first = new File(activity.getFilesDir(), "first");
        File dir = new File(activity.getFilesDir(), "docs");
        first.mkdirs();
        dir.mkdirs();
        activity.watchDirectoryChanges(dir.getPath());
        // With a read-only mount, no watcher is created.
        assertNull(activity.pathObserver);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.watchDirectoryChanges(first.getPath());
        // Watching dir replaces the watcher on first, so the file created in first should produce
        // no event.
        activity.watchDirectoryChanges(dir.getPath());
        new File(first, "old.txt").createNewFile();
        new File(dir, "exam.pcdoc").createNewFile();

        // A directory watcher logs the bare file name, the watched directory and the event mask.
        NativeLog.await("FileObserverEvent(exam.pcdoc, " + dir.getPath() + ", " + FileObserver.CREATE + ")");
        Thread.sleep(300); // room for a late event of the stopped watcher
        // Exactly one line, so a late event from the replaced watcher, or any other native call,
        // fails the test.
        assertEquals(1, NativeLog.lines().size());
    }

    @Test
    public void wholeTreeWatcherReportsCanonicalPathsAndWatchesNewDirectories() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecursiveFileObserver observer = controller.get().fileObserver;
        // The held scan has found nothing yet, so no directories are watched.
        assertEquals(0, observer.mObservers.size());

        File tree = new File(controller.get().getFilesDir(), "tree");
        tree.mkdirs();
        // The "/../tree" form checks that events carry the canonical path rather than the path as
        // it was given.
        observer.directoryFound(tree.getPath() + "/../tree");
        observer.searchCompleted(null);
        File sub = new File(tree, "sub");
        sub.mkdir();
        // The tree watcher logs the full canonical path and the mask. Its later event for note.txt
        // in sub shows that a newly created directory gets its own watcher.
        NativeLog.await("FileObserverEvent(" + sub.getCanonicalPath() + ", " + FileObserver.CREATE + ")");

        Thread.sleep(300); // for the new directory's watcher to start
        File note = new File(sub, "note.txt");
        note.createNewFile();
        NativeLog.await("FileObserverEvent(" + note.getCanonicalPath() + ", " + FileObserver.CREATE + ")");

        // Pausing is expected to drop the observer and clear its watcher list. Resuming builds a
        // new one, and the last pause stops it so no watcher thread outlives the test.
        controller.pause();
        assertNull(controller.get().fileObserver);
        assertNull(observer.mObservers);
        controller.resume();
        assertNotNull(controller.get().fileObserver.mObservers);
        controller.pause();
    }
}
