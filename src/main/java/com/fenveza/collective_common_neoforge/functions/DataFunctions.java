package com.fenveza.collective_common_neoforge.functions;

import java.nio.file.Path;

public class DataFunctions {
	public static Path getGameConfigDirectoryPath() {
		// The game runs in its game directory, which holds the config folder.
		return Path.of("config");
	}
}
