/*
 * Gives apps one entry point, DCMO_Get and DCMO_Set, to read or switch device modules such as GPS,
 * USB or Doze mode through whichever device service the machine offers. The constructor picks the
 * services by machine type (WD200, HT730 or any other) and by whether the dmiservice package is
 * installed. It creates shared static ServiceHandlers whose connection callbacks store the AIDL
 * proxies in static fields. Each call first maps the module name to the naming the chosen service
 * expects, binds, takes a ticket, and then uses the first proxy that is connected. Every service
 * reply is normalised into a Bundle carrying errorCode, errorMsg, Result and, where known, Status.
 */
package com.drametix.api.dmi;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmi.IDmiAidl;
import com.drametix.dmi.IDmilAidl;
import com.drametix.dmservice.IDmiCtrlAidl;

import java.util.ArrayList;
import java.util.List;

/**
 * DmiCtrl
 * 
 * <p>APIs of Device Mode Interface
 */
public class DmiCtrl
{
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Define constant */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    private static final String TAG                             = "DrametixSDK";
    /**
     * Three bind actions serve different services: the plain dmi action and the Dcmo action both
     * target the dmservice package, while the bind action below targets the dmiservice package.
     */
    private static final String ACTION_BIND_SERVICE             = "com.drametix.dmservice.action.dmi";
    private static final String ACTION_BIND_SERVICE_DCMO        = "com.drametix.dmservice.action.Dcmo";
    private static final String ACTION_BIND_SERVICE_NEW_DMI     = "com.drametix.dmiservice.action.bind";
    private static final String PKG_API_SERVICE_NEW_DMI         = "com.drametix.dmiservice";
    /**
     * Used only to build an explicit ComponentName when the constructor finds the dmiservice
     * package installed on a machine that is neither WD200 nor HT730.
     */
    private static final String CLS_API_SERVICE_NEW_DMI         = "com.drametix.dmiservice.DmiService";
    private static final String PKG_API_SERVICE                 = "com.drametix.dmservice";

    /**
     * error code
     */
    public static final String BUNDLE_ERROR_CODE                = "errorCode";
    /**
     * Every Bundle built by setBundleResult carries these two keys, so callers can always read
     * errorCode and errorMsg, even when the service replied with nothing usable.
     */
    public static final String BUNDLE_ERROR_MSG                 = "errorMsg";

    /**
     * Also compared against the int Result that the dmiservice-style proxies put in their
     * EnableModule and DisableModule replies, where 0 counts as success.
     */
    public static final int RESULT_CODE_SUCCESS                 = 0;
    public static final int RESULT_CODE_ERROR                   = 1;

    
    /**
     * return value
     */
    public static final String KEY_RESULT                       = "Result";
    /**
     * The returned Bundle stores Result as a boolean and Status as an int (DISABLE, ENABLE or
     * NOT_SUPPORT); both DCMO methods rewrite the service's own values into this form.
     */
    public static final String KEY_STATUS                       = "Status";

    /**
     * Device mode interface items
     */
    public static final String DMI_GPS                          = "GPS";
    /**
     * These new-style names go as they are to the WD200, HT730 and dmiservice paths; on the plain
     * dmservice path correctItemName turns six of them into the lower-case names below. The HT730
     * "Scanner" module is matched only as a literal string, not through a constant.
     */
    public static final String DMI_USB                          = "USB";
    public static final String DMI_VIRTUAL_KEYBOARD             = "VirtualKeyboard";
    public static final String DMI_DOZE_MODE                    = "DozeMode";
    public static final String DMI_TOUCH                        = "Touch";
    public static final String DMI_FLASHLIGHT                   = "Flashlight";
    public static final String DMI_USB_MTP_MODE                 = "UsbMtpMode";

    public static final String DMI_WLAN                         = "WLAN";
    public static final String DMI_WWAN                         = "WWAN";
    public static final String DMI_BLUETOOTH                    = "Bluetooth";
    public static final String DMI_PHYSICAL_KEYBOARD            = "PhysicalKeyboard";
    public static final String DMI_CAMERA                       = "Camera";

    /**
     * Old names of the modules
     */
    private static final String DMI_GPS_OLD                     = "gps";
    /**
     * Old names accepted from callers; on new-service paths correctItemName matches them
     * case-insensitively and replaces them with the new names above.
     */
    private static final String DMI_USB_OLD                     = "usb";
    private static final String DMI_VIRTUAL_KEYBOARD_OLD        = "ime";
    private static final String DMI_FLASHLIGHT_OLD              = "flash";
    private static final String DMI_PHYSICAL_KEYBOARD_OLD       = "keyboard";
    private static final String DMI_USB_MTP_MODE_OLD            = "usb_mtp_mode";

    /**
     * DCMO_Set rejects any enable value other than these two before contacting a service.
     */
    public static final int     ENABLE                          = 1;
    public static final int     DISABLE                         = 0;
    public static final int     NOT_SUPPORT                     = 2;   // used on return value of DCMO_Get

