/*
 * Serves a hand-built Modbus process image from a local TCP slave and checks how
 * IpXenakisPlcSource scales the registers into named measures. The test then closes the slave
 * while the source is open. After that the source reports empty values and is not ready, and it
 * has notified its listener a second time. The freePort helper here is also used by other tests in
 * this package.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.util.Measures;

class IpXenakisPlcSourceTest {

	/**
	 * Binds port 0 so the operating system picks a free port. The socket is closed before the
	 * number is returned so that the slave can bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void readsScaledRegistersAndReportsADroppedConnection() throws Exception {
		SimpleProcessImage image = new SimpleProcessImage();
		// The input registers at indexes 2, 3 and 4 become bean, exhaust and burner temperature in
		// tenths of a degree. 2153 gives 215.3. 40001 is above 32767, so it gives 4000.1 only if
		// it is read as unsigned.
		for (int value : new int[] { 0, 0, 2153, 1987, 40001 }) {
			image.addInputRegister(new SimpleInputRegister(value));
		}
		// The loop is inclusive so that register 50 exists. Register 30 gives airflow 45, 40 gives
		// drum speed 80 and 50 gives gas 65, with no scaling; every other register is 0.
		for (int i = 0; i <= 50; i++) {
			image.addRegister(new SimpleRegister(i == 30 ? 45 : i == 40 ? 80 : i == 50 ? 65 : 0));
		}
		int port = freePort();
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
		// The image is registered under the default unit id, which is the unit the source's
		// requests reach.
		slave.addProcessImage(Modbus.DEFAULT_UNIT_ID, image);
		slave.open();

		// A thread-safe list, so the assertions can read it while notifications are being added.
		List<MeasurementSource> changes = new CopyOnWriteArrayList<>();
		IpXenakisPlcSource source = new IpXenakisPlcSource(new IpXenakisPlcSourceFactory(), InetAddress.getLoopbackAddress(), port);
		source.addMeasurementListener(changes::add);
		try {
			source.open();
			assertTrue(source.isReady());
			// Opening sends exactly one change notification to the listener.
			assertEquals(List.of(source), changes);
			// Temperatures in 0.1 °C, read unsigned; percentages unscaled.
			assertEquals(Map.of(Measures.BEAN_TEMPERATURE, 215.3, Measures.EXHAUST_TEMPERATURE, 198.7,
					Measures.BURNER_TEMPERATURE, 4000.1, Measures.AIRFLOW, 45.0, Measures.DRUM_SPEED, 80.0,
					Measures.GAS, 65.0), source.getValues());

			// Dropping the slave mid-test must empty the values, clear readiness and send a second
			// notification.
			ModbusSlaveFactory.close(slave);
			assertEquals(Map.of(), source.getValues());
			assertFalse(source.isReady());
			assertEquals(2, changes.size());
			assertEquals(null, source.getValue(Measures.BEAN_TEMPERATURE));
		} finally {
			// Runs even if an assertion fails, so neither the port nor the connection stays open.
			source.close();
			ModbusSlaveFactory.close(slave);
		}
	}

}
