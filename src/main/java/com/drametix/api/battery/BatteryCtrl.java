package com.drametix.api.battery;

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
import com.drametix.dmservice.IBatteryCtrlAidl;

import java.util.List;

/**
 * Battery queries are served through one name-dispatched helper. The handler is per instance, but
 * the check flag and the service interface are static. All instances' callbacks therefore write
 * the same shared interface.
 */
public class BatteryCtrl {
    private final String TAG = "BatteryCtrl";
    /**
     * Return code of method result, 0: Success
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Return code of method result, 1: Error
     */
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * Code field key name of function return value.
     */
    private final String BUNDLE_ERROR_CODE = "errorCode";
    /**
     * Message field key name of function return value.
     */
    private final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * The name of the service package.
     */
    private final String PKG_API_SERVICE = "com.drametix.dmservice";
    /**
     * The action of BatteryCtrl.
     */
    private final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.battery";
    /**
     * Context member variable.
     */
    private final Context mContext;
    /**
     * Service connection handler
     */
    ServiceHandler mServiceHandler;
    /**
     * Check if service is found.
     */
    private static int mServiceChecked = -1;
    /**
     * Interface of BatteryCtrl service
     */
    private static IBatteryCtrlAidl iBatteryCtrlAidl;

    /**
     * Construct BatteryCtrl class.<br>
     *
     * @param context Application context.
     */
    public BatteryCtrl(Context context) {
        // Application context, so holding it here does not tie this object to an Activity.
        mContext = context.getApplicationContext();

        if (mServiceHandler == null) {
            // Each BatteryCtrl instance builds its own handler bound to the battery action.
            mServiceHandler = new ServiceHandler(mContext,
                    PKG_API_SERVICE,
                    ACTION_BIND_SERVICE,
                    createServiceConnectionCallback());
        }
        if (mServiceChecked == -1) {
            checkService();
        }
    }

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Runs the installed-package scan once per process, because the result flag is static.
     */
    private void checkService() {
        if (mServiceChecked == -1) {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                Log.i(TAG, "BatteryCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "BatteryCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Connect, disconnect and binding death all update the static interface. Any instance's
     * connection makes it usable for all instances.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("BatteryCtrl, Service %s is connected", name.getShortClassName()));
                iBatteryCtrlAidl = IBatteryCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("BatteryCtrl, Service %s is disconnected", name.getShortClassName()));
                iBatteryCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                iBatteryCtrlAidl = null;
            }
        };

        return sc;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException exception =
                    new IllegalStateException(
                            "calling this from your main thread can lead to deadlock");
            throw exception;
        }
    }

    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return false;
        }

        return mServiceHandler.bindService();
    }

    /**
     * Shared body of every getter. The command must exactly match one of the case labels below. An
     * empty or null command is rejected before binding.
     */
    private Bundle execAidl(String command) {
        Bundle result;
        if (TextUtils.isEmpty(command)) {
            result = setBundleResult(RESULT_CODE_ERROR,
                    TAG + ", execAidl failed: command cannot be empty.");
        } else {
            // The bind result is ignored. Only the null check on the shared interface gates the
            // call, so a connection opened earlier, or by another instance, is used even from the
            // main thread.
            tryToBindService();
            // Released after the call on every path, because the catch block turns any exception
            // into a result.
            long ticket = mServiceHandler.getTicket();
            if (iBatteryCtrlAidl != null) {
                try {
                    Bundle tmpResult = null;
                    switch (command) {
                        case "getChargingStatus":
                            tmpResult = iBatteryCtrlAidl.getChargingStatus();
                            break;
                        case "getCycleCount":
                            tmpResult = iBatteryCtrlAidl.getCycleCount();
                            break;
                        case "getDateOfManufacture":
                            tmpResult = iBatteryCtrlAidl.getDateOfManufacture();
                            break;
                        case "getBatteryLevel":
                            tmpResult = iBatteryCtrlAidl.getBatteryLevel();
                            break;
                        case "getPluggedInStatus":
                            tmpResult = iBatteryCtrlAidl.getPluggedInStatus();
                            break;
                        case "getSerialNumber":
                            tmpResult = iBatteryCtrlAidl.getSerialNumber();
                            break;
                        case "getStateOfHealth":
                            tmpResult = iBatteryCtrlAidl.getStateOfHealth();
                            break;
                        case "getTechnology":
                            tmpResult = iBatteryCtrlAidl.getTechnology();
                            break;
                        case "getTemperature":
                            tmpResult = iBatteryCtrlAidl.getTemperature();
                            break;
                        case "getVoltage":
                            tmpResult = iBatteryCtrlAidl.getVoltage();
                            break;
                        // An unknown command leaves tmpResult null. The getInt below then throws,
                        // and the catch returns an error naming that command.
                        default:
                            break;
                    }
                    // A missing errorCode reads as 0, which is RESULT_CODE_SUCCESS.
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                    // Copies the service's value fields into the result alongside the code and
                    // message. The two status keys are overwritten with the values already read.
                    result.putAll(tmpResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR,
                            String.format(TAG + "." + command + " exception: %s", e.getMessage()));
                }
            } else {
                // With TAG as "BatteryCtrl", the message reads "BatteryCtrl is null."
                result = setBundleResult(RESULT_CODE_ERROR, TAG + " is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return result;
    }

    /**
     * Get the charging status of battery.
     *
     * @return Return code, message and charging status of method result.
     */
    public Bundle getChargingStatus() {
        // Each getter's string must match a case label in execAidl. A mismatch returns an error
        // bundle instead of data.
        return execAidl("getChargingStatus");
    }

    /**
     * Get the charging cycle count of battery.
     *
     * @return Return code, message and charging cycle count of method result.
     */
    public Bundle getCycleCount() {
        return execAidl("getCycleCount");
    }

    /**
     * Get the date of manufacture of battery.
     *
     * @return Return code, message and date of manufacture of method result.
     */
    public Bundle getDateOfManufacture() {
        return execAidl("getDateOfManufacture");
    }

    /**
     * Get the charge level of battery.
     *
     * @return Return code, message and charge level of method result.
     */
    public Bundle getBatteryLevel() {
        return execAidl("getBatteryLevel");
    }

    /**
     * Get the plugged in status of battery.
     *
     * @return Return code, message and plugged in status of method result.
     */
    public Bundle getPluggedInStatus() {
        return execAidl("getPluggedInStatus");
    }

    /**
     * Get the serial number of battery.
     *
     * @return Return code, message and serial number of method result.
     */
    public Bundle getSerialNumber() {
        return execAidl("getSerialNumber");
    }

    /**
     * Get the state of health of battery.
     *
     * @return Return code, message and state of health of method result.
     */
    public Bundle getStateOfHealth() {
        return execAidl("getStateOfHealth");
    }

    /**
     * Get the technology of battery.
     *
     * @return Return code, message and technology of method result.
     */
    public Bundle getTechnology() {
        return execAidl("getTechnology");
    }

    /**
     * Get the temperature of battery.
     *
     * @return Return code, message and temperature of method result.
     */
    public Bundle getTemperature() {
        return execAidl("getTemperature");
    }

    /**
     * Get the voltage of battery.
     *
     * @return Return code, message and voltage of method result.
     */
    public Bundle getVoltage() {
        return execAidl("getVoltage");
    }
}
