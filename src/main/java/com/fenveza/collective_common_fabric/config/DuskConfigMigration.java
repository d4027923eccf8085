package com.fenveza.collective_common_fabric.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenveza.collective_common_fabric.data.Constants;
import com.fenveza.collective_common_fabric.functions.ConfigFunctions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Brings the settings of a mod's old config files into its current one.
 */
public class DuskConfigMigration {

	/**
	 * With no config file yet, the first old file that exists is moved into its place, so that
	 * load rewrites it in the current form.
	 */
	public static boolean importOldConfigFiles(DuskConfigMod configMod) {
		if (Files.exists(configMod.path)) {
			return false;
		}
		for (Path oldPath : configMod.oldPaths) {
			if (!Files.exists(oldPath)) {
				continue;
			}
			try {
				Files.createDirectories(configMod.path.getParent());
				Files.move(oldPath, configMod.path);
				return true;
			} catch (IOException ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to move " + oldPath + " to " + configMod.path.getFileName() + " (" + ex.getMessage() + ").");
				return false;
			}
		}
		return false;
	}

	/**
	 * Adds the keys of each remaining old file that the json lacks, then renames that file to
	 * its name + ".old" so it is merged only once. An unreadable old file is left where it is.
	 */
	public static boolean addMergedOldSettings(DuskConfigMod configMod, JsonObject json) {
		boolean added = false;
		for (Path oldPath : configMod.oldPaths) {
			if (!Files.exists(oldPath)) {
				continue;
			}
			JsonObject oldJson;
			try {
				oldJson = ConfigFunctions.readConfigJson(oldPath);
			} catch (Exception ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to read the old config " + oldPath + " (" + ex.getMessage() + "), so it was left where it is.");
				continue;
			}
			for (Map.Entry<String, JsonElement> oldEntry : oldJson.entrySet()) {
				if (!json.has(oldEntry.getKey())) {
					json.add(oldEntry.getKey(), oldEntry.getValue());
					added = true;
				}
			}
			try {
				Files.move(oldPath, oldPath.resolveSibling(oldPath.getFileName() + ".old"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				Constants.LOG.warn("[" + configMod.name + "] Unable to rename the old config " + oldPath + " (" + ex.getMessage() + ").");
			}
		}
		return added;
	}
}
