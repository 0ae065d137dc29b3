/*
 * Wraps a bound AIDL analytics service for the caller: each public method checks its string
 * arguments, binds the service through a shared ServiceHandler, takes a ticket, makes one remote
 * call and returns a Bundle carrying errorCode and errorMsg. The service interface arrives
 * asynchronously through connection callbacks that store it in mAnalyticsAidl, so every call tests
 * that field after binding and reports an error bundle when it is still null. Calls must run off
 * the main thread, otherwise the bind attempt is skipped. exportHistoryData goes further: it
 * queries seven history categories in turn and writes each as a ';'-separated CSV file through
 * FileCtrl.
 */
package com.drametix.api.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.analyticsservice.AnalyticServiceAidlInterface;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.util.ServiceHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Client for the analytics service. Queries and configures the analytics targets and exports
 * the history records of the categories Battery, Storage, Wifi, Wwan, Drop, UsbInsert and WarmBoot
 * as ';'-separated CSV files.<br>
 * <br>
 * <b>Prerequisites</b>: com.drametix.analyticsservice must be installed on the device.
 */

class AnalyticsCtrl {

    /**
     * Written into every returned bundle under BUNDLE_ERROR_CODE, so callers can compare against
     * these two values instead of reading the service's own keys.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * Keys added to every result bundle, including a bundle that came back from the service, where
     * they overwrite any entries of the same name.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    private static final String TAG = "DrametixSDK";
    private static final String PKG_API_SERVICE = "com.drametix.analyticsservice";
    /**
     * Handed to ServiceHandler together with PKG_API_SERVICE as the bind action. Deriving it from
     * the package string keeps the two values consistent.
     */
    private static final String ACTION_BIND_SERVICE = PKG_API_SERVICE + ".action.API";
    /**
     * Column separator for the exported CSV. It is also cut once from the end of each header and
     * each row.
     */
    private static final String SPLIT = ";";

    /**
     * Static, so every instance shares one binding helper. It is built with the application
     * context and callback of the first instance and is never replaced afterwards.
     */
    private static ServiceHandler mServiceHandler;
    private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Install state: -1 not yet checked, 1 found, 0 missing. Because it is static, instances
     * created after the first scan skip the package lookup.
     */
    private static int mServiceChecked = -1;
    /**
     * Instance returned by getInstance. The constructor is public as well, so other instances can
     * exist, and they share the static handler.
     */
    private static AnalyticsCtrl mInstance = null;
    private Context mContext;
    /**
     * Set and cleared by the connection callbacks, which may run on a different thread from the
     * caller's. The field is volatile so each call reads the latest value before using it.
     */
    private volatile AnalyticServiceAidlInterface mAnalyticsAidl;

    /**
     * Bundle key of each history record's timestamp. The CSV writer places it in the first column.
     */
    private static final String EXTRA_HISTORY_DATETIME = "DateTime";
    /**
     * Key under which a QueryHistoryData result carries its ArrayList of record bundles.
     */
    private static final String KEY_HISTORY_LIST = "HistoryList";

    /**
     * Keeps the application context, so holding this object does not retain an Activity.
     */
    public AnalyticsCtrl(Context context) {
        mContext = context.getApplicationContext();
        // Only the first constructor builds the handler. Its callback therefore writes the first
        // instance's mAnalyticsAidl, whichever instance later calls bind.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE,
                    ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        // Guarded by the static flag, so the package scan is not repeated once a result is
        // recorded.
        if (mServiceChecked == -1) {
            checkServiceIsInstalled();
        }
    }

