/*
 * Controls an external software-update service app by sending it explicit broadcasts that ask it
 * to export, import or reset its configuration, and it reports each outcome as a Bundle holding an
 * int code and a message. Export and import pass the configuration through a file path. Export
 * asks the service to write the file and then polls until the file appears, while import checks
 * that the file exists before asking the service to read it. updateConfig chains these steps: it
 * exports into the external cache directory, decrypts the key=value lines, replaces the given
 * values, re-encrypts the text and imports the result. The application context sits in a static
 * field, so the most recently constructed instance's context serves all instances.
 */
package com.drametix.api.uapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileHelper;
import com.drametix.api.util.Encryption;

import java.io.File;

/**
 * <pre>
 * SoftwareUpdateCtrl : Software Update Service( Drametix Software Update Service) control.
 * </pre>
 */
public class SoftwareUpdateCtrl {
    private static final String TAG = "DrametixSDK";

    /**
     * Package, action and receiver class that each broadcast targets; setClassName makes the
     * intent explicit, so it is delivered only to that receiver component.
     */
    private static final String PKG_USUS = "com.drametix.usus";
    private static final String ACTION_USUS_API = "usus.API";
    private static final String CLS_USUS_API = "com.drametix.usus.ApiReceiver";
    /**
     * Values of the "function" extra that tell the receiver which operation to run.
     */
    static final String FUNC_IMPORT = "import";
    static final String FUNC_EXPORT = "export";
    static final String FUNC_RESET = "reset";
    /**
     * File name appended to the external cache path in updateConfig; its contents are read and
     * written through Encryption, not as plain text.
     */
    private static final String CONF_FILE = "/usus_config.stxt";
    /**
     * Key prefixes matched with startsWith against each line of the decrypted configuration; a
     * matched line is rewritten whole as key=value.
     */
    private static final String CONF_KEY_SERVER_URL = "ServerUrl";
    private static final String CONF_KEY_OP_MODE = "OperationMode";
    private static final String CONF_KEY_POLICY_INSTALLED = "AppUpdatesPolicy";
    private static final String CONF_KEY_POLICY_INSTALLED_LIST = "SelectedApps";
    private static final String CONF_KEY_POLICY_NEW = "NewAppsPolicy";
    private static final String CONF_KEY_PASSCODE = "Passcode";

    public static final String KEY_STEP = "ususStep";
    public static final String KEY_SERVER_URL = "ususServerURL";
    public static final String KEY_OP_MODE = "ususOpMode";
    public static final String KEY_POLICY_INSTALLED = "ususUpdatePolicyInstalled";
    public static final String KEY_POLICY_INSTALLED_LIST= "ususUpdatePolicyInstalledAppList";
    public static final String KEY_POLICY_NEW = "ususUpdatePolicyNew";
    public static final String KEY_PASSCODE = "ususPasscode";

    /**
     * Keys of the result Bundle built by setBundleResult; the value under BUNDLE_ERROR_CODE is
     * RESULT_CODE_SUCCESS or RESULT_CODE_ERROR.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final String KEY_ACTION = "ususAction";
    public static final String KEY_CONF_FILE_PATH = "ususConfFilePath";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;


    /**
     * Static, so every instance shares it and each constructor call overwrites it; all methods
     * below dereference it, so an instance must be constructed first.
     */
    private static Context mContext;

    /**
     * Public constructor.
     *
     * @param context .
     */
    public SoftwareUpdateCtrl(Context context) {
        // Keeps the application context rather than the caller's context, so a passed Activity is
        // not held by the static field.
        mContext = context.getApplicationContext();
    }
    
