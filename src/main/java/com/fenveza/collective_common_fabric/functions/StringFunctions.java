package com.fenveza.collective_common_fabric.functions;

import java.util.Locale;

public class StringFunctions {

	public static String capitalizeFirst(String text) {
		if (text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
	}

	/**
	 * Puts a space before each upper-case letter that follows a lower-case letter or a digit, so
	 * "maxHealthBonus" gives "max Health Bonus".
	 */
	public static String splitCamelCase(String text) {
		return text.replaceAll("(?<=[\\p{Ll}\\d])(?=\\p{Lu})", " ");
	}

	/**
	 * "FIRE resistance" gives "Fire Resistance".
	 */
	public static String capitalizeEveryWord(String text) {
		String[] words = text.split(" ", -1);
		for (int i = 0; i < words.length; i++) {
			words[i] = StringFunctions.capitalizeFirst(words[i].toLowerCase(Locale.ROOT));
		}
		return String.join(" ", words);
	}
}
