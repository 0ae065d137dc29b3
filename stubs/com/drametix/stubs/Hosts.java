/*
 * The host's part, not part of the SDK: installs the packages of the device's services and
 * companion apps in Robolectric's PackageManager and binds each stand-in to the exact Intent the
 * SDK builds. The README's example and the tests call register() alike.
 */
package com.drametix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Base64;

import com.drametix.analyticsservice.AnalyticsService;
import com.drametix.appctrlservice.AppCtrlService;
import com.drametix.dmiservice.DmiService;
import com.drametix.dmservice.ApnService;
import com.drametix.dmservice.BatteryService;
import com.drametix.dmservice.BluetoothService;
import com.drametix.dmservice.ClockService;
import com.drametix.dmservice.DebuggingService;
import com.drametix.dmservice.DisplayService;
import com.drametix.dmservice.DmiModuleService;
import com.drametix.dmservice.FileManagerService;
import com.drametix.dmservice.GeneralService;
import com.drametix.dmservice.KeymapService;
import com.drametix.dmservice.LocationService;
import com.drametix.dmservice.MemoryService;
import com.drametix.dmservice.PowerService;
import com.drametix.dmservice.ScannerService;
import com.drametix.dmservice.SettingsService;
import com.drametix.dmservice.WlanAdvancedService;
import com.drametix.dmservice.WlanService;
import com.drametix.programmablekey.ProgrammableKeyService;
import com.drametix.rfid2key.Rfid2KeyApp;
import com.drametix.scanservice.UsuScanService;
import com.drametix.stagego2.StageGoApp;
import com.drametix.usus.ApiReceiver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;

public final class Hosts {
    public static final String DMSERVICE = "com.drametix.dmservice";
    public static final String DMISERVICE = "com.drametix.dmiservice";
    public static final String ANALYTICS = "com.drametix.analyticsservice";
    public static final String PROGRAMMABLE_KEY = "com.drametix.programmablekey";
    public static final String APP_CTRL = AppCtrlService.PACKAGE;

    // One stand-in of each host for the life of the sandbox: the SDK keeps its bindings in statics.
    public static final BatteryService BATTERY = new BatteryService();
    public static final BluetoothService BLUETOOTH = new BluetoothService();
    public static final SettingsService SETTINGS = new SettingsService();
    public static final PowerService POWER = new PowerService();
    public static final DebuggingService DEBUGGING = new DebuggingService();
    public static final MemoryService MEMORY = new MemoryService();
    public static final LocationService LOCATION = new LocationService();
    public static final ClockService CLOCK = new ClockService();
    public static final DisplayService DISPLAY = new DisplayService();
    public static final ApnService APN = new ApnService();
    public static final WlanService WLAN = new WlanService();
    public static final WlanAdvancedService WLAN_ADVANCED = new WlanAdvancedService();
    public static final ScannerService SCANNER = new ScannerService();
    public static final DmiModuleService DMI = new DmiModuleService();
    public static final DmiModuleService DCMO = new DmiModuleService();
    public static final FileManagerService FILE_MANAGER = new FileManagerService();
    public static final DmiService DMI_SERVICE = new DmiService();
    public static final AnalyticsService ANALYTICS_SERVICE = new AnalyticsService();
    public static final KeymapService KEYMAP = new KeymapService();
    public static final ProgrammableKeyService PROGRAMMABLE_KEY_SERVICE = new ProgrammableKeyService();
    public static final GeneralService GENERAL = new GeneralService();
    public static final Rfid2KeyApp RFID2KEY = new Rfid2KeyApp();
    public static final StageGoApp STAGEGO = new StageGoApp();
    public static final ApiReceiver USUS = new ApiReceiver();
    public static final UsuScanService USU_SCANNER = new UsuScanService();
    public static final String ELAUNCHER = "com.ute.eu.ELauncher";

    private Hosts() {
    }

