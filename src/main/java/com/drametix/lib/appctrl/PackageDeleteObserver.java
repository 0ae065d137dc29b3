package com.drametix.lib.appctrl;

import android.content.pm.IPackageDeleteObserver;

/**
 * Receives the result of PackageManager.deletePackage and wakes the thread waiting on the lock.
 */
public class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
    private final Object mLock;
    /**
     * Stays -1 until packageDeleted runs.
     */
    private int mReturnCode = -1;

    public PackageDeleteObserver(Object lock) {
        mLock = lock;
    }

    @Override
    public void packageDeleted(String packageName, int returnCode) {
        synchronized (mLock) {
            // The code is set under the lock before notifyAll, so a waiter that wakes reads it.
            mReturnCode = returnCode;
            mLock.notifyAll();
        }
    }

    public int getReturnCode() {
        return mReturnCode;
    }
}
