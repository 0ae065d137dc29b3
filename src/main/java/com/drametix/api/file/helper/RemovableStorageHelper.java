/*
 * Classifies removable storage as USB, SD card or flash storage by combining public StorageVolume
 * data with hidden platform APIs reached through reflection. getDiskInfoWrapper calls
 * StorageManager.findVolumeByUuid, wraps the VolumeInfo it returns, and takes that volume's
 * DiskInfo, whose isSd and isUsb answers drive isSdCard, isUsb and isFlashStorage. On API 24 and
 * above, getUsbUuid and getSdCardUuid walk the volume list and return the UUID of the first
 * matching removable volume, or null.
 */
package com.drametix.api.file.helper;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.drametix.api.machine.Machine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Storage utils for removable storage
 */
class RemovableStorageHelper {

    public static boolean usbOtgExists(Context context) {

        Log.d("StageGO", "#usbOtgExists");

        UsbManager usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbmanager == null) return false;
        Map<String, UsbDevice> deviceList = usbmanager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // Returns true on the first entry, so any attached USB device counts, storage or not.
        while (deviceIterator.hasNext()) {
            return true;
        }
        return false;
    }

    public static String getUsbUuid(Context context) {
        String usbUuid = null;
        // Returns null below API 24, where getStorageVolumes is unavailable, and also when no
        // removable volume has a USB disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager != null) {
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                if (!storageVolumes.isEmpty()) {
                    for (StorageVolume storageVolume : storageVolumes) {
                        // isRemovable is tested first, so non-removable volumes never reach the
                        // reflective lookup.
                        if (storageVolume.isRemovable() && isUsb(context, storageVolume.getUuid())) {
                            usbUuid = storageVolume.getUuid();
                            break;
                        }
                    }
                }
            }
        }
        return usbUuid;
    }

    /**
     * Get sd card UUID, if has
     */
    public static String getSdCardUuid(Context context) {
        String sdCardUuid = null;
        // Mirrors getUsbUuid but matches with isSdCard, so an SD disk whose UUID mentions flash is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager != null) {
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                if (!storageVolumes.isEmpty()) {
                    for (StorageVolume storageVolume : storageVolumes) {
                        if (storageVolume.isRemovable() && isSdCard(context, storageVolume.getUuid())) {
                            sdCardUuid = storageVolume.getUuid();
                            break;
                        }
                    }
                }
            }
        }
        return sdCardUuid;
    }

    /**
     * Detect whether the storage volume with the uuid is sd card or not
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean isSdCard(Context context, String uuid) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        DiskInfoWrapper wrapper = getDiskInfoWrapper(sm, uuid);
        if (wrapper == null) return false;

        // The "flash" test ignores case, so an SD-type disk with the UUID "FLASH-01" lowercases to
        // "flash-01" and yields false.
        return wrapper.isSd() && !uuid.toLowerCase().contains("flash");
    }

    /**
     * Detect whether the storage volume is flash storage or not
     *
     * @param context     Context instance to get service
     * @param storageVol  StorageVolume instance
     * @return true means flash storage, otherwise is false
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean isFlashStorage(Context context, StorageVolume storageVol) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String uuid;
        boolean result = false;
        // On HT730 the volume's user-visible description decides, not its disk info.
        if (Machine.HT730) {
            // On HT730, flash storage is detected by the volume description
            result = storageVol.getDescription(context).toLowerCase().contains("flash");
        } else {
            uuid = storageVol.getUuid();
            DiskInfoWrapper wrapper = getDiskInfoWrapper(sm, uuid);
            if (wrapper == null) return false;
            // Only an SD-type disk can count as flash here, so a USB disk returns false even if
            // its UUID contains "flash".
            if (wrapper.isSd()) {
                result = uuid.toLowerCase().contains("flash");
            }
        }
        return result;
    }

    /**
     * Detect whether the storage volume with the uuid is USB or not
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean isUsb(Context context, String uuid) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        DiskInfoWrapper wrapper = getDiskInfoWrapper(sm, uuid);
        // Returns false when the volume or its disk cannot be resolved.
        if (wrapper == null) return false;
        return wrapper.isUsb();
    }

    /**
     * Get DiskInfo wrapper by uuid
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static DiskInfoWrapper getDiskInfoWrapper(StorageManager sm, String uuid) {
        DiskInfoWrapper diskInfoWrapper = null;
        try {
            // findVolumeByUuid is a hidden method, so it is looked up by name on every call. A
            // missing method or a failed call is logged and leaves the result null, which callers
            // treat as not matching.
            Method getVolumeByUuidMethod = sm.getClass().getMethod("findVolumeByUuid", String.class);
            Object volumeObj = getVolumeByUuidMethod.invoke(sm, uuid);
            if (volumeObj == null) {
                Log.d("StageGO", "getDiskInfoWrapper result = null");
                diskInfoWrapper = null;
            } else {
                VolumeInfoWrapper volWrapper = new VolumeInfoWrapper(volumeObj);
                // Returns null when the volume has no disk, so callers see the same null result.
                diskInfoWrapper = volWrapper.getDiskInfoByVolume();
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return diskInfoWrapper;
    }
}
