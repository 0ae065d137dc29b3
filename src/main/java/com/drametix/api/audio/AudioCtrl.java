/*
 * Wraps a remote audio-settings service reached over AIDL and turns each request into a Bundle
 * that holds an error code and a message. The constructor stores the application context, builds
 * one shared ServiceHandler whose connection callback stores or clears the remote proxy, and
 * checks once whether the service package is installed. Each public setter follows the same steps:
 * validate the arguments, bind through tryToBindService, take a ticket from the handler, call the
 * proxy, copy the service's code and message into a fresh Bundle, then release the ticket. All
 * state is static, so every instance in the process shares the context, handler, check result and
 * proxy.
 */
package com.drametix.api.audio;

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
import com.drametix.dmservice.IAudioCtrlAidl;

import java.util.List;

public class AudioCtrl {
    private static final String TAG = "DrametixSDK";
    /**
     * Return code of method result, 0: Success
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Return code of method result, 1: Error
     */
    public static final int RESULT_CODE_ERROR = 1;
    /**
     * Code field key name of function return value.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    /**
     * Message field key name of function return value.
     */
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * Package scanned for in checkAudioCtrlService and handed to the ServiceHandler, together with
     * the action below, to locate the service to bind.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.audio";
    /**
     * Static, so each new instance overwrites it with its own application context.
     */
    private static Context mContext;
    /**
     * Created by the first instance only; later instances reuse it, along with the context and
     * callback it was built with.
     */
    private static ServiceHandler mServiceHandler;
    /**
     * Three states: -1 means not yet checked, 1 means the service package was found, and 0 means
     * it was not found.
     */
    private static int mServiceChecked = -1;
    /**
     * Written only by the connection callback and read by every setter, so a disconnect on the
     * handler's side is seen by all instances.
     */
    private static IAudioCtrlAidl AudioCtrlAidl;

    public AudioCtrl(Context context) {
        // Storing the application context means the static field does not keep the caller's own
        // component context alive.
        mContext = context.getApplicationContext();

        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }

