/*
 * Wraps one remote call, setAdbDebugging, made through a bound service in the PKG_API_SERVICE
 * package, and returns its outcome as a Bundle holding BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG. The
 * service handler, the package-check flag, the context and the service proxy are static, so every
 * instance shares them. The constructor creates the handler once, with a connection callback that
 * sets and clears the proxy, and it scans the installed packages once. A call binds first,
 * refusing to do so on the main thread, then takes a ticket from the handler, calls the proxy only
 * when it is bound and set, copies the reply into a new Bundle and hands the ticket back.
 */
package com.drametix.api.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.ISecurityCtrlAidl;

import java.util.List;

public class SecurityCtrl {
    private static final String TAG = "DrametixSDK";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.security";
    private static ServiceHandler mServiceHandler;
    /**
     * Three states: -1 means the package scan has not run, 1 means the package was found and 0
     * means it was not; in this class it is read only to skip repeating the scan.
     */
    private static int mServiceChecked = -1;
    private static Context mContext;
    /**
     * Written by the connection callbacks and read by setAdbDebugging, which must run off the main
     * thread, so volatile makes the latest write visible across threads.
     */
    private static volatile ISecurityCtrlAidl SecurityCtrlAidl;

    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * Because the fields are static, only the first construction creates the handler, while each
     * later one still replaces mContext with its own application context.
     */
    public SecurityCtrl(Context context) {
        mContext = context.getApplicationContext();
        if (mServiceHandler == null)
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE,
                    ACTION_BIND_SERVICE, createServiceConnectionCallback());
        if (mServiceChecked == -1)
            checkSecurityCtrlService();
    }

    private void checkSecurityCtrlService() {
        if (mServiceChecked != -1)
            return;

        PackageManager pm = mContext.getPackageManager();
        // Flag 0 requests the plain list; the loop stops at the first exact package-name match.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean isFound = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                isFound = true;
                break;
            }
        }

        if (isFound) {
            Log.i(TAG, "SecurityCtrl, package " + PKG_API_SERVICE + " is found.");
            mServiceChecked = 1;
        } else {
            Log.e(TAG, "SecurityCtrl, package " + PKG_API_SERVICE + " is not found");
            mServiceChecked = 0;
        }
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("SecurityCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface turns the raw binder into the typed AIDL interface that
                // setAdbDebugging calls through.
                SecurityCtrlAidl = ISecurityCtrlAidl.Stub.asInterface(service);
            }

            // Called when the connection with the service disconnected
            // unexpectedly
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("SecurityCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes setAdbDebugging return an error Bundle instead of
                // calling a dead binder.
                SecurityCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                SecurityCtrlAidl = null;
            }
        };
        return sc;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        // check which thread is now in.
        Looper looper = Looper.myLooper();
        // A thread with no Looper gets null from myLooper and passes; only a caller on the
        // context's main looper is rejected.
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            // On the main thread no bind is attempted and the caller sees false, which
            // setAdbDebugging reports as an error.
            return false;
        }
        return mServiceHandler.bindService();
    }

    /**
     * Enable or disable USB debugging.
     *
     * @param enabled set true to enable USB debugging, set false to disable USB
     *                debugging.
     * @return a Bundle include error code and error message.
     * <p>BUNDLE_ERROR_CODE : RESULT_CODE_SUCCESS : success. RESULT_CODE_ERROR : error,
     * please check BUNDLE_ERROR_MSG.
     * <p>BUNDLE_ERROR_MSG : error message of bundle value 'BUNDLE_ERROR_CODE'.</p>
     */
    public Bundle setAdbDebugging(boolean enabled) {
        Bundle result;
        boolean bound = tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "SecurityCtrl, setAdbDebugging(), enabled: " + enabled);
        // Both checks are needed, because bindService can report success before onServiceConnected
        // has set the proxy.
        if (bound && SecurityCtrlAidl != null) {
            try {
                Bundle tmpResult = SecurityCtrlAidl.setAdbDebugging(enabled);
                // Bundle.getInt yields 0 when the key is absent, which equals RESULT_CODE_SUCCESS.
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("SecurityCtrlAidl.setAdbDebugging exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrlAidl is null.");
        }
        // Reached after whichever branch ran, so the ticket taken before the call is always handed
        // back before returning.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
}
