/*
 * Forwards Wi-Fi profile, captive portal, adapter and status requests to a separately installed
 * service over an AIDL binder, and reports every outcome as a Bundle holding an error code and
 * message. The constructor stores the application context, creates one shared ServiceHandler wired
 * to a connection callback, and checks once whether the service package is installed. Each public
 * method follows the same path: it checks its inputs where it has any, calls tryToBindService,
 * takes a ticket from the handler, calls the binder proxy if one is set, and copies the service's
 * code and message (plus some or all data keys) into the result. Exceptions become
 * RESULT_CODE_ERROR, and the ticket is released before the method returns. All state is static and
 * so shared by every instance. The proxy is set and cleared only by the connection callback, so
 * each call sees whatever connection exists at that moment.
 */
package com.drametix.api.wlan;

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
import com.drametix.dmservice.IWlanCtrlAidl;

import java.util.List;

/**
 * Every field that carries state is static, so all instances share one context, one handler, one
 * binder proxy and one install check; a new instance only replaces the stored context.
 */
public class WlanCtrl {
    
    /**
     * Local failures always use RESULT_CODE_ERROR; codes from the service are passed through as
     * received, so values other than these two can reach the caller.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * Keys present in every Bundle this class builds through setBundleResult; the service's
     * replies are read with the same keys.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final String BUNDLE_ENABLED = "enabled";
    private static final String TAG = "DrametixSDK";
    /**
     * The handler binds with this action, and the binding is meant for the package named below.
     */
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.wlan";
    /**
     * Used both as the bind target and as the name searched for in checkWlanCtrlService.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    /**
     * Holds the application context, never a component context; every constructor call overwrites
     * it.
     */
    private static Context mContext;
    /**
     * Binder proxy to the service. It is non-null only from onServiceConnected until a disconnect
     * or a dead binding, and every public method checks it before making a remote call.
     */
    private static IWlanCtrlAidl WlanCtrlAidl;
    /**
     * Created by the first constructor only; later instances reuse it, together with the callback
     * built at that time.
     */
    private static ServiceHandler mServiceHandler;
    /**
     * Three states: -1 means not yet checked, 1 means the package was found and 0 means it was
     * not; it moves off -1 only once per process.
     */
    private static int mServiceChecked = -1;
    
    /**
     * The context is used here for the application context, for the handler and for the install
     * check; the constructor does not bind by itself.
     */
    public WlanCtrl(Context context) {
        // Keeping the application context in the static field avoids holding the caller's Activity
        // or Service for the life of the process.
        mContext = context.getApplicationContext();

        // Later constructions skip this step, so the handler and its callback are made once and
        // then shared.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        
        // The package scan runs only while the flag is -1, so repeated constructions do not repeat
        // the scan.
        if(mServiceChecked == -1)
        {
            checkWlanCtrlService();
        }
    }
    
