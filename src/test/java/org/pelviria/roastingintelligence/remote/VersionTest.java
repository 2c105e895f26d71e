/*
 * Checks that Version compares numerically per component, so missing components count as zero,
 * while toString returns the text it was given.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void ordersNumericallyPerComponent() {
		// Compared as text, "2.5" would sort after "2.15"; compared as numbers, 5 < 15.
		assertTrue(new Version("2.5").compareTo(new Version("2.15")) < 0);
		// The "-SNAPSHOT" suffix does not stop a major version of 3 from ranking above 2.
		assertTrue(new Version("3.0.0-SNAPSHOT").compareTo(new Version("2.99")) > 0);
		assertTrue(new Version("3.0.1").compareTo(new Version("3.0")) > 0);
		assertEquals(new Version("2.0"), new Version("2"));
		// Equal versions also hash alike, so they can serve as map or set keys.
		assertEquals(new Version("2.0").hashCode(), new Version("2").hashCode());
		assertEquals("3.0.0-SNAPSHOT", new Version("3.0.0-SNAPSHOT").toString());
	}
}
