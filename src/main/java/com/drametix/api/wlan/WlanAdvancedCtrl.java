/*
 * Exposes WLAN advanced-settings operations (import, export, and setting power-save and roaming
 * values) by forwarding them over AIDL to a separate service package, and reports each outcome as
 * a Bundle holding an error code and a message. Each public operation binds through a shared
 * ServiceHandler and takes a ticket that holds the binding open during the call. If the binding
 * and the proxy are both present, it calls the proxy, then releases the ticket so the handler can
 * unbind once no tickets remain. The proxy, context, handler and install-check result are static,
 * so every instance shares one binding. The operations block while waiting for the binding and
 * refuse to run on the main thread.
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

import com.drametix.api.file.FileCtrl;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IWlanAdvancedCtrlAidl;

import java.io.File;
import java.util.List;

public class WlanAdvancedCtrl {
    private static final String TAG = "DrametixSDK";

    /**
     * Every result Bundle this class returns uses these keys and codes. Callers read
     * BUNDLE_ERROR_CODE and compare it with RESULT_CODE_SUCCESS (0) or RESULT_CODE_ERROR (1).
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    
    /**
     * Together these form the bind intent, and the package is also the name
     * checkWlanAdvancedCtrlService looks for among installed applications.
     */
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.wlanadvanced";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    /**
     * Every instance shares this static state: each constructor call overwrites mContext with its
     * application context, while the handler and the check result are created only once.
     */
    private static Context mContext;
    private static ServiceHandler mServiceHandler;
    /**
     * -1 means the install check has not run, 1 that the package was found, and 0 that it was not.
     */
    private static int mServiceChecked = -1;
    /**
     * The proxy to the bound service is assigned and cleared only from the connection callbacks,
     * and is null whenever no connection is live.
     */
    private static IWlanAdvancedCtrlAidl WlanAdvancedCtrlAidl;
    private static WlanAdvancedCtrl Instance = null;
    
    public WlanAdvancedCtrl(Context context) {
        mContext = context.getApplicationContext();

        
        // The handler is created only once, so later instances reuse the first handler together
        // with its binding and tickets.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        
        if (mServiceChecked == -1) {
            checkWlanAdvancedCtrlService();
        }
    }
    
    /**
     * Lazily creates one shared instance under the class lock; the public constructor can still
     * create others, and those share the same static state.
     */
    public static synchronized WlanAdvancedCtrl getInstance(Context context) {
        if(Instance == null) {
            Instance = new WlanAdvancedCtrl(context);
        }
        return Instance;
    }
    
    /**
     * Scans the installed applications for the service package and records the outcome in
     * mServiceChecked; the scan runs only while the value is still -1, so it happens at most once
     * per process.
     */
    private void checkWlanAdvancedCtrlService() {
        if (mServiceChecked == -1) {
            PackageManager pm;
            pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);

            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                Log.i(TAG, "WlanAdvancedCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {            
                Log.e(TAG, "WlanAdvancedCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            } 
        } 
    }
    
    /**
     * Builds a fresh result Bundle, and every return path of the public methods goes through it.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }
    
    /**
     * The callback handed to ServiceHandler only maintains the static proxy; ServiceHandler tracks
     * the connection flags itself.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  We are communicating with our
                // service through an IDL interface, so get a client-side
                // representation of that from the raw service object.
                Log.i(TAG, String.format("WlanCtrl, Service %s is connected", name.getShortClassName()));
                // ServiceHandler invokes this callback before it signals its waiting bindService,
                // so the proxy is already set by the time tryToBindService returns true.
                WlanAdvancedCtrlAidl = IWlanAdvancedCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                Log.i(TAG, String.format("WlanCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes later operations report "WlanAdvancedCtrlAidl is null."
                // instead of calling a binder that is gone.
                WlanAdvancedCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                WlanAdvancedCtrlAidl = null;
            }
        };

        return sc;
    }

    /**
     * Throws when the calling thread's looper is the main looper; a thread with no looper passes.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }


    /***
     * 
     * @return true if the service is connected, false otherwise.<br>
     */
    private boolean tryToBindService() {
        // The thread is checked here because ServiceHandler.bindService returns true for an
        // already-connected service without looking at the thread, whereas here any main-thread
        // call returns false.
        try {
            ensureNotOnMainThread(mContext);
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
            return false;
        }

        // When the service is not yet connected, this blocks for up to 3 seconds waiting for
        // onServiceConnected, and it returns whether the connection is live.
        return mServiceHandler.bindService();
    }

	/***
     * 
     * @param folderPath
     *            folderPath
     * @return Bundle
     *         <table>
     *         <tr>
     *         <td>RESULT_CODE_SUCCESS</td>
     *         <td>BUNDLE_ERROR_MSG = "Success"</td>
     *         </tr>
     *         <tr>
     *         <td>RESULT_CODE_ERROR</td>
     *         <td>BUNDLE_ERROR_MSG = "folderPath cannot be empty."</td>
     *         <td>BUNDLE_ERROR_MSG = "WlanAdvancedCtrlAidl is null."</td>
     *         <td>BUNDLE_ERROR_MSG = "folderPath is null."</td>
     *         <td>BUNDLE_ERROR_MSG = "file not found"</td>
     *         </tr>
     *         </table>
     */
    public Bundle importSettings(String folderPath) {
        Log.i(TAG, "WlanAdvancedCtrl, importSettings(), folderPath:" + folderPath);
        
        Bundle bundle;
        // TextUtils.isEmpty treats null and "" alike, so both return here without binding or
        // taking a ticket.
        if (TextUtils.isEmpty(folderPath)) {
        	bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrl, importSettings failed: folderPath cannot be empty.");

            return bundle;
        }
        else {
            // create bundle result
            bundle = setBundleResult(RESULT_CODE_SUCCESS, "Success");           
            // The ticket is taken even when binding failed; releasing it at the end then schedules
            // an unbind only if the handler holds a binding.
            boolean bound = tryToBindService();
            
            // The ticket stops the handler from unbinding while this call runs; if it were never
            // released, it would expire on its own after 30 seconds.
            long ticket = mServiceHandler.getTicket();
            
            // Both checks are needed, because bound reflects this call's wait while the static
            // proxy may have been cleared by a disconnect since then.
            if (bound && WlanAdvancedCtrlAidl!=null)
            {
                try {
                	FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
                	File tempFile = new File(folderPath, "WlanAdvanced.txt");
                	// The import needs WlanAdvanced.txt inside folderPath, and its absence is
                	// reported before the service is asked; for example, folderPath "/sdcard/cfg"
                	// checks "/sdcard/cfg/WlanAdvanced.txt".
                	if( fileCtrl.exists(tempFile.getPath()).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR )
                	{
                		bundle = setBundleResult(RESULT_CODE_ERROR, "file not found");
                	}
                	else
                	{
                		if (folderPath != null)
                		{
                			// The service call returns nothing that is checked, so the bundle
                			// stays at Success once the call returns without throwing.
                			WlanAdvancedCtrlAidl.importSettings(folderPath);
                		}
                		else
                		{
                        	bundle = setBundleResult(RESULT_CODE_ERROR, "folderPath is null.");
                		}
                	}
                	
                } catch (Exception e) {
                    e.printStackTrace();
                    // Remote failures and errors raised by FileCtrl all end here with a single
                    // generic message.
                    bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl.importSettings exception.");
                }
            }
            else
            {
            	bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl is null.");
            }
            
            // The ticket is released on every non-empty path, including the error branches; if it
            // was the last ticket, the handler schedules an unbind after 1 second.
            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }
    
    /***
     * 
     * @param folderPath
     *            folderPath
     * @return Bundle
     *         <table>
     *         <tr>
     *         <td>RESULT_CODE_SUCCESS</td>
     *         <td>BUNDLE_ERROR_MSG = "Success"</td>
     *         </tr>
     *         <tr>
     *         <td>RESULT_CODE_ERROR</td>
     *         <td>BUNDLE_ERROR_MSG = "folderPath cannot be empty."</td>
     *         <td>BUNDLE_ERROR_MSG = "WlanAdvancedCtrlAidl is null."</td>
     *         <td>BUNDLE_ERROR_MSG = "folderPath is null."</td>
     *         <td>BUNDLE_ERROR_MSG = "file not found"</td>
     *         </tr>
     *         </table>
     */
    public Bundle exportSettings(String folderPath) {       
        Log.i(TAG, "WlanAdvancedCtrl, exportSettings(), folderPath:" + folderPath);
        
        Bundle bundle;
        // Unlike importSettings, this branch falls through to the single return at the end.
        if (TextUtils.isEmpty(folderPath)) {
        	bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrl, exportSettings failed: folderPath cannot be empty.");
        }
        else {
            // create bundle result
            bundle = setBundleResult(RESULT_CODE_SUCCESS, "Success");
            boolean bound = tryToBindService();

            long ticket = mServiceHandler.getTicket();

            if (bound && WlanAdvancedCtrlAidl!=null)
            {
                try {
                	if (folderPath != null)
                	{
                		// The export is requested first, and the file appearing is then taken as
                		// the sign that it finished.
                		WlanAdvancedCtrlAidl.exportSettings(folderPath);
                		
                		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
                	    File tempFile = new File(folderPath, "WlanAdvanced.txt");
                	    // Polls every 100 ms until WlanAdvanced.txt exists or the 5 seconds run
                	    // out, and because the first check comes after one sleep, even an instant
                	    // export takes at least 100 ms. If the file appears at 2.3 s, the loop
                	    // breaks with Success; if it is still absent once the clock passes the
                	    // deadline, the result becomes "file not found".
                	    long timeout = System.currentTimeMillis() + 5000;
                	    Bundle tempResult;
                	    // poll for the exported file for up to 5 seconds
                	    do {
                	    	// Thread.sleep can throw InterruptedException, which the catch below
                	    	// reports as an export exception.
                	    	Thread.sleep(100);
                	        tempResult = fileCtrl.exists(tempFile.getPath());
                	        if(tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
                	        {
                	        	break;
                	        }
                	        else
                	        {
                	        	if(System.currentTimeMillis() > timeout)
                	        	{
                		           	bundle = setBundleResult(RESULT_CODE_ERROR, "file not found");
                	        		break;
                	        	}
                	        }
                	    } while (tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR);
                	    if(tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR){
                	    	bundle = setBundleResult(RESULT_CODE_ERROR, "file not found");
                	    }
                	}
                	else
                	{
                		bundle = setBundleResult(RESULT_CODE_ERROR, "folderPath is null.");
                	}	
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl.exportSettings exception.");
                }
            }
            else
            {
            	bundle = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl is null.");	
            }  
            // This is the same release as in importSettings, reached after success, timeout and
            // exception alike.
            mServiceHandler.releaseTicket(ticket);
     
        }
        return bundle;
    }
    
    
    /***
     * 
     * @param powerSaveMode
     *            powerSaveMode, 0~1(integer)
     * @param roamingTrigger
     *           roamingTrigger, 10~120(integer)
     * @param roamingDelta
     *           roamingDelta, 0~30(integer)
     * @param roamingScanPeriod
     *           roamingScanPeriod, 0~60(integer)
     * @return Bundle
     *         <table>
     *         <tr>
     *         <td>RESULT_CODE_SUCCESS</td>
     *         <td>BUNDLE_ERROR_MSG = "Success"</td>
     *         </tr>
     *         <tr>
     *         <td>RESULT_CODE_ERROR</td>
     *         <td>BUNDLE_ERROR_MSG = "PowerSaveMode out of range(0 or 1)."</td>
     *         <td>BUNDLE_ERROR_MSG = "roamingTrigger out of range(10 ~ 120)."</td>
     *         <td>BUNDLE_ERROR_MSG = "roamingDelta out of range(0 ~ 30)."</td>
     *         <td>BUNDLE_ERROR_MSG = "roamingScanPeriod out of range(0 ~ 60)."</td>
     *         <td>BUNDLE_ERROR_MSG = "WlanAdvancedCtrlAidl is null."</td>
     *         </tr>
     *         </table>
     */  
    public Bundle setNewSetting(int powerSaveMode, int roamingTrigger, int roamingDelta, int roamingScanPeriod) {
        // create bundle result
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "Success");      
        // The method binds and takes a ticket before validating the arguments, so an invalid call
        // still binds and then releases the ticket at once.
        boolean bound = tryToBindService();    
        long ticket = mServiceHandler.getTicket();
        Log.i(TAG, "WlanAdvancedCtrl, setNewSetting(), powerSaveMode:" + powerSaveMode + ", roamingTrigger:" + roamingTrigger + ", roamingDelta:" + roamingDelta + ", roamingScanPeriod:" + roamingScanPeriod);
        
        // Every range check runs, so one result can name several bad values; for example, (2, 5,
        // 10, 30) fails on powerSaveMode and roamingTrigger and yields both messages, joined in
        // that order.
        Boolean ErrFlag = false;
        String ErrMsg = "";
        
        // All ranges are inclusive: powerSaveMode is 0 or 1, roamingTrigger is 10 to 120,
        // roamingDelta is 0 to 30, and roamingScanPeriod is 0 to 60.
        if ((powerSaveMode != 0)&&(powerSaveMode != 1))
        {
        	ErrFlag = true;
        	ErrMsg = ErrMsg + "PowerSaveMode out of range(0 or 1). ";
        } 
		
		if ((roamingTrigger < 10)||(roamingTrigger > 120))
		{
			ErrFlag = true;
        	ErrMsg = ErrMsg + "roamingTrigger out of range(10 ~ 120). ";
		}
		
		if((roamingDelta < 0)||(roamingDelta > 30))
		{
			ErrFlag = true;
        	ErrMsg = ErrMsg + "roamingDelta out of range(0 ~ 30). ";
		}
		
		if((roamingScanPeriod < 0)||(roamingScanPeriod > 60))
		{
			ErrFlag = true;
        	ErrMsg = ErrMsg + "roamingScanPeriod out of range(0 ~ 60).";
		}
		
        // Invalid input returns before the service is called, and only after the ticket has been
        // released.
        if (ErrFlag)
        {
        	result = setBundleResult(RESULT_CODE_ERROR, ErrMsg);
        	mServiceHandler.releaseTicket(ticket);
        	return result;
        }
        
        if (bound && WlanAdvancedCtrlAidl!=null)
        {
            try {
        	    // Only values that passed every range check reach the service.
        	    WlanAdvancedCtrlAidl.setNewSetting(powerSaveMode, roamingTrigger, roamingDelta, roamingScanPeriod);
            } catch (Exception e) {
            	e.printStackTrace();  
                result = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl.setNewSetting exception.");
            }
        }
        else
        {
        	result = setBundleResult(RESULT_CODE_ERROR, "WlanAdvancedCtrlAidl is null.");
        }
        mServiceHandler.releaseTicket(ticket);

        return result;
    }
}
