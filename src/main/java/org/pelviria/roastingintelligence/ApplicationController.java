package org.pelviria.roastingintelligence;

import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * The front end of the application (JavaFX or console).
 */
public interface ApplicationController extends MessageListener, RoastingListener {

	public void start(List<String> setupWarnings) throws Throwable;

	/**
	 * @return false when the start was refused.
	 */
	public boolean startRoasting();

	public void stopRoasting();

	public void finishRoasting();

	/**
	 * Starts an orderly shutdown that ends with the shutdown hook; callable from any thread.
	 */
	public void close();

	public void setShutdownHook(Runnable hook);

	public void addRoastingComment(RoastingComment comment);

	public void updateRoastingComment(RoastingComment comment);

	public void removeRoastingComment(RoastingComment comment);

	public void updateFinalValues(Roast roast);

	public void updateFinalValues(Double endWeight, Double endTemp1, Double endTemp2);

	public void setRoastingReference(RoastingModel model, Roast roast);

	public void resetChartAxes();

	public void removeReference(Roast roast);

	public void updateModulationStages();

}
