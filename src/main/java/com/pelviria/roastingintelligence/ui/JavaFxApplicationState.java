/*
 * Holds the UI's shared state as JavaFX observable properties, so views can bind to or listen on
 * each value while controllers change it through the setters. The phase drives two pieces of
 * derived state: setPhase recomputes roastInProgress and clears the auto-marked events when a
 * roast ends.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class JavaFxApplicationState {
	public static enum Phase {
		STARTUP, SETUP, DETECTING, ROASTING, STOPPED
	}

	/**
	 * DETECTING, ROASTING and STOPPED count as a roast in progress; STARTUP and SETUP do not.
	 */
	private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);

	/** Current phase of the application */
	private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.STARTUP);

	/** Replayable roasts are available */
	private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);

	/** Replay should be active when we are roasting */
	private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);

	/** Replay has been started */
	private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);

	/** Replay is currently running */
	private final BooleanProperty replaying = new SimpleBooleanProperty(false);

	/** A roast is currently in progress */
	private final BooleanProperty roastInProgress = new SimpleBooleanProperty(false);

	/** The latest roast appears internally consistent */
	private final BooleanProperty roastConsistent = new SimpleBooleanProperty(false);

	/** Time of last sync */
	private final StringProperty lastSyncedProperty = new SimpleStringProperty();

	private final ObjectProperty<Long> scheduledProperty = new SimpleObjectProperty<>();

	/** Events which were automatically marked; cleared when a roast ends */
	private final Set<String> autoMarkedEvents = new HashSet<>();

	public ObjectProperty<Phase> phaseProperty() {
		return phase;
	}

	public Phase getPhase() {
		return phase.get();
	}

	public void setPhase(Phase phase) {
		assert phase != null;

		// Checks the old phase before it is replaced, so the set is cleared only on a move out of
		// an in-progress phase. For example, ROASTING to SETUP clears it, while STOPPED to
		// DETECTING does not. The clearing happens before phase listeners are notified.
		if (roastInProgressStates.contains(this.phase.get()) && !roastInProgressStates.contains(phase)) {
			autoMarkedEvents.clear();
		}

		this.phase.set(phase);
		// roastInProgress has no setter of its own; this line keeps it in step with every phase
		// change.
		roastInProgress.set(roastInProgressStates.contains(phase));
	}

	public BooleanProperty replayAvailableProperty() {
		return replayAvailable;
	}

	public boolean isReplayAvailable() {
		return replayAvailable.get();
	}

	public void setReplayAvailable(boolean replayAvailable) {
		this.replayAvailable.set(replayAvailable);
	}

	public BooleanProperty replayEnabledProperty() {
		return replayEnabled;
	}

	public boolean isReplayEnabled() {
		return replayEnabled.get();
	}

	public void setReplayEnabled(boolean replayEnabled) {
		this.replayEnabled.set(replayEnabled);
	}

	public BooleanProperty replayStartedProperty() {
		return replayStarted;
	}

	public boolean isReplayStarted() {
		return replayStarted.get();
	}

	public void setReplayStarted(boolean replayStarted) {
		this.replayStarted.set(replayStarted);
	}

	public BooleanProperty replayingProperty() {
		return replaying;
	}

	public boolean isReplaying() {
		return replaying.get();
	}

	public void setReplaying(boolean replaying) {
		this.replaying.set(replaying);
	}

	public BooleanProperty roastInProgressProperty() {
		return roastInProgress;
	}

	public boolean getRoastInProgress() {
		return roastInProgress.get();
	}

	public boolean getRoastConsistent() {
		return roastConsistent.get();
	}

	public void setRoastConsistent(boolean roastConsistent) {
		this.roastConsistent.set(roastConsistent);
	}

	public BooleanProperty roastConsistentProperty() {
		return roastConsistent;
	}

	public StringProperty lastSyncedProperty() {
		return lastSyncedProperty;
	}

	public String getLastSynced() {
		return lastSyncedProperty.get();
	}

	public void setLastSynced(String lastSynced) {
		this.lastSyncedProperty.set(lastSynced);
	}

	public ObjectProperty<Long> scheduledProperty() {
		return scheduledProperty;
	}

	public Long getScheduled() {
		return scheduledProperty.get();
	}

	public void setScheduled(Long scheduled) {
		this.scheduledProperty.set(scheduled);
	}

	/**
	 * Returns the live set rather than a copy, so callers add marked events to it directly and see
	 * the clearing done by setPhase.
	 */
	public Set<String> getAutoMarkedEvents() {
		return autoMarkedEvents;
	}
}
