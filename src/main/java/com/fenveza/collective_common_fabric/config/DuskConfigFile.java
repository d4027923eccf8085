/*
 * Loads and saves a DuskConfigMod as a tab-indented JSON object with a top-level "//" header and
 * one object per entry name, holding an optional "//" comment and a "value". load imports old
 * files, reads each entry through readValue, resets missing or invalid ones, and rewrites the file
 * when anything was reset, left unnested or unknown, or the header changed. List-only mods take
 * only their enabled state from the toggle list, and disabled mods touch only the enable entry.
 * write and writeValue call DuskConfigSync.keepEditedValuesAsOwn before building JSON, and reload
 * runs load between restoring own values and applying server values.
 */
package com.fenveza.collective_common_fabric.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.fenveza.collective_common_fabric.data.Constants;
import com.fenveza.collective_common_fabric.functions.ColourFunctions;
import com.fenveza.collective_common_fabric.functions.ConfigFunctions;
import com.fenveza.collective_common_fabric.functions.DataFunctions;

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

		// A successful import sets save so the imported values are written out.
		boolean save = DuskConfigMigration.importOldConfigFiles(configMod);

		// With no file, every entry is marked new and the defaults are written.
		if (!Files.exists(configMod.path)) {
			for (DuskConfigEntry entry : configMod.entries) {
				configMod.entriesNewInFile.add(entry.getName());
			}
			resetValues(configMod);
			write(configMod);
			return;
		}

		JsonObject root;
		try {
			root = ConfigFunctions.readConfigJson(configMod.path);
		} catch (Exception ex) {
			// Unreadable file: reset to defaults, but never destroy what the player wrote.
			resetValues(configMod);
			// The broken file is moved aside first so the following write cannot overwrite it; if
			// the move fails, nothing is written.
			Path brokenPath = configMod.path.resolveSibling(configMod.modid + ".json.unreadable");
			try {
				Files.move(configMod.path, brokenPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ioEx) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + ") and unable to keep a copy of it, so it was left untouched. The default settings are used until it is fixed.");
				return;
			}
			Constants.LOG.warn("[" + configMod.name + "] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + "). It was kept as " + brokenPath.getFileName() + " and a default config was written.");
			write(configMod);
			return;
		}

		if (DuskConfigMigration.addMergedOldSettings(configMod, root)) {
			save = true;
		}

		// Counts keys other than the header, so leftover keys force a rewrite that drops them. A
		// file with a header and 5 keys against 4 matching entries gives readCount 4 against 5.
		int entryCount = root.size();
		if (root.has("//")) {
			entryCount--;
			if (!DuskConfigFile.getFileHeader(configMod).equals(ConfigFunctions.getValueString(root.get("//")))) {
				save = true;
			}
		} else {
			save = true;
		}

		int readCount = 0;
		for (DuskConfigEntry entry : configMod.entries) {
			JsonElement fileEntry = root.get(entry.getName());
			if (fileEntry == null) {
				configMod.entriesNewInFile.add(entry.getName());
				entry.resetValue();
				save = true;
				continue;
			}

			readCount++;
			if (!readValue(entry, ConfigFunctions.getEntryValue(fileEntry))) {
				entry.resetValue();
				save = true;
				continue;
			}
			// Entries that ConfigFunctions.isNestedEntry rejects are rewritten in the object shape
			// that getJsonEntry produces.
			if (!ConfigFunctions.isNestedEntry(fileEntry)) {
				save = true;
			}
		}

		if (save || readCount != entryCount) {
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

		JsonObject root = new JsonObject();
		root.addProperty("//", getFileHeader(configMod));
		for (DuskConfigEntry entry : configMod.entries) {
			root.add(entry.getName(), getJsonEntry(entry));
		}
		writeJson(configMod, root);
	}

	/**
	 * Any read failure is ignored and the enable entry keeps its current value.
	 */
	private static void loadEnableValue(DuskConfigMod configMod) {
		try {
			JsonObject root = ConfigFunctions.readConfigJson(configMod.path);
			JsonElement fileEntry = root.get(configMod.enableEntry.getName());
			if (fileEntry != null) {
				readValue(configMod.enableEntry, ConfigFunctions.getEntryValue(fileEntry));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Read-modify-write: only this entry's key is replaced, so other keys in the file stay as they
	 * were, and an unreadable file is left unwritten.
	 */
	public static void writeValue(DuskConfigMod configMod, DuskConfigEntry entry) {
		if (configMod.isListOnly) {
			return;
		}

		JsonObject root;
		try {
			root = ConfigFunctions.readConfigJson(configMod.path);
		} catch (Exception ex) {
			// Never rewrite an unreadable config.
			Constants.LOG.warn("[" + configMod.name + "] Unable to read " + configMod.path.getFileName() + " (" + ex.getMessage() + "), so " + entry.getName() + " was not saved.");
			return;
		}
		DuskConfigSync.keepEditedValuesAsOwn(configMod);
		root.add(entry.getName(), getJsonEntry(entry));
		writeJson(configMod, root);
	}

	/**
	 * Returns false without changing anything when an existing file cannot be parsed; a missing
	 * file goes ahead and load writes the defaults.
	 */
	public static boolean reload(DuskConfigMod configMod) {
		if (Files.exists(configMod.path)) {
			try {
				ConfigFunctions.readConfigJson(configMod.path);
			} catch (Exception ignored) {
				return false;
			}
		}
		DuskConfigSync.restoreOwnValues(configMod);
		load(configMod);
		DuskConfigSync.applyServerValues(configMod);
		return true;
	}

	private static JsonObject getJsonEntry(DuskConfigEntry entry) {
		JsonObject fileEntry = new JsonObject();
		String comment = entry.getComment();
		if (!comment.isEmpty()) {
			fileEntry.addProperty("//", comment);
		}
		// The saved value comes from DuskConfigSync.getValueToSave, not from entry.getValue.
		fileEntry.add("value", gson.toJsonTree(DuskConfigSync.getValueToSave(entry)));
		return fileEntry;
	}

	/**
	 * Creates missing parent directories; an IOException is logged, not thrown, so callers carry
	 * on.
	 */
	private static void writeJson(DuskConfigMod configMod, JsonObject root) {
		try {
			StringWriter buffer = new StringWriter();
			JsonWriter writer = new JsonWriter(buffer);
			writer.setIndent("\t");
			gson.toJson(root, writer);
			Files.createDirectories(configMod.path.getParent());
			Files.writeString(configMod.path, buffer.toString());
		} catch (IOException ex) {
			Constants.LOG.warn("[" + configMod.name + "] Unable to save " + configMod.path.getFileName() + " (" + ex.getMessage() + ").");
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
	 * Options are matched by text and ignore case; anything else is converted by Gson to the
	 * entry's generic type. A Gson failure, null, a non-finite or out-of-range number, or an
	 * unparseable RGB colour returns false and leaves the value unchanged. After a successful set,
	 * registry and order values are rewritten in their normalised form.
	 */
	static boolean readValue(DuskConfigEntry entry, JsonElement fileValue) {
		if (entry.hasOptions()) {
			String option = entry.findOption(ConfigFunctions.getValueString(fileValue));
			if (option == null) {
				return false;
			}
			entry.setOption(option);
			return true;
		}

		Object value;
		try {
			value = gson.fromJson(fileValue, entry.getGenericType());
		} catch (Exception ignored) {
			return false;
		}
		if (value == null) {
			return false;
		}
		if (value instanceof Number numberValue && !entry.isValidNumber(numberValue)) {
			return false;
		}

		if (entry.isRgb()) {
			int rgb = ColourFunctions.getRgbColour(String.valueOf(value));
			if (rgb == -1) {
				return false;
			}
			value = ColourFunctions.getRgbString(rgb);
		}

		entry.setValue(value);
		if (entry.hasRegistry()) {
			entry.setIdList(entry.getIdList());
		}
		if (entry.hasOrder()) {
			entry.setOrderList(entry.getOrderList());
		}
		return true;
	}
}
