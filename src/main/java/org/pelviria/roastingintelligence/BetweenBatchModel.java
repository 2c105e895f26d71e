package org.pelviria.roastingintelligence;

import java.util.Date;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Records the curves and comments between the end of one roast and the start of the next, up to
 * {@link #MAX_DURATION} ms.
 */
public class BetweenBatchModel extends RecordingModel {

	/**
	 * Between batch protocols of up to 15 minutes are recorded.
	 */
	public static final long MAX_DURATION = 15 * 60 * 1000L;

	public BetweenBatchModel(AppModel appModel, Date startDate) {
		super(appModel, startDate);
	}

	@Override
	public void put(Channel channel, Date time, double value) {
		long offset = time.getTime() - getStartDate().getTime();
		if (offset >= 0 && offset <= MAX_DURATION) {
			super.put(channel, time, value);
		}
	}

	/**
	 * Starts again from now and drops what was recorded so far.
	 */
	public void reset() {
		setStartDate(new Date(NanoTime.currentTimeMillis()));
		clear();
	}
}
