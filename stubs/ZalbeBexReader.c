/*
 * Stand-in for the reader's Qt/C++ half, which is not in this project: the JNI functions behind
 * the Java half's native methods. Each one only logs what it received through android.util.Log
 * under the tag "ZalbeBexNative".
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info,
            (*env)->NewStringUTF(env, "ZalbeBexNative"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_zalbebex_reader_MainActivity_ForegrChanged(JNIEnv *env, jobject self)
{
    logLine(env, "ForegrChanged()");
}

JNIEXPORT void JNICALL Java_com_zalbebex_reader_SinglePathObserver_FileObserverEvent(
        JNIEnv *env, jobject self, jstring filename, jstring fullPath, jint event)
{
    char line[8192];
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, fullPath, NULL);
    snprintf(line, sizeof line, "FileObserverEvent(%s, %s, %d)", name, dir, (int) event);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    (*env)->ReleaseStringUTFChars(env, fullPath, dir);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbebex_reader_RecursiveFileObserver_FileObserverEvent(
        JNIEnv *env, jobject self, jstring filename, jint event)
{
    char line[8192];
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    snprintf(line, sizeof line, "FileObserverEvent(%s, %d)", path, (int) event);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    logLine(env, line);
}
