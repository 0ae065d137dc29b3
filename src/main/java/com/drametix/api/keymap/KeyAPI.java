package com.drametix.api.keymap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/*
 * this class is used to import/export the settings of program keys.
 */

public class KeyAPI {
	
	/**
	 * Every call opens one of these system settings activities by explicit component. If the
	 * component is absent, starting it throws ActivityNotFoundException.
	 */
	public static final String PKG_NAME = "com.android.settings";
	public static final String CLS_NAME_IMPORT = "com.android.settings.ProgrammableKeyImport";
	public static final String CLS_NAME_EXPORT = "com.android.settings.ProgrammableKeyExport";
	public static final String CLS_NAME_RESET = "com.android.settings.ProgrammableKeyReset";
	
	/**
	 * Carries the folder. It is omitted when the path is null or empty, and the target activity
	 * then uses its default directory.
	 */
	public static final String EXTRA_FILE_PATH = "filepath";
	
	/**
	 * import the settings of program keys from the default directory.
	 * @param context Context
	 */
    public static void importSettings(Context context){
		importSettings(context, null);
	}
    
    /**
	 * import the settings of program keys from the default directory.
	 * @param activity the Activity your own defined.
	 * @param requestCode if >=0, this code will be returned in onActivityResult when 
	 * the activity exits.
	 */
	public static void importSettings(Activity activity, int requestCode){
		importSettings(activity, null, requestCode);
	}
    
    /**
	 * import the settings of program keys.
	 * <p> if pathFolder is null ,the configuration file will be set on default directory.
	 * @param pathFolder the directory where the configuration file set on.
	 * @param context Context
	 */
	public static void importSettings(Context context, String pathFolder){
		Intent intent = new Intent();
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_IMPORT);
		intent.setComponent(cName);
				
		if (pathFolder != null && pathFolder.length() > 0) {
			intent.putExtra(EXTRA_FILE_PATH, pathFolder);
		}
		// Required because a non-Activity context cannot start an activity outside a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * import the settings of program keys.
	 * <p> if pathFolder is null ,the configuration file will be set on default directory.
	 * @param pathFolder the directory where the configuration file set on.
	 * @param activity the Activity your own defined.
	 * @param requestCode if >=0, this code will be returned in onActivityResult() when the activity exits.
	 */
	public static void importSettings(Activity activity, String pathFolder, int requestCode){
		Intent intent = new Intent();
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_IMPORT);
		intent.setComponent(cName);
		if (pathFolder != null && pathFolder.length() > 0) {
			intent.putExtra(EXTRA_FILE_PATH, pathFolder);
		}
		// The Activity overloads set no NEW_TASK flag, because that flag would keep the result
		// from reaching onActivityResult. A negative requestCode requests no result.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * export the settings of program keys.
	 * @param activity the Activity your own defined.
	 * @param requestCode if >=0, this code will be returned in onActivityResult() when the activity exits.
	 */
	public static void exportSettings(Activity activity, int requestCode){
		exportSettings(activity, null, requestCode);
	}
	
	/**
	 * export the settings of program keys to the default directory.
	 * @param context Context
	 */
    public static void exportSettings(Context context){
    	exportSettings(context, null);
    }
    
    /**
	 * export the settings of program keys.
	 * <p> if pathFolder is null ,the configuration file will be get on default directory.
	 * @param pathFolder the directory which will save the configuration file when exporting.
	 * @param activity the Activity your own defined.
	 * @param requestCode if >=0, this code will be returned in onActivityResult() when the activity exits.
	 */
	public static void exportSettings(Activity activity, String pathFolder, int requestCode){
		Intent intent = new Intent();
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_EXPORT);
		intent.setComponent(cName);
		
		if (pathFolder != null && pathFolder.length() > 0) {
			intent.putExtra(EXTRA_FILE_PATH, pathFolder);
		}
		// As with import, the result goes back to the calling activity; no folder extra means the
		// default directory.
		activity.startActivityForResult(intent, requestCode);
	}
	
	
	/**
	 * export the settings of program keys.
	 * <p> if pathFolder is null ,the configuration file will be get on default directory.
	 * @param pathFolder the directory which will save the configuration file when exporting.
	 * @param context Context
	 */
	public static void exportSettings(Context context, String pathFolder){
		Intent intent = new Intent();
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_EXPORT);
		intent.setComponent(cName);
				
		if (pathFolder != null && pathFolder.length() > 0) {
			intent.putExtra(EXTRA_FILE_PATH, pathFolder);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * reset the settings of program keys.
	 * <p> reset the configuration file to the default keyMap.
	 * @param activity the Activity your own defined.
	 * @param requestCode If >=0, this code will be returned in onActivityResult() when the activity exits.
	 */
	public static void resetSettings(Activity activity, int requestCode){
		// Reset takes no folder; it restores the default key map.
		Intent intent = new Intent();
		
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_RESET);	
		intent.setComponent(cName);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * reset the settings of program keys.
	 * <p> reset the configuration file to the default keyMap.
	 * @param context Context
	 */
	public static void resetSettings(Context context){
		Intent intent = new Intent();
		
		ComponentName cName = new ComponentName(PKG_NAME, CLS_NAME_RESET);
		intent.setComponent(cName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