    /**
     * Key
     */
    public static final String  KEY_MODULE                      = "Module";
    /**
     * Read only on DCMO_Set's fallback path, where a non-empty service message replaces the
     * default errorMsg text.
     */
    public static final String  KEY_MESSAGE                     = "Message";
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Define Context */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    private Context mContext;
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Aidl */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    private static IDmiCtrlAidl DmiCtrlAidl = null;
    /**
     * Proxy for the dmservice Dcmo action; consulted on fallback paths and for Doze mode when
     * DmiCtrlAidl is not connected.
     */
    private static IDmiCtrlAidl DmiCtrlAidlOld = null;
    /**
     * Proxy to the dmiservice package on HT730 and on other machines with that package installed;
     * set only by createDMIServiceConnectionCallback.
     */
    private static IDmiAidl dmiAidl = null;
    private static IDmilAidl dmilAidl = null;
    /**
     * Set only by the callback that the WD200 branch of the constructor registers, so it stays
     * null on other machines.
     */
    private static IDmilAidl wd200DmilAidl = null;
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Service Handler */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    private static ServiceHandler mServiceHandler;
    /**
     * Also serves as the first-instance marker in the constructor: while it is still null, the
     * service check flag is reset so that it ends up describing the right package.
     */
    private static ServiceHandler mServiceHandlerOld;
    /**
     * Bound to dmservice's dmi action, whose callback fills DmiCtrlAidl; on plain machines without
     * dmiservice it is the same object as mServiceHandler.
     */
    private static ServiceHandler mDmServiceHandler;
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Setting */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    private static int mServiceChecked = -1;        // -1:unknow, 0:fail, 1:success.
    /**
     * Guards the double-checked package scan in checkDmiCtrlService and checkDMIService so that
     * concurrent constructors scan only once.
     */
    private final static Object DmiCtrlLock = new Object();
    // Whether the new software package (com.drametix.dmiservice) is installed
    private static boolean NewPackageFlag = false;

