/*
 * Wraps a remote APN-control service, reached through ServiceHandler and an AIDL stub, as
 * synchronous calls that each return a Bundle with an error code and message. All instances share
 * static state: one handler, one stub set by the connection callback, the last stored context, and
 * a flag from a one-time package scan. Every public operation follows the same order. It checks
 * its argument, tries to bind, takes a ticket from the handler and calls the stub if it is
 * connected. It then copies the reply into a fresh Bundle and releases the ticket. Failures never
 * throw to the caller; they come back as RESULT_CODE_ERROR with a message.
 */
package com.drametix.api.apn;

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
import com.drametix.dmservice.IApnCtrlAidl;

import java.util.List;

public class ApnCtrl {
  /**
   * Bundle.getInt returns 0 for a missing key, so a service reply with no errorCode is copied
   * through as RESULT_CODE_SUCCESS.
   */
  public static final int RESULT_CODE_ERROR                 = 1;
  public static final int RESULT_CODE_SUCCESS                 = 0;
  public static final String BUNDLE_ERROR_CODE               = "errorCode";
  public static final String BUNDLE_ERROR_MSG                = "errorMsg";
  public static final String ERROR_UNSUPPORTED				      = "Unsupported device";

  
  private static final String TAG = "DrametixSDK";
  private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.apn";
  private static final String PKG_API_SERVICE = "com.drametix.dmservice";
  /**
   * Static, so it is created by the first constructor only; later instances reuse it together with
   * the callback built by that first instance.
   */
  private static ServiceHandler mServiceHandler;
  /**
   * Written only by the connection callback: it is set on connect and cleared on disconnect or
   * binding death, and every operation reads it after trying to bind.
   */
  private static IApnCtrlAidl ApnCtrlAidl;
  /**
   * Each constructor overwrites this shared value, so the scan and main-thread check use the most
   * recently supplied application context.
   */
  private static Context mContext;
  private final String ENABLE = "enable";
  private final String DISABLE = "disable";
  /**
   * -1 means the package scan has not run, 1 means the service package was found and 0 means it
   * was not; after the first scan the constructor skips it.
   */
  private static int mServiceChecked = -1;
 
  /**
   * ApnGetProfile copies exactly these keys from the service reply; a key the service omits is
   * copied as null, and adding a name here adds it to the returned Bundle.
   */
  final String[] COLUMNS_OF_APN = new String[] {
          "_id",               // 0
          "name",              // 1
          "numeric",           // 2
          "mcc",               // 3
          "mnc",               // 4
          "apn",               // 5
          "user",              // 6
          "server",            // 7
          "password",          // 8
          "proxy",             // 9
          "port",              // 10
          "mmsproxy",          // 11
          "mmsport",           // 12
          "mmsc",              // 13
          "authtype",          // 14
          "type",              // 15
          "current",           // 16
          "protocol",          // 17
          "roaming_protocol",  // 18
          "carrier_enabled",   // 19
          "bearer",            // 20
          "mvno_type",         // 21
          "mvno_match_data"    // 22
  };
  
  public ApnCtrl(Context context){
    // The application context is kept because this field is static and outlives the caller;
    // storing an Activity context here would keep that Activity alive.
    mContext = context.getApplicationContext(); 
    if(mServiceHandler == null)
    {
      mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
    }
    if(mServiceChecked == -1){
      // Runs at most once per process while the flag stays at -1, because the scan below sets it
      // to 0 or 1.
      checkApnCtrlService();
    }
  }
  
