/*
 * Wraps Android package management for an app that controls other apps: it installs and removes
 * APKs, starts, stops, enables and disables them, lists installed or running packages, grants
 * permissions and sets default activities. Installs take one of three routes, chosen by the static
 * mServiceChecked state. They use a PackageInstaller session, a pipe streamed to a bound AIDL
 * service, or, before Lollipop, a pm shell command. Many other actions run shell commands through
 * runSysCmd, which feeds one line to sh on a monitor thread and returns the merged output, or null
 * after a two-minute limit. Pending installs are tracked in the shared installTaskList, and the
 * service binding is released only after that list has drained.
 */
package com.drametix.lib.appctrl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.drametix.appctrlapi.aidl.IAppCtrlAidl;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppCtrl {
    /**
     * Service state shared by all instances: -1 not yet looked up, 0 the service package is not
     * installed, 1 it is installed so installs go through it, 2 this code runs inside the service
     * package itself.
     */
    private static int mServiceChecked = -1;

    /**
     * Device model substring whose uninstalls always take the reflective deletePackage route in
     * RemoveApp.
     */
    static final String MODEL_HT510A = "HT510";
    private static final String LOG_TAG = "appctrl";

    /**
     * Package that must host the bound service; checkAppCtrlService looks for it and the bind
     * intent is restricted to it.
     */
    private static final String PKG_API_SERVICE = "com.drametix.appctrlservice";
    /**
     * Action of the bind intent; together with setPackage it selects the service component.
     */
    private static final String ACTION_BIND_SERVICE = "com.drametix.appctrlapi.aidl";

    /**
     * Static, so every instance and the static binding code use the context of the most recently
     * constructed AppCtrl.
     */
    private static Context mContext = null;
    /**
     * Remote interface set in onServiceConnected and cleared on disconnect or unbind; null means
     * there is no usable binding.
     */
    private static IAppCtrlAidl appCtrlAidl;

    /**
     * Guards the one-time service lookup and the bind; bindAppCtrlService waits on it and the
     * connection callbacks notify it.
     */
    private static final Object appCtrlLock = new Object();
    /**
     * Non-null while a binding is requested or held; bindAppCtrlService only binds when it is null
     * and nothing is connected.
     */
    private static ServiceConnection serviceConnection;
    private static boolean isServiceConnected = false;
    private ActivityManager activityManager;
    /**
     * Every InstallerMonitor adds itself on construction and leaves through finishSession once it
     * has a result, so membership means an install is still pending; both the install wait and the
     * deferred unbind poll it.
     */
    private static List<InstallerMonitor> installTaskList = Collections.synchronizedList(new ArrayList<>());   // used from several threads
    /**
     * Created on first use by installAppByService or updateAppCtrlService; a cached pool makes new
     * threads as needed, so the pipe writer, the remote call and the poller never queue behind
     * each other.
     */
    private static Executor executor;
    /**
     * Main-looper handler on which PackageInstaller session callbacks are delivered.
     */
    private Handler mainHandler;
    /**
     * Pending deferred unbind task of this instance; while it is non-null no second task is
     * queued.
     */
    private Runnable unbindRunnable;
    /**
     * Per-instance lock guarding the lazily fetched ActivityManager.
     */
    private Object amLock;

    /**
     * The service lookup runs only while the static state is still -1, so later instances reuse
     * the cached answer.
     */
    public AppCtrl(Context context) {
        Log.v(LOG_TAG, "Create AppCtrl instance");
        mContext = context;
        mainHandler = new Handler(context.getMainLooper());
        amLock = new Object();
        if (AppCtrl.mServiceChecked == -1)
            checkAppCtrlService();
    }

    /**
     * Used from a Service: when the service's own package is PKG_API_SERVICE it marks state 2, so
     * installs never try to bind to themselves; otherwise it does the same lookup as the other
     * constructor.
     */
    public AppCtrl(Service context) {
        mContext = context;
        mainHandler = new Handler(context.getMainLooper());
        amLock = new Object();
        if (context.getApplicationInfo().packageName.equalsIgnoreCase("com.drametix.appctrlservice")) {
            mServiceChecked = 2;
        } else {
            checkAppCtrlService();
        }
    }

    /**
     * Scans the installed applications for PKG_API_SERVICE and records 1 if found or 0 if not.
     */
    private void checkAppCtrlService() {
        synchronized (appCtrlLock) {
            // Rechecked under appCtrlLock so two constructors racing on -1 do not both scan.
            if (mServiceChecked == -1) {
                boolean isFound = false;
                List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                        isFound = true;
                        break;
                    }
                }

                if (isFound) {
                    Log.d(LOG_TAG, "appctrlservice is found");
                    mServiceChecked = 1;
                } else {
                    Log.d(LOG_TAG, "appctrlservice is not found");
                    mServiceChecked = 0;
                }
            }
        }
    }

    /**Install APK on the system(For internal storage).
     *
     * @param apkFilePath  Install APK absolute file path.
     * @return The method to install apk on the system.<br>
     * <b>0</b>                 Install APK on the system is sucessful.<br>
     * <b>1</b>                 Install APK on the system is failed.
     */
    public int InstallApp(String apkFilePath, String pkgName) {
        // Starts as failure; only a confirmed install sets 0.
        int result = 1;
        String s = apkFilePath;   // a file path, not a shell word: commands quote it themselves
        File file = new File(s);
        // This check only feeds the log; installByPackageInstaller repeats it and returns false
        // for a missing file.
        boolean fileIsExists = file.exists();

        if (fileIsExists)
            Log.d(LOG_TAG, "file exists with File.exist()");
        else
            Log.d(LOG_TAG, "file doesn't exist with File.exist()");

        Log.d(LOG_TAG, "apk path = " + s);

        // From Lollipop on, the install blocks up to two minutes for the session or service
        // result.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            //API for >= android 5
            boolean installResult = installByPackageInstaller(mContext, s, pkgName);
            if (installResult) {
                Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
                result = 0;
            }

        }else{
            //API for < android 5
            String cmd = "/system/bin/pm install -r " + shellQuote(apkFilePath);
            // Before Lollipop the shell's pm install -r replaces an existing package; the quoted
            // path stays one word even with spaces, e.g. 'a b.apk'.
            String feedback = runSysCmd(cmd);
            Log.d(LOG_TAG, "feedback = " + feedback);
            // The output is lowercased first, so "Success" matches.
            if (feedback != null && feedback.toLowerCase().contains("success")) {   // null: the shell failed or timed out
                //成功
                int pkgNameResult = checkPkgNameInstallOrNot(pkgName);
                // A success line alone is not enough: the package must appear among user-installed
                // apps and its installed versionName must equal the APK's, or the result stays 1.
                int appVerNameResult = checkAppVerNameInstallOrNot(s, pkgName);
                if (pkgNameResult == 0 && appVerNameResult == 0) {
                    Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
                    result = 0;
                }
            }
        }

        return result;
    }

    /**Install APK on the system(For internal storage).<br><br>
     * The result is returned via PendingIntent.
     *
     * @param apkFilePath                   Install APK absolute file path.
     * @param pkgName                       Install APK package name.
     * @param resultBroadcastIntent         The result is returned via PendingIntent.
     *                                      example :<br> PendingIntent result = PendingIntent.getBroadcast(this, 0, new Intent(),0);
     * @return The method to install apk on the system.<br>
     * <b>0</b>                 Install APK on the system is sucessful.<br>
     * <b>1</b>                 Install APK on the system is failed.
     */
    public int InstallApp(String apkFilePath, String pkgName, PendingIntent resultBroadcastIntent) {
        // Starts as failure; only a reported install sets 0.
        int result = 1;
        String s = apkFilePath;   // a file path, not a shell word: commands quote it themselves
        File file = new File(s);
        boolean fileIsExists = file.exists();

        if (fileIsExists)
            Log.d(LOG_TAG, "file exists with File.exist()");
        else
            Log.d(LOG_TAG, "file doesn't exist with File.exist()");


        Log.d(LOG_TAG, "apk path = " + s);



        //API for >= android 5
        boolean installResult = installByPackageInstaller(mContext, s, pkgName, resultBroadcastIntent);
        if (installResult) {
            Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
            result = 0;
        }


        return result;
    }

    /**
     * Binds to the service and blocks the caller up to 10 s for the connection. Both the class
     * monitor and appCtrlLock are held, and wait releases only appCtrlLock, which lets the
     * connection callback take it and notify.
     */
    private static synchronized void bindAppCtrlService() {
        synchronized (appCtrlLock) {
            Log.v(LOG_TAG, "Start bindAppCtrlService");
            // Binds only when there is no connection object and nothing is connected; otherwise
            // the existing binding is reused and no wait happens.
            if (serviceConnection == null && !isServiceConnected) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d(LOG_TAG, String.format("Service %s is connected", name.getShortClassName()));
                        // installAppByService reads this static field once the bind wait has
                        // returned.
                        appCtrlAidl = IAppCtrlAidl.Stub.asInterface(service);
                        isServiceConnected = true;
                        synchronized (appCtrlLock) {
                            Log.v(LOG_TAG, "appCtrlLock notify at connected");
                            appCtrlLock.notify();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d(LOG_TAG, String.format("Service %s is disconnected", name.getShortClassName()));
                        // Clearing all three fields lets the next bindAppCtrlService build a fresh
                        // connection.
                        isServiceConnected = false;
                        appCtrlAidl = null;
                        serviceConnection = null;
                        synchronized (appCtrlLock) {
                            Log.v(LOG_TAG, "appCtrlLock notify at disconnected");
                            appCtrlLock.notify();
                        }
                    }
                };

                if (appCtrlAidl == null) {
                    // Setting the package keeps the action intent from binding to a service in any
                    // other package.
                    Intent intent = new Intent(ACTION_BIND_SERVICE);
                    intent.setPackage(PKG_API_SERVICE);
                    Log.d(LOG_TAG, "Binding appctrl service");
                    // BIND_AUTO_CREATE starts the service if it is not already running.
                    mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                try {
                    Log.v(LOG_TAG, "appCtrlLock wait");
                    // Returns on the connect notify or after 10 s; on timeout appCtrlAidl stays
                    // null and the remote task in installAppByService reports failure.
                    appCtrlLock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.v(LOG_TAG, String.format("Not bind, serviceConn=%b, isSrvConned=%b", serviceConnection == null, isServiceConnected));
            }
            Log.v(LOG_TAG, "Completed bindAppCtrlService");
        }
    }

    /**
     * Defers the unbind to the executor so the caller does not block. The task sleeps in 100 ms
     * steps until installTaskList is empty, so a binding that another install still needs is not
     * dropped.
     */
    private void unbindAppCtrlService() {
        synchronized (AppCtrl.class) {
            if (unbindRunnable == null) {
                unbindRunnable = new Runnable() {
                    @Override
                    public void run() {
                        while (installTaskList.size() > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (serviceConnection != null) {
                            // Holding the connection object makes the unbind and the clearing of
                            // the shared fields one step.
                            synchronized (serviceConnection) {
                                if (mContext != null) {
                                    Log.d(LOG_TAG, "Start unbindService");
                                    mContext.unbindService(serviceConnection);
                                    isServiceConnected = false;
                                    appCtrlAidl = null;
                                    serviceConnection = null;
                                }
                            }
                        } else {
                            Log.d(LOG_TAG, "Service has disconnected");
                        }
                        // Cleared at the end so a later install can queue a new unbind.
                        unbindRunnable = null;
                    }
                };
                executor.execute(unbindRunnable);
            }
        }
    }

    /**Uninstall APK.
     *
     * @param pkgName   Uninstall APK package name.
     * @return <br><b>0</b>                 Uninstall APK sucess.
     *         <br><b>1</b>                 Uninstall APK failed. (EX: The APK doesn't Install or an error occur while running)
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public int RemoveApp(String pkgName) {
        // Starts as failure.
        int result = 1;
        Log.d(LOG_TAG, "RemoveApp(), pkgName=" + pkgName);
        // An empty name fails at once without touching the system.
        if (pkgName.equals("")) {
            return result;
        }
        // A matching model takes the reflective deletePackage route on any release.
        if (Build.MODEL.contains(MODEL_HT510A)) {
            Log.d(LOG_TAG, "MODEL=HT510, use UninstallApp2");
            result = UninstallApp2(pkgName);
            return result;
        } else if ( Float.parseFloat(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) {
            String cmd = "/system/bin/pm uninstall " + shellQuote(pkgName);
            String feedback = runSysCmd(cmd);
            if (feedback != null && feedback.toLowerCase().contains("success")) {   // null: the shell failed or timed out
                result = 0;
            }
            return result;
        } else {
            // From Lollipop up to before Oreo, PackageInstaller.uninstall reports to an empty
            // activity PendingIntent, so the outcome is learned by polling instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                PendingIntent sender = PendingIntent.getActivity(mContext, 0, intent, 0);
                PackageInstaller mPackageInstaller = mContext.getPackageManager().getPackageInstaller();
                mPackageInstaller.uninstall(pkgName, sender.getIntentSender());
                try {
                    // Gives the uninstall a 2 s head start, then polls once a second up to 10
                    // times, about 12 s in all.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < 10; i++) {
                    Log.d(LOG_TAG, "Remove check!!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 1 means the package is no longer among user-installed apps, which counts as
                    // removed; if it is still listed after the tenth poll, result stays 1.
                    if (checkPkgNameInstallOrNot(pkgName)==1)
                        return 0;
                }
            } else {
                // Oreo and later also use the reflective route.
                result = UninstallApp2(pkgName);
            }
        }
        return result;
    }

    /**
     * Calls PackageManager.deletePackage by reflection with flags 0, then waits up to 10 s on the
     * lock given to PackageDeleteObserver. It maps the observer's return code: DELETE_SUCCEEDED
     * gives 0, and any other code gives 1.
     */
    private int UninstallApp2(String pkgName) {
        int result = 1;
        Object lockObj = new Object();
        PackageDeleteObserver observerdelete = new PackageDeleteObserver(lockObj);
        PackageManager pm = mContext.getPackageManager();

        Method uninstallmethod = null;
        Class<?>[] uninstalltypes = new Class[] { String.class,
                IPackageDeleteObserver.class, int.class };
        try {
            // Looked up on the runtime class of the PackageManager; if the lookup fails, no call
            // is made and the observer's current code alone decides.
            uninstallmethod = pm.getClass().getMethod("deletePackage",
                    uninstalltypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (uninstallmethod != null) {
            try {
                uninstallmethod.invoke(pm, pkgName, observerdelete, 0x0);

                synchronized (lockObj) {
                    // The wait must hold lockObj's monitor; it returns on a notify of lockObj or
                    // after 10 s, whichever comes first.
                    lockObj.wait(10000);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        switch (observerdelete.getReturnCode()) {
            case PackageManager.DELETE_SUCCEEDED:
                result = 0;
                break;
            default:
                break;
        }
        return result;
    }

    /**Start APK.
     *
     * @param pkgName   Start APK package name.
     * @return<br><b>0</b>                 Start APK sucess.
     *         <br><b>1</b>                 Start APK failed. (EX: The APK doesn't Install or an error occur while running)
     */
    public int ActivateApp(String pkgName) {
        int result = 1;
        // Resolved before the empty check; for an empty name it is "" as well.
        String className = getClassNameFormPkgName(pkgName);

        Log.d(LOG_TAG, "ActivateApp(),  pkgName : " + pkgName);
        Log.d(LOG_TAG, "ActivateApp(),  className : " + className);

        if (pkgName.equals("")) {
            return result;
        }

        // Quoted as one word so "package/class" reaches am start intact.
        String cmd = "am start -n " + shellQuote(pkgName + "/" + className);
        String feedback = runSysCmd(cmd);
        // Success needs "starting" and no "error" anywhere in the lowercased output; e.g. output
        // holding "Starting: Intent" and then "Error: Activity not started" gives 1.
        if (feedback != null && feedback.toLowerCase().contains("starting")) {   // null: the shell failed or timed out
            if (feedback.toLowerCase().contains("error")) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /** Kill APK.
     *
     * @param pkgName Kill APK package name.
     * @return
     * <br><b>0</b>                 Kill APK sucess.
     * <br><b>1</b>                 Kill APK failed. (EX: The package name are not running or an error occurred while running or the Permission check is incomplete or don't have the root permission.)
     */
    public int DeactivateApp(String pkgName) {
        int result = 1;

        Log.d(LOG_TAG, "DeactivateApp(),  pkgName : " + pkgName);

        // A snapshot copy of the running processes taken before any stop.
        List<ActivityManager.RunningAppProcessInfo> recentProcesses = getRunningProcessList();
        for (int i = 0; i < recentProcesses.size(); i++) {
            // Only exact process-name matches are stopped, and force-stop is sent once per
            // matching entry.
            if (pkgName.equals(recentProcesses.get(i).processName)) {
                Log.d(LOG_TAG, "DeactivateApp(), Apps pkgName: " + recentProcesses.get(i).processName);
                runSysCmd("/system/bin/am force-stop " + shellQuote(pkgName));
            }
        }

        // Polls once a second up to 10 times, and succeeds as soon as the package no longer
        // appears among the running processes.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isActionAchieved("Deactive", pkgName)) {
                result = 0;
                Log.d(LOG_TAG, "Deactive check!!");
                break;
            }
        }
        if (result != 0) {
            Log.d(LOG_TAG, String.format("Deactivate %s failed", pkgName));
        }
        return result;
    }

    /** Enable APK.
     *
     * @param pkgName Enable APK package name.
     * @return
     * <br><b>0</b>                 Enable APK sucess.
     * <br><b>1</b>                 Enable APK failed. (EX: The package name are not right or an error occurred while running or the Permission check is incomplete or don't have the root permission.)
     */
    public int EnableApp(String pkgName) {
        int result = 1;

        try {
            // A null feedback from a failed or timed-out shell makes contains throw, which the
            // catch turns into 1.
            String val = runSysCmd(String.format("pm enable %s", shellQuote(pkgName)));
            // The expected line embeds the unquoted name, e.g. "Package com.x new state: enabled"
            // for com.x.
            if (val.contains(String.format("Package %s new state: enabled", pkgName)))
                result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Disable APK.
     *
     * @param pkgName Disable APK package name.
     * @return
     * <br><b>0</b>                 Disable APK sucess.
     * <br><b>1</b>                 Disable APK failed. (EX: The package name are not right or an error occurred while running or the Permission check is incomplete or don't have the root permission.)
     */
    public int DisableApp(String pkgName) {
        int result = 1;

        try {
            // Same handling as EnableApp: a null feedback ends in the catch with 1.
            String val = runSysCmd(String.format("pm disable %s", shellQuote(pkgName)));
            // The expected line embeds the unquoted name, e.g. "Package com.x new state:
            // disabled".
            if (val.contains(String.format("Package %s new state: disabled", pkgName)))
                result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Clear application user data.
     *
     * @param pkgName Package name of the app whose data is cleared.
     * @return
     * <br><b>0</b>                 Clear data sucess.
     * <br><b>1</b>                 Clear data failed. (EX: The package name are not right or an error occurred while running or the Permission check is incomplete or don't have the root permission.)
     */
    public int ClearAppData(String pkgName) {
        int result = 1;

        try {
            // A null feedback from the shell ends in the catch with 1.
            String val = runSysCmd(String.format("pm clear %s", shellQuote(pkgName)));
            // Matched case-sensitively, so only "Success" with a capital S counts.
            if (val.contains("Success"))
                result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Tests the running process list against an action word: "Active" is true when the package is
     * running, and "Deactive" is true when it is not. Any other word gives false.
     */
    private boolean isActionAchieved(String action, String pkgName) {
        boolean result = false;
        List<String> runningAppList = GetRunningPkgNameList();
        if (action.equals("Active")) {
            if (!runningAppList.isEmpty()) {
                for (String s : runningAppList) {
                    if (s.equals(pkgName))
                        return true;
                }
            }

            return false;
        } else if (action.equals("Deactive")) {
            if (!runningAppList.isEmpty()) {
                for (String s : runningAppList) {
                    if (s.equals(pkgName))
                        return false;
                }
            } else {
                // For "Deactive", an empty running list counts as achieved, since nothing of the
                // package can be seen running.
                Log.e(LOG_TAG, "Cannot get running app list");
                return true;
            }



            return true;
        }

        return result;
    }

    /**get current running programs by app label name.
     *
     * @return
     * ArrayList&lt;String&gt;      return current running programs app label name.
     */
    public List<String> GetRunningAppNameList() {
        List<String> runningAppList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        // Labels come only from user-installed apps, so processes of built-in system apps, or
        // whose names match no package there, map to "" and are dropped.
        List<ActivityManager.RunningAppProcessInfo> recentProcesses = getRunningProcessList();
        List<ApplicationInfo> appInfoList = getUserInstallApps(mContext);
        for (int i = 0; i < recentProcesses.size(); i++) {
            String RunningPackageName = recentProcesses.get(i).processName;

            String RunningAppName = getAppNameFormPackageName(RunningPackageName, pManager, appInfoList);
            if (!RunningAppName.equals("")) {
                runningAppList.add(RunningAppName);
            }
        }

        return runningAppList;
    }

    /**get current running programs by package name.
     *
     * @return
     * ArrayList&lt;String&gt;      return current running programs package name.
     */
    public List<String> GetRunningPkgNameList() {
        List<String> runningAppList = new ArrayList<String>();
        List<ActivityManager.RunningAppProcessInfo> recentProcesses = getRunningProcessList();
        // Process names are returned unfiltered, so this list is not limited to user-installed
        // apps.
        for (int i = 0; i < recentProcesses.size(); i++) {
            String RunningPackageName = recentProcesses.get(i).processName;
            runningAppList.add(RunningPackageName);
        }

        return runningAppList;
    }

    /**get current InstallAppName programs by label name.
     *
     * @return
     * ArrayList&lt;String&gt;      return current install programs app label name.
     */
    public List<String> GetInstallAppNameList() {
        List<String> installedAppList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = getUserInstallApps(mContext);
        // Entries come from getUserInstallApps, which includes updated system apps; empty labels
        // are dropped, and a NullPointerException on one entry only skips that entry.
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                String labelName = pManager.getApplicationLabel(appInfo).toString();
                if (!labelName.equals("")) {
                    Log.d(LOG_TAG, "GetInstallAppNameList(), Add labelname: " + labelName);
                    installedAppList.add(labelName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }

    /**get current	 programs by package name.
     *
     * @return
     * ArrayList&lt;String&gt;      return current install programs package name.
     */
    public List<String> GetInstallPkgNameList() {
        List<String> installedAppList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = getUserInstallApps(mContext);
        // Same source as GetInstallAppNameList, but package names are returned and only empty
        // names are skipped.
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                if (appInfo.packageName.equals("")) {
                    continue;
                }
                Log.d(LOG_TAG, "GetInstallPkgNameList(), Add pkgName: " + appInfo.packageName);
                installedAppList.add(appInfo.packageName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }

    /**get current InstallAppName programs by label name. (Include Built-in system apps)
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs app label name.
     */
    public List<String> GetBuiltinSystemAppNameList() {
        List<String> installedAppList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        // Entries come from getBuiltinSystemApps, which keeps only non-updated apps running as the
        // system uid.
        List<ApplicationInfo> appInfoList = getBuiltinSystemApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                String labelName = pManager.getApplicationLabel(appInfo).toString();
                if (!labelName.equals("")) {
                    Log.d(LOG_TAG, "GetBuiltinSystemAppNameList(), Add labelname: " + labelName);
                    installedAppList.add(labelName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return installedAppList;
    }

    /**get current InstallAppPackage programs by Package name.(Include Built-in system apps)
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs package package name.
     */
    public List<String> GetBuiltinSystemPkgNameList() {
        List<String> installedAppList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        // Same source as GetBuiltinSystemAppNameList, returning package names instead of labels.
        List<ApplicationInfo> appInfoList = getBuiltinSystemApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                if (appInfo.packageName.equals("")) {
                    continue;
                }
                Log.d(LOG_TAG, "GetBuiltinSystemPkgNameList(), Add pkgName: " + appInfo.packageName);
                installedAppList.add(appInfo.packageName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }

    /**get current DisabledAppName programs by label name.
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs app label name.
     */
    public List<String> GetDisabledAppNameList() {
        List<String> appList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = getAllInstallApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                // Skips enabled apps, so only apps whose ApplicationInfo.enabled is false remain.
                if (appInfo.packageName.equals("") || appInfo.enabled) {
                    continue;
                }
                String labelName = pManager.getApplicationLabel(appInfo).toString();
                if (!labelName.equals("")) {
                    Log.d(LOG_TAG, "GetDisabledAppNameList(), Add labelname: " + labelName);
                    appList.add(labelName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return appList;
    }

    /**get current DisabledAppPackage programs by Package name.
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs package name.
     */
    public List<String> GetDisabledPkgNameList() {
        List<String> appList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = getAllInstallApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                if (appInfo.packageName.equals("") || appInfo.enabled) {
                    continue;
                }
                Log.d(LOG_TAG, "GetDisabledPkgNameList(), Add pkgName: " + appInfo.packageName);
                appList.add(appInfo.packageName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return appList;
    }

    /**get current AllAppName programs by label name.(Include Built-in system apps,User install apps,Disabled apps)
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs app label name.
     */
    public List<String> GetAllAppNameList() {
        List<String> appList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        // getAllInstallApps returns every installed app, so this covers system, updated and user
        // apps alike.
        List<ApplicationInfo> appInfoList = getAllInstallApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                if (appInfo.packageName.equals("")) {
                    continue;
                }
                String labelName = pManager.getApplicationLabel(appInfo).toString();
                if (!labelName.equals("")) {
                    Log.d(LOG_TAG, "GetAllAppNameList(), Add labelname: " + labelName);
                    appList.add(labelName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return appList;
    }

    /**get current AllAppPackage programs by Package name.(Include Built-in system apps,User install apps,Disabled apps)
     *
     * @return  ArrayList&lt;String&gt;      Return current install programs package name.
     */
    public List<String> GetAllPkgNameList() {
        List<String> appList = new ArrayList<String>();
        PackageManager pManager = mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = getAllInstallApps(mContext);
        for (ApplicationInfo appInfo : appInfoList) {
            try {
                if (appInfo.packageName.equals("")) {
                    continue;
                }
                // Unlike the other list methods, this one logs nothing per entry.
                appList.add(appInfo.packageName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return appList;
    }

    /**
     * Launches an updater activity that receives the zip path; the updater package and class are
     * picked by substring tests on Build.MODEL, with a default for any other model.
     */
    public void OSUpdate(String updateZipPath) {
        String packagename = "com.drametix.genericupdate";
        String classname = "com.drametix.genericupdate.UpdateActivity";
        Log.d(LOG_TAG, "OSUpdate(), MODEL:" + Build.MODEL);
        // The first matching test wins, so a model string that contains two listed names takes the
        // earlier branch.
        if (Build.MODEL.contains("HG700")) {
            packagename = "com.drametix.mobolink.ficosupdate";
            classname = "com.drametix.mobolink.ficosupdate.UpdateActivity";
        } else if (Build.MODEL.contains("PA700") ||
                Build.MODEL.contains("TB120") ||
                Build.MODEL.contains("PA720") ||
                Build.MODEL.contains("PA692") ||
                Build.MODEL.contains("TB128") ||
                Build.MODEL.contains("HT1")) {
            packagename = "com.innocomm.genericupdate";
            classname = "com.innocomm.genericupdate.UpdateActivity";
        }

        Intent internetIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows the start from a non-activity context such as a Service.
        internetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        internetIntent.setClassName(packagename, classname);

        // Extras read by the updater: auto set to true and specificPath holding the zip path.
        internetIntent.putExtra("auto", true);
        internetIntent.putExtra("specificPath", updateZipPath);
        // If the chosen updater is not installed, startActivity throws ActivityNotFoundException,
        // which is not caught here.
        mContext.startActivity(internetIntent);
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so sh sees one literal word; e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs one command line in a fresh sh and returns its combined stdout and stderr. It returns
     * null when the shell cannot start, the call is interrupted, or the shell has not exited
     * within 120 s.
     */
    public String runSysCmd(String command) {
        String feedback = null;
        Process process = null;
        CommandMonitor monitor = null;
        Log.d(LOG_TAG, "command = " + command);
        ProcessBuilder pb = new ProcessBuilder("sh").redirectErrorStream(true);   // read together, so neither pipe fills
        try {

            process = pb.start();
            // The monitor thread writes the command and drains the output, so this thread can
            // bound the whole run with a timed join.
            monitor = new CommandMonitor(process, command);
            monitor.start();
            Log.d(LOG_TAG, "monitor start!!");
            // After the timed join, a null exit value means waitFor never returned in time.
            monitor.join(120000);
            if (monitor.getExitValue() != null) {
                feedback = monitor.getFeedBack();
                Log.d(LOG_TAG, "ExitValue = " + monitor.getExitValue());
            } else {
                Log.d(LOG_TAG, "ExitValue = null");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Passes the interrupt on so the monitor thread can stop waiting.
            monitor.interrupt();
            e.printStackTrace();
        } finally {
            // A shell without an exit value is destroyed so it does not outlive the call; after a
            // failed start, process is null and nothing is touched.
            if (process != null && monitor.getExitValue() == null) {
                process.destroy();
            }
        }
        Log.d(LOG_TAG, "fd = " + feedback);
        return feedback;
    }

    /**
     * Thread that drives one shell: it sends the command line and exit, reads the output until the
     * shell closes it, and then records the exit code.
     */
    private class CommandMonitor extends Thread {
        private Process process;
        private String command = null;
        private String feedback = null;
        /**
         * Boxed so null can stand for "not exited yet"; runSysCmd reads it after join.
         */
        private Integer exitValue = null;
        OutputStream out = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        BufferedReader errorReader;

        public CommandMonitor(Process process, String command) {
            this.process = process;
            this.command = command;
            // The trailing newline makes sh run the line as soon as it is read.
            this.command += "\n";
        }

        public Integer getExitValue() {
            return exitValue;
        }

        public String getFeedBack() {
            return feedback;
        }

        /**
         * Closes the readers and the stdin stream; an error on one close skips the closes after
         * it.
         */
        private void closeStream() {
            try {
                if (reader != null)
                    reader.close();
                if (errorReader != null)
                    errorReader.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void shellExecute() {
            Log.d(LOG_TAG, "shell execute");
            String tmp;
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                out = process.getOutputStream();
                if (!command.isEmpty()) {
                    // Written as the platform's default-charset bytes.
                    out.write(command.getBytes());
                    out.flush();
                    Log.d(LOG_TAG, "Send Command");
                }
                // Without exit the shell would keep reading stdin, and readLine below would never
                // see end of stream.
                out.write("exit\n".getBytes());
                out.flush();
                Log.d(LOG_TAG, "after exit");

                // Reads until end of stream, which comes when the shell exits; error output
                // arrives here as well because the streams were merged.
                while ((tmp = reader.readLine()) != null) {
                    sb.append(tmp).append("\n");
                }
                Log.d(LOG_TAG, "feedback of reader = " + sb.toString());


                while ((tmp = errorReader.readLine()) != null) {
                    sb.append(tmp).append("\n");
                }
                Log.d(LOG_TAG, "feedback of errorReader = " + sb.toString());
                // The output is fully drained before waitFor, so the shell cannot stall on a full
                // output pipe.
                exitValue = process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                closeStream();
            }
            // Set even after an exception and holds whatever was read; runSysCmd uses it only when
            // an exit value exists.
            feedback = sb.toString();
        }

        @Override
        public void run() {
            shellExecute();
        }
    }

    /**
     * Fetches the ActivityManager once under amLock and returns a new list holding the current
     * running processes, so callers never hold on to the platform's list.
     */
    private List<ActivityManager.RunningAppProcessInfo> getRunningProcessList() {
        synchronized (amLock) {
            if (activityManager == null)
                activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
            for (ActivityManager.RunningAppProcessInfo p : activityManager.getRunningAppProcesses()) {
                list.add(p);
            }
            return list;
        }
    }

    /**
     * Keeps updated system apps and apps without FLAG_SYSTEM; factory system apps are skipped and
     * only logged.
     */
    private List<ApplicationInfo> getUserInstallApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        List<ApplicationInfo> installedApps = new ArrayList<>();

        for (ApplicationInfo app : apps) {
            //Check if the package is an updated system app
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                installedApps.add(app);
                continue;
            }

            //Check if the package is built-in system app
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                //this is a pre-installed app
                Log.d(LOG_TAG, "getUserInstallApps(), System APP : " + pm.getApplicationLabel(app).toString());
                continue;
            }

            installedApps.add(app);
        }
        return installedApps;
    }

    /**
     * Every branch adds the app, so the result holds all installed applications in the platform's
     * order; the flag tests change nothing.
     */
    private List<ApplicationInfo> getAllInstallApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        List<ApplicationInfo> installedApps = new ArrayList<>();

        for (ApplicationInfo app : apps) {
            //Check if the package is an updated system app
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                installedApps.add(app);
                continue;
            }

            //Check if the package is built-in system app
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                installedApps.add(app);
                continue;
            }

            installedApps.add(app);
        }
        return installedApps;
    }

    /**
     * Keeps apps that run as SYSTEM_UID and have not been updated; apps with FLAG_SYSTEM but
     * another uid are left out.
     */
    private List<ApplicationInfo> getBuiltinSystemApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        List<ApplicationInfo> installedApps = new ArrayList<>();

        for (ApplicationInfo app : apps) {
            //Skip updated system apps
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                continue;

            //Check if the package runs as the system uid
            if (app.uid == android.os.Process.SYSTEM_UID)
                installedApps.add(app);
        }
        return installedApps;
    }

    /**
     * Returns 0 when the name is among the getUserInstallApps entries and 1 otherwise; installs
     * expect 0 and uninstall polling expects 1.
     */
    private int checkPkgNameInstallOrNot(String pkgName) {
        int result = 1;
        List<ApplicationInfo> installAppList = getUserInstallApps(mContext);
        for (ApplicationInfo appInfo : installAppList) {
            try {
                if (pkgName.equals(appInfo.packageName)) {
                    Log.d(LOG_TAG, "checkAppInstallOrNot(),  Installed pkg name: " + pkgName);
                    result = 0;
                    break;
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Class of the package's launch activity from getLaunchIntentForPackage, or "" when the name
     * is empty or the package has no launch intent.
     */
    public String getClassNameFormPkgName(String pkgName) {
        String className = "";
        PackageManager pManager = mContext.getPackageManager();
        if (!pkgName.equals("")) {
            Intent launchIntent = pManager.getLaunchIntentForPackage(pkgName);
            if (launchIntent != null) {
                className = launchIntent.getComponent().getClassName();
                Log.d(LOG_TAG, "getClassNameFormPkgName(),  className:" + className);
            }
        }

        return className;
    }

    /**
     * Linear search of the supplied list; "" when the package is not there or has no label.
     */
    private String getAppNameFormPackageName(String packageName,
                                             PackageManager pManager, List<ApplicationInfo> appInfoList) {
        for (ApplicationInfo appInfo : appInfoList) {
            if (packageName.equals(appInfo.packageName)) {

                return (pManager.getApplicationLabel(appInfo) != null) ? (pManager.getApplicationLabel(appInfo)
                        .toString()) : ("");
            }
        }

        return "";
    }

    /**
     * Compares the versionName read from the APK file with that of the installed package; 0 only
     * on exact string equality. appName is used as a package name here.
     */
    private int checkAppVerNameInstallOrNot(String apkFilePath, String appName) {
        int result = 1;
        String inApkAppVerName = getAppDataFromApk("VersionName", apkFilePath);
        String installAppVerName = getAppDataFromInstalledApp("VersionName", appName);


        Log.d(LOG_TAG, "checkAppVerNameInstallOrNot(), inApkAppVerName:" + inApkAppVerName + ", installAppVerName:" + installAppVerName);

        if (inApkAppVerName.equals(installAppVerName)) {
            result = 0;
        }

        return result;
    }

    /**
     * Reads one field from an APK archive without installing it: "AppName", "PackageName",
     * "VersionCode" or "VersionName". It returns "NULL" when the archive cannot be parsed or the
     * field is null, and "" for any other operation word.
     */
    private String getAppDataFromApk(String operation, String apkFilePath) {
        String result = "";

        Log.d(LOG_TAG, "getAppDataFromApk(), operation = " + operation);
        Log.d(LOG_TAG, "getAppDataFromApk(), ApkFilePath = " + apkFilePath);

        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);

        if (pi != null) {


            // Both paths point at the archive so that loadLabel can load the label resource from
            // the APK file.
            pi.applicationInfo.sourceDir = apkFilePath;
            pi.applicationInfo.publicSourceDir = apkFilePath;
            if (operation.equals("AppName")) {
                result = (String) pi.applicationInfo.loadLabel(pm);
            }

            if (operation.equals("PackageName")) {
                result = pi.packageName;
            }

            if (operation.equals("VersionCode")) {
                result = Integer.toString(pi.versionCode);
            }

            if (operation.equals("VersionName")) {
                result = pi.versionName;
            }
            // null is mapped to the text "NULL" so callers can always call equals on the result.
            if (result == null) {
                Log.d(LOG_TAG, "getAppDataFromApk(), result is null.");
                result = "NULL";
            } else {
                Log.d(LOG_TAG, "getAppDataFromApk(), result is " + result);
            }


        } else {
            Log.d(LOG_TAG, "getAppDataFromApk(), Use ApkFilePath to get PackageInfo, PackageInfo is null.");
            result = "NULL";
        }
        return result;
    }

    /**
     * Installed-package counterpart that supports only "VersionCode" and "VersionName"; it returns
     * "NULL" for an empty or unknown package name and "" for any other operation word.
     */
    private String getAppDataFromInstalledApp(String operation, String pkgName) {

        String result = "";

        PackageManager pManager = mContext.getPackageManager();
        PackageInfo pi = null;

        Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + pkgName);

        if (pkgName.equals("")) {
            Log.d(LOG_TAG, "getAppDataFromInstalledApp(), pkgName=" + pkgName
                    + ", PackageName Not Fuond.");
            result = "NULL";
            return result;
        }

        try {
            pi = pManager.getPackageInfo(pkgName, 0);

            if (pi != null) {
                if (operation.equals("VersionCode")) {
                    result = Integer.toString(pi.versionCode);

                    Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + pkgName
                            + ", versionCode=" + result);

                }

                if (operation.equals("VersionName")) {
                    // Unlike the APK reader, a null versionName is returned as null here, not as
                    // "NULL".
                    result = pi.versionName;

                    Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + pkgName
                            + ", versionName=" + result);

                }
            } else {
                Log.d(LOG_TAG, "getAppDataFromInstalledApp(), Use PackageName to get PackageInfo, PackageInfo is null.");
                result = "NULL";
                return result;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "NULL";
            return result;
        }

        return result;
    }

    /**
     * Starts an InstallerMonitor thread and blocks up to 120 s until that monitor leaves
     * installTaskList, then returns its result; false for a missing file, a timeout or an
     * interrupt.
     */
    private boolean installByPackageInstaller(Context context, String strPath, String pkgName) {
        boolean installed = false;
        File apk = new File(strPath);
        if (apk.exists()) {
            InstallerMonitor im = new InstallerMonitor(context, strPath, pkgName);
            im.start();
            Log.d(LOG_TAG, String.format("install '%s' By PackageInstaller, wait 2 min", strPath));

            try {
                synchronized (im) {
                    // the monitor thread's end notifies too: wait until the session has its result
                    long deadline = System.currentTimeMillis() + 120000;
                    // The loop re-waits while the monitor is still listed, because the session
                    // route's result arrives later through callbacks; the remaining time is
                    // recomputed each turn, e.g. after 90 s the next wait is at most 30 s.
                    while (installTaskList.contains(im) && System.currentTimeMillis() < deadline)
                        im.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return installed;
            }
            // When installs went through the service, the binding is released once all pending
            // installs have finished.
            if (mServiceChecked == 1)
                unbindAppCtrlService();

            // false when no result arrived before the deadline.
            installed = im.getResult();
        }
        return installed;
    }

    /**
     * Same wait as the overload above, but the monitor carries the caller's PendingIntent for the
     * session commit.
     */
    private boolean installByPackageInstaller(Context context, String strPath, String pkgName,
                                              PendingIntent resultIntent) {
        boolean installed = false;
        File apk = new File(strPath);
        if (apk.exists()) {
            InstallerMonitor im = new InstallerMonitor(context, strPath, pkgName);
            im.setResultIntent(resultIntent);
            im.start();
            Log.d(LOG_TAG, String.format("install '%s' By PackageInstaller, wait 2 min", strPath));

            try {
                synchronized (im) {
                    // the monitor thread's end notifies too: wait until the session has its result
                    long deadline = System.currentTimeMillis() + 120000;
                    while (installTaskList.contains(im) && System.currentTimeMillis() < deadline)
                        im.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return installed;
            }
            if (mServiceChecked == 1)
                unbindAppCtrlService();

            installed = im.getResult();
        }
        return installed;
    }

    /**
     * One install attempt on its own thread; constructing it registers it as pending, and
     * setResult both stores the outcome and unregisters it.
     */
    @SuppressLint("NewApi")
    class InstallerMonitor extends Thread {
        private String strPath;
        private Context context;
        private PackageInstaller packageInstaller;
        private AppInstallerSessionCallback sessionCallback;
        private boolean result;
        /**
         * 0 means no session was created; finishSession then skips unregistering the callback.
         */
        private int sessionId = 0;
        private String pkgName;
        private PendingIntent resultIntent;

        InstallerMonitor(Context context, String strPath, String pkgName) {
            this.context = context;
            this.strPath = strPath;
            this.pkgName = pkgName;
            result = false;
            installTaskList.add(this);
        }

        public void setResultIntent(PendingIntent pendingIntent) {
            this.resultIntent = pendingIntent;
        }

        @SuppressLint("NewApi")

        void execute() {
            // Installing PKG_API_SERVICE from outside that package takes the update route, which
            // checks the package's update time; otherwise the service route is used when the
            // service exists, and a session is used when it does not.
            if (AppCtrl.PKG_API_SERVICE.equals(pkgName) &&
                    mServiceChecked != 2) {
                updateAppCtrlService();
            } else if (mServiceChecked == 1) {
                installAppByService(strPath, pkgName);
            } else {
                installAppByPackageInstaller();
            }
        }

        boolean getResult() {
            return result;
        }

        /**
         * Stores the outcome and calls finishSession, which removes this monitor from
         * installTaskList so the waiting loop in installByPackageInstaller can end.
         */
        void setResult(boolean result) {
            this.result = result;
            finishSession();
        }

        public int getSessionId() {
            return sessionId;
        }

        /**
         * Builds the internal commit target: a broadcast PendingIntent carrying the session id.
         */
        private IntentSender createIntentSender(Context context, int sessionId) {
            final Intent intent = new Intent(AppCtrl.ACTION_INSTALL_COMPLETE);
            intent.setComponent(new ComponentName(mContext, AppCtrl.class));
            intent.putExtra(EXTRA_IM_SESSION_ID, sessionId);
            // sessionId doubles as the request code so concurrent sessions get separate
            // PendingIntents, since PendingIntent matching ignores extras.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
            return pendingIntent.getIntentSender();
        }

        @Override
        public void run() {
            execute();
        }

        /**
         * Unregisters the session callback only when both it and a session exist, then drops this
         * monitor from the pending list.
         */
        private void finishSession() {
            if (sessionCallback != null && sessionId != 0) {
                Log.d(LOG_TAG, String.format("Unregister session callback %d ", sessionId));
                packageInstaller.unregisterSessionCallback(sessionCallback);
            }
            installTaskList.remove(this);
        }

        /**
         * Session route: copies the APK into a new full-install session in 64 KiB chunks, fsyncs
         * and commits it; the result comes later through the registered session callback and the
         * commit target.
         */
        private void installAppByPackageInstaller() {
            packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionCallback = new AppInstallerSessionCallback(this);
            // Registered before createSession so events for the new session are not missed; they
            // are delivered on the main looper.
            packageInstaller.registerSessionCallback(sessionCallback, mainHandler);
            PackageInstaller.Session session = null;
            FileInputStream in = null;
            OutputStream out = null;

            try {
                File apk = new File(strPath);
                in = new FileInputStream(apk);
                sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                String sessionName = String.format("appctrl%d", sessionId);
                // Opens an entry named appctrl plus the session id, at offset 0 with length -1 for
                // unknown size.
                out = session.openWrite(sessionName, 0, -1);
                int c;
                byte[] buffer = new byte[65536];
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                // fsync makes sure the written bytes are persisted before the stream is closed and
                // the session is committed.
                session.fsync(out);
                in.close();
                out.close();

                // The caller's PendingIntent takes precedence over the internal broadcast.
                if (resultIntent != null)
                    session.commit(resultIntent.getIntentSender());
                else
                    session.commit(createIntentSender(context, sessionId));

            } catch (IOException e) {
                e.printStackTrace();
                setResult(false);   // no session result will come
                try {
                    if (in != null)
                        in.close();   // the read or the write failed before they were closed
                    if (out != null)
                        out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
                if (session != null) {
                    // close releases only this process's handle to the session.
                    session.close();
                }
            }
        }

        /**
         * Service route: binds, blocking up to 10 s, then runs two tasks side by side on the
         * cached pool. One task copies the APK into the write end of a pipe. The other passes the
         * read end to streamApk, hands the returned path to installApp, and maps resultCode 0 to
         * success.
         */
        private void installAppByService(String apkFilePath, String pkgName) {
            bindAppCtrlService();
            if (executor == null)
                executor = Executors.newCachedThreadPool();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(apkFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            ParcelFileDescriptor[] pipe = {};
            try {
                // createPipe returns the read end first and the write end second.
                pipe = ParcelFileDescriptor.createPipe();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final ParcelFileDescriptor readSide = pipe[0];
            final ParcelFileDescriptor writeSide = pipe[1];
            final FileInputStream finalFis = fis;
            // Write the APK into the pipe while the service reads from the other end
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    OutputStream readableFos = null;
                    try {
                        // AutoCloseOutputStream closes the write descriptor along with the stream,
                        // which gives the reading side its end of stream.
                        readableFos = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
                        int c = 0;
                        byte[] buffer = new byte[4096];
                        if (finalFis != null) {
                            while (finalFis.available() > 0) {
                                int len = finalFis.read(buffer);
                                readableFos.write(buffer, 0, len);
                                c += len;
                            }
                        }
                        readableFos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (finalFis != null)
                                finalFis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            readableFos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Runs beside the writer; if the two ran one after the other, the writer could block
            // on a full pipe with nobody reading.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Null when the bind timed out or the service disconnected; throwing sends
                        // the call into the failure path below.
                        if (appCtrlAidl == null)
                            throw new RemoteException("AppCtrl service is not connected");
                        String tmppath = appCtrlAidl.streamApk(readSide, pkgName);
                        Log.v(LOG_TAG, String.format("Streamed apk to %s", tmppath));
                        appCtrlAidl.installApp(tmppath, pkgName, new IAppCtrlAidlCallback.Stub() {
                            @Override
                            public void installAppCallback(String packageName, int resultCode) throws RemoteException {
                                if (resultCode == 0)
                                    InstallerMonitor.this.setResult(true);
                                else
                                    InstallerMonitor.this.setResult(false);
                                // Wakes the wait in installByPackageInstaller after setResult has
                                // removed this monitor from the list.
                                synchronized (InstallerMonitor.this) {
                                    InstallerMonitor.this.notify();
                                }
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        InstallerMonitor.this.setResult(false);   // reported, so the waiting install ends now
                        synchronized (InstallerMonitor.this) {
                            InstallerMonitor.this.notify();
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

        }

        /**
         * Installs the service package itself, then judges success by the package's install time
         * instead of waiting only on the install route's own report.
         */
        private void updateAppCtrlService() {
            long prevUpdateTime = getLastUpdateTime(pkgName);
            // One-element array so the anonymous polling task can update the value.
            final long[] lastUpdateTime = { prevUpdateTime };
            final long finalPrevUpdateTime = prevUpdateTime;

            if (mServiceChecked == 1)
                installAppByService(strPath, pkgName);
            else
                installAppByPackageInstaller();

            if (executor == null)
                executor = Executors.newCachedThreadPool();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Polls every 500 ms until the time changes; the counter breaks after the
                    // eleventh poll, about 5.5 s in all.
                    while(lastUpdateTime[0] == finalPrevUpdateTime) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Math.max keeps the largest time seen, so the value never moves backward.
                        lastUpdateTime[0] = Math.max(lastUpdateTime[0], getLastUpdateTime(pkgName));
                        if(++count > 10)
                            break;
                    }
                    // Example: prior time 1000 and a new read of 5000 give true; prior 0 still at
                    // 0 gives true; any other unchanged nonzero time gives false.
                    if(lastUpdateTime[0] > finalPrevUpdateTime)
                        setResult(true);
                    else if(lastUpdateTime[0] == finalPrevUpdateTime && lastUpdateTime[0] == 0)
                        //appctrlservice was not installed
                        setResult(true);
                    else
                        setResult(false);
                    synchronized (InstallerMonitor.this) {
                        InstallerMonitor.this.notify();
                    }
                }
            });
        }

        /**
         * Larger of the first-install and last-update times in milliseconds; 0 when the package is
         * not installed.
         */
        private long getLastUpdateTime(String pkgName) {
            long time = 0;
            try {
                long firstInstallTime = context.getPackageManager().getPackageInfo(pkgName, 0).firstInstallTime;
                long lastUpdateTime = context.getPackageManager().getPackageInfo(pkgName, 0).lastUpdateTime;
                Log.v(LOG_TAG, String.format("%s firstInstallTime: %d, lastUpdateTime: %d", pkgName, firstInstallTime, lastUpdateTime));
                time = Math.max(lastUpdateTime, firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return time;
        }
    }

    /**
     * Action of the broadcast that the internal commit target fires.
     */
    public final static String ACTION_INSTALL_COMPLETE = "com.drametix.appctrl.INSTALL_COMPLETE";
    /**
     * Extra holding the session id in that broadcast.
     */
    static final String EXTRA_IM_SESSION_ID = "IM_SESSION_ID";



    /**
     * Two keys: AppVersionName, which may be null, and AppVersionCode as decimal text.
     */
    private Map<String, String> packageInfo2AppMapInfo(PackageInfo pInfo) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("AppVersionName", pInfo.versionName);
        info.put("AppVersionCode", String.valueOf(pInfo.versionCode));
        return info;
    }

    /**Query app version name and version code by app label name.
     *
     * @param appName   query app version name and version code by app label name
     * @return Map App version name and version code.<br>
     * <b>AppVersionName</b>    = App version name.<br>
     * <b>AppVersionCode</b>   = App version code.<br>
     */
    public Map<String, String> getAppInfoByAppName(String appName) {
        // Version data of the first installed app whose label equals appName; an empty map when
        // none matches or the package lookup fails.
        Map<String, String> info = new HashMap<String, String>();
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);

        for (ApplicationInfo app : appList) {
            if(pm.getApplicationLabel(app).equals(appName)) {
                try {
                    info = packageInfo2AppMapInfo(pm.getPackageInfo(app.packageName, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        Log.d(LOG_TAG, info.toString());
        return info;
    }

    /**Query app version name and version code by app package name.
     *
     * @param pkgName   query app version name and version code by app package name
     * @return Map App version name and version code.<br>
     * <b>AppVersionName</b>    = App version name.<br>
     * <b>AppVersionCode</b>   = App version code.<br>
     */
    public Map<String, String> getAppInfoByPkgName(String pkgName) {
        // Version data for the installed package with this exact name; an empty map when it is not
        // installed.
        Map<String, String> info = new HashMap<String, String>();
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);

        for (ApplicationInfo app : appList) {
            if(app.packageName.equals(pkgName)) {
                try {
                    info = packageInfo2AppMapInfo(pm.getPackageInfo(app.packageName, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        Log.d(LOG_TAG, info.toString());
        return info;
    }

    /** Get information about an Activity. <br>
     * Notes: The filters is check Activity filter contain all of filters, or it will return failed.<br>
     *
     * @param action    Filter activity action. (ex: Intent.ACTION_VIEW)
     * @param categories    Filter activity categories. ([]{Intent.CATEGORY_DEFAULT})
     * @param packageName   Filter activity package name.
     * @return Map<br>if success : The Map of the information.<br> if failed : null.
     *
     */
    public Map<String, String> resolveActivity(String action, String[] categories, String packageName) {
        // Returns a map with the resolved activity's class name, or null when no activity in
        // packageName handles the action with all the given categories.
        Map<String, String> result = new HashMap<String, String>();

        Intent intentToResolve = new Intent(action);
        for (String cat : categories)
            intentToResolve.addCategory(cat);
        intentToResolve.setPackage(packageName);
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intentToResolve, 0);

        if (info != null) {
            result.put("ResolveInfo_ActivityInfoName", info.activityInfo.name);
        } else {
            result = null;
        }

        return result;
    }

    /** Retrieve all services that can match the given Intent. <br>

     * @param actionName    Filter service action name.
     * @return List&lt;String&gt;<br>if success : The list of matching service names.<br> if failed : null.
     *
     */
    public List<String> queryIntentService(String actionName, String packageName) {
        // Class names of the services matching the action within packageName; a null packageName
        // leaves the intent unrestricted.
        List<String> result = new ArrayList<String>();

        Intent intentToResolve = new Intent(actionName);
        intentToResolve.setPackage(packageName);
        List<ResolveInfo> list = mContext.getPackageManager().queryIntentServices(intentToResolve, 0);

        if (list != null) {
            for (ResolveInfo item : list)
                result.add(item.serviceInfo.name);
        } else {
            result = null;
        }

        return result;
    }

    /**Grant Application permission.
     *
     * @param packageName   package name.
     * @param permissionList    If null, all permissions will be granted.
     * @return <br><b>true</b>              grant permission sucess.
     *         <br><b>false</b>             grant permission failed. (EX: The package name are not right or an error occurred while running.)
     */
    public boolean grantAppPermission(String packageName, String[] permissionList) {
        // With a null list, every permission the package requests is granted, and a package
        // requesting none returns true at once; an unknown package returns false.
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (permissionList == null) {
                if (packageInfo.requestedPermissions == null)
                    return true;
                permissionList = packageInfo.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException nme) {
            nme.printStackTrace();
            return false;
        }
        // Output of pm grant is not checked, so only the lookup and reflection steps can return
        // false.
        for (String item : permissionList) {
            // The overlay permission is set as an app-op through a reflective
            // AppOpsManager.setMode call with the package's uid; other permissions go to pm grant.
            if (item.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                final PackageManager packageManager = mContext.getPackageManager();
                int uid = 0;
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    uid = applicationInfo.uid;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }

                AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
                final int OP_SYSTEM_ALERT_WINDOW = 24;

                try {
                    Class appOpsCls = AppOpsManager.class;
                    Method method = appOpsCls.getDeclaredMethod("setMode", int.class, int.class, String.class, int.class);
                    method.invoke(appOpsManager, OP_SYSTEM_ALERT_WINDOW, uid, packageName, AppOpsManager.MODE_ALLOWED);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns at once, and permissions already granted in earlier turns stay
                    // granted.
                    return false;
                }
            } else
                runSysCmd("/system/bin/pm grant " + shellQuote(packageName) + " " + shellQuote(item));
        }
        return true;
    }

    /**Set Default used by Application.
     *
     * @param action    Filter activity action by Intent
     * @param categories    Filter activity categories by Intent
     * @param packageName   Filter activity package name.
     * @param activityName   Filter activity activity name.
     * @return <br><b>true</b>              set default app sucess.
     *         <br><b>false</b>             set default app failed. (EX: The package name are not right or an error occurred while running or the Permission check is incomplete or don't have the root permission.)
     */
    public boolean setDefaultApp(String action, String[] categories, String packageName, String activityName) {
        // Registers the chosen activity as preferred for the action and categories, offering every
        // activity that now handles them as the set it was chosen from, then checks by resolving
        // the same intent.
        boolean result = false;
        PackageManager pm = mContext.getPackageManager();

        IntentFilter filter = new IntentFilter();

        Intent mainIntent = new Intent(action, null);
        filter.addAction(action);
        for (String cat : categories) {
            filter.addCategory(cat);
            mainIntent.addCategory(cat);
        }

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);

        String tempPackageName, tempActivityName;
        int i = 0;
        // The array holds the choices offered to addPreferredActivity, one for each activity that
        // currently matches.
        ComponentName[] componentNames = new ComponentName[resolveInfoList.size()];
        for (ResolveInfo info : resolveInfoList) {
            tempPackageName = info.activityInfo.applicationInfo.packageName;
            tempActivityName = info.activityInfo.name;
            componentNames[i++] = new ComponentName(tempPackageName, tempActivityName);
        }


        // MATCH_CATEGORY_EMPTY fits a filter that has an action and categories but no data.
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, componentNames, new ComponentName(packageName, activityName));

        // MATCH_DEFAULT_ONLY resolves the intent as a plain start would; true only when it yields
        // exactly packageName and activityName.
        ResolveInfo resolveInfo = pm.resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo.packageName.equals(packageName) && resolveInfo.activityInfo.name.equals(activityName))
            result = true;
        else if (resolveInfo != null)
            Log.w(LOG_TAG, String.format("SetDefaultApp check failed, resultInfo = %s/%s", resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        else
            Log.w(LOG_TAG, String.format("SetDefaultApp check failed, resultInfo = null"));

        return result;
    }

    /**Clean all default app in the package list.
     *
     * @param packageNameList    Cancel default app by package name list.(ex:String[]{"com.example.testapk","com.example.testapk2"})

     * @return always true.
     */
    public boolean clearDefaultApp(String[] packageNameList) {
        // Clears the preferred-activity settings of each listed package; the return value never
        // reports failure.
        PackageManager pm = mContext.getPackageManager();
        for (String p : packageNameList)
            pm.clearPackagePreferredActivities(p);

        return true;
    }

    /**Clean the default app for the filter.
     *
     * @param action    Filter activity action by Intent
     * @param categories    Filter activity categories by Intent

     * @return true if matching activities were found and their defaults cleared, false otherwise.
     */
    public boolean clearDefaultApp(String action, String[] categories) {
        // Clears preferred activities of every package that handles the action and categories, not
        // just of one activity; true when at least one activity matched.
        boolean result = false;
        PackageManager pm = mContext.getPackageManager();

        Intent mainIntent = new Intent(action, null);

        for (String cat : categories) {
            mainIntent.addCategory(cat);
        }

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);

        String tempPackageName, tempActivityName;
        int i = 0;
        ComponentName[] componentNames = new ComponentName[resolveInfoList.size()];
        for (ResolveInfo info : resolveInfoList) {
            tempPackageName = info.activityInfo.applicationInfo.packageName;
            tempActivityName = info.activityInfo.name;
            componentNames[i++] = new ComponentName(tempPackageName, tempActivityName);
        }

        // A package with several matching activities is cleared once for each of them.
        if (componentNames.length > 0) {
            for (ComponentName cn : componentNames)
                pm.clearPackagePreferredActivities(cn.getPackageName());
            result = true;
        }
        return result;
    }

}