    /** Registers every stand-in with the application, as the device would have them. */
    public static void register(Application app) {
        install(app, DMSERVICE);
        bindDm(app, "battery", BATTERY);
        bindDm(app, "bluetooth", BLUETOOTH);
        bindDm(app, "audio", SETTINGS.audio);
        bindDm(app, "Power", POWER);
        bindDm(app, "nfc", SETTINGS.nfc);
        bindDm(app, "security", SETTINGS.security);
        bindDm(app, "debugging", DEBUGGING);
        bindDm(app, "developmentsetting", SETTINGS.development);
        bindDm(app, "memory", MEMORY);
        bindDm(app, "location", LOCATION);
        bindDm(app, "clock", CLOCK);
        bindDm(app, "display", DISPLAY);
        bindDm(app, "apn", APN);
        bindDm(app, "wlan", WLAN);
        bindDm(app, "wlanadvanced", WLAN_ADVANCED);
        bindDm(app, "scanner", SCANNER);
        bindDm(app, "dmi", DMI);
        bindDm(app, "Dcmo", DCMO);
        bindDm(app, "filemanager", FILE_MANAGER);
        bindDm(app, "keymap", KEYMAP);
        bindDm(app, "general", GENERAL);

        // dmiservice: bound by package (HT730, WD200) or by its component (where it is installed);
        // the package itself is installed only on the devices that have it.
        String dmiAction = DMISERVICE + ".action.bind";
        bind(app, new Intent(dmiAction).setPackage(DMISERVICE), DMI_SERVICE);
        bind(app, new Intent(dmiAction).setComponent(new ComponentName(DMISERVICE, DMISERVICE + ".DmiService")), DMI_SERVICE);

        // the programmable-key service: com.android.settings on HT730, its hijack service on WD200,
        // and the com.drametix.programmablekey app where that is installed
        String keyAction = PROGRAMMABLE_KEY + ".action.bind";
        bind(app, new Intent(keyAction).setPackage("com.android.settings"), PROGRAMMABLE_KEY_SERVICE.settings);
        bind(app, new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.hijack.service.IProgrammableKeyService")), PROGRAMMABLE_KEY_SERVICE.hijack);
        bind(app, new Intent(keyAction).setComponent(new ComponentName(PROGRAMMABLE_KEY,
                PROGRAMMABLE_KEY + ".ProgrammableKeyService")), PROGRAMMABLE_KEY_SERVICE.api);

        // the app-control service, whose engine is the SDK's own AppCtrl
        new AppCtrlService(app);
        install(app, APP_CTRL);
        bind(app, new Intent("com.drametix.appctrlapi.aidl").setPackage(APP_CTRL), AppCtrlService.binder);
        // the device's pm and am tools
        try {
            DeviceShell.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // companion apps answering broadcasts
        install(app, Rfid2KeyApp.PACKAGE);
        receive(app, RFID2KEY, Rfid2KeyApp.filter());
        install(app, StageGoApp.PACKAGE);
        receive(app, STAGEGO, StageGoApp.filter());
        install(app, ApiReceiver.PACKAGE);
        receive(app, USUS, ApiReceiver.filter());
        // the device's own key for the config files it shares with the SDK (Encryption)
        if (SystemProperties.get("ro.drametix.config_key").isEmpty()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            SystemProperties.set("ro.drametix.config_key", Base64.encodeToString(key, Base64.NO_WRAP));
        }
        receive(app, USU_SCANNER, UsuScanService.filter());
        // ELauncher only reads the files the SDK writes; it is installed with its home activity
        install(app, ELAUNCHER).versionCode = 10400;
        ComponentName launcher = new ComponentName(ELAUNCHER, ELAUNCHER + ".Launcher");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(ELAUNCHER, ELAUNCHER + ".ReloadConfigActivity"));

        install(app, ANALYTICS);
        bind(app, new Intent(ANALYTICS + ".action.API").setPackage(ANALYTICS), ANALYTICS_SERVICE);
    }

    /** Installs a package, so that the SDK's checks find it. */
    public static PackageInfo install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
    }

    /** Registers a companion app's receiver; the SDK's requests come from another app. */
    public static void receive(Application app, BroadcastReceiver receiver, IntentFilter filter) {
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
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
