/*
 * Bean with a channel's settings: measure name, index, factory class, colour, ror flag and the
 * places it is shown. A new channel is shown everywhere. Visibility changes are made in place on
 * its own EnumSet.
 */
package org.pelviria.roastingintelligence.model;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * One configured measurement channel: a measure name read from the channel index of a source
 * factory. A channel without a factory (none chosen, or its factory failed setup) is not active.
 */
public class Channel {

	/**
	 * Places where a channel can be shown.
	 */
	public enum Visibility {
		CHART, STATUS
	}

	private String name;

	private int index;

	/**
	 * Null makes isActive() false.
	 */
	private Class<? extends MeasurementSourceFactory> sourceFactory;

	private Color color = Color.BLACK;

	private boolean rorEnabled;

	/**
	 * Starts with every place; a mutable EnumSet, so setVisible() can add and remove places.
	 */
	private Set<Visibility> visibilities = EnumSet.allOf(Visibility.class);

	public Channel() {
	}

	public Channel(String name, int index, Class<? extends MeasurementSourceFactory> sourceFactory) {
		this.name = name;
		this.index = index;
		this.sourceFactory = sourceFactory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Class<? extends MeasurementSourceFactory> getSourceFactory() {
		return sourceFactory;
	}

	public void setSourceFactory(Class<? extends MeasurementSourceFactory> sourceFactory) {
		this.sourceFactory = sourceFactory;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isRorEnabled() {
		return rorEnabled;
	}

	public void setRorEnabled(boolean rorEnabled) {
		this.rorEnabled = rorEnabled;
	}

	public Set<Visibility> getVisibilities() {
		return visibilities;
	}

	public void setVisibilities(Set<Visibility> visibilities) {
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
		// uses noneOf. Either way the channel keeps its own copy, so later changes to the argument
		// don't reach it.
		this.visibilities = visibilities.isEmpty() ? EnumSet.noneOf(Visibility.class) : EnumSet.copyOf(visibilities);
	}

	public boolean isVisible(Visibility where) {
		return visibilities.contains(where);
	}

	/**
	 * Edits the set in place, so a set obtained earlier from getVisibilities() shows the change.
	 */
	public void setVisible(Visibility where, boolean visible) {
		if (visible) {
			visibilities.add(where);
		} else {
			visibilities.remove(where);
		}
	}

	/**
	 * Active while a source factory is attached.
	 */
	@JsonIgnore
	public boolean isActive() {
		return sourceFactory != null;
	}

	@Override
	public String toString() {
		// Null for a channel made with the no-argument constructor until setName().
		return name;
	}
}
