package com.drametix.api.file;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.drametix.api.util.InternalExecutor;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IFileManagerAidl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Singleton front end for file operations. Most calls try the plain java.io operation first and
 * fall back to the file-manager service over IFileManagerAidl when that fails. Results are Bundles
 * with errorCode (0 success, 1 error) and errorMsg.
 */
public class FileCtrl {
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.filemanager";

    private static final String TAG = "DrametixSDK.FileCtrl";

    private static final String ENCODING_UTF8 = "UTF-8";

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * {@code int} value. Status code returned by the function
     */
    public static final String BUNDLE_ERROR_CODE    = "errorCode";
    /**
     * {@code String} value. A message describing the error.
     */
    public static final String BUNDLE_ERROR_MSG     = "errorMsg";
    public static final String BUNDLE_PARCEL_FILE_DESCRIPTOR    = "ParcelFileDescriptor";
    /**
     * Holds a ServiceHandler ticket; set only when the stream was opened through the service.
     */
    public static final String BUNDLE_FILE_STREAM_ID    = "FileStreamID";
    public static final String BUNDLE_DATA    = "Data";

    /**
     * mServiceHandler is static and built once by the first instance, so its callback always
     * writes to that instance's mAidl.
     */
    private static FileCtrl mInstance = null;
    private static ServiceHandler mServiceHandler;
    private Context mContext;

    /**
     * Set and cleared only by the connection callback. It is null until the service connects, and
     * again after it disconnects or the binding dies.
     */
    private IFileManagerAidl mAidl;

    /**
     * -1 means not checked yet, 0 means the service package is not installed, 1 means it is
     * installed.
     */
    private int mServiceChecked = -1;

