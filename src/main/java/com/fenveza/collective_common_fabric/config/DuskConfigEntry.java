/*
 * Wraps one config setting and converts it between its stored value, text and lists. The setting
 * is either a static field, read and written by reflection with its settings taken from the
 * DuskConfig.Entry annotation, or a standalone value held in the object. getValue and setValue are
 * the only route to the value, so every text, option, id-list and order helper goes through them.
 * The default captured at construction backs resetValue, isDefault and getDefaultText. Range,
 * options and order keys drive the checks in setValueFromText and getValueFromText, and getComment
 * builds the explanation saved beside the value.
 */
package com.fenveza.collective_common_fabric.config;

import com.fenveza.collective_common_fabric.functions.ColourFunctions;
import com.fenveza.collective_common_fabric.functions.StringFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DuskConfigEntry {

	/**
	 * Null for every constructor except the annotation one; that null switches getValue and
	 * setValue to the private value field and makes isFixedList return false.
	 */
	public final Field field;
	public final List<String> description;
	public final List<String> options = new ArrayList<>();
	public final List<String> orderKeys = new ArrayList<>();
	public final String registry;
	public final String filter;
	public final boolean single;
	public final boolean amounts;
	public final boolean weights;
	public final boolean sync;
	public final boolean idValues;
	public final boolean multiline;

	private final String name;
	private final String displayName;
	private final Class<?> type;
	private final Type genericType;
	private final boolean rgb;
	/**
	 * Captured once; for field entries it is the field's value at construction, and a list is
	 * copied so later edits to the live list leave the default untouched.
	 */
	private final Object defaultValue;
	/**
	 * A min of Double.MIN_NORMAL marks "no range" for hasRange, which is why the standalone
	 * constructors use it.
	 */
	private final double min;
	private final double max;

	/**
	 * Only used when field is null; field entries keep their value in the static field.
	 */
	private Object value;

	public DuskConfigEntry(Field field, List<String> description) {
		DuskConfig.Entry configEntry = field.getAnnotation(DuskConfig.Entry.class);
		this.field = field;
		this.description = description;
		this.name = field.getName();
		this.displayName = getFieldDisplayName(field.getName());
		this.type = field.getType();
		this.genericType = field.getGenericType();
		// getValue needs field already assigned; if reflective access fails here, its fallback is
		// the still-unassigned default, so the default becomes null.
		this.defaultValue = copyValue(this.getValue());
		this.min = configEntry.min();
		this.max = configEntry.max();
		this.registry = configEntry.registry();
		this.filter = configEntry.filter();
		this.single = configEntry.single();
		this.amounts = configEntry.amounts();
		this.weights = configEntry.weights();
		this.sync = configEntry.sync();
		this.idValues = false;
		this.multiline = false;
		this.rgb = configEntry.rgb();
		// Enum entries list constant names as options, so getOption and setOption can round-trip
		// through Enum.valueOf.
		if (this.type.isEnum()) {
			for (Object enumConstant : this.type.getEnumConstants()) {
				this.options.add(((Enum<?>) enumConstant).name());
			}
		} else {
			this.options.addAll(List.of(configEntry.options()));
		}
		this.orderKeys.addAll(List.of(configEntry.order()));
	}

	public DuskConfigEntry(String name, List<String> description, boolean defaultValue) {
		this.field = null;
		this.description = description;
		this.name = name;
		this.displayName = name;
		this.type = boolean.class;
		this.genericType = boolean.class;
		this.value = defaultValue;
		this.defaultValue = defaultValue;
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

	/**
	 * Delegates with an empty filter, single and idValues false, and an empty description.
	 */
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
		// Normalises a registry default the same way readValue later rewrites id lists, so
		// isDefault still matches; for example " a, ,b " becomes "a,b".
		defaultValue = getCleanValue(registry, defaultValue);
		this.field = null;
		this.description = description;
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
		this.single = false;
		this.amounts = false;
		this.weights = false;
		this.sync = false;
		this.idValues = idValues;
		this.multiline = multiline;
		this.rgb = false;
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
		// Standalone entries have no annotation to read.
		if (this.field == null) {
			return false;
		}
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
	 * Joins the description, then range, options and order hints with spaces; for example
	 * description ["Speed"] on an int with range 1 to 10 gives "Speed min: 1, max: 10". An empty
	 * result makes getJsonEntry leave out the "//" key.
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

	public Object getValue() {
		if (this.field == null) {
			return this.value;
		}
		try {
			// Null receiver because the field is static; if access fails the default is returned
			// instead.
			return this.field.get(null);
		} catch (IllegalAccessException ex) {
			return this.defaultValue;
		}
	}

	public void setValue(Object value) {
		if (this.field == null) {
			this.value = value;
			return;
		}
		try {
			// A failed reflective write is dropped silently, leaving the old value.
			this.field.set(null, value);
		} catch (IllegalAccessException ignored) {
		}
	}

	public void resetValue() {
		// Copies again so later edits to the restored list cannot change the default.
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
		return this.type == String.class && !this.hasOptions() && !this.hasOrder() && !this.hasRegistry() && !this.isRgb() && !this.multiline;
	}

	public boolean isList() {
		return this.type == List.class;
	}

	public boolean isChatColour() {
		// Counts as a chat colour only for an int whose name contains "colour" (any case) and
		// whose range is exactly 0 to 15.
		return this.type == int.class && this.getName().toLowerCase(Locale.ROOT).contains("colour") && this.min == 0 && this.max == 15;
	}

	public boolean isRgb() {
		return this.rgb && this.type == String.class;
	}

	public boolean hasRegistry() {
		return !this.registry.isEmpty() && this.type == String.class;
	}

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
	 * Keeps the stored parts in their order, dropping unknown and repeated keys, then appends any
	 * missing key as enabled. With keys [a, b, c] and value "-B, x, a, b" this gives ["-b", "a",
	 * "c"].
	 */
	public List<String> getOrderList() {
		List<String> orderList = new ArrayList<>();
		List<String> usedKeys = new ArrayList<>();
		for (String rawOrderPart : DuskConfigEntry.splitList(String.valueOf(this.getValue()))) {
			String orderKey = getOrderKey(rawOrderPart);
			if (this.orderKeys.contains(orderKey) && !usedKeys.contains(orderKey)) {
				usedKeys.add(orderKey);
				orderList.add(getOrderPart(orderKey, isOrderPartEnabled(rawOrderPart)));
			}
		}
		for (String orderKey : this.orderKeys) {
			if (!usedKeys.contains(orderKey)) {
				orderList.add(orderKey);
			}
		}
		return orderList;
	}

	public void setOrderList(List<String> orderList) {
		this.setValue(String.join(",", orderList));
	}

	public static String getOrderKey(String orderPart) {
		// Removes at most one leading '-' after trimming, and lowercases, so "-B " gives "b".
		return orderPart.strip().replaceFirst("^-", "").strip().toLowerCase(Locale.ROOT);
	}

	public static boolean isOrderPartEnabled(String orderPart) {
		return !orderPart.strip().startsWith("-");
	}

	public static String getOrderPart(String orderKey, boolean enabled) {
		return enabled ? orderKey : "-" + orderKey;
	}

	public static String getOrderKeyLabel(String orderKey) {
		return StringFunctions.capitalizeEveryWord(orderKey.replace("_", " "));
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
		if (this.getValue() instanceof Enum<?> enumConstant) {
			return enumConstant.name();
		}
		return String.valueOf(this.getValue());
	}

	public String getNextOption() {
		// Wraps past the end to the first option; a current value not in the list (indexOf -1)
		// also gives the first. The options list must not be empty.
		int index = this.options.indexOf(this.getOption()) + 1;
		if (index >= this.options.size()) {
			index = 0;
		}
		return this.options.get(index);
	}

	public String getPreviousOption() {
		// Wraps before the start to the last option; a value not in the list gives -2 and so also
		// lands on the last.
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

	/**
	 * Matches ignoring case and surrounding spaces but returns the option's own spelling, or null
	 * when nothing matches.
	 */
	public String findOption(String text) {
		for (String option : this.options) {
			if (option.equalsIgnoreCase(text.strip())) {
				return option;
			}
		}
		return null;
	}

	public void setOption(String option) {
		if (this.type.isEnum()) {
			// Enum.valueOf throws for a name that is not a constant, so callers pass names already
			// returned by findOption.
			this.setValue(Enum.valueOf((Class<? extends Enum>) this.type, option));
		} else {
			this.setValue(option);
		}
	}

	public List<String> getIdList() {
		return DuskConfigEntry.splitList(String.valueOf(this.getValue()));
	}

	public void setIdList(List<String> ids) {
		this.setValue(String.join(",", ids));
	}

	/**
	 * Entries without a default have no default id list.
	 */
	public List<String> getDefaultIdList() {
		if (this.defaultValue == null) {
			return new ArrayList<>();
		}
		return DuskConfigEntry.splitList(String.valueOf(this.defaultValue));
	}

	public String getText() {
		return DuskConfigEntry.getValueText(this.getValue());
	}

	/**
	 * A non-list value yields an empty string.
	 */
	public String getListLines() {
		List<String> lines = new ArrayList<>();
		if (this.getValue() instanceof List<?> listValue) {
			for (Object listLine : listValue) {
				lines.add(String.valueOf(listLine));
			}
		}
		return String.join("\n", lines);
	}

	public void setListFromLines(String text) {
		List<String> list = new ArrayList<>();
		// \R splits on any line-break style; blank lines are dropped and the rest trimmed.
		for (String line : text.split("\\R")) {
			if (!line.isBlank()) {
				list.add(line.strip());
			}
		}
		this.setValue(list);
	}

	public String getDefaultText() {
		return DuskConfigEntry.getValueText(this.defaultValue);
	}

	/**
	 * Checks run in a fixed order (boolean, options, RGB, order, then parsing), so an entry with
	 * options never reaches number parsing. A false return leaves the value unchanged.
	 */
	public boolean setValueFromText(String text) {
		if (this.isBoolean()) {
			if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
				return false;
			}
			this.setValue(Boolean.parseBoolean(text));
			return true;
		}

		if (this.hasOptions()) {
			String option = this.findOption(text);
			if (option == null) {
				return false;
			}
			this.setOption(option);
			return true;
		}

		if (this.isRgb()) {
			int rgb = ColourFunctions.getRgbColour(text);
			if (rgb == -1) {
				return false;
			}
			this.setValue(ColourFunctions.getRgbString(rgb));
			return true;
		}

		if (this.hasOrder()) {
			// The raw text is stored first because getOrderList reads the current value before
			// normalising it.
			this.setValue(text);
			this.setOrderList(this.getOrderList());
			return true;
		}

		Object value = this.getValueFromText(text);
		if (value == null) {
			return false;
		}
		this.setValue(value);
		return true;
	}

	/**
	 * Numbers are trimmed, parsed and range-checked, returning null on a bad parse or an
	 * out-of-range value; a List type is split on commas, and any other type keeps the raw text.
	 */
	public Object getValueFromText(String text) {
		try {
			if (this.type == int.class) {
				return this.getIfValid(Integer.parseInt(text.strip()));
			}
			if (this.type == float.class) {
				return this.getIfValid(Float.parseFloat(text.strip()));
			}
			if (this.type == double.class) {
				return this.getIfValid(Double.parseDouble(text.strip()));
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		if (this.type == List.class) {
			return DuskConfigEntry.splitList(text);
		}
		return text;
	}

	/**
	 * NaN and infinities are rejected even without a range. Floats are compared in float
	 * precision: with max 0.1, 0.1f widened to double is about 0.1000000015 and would fail a
	 * double comparison, yet passes against (float) 0.1.
	 */
	public boolean isValidNumber(Number value) {
		double doubleValue = value.doubleValue();
		if (!Double.isFinite(doubleValue)) {
			return false;
		}
		if (!this.hasRange()) {
			return true;
		}
		if (this.type == float.class) {
			float floatValue = value.floatValue();
			return floatValue >= (float) this.min && floatValue <= (float) this.max;
		}
		return doubleValue >= this.min && doubleValue <= this.max;
	}

	private Number getIfValid(Number value) {
		if (!this.isValidNumber(value)) {
			return null;
		}
		return value;
	}

	private String formatNumber(double value) {
		// Int entries and whole numbers print with US grouping, for example 1000000 as
		// "1,000,000"; others drop trailing zeros, so 0.50 prints "0.5".
		if (this.type == int.class || value == Math.rint(value)) {
			return NumberFormat.getIntegerInstance(Locale.US).format((long) value);
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Without a registry the text is kept exactly as given.
	 */
	private static String getCleanValue(String registry, String value) {
		if (registry.isEmpty()) {
			return value;
		}
		return String.join(",", DuskConfigEntry.splitList(value));
	}

	/**
	 * Splits on commas, trims, and drops blank parts: "a, ,b," gives [a, b] and an empty string
	 * gives an empty list.
	 */
	protected static List<String> splitList(String text) {
		List<String> values = new ArrayList<>();
		for (String value : text.split(",")) {
			if (!value.isBlank()) {
				values.add(value.strip());
			}
		}
		return values;
	}

	/**
	 * Lists print as items joined by ", "; anything else uses String.valueOf, so null prints as
	 * "null".
	 */
	private static String getValueText(Object value) {
		if (value instanceof List<?> listValue) {
			List<String> values = new ArrayList<>();
			for (Object listValueItem : listValue) {
				values.add(String.valueOf(listValueItem));
			}
			return String.join(", ", values);
		}
		return String.valueOf(value);
	}

	private static String getFieldDisplayName(String fieldName) {
		return StringFunctions.capitalizeFirst(StringFunctions.splitCamelCase(fieldName.replace("_", " ")));
	}

	/**
	 * Only lists are copied, and only shallowly; other values are returned as they are.
	 */
	private static Object copyValue(Object value) {
		if (value instanceof List<?> listValue) {
			return new ArrayList<>(listValue);
		}
		return value;
	}
}
