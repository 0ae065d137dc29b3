/*
 * Stand-in for the device's dmservice memory service (action com.drametix.dmservice.action.memory),
 * not part of the SDK. It measures this machine: the JVM's memory for RAM, the file systems of the
 * app's data and external folders for internal and external storage, and the root for flash.
 */
package com.drametix.dmservice;

import android.os.Bundle;
import android.os.Environment;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MemoryService extends IMemoryStorageCtrlAidl.Stub {
    private static File internal() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static File external() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public Bundle getTotalRAMSize() {
        return Reply.ok("TotalRAMSize", Runtime.getRuntime().maxMemory());
    }

    @Override
    public Bundle getAvailableRAMSize() {
        Runtime rt = Runtime.getRuntime();
        return Reply.ok("AvailableRAMSize", rt.maxMemory() - rt.totalMemory() + rt.freeMemory());
    }

    @Override
    public Bundle getTotalInternalStorageSize() {
        return Reply.ok("TotalInternalStorageSize", internal().getTotalSpace());
    }

    @Override
    public Bundle getAvailableInternalStorageSize() {
        return Reply.ok("AvailableInternalStorageSize", internal().getUsableSpace());
    }

    @Override
    public Bundle getTotalExternalStorageSize() {
        return Reply.ok("TotalExternalStorageSize", external().getTotalSpace());
    }

    @Override
    public Bundle getAvailableExternalStorageSize() {
        return Reply.ok("AvailableExternalStorageSize", external().getUsableSpace());
    }

    @Override
    public Bundle getAvailableFlashSize() {
        return Reply.ok("AvailableFlashSize", new File("/").getUsableSpace());
    }

    @Override
    public Bundle getTotalFlashSize() {
        return Reply.ok("TotalFlashSize", new File("/").getTotalSpace());
    }
}
