package com.drametix.analyticsservice;

import android.os.Bundle;

interface AnalyticServiceAidlInterface {
    Bundle SetDataQueryTime(String requestPackage, long UTCDateTime, String target);
    Bundle RollbackDataQueryTime(String requestPackage, String target);
    Bundle GetUnreadData(String requestPackage, String target);
    Bundle QueryPeriodData(String requestPackage, String target, long fromUTCDateTime, long toUTCDateTime);
    Bundle EnableService(boolean enabled);
    Bundle EnableAnalysis(String packageName, String target, boolean enabled);
    Bundle QueryLatestData(String requestPackage, String target);
    Bundle QueryCount(String requestPackage, String target);
    Bundle QueryHistoryData(String requestPackage, String target);
    Bundle SetMonitoringInterval(String requestPackage, String target, String interval);
    Bundle SetHistoryCap(String requestPackage, String target, String historyCap);
    Bundle CleanHistoryData(String requestPackage, String target);
    Bundle ResetCountTo(String requestPackage, String target, int count);
    Bundle SetCriteria(String requestPackage, String target, String criteria);
    Bundle RegisterEvent(String recipientPackageName, String target, boolean registered);
}
