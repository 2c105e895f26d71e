package org.pelviria.roastingintelligence.model.impl;

import java.util.Date;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.pelviria.util.model.Unit;

/**
 * A curve model holding its own values. With a start date, values put with a date are keyed by
 * their time in ms since the start date.
 */
public class StandardCurveModel extends AbstractCurveModel {

	private final Date startDate;

	private final NavigableMap<Long, Double> values = new ConcurrentSkipListMap<>();

	public StandardCurveModel(String name, Unit unit) {
		this(name, null, unit);
	}

	public StandardCurveModel(String name, Date startDate, Unit unit) {
		super(name, unit);
		this.startDate = startDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	@Override
	public NavigableMap<Long, Double> getValues() {
		return values;
	}

	/**
	 * Puts a value at a time in ms and tells the listeners.
	 */
	public void put(long time, Double value) {
		values.put(time, value);
		fireCurveChanged();
	}

	/**
	 * Puts a value at a date, keyed by its ms since the start date (epoch ms without one).
	 */
	public void put(Date date, Double value) {
		put(date.getTime() - (startDate != null ? startDate.getTime() : 0L), value);
	}
}
