package com.drametix.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The broadcast twin of ServiceHandler: registers a receiver for the replies of a companion app,
 * and unregisters it a moment after the last ticket is released.
 */
public class BroadcastHandler {
    private static final String TAG = "USDK.BcHdlr";

    private Context mContext;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mReceiver;
    private boolean isReceiverRegistered;

    private ReentrantLock mLocker; // lock / unlock receiver
    private Handler mHandler;

    private ReentrantLock mTicketLock;
    private Set<Long> ticketSet; // ticket set

    public BroadcastHandler(Context context, IntentFilter intentFilter, BroadcastReceiver receiver) {
        mContext = context.getApplicationContext();
        mIntentFilter = intentFilter;
        mReceiver = receiver;

        // The delayed unregister is posted here, so it always runs on the main thread.
        mHandler = new Handler(mContext.getMainLooper());

        mLocker = new ReentrantLock();
        mTicketLock = new ReentrantLock();
        ticketSet = new HashSet<Long>();

        isReceiverRegistered = false;
    }

    /***
     * Register the receiver, if it is not registered yet.<br>
     * Cancels a pending delayed unregister first.
     *
     * @return true if the receiver is registered.<br>
     *         false if registering failed.
     */
    public boolean RegisterBroadcastReciver() {
        // Cancels a pending unregister before locking, so a receiver about to be dropped is kept
        // for this request.
        mHandler.removeCallbacks(runnableUnregisterReceiver);
        mLocker.lock();
        try {
            // The flag keeps the receiver from being registered twice.
            if (!isReceiverRegistered) {
                // replies come from other apps
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    mContext.registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
                else
                    mContext.registerReceiver(mReceiver, mIntentFilter);
                isReceiverRegistered = true;
                Log.i(TAG, "Receiver registered");
            }
        }
        catch (Exception e) {
            // If registering throws, the flag stays false and the method returns false.
            e.printStackTrace();
        }
        finally {
            mLocker.unlock();
        }
        return isReceiverRegistered;
    }

    /***
     * Get a ticket.<br>
     *
     * @return the ticket.<br>
     */
    public long getTicket() {
        // A new ticket cancels a pending unregister. The run below also rechecks the set.
        mHandler.removeCallbacks(runnableUnregisterReceiver);
        mTicketLock.lock();
        // nanoTime values serve as ticket ids.
        long ticket = System.nanoTime();
        ticketSet.add(ticket);
        mTicketLock.unlock();
        return ticket;
    }

    /***
     * Release a ticket.<br>
     * If no ticket is left after remove, the receiver is unregistered after a 1 second delay.
     * @param ticket
     *            the ticket.
     * @return true if ticket is existed.<br>
     * false if ticket is NOT existed.
     */
    public boolean releaseTicket(long ticket) {
        boolean result;
        mTicketLock.lock();
        // Returns false for a ticket that is unknown or already released.
        result = ticketSet.remove(ticket);
        // Each release that leaves the set empty restarts the 1-second delay. removeCallbacks
        // keeps only one unregister pending.
        if (ticketSet.isEmpty()) {
            mHandler.removeCallbacks(runnableUnregisterReceiver);
            mHandler.postDelayed(runnableUnregisterReceiver, 1000L);
        }
        mTicketLock.unlock();
        return result;
    }

    // unregister runnable for postDelay
    private Runnable runnableUnregisterReceiver = new Runnable() {
        @Override
        public void run() {
            // Lock order is mLocker, then mTicketLock. No other path holds both, so keep this
            // order.
            mLocker.lock();
            mTicketLock.lock();
            // A ticket taken after the post keeps the receiver; this run only logs.
            if (!ticketSet.isEmpty()) {
                Log.w(TAG, String.format("Still has %d task working", ticketSet.size()));
            }
            else if (isReceiverRegistered) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                    Log.i(TAG, "Receiver unregistered");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared even if unregistering threw, so the next register call registers again.
                isReceiverRegistered = false;
            }
            mTicketLock.unlock();
            mLocker.unlock();
        }
    };
}
