package com.drametix.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Binds one service on demand and keeps it bound while any ticket is outstanding. When the last
 * ticket is released, unbinding is scheduled 1 second later, and a new bind or ticket before then
 * cancels it.
 */
public class ServiceHandler {
    private static final String TAG = "USDK.SrvHdlr";

    private Context mContext;
    private String mPackage;
    private String mAction;
    private ComponentName mServiceCmp;
    private Intent mBindIntent;

    private ServiceConnectionCallback mConnectionCallback;
    private ServiceConnection mServiceConnection;
    private volatile boolean isServiceConnected;
    private volatile boolean isServiceBound;   // bound until unbound, though the service may be disconnected

    private ReentrantLock mLocker; // lock / unlock service
    private Condition mCondition; // notify service is connected
    private Handler mHandler;

    private ReentrantLock mTicketLock;
    private Set<Long> ticketSet; // ticket set
    private long lastTicket;

    public ServiceHandler(Context context, String pkgName, String
            action, ServiceConnectionCallback serviceConnectionCallback) {
        // The application context is kept so the handler does not hold on to an Activity passed
        // in.
        mContext = context.getApplicationContext();

        mPackage = pkgName;
        mAction = action;
        mBindIntent = new Intent();
        mBindIntent.setAction(mAction);
        mBindIntent.setPackage(mPackage);
        mConnectionCallback = serviceConnectionCallback;

        // Delayed unbinds and ticket auto-releases run on the main thread through this handler.
        // Connection callbacks also arrive on the main thread, which is why bindService refuses to
        // wait there.
        mHandler = new Handler(mContext.getMainLooper());

        mLocker = new ReentrantLock();
        mCondition = mLocker.newCondition();
        mTicketLock = new ReentrantLock();
        ticketSet = new HashSet<Long>();

        isServiceConnected = false;
        mServiceConnection = new ServiceConnection();
    }

    public ServiceHandler(Context context, ComponentName cmp, ServiceConnectionCallback
            serviceConnectionCallback) {
        mContext = context.getApplicationContext();

        mServiceCmp = cmp;
        mPackage = mServiceCmp.getPackageName();
        mBindIntent = new Intent();
        mBindIntent.setComponent(mServiceCmp);
        mConnectionCallback = serviceConnectionCallback;

        mHandler = new Handler(mContext.getMainLooper());

        mLocker = new ReentrantLock();
        mCondition = mLocker.newCondition();
        mTicketLock = new ReentrantLock();
        ticketSet = new HashSet<Long>();

        isServiceConnected = false;
        mServiceConnection = new ServiceConnection();
    }

    public ServiceHandler(Context context, ComponentName cmp, String action,
            ServiceConnectionCallback serviceConnectionCallback) {
        mContext = context.getApplicationContext();

        mServiceCmp = cmp;
        mPackage = mServiceCmp.getPackageName();
        mBindIntent = new Intent();
        mBindIntent.setAction(action);
        mBindIntent.setComponent(mServiceCmp);
        mConnectionCallback = serviceConnectionCallback;

        mHandler = new Handler(mContext.getMainLooper());

        mLocker = new ReentrantLock();
        mCondition = mLocker.newCondition();
        mTicketLock = new ReentrantLock();
        ticketSet = new HashSet<Long>();

        isServiceConnected = false;
        mServiceConnection = new ServiceConnection();
    }

