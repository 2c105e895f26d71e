/*
 * Checks how a network source factory turns its IP-address parameter into a resolved address.
 * Blank input falls back to the default address. A host that cannot be resolved throws and leaves
 * both the stored address and the reported parameters as they were.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

class NetworkSourceFactoryTest {

	/**
	 * Builds a one-element parameter set under the factory's IP_ADDRESS key.
	 */
	private static Set<SourceParameter> address(String value) {
		return Set.of(new SourceParameter(NetworkSourceFactory.IP_ADDRESS, value));
	}

	@Test
	void setupResolvesTheAddressParameter() throws Exception {
		// The default is overridden with "localhost" so the test does not depend on the factory's
		// own default.
		NetworkSourceFactory factory = new IpXenakisPlcSourceFactory() {
			@Override
			protected String getDefaultIpAddress() {
				return "localhost";
			}
		};
		// Before any setup, the reported parameters carry the default address.
		assertEquals(address("localhost"), factory.getParameters());

		// Blank means the default address.
		factory.setup(address("  "));
		// "  " is treated as blank, so it resolves to localhost, a loopback address.
		assertTrue(factory._inetAddress.isLoopbackAddress());

		factory.setup(address("127.0.0.2"));
		assertEquals(InetAddress.getByName("127.0.0.2"), factory._inetAddress);
		assertEquals(address("127.0.0.2"), factory.getParameters());

		// An unknown host fails and keeps the last good setup.
		assertThrows(UnknownHostException.class, () -> factory.setup(address("no-such-host.invalid")));
		assertEquals(InetAddress.getByName("127.0.0.2"), factory._inetAddress);
		assertEquals(address("127.0.0.2"), factory.getParameters());
	}

}