        // The package scan runs once per process, while the flag is still -1, no matter how many
        // instances are created.
        if (mServiceChecked == -1) {
            checkAudioCtrlService();
        }
    }

    private void checkAudioCtrlService() {
        if (mServiceChecked == -1) {
            PackageManager pm = mContext.getPackageManager();
            // Flag 0 asks for no extra package data; the loop only compares package names and
            // stops at the first match.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            boolean isFound = false;
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                Log.i(TAG, "AudioCtrl, package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "AudioCtrl, package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Builds every result this class returns, both local validation errors and values copied from
     * the service.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("AudioCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface wraps the raw binder in the typed proxy that the setters call.
                AudioCtrlAidl = IAudioCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("AudioCtrl, Service %s is disconnected", name.getShortClassName()));
                // Clearing the proxy makes later calls fall into the "AudioCtrlAidl is null."
                // branch instead of calling a dead binder.
                AudioCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Handled the same way as a disconnect.
                AudioCtrlAidl = null;
            }
        };

        return sc;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        // A thread with no Looper gets null and passes; only the thread whose Looper is the
        // context's main Looper is rejected.
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException exception =
                    new IllegalStateException(
                            "calling this from your main thread can lead to deadlock");
            throw exception;
        }
    }

    /**
     * Returns false without attempting to bind when called on the main thread, so main-thread
     * callers always get the error bundle from the setters.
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
     * Set default notification sound.
     *
     * @param data The file path to new default notification sound file
     * @return Return code and message of method result.
     */
    public Bundle setDefaultNotificationSound(String data) {
        Log.i(TAG, "AudioCtrl, setDefaultNotificationSound(), data: " + data);
        Bundle bundle;
        // TextUtils.isEmpty is true for both null and "", so either is rejected before any binding
        // and no ticket is taken.
        if (TextUtils.isEmpty(data)) {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "AudioCtrl, setDefaultNotificationSound failed: data cannot be empty.");
        } else {
            int ServiceErrCode;
            String ServiceErrMsg;
            boolean bound = tryToBindService();
            // The ticket is taken even when binding failed. Every exception in the call is caught,
            // so the release below runs on every path once a ticket is held.
            long ticket = mServiceHandler.getTicket();
            // Both checks are needed: binding can succeed while the callback has not yet delivered
            // a proxy, or after it has cleared it.
            if (bound && AudioCtrlAidl != null) {
                try {
                    Bundle tmpResult = AudioCtrlAidl.setDefaultNotificationSound(data);
                    // Bundle.getInt returns 0 for a missing key, so a service reply without
                    // errorCode reads as RESULT_CODE_SUCCESS. A null reply throws here and is
                    // reported by the catch below.
                    ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    // Only the code and message are copied; any other keys in the service reply
                    // are dropped.
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setDefaultNotificationSound exception: %s",
                            e.getMessage()));
                }
            } else {
                // This one message covers three cases: a main-thread refusal, a failed bind, and a
                // proxy that is not connected.
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Set ringtone sound.
     *
     * @param data The file path to new phone ringtone sound file
     * @return Return code and message of method result.
     */
    public Bundle setRingtoneSound(String data) {
        Log.i(TAG, "AudioCtrl, setRingtoneSound(), data: " + data);
        Bundle bundle;
        // Same validation, binding, ticket and result flow as setDefaultNotificationSound, with
        // the call forwarded to setRingtoneSound.
        if (TextUtils.isEmpty(data)) {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "AudioCtrl, setRingtoneSound failed: data cannot be empty.");
        } else {
            int ServiceErrCode;
            String ServiceErrMsg;
            boolean bound = tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (bound && AudioCtrlAidl != null) {
                try {
                    Bundle tmpResult = AudioCtrlAidl.setRingtoneSound(data);
                    ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setRingtoneSound exception: %s",
                            e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Set the dial pad tones when touched.
     *
     * @param enabled True to enable the dial pad tones, false to disable it
     * @return Return code and message of method result.
     */
    public Bundle setDialPadTouchTones(boolean enabled) {
        Bundle result;
        int ServiceErrCode;
        String ServiceErrMsg;

        // A boolean needs no validation, so every call binds and takes a ticket. The log line
        // comes after binding here, unlike in the string setters.
        boolean bound = tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "AudioCtrl, setDialPadTouchTones(), enabled: " + enabled);
        if (bound && AudioCtrlAidl != null) {
            try {
                Bundle tmpResult = AudioCtrlAidl.setDialPadTouchTones(enabled);
                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setDialPadTouchTones exception: %s",
                        e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Set the touch sound.
     *
     * @param enabled True to enable the touch sound, false to disable it
     * @return Return code and message of method result.
     */
    public Bundle setTouchSound(boolean enabled) {
        Bundle result;
        int ServiceErrCode;
        String ServiceErrMsg;

        // Same flow as setDialPadTouchTones, with the call forwarded to setTouchSound.
        boolean bound = tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "AudioCtrl, setTouchSound(), enabled: " + enabled);
        if (bound && AudioCtrlAidl != null) {
            try {
                Bundle tmpResult = AudioCtrlAidl.setTouchSound(enabled);
                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setTouchSound exception: %s",
                        e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Set the vibration on touch.
     *
     * @param enabled True to enable vibration on touch, false to disable it
     * @return Return code and message of method result.
     */
    public Bundle setVibrateOnTouch(boolean enabled) {
        Bundle result;
        int ServiceErrCode;
        String ServiceErrMsg;

        // Same flow as setDialPadTouchTones, with the call forwarded to setVibrateOnTouch.
        boolean bound = tryToBindService();
        long ticket = mServiceHandler.getTicket();

        Log.i(TAG, "AudioCtrl, setVibrateOnTouch(), enabled: " + enabled);
        if (bound && AudioCtrlAidl != null) {
            try {
                Bundle tmpResult = AudioCtrlAidl.setVibrateOnTouch(enabled);
                ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                result = setBundleResult(ServiceErrCode, ServiceErrMsg);
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setVibrateOnTouch exception: %s",
                        e.getMessage()));
            }
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);

        return result;
    }

    /**
     * Set the volume of a specific stream type.
     *
     * @param type        The stream type you want to set and based on Android SDK definition
     *                    AudioSystem: STREAM_MUSIC = 3, STREAM_RING = 2, STREAM_NOTIFICATION = 4<br>
     * @param volumeValue Volume level to be set (0-100)
     * @return Return code and message of method result.
     */
    public Bundle setVolume(int type, int volumeValue) {
        Bundle bundle;
        Log.i(TAG, "AudioCtrl, setVolume(), type: " + type + ", volumeValue=" + volumeValue);
        // Only stream types 2, 3 and 4 pass. For example, type 3 with volume 50 reaches the
        // service, while type 5 or volume 101 returns an error before any binding or ticket.
        if (type < 2 || type > 4) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrl, setVolume failed: type is out of range (2, 3, 4).");
        } else if (volumeValue < 0 || volumeValue > 100) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrl, setVolume failed: volumeValue is out of range (0-100).");
        } else {
            int ServiceErrCode;
            String ServiceErrMsg;
            boolean bound = tryToBindService();
            long ticket = mServiceHandler.getTicket();
            if (bound && AudioCtrlAidl != null) {
                try {
                    // The volume is passed on as a 0–100 value; this method does no conversion to
                    // the stream's own index range.
                    Bundle tmpResult = AudioCtrlAidl.setVolume(type, volumeValue);
                    ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
                    ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
                    bundle = setBundleResult(ServiceErrCode, ServiceErrMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setVolume exception: %s",
                            e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }

            // Reached whether the remote call succeeded, failed or was skipped; the two
            // range-error branches above never take a ticket.
            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }
}
