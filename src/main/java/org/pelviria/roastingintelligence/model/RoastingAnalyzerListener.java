package org.pelviria.roastingintelligence.model;

import java.util.Date;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Told by the curve analysis when it detects the start, the turning point or the end of a roast.
 */
public interface RoastingAnalyzerListener {

	void startDetected(RoastingModel model, Date startDate);

	void turningPointDetected(RoastingModel model, Date turningPointDate);

	void endDetected(RoastingModel model, Date endDate);
}
