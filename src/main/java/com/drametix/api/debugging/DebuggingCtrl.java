/*
 * Gives apps a blocking client for a separately installed service package that saves logcat output
 * to a file and stops that saving by process id. All instances share static state: one application
 * context, one ServiceHandler created by the first constructor, the AIDL proxy that the connection
 * callback sets and clears, and a package check that runs once. Each public call first binds off
 * the main thread, then holds a ticket from the handler while it calls the proxy. It releases the
 * ticket and returns a Bundle that carries errorCode and errorMsg.
 */
package com.drametix.api.debugging;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IDebuggingCtrlAidl;

import java.util.List;

public class DebuggingCtrl {

    /**
     * These are the keys of every Bundle returned to the caller, and also the keys read from the
     * service's own reply.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG  = "errorMsg";
    
    /**
     * The service's code is copied as is, so values other than these two can reach the caller.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR   = 1;     

    public static final String ERROR_UNSUPPORTED  = "Unsupported device";

    
    private static final String TAG = "DrametixSDK";

    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.debugging";

    private static Context mContext   = null;
    private static IDebuggingCtrlAidl DebuggingCtrlAidl = null;
    /**
     * This is -1 until the package scan runs, then 1 if the service package is installed and 0 if
     * not; 0 turns later bind failures into ERROR_UNSUPPORTED.
     */
    private static int mServiceChecked = -1;
    private static ServiceHandler mServiceHandler = null;



    public DebuggingCtrl(Context context) {
        // Every instance shares these static fields, so each construction replaces the stored
        // context, but only the first one creates the handler and runs the scan.
        mContext = context.getApplicationContext();

        if (mServiceHandler == null){
            mServiceHandler = new ServiceHandler( mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if (mServiceChecked == -1 ) {
            checkDebuggingCtrlService();
        }

    	 

    }

    /**
     * Scans the installed applications for an exact package-name match and records 1 or 0; once
     * the field has left -1 the guard skips the scan, so it runs at most once.
     */
    private void checkDebuggingCtrlService () {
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
                Log.i(TAG, "DebuggingCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "DebuggingCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }

        }
    }

    /**
     * Builds a fresh result Bundle; a null message is stored as null.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg){
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }
    /**
     * The proxy field is the only link to the service: it is set on connect and cleared on
     * disconnect or on a dead binding, so public calls must check it for null after binding.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, String.format("DebuggingCtrl, Service %s is connected", componentName.getShortClassName() ));
                DebuggingCtrlAidl = IDebuggingCtrlAidl.Stub.asInterface(iBinder);
            }
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, String.format("DebuggingCtrl, Service %s is disconnected", componentName.getShortClassName() ));
                DebuggingCtrlAidl = null;
            }
            public void onBindingDied(ComponentName componentName){
                DebuggingCtrlAidl = null;
            }
        };
        return sc;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        // Only a thread whose looper is the main looper is rejected; threads without a looper
        // pass.
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException exc = new IllegalStateException("calling this from your main thread can lead to deadlock");
            throw exc;
        }
    }

    /**
     * Returns false without binding when called on the main thread, and the public calls report
     * that as an error Bundle.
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
     * Example: filePath "" returns errorCode 1 at once, without binding or taking a ticket; on
     * success the reply's "Pid" is copied along with the error fields.
     */
    public Bundle saveLogcatFile(String filePath, long seconds) {
        Bundle result;

        Log.i(TAG, "DebuggingCtrl, saveLogcatFile(), filePath=" + filePath + ", seconds="+seconds);
        if (TextUtils.isEmpty(filePath)){
            result = setBundleResult(RESULT_CODE_ERROR, "DebuggingCtrl, saveLogcatFile failed: filePath cannot be empty.");
            return result;
        }

        boolean bound = tryToBindService();
        // The ticket is taken even when binding failed, so it is released on every later path.
        long ticket = mServiceHandler.getImmortalTicket();

        if (bound && DebuggingCtrlAidl != null) {
            try {
                Bundle tmpResult = DebuggingCtrlAidl.saveLogcatFile(filePath, seconds);

                // Bundle.getInt returns 0 for a missing key, so a reply without errorCode reads as
                // RESULT_CODE_SUCCESS.
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putInt("Pid", tmpResult.getInt("Pid"));
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DebuggingCtrlAidl.saveLogcatFile exception: %s", e.getMessage()));
            }
        } else {
            // Example: if the scan found no package (0), the message is "Unsupported device";
            // otherwise, such as on the main thread or before the connection arrives, it is
            // "DebuggingCtrlAidl is null."
            result = setBundleResult(RESULT_CODE_ERROR, mServiceChecked == 0 ? ERROR_UNSUPPORTED : "DebuggingCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Takes its ticket with getTicket rather than getImmortalTicket, and returns only errorCode
     * and errorMsg.
     */
    public Bundle stopSaveLogcat(int pid) {
        Bundle result;

        boolean bound = tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "DebuggingCtrl, stopSaveLogcat(), pid=" + pid);
        if (bound && DebuggingCtrlAidl != null) {
            try {
                Bundle tmpResult = DebuggingCtrlAidl.stopSaveLogcat(pid);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
           } catch (Exception e) {
                e.printStackTrace(); 
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DebuggingCtrlAidl.stopSaveLogcat exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, mServiceChecked == 0 ? ERROR_UNSUPPORTED : "DebuggingCtrlAidl is null.");
        }

        // Released on every path after the ticket was taken, including the error branches.
        mServiceHandler.releaseTicket(ticket);
 
        return result;
    }
    


}
