/*
 * Client-side wrapper that forwards location-mode changes and location queries to a separate
 * service package through a bound AIDL interface. All state is static, so every instance shares
 * one application context, one ServiceHandler, one service proxy and one package-check result. The
 * constructor creates the handler and scans installed packages only the first time through. Each
 * public call tries to bind off the main thread, takes a ticket from the handler, calls the proxy
 * if the connection callback has set it, converts the reply or any failure into an
 * errorCode/errorMsg Bundle, and then releases the ticket. The callback built here sets the proxy
 * on connect and clears it on disconnect or binding death.
 */
package com.drametix.api.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.ILocationCtrlAidl;

import java.util.List;

/**
 * Instances are interchangeable: constructing a second one refreshes the shared context but reuses
 * the existing handler and package-check result.
 */
public class LocationCtrl {

    /**
     * Keys read from each service reply and written into every Bundle returned to callers.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * Result codes placed under BUNDLE_ERROR_CODE; the success code is also what getInt yields
     * when a reply lacks the key.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    private static final String TAG = "DrametixSDK";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice"; //dmservice package name
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.location";
    /**
     * Overwritten on every construction with the newest caller's application context.
     */
    private static Context mContext = null;
    /**
     * Written by the connection callback and read by each public method on the caller's thread;
     * volatile makes a connect or disconnect visible to those threads without locking.
     */
    private static volatile ILocationCtrlAidl LocationCtrlAidl = null;
    /**
     * Created once with the first context seen and then shared, so its connection callback is the
     * one built by the first instance.
     */
    private static ServiceHandler mServiceHandler = null;
    /**
     * Tri-state flag: -1 means the package scan has not run, 1 means the service package was
     * found, and 0 means it was not.
     */
    private static int mServiceChecked = -1;

    public LocationCtrl(Context c) {
        mContext = c.getApplicationContext();
        // Guarded so repeated construction does not create extra handlers or callbacks for the
        // same service.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        // The scan walks every installed application, so it runs only while the flag is still -1.
        if (mServiceChecked == -1) {
            checkLocationCtrlService();
        }
    }

    /**
     * Decides availability by package presence alone: a found package sets the flag to 1 even if
     * binding later fails.
     */
    private void checkLocationCtrlService() {
        //check dmservice is available
        if (mServiceChecked == -1) {
            PackageManager packageManager = mContext.getPackageManager();
            // Flags value 0 asks for no extra package data, since only the package name is
            // compared.
            List<ApplicationInfo> pkgAppsList = packageManager.getInstalledApplications(0);
            boolean isFound = false;
            // Linear search that stops at the first exact name match; on an empty list the flag
            // ends up 0.
            for (ApplicationInfo packageInfo : pkgAppsList) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                Log.i(TAG, "LocationCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "LocationCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Builds a fresh Bundle holding only the code and message; a null message is stored as null.
     */
    private Bundle setBundleResult(int errCode, String errMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errCode);
        b.putString(BUNDLE_ERROR_MSG, errMsg);
        return b;
    }

    /**
     * The callback is the only writer of the proxy field, so connection state is tracked through
     * these methods alone.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                Log.i(TAG, String.format("LocationCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface turns the raw binder into the typed proxy that every public method
                // checks for null before calling.
                LocationCtrlAidl = ILocationCtrlAidl.Stub.asInterface(serviceBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("LocationCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes later calls take the "LocationCtrlAidl is null." branch
                // until a new connection arrives.
                LocationCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Handled like a disconnect but without logging, so calls fail fast until the
                // service connects again.
                LocationCtrlAidl = null;
            }
        };
        return sc;
    }

    /**
     * Throws only when the current thread's Looper is the main Looper; a thread with no Looper
     * passes because myLooper returns null.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        // Example: a call from an Activity's UI handler throws; a call from a plain worker thread
        // passes.
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without binding when called on the main thread, otherwise whatever the
     * handler's bindService reports.
     */
    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            // The exception is printed and swallowed, so a main-thread caller still reaches the
            // proxy null check and gets an error Bundle instead of a throw.
            return false;
        }
        // Called at the start of each public method; whether the proxy is used depends only on the
        // null check that follows, not on this return value.
        return mServiceHandler.bindService();
    }

    /**
     * @return  Bundle
     *          getErrorCode:
     *             0 means OK,
     *             1 means error.
     *          getErrorMsg: description of getErrorCode.
     *             When error code is non-zero, error message shows details.
     */
    public Bundle setLocationMode(int mode) {
        Bundle result;
        // Binding is requested before the ticket is taken, so the ticket covers only the service
        // call and its result handling.
        tryToBindService();
        // The ticket is released after both the success and the failure branches below.
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "LocationCtrl, setLocationMode(), mode: "+mode);

