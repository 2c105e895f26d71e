package org.pelviria.roastingintelligence.ui.chart;

import org.jfree.chart.plot.IntervalMarker;

/**
 * A labelled time span on a curve chart, e.g. a roast phase; times in ms.
 */
public class AreaAnnotation {

	private final long x1;

	private final long x2;

	private final IntervalMarker marker;

	AreaAnnotation(long x1, long x2, IntervalMarker marker) {
		this.x1 = x1;
		this.x2 = x2;
		this.marker = marker;
	}

	public long getX1() {
		return x1;
	}

	public long getX2() {
		return x2;
	}

	IntervalMarker getMarker() {
		return marker;
	}
}
