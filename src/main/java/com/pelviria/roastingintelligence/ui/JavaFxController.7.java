package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Drives the JavaFX UI through roast start, replay, abort, finish, between-batch logging and
 * shutdown.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
	RoastingListener, RoastingAnalyzerListener, SettingsListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);
    /**
     * Single-thread executors keep sync and control work in submission order.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
    private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private MeasurementHub measurementHub;
    /**
     * Volatile so threads other than the FX thread see the current model.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private Runnable shutdownHook;
    private FinishPanel finishPanel;
    private BorderPane mainPanel;

    private void replayRoasting() {
	assert Platform.isFxApplicationThread();

	final Data data = appModel.getData();
	if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("No profile"),
		    Messages.m_("No profile loaded!"));
	    return;
	}

	// get roast to replay
	Roast replayRoast = (Roast) data.getReferences().get(appModel.getSelectedProfileId());
	Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);

	// The profile lookup runs before the roast starts, so a missing profile never starts a roast;
	// if starting fails, no replayer is created.
	if (!startRoasting()) {
	    return;
	}

	for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
	    String controlMeasurement = entry.getKey();
	    String replayMeasurement = entry.getValue();
	    // The whole name must end in "control" or "Control" with at least one character before it;
	    // other replay pairs are skipped.
	    if (!controlMeasurement.matches(".+[cC]ontrol")) {
		continue;
	    }

	    if (!appModel.isChannelActive(controlMeasurement)) {
		continue;
	    }

	    MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
	    if (writableSource == null) {
		JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(),
			Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
			Messages.m_("No writable source found to control!"));
		continue;
	    }

	    initWritableSource(replayMeasurement, controlMeasurement, writableSource, 0);

	    // Set only once a writable source exists, so the replay flags stay false when no control
	    // channel could be driven.
	    state.setReplayStarted(true);
	    state.setReplaying(true);

	    long time = NanoTime.currentTimeMillis();
	    // Aligns the first tick 250 ms before the next whole second, e.g. time 12,345,678 gives
	    // 12,346,000 - 12,345,678 - 250 = 72 ms, and every later tick follows at 1000 ms steps.
	    int initialDelay = (int) ((time / 1000 * 1000 + 1000) - time - 250);

	    RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource,
		    roastingModel, replayRoast, c -> controlExecutor.execute(c));
	    replayers.add(replayer);
	    controlFutures.add(roastingManager.getExecutor()
		    .scheduleAtFixedRate(replayer, initialDelay, 1000, TimeUnit.MILLISECONDS));
	}
    }

    private void forceStart() {
	roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
    }

    private void suspendRoasting() {
	// Sources are reset only if a replay was running; the replay flags are cleared in every case.
	if (!replayers.isEmpty()) {
	    // cancel(false) lets a tick already running finish; futures are cancelled before the sets
	    // are cleared so none keeps writing.
	    controlFutures.forEach(f -> f.cancel(false));
	    controlFutures.clear();
	    replayers.clear();

	    Roast replayRoast = (Roast) roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
	    Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(),
		    replayRoast);
	    for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
		String controlMeasurement = entry.getKey();
		String replayMeasurement = entry.getValue();

		// After a replay, each control source is reset using the reset-gas threshold instead of
		// the start value 0 used in replayRoasting.
		initWritableSource(replayMeasurement, controlMeasurement, findWritableSource(controlMeasurement),
			appModel.getPreferences().getResetGasThreshold());
	    }
	}

	state.setReplaying(false);
	state.setReplayStarted(false);
    }

    private void abortRoasting() {
	assert Platform.isFxApplicationThread();
	if (roastingModel == null) {
	    throw new IllegalStateException("No roasting model set");
	}

	Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Abort roasting"),
		Messages.m_("Do you want to abort this roast and discard all recorded data?"), "button--warning",
		ButtonType.OK, ButtonType.CANCEL);
	Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
	okButton.setText(Messages.m_("Discard"));
	Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
	if (result.get() != ButtonType.OK) {
	    return;
	}

	// Puts a half-confirmed stop button back into its initial state before the roast is discarded.
	if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
	    ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
	    stopHandler.reset(mainPanelController.getPrimaryButton());
	}

	// stop control
	suspendRoasting();

	roastingManager.abortRoasting(roastingModel);

	// Exactly one of log and model set decides the branch: a model without a log is closed, and a
	// log without a model gets a new model.
	if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
	    finishBetweenBatchModel();
	} else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
	    // Start of the next whole second, assuming floorLong rounds down to a multiple of 1000,
	    // e.g. now 12,345,678 gives floor(12,346,678) = 12,346,000.
	    Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
	    initBetweenBatchModel(startDate);

	    if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
		mainPanelController.showBetweenBatchTimer(0L);
	    }
	}

	switchToStartPanel();
	state.setRoastConsistent(true);
    }

    private void initBetweenBatchModel(Date startDate) {
	appModel.setBetweenBatchModel(new BetweenBatchModel(appModel, startDate));
	measurementHub.addModel(appModel.getBetweenBatchModel());
	appModel.getBetweenBatchModel().addCommentListener(new CommentListener() {

	    @Override
	    public void commentAdded(RoastingComment comment) {
		mainPanelController.getBetweenBatchChart().addComment(comment, "beanTemperature");
	    }

	    @Override
	    public void commentUpdated(RoastingComment comment) {
		mainPanelController.getBetweenBatchChart().updateComment(comment);
	    }

	    @Override
	    public void commentRemoved(RoastingComment comment) {
		mainPanelController.getBetweenBatchChart().removeComment(comment, "beanTemperature");
	    }
	});
    }

    private void finishBetweenBatchModel() {
	if (appModel.getBetweenBatchModel() != null) {
	    measurementHub.removeModel(appModel.getBetweenBatchModel());

	    if (appModel.getBetweenBatchLog() != null) {
		roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), appModel.getBetweenBatchModel());
	    }

	    appModel.setBetweenBatchModel(null);
	}
    }

    /**
     * Expects a between-batch model to exist and every roast curve to hold at least one value,
     * since lastKey is read unguarded.
     */
    private void syncBetweenBatchModel() {
	for (Channel channel : roastingModel.getChannels()) {
	    CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
	    CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();

	    if (betweenBatchCurve.getValues().isEmpty()) {
		continue;
	    }

	    // Keys are compared as timestamps: a roast curve ending at or after the first
	    // between-batch value means both recorded the same span.
	    if (roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues().firstKey()) {
		// curves overlap: copy the roast curve's values after the roast end into the between-batch curve
		betweenBatchCurve.getValues().putAll(
			roastCurve.tailCurve(roastingModel.getEffectiveEndDate().getTime() + 1000));
	    } else {
		// otherwise, drop the between-batch values up to the roast end date
		Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator();
		while (it.hasNext()) {
		    if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
			it.remove();
		    }
		}
	    }
	}
    }

    @Override
    public void stopRoasting() {
	assert Platform.isFxApplicationThread();

	suspendRoasting();
	roastingManager.stopRoasting(roastingModel);

	// Starts one second after the roast end so the two models never share a timestamp.
	initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000));

	// prepare finish panel
	switchToFinishPanel();
    }

    @Override
    public void finishRoasting() {
	assert Platform.isFxApplicationThread();

	Double maxStartWeight = roastingModel.getMaxStartWeight();
	double start = finishPanel.getStartWeight().doubleValue();
	double end = finishPanel.getEndWeight().doubleValue();
	// Checks run in this order and stop at the first failure; equal start and end weights pass,
	// and a null capacity means no upper limit.
	if (start < 0) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
		    Messages.m_("Start weight is negative!"));
	    return;
	} else if (end < 0) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
		    Messages.m_("End weight is negative!"));
	    return;
	} else if (maxStartWeight != null && start > maxStartWeight) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
		    Messages.m_("Start weight is larger than the machine's capacity!"));
	    return;
	} else if (start < end) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
		    Messages.m_("End weight is greater than start weight!"));
	    return;
	}

	Roast roast = roastingModel.getRoast();
	// The end offset is relative to the recorded duration, e.g. end time 590,000 with duration
	// 600,000 gives -10,000; the start offset is the panel value as is.
	roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
	roastingModel.setStartOffset(finishPanel.getStartTime());

	// The curve check runs only when an offset trims the roast; one confirmation covers all
	// curves, hence the break.
	if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
	    for (CurveModel curve : roastingModel.getCurves().values()) {
		if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
		    Alert alert = JavaFxUtil.createAlert(
			    AlertType.WARNING,
			    Messages.m_("Warning"),
			    Messages.m_(
				    "Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
			    "button--warning", ButtonType.YES, ButtonType.NO);
		    alert.getDialogPane().setMinWidth(600);
		    Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
		    if (result.get() != ButtonType.YES) {
			return;
		    }
		    break;
		}
	    }
	}

	// A size difference means some comments fall outside the trimmed range and will be dropped.
	if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
	    Alert alert = JavaFxUtil.createAlert(
		    AlertType.WARNING,
		    Messages.m_("Warning"),
		    Messages.m_(
			    "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
		    "button--warning", ButtonType.YES, ButtonType.NO);
	    alert.getDialogPane().setMinWidth(600);
	    Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
	    if (result.get() != ButtonType.YES) {
		return;
	    }
	}

	// The start weight is stored in the preferred weight unit, whatever unit the panel showed.
	roastingModel.getRoast().setStartWeight(
		new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));

	Number roastValue1Amount = finishPanel.getRoastValue1();
	if (roastValue1Amount != null) {
	    Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
	    roast.getMeasures().put("roastValue", roastValue);
	}

	Number roastValue2Amount = finishPanel.getRoastValue2();
	if (roastValue2Amount != null) {
	    Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
	    roast.getMeasures().put("roastValue2", roastValue2);
	}

	// The roast returned here is the one listed as recent; the lot loop below reads the model's
	// roast instead.
	roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(),
		finishPanel.getNotes());
	appModel.addRecentRoast(roast);

	mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

	syncService.uploadRoasts();

	// update source lots weights
	for (LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
	    Lot sourceLot = (Lot) roastingModel.getData().getLots().get(transaction.getLot());
	    if (sourceLot == null) {
		continue;
	    }

	    // The transaction weight is converted to the lot's unit before subtracting; lots not found
	    // in the data are skipped.
	    sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
	}

	if (appModel.getCurrentScheduleId() != null) {
	    // Deferred to a later FX pulse, so it selects from the production list as repopulated by
	    // the populateProductionPanel call below, not from the list as it is now.
	    Platform.runLater(() -> {
		mainPanelController.getProductionList().getItems().stream().filter(e -> e instanceof Scheduled)
			.findFirst().ifPresent(s -> selectSchedule((Scheduled) s));
	    });
	}

	resetSchedule();
	mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
	mainPanelController.getPrimaryButton().disableProperty().unbind();

	// sync between-batch model
	syncBetweenBatchModel();

	// switch back to start panel
	switchToStartPanel();
    }

    private boolean confirmClose() {
	WindowManager wm = WindowManager.get();
	wm.lock();
	// Iterates over a copy so windows are hidden without walking the live collection being
	// changed.
	new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());

	if (mainPanel != null) {
	    VeilSupport.disableApplicationMenu(mainPanel.getScene());
	}
	// The finally block re-enables the menu and unlocks the window manager on every return path;
	// hidden windows stay hidden.
	try {
	    if (state.getRoastInProgress()) {
		Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Window closing"),
			Messages.m_("A roast is in progress! Do you really want to close the application?"),
			"button--warning", ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
		if (result.get() != ButtonType.YES) {
		    return false;
		}
	    }

	    // A null or empty array both mean nothing is waiting for upload.
	    File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
	    if (unsynchedFiles != null && unsynchedFiles.length > 0) {
		Alert alert = JavaFxUtil.createAlert(
			AlertType.WARNING,
			Messages.m_("Synchronization pending"),
			Messages.p_("An unsynchronized file is still waiting for upload!",
				"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length)
				+ "\n" + Messages.m_("Do you really want to close the application?") + "\n\n"
				+ Messages.m_(
					"Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
			"button--warning", ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
		if (result.get() == ButtonType.YES) {
		    return true;
		}

		return false;
	    }

	    return true;
	} finally {
	    if (mainPanel != null) {
		VeilSupport.enableApplicationMenu(mainPanel.getScene());
	    }

	    wm.unlock();
	}
    }

    /**
     * The close checks run before the logout prompt, so cancelling either leaves preferences
     * untouched.
     */
    public void logout() {
	if (!confirmClose()) {
	    return;
	}

	Alert alert = JavaFxUtil.createAlert(
		AlertType.WARNING,
		Messages.m_("Logout"),
		Messages.m_(
			"By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"),
		"button--warning", ButtonType.CANCEL, ButtonType.OK);
	alert.getDialogPane().setPrefWidth(600);
	((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
	Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
	if (result.get() != ButtonType.OK) {
	    return;
	}

	log.info("Clearing preferences");
	appModel.setSyncTime(0L);
	appModel.setUserName(null);
	appModel.setPassword(null);
	appModel.setRememberPassword(false);
	appModel.setSelectedRoastingPerson(null);
	appModel.setSelectedMachine(null);
	appModel.setSelectedProfile(null);
	appModel.setData(new Data());
	preferences.setId("selectedProfileId", null);
	preferences.setArray("RoastingStartPanel.selectedLots", null);

	startShutdown();
    }

    private void doClose() {
	if (!confirmClose()) {
	    return;
	}

	startShutdown();
    }

    @Override
    public void close() {
	// May be called from any thread; closing always runs on the FX thread.
	Platform.runLater(() -> doClose());
    }

    /**
     * Shutdown runs on its own thread behind a progress task; Platform.exit runs even if shutdown
     * throws.
     */
    public synchronized void startShutdown() {
	Task<Void> shutdownTask = new ProgressTask<Void>(application.getStage(), Messages.m_("Shutting down ...")) {

	    @Override
	    protected Void call() throws Exception {
		try {
		    JavaFxController.this.shutdown();
		} catch (Exception ex) {
		    JavaFxController.this.log.error("Error shutting down", ex);
		} finally {
		    Platform.exit();
		}

		return null;
	    }
	};
	Thread thread = new Thread(shutdownTask, "Shutdown");
	thread.start();
    }

    /**
     * Executors are shut down without interrupting, so tasks already queued still run.
     */
    protected synchronized void shutdown() throws Exception {
	PlatfromScheduler.shutdown();
	syncExecutor.shutdown();
	controlExecutor.shutdown();

	// UI teardown happens only once the main panel controller exists.
	if (mainPanelController != null) {
	    storeScenePreferences(application.getStage(), "RoastingIntelligenceFrame");

	    stopTimeline();
	    stopStopRoastingTimer();

	    syncService.removeMessageListener(this);
	    appModel.removeCsarDataListener(this);

	    measurementHub.stop();

	    syncService.shutdown();
	}

	// A failing connection close is only logged, so the shutdown hook still runs.
	try {
	    connection.close();
	} catch (Exception ex) {
	    log.error("Error closing connection", ex);
	}

	if (shutdownHook != null) {
	    shutdownHook.run();
	}
    }

    @Override
    public void publishMessage(MessageListener.MessageType type, String message) {
	Platform.runLater(() -> {
	    switch (type) {
	    case FATAL:
		JavaFxUtil
			.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
		// close queues doClose behind this alert on the FX thread.
		close();
		break;
	    case CRITICAL:
		JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"),
			message);
		break;
	    case ERROR:
		JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
		break;
	    case WARN:
		JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
		break;
	    case SUCCESS:
		JavaFxUtil.showAlert(AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"),
			message);
		break;
	    default:
		JavaFxUtil.showAlert(AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
			message);
		break;
	    }
	});
    }

    public void openOnline(Roast roast) {
	// An absolute path replaces any path of the base URI; scheme and host are kept.
	String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
	RoastingIntelligenceApp.showDocument(uri);
    }

}
