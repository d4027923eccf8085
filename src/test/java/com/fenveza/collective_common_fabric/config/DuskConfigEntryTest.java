/*
 * Tests single entries built from the annotated static fields of TestConfig, which is reset before
 * each test. The tests cover derived names and comments, parsing typed text under range, option,
 * colour, order and list rules, stepping through options, order and id lists, list lines, and
 * resetting to the default.
 */
package com.fenveza.collective_common_fabric.config;

import static com.fenveza.collective_common_fabric.config.TestConfig.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DuskConfigEntryTest {

	@BeforeEach
	void reset() {
		TestConfig.reset();
	}

	@Test
	void declaresSettingFromAnnotatedField() {
		DuskConfigEntry bonus = entry("maxHealthBonus");
		assertEquals("Max Health Bonus", bonus.getDisplayName());
		assertEquals("5", bonus.getDefaultText());
		// The range suffix appears only on ranged entries, and a plain entry keeps just its
		// comment text.
		assertEquals("A setting. min: 0, max: 15", bonus.getComment());
		assertEquals("A setting.", entry("greeting").getComment());
		assertEquals("A setting. options: ALWAYS, ONLY_DAY, ONLY_NIGHT", entry("spawnTime").getComment());
		assertEquals("A setting. order of: speed, fire_resistance, regeneration, a '-' in front turns one off", entry("effectOrder").getComment());
	}

	@Test
	void setsValueFromTypedTextAndRefusesBadText() {
		DuskConfigEntry showMessages = entry("showMessages");
		assertTrue(showMessages.setValueFromText("FALSE"));
		// Case is ignored for booleans, but words other than true and false are refused and leave
		// the value unchanged.
		assertFalse(showMessages.setValueFromText("no"));
		assertEquals(false, showMessages.getValue());

		DuskConfigEntry bonus = entry("maxHealthBonus");
		assertTrue(bonus.setValueFromText(" 15 "));
		// Spaces are stripped before parsing. 16 is past the max of 15 and is refused, so 15
		// stays.
		assertFalse(bonus.setValueFromText("16"));
		assertFalse(bonus.setValueFromText("many"));
		assertEquals(15, bonus.getValue());

		DuskConfigEntry chance = entry("chance");
		assertTrue(chance.setValueFromText("0.25"));
		// NaN is refused even though it parses as a double.
		assertFalse(chance.setValueFromText("NaN"));
		assertEquals(0.25, chance.getValue());

		DuskConfigEntry spawnTime = entry("spawnTime");
		assertTrue(spawnTime.setValueFromText("only_night"));
		assertFalse(spawnTime.setValueFromText("never"));
		assertEquals(TestConfig.SpawnTime.ONLY_NIGHT, spawnTime.getValue());

		DuskConfigEntry barColour = entry("barColour");
		// Colour text is normalised, so ff8000 is stored as #FF8000, and a colour name is refused.
		assertTrue(barColour.setValueFromText("ff8000"));
		assertFalse(barColour.setValueFromText("orange"));
		assertEquals("#FF8000", barColour.getValue());

		DuskConfigEntry effectOrder = entry("effectOrder");
		assertTrue(effectOrder.setValueFromText(" -Fire_Resistance, jump, speed, -speed"));
		// Trace: the keys are trimmed and lowered, the unknown jump and the repeated speed are
		// dropped, and the missing regeneration is appended in declared order.
		assertEquals("-fire_resistance,speed,regeneration", effectOrder.getValue());

		DuskConfigEntry blockedNames = entry("blockedNames");
		assertTrue(blockedNames.setValueFromText("x, ,y"));
		assertEquals(List.of("x", "y"), blockedNames.getValue());

		assertTrue(entry("greeting").setValueFromText(" hello "));
		// Plain strings are stored exactly as typed, spaces included.
		assertEquals(" hello ", TestConfig.greeting);
	}

	@Test
	void stepsThroughOptionsWithWrapping() {
		DuskConfigEntry spawnTime = entry("spawnTime");
		// From the reset value, next gives ONLY_NIGHT. Next of the last option wraps to the first,
		// and previous of the first wraps to the last.
		assertEquals("ONLY_NIGHT", spawnTime.getNextOption());
		spawnTime.setOption("ONLY_NIGHT");
		assertEquals("ALWAYS", spawnTime.getNextOption());
		spawnTime.setOption("ALWAYS");
		assertEquals("ONLY_NIGHT", spawnTime.getPreviousOption());
		assertEquals("Only Day", spawnTime.getOptionLabel("ONLY_DAY"));
	}

	@Test
	void ordersKeysAndLabelsThem() {
		DuskConfigEntry effectOrder = entry("effectOrder");
		effectOrder.setValue("regeneration, -SPEED, regeneration");
		// getOrderList returns the raw text cleaned: lowered, with the second regeneration dropped
		// and fire_resistance appended.
		assertEquals(List.of("regeneration", "-speed", "fire_resistance"), effectOrder.getOrderList());
		effectOrder.setOrderList(List.of("-fire_resistance", "speed", "regeneration"));
		assertEquals("-fire_resistance,speed,regeneration", TestConfig.effectOrder);
		assertEquals("Fire Resistance", DuskConfigEntry.getOrderKeyLabel("fire_resistance"));
	}

	@Test
	void keepsIdListsOfRegistryEntries() {
		DuskConfigEntry blockedItems = new DuskConfigEntry("blockedItems", List.of(), "item", "", false, false, " apple, ,bread ");
		// The default text loses its spaces and its blank ids.
		assertEquals("apple,bread", blockedItems.getText());
		blockedItems.setIdList(List.of("stone"));
		assertEquals(List.of("stone"), blockedItems.getIdList());
		// Setting the ids leaves the default id list as it was declared.
		assertEquals(List.of("apple", "bread"), blockedItems.getDefaultIdList());

		DuskConfigEntry items = entry("items");
		items.setIdList(List.of("stone", "dirt"));
		assertEquals("stone,dirt", TestConfig.items);
		assertEquals(List.of("apple", "bread"), items.getDefaultIdList());
	}

	@Test
	void editsListsAsLines() {
		DuskConfigEntry blockedNames = entry("blockedNames");
		assertEquals("a\nb", blockedNames.getListLines());
		// Windows line breaks, blank lines and surrounding spaces are all dropped.
		blockedNames.setListFromLines(" x \r\n\n y");
		assertEquals(List.of("x", "y"), TestConfig.blockedNames);
	}

	@Test
	void resetsToDefaultWhichListEditsNeverReach() {
		DuskConfigEntry blockedNames = entry("blockedNames");
		TestConfig.blockedNames.add("c");
		assertFalse(blockedNames.isDefault());
		blockedNames.resetValue();
		assertTrue(blockedNames.isDefault());
		TestConfig.blockedNames.add("c");
		// Reset must give the field its own copy of the default list. Otherwise this second add
		// would reach the default, and the list would keep c.
		blockedNames.resetValue();
		assertEquals(List.of("a", "b"), TestConfig.blockedNames);
	}
}
