/*
 * Wraps app management on the device: installing and removing apps, enabling and disabling them,
 * listing them, setting and clearing default handlers, granting permissions, running system
 * commands and starting an OS update. Each public operation returns a Bundle holding an error code
 * and message, plus any result data. Most operations call tryToBindService first, which runs the
 * static bindService on a BindServiceMonitor thread and waits for it, then call the remote
 * IAppCtrlAidl interface if the connection callback has set it. The connection, the interface, the
 * hold flag and the unbind runnable are static, so every instance shares one binding. Bound calls
 * must run off the main thread; otherwise no bind is attempted, and unless an earlier binding is
 * still live the result reports the interface as null.
 */
package com.drametix.api.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileCtrlHelper;
import com.drametix.api.machine.Machine;
import com.drametix.api.util.InternalExecutor;
import com.drametix.api.util.ServiceHandler;
import com.drametix.appctrlapi.aidl.IAppCtrlAidl;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;
import com.drametix.dmservice.IGeneralCtrlAidl;
import com.drametix.lib.appctrl.AppCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Almost all state is static, so what one instance binds or learns about installed packages is
 * seen by every other instance in the process.
 */
public class AppManagementCtrl {
    //region members and constructor
    private static final String TAG = "DrametixSDK";
    /** Install mode 0: install through the local AppCtrl library, used when AppCtrlService is not installed. */
    private static final int sMethod_RunCmdDirectly = 0;
    /** Install mode 1: send the apk stream to the remote service. */
    private static final int sMethod_StreamApk = 1;
    /** Install mode 2: first try `installStorageApp`, then `installStreamedApp` if that fails. */
    private static final int sMethod_Auto = 2;

    /**
     * Tri-state flag for the AppCtrl service package: -1 not yet checked, 1 found, 0 not found.
     * Because it is static, the package scan runs once per process, and a later install or removal
     * of that package is not seen; installApp reads the 0 value to pick the local install mode.
     */
    private static int mServiceChecked = -1;

    /**
     * Keeps the application context, not the caller's context, and overwrites the static mContext
     * and mHandler that every instance shares. The package checks run only while their static
     * flags are still -1, so in practice only the first construction scans the installed packages.
     */
    public AppManagementCtrl(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(mContext.getMainLooper());
        if (mServiceChecked == -1) {
            checkServiceIsInstalled();
        }
        // The DM service handler and its package check exist only when Machine.TB85 is true, and
        // runSysCmd uses that handler only in the same case, so the handler is never touched while
        // it is null.
        if (Machine.TB85) {
            if (mDMServiceHandler == null)
                mDMServiceHandler =
                        new ServiceHandler(mContext, PKG_API_DMSERVICE, ACTION_BIND_DMSERVICE, createDMServiceConnectionCallback());
            if (mDMServiceChecked == -1)
                checkDMGeneralService();
        }
    }

