/*
 * Drives one mod's config from the command line. It builds an entry for each public field of
 * ExampleConfig, wraps the entries in a mod with id examplemod, and loads its file. Each
 * name=value argument is checked by its entry, saved key by key when accepted, and reported either
 * way. At the end the file is reloaded and printed as it stands on disk.
 */
import com.fenveza.collective_common_fabric.config.DuskConfig;
import com.fenveza.collective_common_fabric.config.DuskConfigEntry;
import com.fenveza.collective_common_fabric.config.DuskConfigFile;
import com.fenveza.collective_common_fabric.config.DuskConfigMod;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part for a caller mod: declares its settings, loads its config file, sets each
 * name=value argument as a player would type it, saves it, reloads and prints the file.
 */
public class ConfigExample {

	public enum SpawnTime { ALWAYS, ONLY_DAY, ONLY_NIGHT }

	public static class ExampleConfig {
		@DuskConfig.Entry
		public static boolean showMessages = true;
		@DuskConfig.Entry(min = 0, max = 15)
		public static int maxHealthBonus = 4;
		@DuskConfig.Entry
		public static SpawnTime spawnTime = SpawnTime.ALWAYS;
		@DuskConfig.Entry(rgb = true)
		public static String barColour = "#FF8000";
		@DuskConfig.Entry(order = {"speed", "fire_resistance", "regeneration"})
		public static String effectOrder = "speed,fire_resistance,regeneration";
		@DuskConfig.Entry
		public static List<String> blockedNames = new ArrayList<>(List.of("Griefer"));
	}

	public static void main(String[] args) throws Exception {
		List<DuskConfigEntry> entries = new ArrayList<>();
		// getFields returns only public fields, in an order the language does not promise, so the
		// entry order may differ from the declaration order.
		for (Field field : ExampleConfig.class.getFields()) {
			entries.add(new DuskConfigEntry(field, List.of("The " + field.getName() + " setting.")));
		}
		DuskConfigMod configMod = new DuskConfigMod("Example Mod", "examplemod", entries);
		DuskConfigFile.load(configMod);

		for (String arg : args) {
			// A limit of 2 keeps any later '=' in the value, so "a=b=c" gives name a and value
			// b=c, while text with no '=' gives a single part.
			String[] nameValue = arg.split("=", 2);
			DuskConfigEntry entry = configMod.entries.stream().filter(e -> e.getName().equals(nameValue[0])).findFirst().orElse(null);
			// Both a name that no entry has and a bare name with no value end up here.
			if (entry == null || nameValue.length < 2) {
				System.out.println("No setting: " + arg);
			} else if (!entry.setValueFromText(nameValue[1])) {
				System.out.println("Refused " + arg + ", " + entry.getName() + " stays " + entry.getText());
			} else {
				DuskConfigFile.writeValue(configMod, entry);
				System.out.println("Saved " + entry.getName() + " = " + entry.getText());
			}
		}

		DuskConfigFile.reload(configMod);
		System.out.println(configMod.path + ":");
		System.out.println(Files.readString(configMod.path));
	}
}
