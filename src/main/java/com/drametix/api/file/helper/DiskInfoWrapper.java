/*
 * Reaches the hidden android.os.storage.DiskInfo type through reflection so callers can ask
 * whether a disk is an SD card or a USB device. The constructor resolves the class by name and
 * keeps the given object only if its runtime class name matches. isSd and isUsb each look up the
 * method of the same name and invoke it on that object, returning false if the reflective call
 * fails.
 */
package com.drametix.api.file.helper;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class DiskInfoWrapper {

    private Object diskInfo;
    private Class diskInfoClass;

    public DiskInfoWrapper(Object init) {
        diskInfoClass = null;
        try {
            diskInfoClass = Class.forName("android.os.storage.DiskInfo");
            // The class names are compared because the type can only be referenced by reflection.
            if (init.getClass().getName().equals(diskInfoClass.getName())) {
                diskInfo = init;
            } else {
                Log.d("StageGO", "init is not DiskInfo, name = " + init.getClass().getName());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean isSd() {
        boolean result = false;
        try {
            Method m = diskInfoClass.getMethod("isSd");
            result = (boolean) m.invoke(diskInfo);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean isUsb() {
        boolean result = false;
        try {
            Method m = diskInfoClass.getMethod("isUsb");
            result = (boolean) m.invoke(diskInfo);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