  private void checkApnCtrlService()
  {
    if(mServiceChecked == -1)
    {
      PackageManager pm = mContext.getPackageManager();
      // A flags value of 0 asks for the installed applications without extra metadata; the loop
      // only needs package names.
      List<ApplicationInfo> packages = pm.getInstalledApplications(0);
      
      boolean isFound = false;
      for (ApplicationInfo packageInfo : packages)
      {
          // Stops at the first exact match on the service package name; with no match the flag
          // becomes 0, and that is only logged.
          if(packageInfo.packageName.equals(PKG_API_SERVICE))
          {
            isFound = true;
            break;
          }
      }
      if(isFound)
      {
          Log.i(TAG, "ApnCtrl, package " + PKG_API_SERVICE + " is found.");
          mServiceChecked = 1;
      }
      else
      {
        Log.e(TAG, "ApnCtrl, package " + PKG_API_SERVICE + " is not found");
        mServiceChecked = 0;
      }
    }
    
  }
  /**
   * Builds the two-key result every public method returns, for example (1, "ApnCtrlAidl is null.")
   * when the service is not connected.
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
    
    // Runs on the handler's binding; the stub it sets is what all later calls from every instance
    // use.
    ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback(){

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) 
      {
        Log.i(TAG, String.format("ApnCtrl, Service %s is connected", name.getShortClassName()));
        // asInterface turns the raw binder into the typed proxy whose methods the operations below
        // invoke.
        ApnCtrlAidl = IApnCtrlAidl.Stub.asInterface(service);
        
      }

      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
        Log.i(TAG, String.format("ApnCtrl, Service %s is disconnected", name.getShortClassName()));
        // After this, operations report "ApnCtrlAidl is null." until a later bind reconnects and
        // the callback sets it again.
        ApnCtrlAidl = null;
        
      }

      @Override
      public void onBindingDied(ComponentName name) 
      {
        // Same effect as a disconnect, but without a log line.
        ApnCtrlAidl = null;
      }
      
    };
    
    return sc;
  }
  
  private void ensureNotOnMainThread(Context context) throws IllegalStateException
  {
      // Looper.myLooper returns null on threads without a looper, so such worker threads pass the
      // check.
      Looper looper = Looper.myLooper();
      if (looper != null && looper == context.getMainLooper()) {
        
  			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
      }   
  }
  
  /**
   * Returns false without attempting to bind when called on the main thread; otherwise returns
   * whatever the handler's bindService reports.
   */
  private boolean  tryToBindService()
  {   
    try
    {
      // The exception is caught and printed below instead of reaching the caller, so a main-thread
      // call still proceeds with whatever stub is already connected.
      ensureNotOnMainThread(mContext);
    }
    catch (IllegalStateException ex)
    {
      ex.printStackTrace();
      return false;
    }  
    return mServiceHandler.bindService();
  }
  
  
  //APN Control Functions