    private FileCtrl(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext
                    , PKG_API_SERVICE
                    , ACTION_BIND_SERVICE
                    , createServiceConnectionCallback());
        }
        // Always -1 in a new instance, so the package scan runs once for each instance.
        if (mServiceChecked == -1) {
            checkServiceIsInstalled();
        }
    }

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        ServiceHandler.ServiceConnectionCallback sc = new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, String.format("Service %s is connected", name.getShortClassName()));
                mAidl = IFileManagerAidl.Stub.asInterface((service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, String.format("Service %s is disconnected", name.getShortClassName()));
                mAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                mAidl = null;
            }
        };

        return sc;
    }

    private void checkServiceIsInstalled() {
        if (mServiceChecked == -1) {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);

            boolean isFound = false;

            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isFound = true;

                    break;
                }
            }

            if (isFound) {
                Log.d(TAG, "package " + PKG_API_SERVICE + " is found.");
                mServiceChecked = 1;
            } else {
                Log.d(TAG, "package " + PKG_API_SERVICE + " is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Get the {@code FileCtrl} singleton instance
     *
     * @param context The {@link Context}
     * @return {@code FileCtrl}
     */
    public static FileCtrl getInstance(Context context) {
        // The context from the first call is the one kept; later calls ignore theirs.
        if (mInstance == null) {
            mInstance = new FileCtrl(context);
        }
        return mInstance;
    }

    /**
     * Prepare the result for client.
     *
     * @param errorCode the status code
     * @param errorMsg  the message describing the result
     * @return {@code Bundle}
     */
    private Bundle setBundleResult(final int errorCode, final String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }

    /**
     * Prepare the result for client.
     *
     * @param source    the bundle to put the result into
     * @param errorCode the status code
     * @param errorMsg  the message describing the result
     * @return {@code Bundle}
     */
    private Bundle setBundleResult(Bundle source, final int errorCode, final String errorMsg) {
        source.putInt(BUNDLE_ERROR_CODE, errorCode);
        source.putString(BUNDLE_ERROR_MSG, errorMsg);
        return source;
    }

    /**
     * Try to bind the service.
     *
     * @return {@code boolean}
     */
    private boolean tryToBindService() {
        // Every caller ignores this result.
        return mServiceHandler.bindService();
    }

    /**
     *
     *  Write a string to a file with UTF-8 encoding
     *
     * @param path      The location of the file
     * @param content   The string to be written to the file
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle writeUTF8ToFile(String path, String content) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeUTF8ToFile failed: path cannot be empty.");
        } else if (content == null) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeUTF8ToFile failed: content is null.");
        } else {
            tryToBindService();

            // This ticket is held across writeToFile, which takes and releases a ticket of its own
            // as well.
            long ticket = mServiceHandler.getImmortalTicket();

            try {
                // Every Java platform supports UTF-8, so this is not expected to throw; the catch
                // only meets the checked exception.
                bundle = writeToFile(path, content.getBytes(ENCODING_UTF8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, "writeUTF8ToFile failed");
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Write a byte array to a file
     *
     * @param path      The location of the file
     * @param content   The byte array to be written to the file
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle writeToFile(String path, byte[] content) {
        Bundle bundle = null;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeToFile failed: path cannot be empty.");
        } else if (content == null) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeToFile failed: content is null.");
        } else {
            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            {   // the app writes the file itself first, so it needs no service unless that fails
                try {
                    ParcelFileDescriptor[] pfds = new ParcelFileDescriptor[0];
                    try {
                        pfds = ParcelFileDescriptor.createPipe();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If createPipe failed, pfds is still empty and this index throws. The outer
                    // catch turns that into an error result carrying the exception message.
                    ParcelFileDescriptor pfdRead = pfds[0];
                    final ParcelFileDescriptor pfdWrite = pfds[1];

                    // written while the pipe is drained below, as content may outgrow the pipe's buffer
                    InternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            OutputStream outputStream = null;
                            try  {
                                // The write end is closed when this stream closes, which is what
                                // lets the reading side see end of stream.
                                outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfdWrite);
                                outputStream.write(content);
                                outputStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (outputStream != null)
                                        outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // An existing file is deleted before writing, so if both the local write and
                    // the service fail, nothing is left at path.
                    File file = new File(path);
                    if (file.exists()) {
                        boolean delRes = file.delete();
                        Log.i(TAG, String.format("writeToFile: File %s existed, remove result: %b", path, delRes));
                    } else {
                        createFolders(path);
                    }

                    // srvResult starts as the local result. The service is asked only when the
                    // local write did not succeed and mAidl is set.
                    boolean srvResult = false;
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfdRead);
                        // pipe closes os and, through AutoCloseInputStream, pfdRead.
                        srvResult = pipe(is, os);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!srvResult && mAidl != null) {
                        srvResult = mAidl.writeToFile(path, pfdRead);
                    }

                    // A null mAidl after a failed local write gets its own message, so callers can
                    // tell a missing service from a failed write.
                    if (srvResult) {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "Write to file successful");
                    } else if (mAidl == null) {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "FileManagerAidl is null");
                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "Write to file failed");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
                }
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Read data from a file and return as a byte array
     *
     * <p>
     * If the file does not exist, null is returned.
     * </p>
     *
     * @param path    The path of the file
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * <li>{@code Data} Returned byte array, when read successful</li>
     * </ul>
     */
    public Bundle readFromFile(String path) {
        Bundle bundle = null;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, readFromFile failed: path cannot be empty.");
        } else {
            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            InputStream is = null;
            ByteArrayOutputStream baos = null;

            ParcelFileDescriptor pfdRead = null;
            ParcelFileDescriptor pfdWrite = null;
            try {
                ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();
                pfdRead = pfds[0];
                pfdWrite = pfds[1];

                File file = new File(path);
                // A missing file is not passed to the service; the method returns null rather than
                // an error bundle.
                if (!file.exists()) {
                    Log.i(TAG, String.format("readFromFile: File %s is not existed", path));
                    // Released here because this early return skips the release at the end.
                    mServiceHandler.releaseTicket(ticket);
                    return bundle;
                }

                boolean srvResult = false;

                try {
                    final InputStream fileIs = new FileInputStream(file);
                    final OutputStream pipeOs = new ParcelFileDescriptor.AutoCloseOutputStream(pfdWrite);
                    // copied while the pipe is drained below, as the file may outgrow the pipe's buffer
                    InternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pipe(fileIs, pipeOs);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // srvResult becomes true once the copy is queued, before any byte is read.
                    // Errors inside the background copy are only logged.
                    srvResult = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!srvResult) {
                    // The service is used only when the file could not be opened locally. With no
                    // connection mAidl is null, the call throws, and the outer catch reports the
                    // exception message.
                    srvResult = mAidl.readFromFile(path, pfdWrite);
                    pfdWrite.close();   // the service holds its own copy; the pipe ends when it is done
                }

                if (srvResult) {
                    // The whole file is buffered in memory and returned under Data, so its size is
                    // bounded by the heap.
                    baos = new ByteArrayOutputStream();
                    is = new ParcelFileDescriptor.AutoCloseInputStream(pfdRead);
                    pipe(is, baos);

                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "readFromFile successful");
                    bundle.putByteArray(BUNDLE_DATA, baos.toByteArray());
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "readFromFile failed");
                }

            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Copy a source file to a destination file
     *
     * @param fromPath        The original path.
     * @param toPath        The new path.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle copyFile(String fromPath, String toPath) {
        Bundle bundle;

        if (TextUtils.isEmpty(fromPath)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, copyFile failed: fromPath cannot be empty.");
        } else if (TextUtils.isEmpty(toPath)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, copyFile failed: toPath cannot be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(fromPath);
            // The source must exist as seen by this app; otherwise the service is not asked at
            // all.
            if (!file.exists()) {
                Log.e(TAG, String.format("copyFile: File %s is not existed", fromPath));
                bundle = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
            } else {
                // As in writeToFile, the destination is deleted first, or its parent folders are
                // created.
                file = new File(toPath);
                if (file.exists()) {
                    boolean delRes = file.delete();
                    Log.i(TAG, String.format("copyFile: File %s existed, remove result: %b", toPath, delRes));
                } else {
                    createFolders(toPath);
                }

                // Only a failure to open either stream reaches the service below. A pipe that
                // returns false ends the method with an error straight away.
                try {
                    FileInputStream is = new FileInputStream(new File(fromPath));
                    FileOutputStream os;
                    try {
                        os = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        is.close();   // the destination cannot be opened
                        throw e;
                    }

                    boolean res = pipe(is, os);
                    if (res) {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "copyFile successful");
                        return bundle;
                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
                        return bundle;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                tryToBindService();

                long ticket = mServiceHandler.getImmortalTicket();

                try {
                    // mAidl is not checked for null; with no connection the call throws and the
                    // catch turns it into an error result.
                    boolean srvResult = mAidl.copyFile(fromPath, toPath);

                    if (srvResult) {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "copyFile successful");
                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
                }

                mServiceHandler.releaseTicket(ticket);
            }
        }

        return bundle;
    }

    /**
     * Create an empty file
     *
     * @param path  The path of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle createFile(String path) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, createFile failed: path be empty.");
        } else {
            bundle = new Bundle();

            File file = new File(path);
            // An existing file is reported as an error, not as success.
            if (file.exists()) {
                Log.i(TAG, String.format("createFile: File %s existed", path));
                bundle = setBundleResult(RESULT_CODE_ERROR, "createFile failed");
            } else {
                // path must contain '/'. Without one, lastIndexOf gives -1 and substring(0, -1)
                // throws out of this method. The trailing '/' is kept because createFolders cuts
                // at the last '/', so "/a/b/f" becomes "/a/b/" and then base "/a/b".
                String dir = path.substring(0, path.lastIndexOf("/")) + "/";
                createFolders(dir);

                try {
                    // The boolean from createNewFile is not used; existence is checked again
                    // instead. An IOException falls through to the service.
                    file.createNewFile();
                    file = new File(path);
                    if (file.exists()) {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "createFile successful");
                        return bundle;
                    }
                } catch (IOException e) {
                }

                tryToBindService();

                long ticket = mServiceHandler.getImmortalTicket();

                try {
                    boolean srvResult = mAidl.createFile(path);

                    if (srvResult) {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "createFile successful");
                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "createFile failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
                }

                mServiceHandler.releaseTicket(ticket);
            }
        }

        return bundle;
    }

    /**
     * Delete the file.
     *
     * @param path  The path of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle deleteFile(String path) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, deleteFile failed: path be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(path);
            try {
                // File.delete gives false for a missing file, a non-empty folder or a denied
                // delete. Any false falls through, so the service decides those cases.
                boolean res = file.delete();
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "deleteFile successful");
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl.deleteFile(path);

                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "deleteFile successful");
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "deleteFile failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Creates a new file input stream or output stream.
     *
     * NOTE: The parcel file descriptor has to be closed at the end.
     *
     * @param filepath      the absolute path of the file
     * @param keepContents  if true the file is opened in append mode, otherwise it is truncated
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * <li>{@code ParcelFileDescriptor} Returned ParcelFileDescriptor instance, when create pfd file successful</li>
     * <li>{@code FileStreamID} Returned value represent the file stream ID</li>
     * </ul>
     */
    public Bundle createFileStream(final String filepath, final boolean keepContents) {
        Bundle bundle;

        if (TextUtils.isEmpty(filepath)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, createFileStream failed: filepath be empty.");
        } else {
            File file = new File(filepath);
            Log.d(TAG, String.format("Create PFD from %s", filepath));
            // Only an IOException from opening reaches the service. A descriptor opened locally
            // comes back without a FileStreamID.
            try {
                int mode;
                if (keepContents) {
                    // Both modes create the file if missing and open it read-write; keepContents
                    // picks append over truncate.
                    mode = (ParcelFileDescriptor.MODE_APPEND | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } else {
                    mode = (ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
                }
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, mode);
                if (pfd == null) {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "createFileStream failed");
                } else {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "createFileStream successful");
                    bundle.putParcelable(BUNDLE_PARCEL_FILE_DESCRIPTOR, pfd);
                }

            } catch (IOException e) {
                tryToBindService();

                long ticket = mServiceHandler.getImmortalTicket();

                try {
                    ParcelFileDescriptor pfd = mAidl.createParcelFileDescriptor(filepath, keepContents);
                    if (pfd == null) {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "createFileStream failed");
                        // The ticket is released on every failure path. On success it is kept and
                        // handed out as FileStreamID, and closeFileStream releases it.
                        mServiceHandler.releaseTicket(ticket);
                    } else {
                        bundle = setBundleResult(RESULT_CODE_SUCCESS, "createFileStream successful");
                        bundle.putParcelable(BUNDLE_PARCEL_FILE_DESCRIPTOR, pfd);
                        // The caller must pass this ID to closeFileStream and also close the
                        // descriptor itself.
                        bundle.putLong(BUNDLE_FILE_STREAM_ID, ticket);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e1.getMessage());
                    mServiceHandler.releaseTicket(ticket);
                }
            }
        }

        return bundle;
    }

    /**
     * Close pfd of a file specified by fileStreamId.
     *
     * @param fileStreamId          the ID of the file stream
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle closeFileStream(final long fileStreamId) {
        Bundle bundle;

        // Only releases the ticket; the descriptor from createFileStream is not closed here.
        boolean res = mServiceHandler.releaseTicket(fileStreamId);
        if (res)
            bundle = setBundleResult(RESULT_CODE_SUCCESS, "closeFileStream successful");
        else
            bundle = setBundleResult(RESULT_CODE_ERROR, "closeFileStream failed");

        return bundle;
    }

    /**
     * To check whether the file/folder existed.
     *
     * @param path  The path is check for existed.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle exists(String path) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, exists failed: path be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(path);
            try {
                // A local false is not final: the service is asked as well, and its answer
                // decides.
                boolean res = file.exists();
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s exists", path));
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl.exists(path);

                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s exists", path));
                } else {
                    // errorCode 1 here means either "does not exist" or a failure; only the
                    // message tells them apart.
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("%s doesn't exist", path));
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * To check whether the path is directory.
     *
     * @param path  The folder's path.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle isDirectory(String path) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, isDirectory failed: path be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(path);
            try {
                // File.isDirectory gives false for a missing path or one it cannot access, so a
                // false is checked again with the service.
                boolean res = file.isDirectory();
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s is directory", path));
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl.isDirectory(path);

                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s is directory", path));
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("%s isn't directory", path));
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Open the file with a viewer activity.
     *
     * @param path  The path of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle openFile(String path) {
        Bundle bundle;
        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, openFile failed: path be empty.");
        } else {
            bundle = new Bundle();

            try {
                File file = new File(path);
                if (file.exists()) {
                    Log.e(TAG, "file " + path + " is not found.");

                    // The authority is the app's package name. The app must declare a FileProvider
                    // with that authority and a path covering the file; otherwise getUriForFile
                    // throws and the service is tried instead.
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), file);
                    String mime = mContext.getContentResolver().getType(uri);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mime);

                    // Lets the chosen viewer read the content URI, which it could not open
                    // otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Needed because mContext is the application context, not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(intent);

                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    return bundle;
                }
            } catch (Exception e) {
                Log.e(TAG, "getUri: file " + path + " is invalid.");
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                // Success here only means the call did not throw.
                mAidl.openFile(path);
                bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * List the entries of a folder.
     *
     * @param path  The folder's path.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * <li>{@code List} Returned list, when the function successful</li>
     * </ul>
     */
    public Bundle list(final String path) {
        Bundle bundle;
        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, list failed: path be empty.");
        } else {
            String[] list = null;
            String[] localList = null;
            bundle = new Bundle();
            // Unlike the other methods, the service is asked first and the local listing second.
            // When both give results, the longer one wins, and a tie keeps the service list.
            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                list = mAidl.list(path);
                if (list != null) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    bundle.putStringArray("List", list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mServiceHandler.releaseTicket(ticket);

            File file = new File(path);
            try {
                // file.list() returns null for a path that is not a readable directory. The length
                // check then throws and localList stays null.
                localList = file.list();
                // An empty local listing does not replace the service result.
                if (localList.length > 0) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    bundle.putStringArray("List", localList);
                }
            } catch (Exception e) {
            }

            if (list == null && localList == null) {
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("%s list = null", path));
            } else if (localList != null && list != null) {
                // Keep whichever listing has more entries
                if (localList.length > list.length) {
                    bundle.putStringArray("List", localList);
                } else {
                    bundle.putStringArray("List", list);
                }
            }
        }
        return bundle;
    }

    /**
     * Rename a file within its folder.
     *
     * @param path     The path of the file.
     * @param newName  The new name of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle renameTo(final String path, final String newName) {
        Bundle bundle;
        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, renameTo failed: path be empty.");
        } else if (TextUtils.isEmpty(newName)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, renameTo failed: newName be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(path);
            // newName is resolved in the folder of path, so this only renames within that folder.
            // For a bare name, getParent() is null and newFile is just newName relative to the
            // working directory.
            File newFile = new File(file.getParent(), newName);
            try {
                boolean res = file.renameTo(newFile);
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl != null && mAidl.renameTo(path, newName);   // null while the service is not connected

                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "cannot rename file.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);

        }
        return bundle;
    }

    /**
     * Check whether the file can be written.
     *
     * @param path  The path of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle canWrite(String path) {
        Bundle bundle;

        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, canWrite failed: path be empty.");
        } else {
            bundle = new Bundle();
            File file = new File(path);
            try {
                // File.canWrite gives false for a missing file as well as a read-only one; either
                // way the service is asked.
                boolean res = file.canWrite();
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl != null && mAidl.canWrite(path);   // null while the service is not connected
                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "The application is not allowed to write the file.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }
        return bundle;
    }

    /**
     * Check whether the file can be read.
     *
     * @param path  The path of the file.
     * @return {@code Bundle}
     * <ul>
     * <b>Keys:</b>
     * <li>{@code errorCode} Returned status code.</li>
     * <li>{@code errorMsg} Returned message, when the function fail</li>
     * </ul>
     */
    public Bundle canRead(String path) {
        Bundle bundle;
        if (TextUtils.isEmpty(path)) {
            bundle = setBundleResult(RESULT_CODE_ERROR, "FileCtrl, canRead failed: path be empty.");
        } else {
            bundle = new Bundle();

            File file = new File(path);
            try {
                // File.canRead gives false for a missing file as well as an unreadable one; either
                // way the service is asked.
                boolean res = file.canRead();
                if (res) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                    return bundle;
                }
            } catch (Exception e) {
            }

            tryToBindService();

            long ticket = mServiceHandler.getImmortalTicket();

            try {
                boolean srvResult = mAidl != null && mAidl.canRead(path);   // null while the service is not connected
                if (srvResult) {
                    bundle = setBundleResult(RESULT_CODE_SUCCESS, "");
                } else {
                    bundle = setBundleResult(RESULT_CODE_ERROR, "The application is not allowed to read the file.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }

            mServiceHandler.releaseTicket(ticket);
        }

        return bundle;
    }

    /**
     * Service only, with no local fallback. On success the service's bundle is returned with
     * errorCode added; on failure a new error bundle replaces it.
     */
    public Bundle getExternalStorageInfo() {
        tryToBindService();

        Bundle bundle = new Bundle();

        long ticket = mServiceHandler.getImmortalTicket();

        try {
            if (mAidl == null)   // not connected yet
                throw new RemoteException("FileManagerAidl is null");
            bundle = mAidl.getExternalStorageInfo();
            bundle.putInt(BUNDLE_ERROR_CODE, RESULT_CODE_SUCCESS);
        } catch (RemoteException e) {
            e.printStackTrace();
            bundle.putInt(BUNDLE_ERROR_CODE, RESULT_CODE_ERROR);
            bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }

        mServiceHandler.releaseTicket(ticket);

        return bundle;
    }

    /**
     * Creates each missing parent folder of path one level at a time. The part after the last '/'
     * is taken as the file name and is not created. Example: "/sdcard/x/f.txt" gives base
     * "/sdcard/x", split into "", "sdcard" and "x", so it checks "/", "/sdcard/" and "/sdcard/x/".
     * path must contain '/', or substring(0, -1) throws.
     */
    private void createFolders(String path) {
        String basePath = path.substring(0, path.lastIndexOf('/'));
        String dir[] = basePath.split("/");
        StringBuilder sb = new StringBuilder();
        for (String p : dir) {
            sb.append(p).append("/");
            File file = new File(sb.toString());
            if (!file.exists()) {
                file.mkdir();
            } else {
                // Logs the full path, not the existing level, once for every level that already
                // exists.
                Log.w(TAG, String.format("createFolders: File %s is existed", path));
            }
        }
    }

    /**
     * Copy everything from the input to the output, giving up after three empty reads
     * 200 ms apart. Both streams are closed afterwards.
     *
     * @return {@code true} if no error occurred while copying
     */
    private boolean pipe(InputStream is, OutputStream os) throws IOException {
        // res ends true only when the loop stops on the retry count. An exception from read or
        // write, or an interrupted sleep, leaves retry below 3 and makes the result false.
        boolean res;
        // retry is never reset when data arrives, so the three empty reads count over the whole
        // copy, not in a row. A read at end of stream returns -1 and counts as empty every time,
        // so every call that returns true has slept at least 3 × 200 = 600 ms.
        int retry = 0;
        try {
            int retry_thre = 3;
            byte[] buf = new byte[1024];
            int len;
            while (true) {
                len = is.read(buf, 0, buf.length);
                // A read of -1 at end of stream and a read of 0 both fall through to the sleep.
                if (len > 0) {
                    os.write(buf, 0, len);
                    continue;
                }
                Thread.sleep(200);
                if (++retry >= retry_thre)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here. Closing an AutoClose stream also closes its
            // ParcelFileDescriptor, so callers must not use either stream or that descriptor after
            // pipe returns.
            os.flush();
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (retry < 3)
            res = false;
        else
            res = true;

        return res;
    }
}
