/*
 * Wraps a hidden android.os.storage.VolumeInfo object through reflection and exposes only its
 * disk, as a DiskInfoWrapper. The constructor keeps the object only when its runtime class name
 * matches VolumeInfo. getDiskInfoByVolume returns null when the class or the object is absent,
 * when getDisk yields null, or when the reflective call fails.
 */
package com.drametix.api.file.helper;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class VolumeInfoWrapper {

    private Object volumeInfo = null;
    private Class volumeInfoClass = null;

    public VolumeInfoWrapper(Object init) {
        try {
            volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            // A null or foreign object leaves volumeInfo null, which getDiskInfoByVolume treats as
            // having no disk.
            if (init != null) {
                if (init.getClass().getName().equals(volumeInfoClass.getName())) {
                    volumeInfo = init;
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
        if ((volumeInfoClass == null) || (volumeInfo == null)) {
            return diskInfoObj;
        }

        try {
            Method getDiskMethod = volumeInfoClass.getMethod("getDisk");
            Object retObj = getDiskMethod.invoke(volumeInfo);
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
