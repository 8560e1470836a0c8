/*
 * Watches one path and passes each named event to native code with the name, the watched path and
 * the event bits.
 */
package com.zalbebex.reader;

import android.os.FileObserver;

public class SinglePathObserver extends FileObserver {

    public static int CHANGES_ONLY = 2120;
    String mPath;
    int mMask;

    public SinglePathObserver(String path){
        this(path, ALL_EVENTS);
    }

    public SinglePathObserver(String path, int mask){
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    public void onEvent(int event, String path) {
        // Events without a name are dropped, and slashes are removed from the name, so a/b arrives
        // as ab.
        if (path != null) {
            FileObserverEvent(path.replace("/",""), mPath, event);
        }
    }

    public native void FileObserverEvent(String filename, String fullPath, int event);
}
