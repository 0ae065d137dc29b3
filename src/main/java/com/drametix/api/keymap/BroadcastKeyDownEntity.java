/*
 * Holds a key-down broadcast as an action name plus an ordered list of key/value extras, built up
 * one pair at a time through addDownParams.
 */
package com.drametix.api.keymap;

import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast a programmable key sends on key down, with its extras.
 */
public class BroadcastKeyDownEntity {
	private String actionName;
	private List<DownParam> downParams = new ArrayList<DownParam>();

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public List<DownParam> getDownParams() {
		return downParams;
	}

	/**
	 * Appends a new pair. A repeated key is kept as a second entry, in call order.
	 */
	public void addDownParams(String key, String value) {
		DownParam param = new DownParam();
		param.downKey = key;
		param.downValue = value;
		downParams.add(param);
	}

	public static class DownParam {
		public String downKey;
		public String downValue;
	}
}