    /**
     * Lazily creates the instance under the class lock. The context passed on later calls is
     * ignored.
     */
    public static synchronized AnalyticsCtrl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsCtrl(context);
        }
        return mInstance;
    }

    /**
     * Scans the installed applications for the service package, records 1 or 0 in mServiceChecked
     * and logs which. The inner guard repeats the constructor's check, so a direct second call
     * does not rescan.
     */
    private void checkServiceIsInstalled() {
        if (mServiceChecked == -1) {
            PackageManager pm = mContext.getPackageManager();
            // Flag 0 requests no extra metadata. The loop stops at the first matching package
            // name.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages) {

                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                Log.i(TAG, "AnalyticsCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "AnalyticsCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Builds a fresh result bundle holding only the code and the message. It is used for every
     * local error and for every failed remote call.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Adds the code and the message to the bundle the service returned and hands back that same
     * object. The service's data and the status therefore travel together.
     */
    private Bundle setBundleResult(Bundle source, int errorCode, String errorMsg) {
        source.putInt(BUNDLE_ERROR_CODE, errorCode);
        source.putString(BUNDLE_ERROR_MSG, errorMsg);
        return source;
    }

    /**
     * Throws when the current thread's looper is the main looper. Threads without a looper get
     * null from myLooper and pass, as do threads with a looper of their own.
     */
    private void ensureNotOnMainThread(Context context)
            throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without binding when called on the main thread, a case the exception message
     * ties to deadlock. Otherwise it returns whatever ServiceHandler.bindService reports. The
     * callers below do not use this result; they rely on the later null check of mAnalyticsAidl.
     */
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
     * These three callbacks are the only writers of mAnalyticsAidl. Connecting stores the proxy; a
     * disconnect or a dead binding clears it, so the next call reports "AnalyticsCtrlAidl is null"
     * instead of using a dead binder.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                Log.i(TAG, String.format("AnalyticsCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface wraps the binder in a proxy, or returns the local implementation
                // when the service runs in this same process.
                mAnalyticsAidl = AnalyticServiceAidlInterface.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("AnalyticsCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes later calls return an error bundle until a reconnect
                // stores a new one.
                mAnalyticsAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                mAnalyticsAidl = null;
            }
        };
        return sc;
    }

    /**
     * Template shared by the remote-call methods below. It rejects empty arguments before touching
     * the service, binds, takes a ticket, makes one call, then releases the ticket on every path
     * that took one. UTCDateTime is forwarded unchecked. A null remote result and a
     * RemoteException both become RESULT_CODE_ERROR bundles.
     */
    public Bundle SetDataQueryTime(String requestPackage, long UTCDateTime, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, SetDataQueryTime(%s, %s, %s)", requestPackage, UTCDateTime, target));
        // TextUtils.isEmpty is true for both null and "". Either case returns an error bundle
        // before binding or taking a ticket, so there is nothing to release.
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, SetDataQueryTime failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, SetDataQueryTime failed: target cannot be empty.");
            return bundle;
        }
        // The bind result is not checked here. If the connection callback has not run yet,
        // mAnalyticsAidl is still null and the else branch reports it.
        tryToBindService();
        // Taken after the bind attempt. It is released just before the return whichever branch
        // ran, which works because RemoteException is caught inside.
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.SetDataQueryTime(requestPackage, UTCDateTime, target);
                // Any non-null bundle counts as success, whatever it contains. Any status the
                // service put under errorCode or errorMsg is overwritten.
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, SetDataQueryTime success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, SetDataQueryTime has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // The exception message goes into errorMsg, so callers see the remote failure
                // without the stack trace.
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.SetDataQueryTime RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Same flow as SetDataQueryTime, with only the package and the target forwarded to the
     * service.
     */
    public Bundle RollbackDataQueryTime(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, RollbackDataQueryTime(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, RollbackDataQueryTime failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, RollbackDataQueryTime failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.RollbackDataQueryTime(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, RollbackDataQueryTime success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, RollbackDataQueryTime has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.RollbackDataQueryTime RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Same flow. The returned bundle is passed on as delivered by the service, with the status
     * keys added.
     */
    public Bundle GetUnreadData(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, GetUnreadData(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, GetUnreadData failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, GetUnreadData failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.GetUnreadData(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, GetUnreadData success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, GetUnreadData has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.GetUnreadData RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Both bounds go to the service as given. A range whose start is later than its end is not
     * rejected at this layer.
     */
    public Bundle QueryPeriodData(String requestPackage, String target, long fromUTCDateTime, long toUTCDateTime) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, QueryPeriodData(%s, %s,%s, %s)", requestPackage, target, fromUTCDateTime, toUTCDateTime));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, QueryPeriodData failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, QueryPeriodData failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.QueryPeriodData(requestPackage, target, fromUTCDateTime, toUTCDateTime);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, QueryPeriodData success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, QueryPeriodData has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.QueryPeriodData RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * The only remote-call method here with no argument checks. It binds and takes a ticket before
     * logging, and the single flag is all that is forwarded.
     */
    public Bundle enableService(boolean enabled) {
        Bundle result;
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        Log.i(TAG, String.format("AnalyticsCtrl, enableService(%b)", enabled));
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.EnableService(enabled);
                if (b != null) {
                    //success
                    result = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, enableService success");
                } else {
                    //error
                    result = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, enableService has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.EnableService RemoteException: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Both packageName and target must be non-empty. The flag is then forwarded for that pair.
     */
    public Bundle enableAnalysis(String packageName, String target, boolean enabled) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, enableAnalysis(%s, %s, %b)", packageName, target, enabled));
        if (TextUtils.isEmpty(packageName)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, enableAnalysis failed: packageName cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, enableAnalysis failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.EnableAnalysis(packageName, target, enabled);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, enableAnalysis success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, enableAnalysis has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.EnableAnalysis RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Same flow as the other single-call methods. An empty package or target returns before any
     * binding.
     */
    public Bundle queryLatestData(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, queryLatestData(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryLatestData failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryLatestData failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.QueryLatestData(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, queryLatestData success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryLatestData has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.QueryLatestData RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Same flow. The service's bundle is returned with the status keys added.
     */
    public Bundle queryCount(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, queryCount(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryCount failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryCount failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.QueryCount(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, queryCount success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryCount has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.QueryCount RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * The returned bundle keeps its record list under HistoryList. This is the same call
     * processHistoryData makes for each category, there using this app's own package name.
     */
    public Bundle queryHistoryData(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, queryHistoryData(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryHistoryData failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryHistoryData failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.QueryHistoryData(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, queryHistoryData success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, queryHistoryData has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.QueryHistoryData RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * The interval is a string that is checked only for emptiness. Its format is left to the
     * service to interpret.
     */
    public Bundle setMonitoringInterval(String requestPackage, String target, String interval) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, setMonitoringInterval(%s, %s, %s)", requestPackage, target, interval));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setMonitoringInterval failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setMonitoringInterval failed: target cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(interval)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setMonitoringInterval failed: interval cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.SetMonitoringInterval(requestPackage, target, interval);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, setMonitoringInterval success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setMonitoringInterval has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.SetMonitoringInterval RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * historyCap is likewise a non-empty string whose meaning the service decides.
     */
    public Bundle setHistoryCap(String requestPackage, String target, String historyCap) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, setHistoryCap(%s, %s, %s)", requestPackage, target, historyCap));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setHistoryCap failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setHistoryCap failed: target cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(historyCap)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setHistoryCap failed: historyCap cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.SetHistoryCap(requestPackage, target, historyCap);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, setHistoryCap success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setHistoryCap has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.SetMonitoringInterval RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Same validation and call pattern. The service's reply is passed back with the status keys
     * added.
     */
    public Bundle cleanHistoryData(String requestPackage, String target) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, cleanHistoryData(%s, %s)", requestPackage, target));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, cleanHistoryData failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, cleanHistoryData failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.CleanHistoryData(requestPackage, target);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, cleanHistoryData success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, cleanHistoryData has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.CleanHistoryData RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * count is forwarded without any range check, so zero and negative values reach the service
     * unchanged.
     */
    public Bundle resetCountTo(String requestPackage, String target, int count) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, resetCountTo(%s, %s, %d)", requestPackage, target, count));
        if (TextUtils.isEmpty(requestPackage)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, resetCountTo failed: requestPackage cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, resetCountTo failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.ResetCountTo(requestPackage, target, count);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, resetCountTo success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, resetCountTo has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.ResetCountTo RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * All three string arguments must be non-empty. The criteria text is passed through unparsed.
     */
    public Bundle setCriteria(String requestPackageName, String target, String criteria) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, setCriteria(%s, %s, %s)", requestPackageName, target, criteria));
        if (TextUtils.isEmpty(requestPackageName)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setCriteria failed: requestPackageName cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setCriteria failed: target cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(criteria)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setCriteria failed: criteria cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.SetCriteria(requestPackageName, target, criteria);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, setCriteria success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, setCriteria has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.SetCriteria RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Forwards the recipient package, the target and the flag. The recipient need not be the
     * calling app, since nothing here compares it with the context's package.
     */
    public Bundle registerEvent(String recipientPackageName, String target, boolean registered) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, registerEvent(%s, %s, %b)", recipientPackageName, target, registered));
        if (TextUtils.isEmpty(recipientPackageName)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, registerEvent failed: recipientPackageName cannot be empty.");
            return bundle;
        }
        if (TextUtils.isEmpty(target)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, registerEvent failed: target cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if (mAnalyticsAidl != null) {
            try {
                Bundle b = mAnalyticsAidl.RegisterEvent(recipientPackageName, target, registered);
                if (b != null) {
                    //success
                    bundle = setBundleResult(b, RESULT_CODE_SUCCESS, "AnalyticsCtrl, registerEvent success");
                } else {
                    //error
                    bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, registerEvent has null result");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsAidl.RegisterEvent RemoteException: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Unlike the single-call methods, it holds one ticket across seven remote queries and file
     * writes. The ticket comes from getImmortalTicket rather than getTicket and is released the
     * same way. The first RemoteException, whether remote or raised by the file writer, stops the
     * remaining categories and is reported in errorMsg.
     */
    public Bundle exportHistoryData(String folderpath) {
        Bundle bundle;
        Log.i(TAG, String.format("AnalyticsCtrl, exportHistoryData(%s)", folderpath));
        // An empty path is rejected here, which also guarantees that processHistoryData can read
        // the path's last character.
        if (TextUtils.isEmpty(folderpath)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrl, registerEvent failed: folderpath cannot be empty.");
            return bundle;
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        if (mAnalyticsAidl != null) {
            try {
                processHistoryData(folderpath);
                // Reported as success even when some categories returned null and were skipped.
                bundle = setBundleResult(RESULT_CODE_SUCCESS, "AnalyticsCtrl, exportHistoryData completed");
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AnalyticsCtrl, exportHistoryData failed: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AnalyticsCtrlAidl is null");
        }
        mServiceHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * Queries the categories in a fixed order (battery, storage, wifi, wwan, drop, usb_insert,
     * warm_boot) under this app's own package name and writes one CSV per non-null result. Files
     * written before a failure stay where they are.
     */
    private void processHistoryData(String folderpath) throws RemoteException {
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        // Adds a trailing '/' when it is missing, for example "/sdcard/out" becomes
        // "/sdcard/out/". The path is non-empty because exportHistoryData checked it, so charAt
        // stays in range.
        if (folderpath.charAt(folderpath.length() - 1) != '/') {
            folderpath += "/";
        }
        // The folder path is passed to FileCtrl before any CSV stream is opened beneath it.
        fileCtrl.createFile(folderpath);
        // Rechecked here because a disconnect callback can clear the field at any time.
        if (mAnalyticsAidl != null) {
            // A null bundle skips this category without error, and the next query still runs.
            Bundle b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.BATTERY);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/battery.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.STORAGE);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/storage.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.WIFI);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/wifi.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.WWAN);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/wwan.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.DROP);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/drop.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.USB_INSERT);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/usb_insert.csv", b);
            }
            b = mAnalyticsAidl.QueryHistoryData(mContext.getPackageName(), AnalyticsItem.WARM_BOOT);
            if (b != null) {
                writeHistoryDataToFile(folderpath + "/warm_boot.csv", b);
            }
        }
    }

    /**
     * Opens a stream through FileCtrl and writes a header row plus one row per record. It then
     * closes the stream and FileCtrl's handle before reporting any failure as a RemoteException. A
     * missing or empty list leaves an empty file.
     */
    private void writeHistoryDataToFile(String filepath, Bundle bundle) throws RemoteException {
        // Unchecked cast. A missing key yields null, which the size check below treats the same as
        // an empty list.
        ArrayList<Bundle> historyList = (ArrayList<Bundle>)bundle.getSerializable(KEY_HISTORY_LIST);
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        // The returned bundle carries a stream ID and a descriptor, or an errorMsg when no
        // descriptor could be provided.
        Bundle filestream = fileCtrl.createFileStream(filepath, false);
        long fid = filestream.getLong("FileStreamID");
        ParcelFileDescriptor pfd = filestream.getParcelable("ParcelFileDescriptor");
        // Thrown before any output stream exists, so nothing needs closing. The message is the
        // errorMsg from FileCtrl's bundle.
        if (pfd == null)   // the file cannot be created
            throw new RemoteException(filepath + ": " + filestream.getString(BUNDLE_ERROR_MSG));
        // AutoCloseOutputStream closes the descriptor when the stream is closed, so closing fos
        // below releases both.
        FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        Exception failure = null;   // reported once the stream is closed
        if (historyList != null && historyList.size() > 0) {
            try {
                // The keys of the first record define the columns; DateTime always comes first
                Set<String> keySet = historyList.get(0).keySet();
                // Example: first-record keys Level, DateTime and Temp give "DateTime;" followed by
                // each other key with ';'. After the trailing ';' is cut, this yields
                // "DateTime;Level;Temp" when the set yields Level before Temp. The order of the
                // other keys follows the set's iteration.
                StringBuilder header = new StringBuilder();
                if (keySet.contains(EXTRA_HISTORY_DATETIME)) {
                    header.append(EXTRA_HISTORY_DATETIME).append(SPLIT);
                }
                for (String key : keySet) {
                    Log.d(TAG, "writeHistoryDataToFile: found key " + key);
                    if (key.equals(EXTRA_HISTORY_DATETIME))
                        continue;
                    header.append(key).append(SPLIT);
                }
                // Removes the trailing separator. If the first record has no keys, the builder is
                // empty and this throws StringIndexOutOfBoundsException, which the catch records
                // as the failure.
                header.deleteCharAt(header.length() - 1);
                // Written with the platform default charset. Keys and values are written as plain
                // text, without quoting.
                fos.write(header.toString().getBytes());
                fos.write("\n".getBytes());
                // One builder is reused for every row and emptied after each write.
                StringBuilder contents = new StringBuilder();
                for (Bundle his : historyList) {
                    // DateTime is written first when this record has it, matching the header.
                    if (his.containsKey(EXTRA_HISTORY_DATETIME)) {
                        Object val = his.get(EXTRA_HISTORY_DATETIME);
                        contents.append(val).append(SPLIT);
                    }
                    // Columns come from the first record's keys. A key absent in this record is
                    // looked up as null and appended as the text "null"; keys that only this
                    // record has are not written.
                    for (String key : keySet) {
                        if (key.equals(EXTRA_HISTORY_DATETIME))
                            continue;
                        Object val = his.get(key);
                        contents.append(val).append(SPLIT);
                    }
                    // Cuts the row's trailing ';'. For example, with DateTime as the only key, the
                    // row "x;" becomes "x".
                    contents.deleteCharAt(contents.length() - 1);
                    fos.write(contents.toString().getBytes());
                    fos.write("\n".getBytes());
                    contents.delete(0, contents.length());
                }
            } catch (Exception e) {
                // Any failure while writing, runtime exceptions included, is kept rather than
                // thrown so the stream still gets closed below.
                e.printStackTrace();
                failure = e;
            }
        }
        // Runs whether or not writing failed. An IOException here replaces any earlier failure as
        // the one reported.
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            failure = e;
        }
        // Releases FileCtrl's record of the stream, after the descriptor itself has been closed.
        fileCtrl.closeFileStream(fid);
        // Wraps the failure's toString, for example "path: java.io.IOException: msg", in a
        // RemoteException, so exportHistoryData reports it like a remote error.
        if (failure != null)
            throw new RemoteException(filepath + ": " + failure);
    }
}
