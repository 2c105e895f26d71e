package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A factory for measurement sources. A factory knows the general setup for the sources
 * and creates new instances of them.
 */
public interface MeasurementSourceFactory {

	/**
	 * Number of channels this factory's setup provides.
	 */
	public int getChannelCount();

	public String[] getTypes();
	
	/**
	 * Implementations may return null for a measure name they do not deliver.
	 */
	public Unit getUnit(String measureName);

	public Set<SourceParameter> getParameters();

	public void setup(Set<SourceParameter> params) throws Exception;

	/**
	 * Empty by default, so factories without setup checks report no warnings.
	 */
	public default List<String> getSetupWarnings() {
		return Collections.emptyList();
	}
	
	/**
	 * Get the measurement sources.
	 *
	 * @return The sources.
	 * @throws IOException if any error occurs.
	 */
	public MeasurementSource[] getMeasurementSources() throws IOException;

	/**
	 * In case we are not using the default, returns an alias that can be displayed
	 * in the UI.
	 * @param name the measure name.
	 * @return the alias. If there is no alias, the original name must be returned.
	 */
	public default String getAlias(String name) {
		// Identity by default, so the measure name is shown unchanged.
		return name;
	}

}
