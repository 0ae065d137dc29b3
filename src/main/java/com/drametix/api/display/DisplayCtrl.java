/*
 * DisplayCtrl forwards display settings to a separate service over an AIDL binder and reports each
 * outcome as a Bundle holding errorCode and errorMsg. These settings are screen timeout,
 * stay-awake, orientation, backlight level, auto brightness, font size, lock-screen options, auto
 * rotation, battery percentage and glove mode. The constructor stores the application context,
 * creates the shared ServiceHandler once with a callback that sets or clears the binder proxy, and
 * checks once whether the service package is installed. Each public method first checks its
 * argument where it has a range. It then tries to bind (never from the main thread), takes a
 * ticket from the handler, calls the proxy if one is held, copies the service's code, message and
 * any returned value into a new Bundle, and releases the ticket. All connection state is static,
 * so every instance shares one handler, one proxy and one install-check result.
 */
package com.drametix.api.display;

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
import com.drametix.dmservice.IDisplayCtrlAidl;

import java.security.InvalidParameterException;
import java.util.List;

public class DisplayCtrl
{
    /**
     * Orientation codes 0 to 5. SetScreenOrientation uses DISABLE and AUTO as the inclusive lower
     * and upper bounds, so a new code above AUTO would be rejected unless that bound check changes
     * too.
     */
    public static final int SCREEN_ROTATION_DISABLE            = 0;
    public static final int SCREEN_ROTATION_PORTRAIT           = 1;    //SCREEN_ORIENTATION_PORTRAIT
    public static final int SCREEN_ROTATION_LANDSCAPE          = 2;    //SCREEN_ORIENTATION_LANDSCAPE
    public static final int SCREEN_ROTATION_REVERSE_PORTRAIT   = 3;    //SCREEN_ORIENTATION_REVERSE_PORTRAIT
    public static final int SCREEN_ROTATION_REVERSE_LANDSCAPE  = 4;    //SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    public static final int SCREEN_ROTATION_AUTO               = 5;

    /**
     * Log tag used by every log line in this class.
     */
    private static final String TAG = "DrametixSDK";
    /**
     * The bind action and package are handed to ServiceHandler to find the service. The install
     * check compares package names against the same text written as a literal.
     */
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.display";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    /**
     * Static, so only the first DisplayCtrl constructed creates the handler. Later instances reuse
     * it, along with the first instance's application context and connection callback.
     */
    private static ServiceHandler mServiceHandler = null;
    /**
     * Binder proxy written only by the connection callback. It is null until a connection arrives
     * and again after a disconnect or a dead binding. Each public method tests it and returns the
     * "DisplayCtrlAidl is null." error instead of calling through when it is null.
     */
    private static IDisplayCtrlAidl DisplayCtrlAidl;
    /**
     * Install-check state: -1 not yet checked, 1 package found, 0 not found. Once the scan stores
     * 0 or 1, later constructors skip the scan for the rest of the process.
     */
    private static int mServiceChecked = -1;
    /**
     * Static and replaced by each new instance. It holds the application context rather than the
     * caller's context, so a static field does not keep an Activity alive.
     */
    private static Context mContext;

    /**
     * Result codes placed under BUNDLE_ERROR_CODE. Bundle.getInt returns 0 for a missing key, so a
     * service Bundle without an errorCode entry is reported as success.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * Keys used in every Bundle this class builds and read from every Bundle the service returns.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final String ERROR_UNSUPPORTED = "Unsupported device";
    public static final String BUNDLE_GLOVE_MODE = "GloveMode";
    
    /**
     * Takes the application context before anything else, because both the handler and the package
     * scan below depend on it. A null context fails here with NullPointerException.
     */
    public DisplayCtrl(Context context)
    {
        //get application context
        mContext = context.getApplicationContext();

        // Only the first construction builds the handler. A second DisplayCtrl does not replace
        // the binding or its callback.
        if (null == mServiceHandler)
        {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
                    createServiceConnectionCallback());
        }

