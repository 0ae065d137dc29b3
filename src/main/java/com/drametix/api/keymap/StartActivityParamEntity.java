package com.drametix.api.keymap;

/**
 * One extra (key, value) of the activity that a programmable key starts.
 */
public class StartActivityParamEntity {
	/**
	 * Both fields are set once in the constructor and never change.
	 */
	private final String startActivityKey;
	private final String startActivityValue;

	public StartActivityParamEntity(String key, String value) {
		startActivityKey = key;
		startActivityValue = value;
	}

	public String getStartActivityKey() {
		return startActivityKey;
	}

	public String getStartActivityValue() {
		return startActivityValue;
	}
}
