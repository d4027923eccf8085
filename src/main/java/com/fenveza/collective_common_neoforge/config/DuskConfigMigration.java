/*
 * Moves or merges a mod's old config files into its current one. importOldConfigFiles acts only
 * while the current file is missing and moves the first old file found into its place.
 * addMergedOldSettings copies the keys that the given json lacks from each readable old file, then
 * renames that file aside. Both report whether anything changed, and they log file errors rather
 * than throw them.
 */
package com.fenveza.collective_common_neoforge.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenveza.collective_common_neoforge.data.Constants;
import com.fenveza.collective_common_neoforge.functions.ConfigFunctions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class DuskConfigMigration {
	public static boolean importOldConfigFiles(DuskConfigMod configMod) {
		if (Files.exists(configMod.path)) {
			return false;
		}
		// The first old file that exists takes the place of the missing file, and load then
		// rewrites it in the current form.
		for (Path oldPath : configMod.oldPaths) {
			if (!Files.exists(oldPath)) {
				continue;
			}
			try {
				Files.createDirectories(configMod.path.getParent());
				// The parent folder is created first because config may not exist yet. Without
				// REPLACE_EXISTING, the move fails if the target has appeared in the meantime.
				Files.move(oldPath, configMod.path);
				return true;
			}
			catch (IOException ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to move " + oldPath + " to " + configMod.path.getFileName() + " (" + ex.getMessage() + ").");
				// A failed move ends the search, so the later old files are not tried.
				return false;
			}
		}
		return false;
	}

	public static boolean addMergedOldSettings(DuskConfigMod configMod, JsonObject json) {
		boolean added = false;
		for (Path oldPath : configMod.oldPaths) {
			if (!Files.exists(oldPath)) {
				continue;
			}
			JsonObject oldJson;
			try {
				oldJson = ConfigFunctions.readConfigJson(oldPath);
			}
			catch (Exception ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to read the old config " + oldPath + " (" + ex.getMessage() + "), so it was left where it is.");
				// The file is skipped without being renamed, so the same file is read again on the
				// next call.
				continue;
			}
			for (Map.Entry<String, JsonElement> oldEntry : oldJson.entrySet()) {
				// Keys that are already present win, and so do keys taken from earlier old files,
				// so the current file decides first and then the list order.
				if (!json.has(oldEntry.getKey())) {
					json.add(oldEntry.getKey(), oldEntry.getValue());
					added = true;
				}
			}
			// Renamed once merged, so a later load merges nothing.
			try {
				Files.move(oldPath, oldPath.resolveSibling(oldPath.getFileName() + ".old"), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to rename the old config " + oldPath + " (" + ex.getMessage() + ").");
			}
		}
		return added;
	}
}
