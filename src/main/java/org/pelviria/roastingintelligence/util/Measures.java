/*
 * Holds the string names of measures and channels, such as the keys in the value map of the PLC
 * source. It also holds regular expressions that sort measure names into groups by their endings,
 * and helpers that derive related curve names by adding a suffix.
 */
package org.pelviria.roastingintelligence.util;

public final class Measures {

	/**
	 * For example, "Perfect beanTemperature" names the reference channel for bean temperature.
	 */
	public static final String REFERENCE_PREFIX = "Perfect "; // Prepended to measure name to specify the perfect/reference channel
	
	/**
	 * As a whole-string match this accepts "beanTemperature" but not "afterburnerTemperature2" or
	 * "exhaustTemperatureControl", because both have text after "Temperature".
	 */
	public static final String TEMPERATURE_PATTERN = ".+Temperature";
	
	public static final String BEAN_TEMPERATURE = "beanTemperature";

	public static final String PREDICTION = "beanTemperaturePrediction";

	public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";

	public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";

	/**
	 * Accepts "gasControl" and "exhaustTemperatureControl"; ".+" requires at least one character
	 * before the suffix, so a bare "control" does not match.
	 */
	public static final String CONTROL_PATTERN = ".+[cC]ontrol";

	/**
	 * Matches PREDICTION, "beanTemperaturePrediction".
	 */
	public static final String PREDICTION_PATTERN = ".+[pP]rediction";

	/**
	 * The brackets are escaped, so a name must start with a bracketed part followed by "RoR", such
	 * as "[x]RoR" or "[x]RoRDelta".
	 */
	public static final String PREDICTION_ROR_PATTERN = "\\[.+\\]RoR.*";

	// Hardware-defined measures start here.

	public static final String GAS_CONTROL = "gasControl";

	public static final String AIRFLOW_CONTROL = "airflowControl";

	public static final String DRUM_PRESSURE_CONTROL = "drumPressureControl";

	public static final String DRUM_SPEED_CONTROL = "drumSpeedControl";

	public static final String EXHAUST_TEMPERATURE = "exhaustTemperature";

	public static final String BURNER_TEMPERATURE = "burnerTemperature";

	public static final String INLET_TEMPERATURE = "inletTemperature";

	public static final String STACK_TEMPERATURE = "stackTemperature";

	public static final String RETURN_TEMPERATURE = "returnTemperature";

	public static final String AFTERBURNER_TEMPERATURE = "afterburnerTemperature";

	/**
	 * The number comes after "Temperature", so this name does not match TEMPERATURE_PATTERN as a
	 * whole-string match.
	 */
	public static final String AFTERBURNER2_TEMPERATURE = "afterburnerTemperature2";

	public static final String DRUM_TEMPERATURE = "drumTemperature";

	public static final String OTHER_TEMPERATURE = "otherTemperature";

	public static final String AMBIENT_TEMPERATURE = "ambientTemperature";

	public static final String DRUM_PRESSURE = "drumPressure";

	public static final String DRUM_SPEED = "drumSpeed";

	public static final String FAN_SPEED = "fanSpeed";

	public static final String GAS = "gas";

	public static final String GAS_PRESSURE = "gasPressure";

	public static final String AIRFLOW = "airflow";

	public static final String END_TEMPERATURE = "endTemperature";

	public static final String ROAST_VALUE = "roastValue";

	// This is the measure to store something like a probe humidity or additional roast value
	public static final String ROAST_VALUE2 = "roastValue2";

	public static final String ROAST_COLOR = "roastColor";

	// Hardware-defined measures end here.

	public static final String DURATION = "duration";

	// Roast-defined measures
	public static final String DEVELOPMENT_TIME = "developmentTime";
	
	public static final String DEVELOPMENT_TIME_RATIO = "developmentTimeRatio";
	
	public static final String START_WEIGHT = "startWeight";
	
	public static final String END_WEIGHT = "endWeight";
	
	public static final String WEIGHT_LOSS = "weightLoss";
	
	// Constants holder; not instantiable.
	private Measures() { }
	
	public static String curveNameForReference(String curveName) {
		// For example, "beanTemperature" becomes "beanTemperatureReference".
		return curveName + "Reference";
	}
	
	public static String curveNameForBetweenBatch(String curveName) {
		// For example, "gas" becomes "gasBetweenBatch"; a null name gives "nullBetweenBatch"
		// through string concatenation.
		return curveName + "BetweenBatch";
	}
}
