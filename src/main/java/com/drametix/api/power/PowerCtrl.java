/*
 * Wraps the power operations of a separate system service, reached over a bound AIDL interface,
 * behind methods that return result Bundles. The constructor sets up one process-wide
 * ServiceHandler, whose callback stores the interface proxy in a static field, and scans the
 * installed packages once for the service package. Each public call first tries to bind (skipped
 * on the main thread), then uses the proxy only if a connection has already set it; otherwise it
 * returns an error Bundle. Most calls hold a handler ticket around the remote call, while
 * acquireWakeLock keeps its tickets in a list that releaseWakeLock later releases.
 */
package com.drametix.api.power;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IPowerCtrlAidl;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * <h2>PowerCtrl</h2>
 ***************************************************************************/

public class PowerCtrl
{
	/**
	 * Static, so each new instance replaces the application context for every instance.
	 */
	private static Context mContext;

	/**
	 * Tickets taken by acquireWakeLock on this instance; releaseWakeLock releases each of them.
	 */
	private List<Long> ticketList;

	private final static String TAG = "DrametixSDK";
	public final static String BUNDLE_ERROR_CODE = "errorCode";
	public final static String BUNDLE_ERROR_MSG = "errorMsg";
	public final static int RESULT_CODE_SUCCESS = 0;
	public final static int RESULT_CODE_ERROR = 1;

	/**
	 * -1 until the package scan runs, then 1 if the service package is installed or 0 if not;
	 * being static, the scan runs once per process.
	 */
	private static int mServiceChecked = -1;
	private final static String PKG_API_SERVICE = "com.drametix.dmservice";
	private final static String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.Power";
	/**
	 * Shared by all instances: the first constructor call creates it with its callback, and later
	 * instances reuse that binding.
	 */
	private static ServiceHandler mServiceHandler;
	/**
	 * Set and cleared only by the connection callback; every API method checks it for null before
	 * calling the service.
	 */
	private static IPowerCtrlAidl PowerCtrlAidl;

	/**
	 * PowerCtrl Constructor.
	 *
	 * @param context
	 *            Context from Activity or Service
	 */
	public PowerCtrl(Context context)
	{
		mContext = context.getApplicationContext();
		if (mServiceHandler == null)
		{
			mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
					createServiceConnectionCallback());
		}

		if (mServiceChecked == -1)
		{
			checkPowerCtrlService();
		}

