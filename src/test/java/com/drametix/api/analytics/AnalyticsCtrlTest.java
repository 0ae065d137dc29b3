package com.drametix.api.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.analyticsservice.AnalyticsService;
import com.drametix.stubs.Hosts;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests AnalyticsCtrl against the analytics service object that Hosts registers. Settings sent by
 * the controller are checked in the service's settings map, and records injected with
 * SERVICE.record are read back through the query methods. The controller is a singleton and the
 * service is held in a static, so tests that count or list records first clean the history or
 * reset the count.
 */
public class AnalyticsCtrlTest extends HostTestCase {
    private static final String PKG = "com.example.fleet";
    private static final AnalyticsService SERVICE = Hosts.ANALYTICS_SERVICE;

    /**
     * Builds the payload of one record. The tests identify records by this Level value.
     */
    private static Bundle level(int level) {
        Bundle b = new Bundle();
        b.putInt("Level", level);
        return b;
    }

    /**
     * History results carry their records under HistoryList. A Bundle without that key yields null
     * here.
     */
    private static List<Bundle> history(Bundle b) {
        ArrayList<Bundle> list = b.getParcelableArrayList("HistoryList");
        return list;
    }

    @Test
    public void sendsSettingsToTheService() {
        AnalyticsCtrl analytics = AnalyticsCtrl.getInstance(app);
        assertOk(analytics.enableService(false));
        // Disabling is checked before re-enabling, so the calls that follow run with the service
        // on.
        assertFalse(SERVICE.serviceEnabled);
        assertOk(analytics.enableService(true));
        assertOk(analytics.enableAnalysis(PKG, AnalyticsItem.WIFI, true));
        assertOk(analytics.setMonitoringInterval(PKG, AnalyticsItem.WIFI, "60"));
        assertOk(analytics.setHistoryCap(PKG, AnalyticsItem.WIFI, "500"));
        assertOk(analytics.setCriteria(PKG, AnalyticsItem.WIFI, "rssi<-80"));
        assertOk(analytics.registerEvent(PKG, AnalyticsItem.WIFI, true));
        // Settings are stored under keys of the form item.setting. Event registration also adds
        // the package to the key.
        assertEquals(true, SERVICE.settings.get("Wifi.Analysis"));
        assertEquals("60", SERVICE.settings.get("Wifi.Interval"));
        assertEquals("500", SERVICE.settings.get("Wifi.HistoryCap"));
        assertEquals("rssi<-80", SERVICE.settings.get("Wifi.Criteria"));
        assertEquals(true, SERVICE.settings.get("Wifi.Event." + PKG));

        SERVICE.record(AnalyticsItem.WIFI, 1000L, level(1));
        // Resetting overrides the recorded count: one record was just made, yet the count reads 7.
        assertOk(analytics.resetCountTo(PKG, AnalyticsItem.WIFI, 7));
        assertEquals(7, analytics.queryCount(PKG, AnalyticsItem.WIFI).getInt("Count"));
        assertOk(analytics.cleanHistoryData(PKG, AnalyticsItem.WIFI));
        assertTrue(history(analytics.queryHistoryData(PKG, AnalyticsItem.WIFI)).isEmpty());
    }

