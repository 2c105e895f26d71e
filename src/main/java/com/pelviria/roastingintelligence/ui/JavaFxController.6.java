package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.util.model.Unit;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
        RoastingListener, RoastingAnalyzerListener, SettingsListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);
	/**
	 * Concurrent set because scheduled control writes are added here and may be touched from other
	 * threads.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private final CsarConnection connection;

	private MeasurementHub measurementHub;
	/**
	 * Volatile because listener callbacks may read it off the FX thread; null means no roast is
	 * running.
	 */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	private CurveChart roastingChart;
	private FinishPanel finishPanel;

	private Long[] selectedLotIds;

	private List<String> setupWarnings;

	/**
	 * After the roasting process is finished this switches the GUI to the controls for the post processing.
	 */
	private void switchToFinishPanel() {
		// Touches scene graph nodes, so it must run on the FX thread.
		assert Platform.isFxApplicationThread();

		state.setRoastConsistent(false);
		roastingChart.setEndMarker(roastingModel.getDuration());

		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// Elapsed milliseconds since the between batch log started.
			mainPanelController.showBetweenBatchTimer(
					NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		}

		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> _lambda$switchToFinishPanel$77(e));
		// Save stays disabled until start and end time and start and end weight are all set.
		mainPanelController.getPrimaryButton().disableProperty()
				.bind(finishPanel.startTimeProperty().isNull()
						.or(finishPanel.endTimeProperty().isNull())
						.or(finishPanel.startWeightProperty().isNull())
						.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton()
				.setTooltip(new Tooltip(m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));

		// The trim defaults to the whole roast, from 0 to the roast duration.
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
		finishPanel.setNotes(null);

		finishPanel.endTimeProperty().addListener((s, o, n) -> _lambda$switchToFinishPanel$78(s, o, n));
		mainPanelController.getCenterPanel().setLeft(finishPanel);
	}

	/**
	 * Resets the profile search and selects the currently selected profile again.
	 */
	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getPreparationPanel().getProfileSearch().reset(appModel.getData().getProfiles().values());
		mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel()
				.select(appModel.getData().getProfiles().get(selectedProfileId));
	}

	/**
	 * Selects the given schedule and passes it to the preparation panel.
	 */
	private void selectSchedule(Scheduled scheduled) {
		// The application model and the UI state are updated together so they keep the same
		// schedule; resetSchedule clears both.
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(scheduled, appModel);
	}

	/**
	 * Reset the scheduled roasting.
	 */
	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * Asks for confirmation and then resets the between batch log and its timer.
	 *
	 * @param ae The action that triggered the calling of this method.
	 */
	private void resetBetweenBatchLog(ActionEvent ae) {
		Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
				m_("Reset between batch timer"),
				m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
				"button--warning", ButtonType.CANCEL, ButtonType.OK);
		alert.getDialogPane().setMaxWidth(400);
		((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Reset timer"));
		// The result is set when the dialog closes; only OK resets, while Cancel or closing the
		// dialog keeps the log.
		alert.resultProperty().addListener(e -> {
			if (ButtonType.OK.equals(alert.getResult())) {
				appModel.getBetweenBatchModel().reset();
			}
		});

		JavaFxUtil.applyButtonStyles(alert, "button--warning");
		JavaFxUtil.center(application.getStage(), alert).showAndWait();
	}

	/**
	 * Finds a writable source for the measurement described by measurementName.
	 *
	 * @param measurementName Name of the measurement.
	 * @return A writable MeasurementSource.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		// The curve check does not depend on the source, so this returns the first writable source
		// whenever the named curve has values, and null when there is no writable source or the
		// curve is missing or empty.
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) {
				continue;
			}

			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if ((curve != null) && !curve.getValues().isEmpty()) {
				return (MeasurementReaderWriter) source;
			}
		}

		return null;
	}

	/**
	 * Schedules a WriteCommand to reset the control values to their initial value from the profile curve described by replayMeasurement.
	 *
	 * @param replayMeasurement Source for the initial value of the control.
	 * @param controlMeasurement Measurement that will be set to the initial value.
	 * @param writableSource MeasurementSource that will be used to communicate to the sensor.
	 * @param delayInSeconds Delay to initialize the control values in seconds.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement,
			MeasurementReaderWriter writableSource, long delayInSeconds) {

		// A negative delay skips the reset; zero schedules it immediately.
		if (delayInSeconds < 0) {
			return;
		}

		// The initial value comes from the reference roast of the selected profile; without one,
		// nothing is written.
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) {
			return;
		}

		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		// Only the value at time 0 is used as the initial value.
		if ((curve == null) || !curve.containsKey(0L)) {
			return;
		}

		log.info(String.format("Scheduling %s reset to %s after %s seconds",
				controlMeasurement, curve.get(0L), delayInSeconds));
		// The future is kept in controlFutures so the pending write can still be reached after
		// scheduling.
		controlFutures.add(roastingManager.getExecutor().schedule(
				new WriteCommand(writableSource, controlMeasurement, curve.get(0L)),
				delayInSeconds, TimeUnit.SECONDS));
	}

	/**
	 * Reads the version of a Giesen PLC source and informs the user if that version is not supported.
	 *
	 * @param giesenSource Source to verify
	 */
	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;

		try {
			plcVersionNr = giesenSource.getVersion();
			// The PLC reports its version as major times 100 plus minor, so 215 becomes "2.15";
			// the minor part is not zero-padded, so 205 becomes "2.5".
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			log.error("Error checking Giesen PLC version", ex);
		}

		// An unsupported version only logs and publishes an error message; the source stays in
		// use.
		if ((version != null) && (version.compareTo(GiesenPlcSource.NON_LEGACY_VERSION) < 0)) {
			log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!",
					giesenSource.getClass().getSimpleName(), version, GiesenPlcSource.NON_LEGACY_VERSION));
			publishMessage(MessageListener.MessageType.ERROR, m_("{0}: Version {1} (< {2}) not supported!",
					m_(giesenSource.getFactory().getClass().getSimpleName()), version, GiesenPlcSource.NON_LEGACY_VERSION));
		} else if (version != null) {
			log.info(String.format("Connected to Giesen PLC version %s", version));
		} else {
			log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
		}
	}

	// =========================================================================
	// ================================= Listeners =============================
	// =========================================================================
	@Override
	public void statusChanged(final MeasurementSource source) {
		// The UI is updated, so the work runs on the FX thread; the passed source is ignored and
		// every source is re-evaluated.
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();

			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				if (measurementSource.isReady()) {
					if (measurementSource instanceof GiesenPlcSource) {
						// Runs on every status change for each ready Giesen source, so an
						// unsupported version is reported again each time.
						checkGiesenVersion((GiesenPlcSource) measurementSource);
					}
				}

				ready.put(measurementSource, measurementSource.isReady());
			}

			boolean connected = ready.getOr();

			if (connected) {
				// Singular or plural follows the number of sources, not the number that are ready.
				String connectedText = p_("Source connected", "Sources connected", ready.size());
				// The count suffix only appears with more than one source, for example "Sources
				// connected (1/2)".
				if (ready.size() > 1) {
					connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				mainPanelController.setDisconnected();
			}
		});
	}

	// =========================================================================
	// ========================== Application Controller =======================
	// =========================================================================
	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());
		int i = 0;
		for (Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", i++, screen));
		}

		// The path starts with a slash, so resolve replaces the whole path of the application URI
		// and keeps its scheme and host.
		final URI passwordForgottenUri = appModel.getUri().resolve("/registration/passwordforgotten");

		final FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		final Parent root = fxmlLoader.getRoot();

		final LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		loginController.setPasswordForgottenAction(e -> _lambda$start$81(passwordForgottenUri, e));

		// the close request is always consumed; closing is left to doClose()
		application.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			// Guards against re-entry, so a second close request that arrives while doClose runs
			// is ignored; the finally block clears the flag so later requests work even if doClose
			// throws.
			private final AtomicBoolean quitting = new AtomicBoolean();

			@Override
			public void handle(WindowEvent e) {
				if (quitting.compareAndSet(false, true)) {
					try {
						doClose();
					} finally {
						quitting.set(false);
					}
				}
				// Consumed in every case so JavaFX never closes the window itself.
				e.consume();
			}
		});

		application.switchScene(m_("Login"), root);
		application.getStage().show();
		// Deferred to run after the current event, once the stage has been shown.
		Platform.runLater(() -> application.getStage().setResizable(false));
		restoreScenePreferencesWithWorkaround(application.getStage(), "LoginWindow");

		// Auto login only happens when stored credentials exist.
		if (appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}

	@Override
	public boolean startRoasting() {
		assert Platform.isFxApplicationThread();

		// Only one roast at a time; the model has to be cleared before the next start.
		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		NanoTime.sync();

		// Curves are cleared before the checks below, so a rejected start still leaves the charts
		// empty.
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL, m_("Please select a machine first!"));
			return false;
		}

		Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel().getLotComponents();

		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL, m_("You have to select a lot for every component!"));
			return false;
		}

		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			// A channel only counts if it is visible both on the chart and in the status area.
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL, m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// remember lot selection
		int i = 0;
		// The id order follows the iteration order of lotComponents.
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);

		// remember profile selection
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		//Retrieve the start weight before roasting starts
		Number startWeight = mainPanelController.getPreparationPanel().getStartWeight().doubleValue();

		// From here on roastingModel is non-null, so a later call throws until it is cleared.
		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		roastingModel.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				addRoastingComment(comment);
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				updateRoastingComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				removeRoastingComment(comment);
			}
		});

		//Add the selected lots
		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (log.isInfoEnabled()) {
				log.info("Roasting " + entry.getKey() + " / " + entry.getValue());
			}
		}

		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());

		// With auto detection the roast starts in DETECTING instead of ROASTING.
		state.setPhase(appModel.getPreferences().isAutoDetectionEnabled() ? JavaFxApplicationState.Phase.DETECTING : JavaFxApplicationState.Phase.ROASTING);

		// populate initial channel values from the sources
		// without overwriting values that are already set
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		// Initial values are only filled in for channels without a value at time 0; each source's
		// values are fetched at most once through valuesBySource.
		for (Channel channel : roastingModel.getChannels()) {
			// skip channel if it already has an initial value
			if (roastingModel.getCurveModel(channel).getValue(0L) != null) {
				continue;
			}
			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				// Both the channel name and the source's factory class must match the channel's
				// configuration.
				if (values.containsKey(channel.getName()) && source.getFactory().getClass().equals(channel.getSourceFactory())) {
					double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
					// Readings outside the open range from -500 to 3000 are dropped, so -500
					// itself is rejected; NaN fails both comparisons and is dropped too.
					if ((initialValue > -500) && (initialValue < 3000)) {
						roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
					}
				}
			}
		}

		// Added to the hub only after the initial values are in place.
		measurementHub.addModel(roastingModel);

		//Save the ambient temperature
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put("ambientTemperature", ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		// The beep needs the alarm preference, a current reference and a beanTemperature curve.
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled() && appModel.getCurrentReference() != null && roastingModel.getCurves().containsKey("beanTemperature")) {
			BeepListener beepListener = new BeepListener(roastingManager.getExecutor(), roastingModel, appModel.getCurrentReference());
			roastingModel.getCurves().get("beanTemperature").addListener(beepListener);
		}

		//Collapse the reference panel
		collapseTitledPanesIfNecessary();

		return true;
	}

	/**
	 * Collapse secondary panes to compactify main app.
	 */
	private void collapseTitledPanesIfNecessary() {
		collapseTitledPanesIfNecessary(true);
	}

	/**
	 * Collapses the reference panel after a short delay if it is visible and expanded.
	 *
	 * @param firstAttempt whether this is the first attempt; not evaluated.
	 */
	private void collapseTitledPanesIfNecessary(boolean firstAttempt) {
		// Runs after 500 ms; the firstAttempt argument is not used.
		PlatfromScheduler.schedule(() -> {
			TitledPane referencePanel = mainPanelController.getReferencePanel();
			// Only a visible and expanded panel is collapsed, so repeated calls have no further
			// effect.
			if (referencePanel.isVisible() && referencePanel.isExpanded()) {
				referencePanel.setExpanded(false);
			}

		}, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates the mapping of Names between Control and Measurement channels for the replay case.
	 *
	 * @param channels    List of configured channels.
	 * @param replayRoast Roast that is used to replay.
	 */
	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();

		// collect the active control channels
		for (Channel channel : channels) {
			// matches needs the whole name, so "gasControl" qualifies, while plain "control" does
			// not because at least one character must come before it.
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}

		Map<String, String> replayControlMeasurement = new HashMap<>();

		for (Channel controlChannel : controlChannels) {
			// An exact name match takes precedence over the alias lookup.
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}

			// otherwise,  lookup measurement by alias
			MeasurementSourceFactory sourceFactory =
					RoastingIntelligenceApp.retrieveSingleton(controlChannel.getSourceFactory());
			// Without a factory singleton the channel gets no mapping.
			if (sourceFactory == null) {
				continue;
			}

			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
			// An alias equal to the name was already checked above; an alias with no curve in the
			// replay roast leaves the channel unmapped.
			if (!controlChannel.getName().equals(replayMeasurement) &&
					replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
			}
		}

		return replayControlMeasurement;
	}

}
