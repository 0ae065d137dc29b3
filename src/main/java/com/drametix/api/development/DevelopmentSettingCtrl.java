/*
 * Lets an app switch three settings, identified by the keys
 * force_desktop_mode_on_external_displays, enable_freeform_support and force_resizable_activities,
 * through a separately installed service, by calling its setGenericItem with a fixed key and a
 * boolean. Instances share static state: the application context, a single ServiceHandler built by
 * the first constructor, the AIDL proxy that the connection callback keeps up to date, and a
 * package check that runs once. Each setter tries to bind and takes a ticket. If a proxy is
 * connected it calls the proxy, then releases the ticket and returns a Bundle with errorCode and
 * errorMsg.
 */
package com.drametix.api.development;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IDevelopmentSettingCtrlAidl;

import java.util.List;

public class DevelopmentSettingCtrl {

    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG  = "errorMsg";

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR   = 1;


    private static final String TAG = "DrametixSDK_DevelopmentSetting";

    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.developmentsetting";

    /**
     * These keys are passed unchanged to setGenericItem, and each public setter is fixed to one of
     * them.
     */
    private static final String FORCE_DESKTOP_MODE_KEY      = "force_desktop_mode_on_external_displays";
    private static final String ENABLE_FREEFORM_SUPPORT_KEY = "enable_freeform_support";
    private static final String FORCE_RESIZABLE_KEY = "force_resizable_activities";


    private static Context mContext   = null;
    private static IDevelopmentSettingCtrlAidl SettingCtrlAidl = null;
    /**
     * This is -1 before the package scan, then 1 if the package is found or 0 if not; in this
     * class no method reads it after the scan.
     */
    private static int mServiceChecked = -1;
    private static ServiceHandler mServiceHandler = null;



    public DevelopmentSettingCtrl(Context context) {
        // Static fields are shared, so each construction replaces the stored context, but only the
        // first one creates the handler and runs the scan.
        mContext = context.getApplicationContext();

        if (mServiceHandler == null){
            mServiceHandler = new ServiceHandler( mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if (mServiceChecked == -1 ) {
            checkSettingCtrlService();
        }


    }

    /**
     * Looks for an exact package-name match among the installed applications and records 1 or 0;
     * the guard keeps it from running again once a result is stored.
     */
    private void checkSettingCtrlService () {
        if ( mServiceChecked == -1 ) {

            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            boolean isFound = false;
            for(ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)){
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                Log.i(TAG, "DevelopmentSettingCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "DevelopmentSettingCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }

        }
    }

    /**
     * Builds a new Bundle holding only the two error fields; a null message is kept as null.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg){
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }
    /**
     * The setters reach the service only through the proxy set here; disconnection or a dead
     * binding clears it, so every setter checks it for null.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, String.format("DevelopmentSettingCtrl, Service %s is connected", componentName.getShortClassName() ));
                SettingCtrlAidl = IDevelopmentSettingCtrlAidl.Stub.asInterface(iBinder);
            }
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, String.format("DevelopmentSettingCtrl, Service %s is disconnected", componentName.getShortClassName() ));
                SettingCtrlAidl = null;
            }
            public void onBindingDied(ComponentName componentName){
                SettingCtrlAidl = null;
            }
        };
        return sc;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        // Rejects only a thread whose looper is the main looper; worker threads with or without a
        // looper pass.
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException exc = new IllegalStateException("calling this from your main thread can lead to deadlock");
            throw exc;
        }
    }

    /**
     * On the main thread this logs the exception and returns false without asking the handler to
     * bind.
     */
    private boolean tryToBindService() {
        try{
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex){
            ex.printStackTrace();
            return false;
        }
        return mServiceHandler.bindService();
    }


    /**
     * The result of tryToBindService is ignored, so the call goes ahead whenever the proxy is
     * non-null. A proxy left from an earlier connection is therefore used even from the main
     * thread, and with no proxy the result is errorCode 1 with "SettingCtrlAidl is null."
     */
    public Bundle setDesktopMode(boolean enabled) {
        Bundle result;

        tryToBindService();
        // The ticket is taken on every path and released just before the return.
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "DevelopmentSettingCtrl, setDesktopMode(), enabled: " + enabled );
        if (SettingCtrlAidl != null) {
            try {
                Bundle tmpResult = SettingCtrlAidl.setGenericItem(FORCE_DESKTOP_MODE_KEY, enabled);

                // Bundle.getInt yields 0 when the key is absent, so a reply lacking errorCode
                // reads as RESULT_CODE_SUCCESS.
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("SettingCtrlAidl.setDesktopMode exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "SettingCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Follows the same flow as setDesktopMode with the freeform key; for example,
     * setFreeformSupport(true) sends ("enable_freeform_support", true).
     */
    public Bundle setFreeformSupport(boolean enabled) {
        Bundle result;

        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "DevelopmentSettingCtrl, setFreeformSupport(), enabled: " + enabled );
        if (SettingCtrlAidl != null) {
            try {
                Bundle tmpResult = SettingCtrlAidl.setGenericItem(ENABLE_FREEFORM_SUPPORT_KEY, enabled);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("SettingCtrlAidl.setFreeformSupport exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "SettingCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }
    /**
     * Follows the same flow with the resizable key; the three setters differ only in the key, the
     * log text and the exception message text.
     */
    public Bundle setResizableActivities(boolean enabled) {
        Bundle result;

        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "DevelopmentSettingCtrl, setResizableActivities(), enabled: " + enabled );
        if (SettingCtrlAidl != null) {
            try {
                Bundle tmpResult = SettingCtrlAidl.setGenericItem(FORCE_RESIZABLE_KEY, enabled);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("SettingCtrlAidl.setResizableActivities exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "SettingCtrlAidl is null.");
        }

        // Released after both the success and the error branches, so no ticket is kept once the
        // method returns.
        mServiceHandler.releaseTicket(ticket);

        return result;
    }


}
