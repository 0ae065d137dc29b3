/*
 * Reads, writes, tests and deletes files by trying plain java.io first and falling back to
 * FileCtrl. FileCtrl returns Bundles holding an error code and, for streams, a
 * ParcelFileDescriptor plus a stream id. Each instance holds at most one FileCtrl stream:
 * getInputStream and getOutputStream refuse while mFileStreamId is not -1. closeFileStream
 * releases the stream and resets the id only when FileCtrl reports success. readFile and writeFile
 * open, drain and close a stream within a single call.
 */
package com.drametix.api.file.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import com.drametix.api.file.FileCtrl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCtrlHelper {

    private final String KEY_PARCEL_FILE_DESCRIPTOR = "ParcelFileDescriptor";
    private final String KEY_FILE_STREAM_ID = "FileStreamID";
    private final String BUNDLE_ERROR_CODE = "errorCode";
    private final int RESULT_CODE_SUCCESS = 0;

    private final FileCtrl mFileCtrl;
    /**
     * The id of the FileCtrl stream this helper holds open, or -1 when it holds none.
     */
    private long mFileStreamId;

    public FileCtrlHelper(@NonNull Context context) {
        mFileCtrl = FileCtrl.getInstance(context);
        resetFileStreamId();
    }

    /**
     * A file that java.io can see is deleted directly. Otherwise FileCtrl is asked, but only after
     * exists() confirms that FileCtrl knows the path, so an unknown path returns false without a
     * delete request.
     */
    public boolean delete(String filePath) {
        boolean result = false;
        File target = new File(filePath);
        if (target.exists()) {
            result = target.delete();
        } else if (exists(filePath)) {
            Bundle bundle = mFileCtrl.deleteFile(filePath);
            int errorCode = bundle.getInt(BUNDLE_ERROR_CODE);
            result = (errorCode == RESULT_CODE_SUCCESS);
        }
        return result;
    }

    private void resetFileStreamId() {
        mFileStreamId = -1;
    }

    public boolean exists(String filePath) {
        // Starts as true, so a file visible to java.io is reported without calling FileCtrl.
        boolean result = true;
        File file = new File(filePath);

        // Check the local file system first, then fall back to FileCtrl
        if (!file.exists()) {
            Bundle bundle = mFileCtrl.exists(filePath);
            int errorCode = bundle.getInt(BUNDLE_ERROR_CODE);
            result = (errorCode == RESULT_CODE_SUCCESS);
        }
        return result;
    }

    /**
     * Tries a direct FileHelper write first, then retries through a FileCtrl stream in overwrite
     * mode.
     */
    public boolean writeFile(String filePath, byte[] data) {
        FileHelper local = new FileHelper();
        boolean pass = local.writeFile(filePath, data);

        if (!pass) {
            pass = writeFile(filePath, data, false);
        }
        return pass;
    }

    /**
     * Any exception is caught, and closeFileStream still runs before false is returned.
     */
    public boolean writeFile(String filePath, byte[] data, boolean append) {
        try {
            OutputStream outputStream = getOutputStream(filePath, append);
            BufferedOutputStream output = new BufferedOutputStream(outputStream);
            output.write(data);
            output.flush();
            output.close();
            // Runs after the descriptor stream is closed, so mFileStreamId returns to -1 and
            // another stream can be opened.
            closeFileStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeFileStream();
            return false;
        }
    }

    public byte[] readFile(String fullFilePath) {
        FileHelper localRead = new FileHelper();
        byte[] tempData = localRead.readFile(fullFilePath);
        try {
            // FileHelper returns null when the file is missing locally or the read fails, and only
            // then is FileCtrl used.
            if (tempData == null) {
                if (exists(fullFilePath)) {
                    InputStream inputStream = getInputStream(fullFilePath);
                    int DEFAULT_BUFFER_SIZE = 1024;
                    BufferedInputStream input = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[DEFAULT_BUFFER_SIZE];

                    // Reads in chunks of up to 1024 bytes until -1, so a 2500-byte file might
                    // arrive as 1024, 1024 and 452 bytes.
                    while ((nRead = input.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }

                    buffer.flush();
                    input.close();
                    closeFileStream();
                    tempData = buffer.toByteArray();
                } else {
                    tempData = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            closeFileStream();
            tempData = null;
        }
        return tempData;
    }

    /**
     * Get InputStream by file path
     *
     * @param filePath file path
     * @return stream, if fail null
     */
    public InputStream getInputStream(String filePath) {
        InputStream result = null;
        if (mFileStreamId != -1) {
            Log.e(getClass().getSimpleName(), "Stream is opened. Maybe use another FileCtrlHelper");
        } else if (filePath.endsWith(File.separator)) {
            Log.e(getClass().getSimpleName(), "invalid file path: " + filePath);
        } else {
            Bundle retBundle = mFileCtrl.createFileStream(filePath, true);
            int errorCode = retBundle.getInt(BUNDLE_ERROR_CODE);
            if (errorCode == RESULT_CODE_SUCCESS) {
                ParcelFileDescriptor parcelFileDescriptor = retBundle.getParcelable(KEY_PARCEL_FILE_DESCRIPTOR);
                // The id is stored so closeFileStream can release the stream later, and
                // AutoCloseInputStream closes the descriptor when the returned stream is closed.
                mFileStreamId = retBundle.getLong(KEY_FILE_STREAM_ID);

                result = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            }
        }
        return result;
    }

    public OutputStream getOutputStream(String filePath, boolean append) {
        OutputStream result = null;
        // Uses the same gate as getInputStream but has no trailing-separator check.
        if (mFileStreamId != -1) {
            Log.e(getClass().getSimpleName(), "File stream is opening. Maybe use another FileCtrlHelper");
        } else {
            Bundle retBundle = mFileCtrl.createFileStream(filePath, append);
            int errorCode = retBundle.getInt(BUNDLE_ERROR_CODE);
            if (errorCode == RESULT_CODE_SUCCESS) {
                ParcelFileDescriptor parcelFileDescriptor = retBundle.getParcelable(KEY_PARCEL_FILE_DESCRIPTOR);
                mFileStreamId = retBundle.getLong(KEY_FILE_STREAM_ID);

                result = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
            }
        }
        return result;
    }

    /**
     * Does nothing when no stream is held. If FileCtrl reports a failure, the id is kept and later
     * stream requests keep refusing.
     */
    public void closeFileStream() {
        if (mFileStreamId != -1) {
            Bundle retBundle = mFileCtrl.closeFileStream(mFileStreamId);
            int errorCode = retBundle.getInt(BUNDLE_ERROR_CODE);
            if (errorCode == RESULT_CODE_SUCCESS) {
                resetFileStreamId();
            }
        }
    }
}
