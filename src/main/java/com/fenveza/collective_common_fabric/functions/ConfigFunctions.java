/*
 * Reads a config file as a Gson object and unwraps its entries, each of which is either a bare
 * value or an object holding the value under a "value" key.
 */
package com.fenveza.collective_common_fabric.functions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigFunctions {

	/**
	 * Throws when the file cannot be read, is not JSON or its root is not an object.
	 */
	public static JsonObject readConfigJson(Path path) throws IOException {
		return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
	}

	public static boolean isNestedEntry(JsonElement entry) {
		// An object without a "value" key counts as bare, so getEntryValue returns it whole.
		return entry.isJsonObject() && entry.getAsJsonObject().has("value");
	}

	public static JsonElement getEntryValue(JsonElement entry) {
		if (ConfigFunctions.isNestedEntry(entry)) {
			return entry.getAsJsonObject().get("value");
		}
		return entry;
	}

	public static String getValueString(JsonElement value) {
		if (value.isJsonPrimitive()) {
			// Primitives lose their JSON quoting, so "abc" gives abc, while arrays and objects
			// keep their JSON text.
			return value.getAsString();
		}
		return value.toString();
	}
}
