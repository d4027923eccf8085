package com.fenveza.collective_common_neoforge.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DuskConfigModToggles {
	private static final String FILE_NAME = "dusk_mod_toggles.txt";

	public static boolean isDisabledInList(Path configDirectory, String modid) {
		// One mod id a line, read as order parts: a '-' in front turns that mod off.
		try {
			for (String line : Files.readAllLines(configDirectory.resolve(FILE_NAME))) {
				if (DuskConfigEntry.getOrderKey(line).equals(modid)) {
					return !DuskConfigEntry.isOrderPartEnabled(line);
				}
			}
		}
		catch (IOException ignored) {}
		return false;
	}
}
