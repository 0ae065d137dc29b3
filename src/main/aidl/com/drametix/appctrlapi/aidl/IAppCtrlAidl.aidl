package com.drametix.appctrlapi.aidl;

import android.os.ParcelFileDescriptor;
import com.drametix.appctrlapi.aidl.IAppCtrlAidlCallback;

interface IAppCtrlAidl {
    String streamApk(in ParcelFileDescriptor pfd, String pkgName);
    void installApp(String apkFilePath, String pkgName, IAppCtrlAidlCallback callback);
    int removeApp(String pkgName);
    int activateApp(String pkgName);
    int deactivateApp(String pkgName);
    int enableApp(String pkgName);
    int disableApp(String pkgName);
    int clearAppData(String pkgName);
    List<String> getRunningAppNameList();
    List<String> getRunningPkgNameList();
    List<String> getInstallAppNameList();
    List<String> getInstallPkgNameList();
    List<String> getBuiltinSystemAppNameList();
    List<String> getBuiltinSystemPkgNameList();
    List<String> getDisabledAppNameList();
    List<String> getDisabledPkgNameList();
    List<String> getAllAppNameList();
    List<String> getAllPkgNameList();
    void osUpdate(String updateZipPath);
    String runSysCmd(String command);
    Map getAppInfoByAppName(String appName);
    Map getAppInfoByPkgName(String pkgName);
    boolean setDefaultApp(String action, in String[] categories, String packageName, String activityName);
    Map resolveActivity(String action, in String[] categories, String packageName);
    List<String> queryIntentService(String action, String packageName);
    boolean clearDefaultAppsByPackages(in String[] packages);
    boolean clearDefaultApps(String action, in String[] categories);
    boolean grantAppPermission(String packageName, in String[] permissions);
}
