/*
 * Stand-in for the device's package manager service, not part of the SDK: a Robolectric shadow of
 * ApplicationPackageManager that completes a deletePackage a moment later, as the device does,
 * removing the package and answering its observer.
 */
package com.drametix.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDeleteObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        super.deletePackage(packageName, observer, flags);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            doPendingUninstallCallbacks();
        }, "package-delete").start();
    }
}
