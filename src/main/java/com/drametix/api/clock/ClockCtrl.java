/*
 * Wraps a bound remote service that sets and reads the NTP server, the time and timezone modes,
 * the manual date and time, the timezone and the 12/24-hour format. The constructor puts the
 * application context into static fields, creates one ServiceHandler shared by all instances, and
 * checks once whether the service package is installed. The handler's connection callback fills or
 * clears the static proxy. Each public call validates its argument where it has one, tries to bind
 * off the main thread, takes a ticket from the handler, forwards the request only if the proxy is
 * set, and releases the ticket before returning. Results come back as a Bundle holding errorCode
 * and errorMsg, and getters add one value key. Validation errors, a missing proxy and exceptions
 * from the remote call are reported in that Bundle rather than thrown.
 */
package com.drametix.api.clock;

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
import com.drametix.dmservice.IClockCtrlAidl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides function APIs which can be used to control System Time from NTP server,
 * and control system time automatically update.
 */
public class ClockCtrl {
    private static final String TAG = "DrametixSDK";
    /**
     * The action and the package are handed to ServiceHandler when it is first created, together
     * with the connection callback.
     */
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.clock";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice"; // service package name
    /**
     * Proxy shared by every instance because it is static. Only the connection callback writes it:
     * it is null before the first connection and again after a disconnect or binding death. Every
     * public call checks it for null before use.
     */
    private static IClockCtrlAidl ClockCtrlAidl = null;
    /**
     * The check sets this once to 0 or 1, and the constructor never repeats the check after that.
     * A package installed later in the same process is therefore not detected, and the value is
     * only used for logging.
     */
    private static int mServiceChecked = -1; //-1: not checked, 0: package not found, 1: package found
    /**
     * Created by the first constructor only. Later instances reuse it, including the callback
     * built by that first instance.
     */
    private static ServiceHandler mServiceHandler;
    /**
     * Static and overwritten by each constructor. It holds the application context, so the static
     * field does not keep a short-lived Activity alive.
     */
    private static Context mContext;

    /**
     * Result code of a successful call.
     */
    public static final int RESULT_CODE_SUCCESS = 0;

    /**
     * Result code of a failed call.
     */
    public static final int RESULT_CODE_ERROR  = 1;


    /**
     * Keys of the two entries every returned Bundle carries. They are also the keys read from the
     * service's reply bundles, so a reply that uses other keys reads as code 0 and message null.
     */
    public final static String BUNDLE_ERROR_CODE = "errorCode";
    public final static String BUNDLE_ERROR_MSG = "errorMsg";