    /*///////////////////////////////////////////////////////////////////////////////////*/
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /**
     * Constructor
     *
     * @param context
     *            context for Service Connection
     */
    public DmiCtrl(Context context)
    {
        // The application context is kept because the static handlers built from it outlive this
        // instance.
        mContext = context.getApplicationContext();
        // Handlers are static and built only while null, so only the first DmiCtrl instance
        // decides which services and callbacks are wired; later instances reuse them.
        if (Machine.WD200) {
            if(mServiceHandler == null) {
                mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI,
                        ACTION_BIND_SERVICE_NEW_DMI, createWD200DMIServiceConnectionCallback());
            }
            if (mServiceChecked == -1) {
                // On WD200 the flag is never reset afterwards, so it ends up recording whether the
                // dmiservice package is installed.
                checkDMIService();
            }
        }else if(Machine.HT730){
        	if(mServiceHandler == null) {
                // HT730 binds dmiservice for most modules and dmservice (below) for the Scanner
                // module, so it needs both handlers.
                mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI,
                        ACTION_BIND_SERVICE_NEW_DMI, createDMIServiceConnectionCallback());
            }
            if (mServiceChecked == -1) {
                checkDMIService();
            }
            if (mServiceHandlerOld == null) mServiceChecked = -1;   // first instance only: later, calls may be reading it
            if (mDmServiceHandler == null) {
                mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE,
                        ACTION_BIND_SERVICE, createServiceConnectionCallback());
            }
            if (mServiceChecked == -1) {
                // After the reset above, this check overwrites the flag with the dmservice result,
                // because on HT730 the Scanner path goes through dmservice.
                checkDmiCtrlService();
            }
        } else {
            // Check whether the com.drametix.dmiservice is installed
            NewPackageFlag = checkPkgExist(PKG_API_SERVICE_NEW_DMI);
            // The flag is recomputed on every construction, but the handler is built once, from
            // the flag's value at the first construction.
            if (mServiceHandler == null) {
                if (NewPackageFlag) {
                    Log.i(TAG, "DmiCtrl, " + PKG_API_SERVICE_NEW_DMI + " is Exist...");
                    ComponentName componentName = new ComponentName(PKG_API_SERVICE_NEW_DMI, CLS_API_SERVICE_NEW_DMI);
                    // An explicit component pins the binding to the DmiService class inside the
                    // dmiservice package.
                    mServiceHandler = new ServiceHandler(mContext, componentName,
                            ACTION_BIND_SERVICE_NEW_DMI, createDMIServiceConnectionCallback());
                } else {
                    mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE,
                            ACTION_BIND_SERVICE, createServiceConnectionCallback());
                    // Sharing the handler means tryToBindDMService later binds the same connection
                    // instead of creating a second one.
                    mDmServiceHandler = mServiceHandler;
                }
            }
            if (mServiceChecked == -1) {
                // Records whether the dmservice package is installed; both DCMO service paths
                // require the flag to be 1.
                checkDmiCtrlService();
            }
        }
        if (!Machine.WD200 && mServiceHandlerOld == null) mServiceChecked = -1;   // WD200 is served by dmiservice alone; first instance only
        // The Dcmo binding is created on every machine type; its callback fills DmiCtrlAidlOld.
        if (mServiceHandlerOld == null) {
            mServiceHandlerOld = new ServiceHandler(mContext, PKG_API_SERVICE,
                    ACTION_BIND_SERVICE_DCMO, createServiceConnectionCallbackOld());
        }
        if (mServiceChecked == -1) {
            checkDmiCtrlService();
        }

    }// public DmiCtrl(Context context)
    
    /**
     * checkPkgExist, check the specific package name if exist in the system
     *
     * @param pkgName The package name will check if exist in the system.
     * @return "True" : if the package name will check if exist in the system.
     * "False": if the package name will check is not exist in the system.
     */
    private boolean checkPkgExist(String pkgName) {
        // The result is true only when the exact package name appears among the names collected by
        // getAllInstalledPkgNameList.
        boolean bResult = false;
        List<String> list = getAllInstalledPkgNameList();
        if (list.contains(pkgName)) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * getAllInstalledPkgNameList, get all of the installed package names
     *
     * @return List, return all of the installed package names
     */
    private List<String> getAllInstalledPkgNameList() {
        // The flags argument of 0 asks for the basic ApplicationInfo of every installed package.
        List<ApplicationInfo> apps = mContext.getPackageManager().getInstalledApplications(0);
        List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo app : apps) {
            // Every branch adds the app, so installedApps ends up holding the same entries as
            // apps.
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                // Updated System Apps
                installedApps.add(app);
            } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                // System Apps
                installedApps.add(app);
            } else {
                // Third party Apps
                installedApps.add(app);
            }
        }
        List<String> installedAppList = new ArrayList<String>();
        for (ApplicationInfo appInfo : installedApps) {
            try {
                // Empty names are skipped; a null packageName throws inside the try and is logged,
                // then skipped.
                if (!appInfo.packageName.equals("")) {
                    installedAppList.add(appInfo.packageName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return installedAppList;
    }	

    /**
     * check DmiCtrl if is available or not
     */
    private void checkDmiCtrlService()
    {
        boolean isFound = false;
        // The flag is tested again under the lock so that a second thread waiting here does not
        // repeat the scan once the first has set 0 or 1.
        synchronized (DmiCtrlLock)
        {
            if (mServiceChecked== -1)
            {
                List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) 
                {
                    if (packageInfo.packageName.equals(PKG_API_SERVICE)) 
                    {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    Log.i(TAG, "DmiCtrl, package " + PKG_API_SERVICE + " is found.");
                    mServiceChecked = 1;
                }
                else {
                        Log.e(TAG, "DmiCtrl, package " + PKG_API_SERVICE + " is not found");
                    // A value of 0 makes every later DCMO_Get or DCMO_Set for a non-Doze module
                    // return the "DmiCtrlAidl = null" error bundle, because both service paths
                    // need the flag to be 1.
                    mServiceChecked = 0;
                }
            }
        }
    }

    /**
     * check DMI service if is available or not
     */
    private void checkDMIService()
    {
        boolean isFound = false;
        synchronized (DmiCtrlLock)
        {
            // Same double-checked pattern as checkDmiCtrlService, but it looks for the dmiservice
            // package; WD200 relies on this result.
            if (mServiceChecked == -1)
            {
                List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) 
                {
                    if (packageInfo.packageName.equals(PKG_API_SERVICE_NEW_DMI)) 
                    {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    Log.i(TAG, "DmiCtrl, package " + PKG_API_SERVICE_NEW_DMI + " is found.");
                    mServiceChecked = 1;
                }
                else {
                        Log.e(TAG, "DmiCtrl, package " + PKG_API_SERVICE_NEW_DMI + " is not found");
                    mServiceChecked = 0;
                }
            }
        }
    }

    /**
     * private Bundle setBundleResult(int errorCode, String errorMsg)
     * 
     * @param errorCode
     * @param errorMsg
     * @return bundle
     */
    private Bundle setBundleResult(int errorCode, String errorMsg)
    {
        // Builds a fresh Bundle that holds only the error keys, so KEY_RESULT read with getBoolean
        // gives false and KEY_STATUS read with getInt gives 0.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }

    /**
     * private Bundle setBundleResult(Bundle resourceBundle, int errorCode, String errorMsg)
     * 
     * @param resourceBundle
     * @param errorCode
     * @param errorMsg
     * @return bundle
     */
    private Bundle setBundleResult(Bundle resourceBundle, int errorCode, String errorMsg)
    {
        // Writes the error keys into the service's own Bundle and returns that same object, so the
        // module data the service returned reaches the caller.
        resourceBundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        resourceBundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return resourceBundle;
    }

    /*///////////////////////////////////////////////////////////////////////////////////*/
    /* Implement */
    /*///////////////////////////////////////////////////////////////////////////////////*/
    /**
     * ServiceConnectionCallback
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()            
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i(TAG, String.format("DmiCtrl, Service %s is connected", name.getShortClassName()));
                // Each callback writes one static proxy field; because the fields are static, a
                // connection made through any instance serves all of them.
                DmiCtrlAidl = IDmiCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", name.getShortClassName()));
                DmiCtrlAidl = null;
            }
            
            @Override
            public void onBindingDied(ComponentName name)
            {
                // A dead binding clears the proxy just as a disconnect does, so the next call
                // either falls back or reports the "DmiCtrlAidl = null" error.
                DmiCtrlAidl = null;
            }
        };
        return sc;
        
    }
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallbackOld()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i(TAG, String.format("DmiCtrl, Service %s is connected", name.getShortClassName()));
                // The Dcmo proxy shares the IDmiCtrlAidl interface with DmiCtrlAidl and is called
                // the same way on fallback paths.
                DmiCtrlAidlOld = IDmiCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", name.getShortClassName()));
                DmiCtrlAidlOld = null;
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                DmiCtrlAidlOld = null;
            }
        };
        return sc;

    }
    /**
     * WD200 DMIServiceConnectionCallback
     */
    private ServiceHandler.ServiceConnectionCallback createWD200DMIServiceConnectionCallback()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", name.getShortClassName()));
                // The WD200 service replies in the dmiservice style: it gives Module and Status
                // keys, and an int Result for Enable and Disable.
                wd200DmilAidl = IDmilAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", name.getShortClassName()));
                wd200DmilAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                wd200DmilAidl = null;
            }
        };
        return sc;

    }
    /**
     * DMIServiceConnectionCallback
     */
    private ServiceHandler.ServiceConnectionCallback createDMIServiceConnectionCallback()
    {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", name.getShortClassName()));
                // This proxy is used by HT730 for modules other than the Scanner and by the
                // fallback paths on machines that have dmiservice installed.
                dmiAidl = IDmiAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", name.getShortClassName()));
                dmiAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                dmiAidl = null;
            }
        };
        return sc;

    }
    /**
     * ensureNotOnMainThread
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException
    {
        // A thread with no Looper passes the check; only the thread whose Looper is the main one
        // is refused.
        Looper looper = Looper.myLooper();
        if ((looper != null) && (looper == context.getMainLooper()))
        {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }// private void ensureNotOnMainThread(Context context) throws IllegalStateException

    /**
     * tryToBindService
     */
    private boolean tryToBindService()
    {
        try
        {
            // On the main thread, binding is skipped and false is returned; DCMO_Get and DCMO_Set
            // ignore that value and carry on with whatever proxies are already connected.
            ensureNotOnMainThread(mContext);
        } 
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
            return false;
        }
        return mServiceHandler.bindService();
    }// private boolean tryToBindService()
    
    /**
     * tryToBindDMService
     */
    private boolean tryToBindDMService()
    {
        // The handler is still null here on WD200 and on plain machines that have dmiservice; it
        // is created on first use so that Doze mode and the HT730 Scanner can reach dmservice.
        if (mDmServiceHandler == null) {
            mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE,
                    ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        // Unlike tryToBindService, there is no main-thread check here, so getDozeMode and
        // setDozeMode bind from any thread.
        return mDmServiceHandler.bindService();
    }// private boolean tryToBindDMService()

    /**
     * tryToBindServiceOld
     */
    private boolean tryToBindServiceOld()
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
        // Binds the Dcmo action of dmservice; the main-thread rule is the same as in
        // tryToBindService.
        return mServiceHandlerOld.bindService();
    }

    /* ---------------------------------------------------------------------------- */
    /* API for querying/setting Device/Hardware Mode. 
     * Old and new names of the module items:                                       */
    /*      {"gps","GPS"}
            {"usb", "USB"}
            {"ime", "VirtualKeyboard"}
            {"flash", "Flashlight"}
            {"keyboard","PhysicalKeyboard"}
            {"usb_mtp_mode", "UsbMtpMode"}
     *
     * "DozeMode" is handled separately.                                            */
    /* ---------------------------------------------------------------------------- */
    /**
     * <p>Get 'DozeMode' state
     * <p>Get Device mode: GPS, USB, Touch, WLAN, ..., etc.
     * 
     * @param cmdData Device mode module
     *            <li> [0] {@link DmiCtrl#DMI_TOUCH}          : Touch state
     *            <li> [1] {@link DmiCtrl#DMI_GPS}            : GPS state
     *            <li> [2] {@link DmiCtrl#DMI_USB}            : USB state
     *            <li> [3] {@link DmiCtrl#DMI_VIRTUAL_KEYBOARD}    : Virtual Keyboard state
     *            <li> [4] {@link DmiCtrl#DMI_FLASHLIGHT}     : Flashlight
     *            <li> [5] {@link DmiCtrl#DMI_DOZE_MODE}      : Doze mode state
     *            <li> [6] {@link DmiCtrl#DMI_WLAN}          : WLAN state
     *            <li> [7] {@link DmiCtrl#DMI_WWAN}          : WWAN state
     *            <li> [8] {@link DmiCtrl#DMI_BLUETOOTH}     : BlueTooth state
     *            <li> [9] {@link DmiCtrl#DMI_USB_MTP_MODE}     : Usb Mtp Mode
     * @return bundle
     *         <li>{@link DmiCtrl#KEY_RESULT}: true for success, false for fail
     *         <li>{@link DmiCtrl#KEY_STATUS}: state of the cmdData parameter
     *                <br>0 for disabled
     *                <br>1 for enabled
     *                <br>2 for not supported
     */
    @SuppressLint("NewApi")
    public Bundle DCMO_Get(String cmdData)
    {
        // No null or empty check comes first: a null name makes correctItemName throw
        // NullPointerException, while an empty name passes through and ends in the "DmiCtrlAidl =
        // null" error bundle below.
        Log.i(TAG, "DmiCtrl, DCMO_Get(" + cmdData + ")....");

        // Names are converted before the Doze test; both mappings leave "DozeMode" unchanged, so
        // the exact-case comparison below still matches.
        cmdData = correctItemName(cmdData);

        long ticket = 0;
        // Given a value only on the HT730 Scanner path, and released under the same condition.
        long ht730ticket = -1;
        Bundle bundle = new Bundle();
		
        if (cmdData.equals(DMI_DOZE_MODE)) {
        	bundle = getDozeMode();
        } else {
            tryToBindService();
            // The ticket is released after whichever branch runs, since every service call below
            // sits inside a try that catches Exception.
            ticket = mServiceHandler.getTicket();
            if (Machine.HT730 && cmdData.equals("Scanner")) {
                tryToBindDMService();   // for HT730 Scanner
                ht730ticket = mDmServiceHandler.getTicket();
            }
            // At most one path is chosen per call. HT730 sends the Scanner module to dmservice and
            // every other module to dmiservice; WD200 uses its own proxy; other machines use
            // dmservice directly only when dmiservice is not installed.
            boolean ht730ScannerAidlReady = Machine.HT730 && cmdData.equals("Scanner") && DmiCtrlAidl != null;
            boolean ht730NotScannerAidlReady = Machine.HT730 && !cmdData.equals("Scanner") && dmiAidl != null;
            boolean wd200AidlReady = wd200DmilAidl != null;
            boolean othersAidlReady = !Machine.HT730 && !Machine.WD200 && !NewPackageFlag && DmiCtrlAidl != null;
            // True on machines that are neither WD200 nor HT730 when the direct dmservice route is
            // not ready, either because dmiservice is installed or because DmiCtrlAidl is not
            // connected yet, as long as the package check succeeded.
            boolean NewDmServiceAidlNotReady = !othersAidlReady && !(Machine.WD200) && !(Machine.HT730) && !(cmdData.isEmpty()) && mServiceChecked == 1;
            if ((ht730ScannerAidlReady || ht730NotScannerAidlReady || wd200AidlReady || othersAidlReady) && !cmdData.isEmpty() && mServiceChecked == 1) {
                Bundle tempBundle = null;
                try {
                    Boolean ServiceResult = false;
                    int ServiceStatus = NOT_SUPPORT;
                    // Branch order matters: the dmservice-style proxy wins over the WD200 proxy,
                    // which wins over the HT730 dmiservice proxy.
                    if (ht730ScannerAidlReady || othersAidlReady) {
                        tempBundle = DmiCtrlAidl.GetModuleStatus(cmdData);
                        ServiceResult = tempBundle.getBoolean(DmiCtrl.KEY_RESULT);
                        ServiceStatus = tempBundle.getInt(DmiCtrl.KEY_STATUS);
                    } else if (wd200AidlReady) {
                        tempBundle = wd200DmilAidl.GetModuleStatus(cmdData);
                        // This service's Get reply has no Result key, so success is inferred from
                        // the presence of both Module and Status. Example: {Module:"GPS",
                        // Status:1} gives Result true, errorCode 0 and Status 1; a reply without
                        // Status gives Result false and errorCode 1.
                        if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_STATUS)) {
                            ServiceResult = true;
                        }
                        tempBundle.putBoolean(KEY_RESULT, ServiceResult);
                        ServiceStatus = tempBundle.getInt(KEY_STATUS);
                    } else if (ht730NotScannerAidlReady) {
                        tempBundle = dmiAidl.GetModuleStatus(cmdData);
                        if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_STATUS)) {
                            ServiceResult = true;
                        }
                        tempBundle.putBoolean(KEY_RESULT, ServiceResult);
                        ServiceStatus = tempBundle.getInt(KEY_STATUS);
                    }
                    Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

                    bundle = ServiceResult ? setBundleResult(tempBundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success")
                            : setBundleResult(tempBundle, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception bundle is a fresh one, so the caller sees Result false and has
                    // no Status key.
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
                }

            } else if(NewDmServiceAidlNotReady) {
                // Fallback route: it queries the Dcmo proxy and then dmiservice, and whichever
                // answers last supplies the bundle that is returned.
                tryToBindServiceOld();
                long ticketOld = mServiceHandlerOld.getTicket();
                Bundle tempBundle = null;
                try {
                    Boolean ServiceResult = false;
                    int ServiceStatus = NOT_SUPPORT;
                    if (DmiCtrlAidlOld != null) {
                        tempBundle = DmiCtrlAidlOld.GetModuleStatus(cmdData);
                        ServiceResult = tempBundle.getBoolean(DmiCtrl.KEY_RESULT);
                        ServiceStatus = tempBundle.getInt(DmiCtrl.KEY_STATUS);
                    }

                    // When both proxies are connected, this query runs second, and its bundle and
                    // status replace those from the Dcmo proxy.
                    if (dmiAidl != null) {
                        tempBundle = dmiAidl.GetModuleStatus(cmdData);
                        if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_STATUS)) {
                            ServiceResult = true;
                        }
                        tempBundle.putBoolean(KEY_RESULT, ServiceResult);
                        ServiceStatus = tempBundle.getInt(KEY_STATUS);
                    }
                    Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

                    bundle = ServiceResult ? setBundleResult(tempBundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success")
                            : setBundleResult(tempBundle, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
                }
                // Released inside this branch because the old ticket is taken only here.
                mServiceHandlerOld.releaseTicket(ticketOld);
            } else {
                // Reached when no proxy fits the machine, when the package check did not give 1,
                // or when the name is empty.
                Log.e(TAG, "DmiCtrl, DmiCtrlAidl = null");
                bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
            }

            mServiceHandler.releaseTicket(ticket);
            if (Machine.HT730 && cmdData.equals("Scanner")) {
                mDmServiceHandler.releaseTicket(ht730ticket);
            }
        }

        return bundle;
    }// public Bundle DCMO_Get(String cmdData)
    
    /**
     * <p>Set 'DozeMode' state and 'Enable/Disable' it
     * <p>Set Device mode: GPS, USB, Touch, WLAN, ..., etc.
     * 
     * @param cmdData Device mode module
     *            <li> [0] {@link DmiCtrl#DMI_TOUCH}          : Touch state
     *            <li> [1] {@link DmiCtrl#DMI_GPS}            : GPS state
     *            <li> [2] {@link DmiCtrl#DMI_USB}            : USB state
     *            <li> [3] {@link DmiCtrl#DMI_VIRTUAL_KEYBOARD}    : Virtual Keyboard state
     *            <li> [4] {@link DmiCtrl#DMI_FLASHLIGHT}     : Flashlight
     *            <li> [5] {@link DmiCtrl#DMI_DOZE_MODE}      : Doze mode state
     *            <li> [6] {@link DmiCtrl#DMI_WLAN}          : WLAN state
     *            <li> [7] {@link DmiCtrl#DMI_WWAN}          : WWAN state
     *            <li> [8] {@link DmiCtrl#DMI_BLUETOOTH}     : BlueTooth state
     *            <li> [9] {@link DmiCtrl#DMI_USB_MTP_MODE}     : Usb Mtp Mode
     * @param enable
     *            <li> {@link DmiCtrl#DISABLE} for disable
     *            <li> {@link DmiCtrl#ENABLE} for enable
     * @return bundle
     *         <li> {@link DmiCtrl#KEY_RESULT}: true for success, false for fail
     */
    @SuppressLint("NewApi")
    public Bundle DCMO_Set(String cmdData, int enable)
    {
        Log.i(TAG, "DmiCtrl, DCMO_Set, CmdData = " + cmdData +", enable=" + enable);

        long ticket = 0;
        long ht730ticket = -1;
        Bundle bundle = new Bundle();
        // Validation runs before correctItemName, so a null or empty name returns an error here
        // instead of throwing.
        if (TextUtils.isEmpty(cmdData))
        {
            bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set failed: cmdData cannot be empty.");
        }
        else if (enable != DISABLE && enable != ENABLE)
        {
            bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set failed, parameter enable is out of range (0 or 1).");
        }
        else
        {
            // Example: on a dmiservice path, "flash" becomes "Flashlight"; on the plain dmservice
            // path, "GPS" becomes "gps".
            cmdData = correctItemName(cmdData);
            
            Log.d(TAG, "DCMO_Set: cmdData after correction: " + cmdData);
            
            if (cmdData.equals(DMI_DOZE_MODE))
            {
                bundle = setDozeMode(enable);
            }
            else 
            {
                tryToBindService();
                ticket = mServiceHandler.getTicket();
                // As in DCMO_Get, only the HT730 Scanner path holds a second ticket, on the
                // dmservice handler.
                if (Machine.HT730 && cmdData.equals("Scanner")) {
                    tryToBindDMService();   // for HT730 Scanner
                    ht730ticket = mDmServiceHandler.getTicket();
                }
                boolean ht730ScannerAidlReady = Machine.HT730 && cmdData.equals("Scanner") && DmiCtrlAidl != null;
                boolean ht730NotScannerAidlReady = Machine.HT730 && !cmdData.equals("Scanner") && dmiAidl != null;
                boolean wd200AidlReady = wd200DmilAidl != null;
                boolean othersAidlReady = !Machine.HT730 && !Machine.WD200 && !NewPackageFlag && DmiCtrlAidl != null;
                boolean NewDmServiceAidlNotReady = !othersAidlReady && !(Machine.WD200) && !(Machine.HT730) && !(cmdData.isEmpty()) && mServiceChecked == 1;
                // The proxy selection is the same as in DCMO_Get: the direct route needs a
                // connected proxy, a non-empty name and a package check of 1, and otherwise the
                // fallback or error branch runs.
                if ((ht730ScannerAidlReady || ht730NotScannerAidlReady || wd200AidlReady || othersAidlReady) && !cmdData.isEmpty() && mServiceChecked == 1) {
                    try
                    {
                        Bundle tempBundle = null;
                        Boolean ServiceResult = false;
                        int ServiceStatus = NOT_SUPPORT;

                        if (ht730ScannerAidlReady || othersAidlReady) {
                            if (enable == DmiCtrl.ENABLE) {
                                tempBundle = DmiCtrlAidl.EnableModule(cmdData);
                            } else {
                                tempBundle = DmiCtrlAidl.DisableModule(cmdData);
                            }
                            // dmservice-style proxies return Result as a boolean and Status as an
                            // int, which are read directly.
                            ServiceResult = tempBundle.getBoolean(DmiCtrl.KEY_RESULT);
                            ServiceStatus = tempBundle.getInt(DmiCtrl.KEY_STATUS);
                        } else if (wd200AidlReady) {
                            if (enable == DmiCtrl.ENABLE) {
                                tempBundle = wd200DmilAidl.EnableModule(cmdData);
                            } else {
                                tempBundle = wd200DmilAidl.DisableModule(cmdData);
                            }
                            // The dmiservice-style reply holds an int Result (0 means success) and
                            // no reliable Status, so the status is read back with a
                            // GetModuleStatus call. If Module or Result is missing, the outcome
                            // stays false with NOT_SUPPORT.
                            if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_RESULT)) {
                                if (tempBundle.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                                    ServiceResult = true;
                                }
                                Bundle tempBundleGet = wd200DmilAidl.GetModuleStatus(cmdData);
                                // A status reply without the Status key counts as NOT_SUPPORT (2)
                                // and not as DISABLE.
                                ServiceStatus = tempBundleGet.getInt(KEY_STATUS, NOT_SUPPORT);
                            }
                        } else if (ht730NotScannerAidlReady) {
                            if (enable == DmiCtrl.ENABLE) {
                                tempBundle = dmiAidl.EnableModule(cmdData);
                            } else {
                                tempBundle = dmiAidl.DisableModule(cmdData);
                            }
                            if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_RESULT)) {
                                if (tempBundle.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                                    ServiceResult = true;
                                }
                                Bundle tempBundleGet = dmiAidl.GetModuleStatus(cmdData);
                                ServiceStatus = tempBundleGet.getInt(KEY_STATUS, NOT_SUPPORT);
                            }
                        }
                        Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

                        bundle = ServiceResult ? setBundleResult(tempBundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success")
                                : setBundleResult(tempBundle, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                        // These keys are overwritten so that callers always find a boolean Result
                        // and an int Status, even though the dmiservice-style reply held Result as
                        // an int.
                        bundle.putBoolean(DmiCtrl.KEY_RESULT, ServiceResult);
                        bundle.putInt(DmiCtrl.KEY_STATUS, ServiceStatus);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // On exception a fresh error bundle is returned, without the Result or
                        // Status keys.
                        bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.DCMO_Set exception: %s", ex.getMessage()));
                    } 
                } else if(NewDmServiceAidlNotReady){
                    // Fallback route: it sets the module through the Dcmo proxy and then through
                    // dmiservice; the dmiservice reply, when present, decides the returned bundle.
                    tryToBindServiceOld();
                    long ticketOld = mServiceHandlerOld.getTicket();

                    try
                    {
                        Bundle tempBundle = null;
                        // Starts empty so that the default success or fail text is used unless
                        // dmiservice sends a Message.
                        String strMessage = "";

                        Boolean ServiceResult = false;
                        int ServiceStatus = NOT_SUPPORT;
                        if (DmiCtrlAidlOld != null) {
                            if (enable == DmiCtrl.ENABLE) {
                                tempBundle = DmiCtrlAidlOld.EnableModule(cmdData);
                            } else {
                                tempBundle = DmiCtrlAidlOld.DisableModule(cmdData);
                            }
                            ServiceResult = tempBundle.getBoolean(DmiCtrl.KEY_RESULT);
                            ServiceStatus = tempBundle.getInt(DmiCtrl.KEY_STATUS);
                        }

                        if (dmiAidl != null) {
                            if (enable == DmiCtrl.ENABLE) {
                                tempBundle = dmiAidl.EnableModule(cmdData);
                            } else {
                                tempBundle = dmiAidl.DisableModule(cmdData);
                            }
                            if (tempBundle.containsKey(KEY_MODULE) && tempBundle.containsKey(KEY_RESULT)) {
                                if (tempBundle.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                                    ServiceResult = true;
                                }
                                // getString may return null here; TextUtils.isEmpty treats null as
                                // empty, so the default text is then used.
                                strMessage = tempBundle.getString(KEY_MESSAGE);

                                Bundle tempBundleGet = dmiAidl.GetModuleStatus(cmdData);
                                ServiceStatus = tempBundleGet.getInt(KEY_STATUS, NOT_SUPPORT);
                            } else {
                                // A reply without Module or without an int Result is read in the
                                // dmservice style, with a boolean Result and an int Status.
                                ServiceResult = tempBundle.getBoolean(KEY_RESULT);
                                ServiceStatus = tempBundle.getInt(KEY_STATUS);
                            }

                        }
                        Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

                        // Example: the reply {Module:"GPS", Result:0, Message:"done"} followed by
                        // a status of 1 gives errorCode 0, errorMsg "done", Result true and Status
                        // 1.
                        if (ServiceResult) {
                            if (TextUtils.isEmpty(strMessage)) {
                                bundle = setBundleResult(tempBundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                            } else {
                                bundle = setBundleResult(tempBundle, RESULT_CODE_SUCCESS, strMessage);
                            }
                        } else {
                            if (TextUtils.isEmpty(strMessage)) {
                                bundle = setBundleResult(tempBundle, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                            } else {
                                bundle = setBundleResult(tempBundle, RESULT_CODE_ERROR, strMessage);
                            }
                        }
                        bundle.putBoolean(DmiCtrl.KEY_RESULT, ServiceResult);
                        bundle.putInt(DmiCtrl.KEY_STATUS, ServiceStatus);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
                    }
                    // Released after the try, so it runs whether the calls succeeded or threw.
                    mServiceHandlerOld.releaseTicket(ticketOld);
                } else
                {
                    Log.e(TAG, "DmiCtrl, DCMO_Set, DmiCtrlAidl = null");
                    bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
                }
                // Released on every branch of the non-Doze path, matching the getTicket call
                // above.
                mServiceHandler.releaseTicket(ticket);

                if (Machine.HT730 && cmdData.equals("Scanner")) {
                    mDmServiceHandler.releaseTicket(ht730ticket);
                }
            }
        }

        return bundle;
    }// public Bundle DCMO_Set(String cmdData, int enable)
    
    /**
     * get DozeMode state
     * 
     * @return bundle
     *         <li> {@link DmiCtrl#KEY_RESULT}: true for success, false for fail
     *         <li> {@link DmiCtrl#KEY_STATUS}: state
     */
    private Bundle getDozeMode() 
    {
        Bundle bundle;
        // Bind com.drametix.dmservice
        tryToBindDMService();

        // Doze mode always goes to dmservice, whatever the machine type: the dmi-action proxy is
        // tried first, then the Dcmo proxy. No ticket is taken on this path.
        if (DmiCtrlAidl != null)
        {
            try
            {
                Bundle result = DmiCtrlAidl.GetModuleStatus(DMI_DOZE_MODE);
                boolean ServiceResult = result.getBoolean(DmiCtrl.KEY_RESULT);
                int ServiceStatus = result.getInt(DmiCtrl.KEY_STATUS);
                Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);
                // The service's bundle is returned with the error keys added, keeping its Result
                // and Status.
                bundle = ServiceResult ? setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success")
                        : setBundleResult(result, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {
            // Reached only when DmiCtrlAidl is not connected at this moment; the Dcmo proxy
            // answers in the same IDmiCtrlAidl format.
            tryToBindServiceOld();
            if (DmiCtrlAidlOld != null) {
                try {
                    Bundle result = DmiCtrlAidlOld.GetModuleStatus(DMI_DOZE_MODE);
                    boolean ServiceResult = result.getBoolean(DmiCtrl.KEY_RESULT);
                    int ServiceStatus = result.getInt(DmiCtrl.KEY_STATUS);
                    Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);
                    bundle = ServiceResult ? setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success")
                        : setBundleResult(result, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, ex.getMessage());
                }
            } else {
                Log.e(TAG, "DmiCtrl, getDozeMode, DmiCtrlAidl = null");
                // Neither dmservice proxy is connected, so the caller gets an error bundle without
                // the Result or Status keys.
                bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
            }
        }
        return bundle;
    }// private Bundle getDozeMode()
    
    /**
     * <p>Set 'DozeMode' state
     * 
     * @param enable
     * <li> {@link DmiCtrl#DISABLE} for disable
     * <li> {@link DmiCtrl#ENABLE} for enable
     * @return bundle
     *         <li> {@link DmiCtrl#KEY_RESULT}: true for success, false for fail
     *         <li> {@link DmiCtrl#KEY_STATUS}: state
     */
    private Bundle setDozeMode(int enable)
    {
        Bundle bundle;
        // Bind com.drametix.dmservice
        tryToBindDMService();
        
        if (DmiCtrlAidl != null) 
        {
            boolean ServiceResult = false;
            // -1 marks "no status received"; success keys are written only when the service
            // reports success and a status was read.
            int ServiceStatus = -1;
            
            try
            {
                if (enable == DmiCtrl.ENABLE) {
                    bundle = DmiCtrlAidl.EnableModule(DMI_DOZE_MODE);
                    ServiceResult = bundle.getBoolean(DmiCtrl.KEY_RESULT);
                    ServiceStatus = bundle.getInt(DmiCtrl.KEY_STATUS);
                } else if (enable == DmiCtrl.DISABLE){
                    bundle = DmiCtrlAidl.DisableModule(DMI_DOZE_MODE);
                    ServiceResult = bundle.getBoolean(DmiCtrl.KEY_RESULT);
                    ServiceStatus = bundle.getInt(DmiCtrl.KEY_STATUS);
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);
                }
                // When the service reports failure, its bundle is returned as it came, with no
                // errorCode or errorMsg added.
                if (ServiceResult && ServiceStatus != -1) {
                    bundle = setBundleResult(bundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                    bundle.putBoolean(DmiCtrl.KEY_RESULT, ServiceResult);
                    bundle.putInt(DmiCtrl.KEY_STATUS, ServiceStatus);
                }
            } 
            catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
        } else {
            // The same logic against the Dcmo proxy, used when the dmi-action proxy is not
            // connected.
            tryToBindServiceOld();
            if (DmiCtrlAidlOld != null) {
                boolean ServiceResult = false;
                int ServiceStatus = -1;

                try {
                    if (enable == DmiCtrl.ENABLE) {
                        bundle = DmiCtrlAidlOld.EnableModule(DMI_DOZE_MODE);
                        ServiceResult = bundle.getBoolean(DmiCtrl.KEY_RESULT);
                        ServiceStatus = bundle.getInt(DmiCtrl.KEY_STATUS);
                    } else if (enable == DmiCtrl.DISABLE) {
                        bundle = DmiCtrlAidlOld.DisableModule(DMI_DOZE_MODE);
                        ServiceResult = bundle.getBoolean(DmiCtrl.KEY_RESULT);
                        ServiceStatus = bundle.getInt(DmiCtrl.KEY_STATUS);
                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);
                    }
                    // As above, a reply that reports failure is passed back without the error
                    // keys.
                    if (ServiceResult && ServiceStatus != -1) {
                        bundle = setBundleResult(bundle, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                        bundle.putBoolean(DmiCtrl.KEY_RESULT, ServiceResult);
                        bundle.putInt(DmiCtrl.KEY_STATUS, ServiceStatus);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, ex.getMessage());
                }
            } else {
                Log.e(TAG, "DmiCtrl, setDozeMode, DmiCtrlAidl = null");
                bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
            }
        }
        return bundle;
    }// private Bundle setDozeMode(int enable)
    
    private String correctItemName(String originalItemName) {
    	// A name that matches no case is returned exactly as given, including its original letter
    	// case.
    	String correctedName = originalItemName;
        
        // The new services use the new module names; the old service uses the old ones.
		if (Machine.WD200 || Machine.HT730 || NewPackageFlag) {
		    // The lower-cased input is compared with the old names, so "GPS", "gps" and "Gps" all
		    // become "GPS". Already-new names that have no old form, such as "Touch", keep their
		    // original spelling.
		    switch (originalItemName.toLowerCase()) {
		    	case DMI_FLASHLIGHT_OLD:
		            correctedName = DMI_FLASHLIGHT;
		            break;
		    	case DMI_GPS_OLD:
		            correctedName = DMI_GPS;
		            break;
		    	case DMI_USB_OLD:
		            correctedName = DMI_USB;
		            break;
		    	case DMI_PHYSICAL_KEYBOARD_OLD:
		            correctedName = DMI_PHYSICAL_KEYBOARD;
		            break;
		    	case DMI_VIRTUAL_KEYBOARD_OLD:
		            correctedName = DMI_VIRTUAL_KEYBOARD;
		            break;
		    	case DMI_USB_MTP_MODE_OLD:
		            correctedName = DMI_USB_MTP_MODE;
					break;
				default:
		    break;
			}
		}
	    else {
	        // This match is case-sensitive and covers only the exact new spellings. For example,
	        // "GPS" becomes "gps", while "Gps" and the old names pass through unchanged.
	        switch (correctedName) {
                case DMI_FLASHLIGHT:
                    correctedName = DMI_FLASHLIGHT_OLD;
                    break;

	            case DMI_GPS:
	            	correctedName = DMI_GPS_OLD;				// "gps" for GPS
	                break;
	
	            case DMI_USB:
                	correctedName = DMI_USB_OLD;				// "usb" for USB
	                break;
	
	            case DMI_VIRTUAL_KEYBOARD:
                	correctedName = DMI_VIRTUAL_KEYBOARD_OLD;	// "ime" for Virtual Keyboard
	                break;

                case DMI_PHYSICAL_KEYBOARD:
                    correctedName = DMI_PHYSICAL_KEYBOARD_OLD;	// "keyboard" for Physical Keyboard
                    break;
				case DMI_USB_MTP_MODE:
                    correctedName = DMI_USB_MTP_MODE_OLD;	// "usb_mtp_mode" for Usb Mtp Mode
                    break;
	        }
        }
        
        // "DozeMode" is not remapped in either branch, which is what lets both DCMO methods
        // recognise it by exact comparison.
        return correctedName;
    }	

} // end of public class DmiCtrl