    /**
     * Builds the result Bundle that each public method returns; callers test the code, and the
     * message is for logs and display.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt(SoftwareUpdateCtrl.BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(SoftwareUpdateCtrl.BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }

    /**
     * Update the USUS server configurations.
     * @param serverUrl The USUS server address. Example: http://usus.example:8888/usus
     * @param opmode The mode to send SFC when an application update is
     * available or an application's GUEST SFC file is updated.	
     * 			0: Eventually 
     * 			1: Immediately
     * 			2: Request Before Task
     * 			3: Disabled	
     * @param policyInstalled The management policies for installed applications. 
     * 			0: Disabled 
     * 			1: Auto-check for updates. 
     * 			2: Apply all available updates. 
     * @param selectedApps The installed applications that you want to apply updates.
     * 			Use '|' to separate two application names.
     * @param policyNew The management policies for new applications. 
     * 			0: Auto-check. 
     * 			1: Disabled. 
     * @param passcode Protect setup from unauthorized change.
     * @return <code>0: success, 1: error</code>.
     * <p>If error, returns the error reason.( Check on {@link #BUNDLE_ERROR_MSG}.)
     *
     */
    @SuppressLint("NewApi")
    public Bundle updateConfig(String serverUrl, int opmode, int policyInstalled,
                               String selectedApps, int policyNew, String passcode) {
        Log.i(TAG, "SoftwareUpdateCtrl, updateConfig(), serverUrl:" + serverUrl
                + ", opmode:" + opmode
                + ", policyInstalled:" + policyInstalled
                + ", selectedApps:" + selectedApps
                + ", policyNew:" + policyNew
                + ", passcode:" + (TextUtils.isEmpty(passcode) ? passcode : "****"));

        Bundle bundle;

        // A null or empty serverUrl or selectedApps is rejected first; the success bundle set
        // below is replaced by every later return.
        if(TextUtils.isEmpty(serverUrl)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig() failed: serverUrl cannot be empty.");
            return bundle;
        } else if(TextUtils.isEmpty(selectedApps)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig() failed: selectedApps cannot be empty.");
            return bundle;
        } else {
            bundle = setBundleResult(RESULT_CODE_SUCCESS, "StageGoCtrl, setReportPath success");
        }

        // Allowed ranges are opmode 0..3, policyInstalled 0..2 and policyNew 0..1; any other
        // value, for example opmode 4, returns an error before any file is touched.
        switch (opmode) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            default:
                bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
                return bundle;
        }

