/*
 * Reads and writes a mod's JSON config, holding a top-level "//" header plus one object per entry
 * with an optional "//" comment and a "value". load handles three cases: list-only mods, which
 * take their enable state from the toggle list; disabled mods, which read only the enable entry;
 * and full mods. For full mods it runs migration, writes defaults for a missing file, and moves an
 * unreadable file aside. It then reads each entry and rewrites the file whenever something was
 * missing, invalid, flat, or extra, or the header differs. Every write calls
 * DuskConfigSync.keepEditedValuesAsOwn before serialising. reload calls restoreOwnValues before
 * load and applyServerValues after it.
 */
package com.fenveza.collective_common_neoforge.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.fenveza.collective_common_neoforge.data.Constants;
import com.fenveza.collective_common_neoforge.functions.ColourFunctions;
import com.fenveza.collective_common_neoforge.functions.ConfigFunctions;
import com.fenveza.collective_common_neoforge.functions.DataFunctions;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class DuskConfigFile {

	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static void load(DuskConfigMod configMod) {
		if (configMod.isListOnly) {
			configMod.enableEntry.setValue(!DuskConfigModToggles.isDisabledInList(DataFunctions.getGameConfigDirectoryPath(), configMod.modid));
			return;
		}
		if (configMod.isDisabled) {
			loadEnableValue(configMod);
			return;
		}
		// Migration can require a rewrite even when every entry reads cleanly.
		boolean rewrite = DuskConfigMigration.importOldConfigFiles(configMod);
		if (!Files.exists(configMod.path)) {
			// With no file, every entry counts as new and the defaults are written out.
			for (DuskConfigEntry entry : configMod.entries) {
				configMod.entriesNewInFile.add(entry.getName());
			}
			resetValues(configMod);
			write(configMod);
			return;
		}
		JsonObject json;
		try {
			json = ConfigFunctions.readConfigJson(configMod.path);
		}
		catch (Exception ex) {
			resetValues(configMod);
			// The broken file is renamed to modid.json.unreadable, replacing any earlier copy, and
			// only then is the default config written over the path.
			Path unreadablePath = configMod.path.resolveSibling(configMod.modid + ".json.unreadable");
			try {
				Files.move(configMod.path, unreadablePath, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ignored) {
				Constants.LOG.warn("[" + configMod.name +"] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + ") and unable to keep a copy of it, so it was left untouched. The default settings are used until it is fixed.");
				// If the move fails, no write happens, so the unreadable file is not overwritten
				// while the defaults stay in memory.
				return;
			}
			Constants.LOG.warn("[" + configMod.name +"] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + "). It was kept as " + unreadablePath.getFileName() + " and a default config was written.");
			write(configMod);
			return;
		}
		if (DuskConfigMigration.addMergedOldSettings(configMod, json)) {
			rewrite = true;
		}
		// The header is not counted. Example: the header plus 5 keys, of which only 4 match
		// entries, gives found 4 against 5, and the rewrite drops the unknown key.
		int settingCount = json.size();
		if (json.has("//")) {
			settingCount--;
			if (!getFileHeader(configMod).equals(ConfigFunctions.getValueString(json.get("//")))) {
				rewrite = true;
			}
		}
		else {
			rewrite = true;
		}
		int found = 0;
		for (DuskConfigEntry entry : configMod.entries) {
			JsonElement jsonEntry = json.get(entry.getName());
			if (jsonEntry == null) {
				configMod.entriesNewInFile.add(entry.getName());
				entry.resetValue();
				rewrite = true;
				continue;
			}
			found++;
			// A value that cannot be read resets that entry only; the rest of the file still
			// loads.
			if (!readValue(entry, ConfigFunctions.getEntryValue(jsonEntry))) {
				entry.resetValue();
				rewrite = true;
				continue;
			}
			// A value stored flat rather than as a nested object is accepted, but the file is
			// rewritten in nested form.
			if (!ConfigFunctions.isNestedEntry(jsonEntry)) {
				rewrite = true;
			}
		}
		if (rewrite || found != settingCount) {
			write(configMod);
		}
	}

	public static void write(DuskConfigMod configMod) {
		if (configMod.isListOnly) {
			return;
		}
		if (configMod.isDisabled) {
			writeValue(configMod, configMod.enableEntry);
			return;
		}
		DuskConfigSync.keepEditedValuesAsOwn(configMod);
		JsonObject json = new JsonObject();
		json.addProperty("//", getFileHeader(configMod));
		for (DuskConfigEntry entry : configMod.entries) {
			json.add(entry.getName(), getJsonEntry(entry));
		}
		writeJson(configMod, json);
	}

	private static void loadEnableValue(DuskConfigMod configMod) {
		try {
			// Any read failure is ignored, so the enable entry keeps its current value.
			JsonElement jsonEntry = ConfigFunctions.readConfigJson(configMod.path).get(configMod.enableEntry.getName());
			if (jsonEntry != null) {
				readValue(configMod.enableEntry, ConfigFunctions.getEntryValue(jsonEntry));
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * Merges one entry into the existing file and keeps every other key. write uses this for
	 * disabled mods so their other settings survive. If the file cannot be read, nothing is saved.
	 */
	public static void writeValue(DuskConfigMod configMod, DuskConfigEntry entry) {
		if (configMod.isListOnly) {
			return;
		}
		JsonObject json;
		try {
			json = ConfigFunctions.readConfigJson(configMod.path);
		}
		catch (Exception ex) {
			Constants.LOG.warn("["+ configMod.name +"] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + "), so " + entry.getName() + " was not saved.");
			return;
		}
		DuskConfigSync.keepEditedValuesAsOwn(configMod);
		json.add(entry.getName(), getJsonEntry(entry));
		writeJson(configMod, json);
	}

	/**
	 * Returns false, leaving every value untouched, when an existing file does not parse. A
	 * missing file continues, and load then writes the defaults.
	 */
	public static boolean reload(DuskConfigMod configMod) {
		if (Files.exists(configMod.path)) {
			try {
				ConfigFunctions.readConfigJson(configMod.path);
			}
			catch (Exception ignored) {
				return false;
			}
		}
		DuskConfigSync.restoreOwnValues(configMod);
		load(configMod);
		DuskConfigSync.applyServerValues(configMod);
		return true;
	}

	private static JsonObject getJsonEntry(DuskConfigEntry entry) {
		JsonObject jsonEntry = new JsonObject();
		String comment = entry.getComment();
		// Entries with no description, range, options or order get no "//" key.
		if (!comment.isEmpty()) {
			jsonEntry.addProperty("//", comment);
		}
		jsonEntry.add("value", gson.toJsonTree(DuskConfigSync.getValueToSave(entry)));
		return jsonEntry;
	}

	private static void writeJson(DuskConfigMod configMod, JsonObject json) {
		try {
			StringWriter stringWriter = new StringWriter();
			JsonWriter jsonWriter = new JsonWriter(stringWriter);
			jsonWriter.setIndent("\t");
			gson.toJson(json, jsonWriter);
			// The directory is created first, so a fresh config folder does not make the write
			// fail.
			Files.createDirectories(configMod.path.getParent());
			Files.writeString(configMod.path, stringWriter.toString());
		}
		catch (IOException ex) {
			Constants.LOG.warn("["+ configMod.name +"] Unable to save " + configMod.path.getFileName() + " (" + ex.getMessage() + ").");
		}
	}

	private static String getFileHeader(DuskConfigMod configMod) {
		return "These settings are easier to change in-game! Mod List -> " + configMod.name + " -> Config";
	}

	private static void resetValues(DuskConfigMod configMod) {
		for (DuskConfigEntry entry : configMod.entries) {
			entry.resetValue();
		}
	}

	/**
	 * Returns false on any rejected value: no matching option, a Gson failure, null, a number out
	 * of range or an unreadable RGB colour. load then resets the entry. Option entries match the
	 * string form without regard to case. Registry and order values are stored and then
	 * normalised, e.g. " a ,, b" becomes "a,b".
	 */
	static boolean readValue(DuskConfigEntry entry, JsonElement value) {
		if (entry.hasOptions()) {
			String option = entry.findOption(ConfigFunctions.getValueString(value));
			if (option == null) {
				return false;
			}
			entry.setOption(option);
			return true;
		}
		Object readValue;
		try {
			readValue = gson.fromJson(value, entry.getGenericType());
		}
		catch (Exception ignored) {
			return false;
		}
		if (readValue == null) {
			return false;
		}
		if (readValue instanceof Number number && !entry.isValidNumber(number)) {
			return false;
		}
		if (entry.isRgb()) {
			int colour = ColourFunctions.getRgbColour(String.valueOf(readValue));
			if (colour == -1) {
				return false;
			}
			readValue = ColourFunctions.getRgbString(colour);
		}
		entry.setValue(readValue);
		if (entry.hasRegistry()) {
			entry.setIdList(entry.getIdList());
		}
		if (entry.hasOrder()) {
			entry.setOrderList(entry.getOrderList());
		}
		return true;
	}

}
