/*
 * Stand-in for the device's dmservice file manager (action com.drametix.dmservice.action.filemanager),
 * not part of the SDK. It does the file work on this machine's files, as the system service would
 * on paths the app cannot reach.
 */
package com.drametix.dmservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileManagerService extends IFileManagerAidl.Stub {
    private static boolean copy(InputStream in, OutputStream out) {
        try (InputStream i = in; OutputStream o = out) {
            i.transferTo(o);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean writeToFile(String path, ParcelFileDescriptor pfd) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Robolectric's pipe is a file: a read that catches up with the app's writer sees its end, so
        // read on until the pipe has stayed empty for 600 ms, as the SDK's own reader does.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            for (int empty = 0; empty < 3; ) {
                int len = in.read(buf);
                if (len > 0) {
                    out.write(buf, 0, len);
                    empty = 0;
                } else {
                    empty++;
                    Thread.sleep(200);
                }
            }
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    @Override
    public boolean readFromFile(String path, ParcelFileDescriptor pfd) {
        try {
            return copy(new FileInputStream(path), new ParcelFileDescriptor.AutoCloseOutputStream(pfd));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean copyFile(String srcPath, String destPath) {
        try {
            new File(destPath).getParentFile().mkdirs();
            Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        File file = new File(path);
        try {
            if (path.endsWith("/"))
                return file.mkdirs() || file.isDirectory();
            file.getParentFile().mkdirs();
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    @Override
    public ParcelFileDescriptor createParcelFileDescriptor(String path, boolean keepContents) {
        try {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_READ_WRITE
                    | (keepContents ? ParcelFileDescriptor.MODE_APPEND : ParcelFileDescriptor.MODE_TRUNCATE));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean exists(String path) {
        return new File(path).exists();
    }

    @Override
    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @Override
    public void openFile(String path) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(new File(path))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public String[] list(String path) {
        return new File(path).list();
    }

    @Override
    public boolean renameTo(String path, String newName) {
        File file = new File(path);
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    @Override
    public boolean canWrite(String path) {
        return new File(path).canWrite();
    }

    @Override
    public boolean canRead(String path) {
        return new File(path).canRead();
    }

    @Override
    public Bundle getExternalStorageInfo() {
        File dir = Environment.getExternalStorageDirectory();
        Bundle b = Reply.ok("Path", dir.getPath());
        b.putString("State", Environment.getExternalStorageState());
        b.putLong("TotalSize", dir.getTotalSpace());
        b.putLong("AvailableSize", dir.getUsableSpace());
        return b;
    }
}
