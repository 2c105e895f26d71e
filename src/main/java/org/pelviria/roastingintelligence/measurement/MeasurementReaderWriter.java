package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;

/**
 * A measurement source that also accepts control values (gasControl, airflowControl, ...).
 */
public interface MeasurementReaderWriter extends MeasurementSource {

	public void write(String measurement, Double value) throws IOException;

}
