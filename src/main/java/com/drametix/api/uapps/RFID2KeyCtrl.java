/*
 * Sends settings requests (import, export, reset, set mode) as broadcasts to another package and
 * blocks the calling thread for up to five seconds for the matching reply broadcast, returning the
 * outcome as a Bundle with an error code and message. The constructor passes an IntentFilter for
 * the four reply actions and one data action, together with mReceiver, to a BroadcastHandler. Each
 * request registers the receiver through tryToRegisterBroadcastReciver, takes a ticket, locks,
 * sends and waits on a shared Condition. Under the same lock, mReceiver copies any reply addressed
 * to this package into the rs fields and signals; the request then reads those fields, clears them
 * and unlocks.
 */
package com.drametix.api.uapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.util.BroadcastHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RFID2KeyCtrl {

    private final String TAG = "DrametixSDK";

    /**
     * Result keys and codes are the same values MoboLinkCtrl uses: 0 means success and 1 means
     * error.
     */
    private final String BUNDLE_ERROR_CODE = "errorCode";
    private final String BUNDLE_ERROR_MSG = "errorMsg";
    private final int RESULT_CODE_ERROR = 1;
    private final int RESULT_CODE_SUCCESS = 0;

    private final String RFID2KEY_PACKAGENAME = "com.drametix.rfid2key";
    private final String RFID2KEY_EXPORT = "com.drametix.rfid2key.export";
    private final String RFID2KEY_IMPORT = "com.drametix.rfid2key.import";
    private final String RFID2KEY_SETMODE = "com.drametix.rfid2key.setmode";
    private final String RFID2KEY_RESET = "com.drametix.rfid2key.reset";
    private final String RFID2KEY_DATA = "com.drametix.rfid2key.data";
    private final String RFID2KEY_IMPORT_REPLY = "com.drametix.rfid2key.import.reply";
    private final String RFID2KEY_EXPORT_REPLY = "com.drametix.rfid2key.export.reply";
    private final String RFID2KEY_RESET_REPLY = "com.drametix.rfid2key.reset.reply";
    private final String RFID2KEY_SETMODE_REPLY = "com.drametix.rfid2key.setmode.reply";

    /**
     * Static, so all instances share the context and package name from the latest construction.
     */
    private static Context mContext;
    private BroadcastHandler mBroadcastHandler;
    /**
     * The lock and condition are static, so requests from every instance serialize on one lock,
     * and every receiver signals the same condition.
     */
    private static ReentrantLock mLocker = null;
    private static Condition mCondition = null;
    private static String ctxPkgName = null;
    private static String ConfigFilePath = "/sdcard/RFID2Key.conf";

    public RFID2KeyCtrl(Context context )
    {
        //Get the Context & APP Package name
        mContext = context.getApplicationContext();
        // Each reply's packageName is compared with this value so that only replies meant for this
        // app are taken.
        ctxPkgName = mContext.getPackageName();

        //Register Broadcast Data
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RFID2KEY_DATA);
        intentFilter.addAction(RFID2KEY_IMPORT_REPLY);
        intentFilter.addAction(RFID2KEY_EXPORT_REPLY);
        intentFilter.addAction(RFID2KEY_RESET_REPLY);
        intentFilter.addAction(RFID2KEY_SETMODE_REPLY);
        // The handler keeps the filter and receiver; registration itself happens later, once per
        // request, through tryToRegisterBroadcastReciver.
        mBroadcastHandler = new BroadcastHandler(context, intentFilter, mReceiver);

        // Created only by the first construction; later instances reuse the same pair.
        if (mLocker == null)
        {
            //Signal we want to wait for
            mLocker = new ReentrantLock();
            mCondition = mLocker.newCondition();
        }
    }

    /**
     * Logs every action it receives, but only the four reply actions can change state or wake a
     * waiting request.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(action == null)
                return;

            String log = "";
            log += "Action = "+action +"\n";
            mLocker.lock();   // the waiting request reads the reply under the lock
            switch(action)
            {
                case RFID2KEY_IMPORT_REPLY:
                case RFID2KEY_SETMODE_REPLY:
                case RFID2KEY_RESET_REPLY:
                case RFID2KEY_EXPORT_REPLY:
                    // A reply without a result extra reads as 0, which the requests treat as
                    // success.
                    int result = intent.getIntExtra("result", 0);
                    log += "result = "+result+"\n";
                    String packageName = intent.getStringExtra("packageName");
                    log += "packageName = "+packageName+"\n";
                    String message = intent.getStringExtra("message");
                    log += "message = "+message+"\n";
                    if (!ctxPkgName.equals(packageName))
                        break;   // a reply to another app: the request keeps waiting for its own

                    // All four fields are stored before signal() while the lock is held. The woken
                    // request therefore sees a complete reply once it gets the lock back.
                    rsAction = action;
                    riResult = intent.getIntExtra("result", 0);
                    rsMessage = intent.getStringExtra("message");
                    rsPkgName = intent.getStringExtra("packageName");
                    mCondition.signal();
                    break;
            }

            Log.i(TAG, "RFID2KeyCtrl, BroadcastReceiver,action="+action +", "+ log);
            // Reached after each break and for actions the switch ignores, releasing the lock
            // taken above.
            mLocker.unlock();
        }
    };

    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Throws only when this thread's Looper is the context's main Looper. A thread without a
     * Looper passes.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without registering when called on the main thread; otherwise returns the
     * handler's registration result.
     */
    private boolean tryToRegisterBroadcastReciver()
    {
        try {
            ensureNotOnMainThread(mContext);
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
            return false;
        }

        return mBroadcastHandler.RegisterBroadcastReciver();
    }

    /**
     * ImportSettings
     * @param filePath path of the settings file to import
     * @param passCode pass code sent with the request
     * @return status
     */
    public Bundle importSettings(final String filePath, final String passCode)
    {
        Log.i(TAG, "RFID2KeyCtrl, ImportSettings, filepath:"+filePath);
        Bundle bundle = null;
        if( TextUtils.isEmpty(filePath) )
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "RFID2KeyCtrl, ImportSettings failed: filePath cannot be empty.");
            return bundle;
        }

        // Preset to fail. It is returned when registration is refused, when no reply arrives, or
        // when the reply is for another action.
        bundle = setBundleResult(RESULT_CODE_ERROR,
                "RFID2KeyCtrl, ImportSettings fail");
        if (!tryToRegisterBroadcastReciver())
            return bundle;   // refused on the main thread, which delivers the reply
        // Taken before locking and handed back by releaseTicket after unlocking, so every request
        // that gets past registration pairs one getTicket with one releaseTicket.
        long ticket = mBroadcastHandler.getTicket();
        // Locking before sendBroadcast means the receiver cannot store and signal a reply until
        // await releases the lock. A fast reply therefore cannot be signalled before anyone is
        // waiting.
        mLocker.lock();
        try
        {
            //Send the import request and wait for the reply
            Intent intent = new Intent(RFID2KEY_IMPORT);
            intent.setPackage(RFID2KEY_PACKAGENAME);
            intent.putExtra("filepath", filePath);
            intent.putExtra("passcode", passCode);
            intent.putExtra("packageName", mContext.getPackageName());
            mContext.sendBroadcast(intent);

            // Returns on a signal or after 5000 ms; the return value is ignored and the rs fields
            // decide the outcome. If no reply was stored, the fields are still null and the catch
            // below produces the fail bundle.
            mCondition.await(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Log.i(TAG, "RFID2KeyCtrl, ImportSettings, after await 5000ms");
            // Both the package and the action must match. A stored reply to a different request
            // type leaves the preset fail bundle.
            if( (rsPkgName.equals(ctxPkgName)) && (rsAction.equals(RFID2KEY_IMPORT_REPLY)) )
            {
                // A result of 0 from the replying app means success; any other code becomes an
                // error that carries the reply's message.
                if( riResult == 0 )
                    bundle = setBundleResult(RESULT_CODE_SUCCESS,
                            "RFID2KeyCtrl, ImportSettings success");
                else
                {
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "RFID2KeyCtrl, ImportSettings fail, message:" + rsMessage);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, ImportSettings fail");
        }
        // Cleared while the lock is still held, so a stored reply cannot be read again by the next
        // request.
        ResetReceiveData();
        mLocker.unlock();
        // Called only after the lock is released, on both the success and exception paths.
        mBroadcastHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * ExportSettings
     * @param filePath path to export the settings to
     * @return status
     */
    public Bundle exportSettings(final String filePath)
    {
        Log.i(TAG, "RFID2KeyCtrl, ExportSettings, filepath:"+filePath);
        Bundle bundle = null;
        if( TextUtils.isEmpty(filePath) )
        {
            bundle = setBundleResult(RESULT_CODE_ERROR,
                    "RFID2KeyCtrl, ExportSettings failed: filePath cannot be empty.");
            return bundle;
        }

        // Same flow as importSettings, but without a passcode extra.
        bundle = setBundleResult(RESULT_CODE_ERROR,
                "RFID2KeyCtrl, ExportSettings fail");
        if (!tryToRegisterBroadcastReciver())
            return bundle;   // refused on the main thread, which delivers the reply
        long ticket = mBroadcastHandler.getTicket();
        mLocker.lock();
        try
        {
            //Send the export request and wait for the reply
            Intent intent = new Intent(RFID2KEY_EXPORT);
            intent.setPackage(RFID2KEY_PACKAGENAME);
            intent.putExtra("filepath", filePath);
            intent.putExtra("packageName", mContext.getPackageName());
            mContext.sendBroadcast(intent);

            mCondition.await(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Log.i(TAG, "RFID2KeyCtrl, ExportSettings, after await 5000ms");
            // Only an export reply counts; for example, a late import reply with result 0 still
            // leaves this call failing.
            if( (rsPkgName.equals(ctxPkgName)) && (rsAction.equals(RFID2KEY_EXPORT_REPLY)) )
            {
                if( riResult == 0 )
                    bundle = setBundleResult(RESULT_CODE_SUCCESS,
                            "RFID2KeyCtrl, ExportSettings success");
                else
                {
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "RFID2KeyCtrl, ExportSettings fail, message:" + rsMessage);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, ExportSettings fail");
        }
        ResetReceiveData();
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * ResetSettings
     * @param passCode pass code sent with the request
     * @return status
     */
    public Bundle resetSettings(final String passCode)
    {
        // The fail bundle is preset before logging because this request has no argument to
        // validate.
        Bundle bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, ResetSettings fail");
        Log.i(TAG, "RFID2KeyCtrl, ResetSettings");
        if (!tryToRegisterBroadcastReciver())
            return bundle;   // refused on the main thread, which delivers the reply
        long ticket = mBroadcastHandler.getTicket();
        mLocker.lock();
        try
        {
            //Send the reset request and wait for the reply
            Intent intent = new Intent(RFID2KEY_RESET);
            intent.setPackage(RFID2KEY_PACKAGENAME);
            intent.putExtra("passcode", passCode);
            intent.putExtra("packageName", mContext.getPackageName());
            mContext.sendBroadcast(intent);

            // The same 5000 ms limit applies to all four requests.
            mCondition.await(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Log.i(TAG, "RFID2KeyCtrl, ResetSettings, after await 5000ms");
            if( (rsPkgName.equals(ctxPkgName)) && (rsAction.equals(RFID2KEY_RESET_REPLY)) )
            {
                if( riResult == 0 )
                    bundle = setBundleResult(RESULT_CODE_SUCCESS,
                            "RFID2KeyCtrl, ResetSettings success");
                else
                {
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "RFID2KeyCtrl, ResetSettings fail, message:" +  rsMessage);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, ResetSettings fail");
        }
        ResetReceiveData();
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);
        return bundle;
    }

    /**
     * SetMode
     * @param status mode value sent with the request
     * @param passCode pass code sent with the request
     * @return status
     */
    public Bundle setMode(final Boolean status, final String passCode)
    {
        // Like resetSettings, this request has no argument check: a null status or passCode is
        // sent as it stands.
        Bundle bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, SetMode fail");
        Log.i(TAG, "RFID2KeyCtrl, SetMode, mode:"+status);
        if (!tryToRegisterBroadcastReciver())
            return bundle;   // refused on the main thread, which delivers the reply
        long ticket = mBroadcastHandler.getTicket();
        mLocker.lock();
        try
        {
            //Send the set mode request and wait for the reply
            Intent intent = new Intent(RFID2KEY_SETMODE);
            intent.setPackage(RFID2KEY_PACKAGENAME);
            // status is a boxed Boolean, so Java picks the putExtra(String, Serializable) overload
            // without unboxing, and a null status does not throw here.
            intent.putExtra("mode", status);
            intent.putExtra("passcode", passCode);
            intent.putExtra("packageName", mContext.getPackageName());
            mContext.sendBroadcast(intent);

            mCondition.await(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Log.i(TAG, "RFID2KeyCtrl, SetMode, after await 5000ms");
            if( (rsPkgName.equals(ctxPkgName)) && (rsAction.equals(RFID2KEY_SETMODE_REPLY)) )
            {
                if( riResult == 0 )
                    bundle = setBundleResult(RESULT_CODE_SUCCESS,
                            "RFID2KeyCtrl, SetMode success");
                else
                {
                    bundle = setBundleResult(RESULT_CODE_ERROR,
                            "RFID2KeyCtrl, SetMode fail, message:" + rsMessage);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bundle = setBundleResult(RESULT_CODE_ERROR, "RFID2KeyCtrl, SetMode fail");
        }
        ResetReceiveData();
        mLocker.unlock();
        mBroadcastHandler.releaseTicket(ticket);
        return bundle;
    }


    // ----------------------------
    // Receive Data
    // ----------------------------
    private String rsAction = null;
    private int riResult = 0;
    private String rsMessage = null;
    private String rsPkgName = null;

    /**
     * Puts the fields back to their initial values; riResult returns to 0, the same value as the
     * success code.
     */
    private void ResetReceiveData()
    {
        rsAction = null;
        riResult = 0;
        rsMessage = null;
        rsPkgName = null;
    }

}
