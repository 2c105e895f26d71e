package com.pelviria.roastingintelligence.task.control;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * Writes one control value to a source when run. A failure is logged, so the executor running the
 * command keeps going.
 */
public class WriteCommand implements Runnable {

	private static final Log log = LogFactory.getLog(WriteCommand.class);

	private final MeasurementReaderWriter source;

	private final String measurement;

	private final Double value;

	public WriteCommand(MeasurementReaderWriter source, String measurement, Double value) {
		this.source = source;
		this.measurement = measurement;
		this.value = value;
	}

	@Override
	public void run() {
		try {
			source.write(measurement, value);
		} catch (Exception ex) {
			log.error(String.format("Error writing %s to %s", value, measurement), ex);
		}
	}

}
