package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Informed by the RoastingManager about each step of a roast.
 */
public interface RoastingListener {

	public void roastingStarted(RoastingModel model);

	public void roastingForced(RoastingModel model);

	public void roastingAborted(RoastingModel model);

	public void roastingStopped(RoastingModel model);

	public void roastingFinalized(RoastingModel model);

}
