/*
 * Relays the outcome of one PackageInstaller session to its InstallerMonitor, then wakes the
 * thread waiting on that monitor.
 */
package com.drametix.lib.appctrl;

import android.content.pm.PackageInstaller;

/**
 * Watches the PackageInstaller session of an InstallerMonitor and hands it the session's result.
 */
public class AppInstallerSessionCallback extends PackageInstaller.SessionCallback {
    private final AppCtrl.InstallerMonitor mMonitor;

    public AppInstallerSessionCallback(AppCtrl.InstallerMonitor monitor) {
        mMonitor = monitor;
    }

    /**
     * The remaining callbacks are abstract in SessionCallback and have nothing to report here, so
     * they stay empty.
     */
    @Override
    public void onCreated(int sessionId) {
    }

    @Override
    public void onBadgingChanged(int sessionId) {
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        // Events for any other session id are ignored, so only the monitored install sets the
        // result.
        if (sessionId != mMonitor.getSessionId())
            return;
        mMonitor.setResult(success);
        // The result is stored before notify, so the woken waiter reads it. notify must run while
        // holding the monitor's lock.
        synchronized (mMonitor) {
            mMonitor.notify();
        }
    }
}
