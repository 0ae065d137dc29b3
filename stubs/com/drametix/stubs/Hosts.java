/*
 * The host's part, not part of the SDK: installs the packages of the device's services and
 * companion apps in Robolectric's PackageManager and binds each stand-in to the exact Intent the
 * SDK builds. The README's example and the tests call register() alike.
 */
package com.drametix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.drametix.dmservice.BatteryService;
import com.drametix.dmservice.ClockService;

public final class Hosts {
    public static final String DMSERVICE = "com.drametix.dmservice";

    private Hosts() {
    }

    /** Registers every stand-in with the application, as the device would have them. */
    public static void register(Application app) {
        install(app, DMSERVICE);
        bindDm(app, "battery", new BatteryService(app));
        bindDm(app, "clock", new ClockService());
    }

    /** Installs a package, so that the SDK's checks find it. */
    public static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Binds a dmservice stand-in to com.drametix.dmservice.action.&lt;name&gt;. */
    public static void bindDm(Application app, String name, IBinder binder) {
        bind(app, new Intent().setAction(DMSERVICE + ".action." + name).setPackage(DMSERVICE), binder);
    }

    /** Binds a stand-in to the exact Intent a ServiceHandler builds. */
    public static void bind(Application app, Intent intent, IBinder binder) {
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : new ComponentName(pkg, binder.getClass().getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }
}
