package com.drametix.api.file.helper;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class VolumeInfoWrapper {

    private Object obj = null;
    private Class VolumeInfo = null;

    public VolumeInfoWrapper(Object init) {
        try {
            VolumeInfo = Class.forName("android.os.storage.VolumeInfo");
            if (init != null) {
                if (init.getClass().getName().equals(VolumeInfo.getName())) {
                    obj = init;
                } else {
                    Log.d("StageGO", "not VolumeInfo, name is " + init.getClass().getName());
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public DiskInfoWrapper getDiskInfoByVolume() {
        DiskInfoWrapper diskInfoObj = null;
        if ((VolumeInfo == null) || (obj == null)) {
            return diskInfoObj;
        }

        try {
            Method getDiskMethod = VolumeInfo.getMethod("getDisk");
            Object retObj = getDiskMethod.invoke(obj);
            if (retObj != null) {
                diskInfoObj = new DiskInfoWrapper(retObj);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return diskInfoObj;
    }
}
