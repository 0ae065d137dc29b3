package com.drametix.api.safemodelock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class SafeModeLockCtrl
{
	private static final String PKG_API = "com.drametix.dmservice";
	private final static String ACTIVITY_NAME = "com.drametix.dmservice.safemodelock.SafeModeLock";

	private Context mContext;

	/**
	 * Created by the first getInstance call. Later calls return the same instance and ignore their
	 * context argument.
	 */
	private static SafeModeLockCtrl mInstance = null;

	private final static String LOG_TAG = "DrametixSDK";
	public static final String BUNDLE_ERROR_CODE = "errorCode";
	public static final String BUNDLE_ERROR_MSG = "errorMsg";
	public static final int RESULT_CODE_SUCCESS = 0;
	public static final int RESULT_CODE_ERROR = 1;

	/***************************************************************************
	 * <h5>SafeModeLockCtrl</h5>
	 **************************************************************************/

	private SafeModeLockCtrl(Context context)
	{
		this.mContext = context.getApplicationContext();
	}

	/**
	 * Get SafeModeLockCtrl API Single instance.
	 *
	 * @param context
	 *            Context from Activity or Service.
	 *
	 * @return SafeModeLockCtrl Instance
	 */
	public static SafeModeLockCtrl getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new SafeModeLockCtrl(context);
		}

		return mInstance;
	}

	/**
	 * Create Bundle which RETURN to API user
	 *
	 * @param errorCode
	 *            one of SafeModeLockCtrl.RESULT_CODE constants
	 * @param errorMsg
	 *            error message
	 *
	 * @return the resulting Bundle
	 */
	private Bundle setBundleResult(int errorCode, String errorMsg)
	{
		Bundle b = new Bundle();
		b.putInt(SafeModeLockCtrl.BUNDLE_ERROR_CODE, errorCode);
		b.putString(SafeModeLockCtrl.BUNDLE_ERROR_MSG, errorMsg);

		return b;
	}

	/**
	 * SafeModeLockCtrl API - set safe mode lock.
	 *
	 * @param enabled
	 *            Value set to true if you want to enable safe mode lock,
	 *            otherwise just set it to false.
	 * @param launcherPackageName
	 *            Package name of the launcher.
	 *
	 * @return result the bundle of result, check ERROR CODE for details.
	 *
	 */
	public Bundle setSafeModeLock(boolean enabled, String launcherPackageName)
	{
		Bundle result;

		// A launcher name is required even when disabling, though it is sent only when enabling.
		if (TextUtils.isEmpty(launcherPackageName))
		{
			result = setBundleResult(SafeModeLockCtrl.RESULT_CODE_ERROR, "SafeModeLockCtrl, setSafeModeLock failed: launcherPackageName cannot be empty.");
		}
		else
		{
			Bundle b = new Bundle();
			if (enabled == true)
			{
				b.putBoolean("enable", true);
				b.putString("launcher", launcherPackageName);
			}
			else
			{
				b.putBoolean("enable", false);
			}

			Intent it = new Intent();
			it.setClassName(PKG_API, ACTIVITY_NAME);
			it.putExtras(b);
			// The context is the application context rather than an Activity, and starting an
			// activity from it needs a new task.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);

			// Success only means the activity start was requested. It says nothing of whether the
			// lock was applied.
			result = setBundleResult(SafeModeLockCtrl.RESULT_CODE_SUCCESS,
					"Start safe mode lock api successfully");
		}

		return result;
	}

}
