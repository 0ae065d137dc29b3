/*
 * Keeps a JSON settings file at a fixed external-storage path and reports each outcome as a Bundle
 * with an error code and message. Each single-value setter logs its input and passes a key and
 * value to SetData. SetData reads the current file through LoadMoboLinkConfigFileToJsonObject,
 * which fills in defaults for absent keys, replaces that one key and writes the whole object back.
 * SetMoboLinkConfig skips the read and writes a new object built only from its arguments. The
 * constructor must run first, because writes use the application context it stores in a static
 * field.
 */
package com.drametix.api.uapps;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MoboLinkCtrl {

    private final static String TAG = "DrametixSDK";

    /**
     * Keys of the Bundle that every public method returns. The code stored under BUNDLE_ERROR_CODE
     * is RESULT_CODE_SUCCESS (0) or RESULT_CODE_ERROR (1).
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * One file shared by all instances; the loader and both write paths use this path.
     */
    private static String ConfigFilePath = "/sdcard/MoboLink.conf";
    /**
     * Key names inside the config file. MESSAGE_NOTIFICATION has no setter and gets a value only
     * from the loader's defaults.
     */
    private final String SERVER_URL = "serverURL";
    private final String REBOOTSTRAP = "rebootstrap";
    private final String SHOW_UI = "showUI";
    private final String AUTO_RUN = "autoRun";
    private final String CONNECTION_NOTIFICATION = "connectionNotification";
    private final String EVENT_NOTIFICATION = "eventNotification";
    private final String MESSAGE_NOTIFICATION = "messageNotification";
    private final String USER_CONFIGURABLE = "userConfigurable";

    /**
     * Static, so all instances write with the context stored by the most recent constructor call.
     */
    private static Context mContext;


    public MoboLinkCtrl(Context context ) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds the result Bundle. Public methods report failures through this instead of throwing.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Set URL to MoboLink Server
     */
    public Bundle SetServerURL(String serverURL) {
        Log.i(TAG, "MoboLinkCtrl, SetServerURL(), serverURL:"+serverURL);
        Bundle bundle = null;
        // Null and "" both fail here before the pattern check, so the file is not touched.
        if (TextUtils.isEmpty(serverURL) ) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
            return bundle;
        }

        String pattern = "https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(serverURL);
        if (!m.matches()) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
            return bundle;
        }

        bundle = SetData(SERVER_URL, serverURL);
        return bundle;
    }

    /**
     * Enable re-provision process to MoboLink Server
     */
    public Bundle SetRebootstrap(Boolean rebootstrap) {
        Log.i(TAG, "MoboLinkCtrl, SetRebootstrap(), rebootstrap:"+rebootstrap);
        Bundle bundle = null;
        bundle = SetData(REBOOTSTRAP, rebootstrap);
        return bundle;
    }

    /**
     * Show UI notification
     */
    public Bundle SetShowUI(Boolean showUI) {
        Log.i(TAG, "MoboLinkCtrl, SetRebootstrap(), SetShowUI:"+showUI);
        Bundle bundle = null;
        bundle = SetData(SHOW_UI, showUI);
        return bundle;
    }

    /**
     * Connection Notification
     */
    public Bundle SetConnectionNotification(Boolean connectionNotification) {
        Log.i(TAG, "MoboLinkCtrl, SetConnectionNotification(), connectionNotification:"+connectionNotification);
        Bundle bundle = null;
        bundle = SetData(CONNECTION_NOTIFICATION, connectionNotification);
        return bundle;
    }

    /**
     * Event Notification
     */
    public Bundle SetEventNotification(Boolean eventNotification) {
        Log.i(TAG, "MoboLinkCtrl, SetEventNotification(), eventNotification:"+eventNotification);
        Bundle bundle = null;
        bundle = SetData(EVENT_NOTIFICATION, eventNotification);
        return bundle;
    }

    /**
     * User configurable setting
     */
    public Bundle SetUserConfigurable(Boolean userConfigurable) {
        Log.i(TAG, "MoboLinkCtrl, SetUserConfigurable(), userConfigurable:"+userConfigurable);
        Bundle bundle = null;
        bundle = SetData(USER_CONFIGURABLE, userConfigurable);
        return bundle;
    }

    /**
     * Auto run setting
     */
    public Bundle SetAutoRun(Boolean autoRun) {
        Log.i(TAG, "MoboLinkCtrl, SetAutoRun(), autoRun:"+autoRun);
        Bundle bundle = null;
        bundle = SetData(AUTO_RUN, autoRun);
        return bundle;
    }

    /**
     * Read-modify-write of one key, so every other key already in the file, including unknown
     * ones, is carried over. Any failure while loading, parsing or writing is caught and becomes
     * an error bundle that includes the exception message. If parsing fails, nothing is written.
     */
    private Bundle SetData(String dataName, final Object data) {
        Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS, "MoboLinkCtrl, Set"+dataName+" success");
        try {
            JSONObject json = LoadMoboLinkConfigFileToJsonObject();
            // JSONObject.put with a null value removes the key, so a null server URL is stored as
            // "" to keep the key present. SetServerURL itself never passes null.
            if( dataName.equals(SERVER_URL) && (data == null)) {
                json.put(dataName, "");
            } else {
                // A null Boolean removes the key here; the loader puts its default back on the
                // next read.
                json.put(dataName, data);
            }

            FileCtrl fCtrl = FileCtrl.getInstance(mContext);
            // Android's org.json writes each / as \/; the replace stores URLs with plain slashes.
            fCtrl.writeUTF8ToFile(ConfigFilePath, json.toString().replace("\\/", "/"));
        } catch (Exception e) {
            bundle = setBundleResult(RESULT_CODE_ERROR, String.format("MoboLinkCtrl, Set"+dataName+" exception: %s",
                    e.getMessage()));
        }
        return bundle;
    }

    /**
     * Set MoboLink config file by code
     */
    public Bundle SetMoboLinkConfig(final String serverUrl,
                                    final Boolean rebootstrap,
                                    final Boolean showUI,
                                    final Boolean connectionNotification,
                                    final Boolean eventNotification,
                                    final Boolean userConfigurable,
                                    final Boolean autoRun) {
        // Preset to success; only the catch below replaces it.
        Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS, "MoboLinkCtrl, SetMoboLinkCtrl success");
        Log.i(TAG, "MoboLinkCtrl, SetMoboLinkConfig(), serverUrl:"+serverUrl+
                ", rebootstrap:"+rebootstrap+
                ", showUI:"+showUI+
                ", connectionNotification:"+connectionNotification+
                ", eventNotification:"+eventNotification+
                ", userConfigurable:"+userConfigurable+
                ", autoRun:"+autoRun );
        // Null becomes "" so the serverURL key is still written, since putting null would drop it.
        String url = serverUrl;
        if( url == null ) {
            url = "";
        }
        try {
            // A fresh object, not the loaded file. Keys that are not among the arguments, such as
            // messageNotification, vanish from the file, and null Booleans leave their keys out
            // until the next load restores their defaults.
            JSONObject json = new JSONObject();
            json.put(SERVER_URL, url);
            json.put(REBOOTSTRAP, rebootstrap);
            json.put(SHOW_UI, showUI);
            json.put(AUTO_RUN,autoRun);
            json.put(CONNECTION_NOTIFICATION, connectionNotification);
            json.put(EVENT_NOTIFICATION, eventNotification);
            json.put(USER_CONFIGURABLE, userConfigurable);

            FileCtrl fCtrl = FileCtrl.getInstance(mContext);
            fCtrl.writeUTF8ToFile(ConfigFilePath, json.toString().replace("\\/", "/"));
        } catch (Exception e) {
            bundle = setBundleResult(RESULT_CODE_ERROR, String.format("MoboLinkCtrl, SetMoboLinkConfig exception: %s", e.getMessage()));
        }
        return bundle;
    }

    /**
     * Returns the file's JSON with a default filled in for each of the eight known keys that is
     * missing. If the file does not exist, it returns an object holding only those defaults. The
     * defaults are serverURL "", showUI and userConfigurable true, and false for every other flag.
     */
    private JSONObject LoadMoboLinkConfigFileToJsonObject() throws JSONException, IOException, Exception {
        File file = new File(ConfigFilePath);
        JSONObject json = new JSONObject();
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(ConfigFilePath));
            StringBuilder sb = new StringBuilder();
            try {
                // Lines are joined without their line breaks, since JSON does not need them
                // between tokens.
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                }
            } finally {
                // The finally block closes the reader even when readLine throws.
                br.close();
            }
            Log.d(TAG, "json="+sb.toString());
            // A file that is not valid JSON throws here. SetData then reports an error and does
            // not rewrite the file.
            json = new JSONObject(sb.toString());
            if (!json.has(SERVER_URL)) {
                json.put(SERVER_URL, "");
            }
            if (!json.has(REBOOTSTRAP)) {
                json.put(REBOOTSTRAP, false);
            }
            if (!json.has(SHOW_UI)) {
                json.put(SHOW_UI, true);
            }
            if (!json.has(AUTO_RUN)) {
                json.put(AUTO_RUN, false);
            }
            if (!json.has(CONNECTION_NOTIFICATION)) {
                json.put(CONNECTION_NOTIFICATION, false);
            }
            if (!json.has(EVENT_NOTIFICATION)) {
                json.put(EVENT_NOTIFICATION, false);
            }
            if (!json.has(MESSAGE_NOTIFICATION)) {
                json.put(MESSAGE_NOTIFICATION, false);
            }
            if (!json.has(USER_CONFIGURABLE)) {
                json.put(USER_CONFIGURABLE, true);
            }
        }
        else {
            json.put(SERVER_URL, "");
            json.put(REBOOTSTRAP, false);
            json.put(SHOW_UI, true);
            json.put(AUTO_RUN, false);
            json.put(CONNECTION_NOTIFICATION, false);
            json.put(EVENT_NOTIFICATION, false);
            json.put(MESSAGE_NOTIFICATION, false);
            json.put(USER_CONFIGURABLE, true);
        }
        return json;
    }
}
