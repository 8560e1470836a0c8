/*
 * Watches every directory found from the root down and forwards each event, with a canonical path,
 * to native code. startWatching runs a background depth-first scan; each accepted directory gets a
 * child observer on the UI thread, and all children start once the scan ends. Children report
 * through the outer onEvent, which also adds an observer for each newly created directory. A null
 * child list marks the stopped state and blocks additions that arrive late.
 */
package com.zalbebex.reader;

import android.os.AsyncTask;
import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {

    public static int CHANGES_ONLY = 2120;
    /**
     * Child observers, or null when not watching; changed only inside methods synchronized on this
     * object.
     */
    List<SingleFileObserver> mObservers;
    String mPath;
    int mMask;

    public RecursiveFileObserver(String path){
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask){
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        // A second call while watching does nothing, so the tree is never scanned twice at once.
        if (mObservers != null) return;
        mObservers = new ArrayList<SingleFileObserver>();
        // The scan always starts at the root; mPath is not used for it.
        new FindDirectoriesTask().execute("/");
    }

    /**
     * Runs on the UI thread through onProgressUpdate. If stopWatching ran during the scan, the
     * list is null and the directory is dropped.
     */
    protected synchronized void directoryFound(String dir){
        if (mObservers != null) {
            mObservers.add(new SingleFileObserver(dir, mMask));
        }
    }

    /**
     * Children start only after the scan ends, so no events arrive while the list is still
     * growing; the set passed in is not used.
     */
    protected synchronized void searchCompleted(HashSet<String> filesFound){
        if (mObservers != null) {
            for (int i = 0; i < mObservers.size(); i++) {
                mObservers.get(i).startWatching();
            }
        }
    }

    private class FindDirectoriesTask extends AsyncTask<String, String, HashSet<String>> {

        /**
         * Canonical paths already seen, so a directory reached through several links is walked
         * once.
         */
        HashSet<String> uniquePaths;

        @Override
        protected HashSet<String> doInBackground(String... paths) {
            uniquePaths = new HashSet<String>();
            String path;
            for (int k = 0; k < paths.length; k++) {
                Stack<String> stack = new Stack<String>();
                stack.push(paths[k]);
                while (!stack.empty()) {
                    // The stack makes the walk depth-first, and each popped path is listed once.
                    path = stack.pop();
                    File dirFile = new File(path);
                    File[] dirFiles = dirFile.listFiles();
                    if (dirFiles != null) {
                        for (int i = 0; i < dirFiles.length; i++) {
                            if (dirFiles[i].isDirectory() && !dirFiles[i].getName().startsWith(".")) {
                                try {
                                    // Canonical form lets two links to one directory compare equal
                                    // in uniquePaths.
                                    String filepath = dirFiles[i].getCanonicalPath();
                                    if (processDirectory(filepath)) {
                                        stack.push(filepath);
                                        // Each accepted directory reaches directoryFound on the UI
                                        // thread.
                                        publishProgress(filepath);
                                    }
                                } catch (IOException e) {
                                    // We won't be watching this one...
                                }
                            }
                        }
                    }
                }
            }
            return uniquePaths;
        }

        @Override
        protected void onProgressUpdate(String... paths) {
            directoryFound(paths[0]);
        }

        @Override
        protected void onPostExecute(HashSet<String> uniquePaths) {
            searchCompleted(uniquePaths);
        }

        /**
         * Decides whether to watch and descend into a path. The path is recorded as seen before
         * the filters run, so a rejected path is never tested again. Examples:
         * /storage/emulated/legacy/Download gives true, /storage/emulated/0 gives false, /mnt
         * gives true.
         */
        boolean processDirectory(String path) {
            if (!uniquePaths.contains(path)) {
                uniquePaths.add(path);
            } else {
                return false;
            }

            if ( (path.equals("/proc")) ||
                    (path.startsWith("/sys")) ||
                    (path.equals("/etc")) ||
                    (path.startsWith("/system")) ||
                    (path.equals("/acct")) ||
                    (path.equals("/cache")) ||
                    (path.equals("/config")) ||
                    (path.equals("/cust")) ||
                    (path.equals("/data")) ||
                    (path.equals("/dev")) ||
                    (path.equals("/ffu")) ||
                    (path.equals("/firmware")) ||
                    (path.equals("/mpt")) ||
                    (path.equals("/persist")) ||
                    (path.equals("/persist-lg")) ||
                    (path.equals("/res")) ||
                    (path.equals("/root")) ||
                    (path.equals("/sbin")) ||
                    (path.equals("/sns"))
            ) {
                return false;
            }

            // Under /storage/emulated only the legacy tree is walked, minus its Android folder.
            // Nothing below that folder is reached because it is never pushed.
            if ( path.startsWith("/storage/emulated/") ) {
                if (path.equals("/storage/emulated/legacy")) {
                    return true;
                }
                if (path.equals("/storage/emulated/legacy/Android")){
                    return false;
                }
                if (path.startsWith("/storage/emulated/legacy/")){
                    return true;
                }
                return false;
            }

            if (path.equals("/sdcard")) {
                return false;
            }

            return true;
        }
    }

    @Override
    public synchronized void stopWatching() {
        if (mObservers == null){
            return;
        }
        for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).stopWatching();
        mObservers.clear();
        mObservers = null;
    }

    /**
     * Receives the full paths that children build; the native call happens before any new observer
     * is created.
     */
    public synchronized void onEvent(int event, String path) {
        File file;
        try {
            file = new File (path);
            String filename = file.getCanonicalPath();
            FileObserverEvent(filename, event);
            // A newly created directory gets its own observer, so new subtrees are watched without
            // a rescan. Once stopWatching has run, none is added.
            if ( ((event & FileObserver.CREATE) > 0) && file.isDirectory() && mObservers != null) {
                SingleFileObserver sfo = new SingleFileObserver(path, mMask);
                mObservers.add(sfo);
                sfo.startWatching();
            }
        } catch (IOException e) {}
    }

    /**
     * Watches one directory; the framework hands it names relative to that directory.
     */
    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // For example, mPath /mnt/x and name a.txt give /mnt/x/a.txt.
            String newPath = mPath + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }

    /**
     * Implemented in native code; receives the canonical path and the raw event bits.
     */
    public native void FileObserverEvent(String filename, int event);
}
