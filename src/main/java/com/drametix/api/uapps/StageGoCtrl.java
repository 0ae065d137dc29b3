/*
 * Sets options in the app whose package is STAGEGO_2_PACKAGE_NAME by sending broadcast requests,
 * and turns each reply into a result Bundle. Every public setter follows the same path. It
 * registers the reply receiver through BroadcastHandler off the main thread, takes a ticket and
 * locks the shared lock. It then sends a broadcast to that package carrying the caller's package
 * name and one setting extra, and waits up to 500 ms on the shared condition. The receiver stores
 * the reply's value in mResult and signals the condition; the setter reports success only when
 * that value is "Success". The lock, condition and context are static and shared by every
 * instance, while mResult and the receiver belong to each instance.
 */
package com.drametix.api.uapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.BroadcastHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class StageGoCtrl {
    /**
     * Keys and codes of the Bundle each public setter returns: errorCode holds RESULT_CODE_SUCCESS
     * (0) or RESULT_CODE_ERROR (1), and errorMsg holds a text naming the method and its outcome.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    private static final String TAG = "DrametixSDK";

    /**
     * Requests go out under STAGEGO_API_ACTION; the receiver tests replies against the other two
     * actions, but the filter built in the constructor names only STAGEGO_API_RESULT_ACTION.
     */
    private static final String MOBOLINK_API_ACTION = "mobolink.api.action";
    private static final String STAGEGO_API_ACTION = "stagego.api.action";
    private static final String STAGEGO_API_RESULT_ACTION = "ActionStageGoResult";

    /**
     * Every request is limited to this package through Intent.setPackage, so only that app is
     * delivered the request.
     */
    private static final String STAGEGO_2_PACKAGE_NAME = "com.drametix.stagego2";

    /**
     * Static and overwritten by each constructor with the application context, so all instances
     * send from the context given last.
     */
    private static Context mContext;
    /**
     * Created by the first constructor and reused by every later instance; Condition.await gives
     * the lock up while waiting, so the receiver can lock and signal.
     */
    private static ReentrantLock mLocker = null;
    private static Condition mCondition = null;

    private BroadcastHandler mBroadcastHandler;

    /**
     * Value of the latest reply, written by the receiver and read by the waiting setter; null
     * means no reply arrived or none of the known keys matched, which the setters treat as
     * failure.
     */
    private String mResult = null;

    /**
     * Handles replies: picks the result string for whichever known key the reply carries, logs it,
     * stores it in mResult and wakes one waiting setter.
     */
    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent ) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            String message = null;
            String result = null;

            // An intent without an action or extras is skipped entirely, so mResult is unchanged,
            // nothing is signalled, and the setter waits out its 500 ms timeout.
            if (action != null && bundle != null) {
                // Token
                if (action.equals(MOBOLINK_API_ACTION)) {
                    // Taken only for mobolink.api.action, which the constructor's filter does not
                    // name.
                    result = intent.getStringExtra(Api.KEY_ENROLLMENT_TOKEN);
                    message = "[token] result="+result;
                }

                // StageGo Result
                if (action.equals(STAGEGO_API_RESULT_ACTION)) {
                    // The checks are not exclusive: when a reply holds several keys the last
                    // matching block wins, e.g. a reply with both SetReportPath and ScanMode
                    // leaves result set to the ScanMode value.
                    if (bundle.containsKey(Api.KEY_SET_REPORT_PATH)) {
                        result = intent.getStringExtra(Api.KEY_SET_REPORT_PATH);
                        message = "[report path] result="+result;
                    }
                    if (bundle.containsKey(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED)) {
                        result = intent.getStringExtra(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED);
                        message = "[max number of reports saved] result="+result;
                    }
                    if (bundle.containsKey(Api.KEY_ENABLE_BOOTUP_SCRIPT)) {
                        result = intent.getStringExtra(Api.KEY_ENABLE_BOOTUP_SCRIPT);
                        message = "[enable/disable bootup script] result="+result;
                    }
                    if (bundle.containsKey(Api.KEY_SET_BOOTUP_SCRIPTS)) {
                        result = intent.getStringExtra(Api.KEY_SET_BOOTUP_SCRIPTS);
                        message = "[set bootup scripts] result="+result;
                    }
                    if (bundle.containsKey(Api.KEY_SETTING_PASSCODE)) {
                        result = intent.getStringExtra(Api.KEY_SETTING_PASSCODE);
                        message = "[set setting passcode] result="+result;
                    }
                    if (bundle.containsKey(Api.KEY_SCAN_MODE)) {
                        result = intent.getStringExtra(Api.KEY_SCAN_MODE);
                        message = "[set scan mode] result="+result;
                    }
                    // Both Result and ReportPath must be present; FailItems is optional and only
                    // extends the log line.
                    if (bundle.containsKey(Api.KEY_LOAD_AND_RUN_RESULT) && bundle.containsKey(Api.KEY_LOAD_AND_RUN_REPORT_PATH)) {
                        result = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_RESULT);
                        String reportPath = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_REPORT_PATH);

                        if (bundle.containsKey(Api.KEY_LOAD_AND_RUN_FAIL_ITEMS)) {
                            String failItems = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_FAIL_ITEMS);
                            message = "[load and run] result="+result+", report path="+reportPath+", fail items="+failItems;
                        } else {
                            message = "[load and run] result="+result+", report path="+reportPath;
                        }
                    }
                    if (bundle.containsKey(Api.KEY_EXECUTE_COMMAND)) {
                        // Without ReturnData this block only logs and leaves result as the earlier
                        // blocks set it, or null.
                        if (bundle.containsKey(Api.KEY_RETURN_DATA)) {
                            result = intent.getStringExtra(Api.KEY_EXECUTE_COMMAND);
                            String returnData = intent.getStringExtra(Api.KEY_RETURN_DATA);
                            message = "[execute command] result="+result+", return data="+returnData;
                        } else {
                            message = "[execute command] report path = null";
                        }
                    }
                }

                if (message != null) {
                    Log.d(TAG, "StageGoCtrl, mResultReceiver, "+message);
                }

                // Written before taking the lock; the setter reads it once await returns, which
                // also happens on timeout.
                mResult = result;

                // lock() waits while a setter holds the lock before its await; signal wakes one
                // waiter on the shared condition, which may be a setter of another instance
                // because the condition is static.
                mLocker.lock();
                mCondition.signal();
                mLocker.unlock();
            }
        }
    };

    /**
     * Needs a non-null context; registration itself is left to each setter through
     * tryToRegisterBroadcastReciver.
     */
    public StageGoCtrl(Context context) {
        mContext = context.getApplicationContext();

        IntentFilter intentFilter = new IntentFilter(STAGEGO_API_RESULT_ACTION);
        // BroadcastHandler gets the caller's context, not the application context stored above.
        mBroadcastHandler = new BroadcastHandler(context, intentFilter, mResultReceiver);

        // Later instances reuse the first pair, so a signal from any instance's receiver can wake
        // a waiter of any other instance.
        if (mLocker == null) {
            mLocker = new ReentrantLock();
            mCondition = mLocker.newCondition();
        }
    }

    /**
     * Builds the two-key result Bundle used by every setter, e.g. (RESULT_CODE_ERROR, "... fail")
     * gives errorCode 1.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Looper.myLooper() is null on a thread without a looper, which passes; it throws only when
     * the current looper is the main looper, because each setter blocks up to 500 ms waiting for a
     * reply.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();

        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead " + "to deadlock");
        }
    }

    /**
     * Returns false on the main thread, printing the stack trace instead of throwing, and
     * otherwise BroadcastHandler's registration result; every setter checks it first and returns
     * an error Bundle on false without sending anything.
     */
    private boolean tryToRegisterBroadcastReciver() {
        boolean bResult = false;

        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return bResult;
        }

        bResult = mBroadcastHandler.RegisterBroadcastReciver();

        return bResult;
    }

    /**
     * Sends SetReportPath with the path as a String extra; the Bundle stays the success one unless
     * the reply is missing, is not "Success", or an exception occurs.
     */
    public Bundle setReportPath(String filepath) {
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, setReportPath success");

        Log.i(TAG, "StageGoCtrl, setReportPath(), filepath:"+filepath);

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        // The ticket is taken only after registration succeeds and is handed back after the lock
        // is released, on success and failure paths alike.
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_SET_REPORT_PATH, filepath);
            // Sent while holding the lock; await then releases it so the receiver can lock, signal
            // and unlock, and reacquires it before returning.
            mContext.sendBroadcast(intent);
            // The boolean telling a timeout from a signal is ignored, so a timeout shows up only
            // as mResult still null.
            mCondition.await(500, TimeUnit.MILLISECONDS);

            // The comparison is exact and case-sensitive: "success" or "Success " both count as
            // failure.
            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setReportPath fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setReportPath fail");
        }

        // Cleared before unlocking so the next call does not read this reply's value.
        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Same round trip as setReportPath, but the extra is an int under MaxNumberOfReportsSaved.
     */
    public Bundle setReportMaxNum(int num) {
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, setReportMaxNum success");

        Log.i(TAG, "StageGoCtrl, setReportMaxNum(), num:"+num);

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED, num);
            mContext.sendBroadcast(intent);
            mCondition.await(500, TimeUnit.MILLISECONDS);

            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setReportMaxNum fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setReportMaxNum fail");
        }

        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Sends EnableBootupScript as a boolean extra with the same wait and "Success" check.
     */
    public Bundle enabledBootupScript(boolean enabled) {
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, enabledBootupScript success");

        Log.i(TAG, "StageGoCtrl, enabledBootupScript(), enabled:"+enabled);

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_ENABLE_BOOTUP_SCRIPT, enabled);
            mContext.sendBroadcast(intent);
            mCondition.await(500, TimeUnit.MILLISECONDS);

            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, enabledBootupScript fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, enabledBootupScript fail");
        }

        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    public Bundle setBootupScript(String filepath) {
        // Commas become newlines before sending, e.g. "a.sh,b.sh" is sent as "a.sh\nb.sh"; a null
        // filepath throws NullPointerException here, before registration or locking.
        String files = filepath.replaceAll(",","\n");

        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, setBootupScript success");

        // Logs the path as given, still with commas.
        Log.i(TAG, "StageGoCtrl, setBootupScript(), filepath:"+filepath);

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_SET_BOOTUP_SCRIPTS, files);
            mContext.sendBroadcast(intent);
            mCondition.await(500, TimeUnit.MILLISECONDS);

            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setBootupScript fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setBootupScript fail");
        }

        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    public Bundle setPasscode(String passcode) {
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, setPasscode success");

        // The passcode itself is never logged, only a masked placeholder.
        Log.i(TAG, "StageGoCtrl, setPasscode(), setPasscode: ****");

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_SETTING_PASSCODE, passcode);
            mContext.sendBroadcast(intent);
            mCondition.await(500, TimeUnit.MILLISECONDS);

            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setPasscode fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setPasscode fail");
        }

        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Sends ScanMode as a String extra with the same wait and "Success" check.
     */
    public Bundle setScanMode(String scanMode) {
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS,"StageGoCtrl, setScanMode success");

        Log.i(TAG, "StageGoCtrl, setScanMode(), scanMode:"+scanMode);

        if (!tryToRegisterBroadcastReciver())
            return setBundleResult(RESULT_CODE_ERROR, "StageGoCtrl, reply receiver not registered: call off the main thread");
        long ticket = mBroadcastHandler.getTicket();

        mLocker.lock();

        try {
            Intent intent = new Intent(STAGEGO_API_ACTION);
            intent.setPackage(STAGEGO_2_PACKAGE_NAME);
            intent.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(Api.KEY_SCAN_MODE, scanMode);
            mContext.sendBroadcast(intent);
            mCondition.await(500, TimeUnit.MILLISECONDS);

            if (mResult == null || !mResult.equals("Success")) {
                result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setScanMode fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR,"StageGoCtrl, setScanMode fail");
        }

        mResult = null;
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Extra keys shared by requests and replies: a request sets a key to the new value, and the
     * receiver reads the outcome string from the same key in the reply.
     */
    private static class Api {
        private static final String KEY_SOURCE_PACKAGE_NAME = "PackageName";

        // Result Key
        private static final String KEY_ENROLLMENT_TOKEN = "token";

        private static final String KEY_SET_REPORT_PATH = "SetReportPath";
        private static final String KEY_MAX_NUMBER_OF_REPORTS_SAVED = "MaxNumberOfReportsSaved";
        private static final String KEY_ENABLE_BOOTUP_SCRIPT = "EnableBootupScript";
        private static final String KEY_SET_BOOTUP_SCRIPTS = "SetBootupScripts";
        private static final String KEY_SETTING_PASSCODE = "SettingPasscode";
        private static final String KEY_SCAN_MODE = "ScanMode";

        private static final String KEY_LOAD_AND_RUN = "LoadAndRun";
        /**
         * These keys appear only in replies read by the receiver; no setter here sends a request
         * using them.
         */
        private static final String KEY_LOAD_AND_RUN_RESULT = "Result";
        private static final String KEY_LOAD_AND_RUN_REPORT_PATH = "ReportPath";
        private static final String KEY_LOAD_AND_RUN_FAIL_ITEMS = "FailItems";

        private static final String KEY_EXECUTE_COMMAND = "ExecuteCommand";
        private static final String KEY_RETURN_DATA = "ReturnData";
    }
}
