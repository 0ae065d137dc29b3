/*
 * Gathers the settings of one programmable key: its name, its code as text, a wake-up value,
 * optional down and up broadcasts, and an ordered list of extras for the activity the key starts.
 */
package com.drametix.api.keymap;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of keys_config.txt: its code, wake-up flag, key down/up broadcasts and start-activity params.
 */
public class ProgramKeyEntity {
	private String keyName;
	private String keyCode;
	private int wakeUp;
	/**
	 * Both broadcast entities stay null until they are set, so readers must check for null before
	 * using them.
	 */
	private BroadcastKeyDownEntity keyDownEntity;
	private BroadcastKeyUpEntity keyUpEntity;
	private List<StartActivityParamEntity> startActivityParamEntities = new ArrayList<StartActivityParamEntity>();

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	public int getWakeUp() {
		return wakeUp;
	}

	public void setWakeUp(int wakeUp) {
		this.wakeUp = wakeUp;
	}

	public BroadcastKeyDownEntity getKeyDownEntity() {
		return keyDownEntity;
	}

	public void setKeyDownEntity(BroadcastKeyDownEntity keyDownEntity) {
		this.keyDownEntity = keyDownEntity;
	}

	public BroadcastKeyUpEntity getKeyUpEntity() {
		return keyUpEntity;
	}

	public void setKeyUpEntity(BroadcastKeyUpEntity keyUpEntity) {
		this.keyUpEntity = keyUpEntity;
	}

	/**
	 * Returns the live list. Entries come only from addStartActivityParamEntities, and each call
	 * appends one pair in order, duplicates included.
	 */
	public List<StartActivityParamEntity> getStartActivityParamEntities() {
		return startActivityParamEntities;
	}

	public void addStartActivityParamEntities(String key, String value) {
		startActivityParamEntities.add(new StartActivityParamEntity(key, value));
	}
}