    /**
     * Sets mDMServiceChecked to 1 or 0 by scanning the installed-application list for
     * PKG_API_DMSERVICE. It does nothing once the flag is no longer -1, so repeated calls cost
     * nothing after the first.
     */
    private void checkDMGeneralService(){
        if (mDMServiceChecked == -1){
            PackageManager pm=mContext.getPackageManager();
            // Flag 0 asks for basic ApplicationInfo only. The list reflects what the platform lets
            // this app see, so a package hidden from this app counts as not found.
            List<ApplicationInfo> packages =pm.getInstalledApplications(0);
            boolean isFound = false;
            // Stops at the first exact package-name match; the result only needs to say whether
            // the package exists.
            for (ApplicationInfo packageInfo: packages) {
                if(packageInfo.packageName.equals(PKG_API_DMSERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if(isFound) {
                Log.i(TAG, String.format("GeneralCtrl, package %s is found.", PKG_API_DMSERVICE));
                mDMServiceChecked = 1;
            }
            else {
                Log.e(TAG, String.format("GeneralCtrl, package %s is not found", PKG_API_DMSERVICE));
                mDMServiceChecked = 0;
            }
        }

    }
    /**
     * Builds the callbacks that the DM ServiceHandler reports to. They only set or clear the
     * static GeneralCtrlAidl, which runSysCmd checks before every TB85 command.
     */
    private ServiceHandler.ServiceConnectionCallback createDMServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is connected", name.getShortClassName()));
                // Wraps the raw binder in the IGeneralCtrlAidl proxy; from here on, runSysCmd can
                // send commands through it.
                GeneralCtrlAidl = IGeneralCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is disconnected", name.getShortClassName()));
                GeneralCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // A dead binding clears the interface just as a disconnect does, so runSysCmd
                // reports the interface as null until a later bind brings a new one.
                GeneralCtrlAidl = null;
            }
        };
        return sc;
    }
    /**
     * @return boolean indicate whether to bind is executed or not.
     */
    private boolean tryToBindDMService(){
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return false;
        }
        return mDMServiceHandler.bindService();
    }
    /**
     * Same scan as checkDMGeneralService, but for PKG_API_SERVICE, and it sets mServiceChecked.
     * When the package is absent the flag becomes 0, which sends installApp to the local AppCtrl
     * library.
     */
    private void checkServiceIsInstalled() {
        if (mServiceChecked == -1) {
            PackageManager pm=mContext.getPackageManager();
            List<ApplicationInfo> packages =pm.getInstalledApplications(0);
            boolean isFound = false;
            for (ApplicationInfo packageInfo: packages) {
                if(packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if(isFound) {
                Log.i(TAG, String.format("AppCtrl, package %s is found.", PKG_API_SERVICE));
                mServiceChecked = 1;
            }
            else {
                Log.e(TAG, String.format("AppCtrl, package %s is not found", PKG_API_SERVICE));
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Copies the apk through FileCtrlHelper into a file named tempApk in the external cache
     * directory, parses that copy with getPackageArchiveInfo, deletes it, and returns the manifest
     * package name. Any exception along the way, including a null PackageInfo, leads to a null
     * return and closes the helper's stream.
     */
    public String getAppPackageName(String apkPath){
        PackageManager pm=mContext.getPackageManager();
        FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
        String packageName = null;
        try {
            File tempApkFile = new File (mContext.getExternalCacheDir(), "tempApk");
            byte[] content = fileCtrlHelper.readFile(apkPath);
            fileCtrlHelper.writeFile(tempApkFile.getPath(), content);
            PackageInfo info = pm.getPackageArchiveInfo(tempApkFile.getPath(), 0);
            // If the delete fails, the method only logs a warning; the package name is still
            // returned, and the next call writes over the same tempApk file.
            if(!fileCtrlHelper.delete(tempApkFile.getPath()))
                Log.w(TAG, "AppManagementCtrl getAppPackageName: failed to delete tempApk");
            packageName = info.packageName;   // info is null for an apk that cannot be parsed
        } catch (Exception e) { e.printStackTrace(); fileCtrlHelper.closeFileStream();
        }
        // Null means the name could not be read; installApp turns that into its "Cannot read the
        // package name" error.
        return packageName;
    }

    /** Main-thread handler used to schedule unbinding of the AppCtrl service. */
    private static Handler mHandler;
    /**
     * Static application context set by every constructor; the static bindService and
     * runnableUnbindService use it because they have no instance to hold it.
     */
    private static Context mContext;
    /** Locker for bindService. */
    private static final Object mLocker = new Object();

    /**
     * Non-null from the first bindService until runnableUnbindService unbinds and clears it.
     * bindService creates a new connection only while this is null and nothing is connected, so
     * one connection object serves every bind in between.
     */
    private static ServiceConnection serviceConnection = null;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. Every AppCtrl operation
     * tests it right after tryToBindService and returns "AppCtrlAidl is null" when it is still
     * unset.
     */
    private static IAppCtrlAidl mAppCtrlAidl;
    /**
     * Set and cleared only by the DM ServiceHandler callbacks; runSysCmd reads it when
     * Machine.TB85 is true.
     */
    private static IGeneralCtrlAidl GeneralCtrlAidl;

    /**
     * True between onServiceConnected and onServiceDisconnected; together with serviceConnection
     * it decides whether bindService makes a new connection object.
     */
    private static boolean isServiceConnected = false;
    /** not released service binder until the handler is released. */
    private static boolean serviceHandler = false;
    /**
     * The action and package form the explicit bind intent. PKG_API_SERVICE is also the package
     * searched for at construction and the one whose READ_EXTERNAL_STORAGE grant installApp
     * checks.
     */
    private static final String
            ACTION_BIND_SERVICE = "com.drametix.appctrlapi.aidl",
            PKG_API_SERVICE = "com.drametix.appctrlservice";
    /**
     * Bind action and package of the DM general service that runSysCmd uses when Machine.TB85 is
     * true; installApp also uses the package name as a fallback for reading the apk.
     */
    private static final String
            ACTION_BIND_DMSERVICE = "com.drametix.dmservice.action.general",
            PKG_API_DMSERVICE = "com.drametix.dmservice";
    /**
     * Created by the first constructor that runs while Machine.TB85 is true, then shared by all
     * instances.
     */
    private static ServiceHandler mDMServiceHandler;
    /**
     * Same -1, 1, 0 convention as mServiceChecked, but for PKG_API_DMSERVICE.
     */
    private static int mDMServiceChecked = -1;

    /**
     * Values stored under BUNDLE_ERROR_CODE. The remote int results use 0 for success as well, and
     * the code maps each of them onto these two values.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    /** Bundle keys of the returned results. */
    public static final String
            BUNDLE_ERROR_CODE = "errorCode",
            BUNDLE_ERROR_MSG = "errorMsg",
            BUNDLE_RESULT_CMD = "SysCmdResult",
            BUNDLE_RESULT_APP_NAME_LIST = "AppNameList",
            BUNDLE_RESULT_APP_INFO = "AppInfo",
            BUNDLE_RESULT_PKG_NAME_LIST = "PkgNameList",
            BUNDLE_RESULT_SERVICEINFO_NAME_LIST = "ServiceInfoNameList";
    //endregion members and constructor

    /**
     * set bundle result with error code and error msg
     */
    private Bundle setBundleResult(int resultCode, String resultMsg){
        // Every public method builds its return Bundle here first, then adds any result data under
        // the BUNDLE_RESULT_* keys.
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, resultCode);
        b.putString(BUNDLE_ERROR_MSG, resultMsg);
        return b;
    }

    //region OS API operation

    /**
     * Check if calling the functions in the main thread, throw the exception
     * if calling the functions in main thread to avoid risk of deadlock.
     */
    private static void ensureNotOnMainThread(Context context) throws IllegalStateException {
        // A thread without a Looper passes, and so does a worker thread that has its own Looper.
        // Only the main thread fails: connection callbacks are delivered there, so the waits in
        // bindService and tryToBindService would block the very thread that has to deliver the
        // notify, and each wait would run to its timeout.
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to"
                    + " deadlock");
        }
    }

    /** Binds the AppCtrl service on a worker thread and waits up to 5 seconds for it. */
    private void tryToBindService() {
        // On the main thread, the bind is skipped silently (only a stack trace is printed). The
        // caller then uses whatever mAppCtrlAidl already holds.
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return;
        }


        // bind it on a worker thread and wait for the binding to finish.
        BindServiceMonitor monitor = new BindServiceMonitor(mContext);
        // bindService runs on this separate thread; the calling thread waits on the thread object
        // instead.
        monitor.start();
        try {
            // Waits on the Thread object itself. BindServiceMonitor.run notifies it after
            // bindService returns, and the runtime also notifies a thread's monitor when the
            // thread ends. The caller therefore waits at most 5 s, and bindService waits at most 3
            // s of that for the connection.
            synchronized (monitor) {
                if (monitor.isAlive())   // it may have bound and notified already
                    monitor.wait(5000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from onServiceConnected until onServiceDisconnected; while it is true, unbinding is
     * neither scheduled nor carried out.
     */
    private static boolean isServiceHandlerHeld() {
        return serviceHandler;
    }

    /**
     * Called from onServiceConnected. It keeps unbindService from scheduling, and keeps
     * runnableUnbindService from unbinding, a connection that is in use.
     */
    private static void holdServiceHandler() {
        serviceHandler = true;
    }

    /**
     * The flag must be cleared before unbindService, because unbindService schedules the delayed
     * unbind only when the flag is clear.
     */
    private static void releaseServiceHandler() {
        serviceHandler = false;
        unbindService();
    }

    /**
     * Synchronized on the class, so concurrent BindServiceMonitor threads bind one at a time;
     * mLocker then pairs the wait here with the notify in the callbacks. Trace: on the first call
     * the connection is null and nothing is connected, so one is created; the interface is null,
     * so it binds and waits up to 3 s. A later call while connected reuses the connection, skips
     * the bind because the interface is set, and does not wait.
     */
    private static synchronized void bindService() {
        boolean bindResult = false;



        synchronized (mLocker) {
            // A new connection object is made only when none exists and none is connected. This
            // keeps a single ServiceConnection registered, and runnableUnbindService unbinds that
            // same object.
            if (serviceConnection == null && !isServiceConnected) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, String.format("AppCtrl, Service %s is connected", name.getShortClassName()));
                        // The interface is published before the notify below, so the thread woken
                        // from mLocker.wait in bindService finds it already set.
                        mAppCtrlAidl = IAppCtrlAidl.Stub.asInterface(service);
                        isServiceConnected = true;
                        // Holding here cancels the effect of a pending runnableUnbindService: it
                        // checks the flag and skips the unbind.
                        holdServiceHandler();
                        // Notify the Locker.
                        synchronized (mLocker) {
                            Log.v(TAG, "AppCtrl, Locker notify at connected");
                            mLocker.notify();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, String.format("AppCtrl, Service %s is disconnected", name.getShortClassName()));
                        // The flags are cleared before the release, so a bind that starts after
                        // this point treats the service as gone.
                        isServiceConnected = false;
                        mAppCtrlAidl = null;
                        releaseServiceHandler();   // the binding is ended, and the connection cleared, by runnableUnbindService

                        // Notify the Locker.
                        synchronized (mLocker) {
                            Log.v(TAG, "AppCtrl, Locker notify at disconnected");
                            mLocker.notify();
                        }
                    }
                };
            } else {
                // Reached when a connection object already exists, for example after a disconnect
                // whose delayed unbind has not run yet. The bind below can still go ahead with
                // that existing object.
                Log.e(TAG, String.format("AppCtrl, Not bind, isSrvConnNull=%b, isSrvConned=%b",
                        serviceConnection == null, isServiceConnected));
            }

            // The bind runs only while there is no interface. With a live connection, bindService
            // returns without binding or waiting.
            if(mAppCtrlAidl == null) {
                Intent intent = new Intent(ACTION_BIND_SERVICE);
                intent.setPackage(PKG_API_SERVICE);
                Log.i(TAG, "AppCtrl, Binding AppCtrlService");
                // Context.bindService returns false when the service cannot be found or bound;
                // bindResult then stays false and no wait follows. BIND_AUTO_CREATE starts the
                // service if it is not running.
                bindResult = mContext.bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }

            // Release the Locker.
            try {
                Log.i(TAG, "AppCtrl, Locker wait for 3 sec.");
                // Waits only when a bind was actually started, for at most 3000 ms. A notify from
                // onServiceConnected ends the wait early, and wait releases mLocker so that
                // callback can take it.
                if(bindResult)
                    mLocker.wait(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any pending unbind is removed before a new one is posted, so at most one is queued and the
     * delay restarts on each call. Example: two disconnects 500 ms apart lead to one unbind about
     * 1000 ms after the second.
     */
    private static void unbindService() {
        if(!isServiceHandlerHeld()) {
            mHandler.removeCallbacks(runnableUnbindService);
            mHandler.postDelayed(runnableUnbindService, 1000);
        }
    }

    /**
     * Runs on the main thread through mHandler and takes mLocker, so it cannot interleave with a
     * bindService holding that lock. It unbinds only if a connection exists and no reconnect has
     * set the hold flag in the meantime.
     */
    private static Runnable runnableUnbindService = new Runnable() {
        @Override
        public void run() {
            synchronized (mLocker) {
                if (serviceConnection != null && !isServiceHandlerHeld()) {   // not connected again meanwhile
                    try {
                        // Context.unbindService throws IllegalArgumentException for a connection
                        // that is not registered; that case is caught here, and the field is still
                        // cleared below.
                        mContext.unbindService(serviceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    serviceConnection = null;   // the next call binds anew
                } else {
                    Log.e(TAG, "AppCtrl, unbind service skipped, servConn is null or connected again");
                }
            }
        }
    };

    /**
     * Checks, in order: both arguments are non-empty, the apk exists, it can be read in some way,
     * and its manifest package matches pkgName. It then picks a mode: 0 when the service package
     * was not found; 1 when the file is directly readable, or when neither this app nor the
     * service holds READ_EXTERNAL_STORAGE; 2 otherwise. Example: a file File.canRead rejects, no
     * storage permission here, service holds it → mode 2 installs from the path, then streams if
     * that fails.
     */
    public Bundle installApp(final String apkFilePath, final String pkgName){

        Log.i(TAG, String.format("AppCtrl, installApp(%s, %s)", apkFilePath, pkgName));
        Bundle ret;
        int runMode = sMethod_StreamApk;


        // TextUtils.isEmpty is true for both null and "", so a null argument gets this error
        // instead of a NullPointerException.
        if (TextUtils.isEmpty(apkFilePath) || TextUtils.isEmpty(pkgName)) {
            ret = setBundleResult(RESULT_CODE_ERROR, "Cannot be empty");
        } else {
            // The existence check goes through FileCtrlHelper; the readability test that follows
            // uses plain java.io.File.
            FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
            //check if apk exist, if not exist, return error
            if(!fileCtrlHelper.exists(apkFilePath)) {
                ret = setBundleResult(RESULT_CODE_ERROR, "APK not found");
            } else {
                // filePermitted is true only when this process can read the file through the
                // normal file API; later branches use it to choose between streaming and a path
                // install.
                boolean filePermitted = false;
                File defaultDirFile = new File(apkFilePath);
                if (defaultDirFile.exists() && defaultDirFile.canRead()) {
                    filePermitted = true;
                }
                //if doesn't have "read" permission, and not with dmservice(another choice)
                if (!filePermitted &&
                        mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        !checkPkgExist(PKG_API_DMSERVICE))
                {
                    // Reached only when all three ways fail: the file is not readable, this app
                    // lacks READ_EXTERNAL_STORAGE, and the DM service package is absent. If any
                    // one of them holds, the install goes ahead.
                    ret = setBundleResult(RESULT_CODE_ERROR, "file can't read and do not have dmservice");
                } else {
                    // The apk is read and parsed here, before the mode is chosen, so a wrong or
                    // unparsable apk is rejected before any service is bound.
                    String apkPkgName = getAppPackageName(apkFilePath);
                    //check the pkgName in param same as the pkgName in apk
                    if (!pkgName.equals(apkPkgName)) {
                        ret = setBundleResult(RESULT_CODE_ERROR, apkPkgName == null ? "Cannot read the package name of the apk"
                                : "Inconsistent package name: apk is " + apkPkgName);
                    } else {
                        //Check if AppCtrlService is installed
                        if (mServiceChecked == 0) {
                            // mServiceChecked is 0 only when the constructor's scan did not find
                            // the AppCtrl service package. Binding would fail, so the local
                            // AppCtrl library installs instead.
                            Log.d(TAG, "installApp: AppCtrlService cannot be bound, run mode 0");
                            runMode = sMethod_RunCmdDirectly;
                        } else {
                            //check the custom app if has read permission
                            if (mContext != null && mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                //check the apkFile if has read permission
                                if (filePermitted) {
                                    // The file is readable here, so it can be streamed over the
                                    // pipe whatever the service's own permissions are.
                                    Log.d(TAG, "installApp: Permission check succeed, run mode 1");
                                    runMode = sMethod_StreamApk;
                                } else {
                                    // This app holds the storage permission, but the file still
                                    // failed File.canRead, so mode 2 first asks the service to
                                    // install straight from the path.
                                    Log.d(TAG, "installApp: Permission check failed, run mode 2");
                                    runMode = sMethod_Auto;
                                }
                            } else {
                                //check the apkFile if has read permission
                                if (filePermitted) {
                                    Log.d(TAG, "installApp: Permission check succeed, run mode 1");
                                    runMode = sMethod_StreamApk;
                                } else {
                                    // need check the ctrl app, return permission status
                                    int appCtrlStatus =
                                            mContext.getPackageManager().checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, PKG_API_SERVICE);
                                    //if ctrl app doesn't have permission, run mode 1
                                    if (appCtrlStatus != PackageManager.PERMISSION_GRANTED) {
                                        // Neither this app nor the service holds
                                        // READ_EXTERNAL_STORAGE, so a path install would fail;
                                        // streaming is chosen, and installStreamedApp can still
                                        // open the file through FileCtrl.
                                        Log.d(TAG, "installApp: run mode 1");
                                        runMode = sMethod_StreamApk;
                                    } else {
                                        //the ctrl app has permission, but custom app is not, run mode 2
                                        Log.d(TAG, "installApp: app don't have permission.READ_EXTERNAL_STORAGE, run mode 2");
                                        // The service can read storage but this app cannot, so
                                        // mode 2 lets the service try the path first.
                                        runMode = sMethod_Auto;
                                    }
                                }
                            }

                        }

                        // The default branch runs only if runMode held a value other than the
                        // three modes, and the branches above never assign such a value.
                        switch (runMode) {
                            case sMethod_RunCmdDirectly:
                                AppCtrl appCtrl = new AppCtrl(mContext);
                                // The local library reports 0 for success; any other value becomes
                                // a generic failure with no further detail.
                                int resp = appCtrl.InstallApp(apkFilePath, pkgName);
                                if (resp == 0) {
                                    ret = setBundleResult(RESULT_CODE_SUCCESS, "install succeeded");
                                } else {
                                    ret = setBundleResult(RESULT_CODE_ERROR, String.format("install failed"));
                                }
                                break;
                            case sMethod_StreamApk:
                                ret = installStreamedApp(apkFilePath, pkgName);
                                break;
                            case sMethod_Auto:
                                // Any non-success from the path install, including a timeout or an
                                // exception message, leads to a second attempt by streaming. The
                                // streaming result is then the one returned.
                                ret = installStorageApp(apkFilePath, pkgName);
                                if (ret.getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_SUCCESS) {
                                    ret = installStreamedApp(apkFilePath, pkgName);
                                }
                                break;
                            default:
                                ret = setBundleResult(RESULT_CODE_ERROR, "install failed, all mode cannot be executed");
                                break;
                        }
                    }
                }
            }
        }
        // Every branch above assigns ret exactly once, so the method always returns a Bundle,
        // never null.
        return ret;
    }

    /**
     * Grants permissions only after a successful install. On success the returned Bundle is the
     * grant result, so the caller sees the grant message rather than the install message.
     */
    public Bundle installApp(final String apkFilePath, final String pkgName, String[] permissions){
        Bundle ret = installApp(apkFilePath, pkgName);
        if (ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS) {
            ret = grantAppPermission(pkgName, permissions);
        }
        return ret;
    }

    /**
     * Opens the apk, or gets a descriptor for it from FileCtrl when opening fails, and creates a
     * pipe. One task copies the apk into the pipe while another has the service read it with
     * streamApk, then install the returned path. The install callback stores the result in
     * execResult and notifies this object; the caller waits up to 20 s on this object for that.
     */
    private Bundle installStreamedApp(final String apkFilePath, final String pkgName){
        Log.i(TAG, String.format("AppCtrl, installStreamedApp(%s, %s)", apkFilePath, pkgName));
        Bundle result = null;
        if (TextUtils.isEmpty(apkFilePath)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStreamedApp failed: apkFilePath cannot be empty.");
            return result;
        } else if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStreamedApp failed: pkgName cannot be empty.");
            return result;
        }
        // A one-element array gives the anonymous classes a place to write the result, because
        // captured locals must be effectively final.
        final Bundle[] execResult = new Bundle[1];

        FileInputStream fis = null;
        FileCtrl fileCtrl = null;
        // The stream and pipe below are set up even if binding fails; the null-interface branch
        // closes them again.
        tryToBindService();

        try {
            fis = new FileInputStream(apkFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // FileCtrl is fetched only when the direct open fails, and below it supplies the
            // descriptor the stream is built on.
            fileCtrl = FileCtrl.getInstance(mContext);
        }

        if (fis == null) {
            // The returned Bundle carries a ParcelFileDescriptor under
            // FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR; wrapping its descriptor in a FileInputStream
            // lets the copy loop treat both sources the same way.
            Bundle aBundle = fileCtrl.createFileStream(apkFilePath, true);
            ParcelFileDescriptor pfd = aBundle.getParcelable(FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR);
            fis = new FileInputStream(pfd.getFileDescriptor());
            Log.i(TAG, String.format("AppCtrl, create fileinputstream using dmservice FileCtrl"));
        }
        final FileInputStream finalFis = fis;

        ParcelFileDescriptor[] pipe = {};
        try {
            // createPipe returns the read end at index 0 and the write end at index 1. The service
            // gets the read end, and this process writes the apk into the other.
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final ParcelFileDescriptor readSide = pipe[0];
        final ParcelFileDescriptor writeSide = pipe[1];

        // Both tasks are submitted only while the interface is set; otherwise result is filled at
        // once and the wait below is skipped.
        if(mAppCtrlAidl != null) {
            InternalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    OutputStream pipeStream = null;
                    try {
                        // AutoCloseOutputStream closes writeSide when the stream is closed. That
                        // close is what gives the service end-of-file on the read end, so the copy
                        // must always end in close.
                        pipeStream = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);

                        byte[] buffer = new byte[4096];
                        int i;

                        // copy the apk into the pipe; read it through FileCtrlHelper if nothing was copied
                        i = 0;
                        if (finalFis != null) {
                            // Copies while available() reports bytes, 4096 bytes at a time. A
                            // stream that reports zero at the start copies nothing, and i stays 0,
                            // which triggers the whole-file fallback below.
                            while (finalFis.available() > 0) {
                                int available = finalFis.read(buffer);
                                pipeStream.write(buffer, 0, available);
                                i += available;
                            }
                        }
                        // Fallback: the whole apk is read into memory through FileCtrlHelper and
                        // written in one call. It runs only when the loop copied no bytes.
                        if (i == 0) {
                            FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(mContext);
                            byte[] contents = fileCtrlHelper.readFile(apkFilePath);
                            pipeStream.write(contents);

                        }
                        pipeStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The input stream is closed on every path, including after an
                            // IOException during the copy.
                            if (finalFis != null)
                                finalFis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Closing the write end here, even after an error, ends the stream for the
                        // service; an unclosed write end would leave streamApk waiting for more
                        // data.
                        if (pipeStream != null) {
                            try {
                                pipeStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            InternalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Submitted as a task separate from the writer, so the service can drain
                        // the pipe while the writer fills it. streamApk returns the path of the
                        // service's copy, and that path, not apkFilePath, is what gets installed.
                        String tmppath = mAppCtrlAidl.streamApk(readSide, pkgName);
                        Log.v(TAG, String.format("Streamed apk to %s", tmppath));
                        // The install result arrives through this callback, not as a return value,
                        // so this task ends before the install finishes; the waiting caller hears
                        // of it only through the notify.
                        mAppCtrlAidl.installApp(tmppath, pkgName, new IAppCtrlAidlCallback.Stub() {
                            @Override
                            public void installAppCallback(String packageName, int result) throws RemoteException {
                                // The service reports 0 for success, which maps to
                                // RESULT_CODE_SUCCESS; any other value is a failure.
                                if (result == 0) {
                                    execResult[0] = setBundleResult(RESULT_CODE_SUCCESS,
                                            String.format("install %s successful", pkgName));
                                } else {
                                    execResult[0] = setBundleResult(RESULT_CODE_ERROR,
                                            String.format("install %s failed", pkgName));
                                }

                                // The caller waits on this same instance in synchronized(this), so
                                // notify must run under that lock to wake it.
                                synchronized (AppManagementCtrl.this) {
                                    AppManagementCtrl.this.notify();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure in streamApk or installApp, including a null interface,
                        // stores an error and wakes the caller, so it does not sit out the full 20
                        // s.
                        e.printStackTrace();
                        execResult[0] =
                                setBundleResult(RESULT_CODE_ERROR, String.format("install %s failed: %s", pkgName, e.getMessage()));

                        synchronized (AppManagementCtrl.this) {
                            AppManagementCtrl.this.notify();
                        }
                    } finally {
                        try {
                            readSide.close();   // the service reads the apk from its own copy
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


        } else {
            // Setting result here makes the wait below skip, because its condition needs result to
            // be null.
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
            try {
                fis.close();   // nothing streams the apk
                readSide.close();
                writeSide.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // wait until the method finished
        synchronized (this) {
            try {
                if (result == null && execResult[0] == null)   // nothing submitted, or already done
                    this.wait(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait produces an error, but a callback result that arrives in
                // time still takes precedence below.
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, Locker wait failed in installApp()");
            }
        }
        // The callback's result wins over anything set locally. If neither exists, as after a 20 s
        // timeout with no callback, the generic "failed to install" error is returned.
        if (execResult[0] != null) {
            result = execResult[0];
        }
        else if(result == null) {
            result = setBundleResult(RESULT_CODE_ERROR,
                    String.format("failed to install %s", pkgName));
        }

        return result;
    }

    /** Similar to installStreamedApp, but lets the service install directly from apkFilePath. */
    private Bundle installStorageApp(final String apkFilePath, final String pkgName){

        // Asks the service to install straight from apkFilePath, so the service must be able to
        // read that path. installApp mode 2 calls this first and streams on failure. The task is
        // submitted even when the interface is null; the resulting exception is caught and
        // reported as a failure with its message.
        Log.i(TAG, String.format("AppCtrl, installStorageApp(%s, %s)", apkFilePath, pkgName));
        Bundle result = null;
        if (TextUtils.isEmpty(apkFilePath)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStorageApp failed: apkFilePath cannot be empty.");
            return result;
        } else if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, installStorageApp failed: pkgName cannot be empty.");
            return result;
        }

        // Binding happens before the task is created, so the task reads mAppCtrlAidl as it stands
        // once tryToBindService returns.
        tryToBindService();
        final Bundle[] execResult = new Bundle[1];
        InternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback fills execResult and notifies, in the same way as in
                    // installStreamedApp; the caller below waits on this instance for up to 20 s.
                    mAppCtrlAidl.installApp(apkFilePath, pkgName, new IAppCtrlAidlCallback.Stub() {
                        @Override
                        public void installAppCallback(String packageName, int result) {
                            if (result == 0) {
                                execResult[0] = setBundleResult(RESULT_CODE_SUCCESS,
                                        String.format("install %s successful", pkgName));
                            } else {
                                execResult[0] = setBundleResult(RESULT_CODE_ERROR,
                                        String.format("install %s failed", pkgName));
                            }

                            synchronized (AppManagementCtrl.this) {
                                AppManagementCtrl.this.notify();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    execResult[0] =
                            setBundleResult(RESULT_CODE_ERROR, String.format("install %s failed: %s", pkgName, e.getMessage()));

                    // An exception from the remote call also notifies, so a failure to start the
                    // install ends the wait at once.
                    synchronized (AppManagementCtrl.this) {
                        AppManagementCtrl.this.notify();
                    }
                }
            }
        });


        // wait until the method finished
        synchronized (this) {
            try {
                if (execResult[0] == null)   // the worker may have finished already
                    this.wait(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, Locker wait failed in installApp()");
            }
        }
        // The worker's result takes precedence over the interrupted-wait error; with neither, a
        // timeout error naming the path is returned.
        if (execResult[0] != null) {
            result = execResult[0];
        }
        else if(result == null) {
            result = setBundleResult(RESULT_CODE_ERROR,
                    String.format("failed to install %s directly from %s", pkgName, apkFilePath));
        }
        return result;
    }

    /**
     * Binds, then calls the service's removeApp, which returns 0 on success. Unlike the enable and
     * disable methods, the exception branch here leaves the exception message out of the error
     * text.
     */
    public Bundle removeApp(String pkgName){

        Log.i(TAG, String.format("AppCtrl, removeApp(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                // Any non-zero value from the service maps to a plain failure, without the numeric
                // code.
                int execResult = mAppCtrlAidl.removeApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, removeApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, removeApp failed");
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Same pattern as removeApp: the name is validated, the service is bound, the service's int
     * result is mapped with 0 as success, and exceptions become an error that includes their
     * message.
     */
    public Bundle activateApp(String pkgName){

        Log.i(TAG, String.format("AppCtrl, activateApp(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, activateApp failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.activateApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, activateApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, activateApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, activateApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Mirrors activateApp; only the remote method and the message text differ.
     */
    public Bundle deactivateApp(String pkgName){

        Log.i(TAG, String.format("AppCtrl, deactivateApp(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, deactivateApp failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.deactivateApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, deactivateApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, deactivateApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, deactivateApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Binds and forwards to the service's enableApp, mapping a result of 0 to success and any
     * other value to a generic failure.
     */
    public Bundle enableApp(String pkgName){

        Log.i(TAG, String.format("AppCtrl, enableApp(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, enableApp failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.enableApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, enableApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, enableApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, enableApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Counterpart of enableApp through the service's disableApp, with the same mapping of results
     * and exceptions.
     */
    public Bundle disableApp(String pkgName){

        Log.i(TAG, String.format("AppCtrl, disableApp(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, disableApp failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.disableApp(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, disableApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, disableApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, disableApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }
    /**
     * Forwards to the service's clearAppData; the empty-name check runs before binding, so invalid
     * input never starts a bind.
     */
    public Bundle clearAppData(String pkgName){

        Log.i(TAG, String.format("AppCtrl, clearAppData(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearAppData failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                int execResult = mAppCtrlAidl.clearAppData(pkgName);
                if (execResult == 0) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearAppData success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearAppData failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearAppData failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Unlike the methods that take a package name, there is no input to validate, so binding comes
     * first. A null list from the service is a failure; a non-null list, even an empty one, is a
     * success.
     */
    public Bundle getRunningAppNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getRunningAppNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getRunningAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getRunningAppNameList success");
                    // The cast relies on the list arriving as an ArrayList, which is what an AIDL
                    // proxy builds when it unmarshals a string list. Any other List type would
                    // throw ClassCastException, which the catch reports as a failure.
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getRunningAppNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getRunningAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Same as getRunningAppNameList, but the list is stored under BUNDLE_RESULT_PKG_NAME_LIST
     * instead of the app-name key.
     */
    public Bundle getRunningPkgNameList() {
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getRunningPkgNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getRunningPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getRunningPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getRunningPkgNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getRunningPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Installed app names go under BUNDLE_RESULT_APP_NAME_LIST, the same key the running and
     * disabled name lists use, so callers tell them apart by the method they called.
     */
    public Bundle getInstallAppNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getInstallAppNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getInstallAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getInstallAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getInstallAppNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getInstallAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Package-name counterpart of getInstallAppNameList, stored under BUNDLE_RESULT_PKG_NAME_LIST.
     */
    public Bundle getInstallPkgNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getInstallPkgNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getInstallPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getInstallPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getInstallPkgNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getInstallPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }
    /**
     * Built-in system app names from the service, with the same null-means-failure rule and the
     * same ArrayList cast.
     */
    public Bundle getBuiltinSystemAppNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getBuiltinSystemAppNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getBuiltinSystemAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getBuiltinSystemAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getBuiltinSystemAppNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getBuiltinSystemAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Package names of built-in system apps, under BUNDLE_RESULT_PKG_NAME_LIST.
     */
    public Bundle getBuiltinSystemPkgNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getBuiltinSystemPkgNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getBuiltinSystemPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getBuiltinSystemPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getBuiltinSystemPkgNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getBuiltinSystemPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Disabled app names from the service; an empty list still counts as success.
     */
    public Bundle getDisabledAppNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getDisabledAppNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getDisabledAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getDisabledAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getDisabledAppNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getDisabledAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Disabled package names, under BUNDLE_RESULT_PKG_NAME_LIST.
     */
    public Bundle getDisabledPkgNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getDisabledPkgNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getDisabledPkgNameList();

                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getDisabledPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getDisabledPkgNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getDisabledPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * All app names as the service reports them. This does not use the local
     * getAllInstalledPkgNameList.
     */
    public Bundle getAllAppNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getAllAppNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getAllAppNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAllAppNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_APP_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAllAppNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAllAppNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * All package names from the service. clearDefaultApps checks names against the locally built
     * list instead.
     */
    public Bundle getAllPkgNameList(){
        tryToBindService();
        Log.i(TAG, String.format("AppCtrl, getAllPkgNameList()"));
        Bundle result;
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.getAllPkgNameList();
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAllPkgNameList success");
                    result.putStringArrayList(BUNDLE_RESULT_PKG_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAllPkgNameList failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAllPkgNameList failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * The remote osUpdate returns nothing, so success only means the call returned without
     * throwing; whether the update is applied is not reported here.
     */
    public Bundle osUpdate(String updateZipPath) {

        Log.i(TAG, String.format("AppCtrl, osUpdate(%s)", updateZipPath));
        Bundle result;
        if (TextUtils.isEmpty(updateZipPath)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, osUpdate failed: updateZipPath cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                mAppCtrlAidl.osUpdate(updateZipPath);
                result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, osUpdate success");
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, osUpdate failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * When Machine.TB85 is true, the command goes to the DM general service; otherwise it goes to
     * the AppCtrl service. Either way the output string is stored under BUNDLE_RESULT_CMD, and a
     * call that returns without throwing counts as success even if the output is null.
     */
    public Bundle runSysCmd(String command){

        Log.i(TAG, String.format("AppCtrl, runSysCmd(%s)", command));
        Bundle result;
        if (TextUtils.isEmpty(command)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, runSysCmd failed: command cannot be empty.");
            return result;
        }

        if (Machine.TB85) {//on TB85 the command runs through dmservice
            // The result of the bind attempt is ignored; the null check on GeneralCtrlAidl below
            // decides whether the command runs.
            tryToBindDMService();
            if (GeneralCtrlAidl != null) {
                try {
                    String execResult = GeneralCtrlAidl.runSysCmd(command);
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, runSysCmd success");
                    result.putString(BUNDLE_RESULT_CMD, execResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, runSysCmd failed: %s", e.getMessage()));
                }
            } else {
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("AppCtrl, runSysCmd failed: GeneralCtrlAidl NULL"));
            }
        } else {
            tryToBindService();
            if (mAppCtrlAidl != null) {
                try {
                    String execResult = mAppCtrlAidl.runSysCmd(command);
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, runSysCmd success");
                    result.putString(BUNDLE_RESULT_CMD, execResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, runSysCmd failed: %s", e.getMessage()));
                }
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
            }
        }
        return result;
    }

    /**
     * Copies the service's string map into a nested Bundle under BUNDLE_RESULT_APP_INFO. An empty
     * map means the app is not installed or not parsable; a null map throws at keySet and the
     * catch reports it with the exception message.
     */
    public Bundle getAppInfoByAppName(String appName){

        Log.i(TAG, String.format("AppCtrl, getAppInfoByAppName(%s)", appName));
        Bundle result;
        if (TextUtils.isEmpty(appName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByAppName failed: appName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                Map<String, String> mapResult = mAppCtrlAidl.getAppInfoByAppName(appName);
                Bundle bundle = new Bundle();
                for (String key: mapResult.keySet()) {
                    bundle.putString(key, mapResult.get(key));
                }
                if (bundle.isEmpty()) {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByAppName failed: App is not installed or cannot be parsed");
                } else {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAppInfoByAppName success");
                    result.putBundle(BUNDLE_RESULT_APP_INFO, bundle);
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByAppName failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Same as getAppInfoByAppName, but the lookup is by package name.
     */
    public Bundle getAppInfoByPkgName(String pkgName){
        Log.i(TAG, String.format("AppCtrl, getAppInfoByPkgName(%s)", pkgName));
        Bundle result;
        if (TextUtils.isEmpty(pkgName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, getAppInfoByPkgName failed: pkgName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                Map<String, String> mapResult = mAppCtrlAidl.getAppInfoByPkgName(pkgName);
                Bundle bundle = new Bundle();
                for (String key: mapResult.keySet()) {
                    bundle.putString(key, mapResult.get(key));
                }
                if (bundle.isEmpty()) {
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByPkgName failed: App is not installed or cannot be parsed"));
                } else {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, getAppInfoByPkgName success");
                    result.putBundle(BUNDLE_RESULT_APP_INFO, bundle);
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, getAppInfoByPkgName failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * categories must not be null, because the log line dereferences it before any check; toString
     * prints the array's identity, not its entries. An empty array, action, package or activity is
     * rejected before binding.
     */
    public Bundle setDefaultApp(String action, String[] categories, String packageName, String activityName){
        Log.i(TAG, String.format("AppCtrl, setDefaultApp(%s, %s, %s, %s)", action, categories.toString(), packageName, activityName));
        Bundle result;
        if (TextUtils.isEmpty(action)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: action cannot be empty.");
            return result;
        } else if (categories.length < 1) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: categories is Empty.");
            return result;
        } else if (TextUtils.isEmpty(packageName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: packageName cannot be empty.");
            return result;
        } else if (TextUtils.isEmpty(activityName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed: activityName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                // The service reports a boolean; false becomes a generic failure with no further
                // detail.
                boolean execResult = mAppCtrlAidl.setDefaultApp(action, categories, packageName, activityName);
                if (execResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, setDefaultApp success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, setDefaultApp failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, setDefaultApp failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * On success the resolved entries are put at the top level of the result, next to errorCode
     * and errorMsg, not in a nested Bundle; a returned key with one of those names would replace
     * it. A null map is a failure.
     */
    public Bundle resolveActivity(String action, String[] categories, String packageName){
        Log.i(TAG, String.format("AppCtrl, resolveActivityName(%s, %s)", categories.toString(), packageName));
        Bundle result;
        if (TextUtils.isEmpty(action)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: action cannot be empty.");
            return result;
        } else if (categories.length < 1) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: categories is Empty.");
            return result;
        } else if (TextUtils.isEmpty(packageName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed: packageName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                Map<String, String> res = mAppCtrlAidl.resolveActivity(action, categories, packageName);
                if (res != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, resolveActivity success");
                    for (Map.Entry<String, String> entry: res.entrySet()) {
                        result.putString(entry.getKey(), entry.getValue());
                    }
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, resolveActivity failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, resolveActivity failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Both action and packageName must be non-empty; the matched service-info names go under
     * BUNDLE_RESULT_SERVICEINFO_NAME_LIST.
     */
    public Bundle queryIntentService(String action, String packageName){
        Log.i(TAG, String.format("AppCtrl, queryIntentService(%s, %s)", action, packageName));
        Bundle result;
        if (TextUtils.isEmpty(action)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed: action cannot be empty.");
            return result;
        } else if (TextUtils.isEmpty(packageName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed: packageName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                List<String> execResult = mAppCtrlAidl.queryIntentService(action, packageName);
                if (execResult != null) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, queryIntentService success");
                    result.putStringArrayList(BUNDLE_RESULT_SERVICEINFO_NAME_LIST, (ArrayList<String>) execResult);
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, queryIntentService failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, queryIntentService failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    /**
     * Checks every name against the locally visible installed packages before calling the service,
     * and collects every unknown name rather than stopping at the first. Example: ["a", "b"] with
     * neither installed gives "invalid name: a, b", and the service is not called.
     */
    public Bundle clearDefaultApps(String[] packages) {
        Log.i(TAG, String.format("AppCtrl, clearDefaultApps(%s)", packages.toString()));
        Bundle result;
        if (packages.length < 1) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: packages is Empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                // This list is built from this app's own PackageManager, not from the service, so
                // a package hidden from this app counts as invalid.
                List<String> list = getAllInstalledPkgNameList();
                String invalidNames = "";
                for (String name : packages) {
                    if (!list.contains(name)) {
                        if (invalidNames.isEmpty())
                            invalidNames = name;
                        else
                            invalidNames = invalidNames.concat(", " + name);
                    }
                }
                if (!invalidNames.isEmpty()) {
                    result = setBundleResult(RESULT_CODE_ERROR,
                            "AppCtrl, clearDefaultApps failed: invalid name: " + invalidNames);
                } else {
                    // The service is called only when every name passed the check, so the call
                    // always receives the full array.
                    boolean execResult = mAppCtrlAidl.clearDefaultAppsByPackages(packages);
                    if (execResult) {
                        result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearDefaultApps success");
                    } else {
                        result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed");
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearDefaultApps failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }

    //Fetch all installed application package names
    private List<String> getAllInstalledPkgNameList()
    {
        // Each of the three flag branches adds the app, so every ApplicationInfo from
        // PackageManager ends up in the list; the flag tests do not filter anything out.
        List<ApplicationInfo> apps = mContext.getPackageManager().getInstalledApplications(0);
        List<ApplicationInfo> installedApps = new ArrayList<>();
        for (ApplicationInfo app : apps)
        {
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
            { //updated system application
                installedApps.add(app);
            }
            else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
            {
                installedApps.add(app);
            }
            else
            {
                installedApps.add(app); //3rd party application
            }
        }
        List<String> installedAppList = new ArrayList<>();
        for (ApplicationInfo appInfo : installedApps)
        {
            try
            {
                // Empty package names are skipped, and a null name throws NullPointerException,
                // which is caught so the loop goes on with the next app.
                if (!appInfo.packageName.equals(""))
                {
                    installedAppList.add(appInfo.packageName);
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }

    /**
     * Clears defaults by intent action and categories, not by package. categories is dereferenced
     * in the log line before the length check, so it must not be null.
     */
    public Bundle clearDefaultApps(String action, String[] categories){
        Log.i(TAG, String.format("AppCtrl, clearDefaultApps(%s, %s)", action, categories.toString()));
        Bundle result;
        if (TextUtils.isEmpty(action)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: action cannot be empty.");
            return result;
        } else if (categories.length < 1) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed: categories is Empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                boolean execResult = mAppCtrlAidl.clearDefaultApps(action, categories);
                if (execResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, clearDefaultApps success");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, clearDefaultApps failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, clearDefaultApps failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }
        return result;
    }

    /**
     * Linear search over the full local package list; installApp uses it to see whether the DM
     * service package is present.
     */
    private boolean checkPkgExist(String packageName){
        boolean bResult = false;
        List<String> list = getAllInstalledPkgNameList();
        if (list.contains(packageName)) {
            bResult = true;
        }
        return bResult;
    }
    /**
     * Only the package name is checked; permissions goes to the service as given. The success text
     * says "executed" because the service's boolean says only that the call succeeded.
     */
    public Bundle grantAppPermission(String packageName, String[] permissions) {
        Log.i(TAG, String.format("AppCtrl, grantAppPermission(%s)", packageName));
        Bundle result;
        if (TextUtils.isEmpty(packageName)) {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, grantAppPermission failed: packageName cannot be empty.");
            return result;
        }

        tryToBindService();
        if(mAppCtrlAidl != null) {
            try {
                boolean execResult = mAppCtrlAidl.grantAppPermission(packageName, permissions);
                if (execResult) {
                    result = setBundleResult(RESULT_CODE_SUCCESS, "AppCtrl, grantAppPermission executed");
                } else {
                    result = setBundleResult(RESULT_CODE_ERROR, "AppCtrl, grantAppPermission failed");
                }
            } catch (Exception e){
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AppCtrl, grantAppPermission failed: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AppCtrlAidl is null");
        }

        return result;
    }
    //endregion OS API

    //region AppCtrl helper
    /** Worker thread that binds the AppCtrlService and notifies waiters when done. */
    class BindServiceMonitor extends Thread {
        private Context context;

        /**
         * Keeps the given context, but execute binds through the static bindService, which uses
         * the shared mContext.
         */
        public BindServiceMonitor(Context ctx) {
            context = ctx;
        }

        /**
         * run calls execute, which can block in bindService for up to 3 s, then notifies whatever
         * thread waits on this thread object; tryToBindService is that waiter.
         */
        @Override
        public void run() {
            execute();

            // notify must own this object's monitor, otherwise it throws
            // IllegalMonitorStateException; the waiter in tryToBindService synchronizes on the
            // same object.
            synchronized (this) {
                notify();
            }
        }

        /**
         * bindService is static synchronized, so monitors started by concurrent callers bind one
         * after another. The second finds the first's connection, and if the interface is already
         * set it skips both the bind and the wait.
         */
        void execute() {
            AppManagementCtrl.bindService();
        }
    }
    //endregion AppCtrl helper
}
