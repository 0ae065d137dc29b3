package com.drametix.api.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IBluetoothCtrlAidl;

import java.util.List;

/**
 * <p>This BluetoothCtrl class provides APIs to access bluetooth.</p>
  */
public class BluetoothCtrl {

    // TAG for Logger
    private static final String TAG = "DrametixSDK";

    // for 'DrametixService Handler'
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = PKG_API_SERVICE+".action.bluetooth";
    /**
     * Tri-state shared by all instances: -1 means not yet checked, 1 means the service package was
     * found, 0 means it was not. It is never reset, so the package lookup runs once per process.
     */
    private static int mServiceChecked = -1;

    /**
     * The errorCode of the returned bundle is 0.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * The errorCode of the returned bundle is 1.
     */
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * The error code, represents a bundle key.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    /**
     * The detail error message, represents a bundle key.
     */
    public static final String BUNDLE_ERROR_MSG = "errorMsg";

    public static final String RESULT_KEY_BT_MAC = "getBluetoothMacAddress";

    /**
     * Set only by the connection callback. It is null before the first connection and again after
     * a disconnect or a dead binding, so every API tests it after binding.
     */
    private static IBluetoothCtrlAidl mBluetoothCtrlAidl;
    private static BluetoothCtrl mInstance;
    private Context mContext;
    /**
     * The first constructor creates this handler with its own application context; later instances
     * reuse it and never replace it.
     */
    private static ServiceHandler mServiceHandler; // 모든 BluetoothCtrl 인스턴스는 하나의 mServiceHandler 인스턴스를 공유한다.


    public BluetoothCtrl(Context context) {
        // Application context, because it ends up in the static handler and must not keep an
        // Activity alive.
        mContext = context.getApplicationContext();

        // 'mServiceHandler' is a static member; each API binds it again through 'tryToBindService()'.
        if (mServiceHandler == null)
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback()); // Bind를 위해 다른 APIs에서 사용

