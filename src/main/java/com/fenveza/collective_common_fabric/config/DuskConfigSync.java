package com.fenveza.collective_common_fabric.config;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * While a player is on a server, the server's values of synced entries are in force. The player's
 * own values are kept aside, so that the file keeps them.
 */
public class DuskConfigSync {

	private static final Map<DuskConfigMod, JsonObject> serverValues = new HashMap<>();
	// An entry holds a server value while it has an own value here.
	private static final Map<DuskConfigEntry, Object> ownValues = new HashMap<>();
	private static final Map<DuskConfigEntry, Object> givenValues = new HashMap<>();

	/**
	 * Called with the values that the server sent, and with an empty object when the player
	 * leaves.
	 */
	public static void setServerValues(DuskConfigMod configMod, JsonObject values) {
		DuskConfigSync.restoreOwnValues(configMod);
		serverValues.put(configMod, values);
		DuskConfigSync.applyServerValues(configMod);
	}

	public static void applyServerValues(DuskConfigMod configMod) {
		JsonObject values = serverValues.getOrDefault(configMod, new JsonObject());
		for (DuskConfigEntry entry : configMod.entries) {
			if (!entry.sync || !values.has(entry.getName())) {
				continue;
			}
			if (!ownValues.containsKey(entry)) {
				ownValues.put(entry, entry.getValue());
			}
			if (DuskConfigFile.readValue(entry, values.get(entry.getName()))) {
				givenValues.put(entry, entry.getValue());
			} else {
				entry.setValue(ownValues.remove(entry));
				givenValues.remove(entry);
			}
		}
	}

	public static void restoreOwnValues(DuskConfigMod configMod) {
		for (DuskConfigEntry entry : configMod.entries) {
			if (ownValues.containsKey(entry)) {
				entry.setValue(ownValues.remove(entry));
				givenValues.remove(entry);
			}
		}
	}

	/**
	 * A value that no longer equals what the server gave was edited by the player.
	 */
	public static void keepEditedValuesAsOwn(DuskConfigMod configMod) {
		for (DuskConfigEntry entry : configMod.entries) {
			if (ownValues.containsKey(entry) && !Objects.equals(entry.getValue(), givenValues.get(entry))) {
				ownValues.put(entry, entry.getValue());
			}
		}
	}

	public static Object getValueToSave(DuskConfigEntry entry) {
		if (ownValues.containsKey(entry)) {
			return ownValues.get(entry);
		}
		return entry.getValue();
	}
}
