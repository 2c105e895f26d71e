package org.pelviria.roastingintelligence.model;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * A recorded roast: its roasted lot, weights, measures, curves (roast time in ms to value, keyed
 * by measure name), comments and event times (event key to roast time in ms).
 */
public class Roast {

	private static final String BEAN_TEMPERATURE = "beanTemperature";

	/** Control curves whose changes become comments with the given event. */
	private static final String[][] CONTROL_EVENTS = { { "gasControl", "gas" }, { "airflowControl", "airflow" } };

	private Lot lot = new Lot();

	private Long profile;

	private Long machine;

	private Date startDate;

	private Date endDate;

	private Measure startWeight;

	private Measure endWeight;

	private Map<String, Measure> measures = new LinkedHashMap<>();

	private String notes;

	private Map<String, Curve> curves = new LinkedHashMap<>();

	private List<RoastingComment> comments = new ArrayList<>();

	private Map<String, Long> eventTimes = new LinkedHashMap<>();

	private Date markedAsReferenceDate;

	private boolean synced;

	public Lot getLot() {
		return lot;
	}

	public void setLot(Lot lot) {
		this.lot = lot;
	}

	/**
	 * The profile id.
	 */
	public Long getProfile() {
		return profile;
	}

	public void setProfile(Long profile) {
		this.profile = profile;
	}

	/**
	 * The machine id.
	 */
	public Long getMachine() {
		return machine;
	}

	public void setMachine(Long machine) {
		this.machine = machine;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Measure getStartWeight() {
		return startWeight;
	}

	public void setStartWeight(Measure startWeight) {
		this.startWeight = startWeight;
	}

	public Measure getEndWeight() {
		return endWeight;
	}

	public void setEndWeight(Measure endWeight) {
		this.endWeight = endWeight;
	}

	public Map<String, Measure> getMeasures() {
		return measures;
	}

	public void setMeasures(Map<String, Measure> measures) {
		this.measures = measures;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Map<String, Curve> getCurves() {
		return curves;
	}

	public void setCurves(Map<String, Curve> curves) {
		this.curves = curves;
	}

	/**
	 * The curves of the given channels, in channel order.
	 */
	public Map<String, Curve> getCurves(Collection<Channel> channels) {
		Map<String, Curve> result = new LinkedHashMap<>();
		for (Channel channel : channels) {
			Curve curve = curves.get(channel.getName());
			if (curve != null) {
				result.put(channel.getName(), curve);
			}
		}
		return result;
	}

	public List<RoastingComment> getComments() {
		return comments;
	}

	public void setComments(List<RoastingComment> comments) {
		this.comments = comments;
	}

	public Map<String, Long> getEventTimes() {
		return eventTimes;
	}

	public void setEventTimes(Map<String, Long> eventTimes) {
		this.eventTimes = eventTimes;
	}

	public Date getMarkedAsReferenceDate() {
		return markedAsReferenceDate;
	}

	public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
		this.markedAsReferenceDate = markedAsReferenceDate;
	}

	/**
	 * True once the roast is on the server.
	 */
	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	/**
	 * The bean temperature at a roast time, interpolated between the neighbouring values; null
	 * without a bean temperature curve or outside its range.
	 */
	public Measure getTempAtTime(long time) {
		Curve curve = curves.get(BEAN_TEMPERATURE);
		if (curve == null) {
			return null;
		}
		Map.Entry<Long, Double> before = curve.floorEntry(time);
		Map.Entry<Long, Double> after = curve.ceilingEntry(time);
		if (before == null || after == null) {
			return null;
		}
		double value = before.getValue();
		if (after.getKey() > before.getKey()) {
			value += (after.getValue() - before.getValue()) * (time - before.getKey()) / (after.getKey() - before.getKey());
		}
		return new Measure(value, curve.getUnit() != null ? curve.getUnit() : Unit.CELSIUS);
	}

	/**
	 * The end of the roast in ms: the "end" event, else the end date, else the last bean
	 * temperature time; null when none is known.
	 */
	private Long getEndTime() {
		Long end = eventTimes.get("end");
		Curve curve = curves.get(BEAN_TEMPERATURE);
		if (end == null && endDate != null && startDate != null) {
			end = endDate.getTime() - startDate.getTime();
		} else if (end == null && curve != null && !curve.isEmpty()) {
			end = curve.lastKey();
		}
		return end;
	}

	/**
	 * Lengths in ms of the drying (to colour change), Maillard (colour change to first crack) and
	 * development (first crack to end) phases, as far as the events are known.
	 */
	@JsonIgnore
	public Map<String, Long> getModulationPhases() {
		Map<String, Long> phases = new LinkedHashMap<>();
		Long colorChange = eventTimes.get("colorChange");
		Long firstCrack = eventTimes.get("firstCrack");
		Long end = getEndTime();
		if (colorChange != null) {
			phases.put("drying", colorChange);
			if (firstCrack != null) {
				phases.put("maillard", firstCrack - colorChange);
			}
		}
		if (firstCrack != null && end != null) {
			phases.put("development", end - firstCrack);
		}
		return phases;
	}

	/**
	 * The comments plus one per change of the gas and airflow control curves (events gas and
	 * airflow, the value as text) when the roast has no comment of that event, ordered by time.
	 */
	@JsonIgnore
	public List<RoastingComment> getCommentsWithControl() {
		List<RoastingComment> result = new ArrayList<>(comments);
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(1);
		for (String[] control : CONTROL_EVENTS) {
			Curve curve = curves.get(control[0]);
			if (curve == null || comments.stream().anyMatch(c -> control[1].equals(c.getEvent()))) {
				continue;
			}
			Double last = null;
			for (Map.Entry<Long, Double> entry : curve.entrySet()) {
				if (!entry.getValue().equals(last)) {
					result.add(new RoastingComment(entry.getKey(), control[1], format.format(entry.getValue())));
				}
				last = entry.getValue();
			}
		}
		result.sort(new RoastingComment.TimeComparator());
		return result;
	}

	/**
	 * "Title: value" lines describing the roast.
	 */
	public List<String> toSummary() {
		List<String> lines = new ArrayList<>();
		MeasureFormat measureFormat = MeasureFormat.getInstance();
		Long end = getEndTime();
		if (end != null) {
			lines.add(m_("Duration") + ": " + formatTime(end));
		}
		if (startWeight != null) {
			lines.add(m_("Start weight") + ": " + measureFormat.format(startWeight));
		}
		if (endWeight != null) {
			lines.add(m_("End weight") + ": " + measureFormat.format(endWeight));
			if (startWeight != null && startWeight.getAmount() > 0) {
				double loss = 100 * (1 - endWeight.toUnit(startWeight.getUnit()).getAmount() / startWeight.getAmount());
				lines.add(m_("Weight loss") + ": " + String.format("%.1f %%", loss));
			}
		}
		Long development = getModulationPhases().get("development");
		if (development != null) {
			lines.add(m_("Development") + ": " + formatTime(development));
		}
		Measure roastValue = measures.get("roastValue");
		if (roastValue != null) {
			lines.add(m_("Roast value") + ": " + measureFormat.format(roastValue));
		}
		return lines;
	}

	private static String formatTime(long ms) {
		long seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