  public Bundle ApnAddProfile(String profileData)
  {
    // Each operation below follows the same order: validate, try to bind, take a ticket, call the
    // stub, copy the code and message, then release the ticket.
    Log.i(TAG, "ApnCtrl, ApnAddProfile()"); // profileData may hold credentials
    Bundle bundle;
    // TextUtils.isEmpty is true for null and for "", so neither reaches the service, and no bind
    // attempt or ticket is made.
    if(TextUtils.isEmpty(profileData))
    {
      bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnAddProfile failed: profileData cannot be empty.");
    }
    else
    {
      // The boolean result is not read; whether the call can proceed is decided only by whether
      // the callback has set ApnCtrlAidl.
      tryToBindService();
      // Taken only after the bind attempt and released after the call on the success, exception
      // and not-connected paths alike.
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          // The whole profile string is passed unchanged; its format is interpreted by the
          // service.
          Bundle tmpResult = ApnCtrlAidl.ApnAddProfile(profileData);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
          // Only errorCode and errorMsg are copied; any other keys in the service reply are
          // dropped.
          bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // Catches remote failures and also a NullPointerException when the service returns a
          // null Bundle, reporting the exception message as errorMsg.
          bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnAddProfile exception: %s",e.getMessage()));
        }
     }
    else
      {
        bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null." );
      }
      mServiceHandler.releaseTicket(ticket);
    }
    
    return bundle;
  }
  
  public Bundle ApnDeleteProfile(String apnName)
  {
    // Same flow as ApnAddProfile, with the APN name passed unchanged to the service's delete.
    Log.i(TAG, "ApnCtrl, ApnDeleteProfile(), apnName: " + apnName); 
    Bundle bundle;
    // An empty or null name is rejected locally with RESULT_CODE_ERROR before any binding.
    if(TextUtils.isEmpty(apnName))
    {
      bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnDeleteProfile failed: apnName cannot be empty.");
    }
    else
    {
      tryToBindService();
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          Bundle tmpResult = ApnCtrlAidl.ApnDeleteProfile(apnName);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
          bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnDeleteProfile exception: %s",e.getMessage()) );
  	      
        }
     }
     else
      {
        bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
      }
      mServiceHandler.releaseTicket(ticket);
    }
    return bundle;
  }
  
  /**
   * Whether the profile exists is conveyed only through the service's errorCode and errorMsg; no
   * separate flag is returned.
   */
  public Bundle ApnProfileIsExist(String apnName)
  {
    Log.i(TAG, "ApnCtrl, ApnProfileIsExist(), apnName: " + apnName); 
    Bundle bundle;
    if(TextUtils.isEmpty(apnName))
    {
      bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnProfileIsExist failed: apnName cannot be empty.");
    }
    else
    {
      tryToBindService();
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          Bundle tmpResult = ApnCtrlAidl.ApnProfileIsExist(apnName);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
    	  bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          bundle  = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnProfileIsExist exception: %s",e.getMessage()));
  		  
        }
      }
      else
      {
    	bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
      }
      mServiceHandler.releaseTicket(ticket);
    }
    
    return bundle;
  }
  
  /**
   * Mirrors ApnAddProfile but calls the service's update with the same kind of profile string.
   */
  public Bundle ApnUpdateProfile(String profileData)
  {
    Log.i(TAG, "ApnCtrl, ApnUpdateProfile()"); // profileData may hold credentials
    Bundle bundle;
    if(TextUtils.isEmpty(profileData))
    {
      bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnUpdateProfile failed: profileData cannot be empty.");
    }
    else
    {
      tryToBindService();
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          // As in ApnAddProfile, the reply is reduced to code and message only.
          Bundle tmpResult = ApnCtrlAidl.ApnUpdateProfile(profileData);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
  	      bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnUpdateProfile exception: %s",e.getMessage()));
        }
      }
     else
      {
        bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
      }
      mServiceHandler.releaseTicket(ticket);
    }
    
    return bundle;
  }
  
  /**
   * Takes no argument, so there is no empty check and a bind attempt is always made.
   */
  public Bundle ApnDeleteAll()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    // Logged after the ticket is taken, unlike the argument-taking methods, which log before
    // validating.
    Log.i(TAG, "ApnCtrl, ApnDeleteAll() ...");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.ApnDeleteAll();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
  	   result = setBundleResult(ServiceErrCode, ServiceErrMsg);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnDeleteAll exception: %s",e.getMessage()));
        
      }
    }
    else
    {
      result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Same flow as ApnDeleteProfile; the named profile is handed to the service to activate.
   */
  public Bundle ApnSetActiveProfile(String apnName)
  {
    Log.i(TAG, "ApnCtrl, ApnSetActiveProfile(), apnName: " + apnName); 
    Bundle bundle;
    if(TextUtils.isEmpty(apnName))
    {
      bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnSetActiveProfile failed: apnName cannot be empty.");
    }
    else
    {
      tryToBindService();
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          Bundle tmpResult = ApnCtrlAidl.ApnSetActiveProfile(apnName);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
  	      bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          bundle = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnSetActiveProfile exception: %s",e.getMessage()));
          
        }
      }
      else
      {
        bundle = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
      }
      mServiceHandler.releaseTicket(ticket);
    }
    
    return bundle;
  }
  
  /**
   * Like the other calls, but also returns the service's "ApnName" value, which is null if the
   * service omitted it.
   */
  public Bundle ApnGetActivieProfileApnName()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, ApnGetActivieProfileApnName()");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.ApnGetActivieProfileApnName();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
  	    result = setBundleResult(ServiceErrCode, ServiceErrMsg);
  	    // Added after the code and message so the caller reads all three from one Bundle.
  	    result.putString("ApnName", tmpResult.getString("ApnName"));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnGetActivieProfileApnName exception: %s", e.getMessage()));
        
      }
    }
    else
    {
      result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
    
  }

  /**
   * Returns the service's "ApnNameList" alongside the code and message; a missing list is copied
   * as null.
   */
  public Bundle ApnGetNameList()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, ApnGetNameList()");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.ApnGetNameList();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
 	    result = setBundleResult(ServiceErrCode, ServiceErrMsg);
  	    result.putStringArrayList("ApnNameList", tmpResult.getStringArrayList("ApnNameList"));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.ApnGetNameList exception: %s",e.getMessage()));
  	  }
    }
    else
    {
  	  result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Returns the code and message plus one string per entry of COLUMNS_OF_APN.
   */
  public Bundle ApnGetProfile(String apnName)
  {
    Bundle result; 
    Log.i(TAG, "ApnCtrl, ApnGetProfile(), ApnName=" + apnName); 
    // An empty or null name is rejected before binding, so no ticket is taken.
    if(TextUtils.isEmpty(apnName))
    {
      result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrl, ApnGetProfile failed: apnName cannot be empty.");
    }
    else
    {
      tryToBindService();
      long ticket = mServiceHandler.getTicket(); 
      if(ApnCtrlAidl != null)
      {
        try
        {
          Bundle tmpResult = ApnCtrlAidl.ApnGetProfile(apnName);
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
          result = setBundleResult(ServiceErrCode, ServiceErrMsg);
          int i;
          // Walks all 23 column names; for example, index 8 ("password") is copied into the result
          // but logged as "***".
          for (i=0; i<COLUMNS_OF_APN.length; i++) {
            // getString returns null for any column the service omitted, and that null is stored
            // under the same key.
            result.putString(COLUMNS_OF_APN[i], tmpResult.getString(COLUMNS_OF_APN[i]));
            // the APN password is masked in the log
            Log.i(TAG, "ApnCtrl, ApnGetProfile(), COLUMNS_OF_APN["+i+"] = "+ ("password".equals(COLUMNS_OF_APN[i]) ? "***" : tmpResult.getString(COLUMNS_OF_APN[i])));
          }
        }
        catch (Exception e)
        {
      	  e.printStackTrace();
          // An exception partway through the loop discards the columns copied so far and returns
          // only the error pair.
          result = setBundleResult(RESULT_CODE_ERROR, String.format("ApnCtrlAidl.ApnGetProfile exception: %s",e.getMessage()) );
        }
      }
     else
      {
        result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
      }
      mServiceHandler.releaseTicket(ticket);
    }
    return result;
  }
  
  /**
   * Passes the flag unchanged to the service and returns only its code and message.
   */
  public Bundle setAirplaneMode(boolean enabled)
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, setAirplaneMode(), enabled=" + enabled); 
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.setAirplaneMode(enabled);
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
    	result = setBundleResult(ServiceErrCode, ServiceErrMsg);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.setAirplaneMode exception: %s",e.getMessage()));
      }
    }
    else
    {
    	result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Unlike the profile calls, this one returns every key of the service reply, not just the code
   * and message.
   */
  public Bundle getActiveNetworkBearers()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, getActiveNetworkBearers() ...");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.getActiveNetworkBearers();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
    	result = setBundleResult(ServiceErrCode, ServiceErrMsg);
    	// putAll copies every service key and rewrites errorCode and errorMsg with the same
    	// values; if the service omitted errorCode, the 0 set above stays.
    	result.putAll(tmpResult);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.getActiveNetworkBearers exception: %s",e.getMessage()));
      }
      
    }
    else
    {
    	result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Same pass-through as getActiveNetworkBearers; the address keys are whatever the service puts
   * in its reply.
   */
  public Bundle getWWANIpAddress()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, getWWANIpAddress() ...");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.getWWANIpAddress();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
    	result = setBundleResult(ServiceErrCode, ServiceErrMsg);
    	// A null reply throws here or earlier inside the try and is reported through the catch
    	// below.
    	result.putAll(tmpResult);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.getWWANIpAddress exception: %s",e.getMessage()));
      }
    }
    else
    {
    	result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Same pass-through pattern; the signal values are returned under the service's own keys.
   */
  public Bundle getSignalStrength()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, getSignalStrength() ...");
    if(ApnCtrlAidl != null)
    {
      try
      {
    	Bundle tmpResult = ApnCtrlAidl.getSignalStrength();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
    	result = setBundleResult(ServiceErrCode, ServiceErrMsg);
    	result.putAll(tmpResult);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.getSignalStrength exception: %s",e.getMessage()));
      }
    }
    else
    {
      result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Same pass-through pattern for the default data subscription reply.
   */
  public Bundle getDefaultDataSubscriptionId()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, getDefaultDataSubscriptionId() ...");
    if(ApnCtrlAidl != null)
    {
      try
      {
  	    Bundle tmpResult = ApnCtrlAidl.getDefaultDataSubscriptionId();
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
      	result = setBundleResult(ServiceErrCode, ServiceErrMsg);
      	result.putAll(tmpResult);
        }
      catch (Exception e)
      {
        e.printStackTrace();
        result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.getDefaultDataSubscriptionId exception: %s",e.getMessage()));
        
      }
    }
    else
    {
      result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
    }
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
  
  /**
   * Same pass-through pattern; the returned keys are defined by the service.
   */
  public Bundle getSupportNetworkBearers()
  {
    Bundle result;
    tryToBindService();
    long ticket = mServiceHandler.getTicket(); 
    Log.i(TAG, "ApnCtrl, getSupportNetworkBearers() ...");
    if(ApnCtrlAidl != null)
  {
    try
    {
  	  Bundle tmpResult = ApnCtrlAidl.getSupportNetworkBearers();
      int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
      String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
      result = setBundleResult(ServiceErrCode, ServiceErrMsg);
      // Merges the full service reply after the code and message, as the other pass-through calls
      // do.
      result.putAll(tmpResult);
  }
  catch (Exception e)
  {
	  e.printStackTrace();
	  result = setBundleResult(RESULT_CODE_ERROR,String.format("ApnCtrlAidl.getSupportNetworkBearers exception: %s",e.getMessage()));
	  
  }
}
else
{
	result = setBundleResult(RESULT_CODE_ERROR, "ApnCtrlAidl is null.");
}
    // Released on every path that took a ticket, including the not-connected branch.
    mServiceHandler.releaseTicket(ticket);
    return result;
  }
}
