package org.pelviria.roastingintelligence.measurement;

/**
 * Informed when a measurement source connects or drops. The call may come from any thread.
 */
public interface MeasurementListener {

	public void statusChanged(MeasurementSource source);

}
