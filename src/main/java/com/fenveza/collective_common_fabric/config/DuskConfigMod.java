/*
 * Holds one mod's settings and where they live. The constructor derives the file path from the mod
 * id and places a built-in enabled entry, which starts as true, before the caller's entries.
 */
package com.fenveza.collective_common_fabric.config;

import com.fenveza.collective_common_fabric.functions.DataFunctions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One mod's config: its entries, led by the "enabled" entry, and the file they are kept in.
 */
public class DuskConfigMod {

	public final String name;
	public final String modid;
	public final Path path;
	public final List<DuskConfigEntry> entries = new ArrayList<>();
	public final DuskConfigEntry enableEntry;
	public final List<String> entriesNewInFile = new ArrayList<>();
	public final List<Path> oldPaths = new ArrayList<>();
	public boolean isListOnly = false;
	public boolean isDisabled = false;

	public DuskConfigMod(String name, String modid, List<DuskConfigEntry> entries) {
		this.name = name;
		this.modid = modid;
		// The path is relative to the working directory, so modid examplemod gives
		// config/examplemod.json.
		this.path = DataFunctions.getGameConfigDirectoryPath().resolve(modid + ".json");
		this.enableEntry = new DuskConfigEntry("enabled", List.of("Set to false to turn " + name + " off."), true);
		// Added first, so enabled sits at index 0 and the caller's list follows in its own order.
		this.entries.add(this.enableEntry);
		this.entries.addAll(entries);
	}
}
