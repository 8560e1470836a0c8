/*
 * Bridges Android to the Qt native side. While the activity is visible it keeps a whole-tree file
 * watcher running. getArgument turns the launching intent into a local path, copying content URIs
 * into files/temp, which onDestroy empties. Other helpers open text or reports in another app,
 * watch one directory, and report the screen's short side. A handler created in onCreate polls
 * running services every 3000 ms and calls native ForegrChanged when a screenshot process appears
 * while isForeground is true.
 */
package com.zalbebex.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    /**
     * Null between onPause and the next onStart or onResume; that null is how onResume knows it
     * must build a new watcher.
     */
    RecursiveFileObserver fileObserver;
    /**
     * Event mask passed to both watcher types, from onStart, onResume and watchDirectoryChanges.
     */
    public static int FILE_CHANGED = 4040;

    /**
     * Watcher for the one directory last passed to watchDirectoryChanges; each call replaces it
     * rather than adding a second one.
     */
    SinglePathObserver pathObserver;
    /**
     * Implemented in native code; the poll calls it on the thread whose looper the handler was
     * created on in onCreate.
     */
    public native void ForegrChanged();

    /** Runs the screenshot poll until onDestroy. */
    Handler handler;

    @Override
    public void onStart() {
        super.onStart();

        if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())||
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // A new whole-tree watcher is built on every start, even when storage is mounted
            // read-only. onPause stops it and drops the reference, and onResume builds it again.
            fileObserver = new RecursiveFileObserver("/", FILE_CHANGED);
            fileObserver.startWatching();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start polling for the screenshot service
        detectScreenShotService (this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if((Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())||
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))&&
                (fileObserver != null)) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        // Cleared here so that screenshot matches found by the poll while paused are ignored.
        isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        setIntent(intent);
        // A pause without a stop, such as under a dialog, dropped the watcher that onStart built.
        if (fileObserver == null && isExternalStorageReadable()) {
            fileObserver = new RecursiveFileObserver("/", FILE_CHANGED);
            fileObserver.startWatching();
        }
        isForeground = true;
    }

    @Override
    public void onDestroy() {
        // Deletes the copies made by getArgumentFromContent. They sit directly in temp because
        // getFileNameFromContent keeps only the last name segment, so no recursion is needed.
        File tempDirectory = new File(getFilesDir() + "/temp/");
        if (tempDirectory.isDirectory()) {
            String[] children = tempDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(tempDirectory, children[i]);
                child.delete();
            }
        }
        // The handler was set in onCreate. Removing all its callbacks stops the self-reposting
        // poll, which would otherwise keep running against this activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public String getArgument()
    {
        Log.v("com.zalbebex", "getArgument");
        String filepath = "";

        Intent intent = this.getIntent();
        if (intent == null) {
            return filepath;
        }

        // Clearing before parsing consumes the intent even when it has no data, so a second call
        // returns empty until onNewIntent stores a new one.
        this.setIntent(null);

        Uri intentData = intent.getData();
        if (intentData == null) {
            return filepath;
        }

        Log.v("com.zalbebex", intentData.toString());
        Log.v("com.zalbebex",intentData.getScheme());
        if (intentData.getScheme().equals("content")) {
            filepath = getArgumentFromContent(intentData);
        } else if (intentData.getScheme().equals("file")) {
            filepath = intentData.getPath();
        } else {
            filepath = intentData.toString();
            Log.v("com.zalbebex", filepath);
            if (filepath == null)
                filepath = "";
        }

        return filepath;
    }

    /**
     * True between onResume and onPause; read by the screenshot poll.
     */
    boolean isForeground = false;

    /**
     * Copies the content into files/temp under the provider's display name and returns the copy's
     * absolute path, or empty if the copy failed. A later file with the same name overwrites the
     * earlier copy.
     */
    public String getArgumentFromContent(Uri uri)
    {
        String fullPath = "";
        String fullDirectoryPath = getFilesDir() + "/temp/";
        String fileName = getFileNameFromContent(uri);
        File newDir = new File(fullDirectoryPath);
        newDir.mkdirs();
        File newFile = new File(fullDirectoryPath, fileName);

        if (saveFileFromContent(uri, newFile)){
            fullPath = newFile.getAbsolutePath();
        }

        return fullPath;

    }

    /**
     * Streams source into destination in 1024-byte chunks and returns true only after the whole
     * stream is written. On any exception the partial destination is deleted, so no truncated file
     * is left; both streams are closed in finally either way.
     */
    public boolean saveFileFromContent(Uri source, File destination){
        InputStream in = null;
        FileOutputStream out =null;
        boolean result = false;
        try {
            byte[] b = new byte[1024];
            int cnt = 0;

            in = getContentResolver().openInputStream(source);
            out = new FileOutputStream(destination);

            while ((cnt = in.read(b)) > 0) {
                out.write(b, 0, cnt);
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            if (destination.exists())
                destination.delete();
        }
        finally {
            releaseAutoCloseable(out);
            releaseAutoCloseable(in);
        }
        return result;
    }

    /**
     * Asks another app to show the file as plain text through a file URI. If no app handles it,
     * the exception is swallowed and nothing happens.
     */
    public void openTextFile(String filename)
    {
        final String textMime = "text/plain";
        final File myFile = new File(filename);
        final Uri uri = Uri.fromFile(myFile);

        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setDataAndType(uri, textMime);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            startActivity(myIntent);
        } catch(ActivityNotFoundException e) {}
    }

    /**
     * Requires storage mounted read-write. Otherwise the call does nothing and any earlier
     * observer stays active; when it does run, the old observer is stopped before the new one
     * starts.
     */
    public void watchDirectoryChanges (String path)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(pathObserver!=null)
            {
                pathObserver.stopWatching();
            }
            pathObserver = new SinglePathObserver(path, FILE_CHANGED);
            pathObserver.startWatching();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the provider's DISPLAY_NAME and keeps only its last segment, so docs/report.pdf gives
     * report.pdf. A missing column, a null, empty, . or .. name, or any exception from the query
     * falls back to downloadedcontent.pcdoc.
     */
    public String getFileNameFromContent(Uri uri)
    {
        String filename = "downloadedcontent.pcdoc";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);

            cursor.moveToFirst();
            int indexOfColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (indexOfColumn != -1)
            {
                filename = cursor.getString(indexOfColumn);
                if (filename != null)
                    filename = new File(filename).getName();
                if (filename == null || filename.isEmpty()
                        || filename.equals(".") || filename.equals(".."))
                    filename = "downloadedcontent.pcdoc";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        // Be sure to close the cursor.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {}
            }
        }
        return filename;
    }

    /**
     * Closes a possibly null resource and swallows any exception, so cleanup in finally blocks
     * cannot replace the method's result.
     */
    public void releaseAutoCloseable(AutoCloseable a)
    {
        if (a != null) {
            try {
                a.close();
            } catch (Exception ignore) {
            }
        }
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a named subfolder of the app's external pictures directory. The mkdirs result is
     * ignored, so a folder that already exists is fine.
     */
    public File getExternalStorageDir(Context context, String dirName) {
        // Get the directory for the app's private pictures directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), dirName);
        file.mkdirs();
        return file;
    }

    /**
     * Writes the text to a new, uniquely named Report*.txt under Reports and opens it in a text
     * viewer. Nothing opens if storage is not writable or the write fails, and the files are not
     * deleted afterwards.
     */
    public void openReport(String report){
        if (isExternalStorageWritable()) {
            File tmpFile;
            FileOutputStream stream = null;
            try {
                tmpFile = File.createTempFile("Report", ".txt", getExternalStorageDir(this, "Reports"));
                stream = new FileOutputStream(tmpFile);
                // getBytes uses the platform default charset.
                stream.write(report.getBytes());
                // Closing here flushes the data before the viewer opens; the second close in
                // finally has no further effect.
                stream.close();
            } catch (Exception ex) {
                return;
            } finally {
                releaseAutoCloseable(stream);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri uri = Uri.fromFile(tmpFile);
            intent.setDataAndType(uri, "text/plain");
            // Lets the receiving app read the file behind the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
            }
        }
    }

    /**
     * Returns the shorter side of the default display in pixels, so the result does not depend on
     * orientation: 1080 by 1920 gives 1080 whether portrait or landscape.
     */
    public int screenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (height < width)
            width = height;

        return  width;
    }

    /**
     * Assigns the handler that onDestroy later clears, which is why it runs from onCreate.
     */
    public void detectScreenShotService (Activity activity) {
        handler = new Handler();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        final int delay = 3000; //milliseconds
        // The runnable reposts itself every 3000 ms until onDestroy removes it. Each pass reads at
        // most 200 running services and calls ForegrChanged once per matching entry, but only
        // while isForeground is true.
        handler.postDelayed(new Runnable() {
            public void run() {
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(200);
                for (ActivityManager.RunningServiceInfo info: services) {
                    // Matches on the process name of each running service, not on the service
                    // class.
                    if (info.process.equals("com.android.systemui:screenshot")) {
                        if (isForeground)
                            ForegrChanged();
                     }
                }
                handler.postDelayed(this, delay);
            }
        }, delay);
    }
}
