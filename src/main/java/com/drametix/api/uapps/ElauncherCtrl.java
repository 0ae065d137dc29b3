/*
 * Manages the launcher package PKG_ELAUNCHER: it makes that package the default home app or
 * removes it, and it writes its settings files in the public Downloads directory. Most setters
 * choose a file name from the installed launcher's versionCode, where codes below
 * ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS use older names. They create the file when it is
 * missing, write through FileCtrl and turn FileCtrl's error code into this class's own Bundle with
 * BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG. setEnabled works through AppManagementCtrl: it first
 * records or restores the system launcher packages in the "system_launcher" preferences, then
 * sends a HOME intent. setMode switches kiosk mode by adding or removing "//" at the start of each
 * line of the settings file, and setWallpaper copies an image and then starts the launcher's
 * reload activity.
 */
package com.drametix.api.uapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ElauncherCtrl class provide management feature for ELauncher.
 */

public class ElauncherCtrl {
    private static final String TAG = "DrametixSDK";
    /**
     * Static, so the most recently constructed instance's application context is the one every
     * instance uses.
     */
    private static Context mContext;
    private AppManagementCtrl mAppManagementCtrl;
    private FileCtrl mFileCtrl;
    private static final String ACTIVITY_ELAUNCHER = "com.ute.eu.ELauncher.Launcher";
    private static final String APP_ACTION = Intent.ACTION_MAIN;
    /**
     * ACTION_MAIN with the HOME and DEFAULT categories matches home-screen activities; setEnabled
     * uses this pair both to clear and to set the default.
     */
    private static final String[] APP_CATEGORY = new String[]{Intent.CATEGORY_HOME,
            Intent.CATEGORY_DEFAULT};
    private static final String PKG_ELAUNCHER = "com.ute.eu.ELauncher";
    /**
     * Launchers with a lower versionCode, for example 10399, read ELauncher.ini and 12Monitor.txt
     * instead of KioskApp.txt and LauncherApp.txt, and setPINCode rejects them.
     */
    private static final int ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS = 10400;

    /**
     * Bundle's key about error code.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    /**
     * Bundle's key about error message of BUNDLE_ERROR_CODE.
     */
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * The value of bundle key 'BUNDLE_ERROR_CODE'. Indicates the operation was
     * successful.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * The value of bundle key 'BUNDLE_ERROR_CODE'. Indicates the operation
     * encountered a problem.
     */
    public static final int RESULT_CODE_ERROR = 1;
    private static final String SDCARD_PATH = "/storage/sdcard1";
    private static final String USB_PATH = "/storage/otgusb";
    private static final String FLASH_STORAGE = "/storage/FlashStorage";