    /***
     * Check the target package is installed or not.
     * 
     * @return true if target package is installed<br>
     *         false if target package is not installed
     */
    public boolean checkServiceAccessable() {
        boolean result = false;

        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        boolean isFound = false;
        // Exact package-name match over the installed applications returned for flag 0.
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(mPackage)) {
                isFound = true;
                break;
            }
        }

        if (isFound) {
            Log.i(TAG, "GeneralCtrl, package " + mPackage + " is found.");
            result = true;
        }
        else {
            Log.e(TAG, "GeneralCtrl, package " + mPackage + " is not found");
        }

        return result;
    }

    /***
     * Try to bind service.<br>
     * Cancels a pending delayed unbind first, then binds and waits up to 3 seconds for the
     * connection. DO NOT call this function on MAIN thread.
     * 
     * @return true if the service is connected.<br>
     *         false if service is not bound.
     */
    public boolean bindService() {
        boolean result = true;

        stopUnbindService();
        mLocker.lock();

        // Already connected: returns true without binding again or waiting.
        if (isServiceConnected) {
            Log.d(TAG, "Service has bound and connected");
            mLocker.unlock();
        }
        else {
            // ensure that bindService is not called in main thread
            try {
                ensureNotOnMainThread(mContext);
            }
            catch (Exception e) {
                e.printStackTrace();
                mLocker.unlock();
                return false;
            }

            // bindService
            boolean bindResult;
            try {
                Log.i(TAG, String.format("Binding %s - %s", mBindIntent.getPackage(),
                        (mBindIntent.getComponent() != null ? mBindIntent.getComponent().toShortString() : mBindIntent.getAction())));
                bindResult = mContext.bindService(mBindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                if (bindResult)
                    isServiceBound = true;   // to be unbound, even if it never connects or is disconnected

                Log.d(TAG, "Locker wait for 3 sec.");
                // await releases mLocker so onServiceConnected or onNullBinding can take it and
                // signal. The outcome is read from isServiceConnected, not from await's return
                // value, so a timeout, a spurious wakeup and a null binding all end the same way.
                if (bindResult)
                    mCondition.await(3L, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            mLocker.unlock();
            result = isServiceConnected;
        }

        return result;
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    /***
     * Schedule unbinding the service after a 1 second delay, replacing any pending unbind.
     * 
     * @return true if service is already unbound.<br>
     *         false if unbind service has been scheduled.
     */
    private boolean unbindService() {
        boolean result = false;

        if (!isServiceBound) {
            Log.i(TAG, "Service has been unbound");
            result = true;
        }
        else {
            // Only one unbind is ever pending. Each release pushes it back to 1 s after the latest
            // one.
            mHandler.removeCallbacks(runnableUnbindService);
            mHandler.postDelayed(runnableUnbindService, 1000L);
        }

        return result;
    }

    /***
     * BEWARE!!! You MUST know what you are doing. <br>
     * Stop the unbind service action. This function will stop the postDelayed task of
     * runnableUnbindService, so the connection is kept.
     * 
     * @return true if stop unbind service success,<br>
     *         false if holding mLocker failed.
     */
    private boolean stopUnbindService() {
        boolean result = false;

        // Uses tryLock so it never blocks. While runnableUnbindService holds mLocker, or another
        // thread is inside bindService, the pending unbind is not removed and false is returned;
        // callers ignore the result.
        if (mLocker.tryLock()) {
            mHandler.removeCallbacks(runnableUnbindService);
            mLocker.unlock();
            result = true;
        }
        else {
            Log.i(TAG, "stop unbindService failed. locker is locked");
        }

        return result;
    }
    
    /***
     * Get a ticket. The ticket is released automatically after 30 seconds.<br>
     * 
     * @return the ticket.<br>
     */
    public long getTicket() {
        stopUnbindService();
        mTicketLock.lock();
        // Strictly increasing even when called twice in one millisecond or when the clock steps
        // back. Example: two calls at time 1000 give 1000 and 1001.
        final long ticket = Math.max(System.currentTimeMillis(), lastTicket + 1);   // unique, even within a millisecond
        lastTicket = ticket;
        ticketSet.add(ticket);
        
        // The 30 s auto-release skips tickets already released explicitly. The lock is dropped
        // before releaseTicket, which takes it again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTicketLock.lock();
                if (ticketSet.contains(ticket)) {
                    mTicketLock.unlock();
                    Log.i(TAG,  String.format("Auto release ticket %d", ticket));
                    releaseTicket(ticket);
                } else {
                    mTicketLock.unlock();
                }
            }}, 
            30000L);
        
        mTicketLock.unlock();
        return ticket;
    }

    /***
     * Get an immortal ticket.<br>
     * 
     * @return the ticket.<br>
     */
    public long getImmortalTicket() {
        // Never auto-released. Until the holder calls releaseTicket, the service stays bound.
        stopUnbindService();
        mTicketLock.lock();
        final long ticket = Math.max(System.currentTimeMillis(), lastTicket + 1);   // unique, even within a millisecond
        lastTicket = ticket;
        ticketSet.add(ticket);
        mTicketLock.unlock();
        return ticket;
    }

    /***
     * Release a ticket.<br>
     * If ticket exist, ticket will be removed. If no ticket is left after remove, then try to
     * unbind the service.
     * @param ticket
     *            the ticket.
     * @return true if ticket is existed.<br>
     * false if ticket is NOT existed.
     */
    public boolean releaseTicket(long ticket) {
        boolean result = false;
        mTicketLock.lock();
        result = ticketSet.remove(ticket);
        // Checked even when the ticket was not in the set, so releasing an unknown ticket with no
        // tickets left still reschedules the unbind.
        if (ticketSet.isEmpty())
            unbindService();
        mTicketLock.unlock();
        return result;
    }

    /***
     * Check if ticket exist.<br>
     * 
     * @param ticket
     *            the ticket.
     * @return true if ticket is existed.<br>
     *         false if ticket is NOT existed.
     */
    public boolean isTicketExist(long ticket) {
        boolean isExist = false;
        mTicketLock.lock();
        isExist = ticketSet.contains(ticket);
        mTicketLock.unlock();
        return isExist;
    }

    // unbind runnable for postDelay
    private Runnable runnableUnbindService = new Runnable() {
        @Override
        public void run() {
            mLocker.lock();
            mTicketLock.lock();
            if (!ticketSet.isEmpty()) {
                Log.w(TAG, String.format("Still has %d task working", ticketSet.size()));
            }
            else {
                if (isServiceBound) {
                    try {
                        // The flag is cleared before the call, so an exception from unbindService
                        // still leaves the handler marked as unbound.
                        isServiceBound = false;
                        mContext.unbindService(mServiceConnection);
                        Log.i(TAG, String.format("Service %s unbound", mPackage));
                        isServiceConnected = false;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.e(TAG, "unbind service failed, service is unbound");
                }
            }

            mTicketLock.unlock();
            mLocker.unlock();
        }
    };



    // service connection
    public class ServiceConnection implements android.content.ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, String.format("Service %s is connected", name.getClassName()));
            // The client callback runs before the flag is set and the waiter is signalled. When
            // bindService returns true, the client's onServiceConnected has therefore already run.
            if (mConnectionCallback != null)
                mConnectionCallback.onServiceConnected(name, service);

            mLocker.lock();
            isServiceConnected = true;
            Log.v(TAG, "Locker notify at connected");
            mCondition.signal();
            mLocker.unlock();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, String.format("Service %s is disconnected", name.getClassName()));
            if (mConnectionCallback != null)
                mConnectionCallback.onServiceDisconnected(name);

            // No signal here, so a bindService already waiting is not woken by a disconnect.
            isServiceConnected = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(TAG, String.format("Service binder %s is died", name.getClassName()));
            if (mConnectionCallback != null)
                mConnectionCallback.onBindingDied(name);

            isServiceConnected = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.i(TAG, String.format("Service %s is bound to null", name.getClassName()));
            isServiceConnected = false;
            mLocker.lock();
            mCondition.signal();
            mLocker.unlock();
        }
    }

    /***
     * Interface to announce ServiceConnection state.
     */
    public interface ServiceConnectionCallback {
        void onServiceConnected(ComponentName name, IBinder service);

        void onServiceDisconnected(ComponentName name);

        void onBindingDied(ComponentName name);
    }

}
