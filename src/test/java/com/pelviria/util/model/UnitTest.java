/*
 * Checks Unit conversion: 100 °C becomes 212 °F, -40 is the same on both scales, 8.5 in becomes
 * 215.9 mm, and 250 Pa becomes 2.5 mbar. Converting across kinds, such as mass to temperature,
 * throws IllegalArgumentException. Measure subtraction converts the second operand into the first
 * one's unit, so 10 kg − 500 g = 9.5 kg.
 */
package com.pelviria.util.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Measure;

class UnitTest {

	@Test
	void convertsWithinAKindOnly() {
		assertEquals(212d, Unit.CELSIUS.convert(100d, Unit.FAHRENHEIT), 1e-9);
		assertEquals(-40d, Unit.FAHRENHEIT.convert(-40d, Unit.CELSIUS), 1e-9);
		assertEquals(215.9, new Measure(8.5, Unit.IN).toUnit(Unit.MM).getAmount(), 1e-9);
		assertEquals(2.5, Unit.PASCAL.convert(250d, Unit.MILLIBAR), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> Unit.KILOGRAM.convert(1d, Unit.CELSIUS));
	}

	@Test
	void subtractsInTheFirstMeasuresUnit() {
		Measure rest = new Measure(10d, Unit.KILOGRAM).subtract(new Measure(500d, Unit.GRAM));
		assertEquals(new Measure(9.5, Unit.KILOGRAM), rest);
	}
}
