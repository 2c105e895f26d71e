/*
 * Creates the Giesen source for the configured address on the standard Modbus TCP port, and gives
 * the unit of each of its measures using the source's name arrays.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.pelviria.util.model.Unit;

import org.apache.commons.lang3.ArrayUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.util.Measures;

public class GiesenPlcSourceFactory extends NetworkSourceFactory {

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.1.100";
	}

	@Override
	public Unit getUnit(String measureName) {
		// Drum pressure is one of the CONTROLS, so it has to be checked before the percent
		// fallback. Names outside both arrays get null.
		if (ArrayUtils.contains(GiesenPlcSource.TEMPERATURES, measureName)) {
			return Unit.CELSIUS;
		}
		if (Measures.DRUM_PRESSURE_CONTROL.equals(measureName)) {
			return Unit.PASCAL;
		}
		return ArrayUtils.contains(GiesenPlcSource.CONTROLS, measureName) ? Unit.PERCENT : null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources() {
		// Uses the address resolved by setup(). Each call builds a new source that is not yet
		// opened.
		return new MeasurementSource[] { new GiesenPlcSource(this, _inetAddress, Modbus.DEFAULT_PORT) };
	}

}
