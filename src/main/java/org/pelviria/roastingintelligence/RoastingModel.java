package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * The roast in progress. Recording begins at the initial date; the roast starts there too, or at
 * the date given to RoastingManager.forceStart. Times are ms since the start date, so readings
 * taken while detecting the start have negative times.
 */
public class RoastingModel extends RecordingModel {

	private final Roast roast;

	private final Date initialDate;

	private final Machine machine;

	private final Map<Lot, Measure> selectedLots = new LinkedHashMap<>();

	private final Map<Channel, CurveModel> rorModels = new ConcurrentHashMap<>();

	private volatile Date endDate;

	private volatile Date turningPoint;

	private volatile long startOffset;

	private volatile long endOffset;

	public RoastingModel(AppModel appModel, Roast roast) {
		super(appModel, roast.getStartDate());
		this.roast = roast;
		this.initialDate = roast.getStartDate();
		this.machine = appModel.getSelectedMachine();
	}

	public Roast getRoast() {
		return roast;
	}

	/**
	 * Time 0 of the recording.
	 */
	public Date getInitialDate() {
		return initialDate;
	}

	@Override
	protected void setStartDate(Date startDate) {
		roast.setStartDate(startDate);
		super.setStartDate(startDate);
	}

	@Override
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * The end date if the roast were stopped now.
	 */
	public Date getCurrentEndDate() {
		return new Date(NanoTime.currentTimeMillis());
	}

	/**
	 * The end date moved by the end offset.
	 */
	public Date getEffectiveEndDate() {
		Date end = endDate != null ? endDate : getCurrentEndDate();
		return new Date(end.getTime() + endOffset);
	}

	public Date getTurningPoint() {
		return turningPoint;
	}

	public void setTurningPoint(Date turningPoint) {
		this.turningPoint = turningPoint;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}

	/**
	 * @param endOffset ms added to the end date, so a negative value trims the end.
	 */
	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}

	/**
	 * The comments inside the trimmed range of the roast.
	 */
	public Collection<RoastingComment> getCroppedComments() {
		long end = getDuration() + endOffset;
		return getComments().stream().filter(c -> c.getTime() >= startOffset && c.getTime() <= end)
				.collect(Collectors.toList());
	}

	/**
	 * The time of an event (ms since the start), null before it happened.
	 */
	public Long getEventTime(String event) {
		if ("turningPoint".equals(event) && turningPoint != null) {
			return turningPoint.getTime() - getStartDate().getTime();
		}
		return getComments().stream().filter(c -> event.equals(c.getEvent())).map(RoastingComment::getTime)
				.findFirst().orElse(null);
	}

	/**
	 * The reference roast of the roast's profile, null without one.
	 */
	public Roast getCurrentReference() {
		return roast.getProfile() != null ? getData().getReferences().get(roast.getProfile()) : null;
	}

	/**
	 * The rate of rise of the channel's curve, per RoR time base and smoothed like the reference's.
	 */
	public CurveModel getRorModel(Channel channel) {
		return rorModels.computeIfAbsent(channel, c -> {
			CurveModel rorModel = new RorCurveModel(getCurveModel(c), getPreferences().getRorSmoothing());
			rorModel = new ScalingCurveModel(rorModel, getPreferences().getRor());
			return new MovingAverageCurveModel(rorModel, 4);
		});
	}

	/**
	 * The development time as a percentage of the duration, null without a development time.
	 */
	public Measure calcDevelopmentTimeRatio(long duration, Long developmentTime) {
		if (developmentTime == null || duration <= 0) {
			return null;
		}
		return new Measure(100.0 * developmentTime / duration, Unit.PERCENT);
	}

	/**
	 * The capacity of the machine, null for no limit.
	 */
	public Double getMaxStartWeight() {
		return machine != null ? machine.getCapacity() : null;
	}

	public void addSelectedLot(Lot lot, Measure weight) {
		selectedLots.put(lot, weight);
	}

	/**
	 * One transaction per selected lot, taking its weight from that lot.
	 */
	public Collection<LotTransaction> createTransactions() {
		return selectedLots.entrySet().stream().map(e -> new LotTransaction(e.getKey().getId(), e.getValue()))
				.collect(Collectors.toList());
	}
}
