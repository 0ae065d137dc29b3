package com.drametix.api.file.helper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.machine.Machine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain java.io file access plus path helpers. FileCtrl is used only for path validation.
 */
public class FileHelper {

    private final static String TAG = "FileHelper";

    /**
     * Only on PA760 or EA630 running API 28 (P). A removable-storage path such as
     * "/storage/<usb-uuid>/a.txt" becomes "/mnt/media_rw/<usb-uuid>/a.txt". Other paths and
     * devices return unchanged.
     */
    public static String getPathForPA760A9AndEA630A9(Context context, String path) {
        boolean isAndroid9 = Build.VERSION.SDK_INT == Build.VERSION_CODES.P;

        boolean isPA760A9 = Machine.PA760 && isAndroid9;
        boolean isEA630A9 = Machine.EA630 && isAndroid9;

        if (isPA760A9 || isEA630A9) {
            String usbUuid = RemovableStorageHelper.getUsbUuid(context);
            // The null check matters, since String.contains(null) throws.
            boolean isUsb = (usbUuid != null) && path.contains(usbUuid);

            String sdUuid = RemovableStorageHelper.getSdCardUuid(context);
            boolean isSd = (sdUuid != null) && path.contains(sdUuid);

            boolean isFlashStorageDeviceForPA760A = path.toLowerCase().contains("flashstorage");

            // Paths of USB, sd card or flash storage under /storage/ are remapped
            boolean isInvalidPathForPA760A9 = path.startsWith("/storage/") && (isFlashStorageDeviceForPA760A || isSd || isUsb);

            if (isInvalidPathForPA760A9) {
                Log.i(TAG, "original path: " + path);
                // File path is /storage but correct path is /mnt/media_rw
                path = path.replace("/storage/", "/mnt/media_rw/");
            }
        }
        return path;
    }

    /**
     * Returns null when the file is missing or the read fails. An empty file gives a zero-length
     * array.
     */
    public byte[] readFile(String filePath) {
        byte[] data;
        File file = new File(filePath);
        if (!file.exists()) {
            data = null;
        } else {
            InputStream inputStream = null;
            try {
                int DEFAULT_BUFFER_SIZE = 1024;
                inputStream = new FileInputStream(file);
                BufferedInputStream input = new BufferedInputStream(inputStream);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] tempData = new byte[DEFAULT_BUFFER_SIZE];

                while ((nRead = input.read(tempData, 0, tempData.length)) != -1) {
                    buffer.write(tempData, 0, nRead);
                }

                buffer.flush();
                input.close();
                data = buffer.toByteArray();

                buffer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                data = null;
            } finally {
                // Closes the raw stream even when the read threw before input.close().
                close(inputStream);
            }
        }
        return data;
    }

    /**
     * Creates or truncates the file and never appends. Any failure, such as a missing parent
     * folder, returns false.
     */
    public boolean writeFile(String filePath, byte[] data) {
        boolean result;
        File localfile = new File(filePath);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(localfile);
            BufferedOutputStream output = new BufferedOutputStream(outputStream);
            output.write(data);
            output.flush();
            output.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            close(outputStream);
        }
        return result;
    }

    // also after a failed read or write; closing a closed stream does nothing
    private static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a separator only when it is missing: ("/a/", "b") and ("/a", "b") both give "/a/b". A
     * leading separator in file is kept, so ("/a", "/b") gives "/a//b".
     */
    public static String getFullFilePath(String folderPath, String file) {
        String result;
        if (folderPath.endsWith(File.separator)) {
            result = folderPath + file;
        } else {
            result = folderPath + File.separator + file;
        }
        return result;
    }

    public static boolean isValidFilepath(FileCtrl fileCtrl, @NonNull String filePath, boolean isCheckForWrite) {
        return isValidPath(fileCtrl, filePath, isCheckForWrite, false);
    }

    public static boolean isValidFolderPath(FileCtrl fileCtrl, @NonNull String folderPath, boolean isCheckForWrite) {
        return isValidPath(fileCtrl, folderPath, isCheckForWrite, true);
    }

    /**
     * Detect whether the path is a valid path or not.
     * The path which does not have permission is invalid.
     * Folder path will always end with "/" or must be an existing directory.
     *
     * @param fileCtrl        FileCtrl instance
     * @param path            path for checking
     * @param isCheckForWrite define the path is checked only for read or read-write
     * @param isFolderPath    path should be a folder path or not
     * @return true means valid path, otherwise is false
     */
    public static boolean isValidPath(FileCtrl fileCtrl, String path, boolean isCheckForWrite, boolean isFolderPath) {
        if (TextUtils.isEmpty(path))
            return false;

        // Path must be fully qualified,  so it must contain separator "/"
        if (!path.contains(File.separator)) {
            return false;
        }

        String parentPath = path.substring(0, path.lastIndexOf('/'));
        // "/sdcard/a.txt" gives parent "/sdcard", split ["", "sdcard"], count 2, which passes.
        // "/a.txt" gives parent "", split [""], count 1, which is rejected.
        int count = parentPath.split("/").length;

        // split("/") will ignore the last one if it's empty string,
        // so it should be the 2nd(0-based) content for folder being "/"
        if (count < 2) {
            return false;
        }

        String currentPath = path;
        Bundle retBundle = fileCtrl.exists(path);
        // Despite the name, this is true for any existing path, file or folder.
        boolean isExistingFolderPath = (FileCtrl.RESULT_CODE_SUCCESS == retBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE));

        retBundle = fileCtrl.canWrite(currentPath);
        boolean isWritable = (FileCtrl.RESULT_CODE_SUCCESS == retBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE));

        boolean pathEndFlag = currentPath.endsWith("/");
        // A trailing "/" counts as a folder without asking FileCtrl; otherwise
        // FileCtrl.isDirectory decides.
        boolean isFolderPathFlag = pathEndFlag || (FileCtrl.RESULT_CODE_SUCCESS == fileCtrl.isDirectory(currentPath).getInt(FileCtrl.BUNDLE_ERROR_CODE));
        if (isFolderPath && !isFolderPathFlag) {
            return false;
        } else if (!isFolderPath && isFolderPathFlag) {
            return false;
        }

        if (isCheckForWrite && isExistingFolderPath && !isWritable) {
            // An existing path checked for write should be writable.
            return false;
        }

        // Walk up the parent folders until one can be read (or written when checking for write).
        while (true) {
            // Each pass strips the last segment. "/sdcard/new/a.txt" checks "/sdcard/new", then
            // "/sdcard", then "". A target that does not exist is still valid when some ancestor
            // allows the operation.
            currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
            boolean canOperate;
            if (isCheckForWrite) {
                Bundle ret = fileCtrl.canWrite(currentPath);
                canOperate = (ret.getInt(FileCtrl.BUNDLE_ERROR_CODE, FileCtrl.RESULT_CODE_ERROR) == FileCtrl.RESULT_CODE_SUCCESS);
            } else {
                Bundle ret = fileCtrl.canRead(currentPath);
                canOperate = (ret.getInt(FileCtrl.BUNDLE_ERROR_CODE, FileCtrl.RESULT_CODE_ERROR) == FileCtrl.RESULT_CODE_SUCCESS);
            }

            if (canOperate) {
                return true;
            } else if (currentPath.equals(path) || !currentPath.contains(File.separator)) {
                // No more parent folders to check
                return false;
            }
        }
    }
}
