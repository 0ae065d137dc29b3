/*
 * Controls key remapping on the device through one of several bound services, chosen once in the
 * private constructor by device flags and by whether a given package is installed. Every public
 * operation refuses when Machine.TB85Plus is set, binds the service, and then usually takes one of
 * two paths. When any of the three newer AIDL interfaces is connected, the call is forwarded and
 * the reply's code and message are repacked into a result Bundle. Otherwise the older path exports
 * the current settings to a cache folder, writes the change through ConfigWriter and imports
 * again, all while holding a ticket taken from the ServiceHandler. Connection callbacks set and
 * clear the interface fields that isAidl and the dispatchers read, and the class is used as a
 * lazily created singleton.
 */
package com.drametix.api.keymap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.settings.IProgrammableKeyAidl;
import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileCtrlHelper;
import com.drametix.api.file.helper.FileHelper;
import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IKeyremapCtrlAidl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one static ServiceHandler shared by every instance plus per-instance interface fields; the
 * constructor is private, so callers reach it only through getInstance, which caches the first
 * object built.
 */
public class KeymappingCtrl {
    private static final String TAG = "SDK.KeymapCtrl";

    public static volatile Integer tmpResultCode;
    public static volatile Intent tmpIntent;

    /**
     * Keys of every result Bundle built by setBundleResult; the AIDL dispatchers also read these
     * same two keys back out of the service's reply before repacking them.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";

    public static final int REQUEST_CODE_IMPORT = 10000;
    public static final int REQUEST_CODE_EXPORT = 10001;

    public static final String INTENT_RESULT_MESSAGE = "ResultMsg";
    /**
     * Action strings accepted by runProgrammableKeySettingActivity; any other string makes it
     * return false at once without calling a service or waiting.
     */
    public static final String ACTION_KEY_EXPORT = "export";
    public static final String ACTION_KEY_IMPORT = "import";

    /**
     * Values stored under BUNDLE_ERROR_CODE by this class; a reply from an AIDL service that lacks
     * the key is reported as -1 instead, so callers can see three distinct codes.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    public static final String TAG_ENABLED = "KeyRemapEnabled";
    public static final String TAG_KEY = "Key";
    public static final String TAG_KEY_NAME = "KeyName";
    public static final String TAG_KEY_CODE = "KeyCode";
    public static final String TAG_WAKEUP = "Wakeup";
    public static final String TAG_BROADCAST_KEY_DOWN = "BroadcastKeyDown";
    public static final String TAG_BROADCAST_KEY_UP = "BroadcastKeyUp";
    public static final String TAG_ACTION = "Action";
    public static final String TAG_ACTION_PARAMS = "ActionParams";
    public static final String TAG_PARAM = "Param";
    public static final String TAG_VALUE = "Value";
    public static final String TAG_START_ACTIVITY_PARAMS = "StartActivityParams";

    /**
     * Package of the older key remap service, bound by package and ACTION_BIND_SERVICE when
     * neither device flag is set and the programmable key package is not installed.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";

    /**
     * Package and action used for the bind when Machine.HT730 is set; the same action string is
     * also passed when the programmable key component is bound by explicit name.
     */
    private static final String PKG_API_SERVICE_NEW = "com.android.settings";
    private static final String ACTION_BIND_SERVICE_NEW = "com.drametix.programmablekey.action.bind";


    private static final String ACTION_BIND_SERVICE = PKG_API_SERVICE + ".action.keymap";
    /**
     * Component bound by explicit name when checkPkgExist finds PKG_API_SERVICE_PROGRAMMABLEKEY
     * installed on a device where neither Machine.HT730 nor Machine.WD200 is set.
     */
    private static final String CLS_API_SERVICE_PROGRAMMABLEKEY = "com.drametix.programmablekey.ProgrammableKeyService";
    private static final String PKG_API_SERVICE_PROGRAMMABLEKEY = "com.drametix.programmablekey";
    /**
     * Static and assigned only while null, so the first constructor call fixes which service every
     * later call binds. Each public operation calls bindService on it and returns a "Bind
     * KeymapService failed" result when that returns false.
     */
    private static ServiceHandler mServiceHandler = null;

    /**
     * Created by the first getInstance call and returned to every later caller, whatever Context
     * they pass.
     */
    private static KeymappingCtrl Instance = null;
    /**
     * Application context, so the singleton does not keep hold of an Activity that the first
     * caller may have passed in.
     */
    private Context context;

    /**
     * Explicit component bound when Machine.WD200 is set; its class name is built from the same
     * package by appending the service class path.
     */
    private static final String PKG_API_SERVICE_WD200 = "com.android.settings";
    private static final String CLS_API_SERVICE_WD200 = PKG_API_SERVICE_WD200 + ".hijack.service.IProgrammableKeyService";

    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS_ENABLE = "ExportProgrammableKeysEnable";
    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS_FILE_PATH = "ExportProgrammableKeysFilePath";
    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS_ENABLE = "ImportProgrammableKeysEnable";
    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS_FILE_PATH = "ImportProgrammableKeysFilePath";
    public static final String KEY_EXPORT_PROGRAMMABLE_KEYS = "ExportProgrammableKeys";
    public static final String KEY_IMPORT_PROGRAMMABLE_KEYS = "ImportProgrammableKeys";

    public static final String KEY_PROGRAMMABLE_KEY = "ProgrammableKey";
    public static final String KEY_PROGRAMMABLE_KEY_NAME = "KeyName";
    public static final String KEY_PROGRAMMABLE_KEY_CODE = "KeyCode";
    public static final String KEY_PROGRAMMABLE_WAKEUP = "Wakeup";

