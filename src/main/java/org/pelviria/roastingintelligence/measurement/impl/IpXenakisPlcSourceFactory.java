/*
 * Describes the PLC setup for a network source: a fixed unit for each measure name and a single
 * PLC source bound to the configured address. Each getMeasurementSources() call builds a new,
 * unconnected source that the caller must open.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.util.Measures;

public class IpXenakisPlcSourceFactory extends NetworkSourceFactory {

	@Override
	protected String getDefaultIpAddress() {
		return "10.100.0.15";
	}

	@Override
	public Unit getUnit(String measureName) {
		// Units are determined by comparing the measure name directly.

		if (Measures.BEAN_TEMPERATURE.equals(measureName) ||
				Measures.EXHAUST_TEMPERATURE.equals(measureName) ||
				Measures.BURNER_TEMPERATURE.equals(measureName)) 

			return Unit.CELSIUS;
		
		if (Measures.GAS.equals(measureName) ||
				Measures.DRUM_SPEED.equals(measureName) ||
				Measures.AIRFLOW.equals(measureName)) 
			
			return Unit.PERCENT;
		
		// Only the six names the PLC source reports get a unit; any other name yields null.
		return null; // Unknown measure name.
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		return new MeasurementSource[] { new IpXenakisPlcSource(this, _inetAddress) };
	}
}
