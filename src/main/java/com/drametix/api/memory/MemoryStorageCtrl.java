/*
 * Forwards memory and storage size queries to a bound service in the com.drametix.dmservice
 * package through the IMemoryStorageCtrlAidl interface. The constructor builds a ServiceHandler
 * for the memory bind action and, once per process, checks whether that package is installed. Each
 * public getter passes a fixed command name to execAidl. execAidl refuses to bind from the main
 * thread, binds through the handler, takes a ticket, calls the matching AIDL method, and releases
 * the ticket. Every result is a Bundle carrying errorCode and errorMsg, plus whatever the service
 * returned. The binder proxy and the installed-check flag are static and shared by all instances,
 * while each instance has its own handler.
 */
package com.drametix.api.memory;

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
import com.drametix.dmservice.IMemoryStorageCtrlAidl;

import java.util.List;

public class MemoryStorageCtrl {

  /*******************************************************************************
   *                                 Global definition
   ******************************************************************************/
  public static final int RESULT_CODE_ERROR = 1;


  /*******************************************************************************
   *                                 private definition
   ******************************************************************************/
  private final String BUNDLE_ERROR_CODE = "errorCode";
  /**
   * The same two keys name the fields written by setBundleResult and the fields read from the
   * service's reply bundle in execAidl.
   */
  private final String BUNDLE_ERROR_MSG = "errorMsg";


  /*******************************************************************************
   *                                 Local declarations
   ******************************************************************************/
  private final String TAG = "MemoryStorageCtrl";
  private final Context mContext;
  /**
   * Per-instance handler, created in the constructor with this class's connection callback. It
   * owns binding and the ticket counting used around each call.
   */
  ServiceHandler mServiceHandler;

  final private static String PKG_API_SERVICE = "com.drametix.dmservice";
  final private static String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.memory";
  /**
   * Static binder proxy shared by every instance. The connection callback sets it and clears it,
   * and execAidl reads it. When it is null, calls return an error bundle instead of reaching the
   * service.
   */
  private static IMemoryStorageCtrlAidl iMemoryStorageCtrlAidl;
  /**
   * Three states: -1 means not yet checked, 1 means the package is installed, 0 means it is not.
   * Because it is static, the package scan runs only for the first instance in the process.
   */
  private static int mServiceChecked = -1;


  /*******************************************************************************
   *                              Local Public Functions
   ******************************************************************************/
  public MemoryStorageCtrl(Context context) {
    // Keeps the application context rather than the caller's, so the stored reference is not tied
    // to one Activity's lifetime.
    mContext = context.getApplicationContext();

    if (mServiceHandler == null)
      mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
    // Skips the installed-package scan when an earlier instance has already recorded a result.
    if (mServiceChecked == -1)
      checkService();
  }


  /*******************************************************************************
   *                             Local Private Functions
   ******************************************************************************/
  private Bundle setBundleResult(int errorCode, String errorMsg) {
    Bundle b = new Bundle();
    b.putInt(BUNDLE_ERROR_CODE, errorCode);
    b.putString(BUNDLE_ERROR_MSG, errorMsg);
    return b;
  }


  private void checkService() {
    if (mServiceChecked != -1)
      return;

    final PackageManager pm = mContext.getPackageManager();
    // Flag 0 requests plain ApplicationInfo entries. The loop needs only packageName, and it stops
    // at the first exact match.
    final List<ApplicationInfo> packages = pm.getInstalledApplications(0);

    boolean isFound = false;

    for (ApplicationInfo packageInfo : packages) {
      if(packageInfo.packageName.equals(PKG_API_SERVICE)) {
        isFound = true;
        break;
      }
    }

    if (isFound) {
      Log.i(TAG, "MemoryStorageCtrl, package com.drametix.dmservice is found.");
      mServiceChecked = 1;
    } else {
      Log.e(TAG, "MemoryStorageCtrl, package com.drametix.dmservice is not found");
      mServiceChecked = 0;
    }
  }


