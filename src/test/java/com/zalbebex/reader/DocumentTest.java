/*
 * Robolectric tests of how MainActivity takes in a viewed document and handles its storage
 * helpers. DocumentProvider, registered before each test under the test authority, answers the
 * activity's display-name query. withDocument builds the activity with a VIEW intent and registers
 * the bytes that the shadow content resolver hands out for that URI, and only then runs the
 * lifecycle. The tests expect content: documents to be copied into filesDir/temp and handed over
 * once through getArgument. They also cover clearing temp on destroy, the VIEW intents that
 * openTextFile and openReport start, and how each storage state maps to writable and readable.
 */
package com.zalbebex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /** Gives each content: URI the display name in its "name" parameter, null where it has none. */
    public static class DocumentProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row, whatever the projection or selection, so the
         * activity's display-name lookup sees the "name" parameter; getQueryParameter decodes it,
         * so "docs%2Fexam.pcdoc" arrives as "docs/exam.pcdoc", and a URI without the parameter
         * yields a null name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getQueryParameter("name")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Four known bytes, compared whole against the copy, so a truncated copy or one with extra
     * bytes fails the test.
     */
    private static final byte[] DOCUMENT = {1, 2, 3, 4};

    @Before
    public void setUpProvider() {
        // Runs before each test, so every test gets a fresh provider under the authority that all
        // the content: URIs below use.
        Robolectric.setupContentProvider(DocumentProvider.class, "com.zalbebex.reader.test");
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static ActivityController<MainActivity> withDocument(String uri, InputStream content) {
        // get() creates the activity object without running onCreate, which leaves room to shadow
        // its content resolver before the intent is handled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view(uri));
        // The stream has to be registered before setup(), because setup drives creation and
        // resume, where the document is expected to be read; the URI is parsed again here and
        // matched by equality.
        shadowOf(controller.get().getContentResolver()).registerInputStream(Uri.parse(uri), content);
        return controller.setup();
    }

    @Test
    public void eachIntentHandsOverItsDocumentOnce() throws IOException {
        // The display name "docs/exam.pcdoc" is expected to end up as temp/exam.pcdoc, so only the
        // part after the last slash names the copy.
        String uri = "content://com.zalbebex.reader.test/1?name=docs%2Fexam.pcdoc";
        ActivityController<MainActivity> controller = withDocument(uri, new ByteArrayInputStream(DOCUMENT));
        MainActivity activity = controller.get();
        File copy = new File(activity.getFilesDir(), "temp/exam.pcdoc");

        // The first call returns the copy's path and the second returns "", so reading the
        // argument consumes it.
        assertEquals(copy.getAbsolutePath(), activity.getArgument());
        assertArrayEquals(DOCUMENT, Files.readAllBytes(copy.toPath()));
        assertEquals("", activity.getArgument());

        // file: and https: URIs are not copied: a file URI hands over its path and an https URI
        // its whole string.
        controller.newIntent(view("file:///sdcard/Download/next.pcdoc"));
        assertEquals("/sdcard/Download/next.pcdoc", activity.getArgument());
        controller.newIntent(view("https://example.com/a.pcdoc"));
        assertEquals("https://example.com/a.pcdoc", activity.getArgument());
    }

    @Test
    public void contentWithoutANameOrWithAFailingStream() {
        MainActivity activity = withDocument("content://com.zalbebex.reader.test/2",
                new ByteArrayInputStream(DOCUMENT)).get();
        // With no "name" parameter the name is null, and the copy is expected under the fixed name
        // downloadedcontent.pcdoc.
        assertEquals(new File(activity.getFilesDir(), "temp/downloadedcontent.pcdoc").getAbsolutePath(),
                activity.getArgument());

        // This stream fails on its first read, and the activity is then expected to hand over ""
        // and leave no partial file behind.
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("gone"); }
        };
        activity = withDocument("content://com.zalbebex.reader.test/3?name=lost.pcdoc", failing).get();
        assertEquals("", activity.getArgument());
        assertFalse(new File(activity.getFilesDir(), "temp/lost.pcdoc").exists());
    }

    @Test
    public void destroyEmptiesTemp() throws IOException {
        // Built without an intent, so no document is copied, and temp holds only what this test
        // puts there.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File temp = new File(controller.get().getFilesDir(), "temp");
        temp.mkdirs();
        new File(temp, "old.pcdoc").createNewFile();
        controller.pause().stop().destroy();
        // temp.list() would be null if the directory were gone, so this also expects destroy to
        // delete the contents but keep the directory.
        assertEquals(0, temp.list().length);
    }

    @Test
    public void openTextFileViewsItAsPlainTextInANewTask() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openTextFile("/sdcard/notes.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/notes.txt")), started.getData());
        assertEquals("text/plain", started.getType());
        // The bare path becomes a file: URI, typed text/plain, and the activity starts it with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openReportWritesAndViewsAReportOnlyWithAReadWriteMount() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File reports = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Reports");
        // Under the default external storage state of the test environment, which is not a
        // read-write mount, no report is written and nothing is started.
        activity.openReport("page 3 unreadable");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Reports may not exist at all, so existence is checked before listing.
        assertFalse(reports.exists() && reports.list().length > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.openReport("page 3 unreadable");
        Intent started = shadowOf(activity).getNextStartedActivity();
        File report = new File(started.getData().getPath());
        assertEquals(reports, report.getParentFile());
        // Only the "Report" prefix and the ".txt" suffix are fixed; the middle of the name may
        // vary.
        assertTrue(report.getName().startsWith("Report") && report.getName().endsWith(".txt"));
        assertEquals("page 3 unreadable", new String(Files.readAllBytes(report.toPath())));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        // The read grant lets the app that views the report open a file inside this app's storage.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void storageIsWritableWhenMountedAndReadableReadOnlyToo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] states = {Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED};
        // Each pair is {writable, readable}: mounted gives both, read-only gives readable only,
        // and removed gives neither.
        boolean[][] expected = {{true, true}, {false, true}, {false, false}};
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            // The state string is the assertion message, so a failure names the row that broke.
            assertEquals(states[i], expected[i][0], activity.isExternalStorageWritable());
            assertEquals(states[i], expected[i][1], activity.isExternalStorageReadable());
        }
    }
}
