/*
 * Stand-in for the device's app-control service (package com.drametix.appctrlservice, action
 * com.drametix.appctrlapi.aidl), not part of the SDK. Like the real service, its engine is the
 * SDK's own com.drametix.lib.appctrl.AppCtrl: each call is handed on to an AppCtrl made with this
 * service.
 */
package com.drametix.appctrlservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.drametix.appctrlapi.aidl.IAppCtrlAidl;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;
import com.drametix.lib.appctrl.AppCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class AppCtrlService extends Service {
    public static final String PACKAGE = "com.drametix.appctrlservice";

    /** The service last started: the SDK keeps its binding across the host's sessions. */
    private static AppCtrlService running;

    /** The service as the host starts it, on the device's context. */
    public AppCtrlService(Context base) {
        // Android creates a Service through its no-argument constructor and attaches the base
        // context itself. This one is built by the host with a context, attaches it here and
        // records itself in running.
        attachBaseContext(base);
        running = this;
    }

    /** The service runs in its own package. */
    @Override
    public ApplicationInfo getApplicationInfo() {
        // A Service normally reports its context's ApplicationInfo unchanged; this copy keeps it
        // but replaces packageName with PACKAGE.
        ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
        info.packageName = PACKAGE;
        return info;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static AppCtrl appCtrl() {
        return new AppCtrl(running);
    }

    /** Whether the bytes end with a zip's end-of-central-directory record. */
    static boolean isWholeZip(byte[] b) {
        for (int p = b.length - 22; p >= 0 && p >= b.length - 22 - 0xffff; p--)
            if (b[p] == 'P' && b[p + 1] == 'K' && b[p + 2] == 5 && b[p + 3] == 6)
                return p + 22 + ((b[p + 20] & 0xff) | (b[p + 21] & 0xff) << 8) == b.length;
        return false;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(10);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static final IAppCtrlAidl.Stub binder = new IAppCtrlAidl.Stub() {
        @Override
        public String streamApk(ParcelFileDescriptor pfd, String pkgName) {
            File apk = new File(running.getCacheDir(), pkgName + ".apk");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Robolectric's pipe is a file: a read that catches up with the writer sees its end, so
            // read on until the bytes form a whole apk (a zip with its end record), 10 s at most.
            long deadline = System.currentTimeMillis() + 10000;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                do {
                    in.transferTo(data);
                } while (!isWholeZip(data.toByteArray()) && System.currentTimeMillis() < deadline && sleep());
                Files.write(apk.toPath(), data.toByteArray());
            } catch (IOException e) {
                return null;
            }
            return apk.getPath();
        }

        @Override
        public void installApp(String apkFilePath, String pkgName, IAppCtrlAidlCallback callback) throws RemoteException {
            callback.installAppCallback(pkgName, appCtrl().InstallApp(apkFilePath, pkgName));
        }

        @Override
        public int removeApp(String pkgName) {
            return appCtrl().RemoveApp(pkgName);
        }

        @Override
        public int activateApp(String pkgName) {
            return appCtrl().ActivateApp(pkgName);
        }

        @Override
        public int deactivateApp(String pkgName) {
            return appCtrl().DeactivateApp(pkgName);
        }

        @Override
        public int enableApp(String pkgName) {
            return appCtrl().EnableApp(pkgName);
        }

        @Override
        public int disableApp(String pkgName) {
            return appCtrl().DisableApp(pkgName);
        }

        @Override
        public int clearAppData(String pkgName) {
            return appCtrl().ClearAppData(pkgName);
        }

        @Override
        public List<String> getRunningAppNameList() {
            return appCtrl().GetRunningAppNameList();
        }

        @Override
        public List<String> getRunningPkgNameList() {
            return appCtrl().GetRunningPkgNameList();
        }

        @Override
        public List<String> getInstallAppNameList() {
            return appCtrl().GetInstallAppNameList();
        }

        @Override
        public List<String> getInstallPkgNameList() {
            return appCtrl().GetInstallPkgNameList();
        }

        @Override
        public List<String> getBuiltinSystemAppNameList() {
            return appCtrl().GetBuiltinSystemAppNameList();
        }

        @Override
        public List<String> getBuiltinSystemPkgNameList() {
            return appCtrl().GetBuiltinSystemPkgNameList();
        }

        @Override
        public List<String> getDisabledAppNameList() {
            return appCtrl().GetDisabledAppNameList();
        }

        @Override
        public List<String> getDisabledPkgNameList() {
            return appCtrl().GetDisabledPkgNameList();
        }

        @Override
        public List<String> getAllAppNameList() {
            return appCtrl().GetAllAppNameList();
        }

        @Override
        public List<String> getAllPkgNameList() {
            return appCtrl().GetAllPkgNameList();
        }

        @Override
        public void osUpdate(String updateZipPath) {
            appCtrl().OSUpdate(updateZipPath);
        }

        @Override
        public String runSysCmd(String command) {
            return appCtrl().runSysCmd(command);
        }

        @Override
        public Map getAppInfoByAppName(String appName) {
            return appCtrl().getAppInfoByAppName(appName);
        }

        @Override
        public Map getAppInfoByPkgName(String pkgName) {
            return appCtrl().getAppInfoByPkgName(pkgName);
        }

        @Override
        public boolean setDefaultApp(String action, String[] categories, String packageName, String activityName) {
            return appCtrl().setDefaultApp(action, categories, packageName, activityName);
        }

        @Override
        public Map resolveActivity(String action, String[] categories, String packageName) {
            return appCtrl().resolveActivity(action, categories, packageName);
        }

        @Override
        public List<String> queryIntentService(String action, String packageName) {
            return appCtrl().queryIntentService(action, packageName);
        }

        @Override
        public boolean clearDefaultAppsByPackages(String[] packages) {
            return appCtrl().clearDefaultApp(packages);
        }

        @Override
        public boolean clearDefaultApps(String action, String[] categories) {
            return appCtrl().clearDefaultApp(action, categories);
        }

        @Override
        public boolean grantAppPermission(String packageName, String[] permissions) {
            return appCtrl().grantAppPermission(packageName, permissions);
        }
    };
}