  /**
   * On connect, wraps the binder into the AIDL proxy. On disconnect or binding death, clears the
   * proxy so that later execAidl calls take the error branch rather than using a dead binder.
   */
  private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
    ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, String.format("MemoryStorageCtrl, Service %s is connected", name.getShortClassName()));
        iMemoryStorageCtrlAidl = IMemoryStorageCtrlAidl.Stub.asInterface(service);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, String.format("MemoryStorageCtrl, Service %s is disconnected", name.getShortClassName()));
        iMemoryStorageCtrlAidl = null;
      }

      @Override
      public void onBindingDied(ComponentName name) {
        iMemoryStorageCtrlAidl = null;
      }
    };

    return sc;
  }


  /**
   * Throws only when the current thread's Looper is the main Looper. A thread without a Looper
   * gets null and passes the check.
   */
  private void ensureNotOnMainThread(Context context) throws IllegalStateException {
    Looper looper = Looper.myLooper();

    if (looper != null && looper == context.getMainLooper()) {
      throw new IllegalStateException("calling this from your main thread can lead to deadlock");
    }
  }


  /**
   * Returns false without attempting a bind when called on the main thread. Otherwise returns
   * whatever ServiceHandler.bindService reports.
   */
  private boolean tryToBindService() {
    // Anti deadlock.
    try {
      ensureNotOnMainThread(mContext);
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
      return false;
    }

    return mServiceHandler.bindService();
  }


  /**
   * Null or empty commands return an error at once, without binding or taking a ticket. Every
   * other path takes a ticket and releases it before returning, because exceptions from the AIDL
   * call are caught inside the method.
   */
  private Bundle execAidl(String command) {
    Bundle result;

    if (TextUtils.isEmpty(command)) {
      result = setBundleResult(RESULT_CODE_ERROR, TAG + ", execAidl failed: command cannot be empty.");
    } else {
      boolean bound = tryToBindService();

      // The ticket is taken even when binding failed, so the release below always pairs with it.
      long ticket = mServiceHandler.getTicket();
      // Both conditions are needed: bound can be true before onServiceConnected has set the proxy.
      if (bound && iMemoryStorageCtrlAidl != null) {
        try {
          Bundle tmpResult = null;

          // A command that matches no case leaves tmpResult null. getInt on the next line then
          // throws, and the catch turns that into an error bundle.
          switch (command) {
            case "getTotalRAMSize":
              tmpResult = iMemoryStorageCtrlAidl.getTotalRAMSize();
              break;
            case "getAvailableRAMSize":
              tmpResult = iMemoryStorageCtrlAidl.getAvailableRAMSize();
              break;
            case "getTotalInternalStorageSize":
              tmpResult = iMemoryStorageCtrlAidl.getTotalInternalStorageSize();
              break;
            case "getAvailableInternalStorageSize":
              tmpResult = iMemoryStorageCtrlAidl.getAvailableInternalStorageSize();
              break;
            case "getTotalExternalStorageSize":
              tmpResult = iMemoryStorageCtrlAidl.getTotalExternalStorageSize();
              break;
            case "getAvailableExternalStorageSize":
              tmpResult = iMemoryStorageCtrlAidl.getAvailableExternalStorageSize();
              break;
            case "getAvailableFlashSize":
              tmpResult = iMemoryStorageCtrlAidl.getAvailableFlashSize();
              break;
            case "getTotalFlashSize":
              tmpResult = iMemoryStorageCtrlAidl.getTotalFlashSize();
              break;
          }

          // The error fields are copied first, then putAll adds every key from the service reply.
          // For example, a reply of {errorCode=0, errorMsg="", size=N} becomes the same three keys
          // in the result.
          int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
          String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

          result = setBundleResult(ServiceErrCode, ServiceErrMsg);
          result.putAll(tmpResult);

        } catch (Exception e) {
          e.printStackTrace();
          // Produces a message such as "MemoryStorageCtrl.getTotalRAMSize exception: " followed by
          // the exception message.
          result = setBundleResult(RESULT_CODE_ERROR, String.format(TAG + "." + command + " exception: %s", e.getMessage()));
        }
      } else {
        // Covers both a refused or failed bind, such as a call from the main thread, and a service
        // that has not connected yet.
        result = setBundleResult(RESULT_CODE_ERROR, TAG + " is null.");
      }

      mServiceHandler.releaseTicket(ticket);
    }
    return result;
  }


  /*******************************************************************************
   *                                 public API
   ******************************************************************************/
  public Bundle getTotalRAMSize() {
    // Each getter must run off the main thread. On the main thread, binding is refused and the
    // caller gets the "MemoryStorageCtrl is null." error bundle.
    return execAidl("getTotalRAMSize");
  }


  public Bundle getAvailableRAMSize() {
    return execAidl("getAvailableRAMSize");
  }


  public Bundle getTotalInternalStorageSize() {
    return execAidl("getTotalInternalStorageSize");
  }


  public Bundle getAvailableInternalStorageSize() {
    return execAidl("getAvailableInternalStorageSize");
  }


  public Bundle getTotalExternalStorageSize() {
    return execAidl("getTotalExternalStorageSize");
  }


  public Bundle getAvailableExternalStorageSize() {
    return execAidl("getAvailableExternalStorageSize");
  }
  
  
  /**
   * Like the other getters, returns the service's reply keys alongside errorCode and errorMsg.
   */
  public Bundle getAvailableFlashSize() {
    return execAidl("getAvailableFlashSize");
  }
  
  
  public Bundle getTotalFlashSize() {
    return execAidl("getTotalFlashSize");
  }
}