    public static final String KEY_PROGRAMMABLE_BROADCAST_DOWN = "BroadcastKeyDown";
    public static final String KEY_PROGRAMMABLE_DOWN_KEY = "DownKey";
    public static final String KEY_PROGRAMMABLE_DOWN_VALUE = "DownValue";
    public static final String KEY_PROGRAMMABLE_DOWN_PARAMS = "DownParams";

    public static final String KEY_PROGRAMMABLE_BROADCAST_UP = "BroadcastKeyUp";
    public static final String KEY_PROGRAMMABLE_UP_KEY = "UpKey";
    public static final String KEY_PROGRAMMABLE_UP_VALUE = "UpValue";
    public static final String KEY_PROGRAMMABLE_UP_PARAMS = "UpParams";

    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_PARAMS = "StartActivityParams";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_KEY = "StartActivityKey";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_VALUE = "StartActivityValue";
    public static final String KEY_PROGRAMMABLE_START_ACTIVITY_PARAM = "StartActivityParam";

    public static final String KEY_PROGRAMMABLE_PARAMS_KEY = "Key";
    public static final String KEY_PROGRAMMABLE_PARAMS_VALUE = "Value";

    public static final String KEY_PROGRAMMABLE_KEYS_SET = "ProgrammableKeysSet";

    public static final String KEY_RESET_PROGRAMMABLE_KEYS = "ResetProgrammableKeys";

    /**
     * Used only on the non-AIDL path, where it records the enabled flag or a new key entity
     * between an export and an import; fetched once in the constructor.
     */
    private ConfigWriter configWriter = null;

    /**
     * Filled by the callback of the older service. When non-null, exportSettings, importSettings
     * and resetSetting call it instead of KeyAPI. It is not counted by isAidl, so even when
     * connected the public methods still take the export, write, import path.
     */
    private IKeyremapCtrlAidl keyremapCtrlAidl;
    /**
     * The three newer interfaces, each filled only by its own connection callback. isAidl is true
     * when any of them is non-null, and every dispatcher tries programmableKeyAidl first, then
     * wd200ProgrammableKeyAidl, then programmableKeyApiAidl.
     */
    private IProgrammableKeyAidl programmableKeyAidl;
    private com.drametix.api.IProgrammableKeyAidl programmableKeyApiAidl;
    private com.android.settings.hijack.IProgrammableKeyAidl wd200ProgrammableKeyAidl;

