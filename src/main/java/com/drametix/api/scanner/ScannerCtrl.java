/*
 * Exposes scanner profile import and export, carried out by a separate system service over a bound
 * AIDL interface, and returns each outcome as a Bundle with an error code and message. Setup works
 * like the power wrapper: one static ServiceHandler whose callback stores the interface proxy,
 * plus a one-time scan for the service package. Each public call rejects an empty path before
 * touching the service, tries to bind, holds a handler ticket around the remote call and copies
 * the service's code and message into a fresh Bundle. The general import and export switch to the
 * EA-series service methods when a Machine model flag is set.
 */
package com.drametix.api.scanner;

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
import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IScannerCtrlAidl;

import java.util.List;

/***************************************************************************
 * <h2>ScannerCtrl</h2>
 ***************************************************************************/

public class ScannerCtrl
{
	/**
	 * Static: each constructor call replaces it for all instances.
	 */
	private static Context mContext;

	private final static String TAG = "DrametixSDK";
	public final static String BUNDLE_ERROR_CODE = "errorCode";
	public final static String BUNDLE_ERROR_MSG = "errorMsg";
	public final static int RESULT_CODE_SUCCESS = 0;
	public final static int RESULT_CODE_ERROR = 1;

	/**
	 * -1 before the package scan, then 1 if found or 0 if not; static, so the scan runs once per
	 * process.
	 */
	private static int mServiceChecked = -1;
	/**
	 * Created by the first constructor call and shared by every instance.
	 */
	private static ServiceHandler mServiceHandler;
	/**
	 * Set and cleared only by the connection callback; each API call checks it for null before
	 * use.
	 */
	private static IScannerCtrlAidl ScannerCtrlAidl;
	private final static String PKG_API_SERVICE = "com.drametix.dmservice";
	private final static String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.scanner";

	public ScannerCtrl(Context context)
	{
		mContext = context.getApplicationContext();

		if (mServiceHandler == null)
		{
			mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
					createServiceConnectionCallback());
		}

