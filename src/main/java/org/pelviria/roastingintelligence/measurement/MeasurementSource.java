package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A live connection to one device, created by a {@link MeasurementSourceFactory}. The owner
 * registers its listener, calls open(), polls getValues() and finally calls close(). A source tells
 * its listeners of each connect and drop; after a drop it stays not ready, and getValues() returns
 * an empty map, until open() is called again.
 */
public interface MeasurementSource {

	public MeasurementSourceFactory getFactory();

	public void addMeasurementListener(MeasurementListener listener);

	/**
	 * Connects to the device. A failure is logged and leaves the source not ready.
	 */
	public void open() throws IOException;

	/**
	 * True while connected and delivering values.
	 */
	public boolean isReady();

	/**
	 * Passes the active channel configuration to the source.
	 */
	public void configure(Collection<Channel> channels);

	/**
	 * The current value of one measure, null if the source does not deliver it.
	 */
	public Double getValue(String channelName);

	/**
	 * The current values keyed by measure name; empty when the source is not ready.
	 */
	public Map<String, Double> getValues();

	public void close() throws IOException;

}
