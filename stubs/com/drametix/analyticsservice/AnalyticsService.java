/*
 * Stand-in for the device's analytics service (package com.drametix.analyticsservice, action
 * .action.API), not part of the SDK. It keeps the records the host gives it per target (each a
 * Bundle with DateTime and its columns) and the settings the SDK sends, and answers the queries
 * from them.
 */
package com.drametix.analyticsservice;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsService extends AnalyticServiceAidlInterface.Stub {
    public boolean serviceEnabled = true;
    /** Settings by "<target>.<name>", such as "Battery.Interval". */
    public final Map<String, Object> settings = new HashMap<>();
    private final Map<String, List<Bundle>> mRecords = new HashMap<>();
    private final Map<String, Integer> mCounts = new HashMap<>();
    private final Map<String, long[]> mQueryTimes = new HashMap<>(); // {current, previous}

    /** The host's part: the device recorded an event of this target. */
    public synchronized void record(String target, long dateTime, Bundle columns) {
        Bundle record = new Bundle(columns);
        record.putLong("DateTime", dateTime);
        records(target).add(record);
        mCounts.merge(target, 1, Integer::sum);
        Object cap = settings.get(target + ".HistoryCap");
        if (cap != null)
            while (records(target).size() > Integer.parseInt(cap.toString()))
                records(target).remove(0);
    }

    private List<Bundle> records(String target) {
        return mRecords.computeIfAbsent(target, t -> new ArrayList<>());
    }

    private static Bundle history(List<Bundle> list) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("HistoryList", new ArrayList<>(list));
        return b;
    }

    private Bundle keep(String target, String name, Object value) {
        settings.put(target + "." + name, value);
        return new Bundle();
    }

    private List<Bundle> between(String target, long from, long to) {
        List<Bundle> list = new ArrayList<>();
        for (Bundle r : records(target))
            if (r.getLong("DateTime") >= from && r.getLong("DateTime") <= to)
                list.add(r);
        return list;
    }

    @Override
    public synchronized Bundle SetDataQueryTime(String requestPackage, long UTCDateTime, String target) {
        long[] times = mQueryTimes.computeIfAbsent(requestPackage + "/" + target, k -> new long[2]);
        times[1] = times[0];
        times[0] = UTCDateTime;
        return new Bundle();
    }

    @Override
    public synchronized Bundle RollbackDataQueryTime(String requestPackage, String target) {
        long[] times = mQueryTimes.computeIfAbsent(requestPackage + "/" + target, k -> new long[2]);
        times[0] = times[1];
        return new Bundle();
    }

    @Override
    public synchronized Bundle GetUnreadData(String requestPackage, String target) {
        long[] times = mQueryTimes.computeIfAbsent(requestPackage + "/" + target, k -> new long[2]);
        List<Bundle> unread = between(target, times[0] + 1, Long.MAX_VALUE);
        if (!unread.isEmpty()) {
            times[1] = times[0];
            times[0] = unread.get(unread.size() - 1).getLong("DateTime");
        }
        return history(unread);
    }

    @Override
    public synchronized Bundle QueryPeriodData(String requestPackage, String target, long fromUTCDateTime, long toUTCDateTime) {
        return history(between(target, fromUTCDateTime, toUTCDateTime));
    }

    @Override
    public synchronized Bundle EnableService(boolean enabled) {
        serviceEnabled = enabled;
        return new Bundle();
    }

    @Override
    public synchronized Bundle EnableAnalysis(String packageName, String target, boolean enabled) {
        return keep(target, "Analysis", enabled);
    }

    @Override
    public synchronized Bundle QueryLatestData(String requestPackage, String target) {
        List<Bundle> list = records(target);
        return list.isEmpty() ? new Bundle() : new Bundle(list.get(list.size() - 1));
    }

    @Override
    public synchronized Bundle QueryCount(String requestPackage, String target) {
        Bundle b = new Bundle();
        b.putInt("Count", mCounts.getOrDefault(target, 0));
        return b;
    }

    @Override
    public synchronized Bundle QueryHistoryData(String requestPackage, String target) {
        return history(records(target));
    }

    @Override
    public synchronized Bundle SetMonitoringInterval(String requestPackage, String target, String interval) {
        return keep(target, "Interval", interval);
    }

    @Override
    public synchronized Bundle SetHistoryCap(String requestPackage, String target, String historyCap) {
        return keep(target, "HistoryCap", historyCap);
    }

    @Override
    public synchronized Bundle CleanHistoryData(String requestPackage, String target) {
        records(target).clear();
        return new Bundle();
    }

    @Override
    public synchronized Bundle ResetCountTo(String requestPackage, String target, int count) {
        mCounts.put(target, count);
        return new Bundle();
    }

    @Override
    public synchronized Bundle SetCriteria(String requestPackage, String target, String criteria) {
        return keep(target, "Criteria", criteria);
    }

    @Override
    public synchronized Bundle RegisterEvent(String recipientPackageName, String target, boolean registered) {
        return keep(target, "Event." + recipientPackageName, registered);
    }
}