        //if Android >= v9.0 , only suport LOCATION_MODE_HIGH_ACCURACY
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (mode!=Settings.Secure.LOCATION_MODE_OFF)  ){
            Log.i(TAG, "LocationCtrl, setLocationMode(), Android >= v9.0 , mode !=0, mode set 3 (high accuracy)");
            // On API 28 and up, any mode other than LOCATION_MODE_OFF (0) is forced to
            // LOCATION_MODE_HIGH_ACCURACY (3): mode 1 becomes 3 and mode 0 stays 0. Below API 28,
            // mode 1 is passed through unchanged.
            mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
        
        // The proxy is read twice (check, then call), so a disconnect in between surfaces as an
        // exception caught below rather than a crash.
        if (LocationCtrlAidl != null) {
            try {
                Bundle tmpResult = LocationCtrlAidl.setLocationMode(mode); //ServiceCall
                // Only the code and message are copied here, unlike the getters, which also merge
                // every other key from the reply.
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                // Catches RemoteException from the binder, and also the NullPointerException that
                // a null reply Bundle would cause on getInt.
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.setLocationMode exception: %s", e.getMessage()));
            }
        } else {
            // Reached when binding has not completed yet, was refused, or the connection was lost.
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        // Released on every path that reaches this point, so the handler sees one release for each
        // ticket taken.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return Bundle with the service's GPS status.
     *          getErrorCode:
     *               0 means OK,
     *               1 means error.
     *          getErrorMsg: 
     *               there is description of getErrorCode,
     *               when error code is non-zero, error message shows details.
     */
    public Bundle getGpsOpenStatus() {
        Bundle result;
        // Same bind-then-ticket sequence as setLocationMode.
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                Bundle tmpResult = LocationCtrlAidl.getGpsOpenStatus(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                // A reply with no errorCode key reads as 0, so the result reports success; a
                // missing errorMsg becomes null.
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                // putAll runs after the code and message are set, so the service's own keys,
                // including any values it stores under errorCode and errorMsg, win on conflict,
                // and any extra status keys reach the caller.
                result.putAll(tmpResult);
            } catch (Exception e) {
                // Any failure yields only the two error keys, without any partial data from the
                // service.
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getGpsOpenStatus exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of Altitude.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg: 
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getAltitude() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // Same pattern as getGpsOpenStatus: the reply's code and message, then every other
                // key the service put in its reply.
                Bundle tmpResult = LocationCtrlAidl.getAltitude(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getAltitude exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of Accuracy.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getAccuracy() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // The accuracy values come only from the keys merged in by putAll below; this
                // wrapper adds none of its own.
                Bundle tmpResult = LocationCtrlAidl.getAccuracy(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getAccuracy exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of Latitude.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getLatitude() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // On failure, callers should check errorCode before reading location keys, because
                // none are present then.
                Bundle tmpResult = LocationCtrlAidl.getLatitude(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getLatitude exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of Longitude.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getLongitude() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // Identical flow to getLatitude, differing only in the proxy method and the text
                // of the error message.
                Bundle tmpResult = LocationCtrlAidl.getLongitude(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getLongitude exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of Provider.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getProvider() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // The provider data is whatever keys the service returns; this side does not check
                // or change their values.
                Bundle tmpResult = LocationCtrlAidl.getProvider(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getProvider exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of  Speed.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getSpeed() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // Like the other getters, an exception from the binder is turned into
                // RESULT_CODE_ERROR with the exception's message.
                Bundle tmpResult = LocationCtrlAidl.getSpeed(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getSpeed exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return package of  Time.
     *         getErrorCode:
     *             0 means OK,
     *             1 means error.
     *         getErrorMsg:
     *             there is description of getErrorCode,
     *             when error code is non-zero, error message shows details.
     */
    public Bundle getUTCTime() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // Time data is copied through as-is by putAll; no conversion happens on this side.
                Bundle tmpResult = LocationCtrlAidl.getUTCTime(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.getUTCTime exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * @return Bundle with the service's result.
     *         getErrorCode:
     *              0 means OK,
     *              1 means error.
     *          getErrorMsg:
     *              there is description of getErrorCode,
     *              when error code is non-zero, error message shows details.
     */
    public Bundle addGpsStatusListener() {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (LocationCtrlAidl != null) {
            try {
                // Registers the listener on the service side; this wrapper keeps no listener
                // state, so it forwards whatever keys the service returns.
                Bundle tmpResult = LocationCtrlAidl.addGpsStatusListener(); //ServiceCall
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(tmpResult);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR,
                        String.format("LocationCtrlAidl.addGpsStatusListener exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        }

        // The ticket is released before returning here too, keeping the take and release counts
        // balanced for the shared handler.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

}
