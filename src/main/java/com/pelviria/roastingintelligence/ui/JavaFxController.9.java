package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase.ROASTING;
import static com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase.STOPPED;
import static com.pelviria.roastingintelligence.ui.layout.ProductionSidebar.CURRENT_USER_SELECTION;
import static com.pelviria.roastingintelligence.ui.util.Icon.STOP;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.SHIFT_ENTER;
import static java.util.Objects.nonNull;
import static javafx.application.Platform.runLater;
import static javafx.scene.control.Alert.AlertType.WARNING;
import static org.pelviria.roastingintelligence.listener.MessageListener.MessageType.CRITICAL;
import static org.pelviria.roastingintelligence.listener.MessageListener.MessageType.INFO;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;

	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private CurveChart roastingChart;

	private Timeline stopRoastingTimer;
	private Popup profilePopup;
	private FlickPredictionPanel flickPredictionPanel;
	private PredictionPanel predictionPanel;

	public void packFiles(File zipFile) throws IOException {
		String[] fileNames = { "logging.properties", "machine.json", "preferences.json", "cache", "log", "outbox" };
		// Insertion order fixes the archive order; adding a File that is already a key replaces
		// its entry name but keeps its first position.
		Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (String fileName : fileNames) {
			File file = new File(appModel.getDataDirectory(), fileName);
			if (!file.exists()) {
				log.warn(file.getAbsolutePath() + " not found");
			} else if (file.isDirectory()) {
				// Only direct child files are packed under "<dir>/name"; nested folders are not
				// descended into.
				for (File child : file.listFiles()) {
					if (child.isFile()) {
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
					}
				}
			} else {
				files.put(file, new ZipEntry(file.getName()));
			}
		}

		List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		// The temp directory is searched only when the property is set and not blank, so a blank
		// value never turns into a relative path.
		if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (File logDirectory : logDirectories) {
			File[] crashFiles = logDirectory.listFiles(f -> f.getName().startsWith("hs_err_pid")
					|| f.getName().startsWith("replay_pid"));
			// listFiles returns null when the path is not a readable directory; that location is
			// logged and skipped.
			if (crashFiles == null) {
				log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
				continue;
			}
			for (File file : crashFiles) {
				// Two crash files with the same name in the working and temp directories are
				// separate keys but get the same entry name, so the second one fails in
				// putNextEntry and is skipped.
				files.put(file, new ZipEntry(file.getName()));
			}
		}

		File sentDirectory = new File(appModel.getDataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			// Sorted in reverse FileComparator order so the loop below takes the first five of
			// that order.
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; i < sentFiles.length && i < 5; i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}

		byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				File file = entry.getKey();
				if (file.getName().endsWith(".lck")) {
					continue; // skip lock files
				}
				try {
					zipStream.putNextEntry(entry.getValue());
				} catch (ZipException ex) {
					log.error("Error adding file to archive", ex);
					continue;
				}
				inStream = new FileInputStream(file);
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}
	}

	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new ExtensionFilter(m_("ZIP files (.zip)"), "zip"));
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		} catch (Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(CRITICAL, m_("Error packing files"));
		}
	}

	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				// The greedy ".+" makes the group the digits after the last slash, e.g.
				// ".../tickets/4821" gives "4821"; any other shape keeps "?".
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(INFO, m_(
						"A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.",
						ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				// Returning here is the only way to skip the failure message; a null URL or any
				// exception falls through to it.
				return;
			}
		} catch (Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		publishMessage(CRITICAL, m_(
				"The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (nonNull(this.roastingModel)) {
				// Re-arms the overrun warning with the time still left, e.g. a maximum of 900000
				// ms and 600000 ms elapsed gives 300000 ms.
				startStopRoastingTimer(
						appModel.getPreferences().getMaxRoastingTime() - this.roastingModel.getDuration().intValue());
			}
			updateChart();
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	@Override
	public void dataReceived(Data data) {
		runLater(() -> {
			// update users
			mainPanelController.getProductionPanel().populateWorkerSelection(data.getWorkers(),
					this.appModel.getSelectedRoastingPerson() != null ? this.appModel.getSelectedRoastingPerson() : CURRENT_USER_SELECTION);

			// find last schedule
			Long lastScheduleId = this.appModel.getCurrentScheduleId();
			Scheduled lastSchedule = this.appModel.getScheduledRoasts().get(lastScheduleId);
			boolean scheduledSelected = false;
			// The selection is recorded and cleared before the list is repopulated, then restored
			// below once the refreshed schedule is found.
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				// reset selection
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}

			// reset lots
			mainPanelController.populateProductionPanel(this.appModel.getScheduledRoasts().values(), this.state);
			if (!state.getRoastInProgress()) {
				int i = 0;
				// Lot ids are captured before the profiles and lots are reset so the same lots can
				// be selected again; empty slots stay null.
				Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = lot != null ? lot.getId() : null;
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}

			// if lastRoast not found, reset status, otherwise update status
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			} else if (lastScheduleId != null) { // last schedule not found
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
		});
	}

	@Override
	public void roastsUploaded(int count) {
		runLater(() -> {
			// A negative count marks a failed sync; zero still counts as successful.
			mainPanelController.getProductionPanel().setSyncSuccessful(count >= 0);
			mainPanelController.populateProductionPanel(this.appModel.getRecentRoasts());
		});
		// Runs straight away on the calling thread, not after the UI update above.
		syncTasks();
	}

	private void startStopRoastingTimer(int delay) {
		// Cancels any earlier timer so that at most one overrun warning is pending.
		stopStopRoastingTimer();
		// JavaFX Duration takes milliseconds, so delay is in ms.
		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay), e -> {
			// The warning is shown only if the roast is still running when the timer fires.
			if (state.getRoastInProgress()) {
				ToastNotification.create().title(m_("Roast duration exceeded"))
						.text(m_("This roast seems to have run past the set time! You may want to stop roasting."))
						.showInfo();
			}
		}));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	@Override
	public void roastingStarted(final RoastingModel roastingModel) {
		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime()
				+ (this.appModel.getPreferences().isAutoDetectionEnabled() ? 60 * 1000 : 0));
		// cancel(false) lets a control task that is already running finish; only pending runs are
		// dropped.
		this.controlFutures.stream().forEach(f -> f.cancel(false));
		this.controlFutures.clear();
	}

	@Override
	public void roastingForced(final RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		// Counts from the time already elapsed, because a forced start can come after the roast
		// has been running.
		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
		mainPanelController.getPrimaryButton().setGraphic(STOP.load());
		mainPanelController.getPrimaryButton().setText(m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Stop"), SHIFT_ENTER));

		this.roastingChart.setStartMarker(roastingModel.getStartOffset());
		this.state.setPhase(ROASTING);
		finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(final RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	@Override
	public void roastingStopped(final RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();

		this.roastingChart.setEndMarker(roastingModel.getDuration());
		this.state.setPhase(STOPPED);
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// Duration is in ms and the bound in seconds: a 720000 ms roast needs an upper bound
			// of at least 720 + 240 = 960 s.
			long minBetweenBatchUpperBound = roastingModel.getDuration() / 1000 + 240;
			if (this.roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				this.roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			// Marks the 900000 ms (15 minute) span after the end of the roast as the between-batch
			// period.
			this.roastingChart.setBetweenBatchAnnotation(roastingModel.getDuration(),
					roastingModel.getDuration() + 900000L);
		}

		this.predictionPanel.beanPredictionOnProperty().set(false);
		this.predictionPanel.firstCrackPredictionOnProperty().set(false);
		this.predictionPanel.flickPredictionOnProperty().set(false);
	}

	@Override
	public void roastingFinalized(final RoastingModel roastingModel) {
	}

	@Override
	public void startDetected(final RoastingModel model, final Date startDate) {
		this.roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(final RoastingModel model, final Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		// Milliseconds from roast start, computed before posting so the chart gets the offset as
		// of detection.
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		runLater(() -> this.roastingChart.addTimeMarker(time, m_("Turning point")));
	}

	@Override
	public void endDetected(final RoastingModel model, final Date endDate) {
		runLater(() -> {
			Alert alert = JavaFxUtil.createAlert(WARNING, m_("Curve analyzer"),
					m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES,
					ButtonType.NO);
			alert.resultProperty().addListener(e -> {
				// The end date is set and roasting stopped only on YES; NO or closing the dialog
				// leaves the roast running.
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			JavaFxUtil.center(this.application.getStage(), alert).show();
		});
	}

}
