/*
 * Asks the com.drametix.dmservice package, through the INfcCtrlAidl interface, to turn the NFC
 * adapter on or off. The context, ServiceHandler, binder proxy and installed-check flag are all
 * static. The first instance creates the handler and runs the package scan, and later instances
 * only replace the stored context. setNfcAdapter tries to bind, takes a ticket from the handler,
 * and calls the proxy if one is connected. It returns only the reply's errorCode and errorMsg,
 * then releases the ticket.
 */
package com.drametix.api.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.INfcCtrlAidl;

import java.util.List;

public class NfcCtrl {

  /*******************************************************************************
   *                                 Global definition
   ******************************************************************************/
  public static final int RESULT_CODE_SUCCESS = 0;
  public static final int RESULT_CODE_ERROR = 1;
  public static final String BUNDLE_ERROR_CODE = "errorCode";
  public static final String BUNDLE_ERROR_MSG = "errorMsg";


  /*******************************************************************************
   *                                 private definition
   ******************************************************************************/
  final private static String TAG = "DrametixSDK";
  final private static String PKG_API_SERVICE = "com.drametix.dmservice";
  final private static String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.nfc";


  /*******************************************************************************
   *                                 Local declarations
   ******************************************************************************/
  private static Context mContext = null;
  /**
   * Created once by the first constructor call. Later instances reuse it, along with the context
   * and callback it was built with.
   */
  private static ServiceHandler mServiceHandler;
  private static INfcCtrlAidl NfcCtrlAidl;
  private static int mServiceChecked = -1;


  /*******************************************************************************
   *                              Local Public Functions
   ******************************************************************************/
  public NfcCtrl(Context _context) {
    mContext = _context.getApplicationContext();

    // Only the first NfcCtrl in the process builds the handler. Later constructors skip this step.
    if (mServiceHandler == null) {
      mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
    }

    if (mServiceChecked == -1) {
      checkNfcCtrlService();
    }
  }


  /*******************************************************************************
   *                             Local Private Functions
   ******************************************************************************/
  private void checkNfcCtrlService() {
    // Guards against a second scan. The result is cached in the static flag as 1 for found and 0
    // for not found.
    if (mServiceChecked != -1) {
      return;
    }

    final PackageManager pm = mContext.getPackageManager();
    final List<ApplicationInfo> packages = pm.getInstalledApplications(0);

    boolean isFound = false;

    for (ApplicationInfo packageInfo : packages) {
      if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
        isFound = true;
        break;
      }
    }

    if (isFound) {
      Log.i(TAG, "NfcCtrl, package com.drametix.dmservice is found.");
      mServiceChecked = 1;
    } else {
      Log.e(TAG, "NfcCtrl, package com.drametix.dmservice is not found");
      mServiceChecked = 0;
    }
  }


  private Bundle setBundleResult(int errorCode, String errorMsg) {
    Bundle b = new Bundle();
    b.putInt(BUNDLE_ERROR_CODE, errorCode);
    b.putString(BUNDLE_ERROR_MSG, errorMsg);
    return b;
  }


  /**
   * The connection callback sets the static proxy on connect and clears it on disconnect or
   * binding death. Every instance therefore sees the same connection state.
   */
  private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
    ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, String.format("NfcCtrl, Service %s is connected", name.getShortClassName()));
        NfcCtrlAidl = INfcCtrlAidl.Stub.asInterface(service);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, String.format("NfcCtrl, Service %s is disconnected", name.getShortClassName()));
        NfcCtrlAidl = null;
      }

      @Override
      public void onBindingDied(ComponentName name) {
        NfcCtrlAidl = null;
      }
    };

    return sc;
  }


  /**
   * Throws only when the current thread's Looper is the main Looper. Threads without a Looper pass
   * the check.
   */
  private void ensureNotOnMainThread(Context context) throws IllegalStateException {
    Looper looper = Looper.myLooper();
    if (looper != null && looper == context.getMainLooper()) {
      throw new IllegalStateException("calling this from your main thread can lead to deadlock");
    }
  }


  /**
   * Returns false on the main thread without binding. Otherwise returns the handler's bindService
   * result.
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


  /*******************************************************************************
   *                                 public API
   ******************************************************************************/
  public Bundle setNfcAdapter(boolean enabled) {
    Bundle result;

    // The bind result is ignored. Whether the call proceeds depends only on the proxy, so a
    // main-thread call can still reach the service if an earlier connection left the proxy set.
    tryToBindService();

    long ticket = mServiceHandler.getTicket();
    Log.i(TAG, "NfcCtrl, setNfcAdapter(), enabled: " + enabled);

    if (NfcCtrlAidl != null) {
      try {
        Bundle tmpResult = NfcCtrlAidl.setNfcAdapter(enabled);

        // Only the error code and message are copied into the result. Any other keys in the
        // service reply are dropped.
        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);

        result = setBundleResult(ServiceErrCode, ServiceErrMsg);
      } catch (Exception e) {
        e.printStackTrace();
        // Produces, for example, "NfcCtrlAidl.setNfcAdapter exception: " followed by the exception
        // message. The exception is also printed to the log.
        result = setBundleResult(RESULT_CODE_ERROR, String.format("NfcCtrlAidl.setNfcAdapter exception: %s", e.getMessage()));
      }
    } else {
      // Returned when the service has never connected or has since disconnected.
      result = setBundleResult(RESULT_CODE_ERROR, "NfcCtrlAidl is null.");
    }

    // Reached on every path because the AIDL exception is caught above, so each ticket taken is
    // released.
    mServiceHandler.releaseTicket(ticket);

    return result;
  }
}
