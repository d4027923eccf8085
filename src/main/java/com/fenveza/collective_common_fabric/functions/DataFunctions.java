package com.fenveza.collective_common_fabric.functions;

import java.nio.file.Path;

public class DataFunctions {

	/**
	 * The game runs in its game directory, which holds the config folder.
	 */
	public static Path getGameConfigDirectoryPath() {
		return Path.of("config");
	}
}
