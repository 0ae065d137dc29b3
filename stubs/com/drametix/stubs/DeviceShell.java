/*
 * Stand-in for the device's pm and am tools, not part of the SDK. The scripts stubs/bin/pm and
 * stubs/bin/am, found on the PATH, send their arguments over loopback to this server, which does
 * the work on Robolectric's PackageManager and ActivityManager (the device's package state) and
 * answers in the tools' own words. The port is written to the file named by the environment
 * variable DRAMETIX_DEVICE_PORT_FILE.
 */
package com.drametix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class DeviceShell {
    private static ServerSocket server;

    private DeviceShell() {
    }

    /** Starts the server once, and tells the scripts its port. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String portFile = System.getenv("DRAMETIX_DEVICE_PORT_FILE");
        if (portFile != null)
            Files.write(Paths.get(portFile), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    List<String> args = new ArrayList<>();
                    int count = Integer.parseInt(in.readLine().trim());
                    for (int i = 0; i < count; i++)
                        args.add(in.readLine());
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                    out.print(run(args));
                    out.flush();
                } catch (IOException | RuntimeException e) {
                    if (server.isClosed())
                        return;
                }
            }
        }, "device-shell");
        accept.setDaemon(true);
        accept.start();
    }

    private static boolean installed(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static String run(List<String> args) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String tool = args.get(0);
        String verb = args.size() > 1 ? args.get(1) : "";
        String pkg = args.size() > 2 ? args.get(args.size() - ("grant".equals(verb) ? 2 : 1)) : "";
        if ("pm".equals(tool) && (verb.equals("enable") || verb.equals("disable") || verb.equals("clear") || verb.equals("grant"))) {
            if (!installed(pm, pkg))
                return "Error: Unknown package: " + pkg + "\n";
            switch (verb) {
                case "enable":
                case "disable":
                    boolean enable = verb.equals("enable");
                    // For "disable" this stub sets COMPONENT_ENABLED_STATE_DISABLED_USER, which
                    // the real pm sets for "disable-user"; the real "disable" sets
                    // COMPONENT_ENABLED_STATE_DISABLED.
                    pm.setApplicationEnabledSetting(pkg, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                    return String.format("Package %s new state: %s\n", pkg, enable ? "enabled" : "disabled");
                case "clear":
                    // the package's data goes, its data directory stays
                    Path data = Paths.get(shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.dataDir);
                    // Only the files under the data directory are deleted here, while the real pm
                    // clear also stops the package, whose processes stay listed in this stub.
                    try (Stream<Path> files = Files.walk(data)) {
                        files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(data)).forEach(f -> f.toFile().delete());
                    } catch (IOException e) {
                        return "Failed\n";
                    }
                    return "Success\n";
                default:
                    String permission = args.get(args.size() - 1);
                    PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg);
                    // Any permission the package requested is marked granted here, with no check
                    // of its kind, unlike the real pm grant, which refuses permissions that are
                    // not runtime ones.
                    for (int i = 0; info.requestedPermissions != null && i < info.requestedPermissions.length; i++)
                        if (info.requestedPermissions[i].equals(permission)) {
                            info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
                            return "";
                        }
                    return "Exception occurred while executing 'grant':\njava.lang.SecurityException: Package " + pkg
                            + " has not requested permission " + permission + "\n";
            }
        }
        if ("am".equals(tool) && verb.equals("start") && args.size() > 3 && args.get(2).equals("-n")) {
            ComponentName cmp = ComponentName.unflattenFromString(args.get(3));
            String answer = "Starting: Intent { cmp=" + args.get(3) + " }\n";
            Intent intent = new Intent().setComponent(cmp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (cmp == null || cmp.getClassName().isEmpty() || pm.resolveActivity(intent, 0) == null)
                return answer + "Error type 3\nError: Activity class {" + args.get(3) + "} does not exist.\n";
            app.startActivity(intent);
            List<ActivityManager.RunningAppProcessInfo> processes = running(app);
            processes.add(new ActivityManager.RunningAppProcessInfo(cmp.getPackageName(), 10000 + processes.size(),
                    new String[] {cmp.getPackageName()}));
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
            return answer;
        }
        if ("am".equals(tool) && verb.equals("force-stop")) {
            List<ActivityManager.RunningAppProcessInfo> processes = running(app);
            // Only a process named exactly as the package is dropped here, while the real am
            // force-stop stops every process of the package.
            processes.removeIf(p -> p.processName.equals(pkg));
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
            return "";
        }
        return tool + ": unknown command: " + String.join(" ", args) + "\n";
    }

    private static List<ActivityManager.RunningAppProcessInfo> running(Application app) {
        return new ArrayList<>(((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses());
    }
}