    /**
     * Picks the service once: Machine.HT730 binds the settings package by action, Machine.WD200
     * binds an explicit component, and otherwise the installed-package check chooses between the
     * programmable key component and the older service. Each branch attaches the callback that
     * fills the matching interface field.
     */
    private KeymappingCtrl(Context context) {
        this.context = context.getApplicationContext();
        if (configWriter == null) {
            configWriter = ConfigWriter.getInstance(this.context);
        }
        File cacheDir = context.getExternalCacheDir();   // null while external storage is unavailable
        // Temporary folder for the round trips in runProgrammableKeySettingActivity; it ends in
        // "/" because the string is handed directly to export and import as a folder, e.g.
        // "<cache>/" rather than "<cache>".
        this.tmpFilePath = String.format("%s/", (cacheDir != null ? cacheDir : context.getCacheDir()).getAbsolutePath());
        if (mServiceHandler == null) {
            if (Machine.HT730) {
                mServiceHandler = new ServiceHandler(context, PKG_API_SERVICE_NEW, ACTION_BIND_SERVICE_NEW, createProgrammableKeyAidlServiceConnectionCallback());
            } else if (Machine.WD200) {
                ComponentName componentName = new ComponentName(PKG_API_SERVICE_WD200, CLS_API_SERVICE_WD200);
                mServiceHandler = new ServiceHandler(context, componentName, createWD200ProgrammableKeyAidlServiceConnectionCallback());

            } else {
                // Reached only when neither device flag is set; the whole installed package list
                // is read from PackageManager to answer this one lookup.
                boolean NewPackageFlag = checkPkgExist(PKG_API_SERVICE_PROGRAMMABLEKEY);

                if (NewPackageFlag) {
                    Log.i(TAG, "KeymappingCtrl, com.drametix.programmablekey is Exist...");
                    ComponentName componentName = new ComponentName(PKG_API_SERVICE_PROGRAMMABLEKEY, CLS_API_SERVICE_PROGRAMMABLEKEY);
                    mServiceHandler = new ServiceHandler(context, componentName, ACTION_BIND_SERVICE_NEW, createProgrammableKeyApiAidlServiceConnectionCallback());
                } else {
                    mServiceHandler = new ServiceHandler(context, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match of the given name against every installed package name; an empty
     * list gives false, so the constructor then falls back to the older service.
     */
    private boolean checkPkgExist(String pkgName) {
        boolean bResult = false;
        List<String> list = getAllInstalledPkgNameList();
        if (list.contains(pkgName)) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Every branch of the flag test adds the app, so the result holds each package PackageManager
     * returns for flags 0, in that order, except those with an empty name.
     */
    private List<String> getAllInstalledPkgNameList() {

        PackageManager pkgManager = context.getPackageManager();
        List<ApplicationInfo> apps = pkgManager.getInstalledApplications(0);
        List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                installedApps.add(app);
            } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                installedApps.add(app);
            } else {
                installedApps.add(app);
            }
        }

        List<String> nameList = new ArrayList<String>();
        for (ApplicationInfo app : installedApps) {
            try {
                // Empty names are skipped; a null name would throw on equals and is caught and
                // logged, so one bad entry does not stop the rest of the list.
                if (!(app.packageName).equals(""))
                    nameList.add(app.packageName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        return nameList;
    }

    /**
     * Returns the cached instance; the Context only matters on the very first call, when the
     * constructor takes its application context and binds the chosen service.
     */
    public static KeymappingCtrl getInstance(Context context) {
        if (Instance == null) {
            Instance = new KeymappingCtrl(context);
        }
        return Instance;
    }

    /**
     * @param enabled true: enable all key mapping user had set, false: disable all key mapping
     * @return bundle
     */
    public Bundle enableKeyMapping(boolean enabled) {
        Log.i(TAG, String.format("enableKeyMapping %b", enabled));
        // Checked before binding, so on that device no service connection is attempted at all.
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }

        if (!mServiceHandler.bindService()) return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");

        // With any newer interface connected the flag goes straight to the service; otherwise the
        // setting is changed by a full export, ConfigWriter write and import round trip.
        if (isAidl()) {
            return enableKeymapping(enabled);
        } else {

            String enableText = enabled ? "Enable" : "Disable";

            // The ticket is held for the whole round trip and released after the try block, so it
            // is also released when an exception was caught.
            long ticket = mServiceHandler.getImmortalTicket();
            Bundle bundle;
            try {
                // Order matters: export, then ConfigWriter records the flag, then import. done is
                // ANDed over both service steps, so either failing gives code 1; e.g.
                // enabled=false with a failed import yields "Disable key remap failed".
                boolean done = runProgrammableKeySettingActivity(ACTION_KEY_EXPORT);
                configWriter.writeProgramKeyEnabledToXml(enabled);
                done &= runProgrammableKeySettingActivity(ACTION_KEY_IMPORT);
                bundle = setBundleResult(done ? 0 : 1, String.format("%s key remap %s", enableText, done ? "success" : "failed"));

            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("%s key remap failed",enableText));
            }

            mServiceHandler.releaseTicket(ticket);

            return bundle;
        }
    }

    /**
     * Method to set key mappings to PDA.
     *
     * @param keyName                key name of the key which will be set with the key mapping.
     * @param keyCode                fill in a numeric keycode, a packageName or an activity component.
     * @param wakeup                 true: wake up, false: not wake up
     * @param broadcastDownAction    the action similar to "com.action.name"
     * @param broadcastDownParams    params (Bundle) similar to parameters of a broadcast and shown as a bundle
     * @param broadcastUpAction      the action similar to "com.action.name"
     * @param broadcastUpParams      params (Bundle) similar to parameters of a broadcast and shown as a bundle
     * @param startActivityParams    fill in a Bundle
     * @return Bundle result
     */
    public Bundle addKeyMappings(String keyName, String keyCode, boolean wakeup,
                                 String broadcastDownAction, Bundle[] broadcastDownParams,
                                 String broadcastUpAction, Bundle[] broadcastUpParams,
                                 Bundle[] startActivityParams) {
        Log.i(TAG, String.format("addKeyMappings %s - %s", keyName, keyCode));
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }

        Bundle bundle;
        if (!mServiceHandler.bindService()) return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");

        // Checked after binding, so a null name or code still triggers a bind before being
        // rejected.
        if (keyName == null || keyCode == null)
            return setBundleResult(RESULT_CODE_ERROR, "Key Name and Key Code shouldn't be null");

        // parseKeyCode normalizes the code, and null means a bad format or no matching launcher
        // activity. A purely numeric code is a plain key code, so activity params are dropped;
        // e.g. "139" ignores startActivityParams on both paths.
        keyCode = parseKeyCode(keyCode);
        if (keyCode == null) return setBundleResult(RESULT_CODE_ERROR, "invalid Key Code");
        if (keyCode.matches("^\\d+$")) startActivityParams = null;

        if (isAidl()) {
            //convert parameter to AIDL type,here is Bundle.

            Bundle bundleDownParams = null;
            // Each Key/Value array is flattened into one Bundle: null entries are skipped, a later
            // duplicate key overwrites an earlier one, and one invalid key or value aborts the
            // whole call before the service is reached. A null or empty array leaves the Bundle
            // null.
            if (broadcastDownParams != null && broadcastDownParams.length > 0) {
                bundleDownParams = new Bundle();
                for (Bundle bundle_param : broadcastDownParams) {
                    if (bundle_param != null) {
                        String key = bundle_param.getString("Key");
                        String value = bundle_param.getString("Value");
                        boolean flagKey = isValidKeyOrValue(key);
                        boolean flagValue = isValidKeyOrValue(value);
                        if (!flagKey || !flagValue) {
                            return setBundleResult(RESULT_CODE_ERROR, "invalid Broadcast Down Parameters");
                        }
                        bundleDownParams.putString(key, value);
                    }
                }
            }

            Bundle bundleUpParams = null;
            // Same flattening for the key-up pairs, reported with its own message so the caller
            // can tell which array failed.
            if (broadcastUpParams != null && broadcastUpParams.length > 0) {
                bundleUpParams = new Bundle();
                for (Bundle paramsUp : broadcastUpParams) {
                    if (paramsUp != null) {
                        String key = paramsUp.getString("Key");
                        String value = paramsUp.getString("Value");
                        boolean flagKey = isValidKeyOrValue(key);
                        boolean flagValue = isValidKeyOrValue(value);
                        if (!flagKey || !flagValue) {
                            return setBundleResult(RESULT_CODE_ERROR, "invalid Broadcast Up Parameters");
                        }
                        bundleUpParams.putString(key, value);
                    }
                }
            }

            Bundle bundleActivityParams = null;
            // Same flattening for the activity pairs; this array is already null when the key code
            // was numeric.
            if (startActivityParams != null && startActivityParams.length > 0) {
                bundleActivityParams = new Bundle();
                for (Bundle paramsStartActivity : startActivityParams) {
                    if (paramsStartActivity != null) {
                        String key = paramsStartActivity.getString("Key");
                        String value = paramsStartActivity.getString("Value");
                        boolean flagKey = isValidKeyOrValue(key);
                        boolean flagValue = isValidKeyOrValue(value);
                        if (!flagKey || !flagValue) {
                            return setBundleResult(RESULT_CODE_ERROR, "invalid Start Activity Parameters");
                        }
                        bundleActivityParams.putString(key, value);
                    }
                }
            }

            // The two action strings are passed through unchecked and may be null; only the pairs
            // were validated above.
            bundle = setKeymappingByAidl(keyName, keyCode, wakeup,
                    broadcastDownAction, bundleDownParams,
                    broadcastUpAction, bundleUpParams, bundleActivityParams);


            return bundle;
        }//if(isAidl)

        // Non-AIDL path: export the current settings, build the entity, write it through
        // ConfigWriter, import, all under one ticket.
        long ticket = mServiceHandler.getImmortalTicket();

        boolean done = runProgrammableKeySettingActivity(ACTION_KEY_EXPORT);
        // Validation happens here, after the export already ran, using the raw arrays rather than
        // flattened Bundles.
        ProgramKeyEntity entity = generateProgramKeyEntity(keyName, keyCode, wakeup,
                broadcastDownAction, broadcastDownParams,
                broadcastUpAction, broadcastUpParams, startActivityParams);

        // This early return skips the release further down, so the ticket is released here first.
        if (entity == null) {
            mServiceHandler.releaseTicket(ticket);
            return setBundleResult(RESULT_CODE_ERROR, "invalid Parameters");
        }

        configWriter.writeProgramKeyEntityToXml(entity);
        done &= runProgrammableKeySettingActivity(ACTION_KEY_IMPORT);
        // done covers only the export and import results; writing the entity to XML has no result
        // checked.
        bundle = done ? setBundleResult(RESULT_CODE_SUCCESS, "Success") : setBundleResult(RESULT_CODE_ERROR, "key remap service failed");
        // Short pause after the import, taken before the ticket is released.
        sleep(100);
        mServiceHandler.releaseTicket(ticket);

        return bundle;
    }

    /**
     * reset Key Mappings.
     *
     * @return
     */
    public Bundle resetKeyMappings() {
        Log.i(TAG, String.format("resetKeyMappings"));

        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }

        if (!mServiceHandler.bindService()) return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");

        // The AIDL reset returns the service's code and message as repacked by
        // resetSettingsByAidl.
        if (isAidl()) {
            return resetSettingsByAidl();
        }

        // Starts as success and is downgraded only when resetSetting returns false, which happens
        // only when the older interface throws.
        Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS, "Success");
        long ticket = mServiceHandler.getImmortalTicket();
        if (!resetSetting()) bundle = setBundleResult(RESULT_CODE_ERROR, "key remap service failed");
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * API will read related files and write key mappings to PDA.
     *
     * @return
     */
    public Bundle importKeyMappings(String folderPath) {
        Log.i(TAG, String.format("importKeyMappings %s", folderPath));
        if (TextUtils.isEmpty(folderPath)) {
            return setBundleResult(RESULT_CODE_ERROR, "KeymappingCtrl, importKeyMappings failed: folderPath cannot be empty.");
        }
        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService()) return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");

        Bundle bundle;

        FileCtrl fileCtrl = FileCtrl.getInstance(this.context);
        // Passes false as the third argument, whereas exportKeyMappings passes true for the same
        // folder check.
        boolean flagIsFolder = FileHelper.isValidFolderPath(fileCtrl, folderPath, false);

        FileCtrlHelper fileCtrlHelper = new FileCtrlHelper(this.context);
        String keys_config_filepath = FileHelper.getFullFilePath(folderPath, FILENAME_KEYS_CONFIG);
        String key_default_keycodes_filepath = FileHelper.getFullFilePath(folderPath, FILENAME_DEFAULT_KEYCODES);

        boolean flagExistsKeysConfigFile = fileCtrlHelper.exists(keys_config_filepath);
        // The second file is looked up only when the first exists; both keys_config.txt and
        // default_keycodes.txt must be in the folder, e.g. a folder holding only keys_config.txt
        // gives "invalid parameters".
        boolean flagExistsKeysDefaultKeycodesFile = flagExistsKeysConfigFile && fileCtrlHelper.exists(key_default_keycodes_filepath);

        if (TextUtils.isEmpty(folderPath) || !flagIsFolder
                  || !flagExistsKeysConfigFile || !flagExistsKeysDefaultKeycodesFile) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
        } else {//validate parameters

            if (isAidl()) {
                // The AIDL result is returned as the service reported it, without the ticket used
                // on the older path.
                return importSettingsByAidl(folderPath); //already check the service.
            }

            bundle = setBundleResult(RESULT_CODE_SUCCESS, "Success");
            long ticket = mServiceHandler.getImmortalTicket();
            // importSettings gets the folder exactly as the caller wrote it, with or without a
            // trailing slash.
            if (!importSettings(folderPath)) bundle = setBundleResult(RESULT_CODE_ERROR, "key remap service failed");
            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * API will write key mappings to PDA and generate related files.
     *
     * @param folderPath the folder to store key mappings configuration files.
     *         All configuration files will be stored under the directory.
     *                   Key map files are named 'keys_config.txt' and 'default_keycodes.txt'
     *                   . example:
     *                   folderPath1 = "/storage/sdcard0/exportKey";
     *                    --> all configuration files in directory - /storage/sdcard0/exportKey
     *                   folderPath2 = "/storage/sdcard1/exportKey"
     *                    --> all configuration files in directory - /storage/sdcard1/exportKey
     * @return
     */
    public Bundle exportKeyMappings(String folderPath) {
        Log.i(TAG, String.format("exportKeyMappings %s", folderPath));
        if (TextUtils.isEmpty(folderPath)) {
            return setBundleResult(RESULT_CODE_ERROR, "KeymappingCtrl, exportKeyMappings failed: folderPath cannot be empty.");
        }

        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }

        if (!mServiceHandler.bindService()) return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");

        Bundle bundle;

        FileCtrl fileCtrl = FileCtrl.getInstance(this.context);
        // Passes true as the third argument, unlike the import check, before the folder is used
        // for writing.
        boolean flagIsFolder = FileHelper.isValidFolderPath(fileCtrl, folderPath, true);

        if (TextUtils.isEmpty(folderPath) || !flagIsFolder) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
        } else {//validate parameters

            // A trailing slash is ensured, e.g. "/storage/sdcard0/exportKey" becomes
            // "/storage/sdcard0/exportKey/", and both the AIDL and older paths receive that form.
            if (!folderPath.endsWith("/")) {
                folderPath += "/";
            }
            Log.i(TAG, String.format("exportKeyMappings %s", folderPath));

            if (isAidl()) {
                return exportSettingsByAidl(folderPath); //already check the service.
            }


            bundle = setBundleResult(RESULT_CODE_SUCCESS, "Success");
            long ticket = mServiceHandler.getImmortalTicket();
            if (!exportSettings(folderPath)) bundle = setBundleResult(RESULT_CODE_ERROR, "key remap service failed");

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }


    /**
     * get the specified key name.
     *
     * @param keyName key name of the key mapping
     * @return bundle
     */
    public Bundle getKeyMapping(String keyName) {
        return getKeymapping(keyName);
    }

    /**
     * Reset one key mapping
     *
     * @param keyName key name of the key mapping
     * @return bundle
     */
    public Bundle resetKeyMapping(String keyName) {
        return resetKeymapping(keyName);
    }

    /**
     * Interruption is logged and swallowed, so the wait may end early and the thread's interrupt
     * status, cleared by the throw, is not restored.
     */
    private void sleep(int milliSecond) {
        try {
            Thread.sleep(milliSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds a new Bundle; the message may be null when it comes from an exception without
     * a message or from a reply that lacks errorMsg.
     */
    private Bundle setBundleResult(int code, String message) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, code);
        b.putString(BUNDLE_ERROR_MSG, message);
        return b;
    }

    /**
     * Callback for the older service: fills keyremapCtrlAidl, which the export, import and reset
     * helpers prefer over KeyAPI, and clears it on disconnect or binding death so they fall back
     * to KeyAPI.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                keyremapCtrlAidl = IKeyremapCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                keyremapCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                keyremapCtrlAidl = null;
            }
        };
        return sc;
    }

    /**
     * Used when Machine.HT730 is set; fills programmableKeyAidl, which every dispatcher tries
     * first, and clears it when the connection ends.
     */
    private ServiceHandler.ServiceConnectionCallback createProgrammableKeyAidlServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                programmableKeyAidl = IProgrammableKeyAidl.Stub.asInterface(service);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                programmableKeyAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                programmableKeyAidl = null;
            }
        };
        return sc;
    }


    /**
     * Used when the programmable key package is installed; fills programmableKeyApiAidl, the
     * interface each dispatcher reaches only when the other two are null.
     */
    private ServiceHandler.ServiceConnectionCallback createProgrammableKeyApiAidlServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                programmableKeyApiAidl = com.drametix.api.IProgrammableKeyAidl.Stub.asInterface(service);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                programmableKeyApiAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                programmableKeyApiAidl = null;
            }
        };
        return sc;
    }

    /**
     * Used when Machine.WD200 is set; fills wd200ProgrammableKeyAidl, tried second by every
     * dispatcher.
     */
    private ServiceHandler.ServiceConnectionCallback createWD200ProgrammableKeyAidlServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
                wd200ProgrammableKeyAidl = com.android.settings.hijack.IProgrammableKeyAidl.Stub.asInterface(service);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
                wd200ProgrammableKeyAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                wd200ProgrammableKeyAidl = null;
            }
        };
        return sc;
    }

    /**
     * Output form is "activity package", except that Machine.HT730 gets "package/activity"; digits
     * pass through unchanged. Returns null on a bad two-part format, an activity that cannot be
     * found, or a package with no launcher activity.
     */
    private String parseKeyCode(String keyCode) {
        // keyCode: digits, a packageName, packageName + "/" + activityName or activityName + " " + packageName
        if (keyCode.matches("^\\d+$")) return keyCode;

        // '/' takes precedence over a space: "com.a/com.a.Main" is split package first, while
        // "com.a.Main com.a" is split activity first, as the index swap below records.
        if (keyCode.contains("/") || keyCode.contains(" ")) {
            String[] cmp;
            int idPackage = 0;
            int idActivity = 1;

            if (keyCode.contains("/")) {
                cmp = keyCode.split("/");
            } else {
                cmp = keyCode.split(" ");
                idPackage = 1;
                idActivity = 0;
            }

            // Split must give exactly two non-empty parts: "a/b/c" gives 3 parts, "a/" gives 1
            // because split drops trailing empty strings, and "/a" gives an empty first part, so
            // all three return null.
            if (cmp.length != 2 || cmp[0].length() <= 0 || cmp[1].length() <= 0) {
                Log.w(TAG, String.format("The format of keyCode is wrong: %s", keyCode));
                return null;
            }

            String packageName = cmp[idPackage];
            String activityName = cmp[idActivity];
            boolean flagExist = activityExists(packageName, activityName);
            // e.g. "com.a/com.a.Main" with the activity found stays "com.a/com.a.Main" on
            // Machine.HT730 but becomes "com.a.Main com.a" elsewhere.
            if (flagExist && Machine.HT730) {
                keyCode = packageName + "/" + activityName;
            } else if (flagExist) {
                keyCode = activityName + " " + packageName;
            } else {
                Log.w(TAG, String.format("the activity not found: %s", keyCode));
                keyCode = null;
            }

        } else {
            // A bare package is resolved with a launcher-category query and the first match wins,
            // so with several launcher activities PackageManager's order decides. No match leaves
            // comp null, which addKeyMappings reports as "invalid Key Code".
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage(keyCode);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            String comp = null;

            if (target != null && target.size() >= 1) {
                String activity = target.get(0).activityInfo.name;
                comp = activity + " " + keyCode;
                Log.d(TAG, "parseKeyCode: resolve - " + comp);
            } else {
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            }

            keyCode = comp;
        }
        return keyCode;
    }

    //Judging the activity component is Exist.
    private boolean activityExists(String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        //Method 1: Judging the activity component is Exist.
        List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (target != null && target.size() > 0) {
            for (ResolveInfo rlsInfo : target) {
                if (rlsInfo.activityInfo.name.equals(activityName)) {
                    return true;
                }
            }
        }
        //Method 2: Directly judging the activity component is Exist.
        AppManagementCtrl appManagementCtrl = new AppManagementCtrl(this.context);
        String[] strCategoryList = new String[]{Intent.CATEGORY_LAUNCHER};
        String strAction = Intent.ACTION_MAIN;
        String strPackageName = packageName;
        Bundle bundle = appManagementCtrl.resolveActivity(strAction, strCategoryList, strPackageName);
        // Only a success code is trusted; on any other code the reported name is not read and the
        // method returns false.
        if (bundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS) {
            String strActivityInfoName = bundle.getString("ResolveInfo_ActivityInfoName");
            if (activityName.equals(strActivityInfoName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts to "package/activity": digits, decimals such as "1.5" and codes with '/' pass
     * through, "com.a.Main com.a" becomes "com.a/com.a.Main", and a bare package gets its first
     * launcher activity appended. Unlike parseKeyCode it never returns null; a bad format or no
     * match returns the input unchanged.
     */
    private String parseKeyCodeNew(String keyCode) {
        String comp = keyCode;
        // numeric codes and codes already containing "/" need no parsing
        if (keyCode.matches("\\d+(?:\\.\\d+)?") || keyCode.contains("/")) return comp;

        // if keyCode contain " " then change it to "/"
        if (keyCode.contains(" ")) {
            String[] cmp = keyCode.split(" ");
            if (cmp.length != 2 || cmp[0].length() <= 0 || cmp[1].length() <= 0) {
                Log.w(TAG, String.format("The format of keyCode is wrong: %s", keyCode));
            } else {
                comp = cmp[1] + "/" + cmp[0];
            }
        } else {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage(keyCode);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> target = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

            if (target == null) {
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            } else if (target.size() < 1) {
                Log.w(TAG, String.format("Didn't find Launcher activity in %s", keyCode));
            } else {
                String activity = target.get(0).activityInfo.name;
                comp = keyCode + "/" + activity;
                Log.d(TAG, "parseKeyCode: resolve - " + comp);
            }
        }
        return comp;
    }

    /**
     * Set once in the constructor and reused by every round trip, so concurrent round trips would
     * share one folder.
     */
    private String tmpFilePath;
    /**
     * File names importKeyMappings requires inside the chosen folder before it forwards anything.
     */
    private static final String FILENAME_KEYS_CONFIG = "keys_config.txt";
    private static final String FILENAME_DEFAULT_KEYCODES = "default_keycodes.txt";

    /**
     * Runs the export or import helper against tmpFilePath, then waits 500 ms whatever the
     * outcome, so each enable or add round trip spends at least a second in these waits.
     */
    private boolean runProgrammableKeySettingActivity(String action) {
        Log.i(TAG, String.format("runProgrammableKeySettingActivity %s", action));
        boolean result = false;

        if (action.equals(ACTION_KEY_EXPORT)) {
            result = exportSettings(tmpFilePath);
        } else if (action.equals(ACTION_KEY_IMPORT)) {
            result = importSettings(tmpFilePath);
        } else {
            return result;
        }

        sleep(500);
        return result;
    }

    /**
     * Prefers the older AIDL when connected, where only an exception counts as failure; otherwise
     * calls KeyAPI, whose outcome is not checked, so that branch returns true. A null folder
     * selects KeyAPI's overload without a path.
     */
    private boolean exportSettings(String folderPath) {

        if (keyremapCtrlAidl != null) {
            try {
                keyremapCtrlAidl.exportSettings(folderPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (folderPath == null) {
                KeyAPI.exportSettings(context);
            } else {
                KeyAPI.exportSettings(context, folderPath);
            }
        }
        return true;
    }

    /**
     * Mirrors exportSettings: false only when the older interface throws, true after any KeyAPI
     * call, and a null folder uses the overload without a path.
     */
    private boolean importSettings(String folderPath) {

        if (keyremapCtrlAidl != null) {
            try {
                keyremapCtrlAidl.importSettings(folderPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (folderPath == null) {
                KeyAPI.importSettings(context);
            } else {
                KeyAPI.importSettings(context, folderPath);
            }
        }
        return true;
    }

    /**
     * Same pattern with no folder: false only when the older interface throws, otherwise true.
     */
    private boolean resetSetting() {
        if (keyremapCtrlAidl != null) {
            try {
                keyremapCtrlAidl.resetSettings();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            KeyAPI.resetSettings(context);
        }
        return true;
    }

    /**
     * Builds the entity for the XML path with wakeup stored as 1 or 0. A null action skips that
     * broadcast entirely, so its params are ignored even if invalid; any invalid pair in a used
     * array makes the result null.
     */
    private ProgramKeyEntity generateProgramKeyEntity(String keyName, String keyCode, boolean wakeUp,
                                                      String downAction, Bundle[] downParams,
                                                      String upAction, Bundle[] upParams,
                                                      Bundle[] activityParams) {
        Log.i(TAG, String.format("generateProgramKeyEntity %s - %s", keyName, keyCode));
        ProgramKeyEntity entity = new ProgramKeyEntity();
        entity.setKeyName(keyName);
        entity.setKeyCode(keyCode);

        if (wakeUp) {
            entity.setWakeUp(1);
        } else {
            entity.setWakeUp(0);
        }

        if (downAction != null) {
            BroadcastKeyDownEntity downEntity = new BroadcastKeyDownEntity();
            downEntity.setActionName(downAction);

            if (downParams != null && downParams.length > 0) {
                downEntity = parseDownKeyEntity(downEntity, downParams);
            }
            // A null here comes from parseDownKeyEntity rejecting a pair; the caller turns it into
            // "invalid Parameters".
            if (downEntity == null) return null;

            entity.setKeyDownEntity(downEntity);
        }

        if (upAction != null) {
            BroadcastKeyUpEntity upEntity = new BroadcastKeyUpEntity();
            upEntity.setActionName(upAction);

            if (upParams != null && upParams.length > 0) {
                upEntity = parseUpKeyEntity(upEntity, upParams);
            }
            if (upEntity == null) return null;

            entity.setKeyUpEntity(upEntity);
        }

        if (activityParams != null && activityParams.length > 0) {
            // parseStartActivityParams returns null on an invalid pair, and that null becomes this
            // method's result.
            entity = parseStartActivityParams(entity, activityParams);
        }
        return entity;
    }

    /**
     * Adds each valid pair in order and skips null bundles; the first invalid pair makes the whole
     * result null even though earlier pairs were already added to the entity.
     */
    private BroadcastKeyDownEntity parseDownKeyEntity(BroadcastKeyDownEntity downEntity, Bundle[] params) {
        if (params == null || params.length == 0) return downEntity;

        for (Bundle bundle : params) {
            if (bundle != null) {
                String key = bundle.getString("Key");
                String value = bundle.getString("Value");
                boolean flagKey = isValidKeyOrValue(key);
                boolean flagValue = isValidKeyOrValue(value);

                if (flagKey && flagValue) {
                    downEntity.addDownParams(key, value);
                } else {
                    return null;
                }
            }
        }
        return downEntity;
    }

    /**
     * Same rules as parseDownKeyEntity, applied to the key-up entity.
     */
    private BroadcastKeyUpEntity parseUpKeyEntity(BroadcastKeyUpEntity upEntity, Bundle[] params) {
        if (params == null || params.length == 0) return upEntity;

        for (Bundle bundle : params) {
            if (bundle != null) {
                String key = bundle.getString("Key");
                String value = bundle.getString("Value");
                boolean flagKey = isValidKeyOrValue(key);
                boolean flagValue = isValidKeyOrValue(value);

                if (flagKey && flagValue) {
                    upEntity.addUpParams(key, value);
                } else {
                    return null;
                }
            }
        }
        return upEntity;
    }

    /**
     * Same rules again; the pairs are added straight onto the passed entity, which is then
     * returned or replaced by null.
     */
    private ProgramKeyEntity parseStartActivityParams(ProgramKeyEntity entity, Bundle[] params) {
        if (params == null || params.length == 0) return entity;
        for (Bundle bundle : params) {
            if (bundle != null) {
                String key = bundle.getString("Key");
                String value = bundle.getString("Value");
                boolean flagKey = isValidKeyOrValue(key);
                boolean flagValue = isValidKeyOrValue(value);

                if (flagKey && flagValue) {
                    entity.addStartActivityParamEntities(key, value);
                } else {
                    return null;
                }
            }
        }
        return entity;
    }

    /**
     * Rejects null, empty and strings starting with a space; e.g. " a" fails while "a " passes,
     * and a string led by a tab also passes.
     */
    private boolean isValidKeyOrValue(String string) {
        boolean flag = !TextUtils.isEmpty(string) ? true : false;
        if (flag) {
            if (string.startsWith(" ")) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * keyremapCtrlAidl is not counted, so a connection to the older service alone still sends
     * public calls down the non-AIDL path.
     */
    private boolean isAidl() {
        return ((this.wd200ProgrammableKeyAidl != null) || (this.programmableKeyAidl != null) || (this.programmableKeyApiAidl != null));

    }

    /**
     * Binds and checks the interfaces again even when the caller already did. A missing code
     * becomes -1 and the message is copied as given; a null reply throws inside the try and, like
     * a remote exception, comes back as code 1 with the exception's message.
     */
    private Bundle importSettingsByAidl(String folderPath) {

        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.importSettings(folderPath);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.importSettings(folderPath);
            } else {
                bundleHandout = programmableKeyApiAidl.importSettings(folderPath);
            }
            int errorCode = bundleHandout.getInt(BUNDLE_ERROR_CODE, -1);
            String strErrorMsg = bundleHandout.getString(BUNDLE_ERROR_MSG);

            return setBundleResult(errorCode, strErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
    }

    /**
     * Same dispatch and repacking as importSettingsByAidl; the folder already ends in "/" when
     * called from exportKeyMappings.
     */
    private Bundle exportSettingsByAidl(String folderPath) {

        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.exportSettings(folderPath);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.exportSettings(folderPath);
            } else {
                bundleHandout = programmableKeyApiAidl.exportSettings(folderPath);
            }

            int errorCode = bundleHandout.getInt(BUNDLE_ERROR_CODE, -1);
            String strErrorMsg = bundleHandout.getString(BUNDLE_ERROR_MSG);

            return setBundleResult(errorCode, strErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
    }

    /**
     * Same dispatch and repacking, with no folder argument.
     */
    private Bundle resetSettingsByAidl() {

        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.resetSettings();
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.resetSettings();
            } else {
                bundleHandout = programmableKeyApiAidl.resetSettings();
            }

            int errorCode = bundleHandout.getInt(BUNDLE_ERROR_CODE, -1);
            String strErrorMsg = bundleHandout.getString(BUNDLE_ERROR_MSG);

            return setBundleResult(errorCode, strErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
    }

    /**
     * The param Bundles may be null when the caller gave no pairs or, for activity params, a
     * numeric key code; they are forwarded as they are.
     */
    private Bundle setKeymappingByAidl(String keyName, String keyCode, boolean wakeup, String downAction, Bundle downParams,
                                       String upAction, Bundle upParams, Bundle activityParams) {

        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.setKeymapping(keyName, keyCode, wakeup, downAction,
                        downParams, upAction, upParams, activityParams);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.setKeymapping(keyName, keyCode, wakeup, downAction,
                        downParams, upAction, upParams, activityParams);
            } else {
                bundleHandout = programmableKeyApiAidl.setKeymapping(keyName, keyCode, wakeup, downAction,
                        downParams, upAction, upParams, activityParams);
            }

            int errorCode = bundleHandout.getInt(BUNDLE_ERROR_CODE, -1);
            String strErrorMsg = bundleHandout.getString(BUNDLE_ERROR_MSG);

            return setBundleResult(errorCode, strErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }

    }

    /**
     * Unlike the other dispatchers it returns the service's Bundle itself, so callers see every
     * key the service put in it, not only errorCode and errorMsg, and a null reply is returned as
     * null.
     */
    private Bundle getKeymapping(String keyName) {

        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.getKeymapping(keyName);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.getKeymapping(keyName);
            } else {
                bundleHandout = programmableKeyApiAidl.getKeymapping(keyName);
            }

            return bundleHandout;
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }

    }

    /**
     * Also returns the service's reply unchanged, including a null reply, rather than repacking
     * code and message.
     */
    private Bundle resetKeymapping(String keyName) {

        if (Machine.TB85Plus) {
            return setBundleResult(RESULT_CODE_ERROR, "device not supported");
        }
        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.resetKeymapping(keyName);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.resetKeymapping(keyName);
            } else {
                bundleHandout = programmableKeyApiAidl.resetKeymapping(keyName);
            }

            return bundleHandout;
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }

    }

    /**
     * AIDL half of enableKeyMapping; binds and checks again, then repacks the reply with -1 for a
     * missing code, as the other repacking dispatchers do.
     */
    private Bundle enableKeymapping(boolean enabled) {

        if (!mServiceHandler.bindService())
            return setBundleResult(RESULT_CODE_ERROR, "Bind KeymapService failed");
        if (!isAidl()) {
            return setBundleResult(RESULT_CODE_ERROR, "AIDL is null");
        }

        try {
            Bundle bundleHandout;
            if (programmableKeyAidl != null) {
                bundleHandout = programmableKeyAidl.enableKeymapping(enabled);
            } else if (wd200ProgrammableKeyAidl != null) {
                bundleHandout = wd200ProgrammableKeyAidl.enableKeymapping(enabled);
            } else {
                bundleHandout = programmableKeyApiAidl.enableKeymapping(enabled);
            }

            int errorCode = bundleHandout.getInt(BUNDLE_ERROR_CODE, -1);
            String strErrorMsg = bundleHandout.getString(BUNDLE_ERROR_MSG);

            return setBundleResult(errorCode, strErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
    }
}
