package org.pelviria.roastingintelligence.model;

/**
 * Told whenever the values of a curve model change.
 */
public interface CurveListener {

	void curveChanged(CurveModel model);
}
