/*
 * Holds string names for analytics item kinds, such as warm boot, WWAN, Wi-Fi, battery, storage,
 * drop and USB insert.
 */
package com.drametix.api.analytics;

class AnalyticsItem
{
	public static final String WARM_BOOT = "WarmBoot";
	public static final String WWAN = "Wwan";
	public static final String WIFI = "Wifi";
	public static final String BATTERY = "Battery";	
	public static final String STORAGE = "Storage";
	public static final String DROP = "Drop";
	public static final String USB_INSERT = "UsbInsert";

}
