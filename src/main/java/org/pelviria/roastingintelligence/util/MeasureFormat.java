package org.pelviria.roastingintelligence.util;

import java.text.NumberFormat;

import org.pelviria.roastingintelligence.model.Measure;

/**
 * Formats a measure as its amount in the default locale and its unit symbol, e.g. "12,5 kg".
 */
public class MeasureFormat {

	private final NumberFormat _numberFormat;

	private MeasureFormat(NumberFormat numberFormat) {
		_numberFormat = numberFormat;
	}

	public static MeasureFormat getInstance() {
		return new MeasureFormat(NumberFormat.getInstance());
	}

	public NumberFormat getNumberFormat() {
		return _numberFormat;
	}

	public String format(Measure measure) {
		String amount = _numberFormat.format(measure.getAmount());
		return measure.getUnit() != null ? amount + " " + Messages.m_(measure.getUnit()) : amount;
	}
}