    /**
     * The constructor of ClockCtrl.
     *
     * @param context The Context that was used to create ClockCtrl object.
     */
    public ClockCtrl(Context context)
    {
        // A null context throws NullPointerException here, before any field is set.
        mContext = context.getApplicationContext();
        // Only the first construction in the process creates the handler, so all instances share
        // one binding and one ticket source.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if (mServiceChecked == -1) {
            checkClockCtrlService();
        }
    }

    //check if the service package is installed.
    private void checkClockCtrlService()
    {
        // Repeats the constructor's guard so that a second call to this method cannot run the
        // package scan again.
        if (mServiceChecked == -1) {
            PackageManager pm = mContext.getPackageManager();
            // Lists installed applications with no extra flags and searches them linearly for the
            // service package.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages) {
                // Stops at the first package whose name matches exactly. The outcome is only
                // logged and recorded; it does not block later calls.
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                Log.i(TAG, "ClockCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "ClockCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }


    /**
     * Builds the Bundle shape every public method returns. errMsg may be null, for example when
     * the service reports success without a message.
     */
    private Bundle setBundleResult(int errCode, String errMsg)
    {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errCode);
        b.putString(BUNDLE_ERROR_MSG, errMsg);
        return b;
    }


    /**
     * Builds the callback handed to ServiceHandler. It is the only code that writes ClockCtrlAidl.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i(TAG, String.format("ClockCtrl, Service %s is connected", name.getShortClassName()));
                // Stub.asInterface turns the binder into the interface that each public method
                // calls through.
                ClockCtrlAidl = IClockCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("ClockCtrl, Service %s is disconnected", name.getShortClassName()));
                // Cleared so that later calls report "ClockCtrlAidl is null." instead of calling
                // through a disconnected binder.
                ClockCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Binding death is handled the same way as a disconnect: later calls see a null
                // proxy until a new connection arrives.
                ClockCtrlAidl = null;
            }
        };
        return sc;
    }

    /**
     * Throws only when the current thread's looper is the app's main looper. Worker threads
     * without a looper get null from myLooper() and pass.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException{
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }


    /**
     * On the main thread, this prints the stack trace and returns false without binding. Otherwise
     * it returns whatever bindService reports. Every caller ignores this result, so on the main
     * thread a call still goes through if a proxy is already connected.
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
     * Sets NTP server address.
     *
     * @param NTPServerURL NTP server address
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setNTPServer(final String NTPServerURL)
    {
        Log.i(TAG, "ClockCtrl, SetNTPServer(), " + NTPServerURL);
        Bundle bundle;
        // TextUtils.isEmpty is true for both null and "". Either one returns errorCode 1 at once,
        // without binding or taking a ticket. A blank string such as " " is not caught here and is
        // forwarded.
        if(TextUtils.isEmpty(NTPServerURL))
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, SetNTPServer failed: NTPServerURL cannot be empty.");
        } else {
            tryToBindService();
            // The ticket is released on every path through this branch, including a null proxy and
            // a thrown exception, because the catch below does not rethrow.
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    // Only the reply's code and message are copied into a fresh Bundle, so any
                    // other keys the service returns are dropped.
                    Bundle tmpResult = ClockCtrlAidl.setNTPServer(NTPServerURL);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);

                } catch (Exception e) {
                    // Catching Exception covers a binder failure during the call, and also a
                    // NullPointerException when the service returns a null Bundle. Both become
                    // errorCode 1 with the exception text in errorMsg.
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.SetNTPServer exception: %s", e.getMessage()));
                }

            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }


    /**
     * Get NTP server.
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * <li>the server url is referred in "NtpServer".</li>
     * </ul>
     *
     */
    public Bundle getNTPServer()
    {
        // There is no argument to check, so binding and taking the ticket happen first on every
        // call.
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        Bundle result;
        Log.i(TAG, "ClockCtrl, getNTPServer()..");
        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getNTPServer();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                // If the reply has no NtpServer entry, getString returns null and null is stored.
                // Callers should check errorCode before trusting the value.
                String ntp_server_url = tmpResult.getString("NtpServer");

                result.putString("NtpServer", ntp_server_url);

                Log.i(TAG, "ClockCtrl, getNTPServer(), NtpServer:" + ntp_server_url);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getNTPServer exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Sets system time mode: manual or automatic.
     *
     * @param mode 0:Manual / 1:Auto
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setTimeMode(final int mode)
    {
        Log.i(TAG, "ClockCtrl, setTimeMode(), mode: " + mode + " (0:manual, 1:auto)");
        Bundle bundle;
        // Only 0 (manual) and 1 (auto) are accepted. For example, 2 returns errorCode 1 with the
        // range message, and the service is not contacted.
        if(mode != 0 && mode != 1)
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setTimeMode failed: mode is out of range (0 or 1) .");
        } else {
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setTimeMode(mode);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setTimeMode exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }



    /**
     * Get system time mode.
     *
     * @return <ul>
     * <li>errorCode = 0: Success/ errorCode != 0: errorMsg is error message</li>
     * <li>TimeMode: indicates system time mode:Manual / Auto</li>
     * </ul>
     *
     */
    public Bundle getTimeMode()
    {
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        Bundle result;
        // The mode starts at 0, so when the proxy is null or the call throws, the log line below
        // prints 0 (manual). The returned Bundle then has no TimeMode key at all.
        int mode = 0;
        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getTimeMode();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                // Bundle.getInt returns 0 for a missing key, so a reply without TimeMode reads as
                // manual.
                mode = tmpResult.getInt("TimeMode");
                result.putInt("TimeMode", mode);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getTimeMode exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        Log.i(TAG, "ClockCtrl, getTimeMode(), mode: " + mode + " (0:manual, 1:auto)");
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Sets manual system date in Manual mode.
     *
     * @param manualdate system date
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setManualDate(final String manualdate)
    {
        Log.i(TAG, "ClockCtrl, setManualDate(), date: " + manualdate + " [ex: 31/12/2019 (day/month/year)]");
        Bundle bundle;
        // Only emptiness is checked. Any non-empty string is forwarded unchanged; the
        // day/month/year shape shown in the log is not enforced here.
        if(TextUtils.isEmpty(manualdate))
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setManualDate failed: date cannot be empty.");
        } else {
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setManualDate(manualdate);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setManualDate exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Sets manual system time in Manual mode.
     *
     * @param manualtime system time. [ex: 23:59 (hour/minute)]
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setManualTime(final String manualtime)
    {
        Log.i(TAG, "ClockCtrl, setManualTime(), time: " + manualtime + " [ex: 23:59 (hour/minute)]");
        Bundle bundle;
        // As with the date, only emptiness is checked. A value like "23:59" or any other non-empty
        // text is passed to the service unchanged.
        if(TextUtils.isEmpty(manualtime))
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setManualTime failed: time cannot be empty.");
        } else {
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setManualTime(manualtime);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setManualTime exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Get manual system time
     *
     * @return <ul>
     * <li>errorCode = 0: Success</li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * <li>ManualTime: System Time</li>
     * </ul>
     *
     */
    public Bundle getManualTime()
    {
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        // Starts as "" so the log line prints an empty value when the proxy is null or the call
        // throws. If the reply lacks ManualTime, getString yields null and the log shows "null".
        String manualtime = "";
        Bundle result;
        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getManualTime();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                manualtime = tmpResult.getString("ManualTime");
                result.putString("ManualTime", manualtime);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getManualTime exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        Log.i(TAG, "ClockCtrl, getManualTime(), manualtime: " + manualtime);
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Sets system timezone mode: manual or automatic.
     *
     * @param mode 0:Manual / 1:Auto
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setTimeZoneMode(final int mode)
    {
        Log.i(TAG, "ClockCtrl, setTimeZoneMode(), mode: " + mode + " (0:manual, 1:auto)");
        Bundle bundle;
        // The same 0/1 rule as setTimeMode applies. Any other value returns errorCode 1 before
        // binding.
        if(mode != 0 && mode != 1)
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setTimeZoneMode failed: mode is out of range (0 or 1).");
        } else
        {
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setTimeZoneMode(mode);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setTimeZoneMode exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }


    /**
     * Get system timezone mode.
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * <li>TimeZoneMode: indicates system timezone mode:Manual / Auto</li>
     * </ul>
     *
     */
    public Bundle getTimeZoneMode()
    {
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        Bundle result;
        // Defaults to 0 for logging only. On failure, the returned Bundle has no TimeZoneMode key;
        // a reply missing the key also reads as 0.
        int checkMode = 0;
        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getTimeZoneMode();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                checkMode = tmpResult.getInt("TimeZoneMode");
                result.putInt("TimeZoneMode", checkMode);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getTimeZoneMode exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        Log.i(TAG, "ClockCtrl, getTimeZoneMode(), mode: " + checkMode + " (0:manual, 1:auto)");
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Sets system timezone in manual mode.
     *
     * @param timeZone timezone
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setTimeZone(final String timeZone)
    {
        Log.i(TAG, "ClockCtrl, setTimeZone(), timeZone: " + timeZone);
        Bundle bundle;
        // Any non-empty timezone string is forwarded unchanged; its format is not checked on this
        // path.
        if(TextUtils.isEmpty(timeZone))
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setTimeZone failed: timeZone cannot be empty.");
        } else {
            //SetTimeZone
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setTimeZone(timeZone);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setTimeZone exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }


    /**
     * Get system timezone in manual mode.
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * <li>TimeZone: indicates the current system timezone</li>
     * </ul>
     *
     */
    public Bundle getTimeZone()
    {
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        // Logged as "" when no reply arrives. A reply without a TimeZone entry stores and logs
        // null.
        String timezone = "";
        Bundle result;

        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getTimeZone();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                timezone = tmpResult.getString("TimeZone");
                result.putString("TimeZone", timezone);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getTimeZone exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        Log.i(TAG, "ClockCtrl, getTimeZone(), ID:: " + timezone);
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    private boolean checkTimeZoneFormat(final String timeZone)
    {
        String pattern = "GMT(\\+|\\-)([0-9]|0[0-9]|1[0-9]|2[0-3]):[0|3][0]$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(timeZone);
        return m.matches();
    }

    /**
     * Sets system time format: 12/24hr.
     *
     * @param timeFormat 12,24
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * </ul>
     *
     */
    public Bundle setTimeFormat(final int timeFormat)
    {
        Log.i(TAG, "ClockCtrl, setTimeFormat(), timeformat: " + timeFormat);
        Bundle bundle;
        // Only 12 and 24 pass; 0 or 13, for example, return errorCode 1 with the range message and
        // never reach the service.
        if(timeFormat != 12 && timeFormat != 24)
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrl, setTimeFormat failed: timeFormat is out of range (12 or 24).");
        } else {
            //SetTimeFormat
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (ClockCtrlAidl != null) {
                try {
                    Bundle tmpResult = ClockCtrlAidl.setTimeFormat(timeFormat);
                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);

                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.setTimeFormat exception: %s", e.getMessage()));
                }

            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Get system time format.
     *
     * @return <ul>
     * <li>errorCode = 0: Success </li>
     * <li>errorCode != 0: errorMsg is error message</li>
     * <li>TimeFormat: indicates system time format</li>
     * </ul>
     *
     */
    public Bundle getTimeFormat()
    {
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        Bundle result;
        // The default of 12 only affects the log line when the proxy is null or the call throws.
        // In that case the returned Bundle has no TimeFormat key.
        int timeformat = 12;

        if (ClockCtrlAidl != null) {
            try {
                Bundle tmpResult = ClockCtrlAidl.getTimeFormat();
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                // A reply without TimeFormat gives 0 from getInt, not 12, and that 0 is what
                // callers receive.
                timeformat = tmpResult.getInt("TimeFormat");
                result.putInt("TimeFormat", timeformat);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ClockCtrlAidl.getTimeFormat exception: %s", e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR,"ClockCtrlAidl is null.");
        }
        Log.i(TAG, "ClockCtrl, getTimeFormat(), timeformat: " + timeformat);
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
}