        switch (policyInstalled) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
                return bundle;
        }
        switch (policyNew) {
            case 0:
            case 1:
                break;
            default:
                bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
                return bundle;
        }

        // The working copy lives in the app's external cache directory; an older copy is deleted
        // so the wait below can succeed only on a file written by this export.
        String tmpConfPath = mContext.getExternalCacheDir().getPath() +	CONF_FILE;
        File tmpConf = new File(tmpConfPath);

        if(tmpConf.exists()) {
            tmpConf.delete();
        }

        // The result of exportSettings is not checked here; the existence loop and the read that
        // follows detect a file that never appeared.
        exportSettings(tmpConfPath);

        // Checks for the file 11 times with a 100 ms sleep after each check, about 1.1 s in total,
        // then falls through so the read below reports any failure.
        int count = 0;
        while(true) {
            if(tmpConf.exists()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {}
            if(++count > 10) {
                break;
            }
        }

        String plain;
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);

        // The file holds ciphertext; it is read whole through FileCtrl, decrypted and decoded as
        // UTF-8, and any exception thrown along the way returns an error carrying the exception
        // message.
        try {
            Bundle rb = fileCtrl.readFromFile(tmpConfPath);
            byte[] cipher = rb.getByteArray(FileCtrl.BUNDLE_DATA);
            plain = new String(Encryption.Decrypt(cipher), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, String.format("SoftwareUpdateCtrl, updateConfig IOException: %s", e.getMessage()));
            return bundle;
        }
        if (plain == null) {
            Log.e(TAG, "Plain text is null");

            bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig, Plain text is null");
            return bundle;
        }

        // Each line is key=value, and a line starting with a known key is replaced whole; for
        // example, "OperationMode=0" with opmode 2 becomes "OperationMode=2". Lines matching no
        // key stay unchanged, and keys absent from the file are not added.
        String[] confs = plain.split("\n");
        for (int i = 0; i < confs.length; i++) {
            if(confs[i].startsWith(CONF_KEY_SERVER_URL) && serverUrl != null) {
                confs[i] = String.format("%s=%s", CONF_KEY_SERVER_URL, serverUrl);
            } else if(confs[i].startsWith(CONF_KEY_OP_MODE) && opmode != -1) {
                confs[i] = String.format("%s=%d", CONF_KEY_OP_MODE, opmode);
            } else if(confs[i].startsWith(CONF_KEY_POLICY_INSTALLED) && policyInstalled != -1) {
                confs[i] = String.format("%s=%d", CONF_KEY_POLICY_INSTALLED, policyInstalled);
            } else if(confs[i].startsWith(CONF_KEY_POLICY_INSTALLED_LIST) && selectedApps != null) {
                confs[i] = String.format("%s=%s", CONF_KEY_POLICY_INSTALLED_LIST, selectedApps);
            } else if(confs[i].startsWith(CONF_KEY_POLICY_NEW)) {
                confs[i] = String.format("%s=%d", CONF_KEY_POLICY_NEW, policyNew);
            } else if(confs[i].startsWith(CONF_KEY_PASSCODE) && passcode != null) {
                confs[i] = String.format("%s=%s", CONF_KEY_PASSCODE, passcode);
            }
        }

        // String.split drops trailing empty strings, so a text made only of newlines yields an
        // empty array and is rejected here.
        if(confs.length < 1) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed. config is empty");
            return bundle;
        }

        // Rejoins the lines with "\n"; a trailing newline in the exported text is not restored,
        // because split already dropped it.
        StringBuilder sb = new StringBuilder(confs[0]);

        if(confs.length > 1) {
            for (int i = 1; i < confs.length; i++) {
                sb.append("\n");
                sb.append(confs[i]);
            }
        }

        String s = sb.toString();
        // Re-encrypts the text and overwrites the same working file, so the import reads the
        // edited settings.
        try {
            byte[] cipher = Encryption.Encrypt(s.getBytes("UTF-8"));
            fileCtrl.writeToFile(tmpConfPath, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, String.format("SoftwareUpdateCtrl, updateConfig Exception: %s", e.getMessage()));
            return bundle;
        }

        // Success here only means the file existed and the import broadcast was sent; the service
        // applies it asynchronously, and no confirmation is awaited.
        Bundle importResult = importSettings(tmpConfPath);
        int ErrCode = importResult.getInt(BUNDLE_ERROR_CODE);
        if(ErrCode == RESULT_CODE_SUCCESS) {
            bundle = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, updateConfig success");
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
        }

        return bundle;
    }

    /**
     * Export the USUS server configuration.
     * @param filepath the file path to save USUS server configuration.
     * @return <code>0: success, 1: error</code>.
     * <p>If error, returns the error reason.( Check on {@link #BUNDLE_ERROR_MSG}.)
     *
     */
    public Bundle exportSettings(String filepath) {
    	Log.i(TAG, "SoftwareUpdateCtrl, exportSettings(), filepath:" + filepath);

    	Bundle bundle;
    	
    	if(TextUtils.isEmpty(filepath)) {
			bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, exportSettings() failed: filepath cannot be empty.");
			return bundle;
		} else {
			bundle = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, exportSettings success");
		}

		try {
            // The path goes through FileHelper before use, and the converted path is the one sent
            // to the service and polled.
            filepath = FileHelper.getPathForPA760A9AndEA630A9(mContext, filepath);

			// Asks the service to write its configuration to the path; sendBroadcast returns at
			// once, so completion is detected by polling for the file.
			Intent intent = new Intent(ACTION_USUS_API);
	    	intent.putExtra("function", FUNC_EXPORT);
	    	intent.putExtra("path", filepath);
	    	intent.setClassName(PKG_USUS, CLS_USUS_API);
	    	mContext.sendBroadcast(intent);
	    	
	    	FileCtrl fileCtrl;
	    	Bundle ebundle;
	    	// Sets a deadline five seconds ahead; with 100 ms sleeps this allows about 50
	    	// existence checks.
	    	long timeout = System.currentTimeMillis() + 5000; // Default timeout: 5 secs
	    	fileCtrl = FileCtrl.getInstance(mContext);
	    	
	    	while (true) {
				Thread.sleep(100);
				// Check if file exists.
				ebundle = fileCtrl.exists(filepath);
				// The loop ends when FileCtrl reports that the file exists or returns any code
				// other than RESULT_CODE_ERROR; once the deadline passes, it returns an error
				// instead.
				if(ebundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
					break;
				if(System.currentTimeMillis() > timeout) {
					return setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, exportSettings failed");	
				} else if(ebundle.getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_ERROR) {
					break;
				}
			}
		} catch (Exception e) {
			// An interrupted sleep or a failing broadcast lands here and turns the result into an
			// error carrying the exception message.
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR, String.format("SoftwareUpdateCtrl, exportSettings Exception: %s", e.getMessage()));
		}

		return bundle;
    }

    /**
     * Import the USUS server configuration.
     * @param filepath the file path of USUS server configuration.
     * @return <code>0: success, 1: error</code>.
     * <p>If error, returns the error reason.( Check on {@link #BUNDLE_ERROR_MSG}.)
     *
     */
    public Bundle importSettings(String filepath) {
    	Log.i(TAG, "SoftwareUpdateCtrl, importSettings(), filepath:" + filepath);

    	Bundle bundle;
    	
    	if(TextUtils.isEmpty(filepath)) {
			bundle = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, importSettings() failed: filepath cannot be empty.");
			return bundle;
		} else {
			bundle = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, importSettings success");
		}

		try {
            // Uses the same path conversion as exportSettings, so the existence check and the
            // broadcast both use the converted path.
            filepath = FileHelper.getPathForPA760A9AndEA630A9(mContext, filepath);

	    	FileCtrl fileCtrl;
	    	Bundle ebundle;
	    	fileCtrl = FileCtrl.getInstance(mContext);
	    	ebundle = fileCtrl.exists(filepath);
	    	// The import is refused when FileCtrl reports the file missing, and no broadcast is
	    	// sent in that case.
	    	if(ebundle.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR) {
				return setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, importSettings failed");
			} else {
				// The result stays success once this broadcast is sent, whether or not the service
				// reads the file.
				Intent intent = new Intent(ACTION_USUS_API);
				intent.putExtra("function", FUNC_IMPORT);
				intent.putExtra("path", filepath);
				intent.setClassName(PKG_USUS, CLS_USUS_API);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR, String.format("SoftwareUpdateCtrl, importSettings Exception: %s", e.getMessage()));
		}

		return bundle;
    }
    
    /**
     * Reset the USUS server configuration.
     * @return <code>0: success, 1: error</code>.
     * <p>If error, returns the error reason.( Check on {@link #BUNDLE_ERROR_MSG}.)
     *
     */
    public Bundle resetSettings() {
    	// The result starts as success and becomes an error only if building or sending the
    	// broadcast throws.
    	Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, resetSettings success");
    	
    	Log.i(TAG, "SoftwareUpdateCtrl, resetSettings()");
    	
    	try {
    		// Unlike export and import, no "path" extra is sent; the receiver gets only the reset
    		// function name.
    		Intent intent = new Intent(ACTION_USUS_API);
    		intent.putExtra("function", FUNC_RESET);
    		intent.setClassName(PKG_USUS, CLS_USUS_API);
    		mContext.sendBroadcast(intent);
    	} catch (Exception e) {
    		e.printStackTrace();
    		bundle = setBundleResult(RESULT_CODE_ERROR, String.format("SoftwareUpdateCtrl, resetSettings Exception: %s", e.getMessage()));
    	}
    	
    	return bundle;
    }
}
