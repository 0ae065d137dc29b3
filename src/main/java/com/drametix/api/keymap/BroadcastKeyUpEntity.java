/*
 * Holds a key-up broadcast as an action name plus an ordered list of key/value extras, added one
 * pair at a time.
 */
package com.drametix.api.keymap;

import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast a programmable key sends on key up, with its extras.
 */
public class BroadcastKeyUpEntity {
	private String actionName;
	private List<UpParam> upParams = new ArrayList<UpParam>();

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * Hands out the list itself, not a copy, so a caller's edits change this entity.
	 */
	public List<UpParam> getUpParams() {
		return upParams;
	}

	public void addUpParams(String key, String value) {
		UpParam param = new UpParam();
		param.upKey = key;
		param.upValue = value;
		upParams.add(param);
	}

	public static class UpParam {
		public String upKey;
		public String upValue;
	}
}