    /**
     * Each instance gets its own AppManagementCtrl, while FileCtrl comes from getInstance.
     */
    public ElauncherCtrl(Context context) {
        mContext = context.getApplicationContext();
        mAppManagementCtrl = new AppManagementCtrl(mContext);
        mFileCtrl = FileCtrl.getInstance(mContext);
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Set ELauncher enabled and default.
     *
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setEnabled(boolean enabled) {
        Bundle bundle;
        Log.i(TAG, "ElauncherCtrl, setEnabled(), enabled: " + enabled);
        // The flag is inverted on purpose: enabling this launcher calls enableResentApps(false),
        // which records the system launchers, and disabling calls enableResentApps(true), which
        // restores them.
        enableResentApps(!enabled);
        if (enabled) {
            // The result of clearing the existing home defaults is discarded; only the bundle from
            // setDefaultApp decides whether enabling succeeded.
            mAppManagementCtrl.clearDefaultApps(APP_ACTION, APP_CATEGORY);
            bundle = mAppManagementCtrl.setDefaultApp(APP_ACTION, APP_CATEGORY,
                    PKG_ELAUNCHER, ACTIVITY_ELAUNCHER);
        } else {
            // Disabling clears only the defaults held by PKG_ELAUNCHER, so the system picks a home
            // activity again.
            bundle = mAppManagementCtrl.clearDefaultApps(new String[]{PKG_ELAUNCHER});
        }

        // Sent whatever the outcome, so the system resolves and shows whichever home activity is
        // now the default.
        startLauncher();

        // Only the code is kept; AppManagementCtrl's message is replaced by a fixed success or
        // failure text.
        int ErrCode = bundle.getInt(BUNDLE_ERROR_CODE);
        if (ErrCode == RESULT_CODE_SUCCESS)
            return setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
        else
            return setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");
    }

    private void startLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is required because mContext is an application context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @SuppressLint("ApplySharedPref")
    void enableResentApps(boolean enable) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("system_launcher", Context.MODE_PRIVATE);

        if (enable) {
            mAppManagementCtrl.deactivateApp(PKG_ELAUNCHER);
            // The stored list is read before the clear below, so the loop further down still sees
            // it; with limit -1 an empty stored value splits into a single empty element.
            String[] launcherArray = sharedPreferences.getString("launcher_list", "").split("\n", -1);

            // The disabled packages come back under the key "PkgNameList"; a null or empty list
            // skips this loop.
            ArrayList<String> list = mAppManagementCtrl.getDisabledPkgNameList().getStringArrayList("PkgNameList");
            if (list != null && list.size() != 0) {
                for (String app : list) {
                    if (app.contains("com.android.launcher")) {
                        mAppManagementCtrl.enableApp(app);
                        mAppManagementCtrl.enableApp(app);
                    }
                }
            }
            // commit writes synchronously, so a later read sees the cleared list; this is why the
            // lint warning is suppressed.
            sharedPreferences.edit().putString("launcher_list", "").commit();

            if (launcherArray.length != 0) {
                for (String launcher : launcherArray) {
                    mAppManagementCtrl.enableApp(launcher);
                }
            }
        } else {
            ArrayList<String> systemLauncher = new ArrayList<>();
            ArrayList<PackageInfo> packageInfoArrayList = getSystemPackageInfos();
            for (PackageInfo packageInfo : packageInfoArrayList) {
                if (packageInfo.packageName.contains("com.android.launcher")) {
                    systemLauncher.add(packageInfo.packageName);
                }
            }

            String launcherList = "";

            // Joins the names with "\n" and no trailing separator; for example,
            // "com.android.launcher3" and "com.android.launcher.x" become
            // "com.android.launcher3\ncom.android.launcher.x", and an empty list stores "".
            for (String launcher : systemLauncher) {
                if (launcherList.isEmpty()) {
                    launcherList = launcher;
                    continue;
                }
                launcherList += "\n" + launcher;
            }
            sharedPreferences.edit().putString("launcher_list", launcherList).commit();
        }
    }

    /**
     * A package counts as system only when FLAG_SYSTEM is set and its APK is not under /data/app/,
     * so a system app whose updated APK sits there is left out.
     */
    private ArrayList<PackageInfo> getSystemPackageInfos() {
        ArrayList<PackageInfo> list = new ArrayList<>();
        ArrayList<String> packageNames = new ArrayList<>();
        List<PackageInfo> pinfoList = mContext.getPackageManager()
                .getInstalledPackages(0);

        for (PackageInfo pinfo : pinfoList) {
            packageNames.add(pinfo.packageName);
            boolean isSystem = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (pinfo.applicationInfo.sourceDir.startsWith("/data/app/")) {
                isSystem = false;
            }
            if (isSystem)
                list.add(pinfo);
        }
        return list;
    }