    @Test
    public void queriesTheRecordedData() {
        AnalyticsCtrl analytics = AnalyticsCtrl.getInstance(app);
        // Cleaning the history and zeroing the count first keep records left by other tests out of
        // the counts below.
        assertOk(analytics.cleanHistoryData(PKG, AnalyticsItem.DROP));
        assertOk(analytics.resetCountTo(PKG, AnalyticsItem.DROP, 0));
        SERVICE.record(AnalyticsItem.DROP, 1000L, level(1));
        SERVICE.record(AnalyticsItem.DROP, 2000L, level(2));
        SERVICE.record(AnalyticsItem.DROP, 3000L, level(3));

        assertEquals(3, analytics.queryLatestData(PKG, AnalyticsItem.DROP).getInt("Level"));
        assertEquals(3, analytics.queryCount(PKG, AnalyticsItem.DROP).getInt("Count"));
        assertEquals(3, history(analytics.queryHistoryData(PKG, AnalyticsItem.DROP)).size());
        // With records at 1000, 2000 and 3000, the span from 1500 to 3000 yields two, so the upper
        // bound is inclusive.
        assertEquals(2, history(analytics.QueryPeriodData(PKG, AnalyticsItem.DROP, 1500L, 3000L)).size());

        // With the query time at 2000, only the record at 3000 is unread. Reading it advances the
        // mark, so the second read is empty, and the rollback restores the earlier mark.
        assertOk(analytics.SetDataQueryTime(PKG, 2000L, AnalyticsItem.DROP));
        assertEquals(1, history(analytics.GetUnreadData(PKG, AnalyticsItem.DROP)).size());
        assertTrue(history(analytics.GetUnreadData(PKG, AnalyticsItem.DROP)).isEmpty());
        assertOk(analytics.RollbackDataQueryTime(PKG, AnalyticsItem.DROP));
        assertEquals(1, history(analytics.GetUnreadData(PKG, AnalyticsItem.DROP)).size());
    }

    @Test
    public void historyCapLimitsTheKeptRecords() {
        AnalyticsCtrl analytics = AnalyticsCtrl.getInstance(app);
        assertOk(analytics.cleanHistoryData(PKG, AnalyticsItem.STORAGE));
        assertOk(analytics.setMonitoringInterval(PKG, AnalyticsItem.STORAGE, "30"));
        assertOk(analytics.setHistoryCap(PKG, AnalyticsItem.STORAGE, "2"));
        for (int i = 1; i <= 3; i++)
            SERVICE.record(AnalyticsItem.STORAGE, i * 1000L, level(i));
        List<Bundle> kept = history(analytics.queryHistoryData(PKG, AnalyticsItem.STORAGE));
        assertEquals(2, kept.size());
        // With a cap of 2 and records at levels 1, 2 and 3, the oldest record is dropped, so the
        // first kept record has level 2.
        assertEquals(2, kept.get(0).getInt("Level"));
        assertEquals("30", SERVICE.settings.get("Storage.Interval"));
    }

    @Test
    public void exportsHistoryDataToCsvFiles() throws IOException {
        AnalyticsCtrl analytics = AnalyticsCtrl.getInstance(app);
        assertOk(analytics.cleanHistoryData(PKG, AnalyticsItem.BATTERY));
        SERVICE.record(AnalyticsItem.BATTERY, 1000L, level(80));
        SERVICE.record(AnalyticsItem.BATTERY, 2000L, level(79));
        File folder = new File(app.getCacheDir(), "analytics");

        assertOk(analytics.exportHistoryData(folder.getPath()));
        // Each item gets its own csv file: a DateTime;Level header, then one time;level row per
        // record in time order.
        List<String> lines = Files.readAllLines(new File(folder, "battery.csv").toPath());
        assertEquals(List.of("DateTime;Level", "1000;80", "2000;79"), lines);
        // A file is also written for an item that this test recorded nothing for.
        assertTrue(new File(folder, "warm_boot.csv").exists());
        // a folder that cannot be made: no file can be written in it
        assertError(analytics.exportHistoryData(new File(folder, "battery.csv/analytics").getPath()));
    }

    @Test
    public void refusesEmptyArguments() {
        AnalyticsCtrl analytics = AnalyticsCtrl.getInstance(app);
        // An empty package, item, cap or folder, and a null interval, are each refused with
        // errorCode 1.
        assertError(analytics.SetDataQueryTime("", 0L, AnalyticsItem.WIFI));
        assertError(analytics.queryLatestData(PKG, ""));
        assertError(analytics.setHistoryCap(PKG, AnalyticsItem.WIFI, ""));
        assertError(analytics.setMonitoringInterval(PKG, AnalyticsItem.WIFI, null));
        assertError(analytics.exportHistoryData(""));
    }
}
