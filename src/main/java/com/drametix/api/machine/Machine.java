/*
 * Holds device-model name strings and public static boolean flags that say whether the running
 * Android device is each model. Every flag is computed once, when the class is first loaded, by
 * comparing an android.os.Build field with a model string after lowercasing both sides. Most flags
 * read Build.MODEL. HT380, EA510, EA630, HT730 and EA520 read Build.DEVICE instead. EA520 is the
 * only flag that uses a substring test rather than exact equality. The flags are not final, so any
 * code can reassign them after loading.
 */
package com.drametix.api.machine;

/*******************************************************************************
 *                                 Global definition
 ******************************************************************************/

public class Machine {
	/**
	 * Model name strings. The flags below lowercase them before comparing, so the case of each
	 * string has no effect on the match.
	 */
	public static final String MODEL_NUMBER_HT1 = "HT1";
	public static final String MODEL_NUMBER_H3 = "H3";
	public static final String MODEL_NUMBER_HT380 = "HT380";
	public static final String MODEL_NUMBER_HT510 = "HT510";

	public static final String MODEL_NUMBER_WD100 = "WD100";
	/**
	 * This value is lowercase while the others are uppercase, but WD200 still lowercases it, so
	 * the result is the same either way.
	 */
	public static final String MODEL_NUMBER_WD200 = "wd200";

	public static final String MODEL_NUMBER_PA700 = "PA700";
	public static final String MODEL_NUMBER_PA720 = "PA720";
	public static final String MODEL_NUMBER_PA726 = "PA726";
	public static final String MODEL_NUMBER_PA730 = "PA730";
	public static final String MODEL_NUMBER_PA760 = "PA760";

	public static final String MODEL_NUMBER_TB120 = "TB120";
	public static final String MODEL_NUMBER_TB128 = "TB128";
	public static final String MODEL_NUMBER_TB85 = "TB85";

	public static final String MODEL_NUMBER_EA300 = "EA300";
	public static final String MODEL_NUMBER_EA600 = "EA600";
	public static final String MODEL_NUMBER_EA602 = "EA602";
	public static final String MODEL_NUMBER_EA500 = "EA500";
	public static final String MODEL_NUMBER_EA502 = "EA502";
	public static final String MODEL_NUMBER_EA500_PLUS = "EA500Plus";
	public static final String MODEL_NUMBER_EA510 = "EA510";
	public static final String MODEL_NUMBER_EA560 = "EA560";
	/**
	 * The constant name ends in EA560_1 while its value is "EA601". The EA601 flag is built from
	 * it.
	 */
	public static final String MODEL_NUMBER_EA560_1 = "EA601";
	public static final String MODEL_NUMBER_EA320 = "EA320";
	public static final String MODEL_NUMBER_EA360 = "EA360";
	public static final String MODEL_NUMBER_EA630 = "EA630";

	/**
	 * Both sides are lowercased, so a Build.MODEL of "ht1" or "HT1" both set HT1 to true. At most
	 * one of these MODEL-based equality flags can be true for a given device.
	 */
	public static boolean HT1 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_HT1.toLowerCase());
	public static boolean H3 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_H3.toLowerCase());
	public static boolean HT510 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_HT510.toLowerCase());
	/**
	 * Unlike its neighbours, this flag tests Build.DEVICE rather than Build.MODEL, so a device
	 * whose MODEL is "HT380" but whose DEVICE differs leaves it false.
	 */
	public static boolean HT380 = android.os.Build.DEVICE.toLowerCase().equals(MODEL_NUMBER_HT380.toLowerCase());

	public static boolean WD100 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_WD100.toLowerCase());
	public static boolean WD200 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_WD200.toLowerCase());

	public static boolean PA700 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_PA700.toLowerCase());
	public static boolean PA720 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_PA720.toLowerCase());
	public static boolean PA726 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_PA726.toLowerCase());
	public static boolean PA730 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_PA730.toLowerCase());
	public static boolean PA760 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_PA760.toLowerCase());

	public static boolean TB120 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_TB120.toLowerCase());
	public static boolean TB128 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_TB128.toLowerCase());
	public static boolean TB85 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_TB85.toLowerCase());
	/**
	 * No model constant backs this flag; it compares Build.MODEL with a literal string. A model of
	 * "TB85Plus" sets this flag and leaves TB85 false.
	 */
	public static boolean TB85Plus = android.os.Build.MODEL.toLowerCase().equals("tb85plus");

	public static boolean EA300 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA300.toLowerCase());
	public static boolean EA320 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA320.toLowerCase());
	public static boolean EA600 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA600.toLowerCase());
	public static boolean EA602 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA602.toLowerCase());
	public static boolean EA500 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA500.toLowerCase());
	public static boolean EA502 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA502.toLowerCase());
	public static boolean EA500Plus = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA500_PLUS.toLowerCase());
	public static boolean EA360 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA360.toLowerCase());
	public static boolean EA560 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA560.toLowerCase());
	/**
	 * Reads MODEL_NUMBER_EA560_1, so it is true when Build.MODEL is "ea601" in any case.
	 */
	public static boolean EA601 = android.os.Build.MODEL.toLowerCase().equals(MODEL_NUMBER_EA560_1.toLowerCase());
	/**
	 * These three flags test Build.DEVICE, not Build.MODEL. HT730 uses a literal string, as
	 * TB85Plus does.
	 */
	public static boolean EA510 = android.os.Build.DEVICE.toLowerCase().equals(MODEL_NUMBER_EA510.toLowerCase());
	public static boolean EA630 = android.os.Build.DEVICE.toLowerCase().equals(MODEL_NUMBER_EA630.toLowerCase());
	public static boolean HT730 = android.os.Build.DEVICE.toLowerCase().equals("ht730");

	/**
	 * Substring match on Build.DEVICE: "ea520", "EA520" or any longer device name containing
	 * "ea520" all set this flag.
	 */
	public static boolean EA520 = android.os.Build.DEVICE.toLowerCase().contains("ea520");
}
