/*
 * Declares one annotated static setting of each kind the config code handles and, when the class
 * initialises, wraps each public annotated field in a DuskConfigEntry. Tests look entries up by
 * name and reset them all through the static methods.
 */
package com.fenveza.collective_common_fabric.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A caller mod's settings. The entries are built once, so each default is the field's starting
 * value, and reset puts every field back to it.
 */
public class TestConfig {

	public enum SpawnTime { ALWAYS, ONLY_DAY, ONLY_NIGHT }

	@DuskConfig.Entry(min = 0, max = 15)
	public static int maxHealthBonus = 5;
	@DuskConfig.Entry
	public static boolean showMessages = true;
	@DuskConfig.Entry(min = 0, max = 1)
	public static double chance = 0.5;
	@DuskConfig.Entry
	public static SpawnTime spawnTime = SpawnTime.ONLY_DAY;
	@DuskConfig.Entry(rgb = true)
	public static String barColour = "#FFFFFF";
	@DuskConfig.Entry(order = {"speed", "fire_resistance", "regeneration"})
	public static String effectOrder = "speed,fire_resistance,regeneration";
	@DuskConfig.Entry
	public static List<String> blockedNames = new ArrayList<>(List.of("a", "b"));
	@DuskConfig.Entry
	public static String greeting = "hi";
	@DuskConfig.Entry(registry = "item")
	public static String items = "apple,bread";
	@DuskConfig.Entry(sync = true, min = 0, max = 100)
	public static int syncedAmount = 5;

	/**
	 * Filled only by the static block below and shared by every test and config mod that uses it.
	 */
	public static final List<DuskConfigEntry> entries = new ArrayList<>();

	static {
		// getFields returns only public fields, in no specified order, so nothing should rely on
		// the order of entries.
		for (Field field : TestConfig.class.getFields()) {
			if (field.isAnnotationPresent(DuskConfig.Entry.class)) {
				// Every entry gets the same one-line comment, which the tests expect at the start
				// of each generated comment.
				entries.add(new DuskConfigEntry(field, List.of("A setting.")));
			}
		}
	}

	public static DuskConfigEntry entry(String name) {
		// Matches on the entry's name; orElseThrow throws NoSuchElementException when nothing
		// matches, so a mistyped name fails the test at once.
		return entries.stream().filter(entry -> entry.getName().equals(name)).findFirst().orElseThrow();
	}

	public static void reset() {
		entries.forEach(DuskConfigEntry::resetValue);
	}
}