    /**
     * Set kiosk Mode only support one app.
     *
     * @param pkg package name of the app will set kiosk mode.
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setKioskApp(String pkg) {
        Bundle bundle;
        Log.i(TAG, "ElauncherCtrl, setKioskApp(), pkg: " + pkg);
        if (TextUtils.isEmpty(pkg)) {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setKioskApp() failed: pkg cannot be empty.");
        } else {
            // Version 10400 or newer reads KioskApp.txt in Downloads; older versions are switched
            // to ELauncher.ini just below.
            File launchersAppFile = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "KioskApp.txt");


            if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
                //Old version use "ELauncher.ini" as configuration
                launchersAppFile = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + "ELauncher.ini");
            }

            // An IOException here is only logged, and the write below still runs, so its result
            // alone decides the outcome.
            if (!launchersAppFile.exists()) {
                try {
                    launchersAppFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The written content is a single line, for example "packageName=a.b.c" for pkg
            // "a.b.c".
            String data = String.format("packageName=%s", pkg);
            int ErrCode = mFileCtrl.writeUTF8ToFile(launchersAppFile.getPath(), data).getInt(BUNDLE_ERROR_CODE);
            if (ErrCode == RESULT_CODE_SUCCESS)
                bundle = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
            else
                bundle = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");
        }
        return bundle;
    }

    /**
     * Set launcher app list. User could launch apps in the list.
     *
     * @param apps package names of apps in the list, use "," be separator.
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setLauncherAppList(String apps) {
        Bundle bundle;
        Log.i(TAG, "ElauncherCtrl, setLauncherAppList(), apps: " + apps);
        if (TextUtils.isEmpty(apps)) {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setLauncherAppList() failed: apps cannot be empty.");
        } else {
            // Version 10400 or newer reads LauncherApp.txt; older versions are switched to
            // 12Monitor.txt just below.
            File launchersAppFile = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "LauncherApp.txt");

            if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
                //Old versions use "12Monitor.txt" as configuration
                launchersAppFile = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + "12Monitor.txt");
            }

            // Unlike setKioskApp, a failure to create the file returns an error here before any
            // write is attempted.
            if (!launchersAppFile.exists()) {
                try {
                    launchersAppFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return setBundleResult(RESULT_CODE_ERROR,
                            "ElauncherCtrl, setEnabled failed, create new file fail.");
                }
            }
            // Each comma becomes a CRLF line break, so "a,b,c" is written as "a\r\nb\r\nc"; spaces
            // are not trimmed, so "a, b" keeps " b" with its leading space.
            int ErrCode = mFileCtrl.writeUTF8ToFile(launchersAppFile.getPath(),
                    apps.replaceAll(",", "\r\n")).getInt(BUNDLE_ERROR_CODE);
            if (ErrCode == RESULT_CODE_SUCCESS)
                bundle = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setEnabled success");
            else
                bundle = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setEnabled failed");
        }
        return bundle;
    }

    /**
     * Set the wallpaper of ELaunhcer
     *
     * @param path path of new image you want to set
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setWallpaper(String path) {
        Bundle result;
        Log.i(TAG, "ElauncherCtrl, setWallpaper(), path: " + path);
        if (TextUtils.isEmpty(path)) {
            result = setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setWallpaper() failed: path cannot be empty.");
        } else {
            // The wallpaper target is always Downloads/Wallpaper.png, whatever the launcher
            // version.
            File elauncherConfigFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File elauncherWallpaperFile = new File(elauncherConfigFolder, "Wallpaper.png");
            File sourceFile = new File(path);
            int ErrCode = mFileCtrl.copyFile(sourceFile.getPath(), elauncherWallpaperFile.getPath())
                    .getInt(BUNDLE_ERROR_CODE);
            if (ErrCode == RESULT_CODE_SUCCESS) {
                // The launcher is asked to reload its settings only after the copy succeeded.
                reloadElauncherConfig();
                result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setWallpaper success");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setWallpaper failed");
            }
        }

        return result;
    }

    /**
     * Calling this function can update the PIN code of ELaunhcer.
     *
     * @param PIN new PIN code.
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setPINCode(String PIN) {
        Bundle result;
        // The PIN itself is never logged.
        Log.i(TAG, "ElauncherCtrl, setPINCode(), PIN: ****");
        File elauncherConfigFolder = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File pincodeFile = new File(elauncherConfigFolder.getPath() + File.separator + "PinCode.txt");

        // Old launchers are rejected before any file is created or written.
        boolean oldVersionElauncher = isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS);
        if (oldVersionElauncher) {
            Log.w(TAG, "setPINCode, ELauncher is not supported");
            result = setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setPINCode failed, ELauncher is not supported.");
        } else {
            if (!pincodeFile.exists()) {
                try {
                    pincodeFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return setBundleResult(RESULT_CODE_ERROR,
                            "ElauncherCtrl, setPINCode failed, create new file fail.");
                }
            }
            // The PIN is written exactly as passed, with no format check.
            int ErrCode = mFileCtrl.writeUTF8ToFile(pincodeFile.getPath(), PIN).getInt(BUNDLE_ERROR_CODE);
            if (ErrCode == RESULT_CODE_SUCCESS)
                result = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setPINCode success");
            else
                result = setBundleResult(RESULT_CODE_ERROR, "ElauncherCtrl, setPINCode failed");
        }
        return result;
    }

    /**
     * Calling this function can enter the operating mode of the android or Elauncher
     *
     * @param mode Launcher mode: 0 (ELauncher mode is off), Kiosk mode: 1 (ELauncher mode is on).
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setMode(int mode) {
        // A mode other than 0 or 1 is rejected. If the settings file is missing, mode 0 succeeds,
        // since no file means launcher mode, and mode 1 fails. Otherwise every line is rewritten:
        // mode 1 strips one leading "//" and mode 0 adds "//" to lines that lack it. For example,
        // "packageName=a.b" becomes "//packageName=a.b" under mode 0, and mode 1 turns it back;
        // "////x" under mode 1 becomes "//x".
        Bundle bundle = null;

        Log.i(TAG, "ElauncherCtrl, setMode(), mode:" + mode);

        //check mode is  out of range(0 or 1)
        if (mode != 0 && mode != 1) {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "ElauncherCtrl, setMode failed: mode is out of range (0 or 1).");
        } else {
            File path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File kioskModeSettingsFile = new File(path, "KioskApp.txt");

            if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
                //Old version use "ELauncher.ini" as configuration
                kioskModeSettingsFile = new File(path, "ELauncher.ini");
            }

            //check mode is  out of range(0 or 1)
            if (mode != 0 && mode != 1) {
                bundle = setBundleResult(RESULT_CODE_ERROR,
                        "ElauncherCtrl, setMode failed, parameter mode is out of range (0 or 1).");
            } else if (!kioskModeSettingsFile.exists()) {
                if (mode == 0) {
                    //if file is not existed, means launcher mode
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setMode Launcher mode success");
                } else if (mode == 1) {
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "ElauncherCtrl, setMode failed, kioskmode setting file was not existed.");
                }
            } else {
                try {
                    Bundle readBundle = mFileCtrl.readFromFile(kioskModeSettingsFile.getPath());
                    // FileCtrl signals a read failure by leaving out BUNDLE_DATA, which leads to
                    // the error branch below.
                    if (readBundle.containsKey(FileCtrl.BUNDLE_DATA)) {
                        byte[] byteArray = readBundle.getByteArray(FileCtrl.BUNDLE_DATA);
                        // InputStreamReader with no charset uses the platform default, which is
                        // UTF-8 on Android, matching the UTF-8 write below.
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(new ByteArrayInputStream(byteArray)));
                        String line, finalContent = "";
                        // The flag puts "\n" only between lines, so the rewritten file has no
                        // trailing newline, and the original CRLF endings become LF.
                        boolean firstTime = true;
                        while ((line = br.readLine()) != null) {
                            if (firstTime) {
                                firstTime = false;
                            } else {
                                finalContent += "\n";
                            }

                            if (mode == 1) {
                                //need to delete "//"
                                if (line.startsWith("//")) {
                                    finalContent += line.substring(2);
                                } else {
                                    finalContent += line;
                                }
                            } else if (mode == 0) {
                                //need to add "//"
                                if (!line.startsWith("//")) {
                                    finalContent += "//" + line;
                                } else {
                                    finalContent += line;
                                }
                            }
                        }
                        br.close();

                        int ErrCode = mFileCtrl.writeUTF8ToFile(kioskModeSettingsFile.getPath(),
                                finalContent).getInt(BUNDLE_ERROR_CODE);
                        if (ErrCode == RESULT_CODE_SUCCESS) {
                            bundle = setBundleResult(RESULT_CODE_SUCCESS, "ElauncherCtrl, setMode success");
                        } else {
                            bundle = setBundleResult(RESULT_CODE_ERROR,
                                    "ElauncherCtrl, setMode failed to write to kioskmode setting file.");
                        }
                    } else {
                        Log.e(TAG, "ElauncherCtrl, setMode: Failed to read kiosk mode settings file");
                        bundle = setBundleResult(RESULT_CODE_ERROR,
                                "ElauncherCtrl, setMode, Failed to read kiosk mode settings file");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "ElauncherCtrl, setMode failed to write to kioskmode setting file. IOException.");
                }
            }
        }
        return bundle;
    }


    /**
     * Starts ReloadConfigActivity inside the launcher package only when the package is installed.
     * NEW_TASK is needed from an application context, and CLEAR_TASK, NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the activity out of the back stack and the recents list.
     */
    private void reloadElauncherConfig () {
        String elauncherPackageName = "com.ute.eu.ELauncher";
        if (isAppInstalled(elauncherPackageName)) {
            Intent intent = new Intent();
            intent.setClassName(elauncherPackageName, elauncherPackageName + ".ReloadConfigActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    private boolean isAppInstalled (String packageName) {
        // A linear scan over all installed packages that stops at the first exact name match.
        List<PackageInfo> appList = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        boolean isAppInstalled = false;
        for (PackageInfo packageInfo : appList) {
            if (packageInfo.packageName.equals(packageName)) {
                isAppInstalled = true;
                break;
            }
        }
        return isAppInstalled;
    }

    private boolean isElauncherVersionCodeLessThan(int versionCode) {
        boolean lessThanVersionCode = false;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(PKG_ELAUNCHER, 0);
            int elauncherVersionCode = pInfo.versionCode;
            if (elauncherVersionCode < versionCode) {
                lessThanVersionCode = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return lessThanVersionCode;
    }
}