        // Skips the installed-package scan once an earlier instance has stored a result.
        if (mServiceChecked == -1)
        {
            checkDisplayCtrlService();
        }
    }

    /**
     * Walks the installed-application list and stops at the first entry whose package name equals
     * the service package. It stores 1 or 0 and logs the outcome. The result is recorded only, and
     * no call is blocked when the package is missing.
     */
    private void checkDisplayCtrlService(){

        if (mServiceChecked == -1)
        {
            final PackageManager pm = mContext.getPackageManager();
            // Flag 0 asks the PackageManager for the plain list with no extra metadata, which is
            // all the name comparison needs.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);

            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages)
            {
                // Exact, case-sensitive match on the package name.
                if (packageInfo.packageName.equals("com.drametix.dmservice"))
                {
                    isFound = true;
                    break;
                }
            }

            // 1: service package installed, 0: not installed
            if (isFound)
            {
                Log.i(TAG, "DisplayCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            }
            else
            {
                Log.e(TAG, "DisplayCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Builds a fresh Bundle with the two result keys. When the service left out its message,
     * errorMsg is stored as null.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg)
    {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Connection callback given to ServiceHandler. It is the only code that writes
     * DisplayCtrlAidl, and it is shared by all instances through the static field.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder aidl)
            {
                Log.i(TAG, String.format("DisplayCtrl, Service %s is connected", name.getShortClassName()));
                // Wraps the raw binder in the typed proxy. Calls made after this point find a
                // non-null DisplayCtrlAidl and go through to the service.
                DisplayCtrlAidl = IDisplayCtrlAidl.Stub.asInterface(aidl);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i(TAG, String.format("DisplayCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes the next call return the null-proxy error instead of
                // calling into a binder that is gone.
                DisplayCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                // A dead binding is treated like a disconnect, but without a log line.
                DisplayCtrlAidl = null;
            }
        };

        return sc;
    }

    /**
     * Throws when the current thread's Looper is the context's main Looper. Threads with no Looper
     * (myLooper returns null) and background HandlerThreads pass.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException
    {
        Looper looper = Looper.myLooper();
        // The null check lets plain worker threads through. Only the main thread is refused, since
        // blocking it on a service call could deadlock.
        if (looper != null && looper == context.getMainLooper())
        {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without binding when run on the main thread, after printing the stack trace.
     * Otherwise it returns the handler's bindService result. Callers go on to test the proxy
     * themselves, so a refused bind shows up only as the null-proxy error, or as a call on a proxy
     * bound earlier.
     */
    private boolean tryToBindService()
    {
        try
        {
            ensureNotOnMainThread(mContext);
        }
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
            return false;
        }

        return mServiceHandler.bindService();
    }

    //enable/disable string to boolean value
    private final String ENABLE = "enable";
    /**
     * Accepted words for getBoolean, compared after lowercasing the input.
     */
    private final String DISABLE = "disable";

    /**
     * Maps "enable"/"true" to true and "disable"/"false" to false, ignoring case, and throws
     * InvalidParameterException carrying the input for anything else. For example, "Enable" gives
     * true, "FALSE" gives false, and "on" throws. A null argument fails at toLowerCase with
     * NullPointerException.
     */
    private boolean getBoolean(String data) throws InvalidParameterException
    {
        boolean ret = false;

        // The input is lowercased for each comparison, so mixed-case forms such as "TRUE" match.
        if(ENABLE.equals(data.toLowerCase()) || "true".equals(data.toLowerCase()))
            ret = true;
        else if(DISABLE.equals(data.toLowerCase()) || "false".equals(data.toLowerCase()))
            ret = false;
        else
            throw new InvalidParameterException(data);

        return ret;
    }

    /*This function can set display time out time.

        Argument
        timeout : Ex:1 min:60 2 min:120 5min:300 Permanent:-1
        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetDisplayTimeout(String timeout)
    {
        // The timeout string is not checked here. Null, empty or non-numeric text goes to the
        // service unchanged, and the service's code and message decide the result.
        final long ticket;
        Bundle result;
        // The bind attempt comes before taking a ticket and testing the proxy, so a connection
        // that is already up is used right away.
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, SetDisplayTimeout(), timeout="+timeout);
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // A RemoteException from the service, or a null Bundle that then fails at getInt,
                // lands in the catch below and becomes RESULT_CODE_ERROR with the exception
                // message.
                Bundle tmpResult = DisplayCtrlAidl.SetDisplayTimeout(timeout);

                // Only the code and message are copied. Any other keys the service returns are
                // dropped.
                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetDisplayTimeout exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        // The ticket is handed back in both the connected and the null-proxy branches, after the
        // result is built.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*This function can get display time out time.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - DisplayTimeout : Ex:1 min:60 2 min:120 5min:300 Permanent:-1
    */
    public Bundle GetDisplayTimeout()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, GetDisplayTimeout()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.GetDisplayTimeout();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
                // Copies only the DisplayTimeout value, read as a String. A missing key gives null
                // here, while errorCode may still say success.
                result.putString("DisplayTimeout", tmpResult.getString("DisplayTimeout"));
                Log.i(TAG, "DisplayCtrl, GetDisplayTimeout(), DisplayTimeout="+tmpResult.getString("DisplayTimeout"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.GetDisplayTimeout exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*This function can set the keep screen always on or not. 

        Argument : 
        input      : 0 normal, 1 keep screen always on 

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetStayAwake(int input)
    {
        Bundle result;

        Log.i(TAG, "DisplayCtrl, SetStayAwake(), input="+input);
        // Values other than 0 and 1 are rejected before any bind or ticket, so a bad input never
        // touches the service. For example, input 2 returns RESULT_CODE_ERROR with the range
        // message.
        if ((0 == input) || (1 == input))
        {
            final long ticket;
            // The ticket is taken only inside the accepted branch, and the matching release is
            // inside it too.
            tryToBindService();
            ticket = mServiceHandler.getTicket();

            if (null != DisplayCtrlAidl)
            {
                try
                {
                    Bundle tmpResult = DisplayCtrlAidl.SetStayAwake(input);

                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    result = setBundleResult(
                            ServiceErrCode,
                            ServiceErrMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetStayAwake exception: %s",e.getMessage()));
                }
            }
            else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrl, SetStayAwake failed: input is out of range (0 or 1).");
        }

        return result;
    }

    /*This function can set screen orientation. 

        Argument : 
        orientation : 0 disable, 1 portrait, 2 landscape, 3 reverse portrait, 4 reverse landscape, 5 auto

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetScreenOrientation(int orientation)
    {
        Bundle result;

        Log.i(TAG, "DisplayCtrl, SetScreenOrientation, orientation="+orientation);
        // Accepts 0 to 5 inclusive. For example, -1 or 6 returns the out-of-range error without
        // binding, while 5 (auto) is forwarded.
        if ((orientation >= SCREEN_ROTATION_DISABLE) && (orientation <= SCREEN_ROTATION_AUTO))
        {
            final long ticket;
            tryToBindService();
            ticket = mServiceHandler.getTicket();

            if (null != DisplayCtrlAidl)
            {
                try
                {
                    Bundle tmpResult = DisplayCtrlAidl.SetScreenOrientation(orientation);

                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    result = setBundleResult(
                            ServiceErrCode,
                            ServiceErrMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetScreenOrientation exception: %s",e.getMessage()));
                }
            }
            else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrl, SetScreenOrientation failed: orientation is out of range (0-5).");
        }

        return result;
    }

    /*This function can show notification on lock screen.

        Argument : 
        show       : true to show, false to hide

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle ShowLockScreenNotification(boolean show)
    {
        final long ticket;
        Bundle result;

        // The boolean needs no range check, so binding and the ticket come first, as in the other
        // unchecked calls.
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, ShowLockScreenNotification(), show="+show);
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // Service call. A failure or a null reply is turned into an error Bundle by the
                // catch below.
                Bundle tmpResult = DisplayCtrlAidl.ShowLockScreenNotification(show);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetLockScreenNotification exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*This function can get stay awake setting.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - StayAwake   : 0 normal, 1 keep screen always on 
    */
    public Bundle GetStayAwake()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, GetStayAwake()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.GetStayAwake();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
                // Copies StayAwake as an int. If the service leaves it out, getInt gives 0, so a
                // missing value looks the same as the 0 setting.
                result.putInt("StayAwake", tmpResult.getInt("StayAwake"));
                Log.i(TAG, "DisplayCtrl, GetStayAwake(), StayAwake="+tmpResult.getInt("StayAwake"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.GetStayAwake exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*This function can set system font size.
        small (shortcut code : small, s, S) : small , normal (shortcut code : normal, n, N) : normal , large (shortcut code : large, l, L) : large , huge (shortcut code : huge, h, H) : huge 

        Argument : 
        data      : string , with shortcut

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetFontSize(String data)
    {
        Bundle result;

        Log.i(TAG, "DisplayCtrl, SetFontSize(), data="+data);
        // TextUtils.isEmpty rejects both null and "", so neither reaches the service. Any other
        // text, including a shortcut such as "L", is forwarded unchanged.
        if (!TextUtils.isEmpty(data))
        {
            final long ticket;
            tryToBindService();
            ticket = mServiceHandler.getTicket();

            if (null != DisplayCtrlAidl)
            {
                try
                {
                    // How the text maps to a size is left to the service. This class only relays
                    // its code and message.
                    Bundle tmpResult = DisplayCtrlAidl.SetFontSize(data);

                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    result = setBundleResult(
                            ServiceErrCode,
                            ServiceErrMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetFontSize exception: %s",e.getMessage()));
                }
            }
            else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrl, SetFontSize failed: data cannot be empty.");
        }

        return result;
    }

    /*This function can get system font size.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - FontSize    : FontSize
    */
    public Bundle GetFontSize()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, GetFontSize()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.GetFontSize();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
                // Copies only FontSize as a String. A missing key yields null.
                result.putString("FontSize", tmpResult.getString("FontSize"));
                Log.i(TAG, "DisplayCtrl, GetFontSize(), FontSize="+tmpResult.getString("FontSize"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.GetFontSize exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*SetScreenBacklightLevel

        Argument
        value : the brightness value from 0 to 255. 

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetScreenBacklightLevel(int value)
    {
        Bundle result;

        Log.i(TAG, "DisplayCtrl, SetScreenBacklightLevel(), value="+value);
        // Inclusive range 0 to 255. For example, 255 is forwarded and 256 or -1 returns the
        // out-of-range error with no bind attempt.
        if ((value >= 0) && (value <= 255))
        {
            final long ticket;
            tryToBindService();
            ticket = mServiceHandler.getTicket();

            if (null != DisplayCtrlAidl)
            {
                try
                {
                    Bundle tmpResult = DisplayCtrlAidl.SetScreenBacklightLevel(value);

                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    result = setBundleResult(
                            ServiceErrCode,
                            ServiceErrMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetScreenBacklightLevel exception: %s",e.getMessage()));
                }
            }
            else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrl, SetScreenBacklightLevel() failed: value is out of range (0-255).");
        }

        return result;
    }

    /*GetScreenBacklightLevel
    
        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - ScreenBacklightLevel : the brightness value from 0 to 255. 
    */
    public Bundle GetScreenBacklightLevel()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, GetScreenBacklightLevel()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.GetScreenBacklightLevel();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
                // Copies ScreenBacklightLevel as an int. A missing key yields 0, the same as the
                // lowest level.
                result.putInt("ScreenBacklightLevel", tmpResult.getInt("ScreenBacklightLevel"));
                Log.i(TAG, "DisplayCtrl, GetScreenBacklightLevel(), ScreenBacklightLevel="+tmpResult.getInt("ScreenBacklightLevel"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.GetScreenBacklightLevel exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*SetAutoBrightness

        Argument 
        mode : 0 disable; 1 enable

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetAutoBrightness(int mode)
    {
        Bundle result;

        Log.i(TAG, "DisplayCtrl, SetAutoBrightness(), mode: "+mode);
        // Only 0 and 1 are forwarded. For example, mode 3 returns the range error without a
        // ticket.
        if ((0 == mode) || (1 == mode))
        {
            final long ticket;
            tryToBindService();
            ticket = mServiceHandler.getTicket();

            if (null != DisplayCtrlAidl)
            {
                try
                {
                    Bundle tmpResult = DisplayCtrlAidl.SetAutoBrightness(mode);

                    int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                    result = setBundleResult(
                            ServiceErrCode,
                            ServiceErrMsg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetAutoBrightness exception: %s",e.getMessage()));
                }
            }
            else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrl, SetAutoBrightness failed: mode is out of range (0 or 1).");
        }

        return result;
    }

    /*DisableScreenLock
        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle DisableScreenLock()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, DisableScreenLock()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // No argument to check, so this follows the same bind, ticket, call and release
                // path as the other plain calls.
                Bundle tmpResult = DisplayCtrlAidl.DisableScreenLock();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.DisableScreenLock exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*SetAutoRotation system setting.

        Argument 
        enabled: true to enable, false to disable.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle SetAutoRotation(boolean enabled)
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, SetRotationLock(), enabled: "+enabled);
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // The boolean is passed straight through. The result is built from the service's
                // code and message like the other setters.
                Bundle tmpResult = DisplayCtrlAidl.SetAutoRotation(enabled);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.SetAutoRotation exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*setDisplayBatteryPercentage system setting.

        Argument 
        enable: true to enable, false to disable.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle setDisplayBatteryPercentage(boolean enable)
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, setDisplayBatteryPercentage(), enabled: "+enable);
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // Same pattern: the flag goes to the service unchanged, and only errorCode and
                // errorMsg come back to the caller.
                Bundle tmpResult = DisplayCtrlAidl.setDisplayBatteryPercentage(enable);

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.setDisplayBatteryPercentage exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /* get Glove mode system setting.

        Arguments
            none

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - GloveMode   : Glove mode
    */
    public Bundle getGloveMode()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, getGloveMode()");
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // Unlike the other getters, the service's Bundle is returned as is rather than
                // rebuilt. Every key it holds reaches the caller, and a null reply is returned as
                // null instead of being turned into an error.
                result = DisplayCtrlAidl.getGloveMode();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.getGloveMode exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /* set Glove mode system setting.

        Arguments
            enabled: true:enable; false:disable.

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
    */
    public Bundle setGloveMode(boolean enabled)
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        Log.i(TAG, "DisplayCtrl, setGloveMode(), enabled: "+enabled);
        if (null != DisplayCtrlAidl)
        {
            try
            {
                // Also returns the service's Bundle directly, so the caller sees exactly the keys
                // and values the service chose.
                result = DisplayCtrlAidl.setGloveMode(enabled);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.setGloveMode exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*getScreenPixels

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - plus all values returned by the service
    */
    public Bundle getScreenPixels()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.getScreenPixels();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);

                // putAll copies every service entry and overwrites the two keys just set with the
                // service's own values when present. When the service omits errorCode, the 0 read
                // above stays in place.
                result.putAll(tmpResult);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.getScreenPixels exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /*getScreenOrientation

        Return
            Bundle
             - errorCode   : 0:success, 1:error
             - errorMsg    : Error message
             - plus all values returned by the service
    */
    public Bundle getScreenOrientation()
    {
        final long ticket;
        Bundle result;
        tryToBindService();
        ticket = mServiceHandler.getTicket();
        if (null != DisplayCtrlAidl)
        {
            try
            {
                Bundle tmpResult = DisplayCtrlAidl.getScreenOrientation();

                int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(
                        ServiceErrCode,
                        ServiceErrMsg);
                // As in getScreenPixels, all service keys are merged in, and the service's
                // errorCode and errorMsg take precedence over the copies made just before.
                result.putAll(tmpResult);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("DisplayCtrlAidl.getScreenOrientation exception: %s",e.getMessage()));
            }
        }
        else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "DisplayCtrlAidl is null.");
        }

        // The ticket is released on both branches before the merged or error Bundle is returned.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
}
