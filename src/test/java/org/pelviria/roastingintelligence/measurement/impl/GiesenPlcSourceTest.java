package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.Measures;

import standin.PlcStandIn;

class GiesenPlcSourceTest {

	@Test
	void writesControlValuesAndReadsThemBack() throws Exception {
		// Reuses the free-port helper from the Xenakis test.
		int port = IpXenakisPlcSourceTest.freePort();
		ModbusSlave slave = PlcStandIn.start(port);
		GiesenPlcSource source = new GiesenPlcSource(new GiesenPlcSourceFactory(), InetAddress.getLoopbackAddress(), port);
		try {
			source.open();
			assertTrue(source.getVersion() >= 100);

			new WriteCommand(source, Measures.GAS_CONTROL, 42.5).run();
			// A negative value with a fractional part must come back exactly, as the assertion on
			// the next lines checks.
			source.write(Measures.DRUM_PRESSURE_CONTROL, -12.25);
			Map<String, Double> values = source.getValues();
			assertEquals(42.5, values.get(Measures.GAS_CONTROL));
			assertEquals(-12.25, values.get(Measures.DRUM_PRESSURE_CONTROL));
			assertTrue(values.get(Measures.BEAN_TEMPERATURE) > 0);

			// Only controls can be written; the command logs the failure instead of throwing.
			assertThrows(IOException.class, () -> source.write(Measures.BEAN_TEMPERATURE, 100.0));
			// Neither a rejected measure nor a null source makes the command throw. The gas
			// control value stays at 42.5 from the first write.
			new WriteCommand(source, Measures.BEAN_TEMPERATURE, 100.0).run();
			new WriteCommand(null, Measures.GAS_CONTROL, 50.0).run();
			assertEquals(42.5, source.getValue(Measures.GAS_CONTROL));
		} finally {
			source.close();
			ModbusSlaveFactory.close(slave);
		}
	}

}
