/*
 * Stand-in for the device's dmservice debugging service (action com.drametix.dmservice.action.debugging),
 * not part of the SDK. saveLogcatFile starts a writer that appends the log to the file until
 * stopSaveLogcat is called with its pid, or the seconds run out.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DebuggingService extends IDebuggingCtrlAidl.Stub {
    private int mNextPid = 1000;
    private final Map<Integer, Thread> mWriters = new HashMap<>();

    @Override
    public synchronized Bundle saveLogcatFile(String filePath, long seconds) {
        final FileWriter out;
        try {
            out = new FileWriter(filePath);
            out.write("--------- beginning of main\n");
            out.flush();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
        final int pid = mNextPid++;
        final long end = System.currentTimeMillis() + seconds * 1000;
        Thread writer = new Thread(() -> {
            try (FileWriter w = out) {
                while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                    w.write(String.format("%d I logcat: pid %d alive\n", System.currentTimeMillis(), pid));
                    w.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
        mWriters.put(pid, writer);
        return Reply.ok("Pid", pid);
    }

    @Override
    public synchronized Bundle stopSaveLogcat(int pid) {
        Thread writer = mWriters.remove(pid);
        if (writer == null)
            return Reply.fail("no logcat process " + pid);
        writer.interrupt();
        return Reply.ok();
    }
}
