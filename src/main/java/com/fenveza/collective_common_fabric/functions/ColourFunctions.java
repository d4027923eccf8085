package com.fenveza.collective_common_fabric.functions;

public class ColourFunctions {

	/**
	 * Reads "#RRGGBB" or "RRGGBB" in any case, with surrounding spaces. Anything else gives -1.
	 */
	public static int getRgbColour(String text) {
		String hex = text.strip();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (!hex.matches("[0-9a-fA-F]{6}")) {
			return -1;
		}
		return Integer.parseInt(hex, 16);
	}

	public static String getRgbString(int rgb) {
		return String.format("#%06X", rgb);
	}
}
