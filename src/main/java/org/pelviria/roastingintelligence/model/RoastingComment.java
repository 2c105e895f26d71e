package org.pelviria.roastingintelligence.model;

import java.util.Comparator;

/**
 * A comment or event mark at a roast time (ms). The event is an event key (firstCrack, ...) or a
 * measure name (gas, airflow); the text is free text or a formatted value, both may be null.
 */
public class RoastingComment implements Cloneable {

	public static class TimeComparator implements Comparator<RoastingComment> {

		@Override
		public int compare(RoastingComment c1, RoastingComment c2) {
			return Long.compare(c1.getTime(), c2.getTime());
		}
	}

	private long time;

	private String event;

	private String text;

	public RoastingComment() {
	}

	public RoastingComment(long time, String event, String text) {
		this.time = time;
		this.event = event;
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public RoastingComment clone() {
		try {
			return (RoastingComment) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return String.format("%d %s %s", time, event, text);
	}
}