		if (ticketList == null)
		{
			ticketList = new ArrayList<Long>();
		}
	}

	/**
	 * Check package(com.drametix.dmservice) is installed
	 */
	private void checkPowerCtrlService()
	{
		// Returns at once once a scan has stored 0 or 1.
		if (mServiceChecked == -1)
		{
			PackageManager pm = mContext.getPackageManager();
			// Flags 0 asks for the plain list; the loop stops at the first entry whose package
			// name matches exactly.
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			boolean isFound = false;
			for (ApplicationInfo packageInfo : packages)
			{
				if (packageInfo.packageName.equals(PKG_API_SERVICE))
				{
					isFound = true;
					break;
				}
			}

			if (isFound)
			{
				Log.i(TAG, "PowerCtrl, package " + PKG_API_SERVICE + " is found.");
				mServiceChecked = 1;
			}
			else
			{
				Log.e(TAG, "PowerCtrl, package " + PKG_API_SERVICE + " is not found");
				mServiceChecked = 0;
			}
		}
	}

	/**
	 * Create Bundle which RETURN to API user
	 *
	 * @param errorCode
	 *            one of PowerCtrl.RESULT_CODE constants
	 * @param errorMsg
	 *            error message
	 *
	 * @return the resulting Bundle
	 */
	private Bundle setBundleResult(int errorCode, String errorMsg)
	{
		Bundle b = new Bundle();
		b.putInt(PowerCtrl.BUNDLE_ERROR_CODE, errorCode);
		b.putString(PowerCtrl.BUNDLE_ERROR_MSG, errorMsg);

		return b;
	}

	private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback()
	{
		ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Log.i(TAG,
						String.format("PowerCtrl, Service %s is connected", name.getShortClassName()));
				// asInterface wraps the binder in a proxy; from here calls from every instance go
				// through it.
				PowerCtrlAidl = IPowerCtrlAidl.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Log.i(TAG, String.format("PowerCtrl, Service %s is disconnected",
						name.getShortClassName()));
				// With the proxy cleared, API calls return the "PowerCtrlAidl is null." error
				// until the service connects again.
				PowerCtrlAidl = null;
			}

			@Override
			public void onBindingDied(ComponentName name)
			{
				PowerCtrlAidl = null;
			}
		};

		return sc;
	}

	/**
	 * Ensure bindService is NOT called from Main Thread
	 *
	 * @param context
	 *            the context want to verify
	 *
	 * @throws IllegalStateException
	 *             if NOT meet the condition
	 */
	private void ensureNotOnMainThread(Context context) throws IllegalStateException
	{
		Looper looper = Looper.myLooper();
		// A thread with no Looper gets null and passes; only a thread whose Looper is the main one
		// throws. Example: a plain worker Thread passes, the UI thread fails.
		if (looper != null && looper == context.getMainLooper())
		{
			throw new IllegalStateException(
					"calling this from your main thread can lead to deadlock");
		}
	}

	/**
	 * Returns false without binding on the main thread, else whatever the handler's bindService
	 * returns. Callers go on either way and decide only by whether the proxy field is set.
	 */
	private boolean tryToBindService()
	{
		try
		{
			ensureNotOnMainThread(mContext);
		}
		catch (IllegalStateException ex)
		{
			ex.printStackTrace();
			return false;
		}

		return mServiceHandler.bindService();
	}

	/**
	 * PowerCtrl API - run a factory reset (cold boot).
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 */
	public Bundle ColdBoot()
	{
		// Starts as success with an empty message; the remote "Result" flag is added on success,
		// while an exception or a missing proxy replaces the whole Bundle with an error.
		Bundle result = setBundleResult(PowerCtrl.RESULT_CODE_SUCCESS, "");

		tryToBindService();

		// Taken after the bind attempt and released at the end on every path, since exceptions
		// from the remote call are caught.
		long ticket = mServiceHandler.getTicket();
		Log.i(TAG, "PowerCtrl, ColdBoot()...");
		if (PowerCtrlAidl != null)
		{
			try
			{
				// Copies only the "Result" boolean from the service's Bundle; getBoolean gives
				// false if that key is absent.
				result.putBoolean("Result",
						PowerCtrlAidl.RunFactoryReset().getBoolean("Result"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR, String
						.format("PowerCtrlAidl.RunFactoryReset exception: %s", e.getMessage()));
			}
		}
		else
		{
			result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR, "PowerCtrlAidl is null.");
		}

		mServiceHandler.releaseTicket(ticket);

		return result;
	}

	/**
	 * PowerCtrl API - reboot the phone and form a warm boot.
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 */
	public Bundle WarmBoot()
	{
		Bundle result = setBundleResult(PowerCtrl.RESULT_CODE_SUCCESS, "");

		tryToBindService();

		long ticket = mServiceHandler.getTicket();
		Log.i(TAG, "PowerCtrl, WarmBoot()...");
		if (PowerCtrlAidl != null)
		{
			try
			{
				result.putBoolean("Result", PowerCtrlAidl.RunReboot().getBoolean("Result"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR,
						String.format("PowerCtrlAidl.RunReboot exception: %s", e.getMessage()));
			}
		}
		else
		{
			result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR, "PowerCtrlAidl is null.");
		}

		mServiceHandler.releaseTicket(ticket);

		return result;
	}

	/**
	 * PowerCtrl API - Keep the phone awake.
	 * 
	 * @param timeout
	 *            the wake lock timeout
	 * 
	 * @return result the bundle of result, check ERROR CODE for details.
	 */
	public Bundle acquireWakeLock(long timeout)
	{
		Bundle result;

		tryToBindService();

		Log.i(TAG, "PowerCtrl, acquireWakeLock(" + timeout + ")...");

		if (PowerCtrlAidl != null)
		{
			// Taken only when the proxy is set and not released here; it stays in ticketList until
			// releaseWakeLock.
			long ticket = mServiceHandler.getImmortalTicket();
			ticketList.add(ticket);
			try
			{
				// The service's Bundle is returned as is; the lock is requested under this app's
				// package name, which releaseWakeLock passes again.
				result = PowerCtrlAidl.acquireWakeLock(mContext.getPackageName(), timeout);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR,
						String.format("PowerCtrlAidl.acquireWakeLock exception: %s", e.getMessage()));
			}
		}
		else
		{
			result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR, "PowerCtrlAidl is null.");
		}

		return result;
	}

	/**
	 * PowerCtrl API - Release keep awake function
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 */
	public Bundle releaseWakeLock()
	{
		Bundle result;

		tryToBindService();

		Log.i(TAG, "PowerCtrl, releaseWakeLock()...");

		if (PowerCtrlAidl != null)
		{
			try
			{
				result = PowerCtrlAidl.releaseWakeLock(mContext.getPackageName());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR,
						String.format("PowerCtrlAidl.releaseWakeLock exception: %s", e.getMessage()));
			}

			// Releases every ticket collected by acquireWakeLock on this instance, after the
			// remote release, whether that call succeeded or threw.
			for (long ticket : ticketList)
			{
				mServiceHandler.releaseTicket(ticket);
			}
		}
		else
		{
			result = setBundleResult(PowerCtrl.RESULT_CODE_ERROR, "PowerCtrlAidl is null.");
		}

		return result;
	}

}
