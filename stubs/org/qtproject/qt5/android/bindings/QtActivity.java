/*
 * Stand-in for Qt for Android's QtActivity, the host of the reader's Java half, which is not in
 * this project. It keeps only what MainActivity needs: a plain Activity that loads the app's
 * native library as it is created, as Qt's activity does. Here that library is the stand-in
 * built from stubs/ZalbeBexReader.c.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Qt's QtActivity, no Qt libraries load and the app never starts.
        System.loadLibrary("ZalbeBexReader");
    }
}
