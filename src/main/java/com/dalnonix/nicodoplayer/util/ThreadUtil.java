/*
 * Checks whether the calling thread is the main thread by comparing it with the main Looper's
 * thread. The Looper is taken either statically or from a given Context.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.os.Looper;

public abstract class ThreadUtil {
    public static boolean isInMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
    public static boolean isInMainThread(Context context) {
        return Thread.currentThread() == context.getMainLooper().getThread();
    }
}
