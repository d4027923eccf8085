/*
 * Holds one config setting, either bound to a static field through reflection with its metadata
 * taken from the field's DuskConfig.Entry annotation, or standalone with its own stored value when
 * field is null. The default is captured at construction, so resetValue and isDefault compare
 * against it. The type and flags decide which editor kind applies (boolean, number, text, list,
 * options, order, registry id list or RGB) and how setValueFromText parses raw input. Id lists and
 * order lists are stored as comma-joined strings that splitList takes apart again.
 */
package com.fenveza.collective_common_neoforge.config;

import com.fenveza.collective_common_neoforge.functions.ColourFunctions;
import com.fenveza.collective_common_neoforge.functions.StringFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DuskConfigEntry {

	public final boolean amounts;

	public final boolean weights;

	public final boolean sync;

	public final boolean idValues;

	public final boolean multiline;

	/**
	 * Null for standalone entries; getValue and setValue then use the private value instead of the
	 * field.
	 */
	public final Field field;

	/**
	 * Filled from enum constant names or the annotation's options; an empty list means the entry
	 * has no fixed choices.
	 */
	public final List<String> options = new ArrayList<>();

	private final String name;

	private final String displayName;

	private final Class<?> type;

	private final Type genericType;

	public final List<String> description;

	private final Object defaultValue;

	private final double min;

	private final double max;

	private final boolean rgb;

	public final String registry;

	public final String filter;

	public final boolean single;

	/**
	 * Keys the order editor accepts; they match only in lowercase, stripped form because
	 * getOrderKey lowercases each part before contains is checked.
	 */
	public final List<String> orderKeys = new ArrayList<>();

	/**
	 * Only read or written while field is null.
	 */
	private Object value;

	public DuskConfigEntry(String name, List<String> description, boolean defaultValue) {
		this.field = null;
		this.description = description;
		this.name = name;
		this.displayName = name;
		this.type = boolean.class;
		this.genericType = boolean.class;
		this.value = defaultValue;
		this.defaultValue = defaultValue;
		// A minimum of Double.MIN_NORMAL makes hasRange false, so standalone entries never show or
		// check a range.
		this.min = Double.MIN_NORMAL;
		this.max = Double.MAX_VALUE;
		this.registry = "";
		this.filter = "";
		this.single = false;
		this.amounts = false;
		this.weights = false;
		this.sync = false;
		this.idValues = false;
		this.multiline = false;
		this.rgb = false;
	}

	public DuskConfigEntry(String name, String registry, boolean weights, String defaultValue) {
		this(name, registry, "", false, weights, false, defaultValue);
	}

	public DuskConfigEntry(String name, String registry, String filter, boolean single, boolean weights, boolean idValues, String defaultValue) {
		this.field = null;
		this.description = new ArrayList<>();
		this.name = name;
		this.displayName = name;
		this.type = String.class;
		this.genericType = String.class;
		this.value = defaultValue;
		this.defaultValue = defaultValue;
		this.min = Double.MIN_NORMAL;
		this.max = Double.MAX_VALUE;
		this.registry = registry;
		this.filter = filter;
		this.single = single;
		this.amounts = false;
		this.weights = weights;
		this.sync = false;
		this.idValues = idValues;
		this.multiline = false;
		this.rgb = false;
	}

	public DuskConfigEntry(String name, List<String> description, String registry, String filter, boolean idValues, boolean multiline, String defaultValue) {
		// With a registry, the default is normalised first, e.g. " a, ,b " becomes "a,b", so
		// isDefault compares against the same form readValue produces.
		String cleanValue = getCleanValue(registry, defaultValue);
		this.field = null;
		this.description = description;
		this.name = name;
		this.displayName = name;
		this.type = String.class;
		this.genericType = String.class;
		this.value = cleanValue;
		this.defaultValue = cleanValue;
		this.min = Double.MIN_NORMAL;
		this.max = Double.MAX_VALUE;
		this.registry = registry;
		this.filter = filter;
		this.single = false;
		this.amounts = false;
		this.weights = false;
		this.sync = false;
		this.idValues = idValues;
		this.multiline = multiline;
		this.rgb = false;
	}

	public DuskConfigEntry(Field field, List<String> description) {
		DuskConfig.Entry annotation = field.getAnnotation(DuskConfig.Entry.class);
		this.field = field;
		this.description = description;
		this.name = field.getName();
		this.displayName = getFieldDisplayName(field.getName());
		this.type = field.getType();
		this.genericType = field.getGenericType();
		// The default is read from the static field at this moment. A list is copied so that later
		// in-place edits of the field's list do not change it.
		this.defaultValue = copyValue(getValue());
		this.min = annotation.min();
		this.max = annotation.max();
		this.registry = annotation.registry();
		this.filter = annotation.filter();
		this.single = annotation.single();
		this.amounts = annotation.amounts();
		this.weights = annotation.weights();
		this.sync = annotation.sync();
		// Field-bound entries never use idValues or multiline.
		this.idValues = false;
		this.multiline = false;
		this.rgb = annotation.rgb();
		// Enum fields take their options from the constant names, and any options given in the
		// annotation are ignored.
		if (this.type.isEnum()) {
			for (Object value : this.type.getEnumConstants()) {
				this.options.add(((Enum<?>)value).name());
			}
		}
		else {
			this.options.addAll(List.of(annotation.options()));
		}
		this.orderKeys.addAll(List.of(annotation.order()));
	}

	public boolean hasIdNumbers() {
		return this.amounts || this.weights || this.idValues;
	}

	public boolean hasChatColourValues() {
		return false;
	}

	public boolean hasLevelDurationValues() {
		return false;
	}

	public boolean isIdMap() {
		return false;
	}

	public boolean isFixedList() {
		if (this.field == null) {
			return false;
		}
		// Assumes the field carries DuskConfig.Entry, which the field constructor also requires.
		return this.field.getAnnotation(DuskConfig.Entry.class).fixed();
	}

	public List<String> getVariantIds() {
		return new ArrayList<>();
	}

	public String getName() {
		return this.name;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public Type getGenericType() {
		return this.genericType;
	}

	/**
	 * Example: description ["Speed."] on an int entry with range 0 to 10 gives "Speed. min: 0,
	 * max: 10".
	 */
	public String getComment() {
		List<String> comment = new ArrayList<>(this.description);
		if (this.hasRange()) {
			comment.add("min: " + this.getMinText() + ", max: " + this.getMaxText());
		}
		if (this.hasOptions()) {
			comment.add("options: " + String.join(", ", this.options));
		}
		if (this.hasOrder()) {
			comment.add("order of: " + String.join(", ", this.orderKeys) + ", a '-' in front turns one off");
		}
		return String.join(" ", comment);
	}

	/**
	 * field.get(null) reads a static field. If access is refused, the default is returned instead
	 * of the live value.
	 */
	public Object getValue() {
		if (this.field == null) {
			return this.value;
		}
		try {
			return this.field.get(null);
		}
		catch (IllegalAccessException ignored) {
			return this.defaultValue;
		}
	}

	public void setValue(Object value) {
		if (this.field == null) {
			this.value = value;
			return;
		}
		try {
			// An access failure leaves the value unchanged without any signal to the caller.
			this.field.set(null, value);
		}
		catch (IllegalAccessException ignored) {}
	}

	public void resetValue() {
		// The copy keeps the live value from sharing a list instance with the default.
		this.setValue(copyValue(this.defaultValue));
	}

	public boolean isDefault() {
		return Objects.equals(this.getValue(), this.defaultValue);
	}

	public boolean isBoolean() {
		return this.type == boolean.class;
	}

	public boolean isNumber() {
		return this.type == int.class || this.type == float.class || this.type == double.class;
	}

	public boolean isText() {
		// True only for plain strings; every specialised string kind has its own editor.
		return this.type == String.class && !this.hasOptions() && !this.hasOrder() && !this.hasRegistry() && !this.isRgb() && !this.multiline;
	}

	public boolean isList() {
		return this.type == List.class;
	}

	public boolean isChatColour() {
		// Only an int whose name contains "colour" and whose range is exactly 0 to 15 counts.
		return this.type == int.class && this.getName().toLowerCase(Locale.ROOT).contains("colour") && this.min == 0 && this.max == 15;
	}

	public boolean isRgb() {
		return this.rgb && this.type == String.class;
	}

	public boolean hasRegistry() {
		return !this.registry.isEmpty() && this.type == String.class;
	}

	// A minimum of Double.MIN_NORMAL marks an entry without a range.
	public boolean hasRange() {
		return this.isNumber() && this.min != Double.MIN_NORMAL;
	}

	public boolean hasOptions() {
		return !this.options.isEmpty();
	}

	public boolean hasOrder() {
		return !this.orderKeys.isEmpty() && this.type == String.class;
	}

	/**
	 * Parts are read in stored order, duplicates and unknown keys are dropped, and missing keys
	 * are appended as enabled. Example: keys [a,b,c] and value "-B, a, b, x" give ["-b","a","c"].
	 */
	public List<String> getOrderList() {
		List<String> orderList = new ArrayList<>();
		List<String> placedKeys = new ArrayList<>();
		for (String part : splitList(String.valueOf(this.getValue()))) {
			String key = getOrderKey(part);
			if (this.orderKeys.contains(key) && !placedKeys.contains(key)) {
				placedKeys.add(key);
				orderList.add(getOrderPart(key, isOrderPartEnabled(part)));
			}
		}
		for (String key : this.orderKeys) {
			if (!placedKeys.contains(key)) {
				orderList.add(key);
			}
		}
		return orderList;
	}

	public void setOrderList(List<String> orderList) {
		this.setValue(String.join(",", orderList));
	}

	public static String getOrderKey(String orderPart) {
		// Strips, removes one leading '-', strips again and lowercases, so " - Foo " becomes
		// "foo".
		return orderPart.strip().replaceFirst("^-", "").strip().toLowerCase(Locale.ROOT);
	}

	public static boolean isOrderPartEnabled(String orderPart) {
		return !orderPart.strip().startsWith("-");
	}

	public static String getOrderPart(String key, boolean enabled) {
		if (enabled) {
			return key;
		}
		return "-" + key;
	}

	public static String getOrderKeyLabel(String key) {
		return StringFunctions.capitalizeEveryWord(key.replace("_", " "));
	}

	public String getMinText() {
		return this.formatNumber(this.min);
	}

	public String getMaxText() {
		return this.formatNumber(this.max);
	}

	public int getRgbColour() {
		return ColourFunctions.getRgbColour(this.getText());
	}

	public String getOption() {
		if (this.getValue() instanceof Enum<?> value) {
			return value.name();
		}
		return String.valueOf(this.getValue());
	}

	public String getNextOption() {
		// A value not in the list gives indexOf -1, so the first option is returned. The options
		// must not be empty, or get(0) throws.
		int index = this.options.indexOf(this.getOption()) + 1;
		if (index >= this.options.size()) {
			index = 0;
		}
		return this.options.get(index);
	}

	public String getPreviousOption() {
		// A value not in the list gives -2, which wraps to the last option.
		int index = this.options.indexOf(this.getOption()) - 1;
		if (index < 0) {
			index = this.options.size() - 1;
		}
		return this.options.get(index);
	}

	public String getOptionLabel(String option) {
		if (this.type.isEnum()) {
			return StringFunctions.capitalizeEveryWord(option.replace("_", " "));
		}
		return option;
	}

	public String findOption(String raw) {
		for (String option : this.options) {
			// Matches without regard to case, after stripping the raw text; returns the canonical
			// spelling, or null when nothing matches.
			if (option.equalsIgnoreCase(raw.strip())) {
				return option;
			}
		}
		return null;
	}

	public void setOption(String option) {
		if (this.type.isEnum()) {
			// The raw cast lets Enum.valueOf run on the runtime type. The option must be an exact
			// constant name, which findOption's result always is.
			this.setValue(Enum.valueOf((Class<? extends Enum>)this.type, option));
		}
		else {
			this.setValue(option);
		}
	}

	public List<String> getIdList() {
		return splitList(String.valueOf(this.getValue()));
	}

	public void setIdList(List<String> idList) {
		this.setValue(String.join(",", idList));
	}

	public List<String> getDefaultIdList() {
		if (this.defaultValue == null) {
			return new ArrayList<>();
		}
		return splitList(String.valueOf(this.defaultValue));
	}

	public String getText() {
		return getValueText(this.getValue());
	}

	public String getListLines() {
		List<String> lines = new ArrayList<>();
		if (this.getValue() instanceof List<?> values) {
			for (Object value : values) {
				lines.add(String.valueOf(value));
			}
		}
		return String.join("\n", lines);
	}

	public void setListFromLines(String raw) {
		List<String> values = new ArrayList<>();
		// Splits on any line break, including \r\n, and drops blank lines.
		for (String line : raw.split("\\R")) {
			if (!line.isBlank()) {
				values.add(line.strip());
			}
		}
		this.setValue(values);
	}

	public String getDefaultText() {
		return getValueText(this.defaultValue);
	}

	/**
	 * Checks run in the order boolean, options, RGB, order, then typed parsing. On rejected input
	 * it returns false and the stored value stays as it was.
	 */
	public boolean setValueFromText(String raw) {
		if (this.isBoolean()) {
			// Boolean.parseBoolean would turn any other text into false, so anything besides true
			// or false is refused first.
			if (!raw.equalsIgnoreCase("true") && !raw.equalsIgnoreCase("false")) {
				return false;
			}
			this.setValue(Boolean.parseBoolean(raw));
			return true;
		}
		if (this.hasOptions()) {
			String option = this.findOption(raw);
			if (option == null) {
				return false;
			}
			this.setOption(option);
			return true;
		}
		if (this.isRgb()) {
			int colour = ColourFunctions.getRgbColour(raw);
			if (colour == -1) {
				return false;
			}
			this.setValue(ColourFunctions.getRgbString(colour));
			return true;
		}
		if (this.hasOrder()) {
			// The raw text is stored first because getOrderList reads it back through getValue;
			// the result is then stored again in normalised form.
			this.setValue(raw);
			this.setOrderList(this.getOrderList());
			return true;
		}
		Object value = this.getValueFromText(raw);
		if (value == null) {
			return false;
		}
		this.setValue(value);
		return true;
	}

	/**
	 * Numbers are parsed after stripping and give null when malformed or out of range. Lists are
	 * split on commas, and every other type gets the raw string unchanged.
	 */
	public Object getValueFromText(String raw) {
		try {
			if (this.type == int.class) {
				return this.getIfValid(Integer.parseInt(raw.strip()));
			}
			if (this.type == float.class) {
				return this.getIfValid(Float.parseFloat(raw.strip()));
			}
			if (this.type == double.class) {
				return this.getIfValid(Double.parseDouble(raw.strip()));
			}
		}
		catch (NumberFormatException ignored) {
			return null;
		}
		if (this.type == List.class) {
			return splitList(raw);
		}
		return raw;
	}

	public boolean isValidNumber(Number value) {
		double number = value.doubleValue();
		// NaN and infinities are refused even when the entry has no range.
		if (!Double.isFinite(number)) {
			return false;
		}
		if (!this.hasRange()) {
			return true;
		}
		// Float bounds are cast to float before comparing. Otherwise 0.1f, whose double value is
		// slightly above 0.1, would fail a max of 0.1.
		if (this.type == float.class) {
			float floatValue = value.floatValue();
			return floatValue >= (float)this.min && floatValue <= (float)this.max;
		}
		return number >= this.min && number <= this.max;
	}

	private Number getIfValid(Number value) {
		if (!this.isValidNumber(value)) {
			return null;
		}
		return value;
	}

	private String formatNumber(double value) {
		// Whole numbers use US integer grouping, e.g. 1000.0 gives "1,000". Fractions print
		// plainly, e.g. 0.50 gives "0.5". A cast above the long range saturates at Long.MAX_VALUE.
		if (this.type == int.class || value == Math.rint(value)) {
			return NumberFormat.getIntegerInstance(Locale.US).format((long)value);
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static String getCleanValue(String registry, String value) {
		if (registry.isEmpty()) {
			return value;
		}
		return String.join(",", splitList(value));
	}

	/**
	 * Splits on commas and drops blank parts, so "a,, b ," gives [a, b].
	 */
	protected static List<String> splitList(String value) {
		List<String> list = new ArrayList<>();
		for (String part : value.split(",")) {
			if (!part.isBlank()) {
				list.add(part.strip());
			}
		}
		return list;
	}

	private static String getValueText(Object value) {
		if (value instanceof List<?> values) {
			List<String> strings = new ArrayList<>();
			for (Object singleValue : values) {
				strings.add(String.valueOf(singleValue));
			}
			return String.join(", ", strings);
		}
		return String.valueOf(value);
	}

	private static String getFieldDisplayName(String fieldName) {
		// Underscores become spaces before the camel-case split, and then the first letter is
		// capitalised.
		return StringFunctions.capitalizeFirst(StringFunctions.splitCamelCase(fieldName.replace("_", " ")));
	}

	private static Object copyValue(Object value) {
		// Shallow copy: only the list is new, and its elements are shared.
		if (value instanceof List<?> list) {
			return new ArrayList<>(list);
		}
		return value;
	}

}
