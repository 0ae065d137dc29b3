/*
 * Stand-in for the device's package manager service, not part of the SDK: a Robolectric shadow of
 * ApplicationPackageManager that completes a deletePackage a moment later, as the device does,
 * removing the package and answering its observer, and that parses each archive it is given afresh
 * (Robolectric caches a parsed apk by its path).
 */
package com.drametix.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        super.deletePackage(packageName, observer, flags);
        new Thread(() -> {
            try {
                // The observer is answered after a fixed 100 ms here; on Android the wait depends
                // on the uninstall itself.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            doPendingUninstallCallbacks();
        }, "package-delete").start();
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(new File(archiveFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return super.getPackageArchiveInfo(copy.getPath(), flags);
        } catch (IOException e) {
            return null;
        } finally {
            if (copy != null)
                copy.delete();
        }
    }
}