    /**
     * Walks the installed-application list, stops at the first entry whose package name equals
     * PKG_API_SERVICE, then logs and caches the outcome in mServiceChecked. The inner -1 guard
     * repeats the constructor's check, so a call from elsewhere cannot scan twice.
     */
    private void checkWlanCtrlService()
    {
        if(mServiceChecked == -1)
        {
            boolean isFound = false;
            PackageManager pm = mContext.getPackageManager();
            // Flags value 0 asks for the basic ApplicationInfo only; the loop needs nothing beyond
            // packageName.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                if(packageInfo.packageName.equals(PKG_API_SERVICE))
                {
                    isFound = true;
                    break;
                }
            }
            
            if(isFound)
            {
                Log.i(TAG, String.format("WlanCtrl, package %s is found.", PKG_API_SERVICE));
                mServiceChecked = 1;
            }
            else
            {
                Log.e(TAG, String.format("WlanCtrl, package %s is not found", PKG_API_SERVICE));
                mServiceChecked = 0;
            }
        }
    }
    
    /**
     * Always builds a new Bundle with exactly the two result keys. errorMsg may be null, for
     * example when a service reply had no message, and a null value is stored as is.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg)
    {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }


    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback()
    {
        // The three callbacks are the only code shown that writes WlanCtrlAidl, so they decide
        // whether the public methods reach the service or return "WlanCtrlAidl is null.".
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("WlanCtrl, Service %s is connected", name.getShortClassName() ));
                // asInterface wraps the raw binder in the generated proxy, so later calls become
                // remote transactions to the service.
                WlanCtrlAidl = IWlanCtrlAidl.Stub.asInterface(service);

            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("WlanCtrl, Service %s is disconnected", name.getShortClassName() ));
                // After a disconnect, calls report "WlanCtrlAidl is null." until
                // onServiceConnected sets the proxy again.
                WlanCtrlAidl = null;
            }
            
            @Override
            public void onBindingDied(ComponentName name) {
                // A dead binding is handled like a disconnect, so no call is made through a binder
                // that is no longer valid.
                WlanCtrlAidl = null;
            }
        };
        return sc;
    }
    
    /**
     * Throws only when the current thread has a Looper and it is the context's main Looper. A
     * worker thread without a Looper, where myLooper() returns null, passes the check, and so does
     * a HandlerThread with its own Looper.
     */
    private void ensureNotOnMainThread(final Context context)throws IllegalStateException
    {
        final Looper looper = Looper.myLooper();
        if ((looper != null) && (looper == context.getMainLooper())) {
        	throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }
    
    /**
     * Returns false, after printing the stack trace, when called on the main thread, and otherwise
     * returns whatever mServiceHandler.bindService() reports. No caller in this class uses the
     * return value; each checks WlanCtrlAidl instead.
     */
    private boolean tryToBindService()
    {
        try {
            ensureNotOnMainThread(mContext);
        }catch (IllegalStateException ex)
        {
            ex.printStackTrace();
        	return false;
        }
        
        // Binding is attempted on every public call; what bindService does when already bound lies
        // inside ServiceHandler.
        return mServiceHandler.bindService();
    }

    
    //-----------------------------------------------------------------------------------------------
    //WifiConfig
    //-----------------------------------------------------------------------------------------------
    public Bundle setWifiProfile(String ssid, String password, int securityMode)
    {
        // The password is replaced by asterisks in the log, while ssid and securityMode are logged
        // as given.
        Log.i(TAG, "WlanCtrl, setWifiProfile(), ssid:" + ssid +  ", password: ******" + ", securityMode:" + securityMode);
        
        Bundle tmpResult;
        Bundle result;
        
        // TextUtils.isEmpty is true for both null and "", so either value returns an error at
        // once, before any bind attempt or ticket.
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setWifiProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        // If binding fails or has not finished yet, the proxy stays null and the else branch below
        // reports it.
        tryToBindService();
        // The ticket is taken before the proxy check and handed back by releaseTicket on both
        // branches, so each getTicket in this method is matched by exactly one release on a normal
        // return.
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                // A RemoteException, or a NullPointerException on the next line if the service
                // returns null, falls into the catch below.
                tmpResult = WlanCtrlAidl.setWifiProfile(ssid, password, securityMode);

                // Bundle.getInt returns 0 for a missing key, so a reply without errorCode is
                // reported as RESULT_CODE_SUCCESS; for example, an empty reply Bundle gives
                // errorCode 0 and errorMsg null.
                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                // Building a new Bundle means only the error code and message reach the caller,
                // even if the service returned more keys.
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                // When the exception has no message, String.format renders null as the text
                // "null", giving "WlanCtrlAidl.setWifiProfile exception: null".
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setWifiProfile exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Same flow as setWifiProfile, with one data key copied from the reply.
     */
    public Bundle getWifiProfile(String ssid)
    {
        Log.i(TAG, "WlanCtrl, getWifiProfile(), ssid=" + ssid);  
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, getWifiProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getWifiProfile(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // SecurityMode is copied under the same key; if the service omits it, getInt
                // yields 0 and 0 is returned.
                result.putInt("SecurityMode", tmpResult.getInt("SecurityMode"));
                
                Log.i(TAG, "WlanCtrl, getWifiProfile(), SecurityMode=" + tmpResult.getInt("SecurityMode"));
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWifiProfile exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;

    }
    
    /**
     * The IP settings are passed to the service without local checks; only ssid is validated here.
     */
    public Bundle setIpAssignmentProfile(String ssid, int ipAssignment, String ipAddress, int prefixLength, String gateway, String dns1, String dns2)
    {
        Log.i(TAG, "WlanCtrl, setIpAssignmentProfile(), ssid:" + ssid +  ", ipAssignment: " + ipAssignment 
                + ", ipAddress:" + ipAddress + ", prefixLength: " + prefixLength + ", gateway: " + gateway + ", dns1: " + dns1 + ", dns2: " + dns2);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setIpAssignmentProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                // All seven arguments are forwarded in declaration order, and null strings are
                // sent as they are.
                tmpResult = WlanCtrlAidl.setIpAssignmentProfile(ssid, ipAssignment, ipAddress, prefixLength, 
                                                      gateway, dns1, dns2);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setIpAssignmentProfile exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;

    }
    
    /**
     * Returns the two result keys plus six IP fields, each copied from the reply under the same
     * key name.
     */
    public Bundle getIpAssignmentProfile(String ssid)
    {
        Log.i(TAG, "WlanCtrl, getIpAssignmentProfile(), ssid:" + ssid);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, getIpAssignmentProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getIpAssignmentProfile(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // The int fields fall back to 0 and the String fields to null when the service
                // leaves them out; those defaults are what the caller receives.
                int IpAssignment = tmpResult.getInt("IpAssignment");
                String IpAddress = tmpResult.getString("IpAddress");
                int PrefixLength = tmpResult.getInt("PrefixLength");
                String Gateway = tmpResult.getString("Gateway");
                String Dns1 = tmpResult.getString("Dns1");
                String Dns2 = tmpResult.getString("Dns2");
                
                Log.i(TAG, "WlanCtrl, getIpAssignmentProfile(), ssid:" + ssid +  ", ipAssignment: " + IpAssignment 
                        + ", ipAddress:" + IpAddress + ", prefixLength: " + PrefixLength 
                        + ", gateway: " + Gateway + ", dns1: " + Dns1 + ", dns2: " + Dns2);
                
                // The puts come after setBundleResult, so the result holds errorCode, errorMsg and
                // these six keys, and nothing else from the reply.
                result.putInt("IpAssignment", IpAssignment);
                result.putString("IpAddress", IpAddress);
                result.putInt("PrefixLength", PrefixLength);
                result.putString("Gateway", Gateway);
                result.putString("Dns1", Dns1);
                result.putString("Dns2", Dns2);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getIpAssignmentProfile exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;

    }
    
    /**
     * Only ssid is validated; proxySetting, pacUrl, host, port and excList go to the service
     * unchanged.
     */
    public Bundle setProxyProfile(String ssid, int proxySetting, String pacUrl, String host, int port, String excList)
    {
        // port is the one argument left out of this log line.
        Log.i(TAG, "WlanCtrl, setProxyProfile(), ssid:" + ssid +  ", proxySetting: " + proxySetting 
                + ", pacUrl:" + pacUrl + ", host: " + host + ", excList: " + excList);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setProxyProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setProxyProfile(ssid, proxySetting, pacUrl, host, port, excList);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setProxyProfile exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;

    }
    
    /**
     * Returns the two result keys plus five proxy fields under the key names the service uses.
     */
    public Bundle getProxyProfile(String ssid)
    {
        Log.i(TAG, "WlanCtrl, getProxyProfile(), ssid:" + ssid);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, getProxyProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getProxyProfile(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // As in getIpAssignmentProfile, Port and ProxySettings become 0 and the String
                // fields null when missing from the reply.
                int ProxySettings = tmpResult.getInt("ProxySettings");
                String PacFileUrl = tmpResult.getString("PacFileUrl");
                String Host = tmpResult.getString("Host");
                int Port = tmpResult.getInt("Port");
                String ExcList = tmpResult.getString("ExcList");
                
                Log.i(TAG, "WlanCtrl, getProxyProfile(), ssid:" + ssid +  ", ProxySettings: " + ProxySettings 
                        + ", PacFileUrl:" + PacFileUrl + ", Host: " + Host + ", Port: " + Port + ", ExcList: " + ExcList);
                
                result.putInt("ProxySettings", ProxySettings);
                result.putString("PacFileUrl", PacFileUrl);
                result.putString("Host", Host);
                result.putInt("Port", Port);
                result.putString("ExcList", ExcList);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getProxyProfile exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;

    }
    
    /**
     * Only the service's code and message come back; the call returns no data keys.
     */
    public Bundle deleteProfile(String ssid)
    {
        Log.i(TAG, "WlanCtrl, deleteProfile(), ssid:" + ssid);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, deleteProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.deleteProfile(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.deleteProfile exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    
    /**
     * Only errorCode and errorMsg are forwarded from the reply, so whatever the service reports
     * about the profile arrives through those two keys.
     */
    public Bundle isProfileExisted(String ssid)
    {
        Log.i(TAG, "WlanCtrl, isProfileExisted(), ssid:" + ssid);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, isProfileExisted failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.isProfileExisted(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.isProfileExisted exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Validates ssid, then forwards it; the same line is logged both before and after the bind
     * attempt.
     */
    public Bundle connectProfile(String ssid)
    {
        Log.i(TAG, "WlanCtrl, connectProfile(), ssid:" + ssid);
        
        Bundle tmpResult;
        Bundle result;
        
        if(TextUtils.isEmpty(ssid))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, connectProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        
        // This second log is written after tryToBindService and getTicket have returned.
        Log.i(TAG, "WlanCtrl, connectProfile(), ssid:" + ssid);
        
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.connectProfile(ssid);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.connectProfile exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Takes no input, so it has no early-return path; a ticket is always taken.
     */
    public Bundle getConnectedProfile()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        
        Log.i(TAG, "WlanCtrl, getConnectedProfile()");
        
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getConnectedProfile();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // The connected network's name is read from the lowercase "ssid" key and stored
                // under the same key; it is null if the service omits it.
                String Ssid = tmpResult.getString("ssid");
                
                Log.i(TAG, "WlanCtrl, getConnectedProfile(), ssid=" + Ssid);
                
                result.putString("ssid", Ssid);
                
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getConnectedProfile exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Returns only the service's code and message; nothing is checked locally before the remote
     * call.
     */
    public Bundle removeAllProfiles()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        
        Log.i(TAG, "WlanCtrl, removeAllProfiles()");
        
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.removeAllProfiles();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.removeAllProfiles exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * As with isProfileExisted, the answer reaches the caller only through errorCode and errorMsg.
     */
    public Bundle isProfilesEmpty()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        
        Log.i(TAG, "WlanCtrl, isProfilesEmpty()");
        
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.isProfilesEmpty();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.isProfilesEmpty exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    
    //-----------------------------------------------------------------------------------------------
    //Captive Portal
    //-----------------------------------------------------------------------------------------------
    public Bundle setCaptivePortalMode(int mode)
    {
        Bundle tmpResult;
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, setCaptivePortalMode(), mode=" + mode);
        
        // Accepts 0, 1 or 2. For example, mode 3 or -1 skips binding and the ticket entirely and
        // returns the out-of-range error at the end.
        if((mode >= 0) && (mode <= 2))
        {
            int ServiceErrCode;
            String ServiceErrMsg;
            
            tryToBindService();
            // Here the ticket is taken only inside the in-range branch, so a rejected mode never
            // touches the handler.
            long ticket = mServiceHandler.getTicket();
            if(WlanCtrlAidl != null)
            {
                try
                {
                    tmpResult = WlanCtrlAidl.setCaptivePortalMode(mode);

                    ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                    
                }catch (Exception e)
                {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setCaptivePortalMode exception: %s", e.getMessage()));
                }
            }else
            {
                result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
            }
            
            // This release comes before the early return, so the ticket is handed back on every
            // path that takes one.
            mServiceHandler.releaseTicket(ticket);
            return result;
        }
        
        return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setCaptivePortalMode failed: mode is out of range (0,1,2).");
        
    }
    
    /**
     * Only an empty or null url is rejected; the url's form is not checked locally.
     */
    public Bundle setCaptivePortalHttpUrl(String url)
    {
        Bundle tmpResult;
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, setCaptivePortalHttpUrl(), url=" + url);
        
        if(TextUtils.isEmpty(url))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setCaptivePortalHttpUrl failed: url cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setCaptivePortalHttpUrl(url);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setCaptivePortalHttpUrl exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
        
    }
    
    
    public Bundle setCaptivePortalUseHttps(int mode)
    {
        Bundle tmpResult;
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, setCaptivePortalUseHttps(), mode=" + mode);
        
        // Any value other than 0 or 1 is rejected; for example, 2 returns the error without
        // binding.
        if((mode != 0) && (mode != 1))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setCaptivePortalUseHttps failed: mode is out of range (0 or 1).");
        }

        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setCaptivePortalUseHttps(mode);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setCaptivePortalUseHttps exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Same checks and flow as setCaptivePortalHttpUrl, calling the service's HTTPS variant.
     */
    public Bundle setCaptivePortalHttpsUrl(String url)
    {
        Bundle tmpResult;
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, setCaptivePortalHttpsUrl(), url=" + url);
        
        if(TextUtils.isEmpty(url))
        {
            return setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setCaptivePortalHttpsUrl failed: url cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setCaptivePortalHttpsUrl(url);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setCaptivePortalHttpsUrl exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * The boolean is forwarded as is; there is no validation and no early return.
     */
    public Bundle setWifiAdapter(boolean enabled)
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        
        Log.i(TAG, "WlanCtrl, setWifiAdapter(), enabled: " + enabled);
        
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setWifiAdapter(enabled);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setWifiAdapter exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        
        return result;
    }


    /**
     * certPath, identity and password may be null or empty; only ssid is required.
     */
    public Bundle setWifiEnterpriseProfile(String ssid, String certPath, String identity, String password)
    {
        Bundle tmpResult;
        Bundle result;
        
        // The password is left out of this log line, while certPath and identity are logged.
        Log.i(TAG, "WlanCtrl, setWifiEnterpriseProfile(), ssid=" + ssid + ", certPath=" + certPath + ", identity=" + identity);
        
        if(TextUtils.isEmpty(ssid))
        {
            return  setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setWifiEnterpriseProfile failed: ssid cannot be empty.");
        }
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.setWifiEnterpriseProfile(ssid, certPath, identity, password);

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setWifiEnterpriseProfile exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Public name ends in Status, but the remote method called is getWifiRandomizedMac.
     */
    public Bundle getWifiRandomizedMacStatus(String ssid)
    {
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, getWifiRandomizedMacStatus(), ssid=" + ssid);
        
        if(TextUtils.isEmpty(ssid))
        {
            return  setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, getWifiRandomizedMacStatus failed: ssid cannot be empty.");
        }
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                // The service's Bundle is returned directly instead of being rebuilt, so every key
                // the service sets reaches the caller unchanged.
                result = WlanCtrlAidl.getWifiRandomizedMac(ssid);

            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWifiRandomizedMacStatus exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
     
    /**
     * Like getWifiRandomizedMacStatus, this returns the service's reply itself rather than a copy
     * limited to the result keys.
     */
    public Bundle setWifiRandomizedMac(String ssid, boolean enabled)
    {
        Bundle result;
        
        Log.i(TAG, "WlanCtrl, setWifiRandomizedMac(), ssid=" + ssid + ", enabled=" + enabled);
        
        if(TextUtils.isEmpty(ssid))
        {
            return  setBundleResult(RESULT_CODE_ERROR, "WlanCtrl, setWifiRandomizedMac failed: ssid cannot be empty.");
        }
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                // Because the reply is not unpacked here, no error-code defaulting happens in this
                // method.
                result = WlanCtrlAidl.setWifiRandomizedMac(ssid, enabled);

            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.setWifiRandomizedMac exception: %s", e.getMessage()));
            }
            
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
     
    /**
     * Takes no input; the result holds the service's full reply.
     */
    public Bundle getWLANMACAddress()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getWLANMACAddress();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                // This puts errorCode and errorMsg first, so errorCode stays 0 after putAll when
                // the service omitted it.
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // putAll copies every key of the reply and overwrites the two already set with the
                // same values. For a reply {errorCode=1, errorMsg="x", k=v}, the result is that
                // same set of three keys.
                result.putAll(tmpResult);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWLANMACAddress exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Same pattern as getWLANMACAddress: the result keys first, then every key of the reply merged
     * in.
     */
    public Bundle getWLANIpAddress()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getWLANIpAddress();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // The service decides which address keys are present; this class adds no key names
                // of its own.
                result.putAll(tmpResult);

            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWLANIpAddress exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Returns the service's full reply, with errorCode defaulting to 0 if it is absent.
     */
    public Bundle getWLANSignalStrength()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getWLANSignalStrength();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // Whatever signal keys the service sets are passed through unchanged.
                result.putAll(tmpResult);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWLANSignalStrength exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    
    /**
     * Same flow again; the connection state keys come only from the service's reply.
     */
    public Bundle getWLANConnectState()
    {
        Bundle tmpResult;
        Bundle result;
        
        int ServiceErrCode;
        String ServiceErrMsg;
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();
        if(WlanCtrlAidl != null)
        {
            try
            {
                tmpResult = WlanCtrlAidl.getWLANConnectState();

                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                
                // The merge makes the result a copy of the reply, plus errorCode and errorMsg
                // entries even when the service left them out.
                result.putAll(tmpResult);
                
            }catch (Exception e)
            {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("WlanCtrlAidl.getWLANConnectState exception: %s", e.getMessage()));
            }
        }else
        {
            result = setBundleResult(RESULT_CODE_ERROR, "WlanCtrlAidl is null.");
        }
        
        // Handed back on both the connected and the null-proxy branches before the result is
        // returned.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }
}
