/*
 * Tests DuskConfigFile against real files under the config directory, which is emptied before each
 * test, using mods that all share the fields of TestConfig. The tests cover writing defaults,
 * reading and mending edited files, setting unreadable files aside, saving one value or all
 * values, reloading, the toggle list for list-only mods, disabled mods, migration of old files,
 * and keeping the server values of synced entries out of the file.
 */
package com.fenveza.collective_common_fabric.config;

import static com.fenveza.collective_common_fabric.config.TestConfig.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenveza.collective_common_fabric.functions.ConfigFunctions;
import com.fenveza.collective_common_fabric.functions.DataFunctions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DuskConfigFileTest {

	private static final Path configDirectory = DataFunctions.getGameConfigDirectoryPath();

	@BeforeEach
	void clean() throws IOException {
		// old/ is created first so the walk does not fail on a missing folder. Only regular files
		// are deleted, so the folders survive.
		Files.createDirectories(configDirectory.resolve("old"));
		try (Stream<Path> files = Files.walk(configDirectory)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				Files.delete(file);
			}
		}
		TestConfig.reset();
	}

	private static DuskConfigMod mod(String modid) {
		// Every mod built here wraps the same TestConfig entries, so loading one mod changes the
		// fields that all the others see.
		return new DuskConfigMod("Test Mod", modid, TestConfig.entries);
	}

	private static JsonObject file(DuskConfigMod configMod) throws IOException {
		return ConfigFunctions.readConfigJson(configMod.path);
	}

	private static JsonElement fileValue(DuskConfigMod configMod, String name) throws IOException {
		return ConfigFunctions.getEntryValue(file(configMod).get(name));
	}

	private static void edit(DuskConfigMod configMod, String name, String json) throws IOException {
		JsonObject root = file(configMod);
		root.add(name, JsonParser.parseString(json));
		// Writes the whole root back as compact JSON, the way a hand edit of one key would leave
		// it.
		Files.writeString(configMod.path, root.toString());
	}

	@Test
	void loadWithoutFileWritesDefaults() throws IOException {
		DuskConfigMod configMod = mod("newmod");
		DuskConfigFile.load(configMod);
		JsonObject root = file(configMod);
		assertEquals("These settings are easier to change in-game! Mod List -> Test Mod -> Config", root.get("//").getAsString());
		// Entries are written nested, with a "//" comment holding the range beside the value.
		assertEquals("{\"//\":\"A setting. min: 0, max: 15\",\"value\":5}", root.get("maxHealthBonus").toString());
		assertEquals("[\"a\",\"b\"]", fileValue(configMod, "blockedNames").toString());
		// There is one key per declared entry plus enabled, and one more for the "//" header.
		assertEquals(TestConfig.entries.size() + 1, root.size() - 1);
		assertEquals(TestConfig.entries.size() + 1, configMod.entriesNewInFile.size());
		assertTrue(configMod.entriesNewInFile.contains("enabled"));
	}

	@Test
	void loadReadsValuesAndMendsTheFile() throws IOException {
		DuskConfigMod configMod = mod("editedmod");
		DuskConfigFile.load(configMod);
		edit(configMod, "removedSetting", "1");
		DuskConfigFile.load(configMod);
		// A key that no entry declares is dropped when load rewrites the file.
		assertFalse(file(configMod).has("removedSetting"));

		configMod = mod("editedmod");
		Files.writeString(configMod.path, "{\"//\": \"an old header\", \"maxHealthBonus\": {\"value\": 9}, \"chance\": {\"value\": 7},"
				+ " \"spawnTime\": {\"value\": \"only_night\"}, \"barColour\": \"00ff00\"}");
		// These fields are changed before load to show that refused or missing keys fall back to
		// the defaults, not to the values in the fields. For example, chance 7 gives 0.5 and the
		// missing greeting gives hi.
		TestConfig.chance = 0.9;
		TestConfig.greeting = "changed";
		DuskConfigFile.load(configMod);
		assertEquals(9, TestConfig.maxHealthBonus);
		assertEquals(0.5, TestConfig.chance);
		assertEquals(TestConfig.SpawnTime.ONLY_NIGHT, TestConfig.spawnTime);
		assertEquals("#00FF00", TestConfig.barColour);
		assertEquals("hi", TestConfig.greeting);
		// greeting was absent, so it counts as new. barColour was present, though bare, so it does
		// not.
		assertTrue(configMod.entriesNewInFile.contains("greeting"));
		assertFalse(configMod.entriesNewInFile.contains("barColour"));
		JsonObject root = file(configMod);
		assertTrue(root.get("//").getAsString().endsWith("Test Mod -> Config"));
		assertEquals("{\"//\":\"A setting.\",\"value\":\"#00FF00\"}", root.get("barColour").toString());
		assertEquals(0.5, fileValue(configMod, "chance").getAsDouble());
		assertEquals("hi", fileValue(configMod, "greeting").getAsString());
	}

	@Test
	void loadKeepsUnreadableFileAside() throws IOException {
		DuskConfigMod configMod = mod("brokenmod");
		Files.writeString(configMod.path, "{ \"maxHealthBonus\": ");
		TestConfig.maxHealthBonus = 12;
		DuskConfigFile.load(configMod);
		// The unreadable text is kept unchanged beside the file, under the .unreadable suffix.
		assertEquals("{ \"maxHealthBonus\": ", Files.readString(configDirectory.resolve("brokenmod.json.unreadable")));
		// The field that was set to 12 falls back to its default, and a fresh file is written with
		// that default.
		assertEquals(5, TestConfig.maxHealthBonus);
		assertEquals(5, fileValue(configMod, "maxHealthBonus").getAsInt());
	}

	@Test
	void writeValueChangesOneKeyAndNeverAnUnreadableFile() throws IOException {
		DuskConfigMod configMod = mod("savemod");
		DuskConfigFile.load(configMod);
		edit(configMod, "greeting", "{\"value\": \"edited by hand\"}");
		entry("maxHealthBonus").setValueFromText("12");
		DuskConfigFile.writeValue(configMod, entry("maxHealthBonus"));
		assertEquals(12, fileValue(configMod, "maxHealthBonus").getAsInt());
		// writeValue touches only its own key, so the hand edit of greeting survives.
		assertEquals("edited by hand", fileValue(configMod, "greeting").getAsString());

		DuskConfigFile.write(configMod);
		// write saves every field, so greeting goes back to the field value hi.
		assertEquals("hi", fileValue(configMod, "greeting").getAsString());

		Files.writeString(configMod.path, "not json");
		DuskConfigFile.writeValue(configMod, entry("maxHealthBonus"));
		// A file that is not JSON is left as it is rather than overwritten.
		assertEquals("not json", Files.readString(configMod.path));
	}

	@Test
	void reloadReadsEditsButRefusesUnreadableFile() throws IOException {
		DuskConfigMod configMod = mod("reloadmod");
		DuskConfigFile.load(configMod);
		edit(configMod, "maxHealthBonus", "{\"value\": 3}");
		assertTrue(DuskConfigFile.reload(configMod));
		assertEquals(3, TestConfig.maxHealthBonus);

		Files.writeString(configMod.path, "not json");
		// reload reports false and leaves both the file and the field at 3.
		assertFalse(DuskConfigFile.reload(configMod));
		assertEquals("not json", Files.readString(configMod.path));
		assertEquals(3, TestConfig.maxHealthBonus);
	}

	@Test
	void listOnlyModTakesItsEnableValueFromTheToggleList() throws IOException {
		// mymod is on, othermod has a '-' after a leading space and is off, and unlistedmod is not
		// in the list.
		Files.writeString(configDirectory.resolve("dusk_mod_toggles.txt"), "mymod\n -othermod\n");
		DuskConfigMod myMod = mod("mymod");
		DuskConfigMod otherMod = mod("othermod");
		DuskConfigMod unlistedMod = mod("unlistedmod");
		for (DuskConfigMod configMod : List.of(myMod, otherMod, unlistedMod)) {
			configMod.isListOnly = true;
			// The value is set to false first, so each result must come from the toggle list,
			// where an unlisted mod counts as enabled.
			configMod.enableEntry.setValue(false);
			DuskConfigFile.load(configMod);
			DuskConfigFile.write(configMod);
			// Neither load nor write creates a file for a list-only mod.
			assertFalse(Files.exists(configMod.path));
		}
		assertEquals(true, myMod.enableEntry.getValue());
		assertEquals(false, otherMod.enableEntry.getValue());
		assertEquals(true, unlistedMod.enableEntry.getValue());
	}

	@Test
	void disabledModTouchesOnlyItsEnableValue() throws IOException {
		DuskConfigFile.load(mod("offmod"));
		DuskConfigMod configMod = mod("offmod");
		configMod.isDisabled = true;
		edit(configMod, "enabled", "{\"value\": false}");
		edit(configMod, "maxHealthBonus", "{\"value\": 9}");
		edit(configMod, "removedSetting", "1");
		DuskConfigFile.load(configMod);
		// Only enabled is read from the file. maxHealthBonus keeps its default, although the file
		// holds 9.
		assertEquals(false, configMod.enableEntry.getValue());
		assertEquals(5, TestConfig.maxHealthBonus);

		configMod.enableEntry.setValue(true);
		DuskConfigFile.write(configMod);
		assertTrue(fileValue(configMod, "enabled").getAsBoolean());
		assertEquals(9, fileValue(configMod, "maxHealthBonus").getAsInt());
		// write likewise changes just enabled, and keeps the 9 and the undeclared key.
		assertTrue(file(configMod).has("removedSetting"));
	}

	@Test
	void loadMigratesOldConfigFiles() throws IOException {
		DuskConfigMod configMod = mod("movedmod");
		Path oldFile = configDirectory.resolve("old/movedmod.json");
		// The missing first path is skipped, and the second path is moved into place.
		configMod.oldPaths.addAll(List.of(configDirectory.resolve("old/missing.json"), oldFile));
		Files.writeString(oldFile, "{\"maxHealthBonus\": 7}");
		DuskConfigFile.load(configMod);
		assertFalse(Files.exists(oldFile));
		assertEquals(7, TestConfig.maxHealthBonus);
		assertTrue(ConfigFunctions.isNestedEntry(file(configMod).get("maxHealthBonus")));

		DuskConfigMod mergedMod = mod("mergedmod");
		Files.writeString(mergedMod.path, "{\"maxHealthBonus\": 6}");
		Path unreadableOldFile = configDirectory.resolve("old/unreadable.cfg");
		Files.writeString(unreadableOldFile, "B:enabled=true");
		Files.writeString(oldFile, "{\"greeting\": \"from the old file\", \"maxHealthBonus\": 8}");
		mergedMod.oldPaths.addAll(List.of(unreadableOldFile, oldFile));
		DuskConfigFile.load(mergedMod);
		assertEquals("from the old file", fileValue(mergedMod, "greeting").getAsString());
		// The current file's 6 wins over the old 8. Only the keys the current file lacks, such as
		// greeting, are merged.
		assertEquals(6, TestConfig.maxHealthBonus);
		assertFalse(Files.exists(oldFile));
		// The merged file is renamed with .old added, while the unreadable one stays where it is.
		assertTrue(Files.exists(configDirectory.resolve("old/movedmod.json.old")));
		assertTrue(Files.exists(unreadableOldFile));

		edit(mergedMod, "greeting", "{\"value\": \"current\"}");
		DuskConfigFile.load(mergedMod);
		// The merge does not repeat, so the hand-edited greeting is read as it stands.
		assertEquals("current", TestConfig.greeting);
	}

	@Test
	void serverValuesOfSyncedEntriesNeverReachTheFile() throws IOException {
		DuskConfigMod configMod = mod("syncmod");
		DuskConfigFile.load(configMod);
		DuskConfigSync.setServerValues(configMod, JsonParser.parseString("{\"syncedAmount\": 9, \"maxHealthBonus\": 1}").getAsJsonObject());
		assertEquals(9, TestConfig.syncedAmount);
		// maxHealthBonus is not synced, so the server's 1 is ignored.
		assertEquals(5, TestConfig.maxHealthBonus);
		DuskConfigFile.write(configMod);
		assertTrue(DuskConfigFile.reload(configMod));
		assertEquals(9, TestConfig.syncedAmount);
		// The file keeps the player's 5 while the 9 stays in force, even after reload.
		assertEquals(5, fileValue(configMod, "syncedAmount").getAsInt());

		DuskConfigSync.setServerValues(configMod, new JsonObject());
		assertEquals(5, TestConfig.syncedAmount);
		DuskConfigSync.setServerValues(configMod, JsonParser.parseString("{\"syncedAmount\": 500}").getAsJsonObject());
		// A server value that the entry refuses leaves the own value in force.
		assertEquals(5, TestConfig.syncedAmount);

		DuskConfigSync.setServerValues(configMod, JsonParser.parseString("{\"syncedAmount\": 9}").getAsJsonObject());
		entry("syncedAmount").setValueFromText("7");
		DuskConfigFile.writeValue(configMod, entry("syncedAmount"));
		assertEquals(7, fileValue(configMod, "syncedAmount").getAsInt());
		DuskConfigSync.setServerValues(configMod, new JsonObject());
		// A player edit made while synced is saved and kept as the own value, so it survives
		// leaving the server.
		assertEquals(7, TestConfig.syncedAmount);
	}
}