        // 처음으로 생성한 BluetoothCtrl 인스턴스인 경우에는, checkServiceIsInstalled()를 한 번 호출한다.
        // 모든 다른 BluetoothCtrl 인스턴스는 다시 checkServiceIsInstalled()를 호출하지 않는다.
        if (mServiceChecked == -1)
            checkServiceIsInstalled();
    }


    /**
     * The instance of BluetoothCtrl. Get 'BluetoothCtrl' instance if you want to access bluetooth
     * @param context       the context object
     * @return              the instance of 'BluetoothCtrl'
     */
    public static BluetoothCtrl getInstance(Context context) {

        // Later calls ignore the context argument and return the first instance. The public
        // constructor can still create further instances that share the same static state.
        if (mInstance == null)
            mInstance = new BluetoothCtrl(context);

        return mInstance;
    }

    private void checkServiceIsInstalled() {
        if (mServiceChecked == -1) { // for only first checking.
            PackageManager pm = mContext.getPackageManager();
            // Flags 0 returns plain ApplicationInfo entries; the scan only compares package names
            // and stops at the first match.
            List<ApplicationInfo> packageInfoList = pm.getInstalledApplications(0);

            boolean isFound = false;
            for(ApplicationInfo pkgInfo : packageInfoList) {

                if (pkgInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                Log.i(TAG, "BluetoothCtrl, package "+PKG_API_SERVICE+" is found.");
                mServiceChecked = 1; // found
            }
            else {
                Log.e(TAG, "BluetoothCtrl, package "+PKG_API_SERVICE+" is not found");
                mServiceChecked = 0; // not found
            }
        }
    }

    private Bundle setBundleResult(int errCode, String errMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errCode);
        b.putString(BUNDLE_ERROR_MSG, errMsg);
        return b;
    }

    /**
     * Writes the error keys into the caller's bundle and returns that same bundle, overwriting any
     * existing errorCode or errorMsg.
     */
    private Bundle setBundleResult(Bundle b, int errCode, String errMsg) {
        b.putInt(BUNDLE_ERROR_CODE, errCode);
        b.putString(BUNDLE_ERROR_MSG, errMsg);
        return b;
    }

    /**
     * Only the main Looper is rejected; threads with no Looper, or with their own Looper, pass the
     * check.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            String msg = "calling this from your main thread can lead to deadlock";
            throw new IllegalStateException(msg);
        }
    }
    /**
     * On the main thread this returns false instead of throwing, so callers report the
     * not-connected error bundle.
     */
    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
            return mServiceHandler.bindService();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    // create the service connection callback.
    // It is notified when the binding is created or released.
    @SuppressWarnings("UnnecessaryLocalVariable")
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {

        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, String.format("BluetoothCtrl, Service %s is connected", componentName.getShortClassName()));

                // provide the interface functions.
                mBluetoothCtrlAidl = IBluetoothCtrlAidl.Stub.asInterface(iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, String.format("BluetoothCtrl, Service %s is disconnected", componentName.getShortClassName()));

                mBluetoothCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName componentName) {
                // Cleared here as well as on disconnect, so later calls report not connected
                // instead of using a dead binder.
                mBluetoothCtrlAidl = null;
            }
        };
        return sc;
    }

    /**
     * Get the bluetooth MAC address.
     *
     * @return Bundle containing the MAC address string at errorCode 0, and containing the error code and the error message at errorCode 1.
     * Keys in bundle
     * <ul>
     *     <li>BluetoothCtrl.RESULT_KEY_BT_MAC(String, "getBluetoothMacAddress") : MAC address string</li>
     *     <li>BluetoothMacAddress(String) : MAC address string</li>
     *     <li><i>&nbsp;&nbsp;&nbsp;errorCode(int)</i> : bundle error code</li>
     *     <li><i>&nbsp;&nbsp;&nbsp;errorMsg(String)</i> : bundle error message</li>
     * </ul>
     */
    public Bundle getMacAddress() {
        boolean bound = tryToBindService();
        // The ticket is taken even when binding failed. Every path below catches its exceptions,
        // so releaseTicket is always reached.
        final long ticket = mServiceHandler.getTicket();
        Log.i(TAG, String.format("BluetoothCtrl, getMacAddress()"));


        Bundle result;
        // Both checks are needed: a bind can report success before onServiceConnected has set the
        // interface, and the interface can be cleared by a disconnect.
        if (bound && mBluetoothCtrlAidl != null) {
            try {
                // Get result through the binder
                Bundle ServiceReturn = mBluetoothCtrlAidl.getBluetoothMacAddress();
                // The success keys are written before putAll, so an errorCode or errorMsg sent by
                // the service overrides them.
                result = setBundleResult(RESULT_CODE_SUCCESS, "Get MAC success");
                result.putAll(ServiceReturn);
                // Duplicates the MAC under a second key and uses "" when the service omits it. A
                // null service bundle throws and ends up in the catch below.
                result.putString("BluetoothMacAddress", ServiceReturn.getString(RESULT_KEY_BT_MAC,""));
            }
            catch (Exception e) {

                e.printStackTrace();

                // getMessage() may be null, in which case the text ends with "null".
                result = setBundleResult(RESULT_CODE_ERROR, String.format("BluetoothCtrlAidl.getMacAddress exception: %s", e.getMessage()));
            }
        }
        else {
            // Not connected to the API service.
            result = setBundleResult(RESULT_CODE_ERROR, "BluetoothCtrlAidl is null");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Returns the result bundle for Bluetooth status.
     * The errorCode and errorMsg are taken from the bundle returned by the service,
     * followed by all the keys of that bundle.
     *
     * @return   the Bundle consists of
     * <p><i>errorCode : int </i>  the error code. 1 if the service is not connected or the call failed</p>
     * <p><i>errorMsg : String </i>  the error message</p>
     *
     */
    public Bundle getBluetoothConnectStatus() {
        boolean bound = tryToBindService();
        final long ticket = mServiceHandler.getTicket();

        Bundle result;
        if (bound && mBluetoothCtrlAidl != null) {

            try {

                Bundle ServiceReturn = mBluetoothCtrlAidl.getBluetoothConnectStatus();

                // Bundle.getInt returns 0 for a missing key, so a service bundle without errorCode
                // reads as RESULT_CODE_SUCCESS. A missing errorMsg becomes null.
                int ServiceErrCode = ServiceReturn.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = ServiceReturn.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                // putAll runs after the copy, so the service's values stay, and any other keys it
                // sent are passed through unchanged.
                result.putAll(ServiceReturn);
            }
            catch (Exception e) {

                e.printStackTrace();

                result = setBundleResult(RESULT_CODE_ERROR, String.format("BluetoothCtrlAidl.getBluetoothConnectStatus exception: %s", e.getMessage()));
            }
        }
        else {
            // Not connected to the API service.
            result = setBundleResult(RESULT_CODE_ERROR, "DrametixSDK is null.");
        }

        // Released on both the success and the error path, always before returning.
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Returns the result bundle for Bluetooth version.
     * The errorCode and errorMsg are taken from the bundle returned by the service,
     * followed by all the keys of that bundle.
     *
     * @return   the Bundle consists of
     * <p><i>errorCode : int </i>  the error code. 1 if the service is not connected or the call failed</p>
     * <p><i>errorMsg : String </i>  the error message</p>
     *
     */

    public Bundle getBluetoothVersion() {
        boolean bound = tryToBindService();
        final long ticket = mServiceHandler.getTicket();

        Bundle result;
        if (bound && mBluetoothCtrlAidl != null) {

            try {

                Bundle ServiceReturn = mBluetoothCtrlAidl.getBluetoothVersion();

                int ServiceErrCode = ServiceReturn.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = ServiceReturn.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(ServiceReturn);
            }
            catch (Exception e) {

                e.printStackTrace();

                result = setBundleResult(RESULT_CODE_ERROR, String.format("BluetoothCtrlAidl.getBluetoothVersion exception: %s", e.getMessage()));
            }
        }
        else {
            // Not connected to the API service.
            result = setBundleResult(RESULT_CODE_ERROR, "BluetoothCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }
    /**
     * Returns the result bundle for the active Bluetooth profile.
     * The errorCode and errorMsg are taken from the bundle returned by the service,
     * followed by all the keys of that bundle.
     *
     * @return   the Bundle consists of
     * <p><i>errorCode : int </i>  the error code. 1 if the service is not connected or the call failed</p>
     * <p><i>errorMsg : String </i>  the error message</p>
     *
     */

    public Bundle getActiveBluetoothProfile() {
        boolean bound = tryToBindService();
        final long ticket = mServiceHandler.getTicket();

        Bundle result;
        if (bound && mBluetoothCtrlAidl != null) {

            try {

                Bundle ServiceReturn = mBluetoothCtrlAidl.getActiveBluetoothProfile();

                int ServiceErrCode = ServiceReturn.getInt(BUNDLE_ERROR_CODE);
                String ServiceErrMsg = ServiceReturn.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
                result.putAll(ServiceReturn);
            }
            catch (Exception e) {

                e.printStackTrace();

                result = setBundleResult(RESULT_CODE_ERROR, String.format("BluetoothCtrlAidl.getActiveBluetoothProfile exception: %s", e.getMessage()));
            }
        }
        else {
            // Not connected to the API service.
            result = setBundleResult(RESULT_CODE_ERROR, "BluetoothCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

}