		if (mServiceChecked == -1)
		{
			checkScannerCtrlService();
		}
	}

	/**
	 * Check package(com.drametix.dmservice) is installed
	 */
	private void checkScannerCtrlService()
	{
		// Returns at once after a scan has stored 0 or 1.
		if (mServiceChecked == -1)
		{
			PackageManager pm = mContext.getPackageManager();
			// Flags 0 asks for the plain list; the loop below stops at the first exact package
			// name match.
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
				Log.i(TAG, "ScannerCtrl, package " + PKG_API_SERVICE + " is found.");
				mServiceChecked = 1;
			}
			else
			{
				Log.e(TAG, "ScannerCtrl, package " + PKG_API_SERVICE + " is not found");
				mServiceChecked = 0;
			}
		}
	}

	/**
	 * Create Bundle which RETURN to API user
	 *
	 * @param errorCode
	 *            one of ScannerCtrl.RESULT_CODE constants
	 * @param errorMsg
	 *            error message
	 *
	 * @return the resulting Bundle
	 */
	private Bundle setBundleResult(int errorCode, String errorMsg)
	{
		Bundle b = new Bundle();
		b.putInt(ScannerCtrl.BUNDLE_ERROR_CODE, errorCode);
		b.putString(ScannerCtrl.BUNDLE_ERROR_MSG, errorMsg);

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
						String.format("ScannerCtrl, Service %s is connected", name.getShortClassName()));
				// asInterface wraps the binder in a proxy that all instances then use.
				ScannerCtrlAidl = IScannerCtrlAidl.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Log.i(TAG, String.format("ScannerCtrl, Service %s is disconnected",
						name.getShortClassName()));
				// With the proxy cleared, calls return the "ScannerCtrlAidl is null." error until
				// the service connects again.
				ScannerCtrlAidl = null;
			}

			@Override
			public void onBindingDied(ComponentName name)
			{
				ScannerCtrlAidl = null;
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
		// A thread with no Looper gets null and passes; only the thread running the main Looper
		// throws.
		if (looper != null && looper == context.getMainLooper())
		{
			throw new IllegalStateException(
					"calling this from your main thread can lead to deadlock");
		}
	}

	/**
	 * Returns false without binding on the main thread, else the handler's bindService result;
	 * callers continue either way and branch only on whether the proxy field is set.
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
	 * ScannerCtrl API - Import all of the profile of the scanner.
	 *
	 * @param folderPath
	 *            folder path
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 *
	 * @see ScannerCtrl#importSettings
	 */
	public Bundle importSettings(String folderPath)
	{
		Bundle result;

		Log.i(TAG, "ScannerCtrl, importSettings(), folderPath: " + folderPath);

		// TextUtils.isEmpty is true for null or "", so on that path no bind attempt is made and no
		// ticket is taken.
		if (TextUtils.isEmpty(folderPath))
		{
			result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
					"ScannerCtrl, importSettings failed: folderPath cannot be empty.");
		}
		else
		{
			tryToBindService();

			// Taken only for a non-empty path and released after the call on every inner path,
			// since exceptions are caught.
			long ticket = mServiceHandler.getTicket();
			if (ScannerCtrlAidl != null)
			{
				try
				{
					Bundle tmpResult;
					// If any of these model flags is set, the path goes to the EA-series service
					// method; any other device uses the general one with the same path.
					if (Machine.EA300 || Machine.EA320 || Machine.EA500 || Machine.EA500Plus || Machine.EA510 || Machine.EA602 || Machine.HT510 || Machine.HT380)
					{
						tmpResult = ScannerCtrlAidl.importEaSeriesSettings(folderPath);
					}
					else
					{
						tmpResult = ScannerCtrlAidl.importSettings(folderPath);
					}
					// getInt gives 0 when the service Bundle lacks the key, which reads as
					// RESULT_CODE_SUCCESS; getString gives null for a missing message.
					int ServiceErrCode = tmpResult.getInt(ScannerCtrl.BUNDLE_ERROR_CODE);
					String ServiceErrMsg = tmpResult.getString(ScannerCtrl.BUNDLE_ERROR_MSG);
					// The new Bundle holds only these two keys, so any other entries the service
					// returned are dropped.
					result = setBundleResult(ServiceErrCode, ServiceErrMsg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
							String.format("ScannerCtrlAidl.importSettings exception: %s", e.getMessage()));
				}
			}
			else
			{
				result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
			}

			mServiceHandler.releaseTicket(ticket);
		}

		return result;
	}

	/**
	 * ScannerCtrl API - Export all of the profile of the scanner.
	 *
	 * @param folderPath
	 *            folder path
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 *
	 * @see ScannerCtrl#exportSettings
	 */
	public Bundle exportSettings(String folderPath)
	{
		Bundle result;

		Log.i(TAG, "ScannerCtrl, exportSettings(), filePath: " + folderPath);

		// Same empty-path rule as importSettings: null or "" returns an error without binding or
		// taking a ticket.
		if (TextUtils.isEmpty(folderPath))
		{
			result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
					"ScannerCtrl, exportSettings failed: folderPath cannot be empty.");
		}
		else
		{
			tryToBindService();

			long ticket = mServiceHandler.getTicket();
			if (ScannerCtrlAidl != null)
			{
				try
				{
					Bundle tmpResult;
					// The same model list as importSettings picks the EA-series export.
					if (Machine.EA300 || Machine.EA320 || Machine.EA500 || Machine.EA500Plus || Machine.EA510 || Machine.EA602 || Machine.HT510 || Machine.HT380)
					{
						// For those models the file is first created at the path through FileCtrl
						// before the service exports into it; the general export has no such step.
						FileCtrl fs = FileCtrl.getInstance(mContext);
						fs.createFile(folderPath);
						tmpResult = ScannerCtrlAidl.exportEaSeriesSettings(folderPath);
					}
					else
					{
						tmpResult = ScannerCtrlAidl.exportSettings(folderPath);
					}
					// As in importSettings, a missing code reads as 0, that is success, and a
					// missing message as null.
					int ServiceErrCode = tmpResult.getInt(ScannerCtrl.BUNDLE_ERROR_CODE);
					String ServiceErrMsg = tmpResult.getString(ScannerCtrl.BUNDLE_ERROR_MSG);
					result = setBundleResult(ServiceErrCode, ServiceErrMsg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
							String.format("ScannerCtrlAidl.exportSettings exception: %s", e.getMessage()));
				}
			}
			else
			{
				result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
			}

			mServiceHandler.releaseTicket(ticket);
		}

		return result;
	}

	/**
	 * For EA300/EA320/EA500/EA500 Plus/EA510/EA602/HT510/HT380 - Import all of the profile of the
	 * scanner.
	 * 
	 * @param filePath
	 *            file path
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 *
	 * @see ScannerCtrl#importEaSeriesSettings
	 */
	public Bundle importEaSeriesSettings(String filePath)
	{
		Bundle result;

		Log.i(TAG, "ScannerCtrl, importEaSeriesSettings(), filePath: " + filePath);

		// Null or "" returns an error at once, with no bind attempt or ticket.
		if (TextUtils.isEmpty(filePath))
		{
			result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
					"ScannerCtrl, importEaSeriesSettings failed: filePath cannot be empty.");
		}
		else
		{
			tryToBindService();

			long ticket = mServiceHandler.getTicket();
			if (ScannerCtrlAidl != null)
			{
				try
				{
					// Calls the EA-series method directly, with no model check, unlike
					// importSettings.
					Bundle tmpResult = ScannerCtrlAidl.importEaSeriesSettings(filePath);
					int ServiceErrCode = tmpResult.getInt(ScannerCtrl.BUNDLE_ERROR_CODE);
					String ServiceErrMsg = tmpResult.getString(ScannerCtrl.BUNDLE_ERROR_MSG);
					result = setBundleResult(ServiceErrCode, ServiceErrMsg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, String
							.format("ScannerCtrlAidl.importEaSeriesSettings exception: %s", e.getMessage()));
				}
			}
			else
			{
				result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
			}

			// Released on every path that took a ticket; the empty-path branch never took one.
			mServiceHandler.releaseTicket(ticket);
		}

		return result;
	}

	/**
	 * For EA300/EA320/EA500/EA500 Plus/EA510/EA602/HT510/HT380 - Export all of the profile of the
	 * scanner.
	 * 
	 * @param filePath
	 *            file path
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 *
	 * @see ScannerCtrl#exportEaSeriesSettings
	 */
	public Bundle exportEaSeriesSettings(String filePath)
	{
		Bundle result;

		Log.i(TAG, "ScannerCtrl, exportEaSeriesSettings(), filePath: " + filePath);

		// Null or "" returns an error at once, with no bind attempt or ticket.
		if (TextUtils.isEmpty(filePath))
		{
			result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR,
					"ScannerCtrl, exportEaSeriesSettings failed: filePath cannot be empty.");
		}
		else
		{
			tryToBindService();

			long ticket = mServiceHandler.getTicket();
			if (ScannerCtrlAidl != null)
			{
				try
				{
					// Calls the EA-series export directly: no model check and, unlike
					// exportSettings, no FileCtrl step to create the file first.
					Bundle tmpResult = ScannerCtrlAidl.exportEaSeriesSettings(filePath);
					int ServiceErrCode = tmpResult.getInt(ScannerCtrl.BUNDLE_ERROR_CODE);
					String ServiceErrMsg = tmpResult.getString(ScannerCtrl.BUNDLE_ERROR_MSG);
					result = setBundleResult(ServiceErrCode, ServiceErrMsg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, String
							.format("ScannerCtrlAidl.exportEaSeriesSettings exception: %s", e.getMessage()));
				}
			}
			else
			{
				result = setBundleResult(ScannerCtrl.RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
			}

			// Released whether the service call succeeded, threw, or the proxy was null.
			mServiceHandler.releaseTicket(ticket);
		}

		return result;
	}
}
