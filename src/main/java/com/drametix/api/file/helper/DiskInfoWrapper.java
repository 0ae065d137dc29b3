package com.drametix.api.file.helper;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class DiskInfoWrapper {

    private Object obj;
    private Class DiskInfo;

    public DiskInfoWrapper(Object init) {
        DiskInfo = null;
        try {
            DiskInfo = Class.forName("android.os.storage.DiskInfo");
            if (init.getClass().getName().equals(DiskInfo.getName())) {
                obj = init;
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
            Method m = DiskInfo.getMethod("isSd");
            Object invokeResult = m.invoke(obj);
            result = (boolean) invokeResult;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean isUsb() {
        boolean result = false;
        try {
            Method m = DiskInfo.getMethod("isUsb");
            Object invokeResult = m.invoke(obj);
            result = (boolean) invokeResult;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
