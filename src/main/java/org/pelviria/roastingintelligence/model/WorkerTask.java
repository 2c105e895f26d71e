/*
 * Bean with the id, text and done flag of a task; toString() returns the text, so lists show it,
 * and it is null until set.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A to-do of the roasting team, synced per machine.
 */
public class WorkerTask {

	private Long id;

	private String text;

	private boolean done;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	@Override
	public String toString() {
		return text;
	}
}
