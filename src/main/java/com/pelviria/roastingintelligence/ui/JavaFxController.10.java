package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.Toolkit;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener {

	public static final String STYLE_SHEET = (SystemUtils.IS_OS_MAC_OSX) ? "/main-mac.css" : "/main.css";

	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final PrettyTime prettyTime = new PrettyTime();


	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private CurveChart roastingChart;
	private FinishPanel finishPanel;

	private Stage preferencesWindow;
	private Stage printWindow;

	private ButtonBarWindow roastInfoWindow;
	private PrintWindowController printWindowController;
	private ButtonBarWindow keyboardShortcutsWindow;

	private void onSelectedPersonChanged(ObservableValue observable, String oldValue, String newValue) {
		// Choosing the current-user entry stores null as the selected person; the user info shown
		// in the production panel is refreshed afterwards.
		appModel.setSelectedRoastingPerson(
				ProductionSidebar.CURRENT_USER_SELECTION == newValue ? null : newValue);
		this.mainPanelController.getProductionPanel().setUserInfo(appModel.getUserInfo());
	}

	private void printSelectedRoasts(ActionEvent e) {
		// Nothing is printed when no roast is selected.
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts =
					this.mainPanelController.getProductionList().getSelectionModel().getSelectedItems().stream().map
							(i -> (Roast) i).toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

	private ListCell createProductionCell(ListView listView) {
		return new ProductionListCell();
	}

	private void hideRoastInfo(ActionEvent e) {
		roastInfoWindow.hide();
	}

	private void onEndTimeChanged(ObservableValue observable, Long oldValue, Long newValue) {
		Long endTime = newValue.longValue();
		roastingChart.setEndMarker(endTime);
	}

	private void onStartTimeChanged(ObservableValue observable, Long oldValue, Long newValue) {
		Long startTime = newValue.longValue();
		roastingChart.setStartMarker(startTime);
	}

	private void printCustomLabels(Roast[] roasts, AppModel model, ActionEvent e) {
		printWindow.hide();
		Printer printer = printWindowController.getSelectedPrinter();

		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
		// Needs at least one roast. Three roasts give a job name like "Roast <tag> + 2".
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}
		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
		// Paper size is taken from the print dialog in the dialog's own unit. The page layout
		// below uses zero margins, so the whole sheet is printable.
		Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(),
				printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
		printerJob.getJobSettings().setPageLayout(pageLayout);
		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob
				.getPrinter()));
		List<RoastLabel> labels = new ArrayList<RoastLabel>();
		for (Roast roast : roasts) {
			// The QR code size scales with the print font size: 10 pt gives a 300 x 300 code.
			RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer(model
					.getPreferences()
					.getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, .25));
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
			Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			scene.getStylesheets().add(STYLE_SHEET);
			scene.getRoot().setStyle(
					String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
			// Showing and then hiding the stage makes JavaFX apply the stylesheet and lay out the
			// label before it is printed.
			final Stage stage = new Stage();
			stage.setScene(scene);
			stage.show();
			stage.hide();
			labels.add(roastLabel);
		}
		// The chosen printer, orientation and paper size are stored before printing so the dialog
		// can offer them next time.
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent e) {
		// Only the first roast is previewed.
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
	}

	private void printCustomRoasts(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

	/**
	 * Phase-specific shortcuts apply only while a roast is in progress. The comment shortcuts for
	 * Ctrl+1 to Ctrl+5 do not consume the event. Ctrl+4 and Ctrl+5 beep when no gas or airflow
	 * comment can be made.
	 */
	private void handleKeyboardShortcut(KeyEvent e) {
		if (state.getRoastInProgress()) {
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			} else if (KeyboardShortcut.CTRL_R.match(e)) {
				resetChartAxes();
				e.consume();
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					forceStart();
					e.consume();
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
					mainPanelController.getPrimaryButton().fire();
					e.consume();
				} else if (KeyboardShortcut.CTRL_1.match(e)) {
					// Comments are stamped with the current roast duration.
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
				} else if (KeyboardShortcut.CTRL_2.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
				} else if (KeyboardShortcut.CTRL_3.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
				} else if (KeyboardShortcut.CTRL_4.match(e)) {
					commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				} else if (KeyboardShortcut.CTRL_5.match(e)) {
					commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
					finishRoasting();
					e.consume();
				}
			}
			// Checked in every in-progress phase, independent of the phase branch above.
			if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
				mainPanelController.getReplaySwitch().toggle();
				e.consume();
			}
		} else {
			if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
				mainPanelController.getPrimaryButton().fire();
				e.consume();
			}
		}
		// The shortcuts below work whether or not a roast is running. Ctrl+P does not consume the
		// event.
		if (KeyboardShortcut.CTRL_P.match(e)) {
			mainPanelController.getProductionPanel().getBulkPrintButton().fire();
		} else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
			if (mainPanelController.getControlToggleBar().getToggleButtonShowAll().isSelected()) {
				mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
			} else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
				mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
			} else {
				mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
			}
			e.consume();
		} else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
			if (mainPanelController.getControlToggleBar().getToggleButtonHideAll().isSelected()) {
				mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
			} else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
				mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
			} else {
				mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
			}
			e.consume();
		}
		// Plus and minus adjust gas in any phase while the gas control is visible. The arrow keys
		// do so only while roasting, so they keep their normal use otherwise.
		if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.ADD.match(e)
				|| (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.SUBTRACT.match(e)
				|| (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN
				.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private void showHelp(ActionEvent e) {
		application.getHostServices().showDocument("https://help.vendor.example");
	}

	private void handleExport(ActionEvent e) {
		exportFiles();
	}

	private void openUri(URI uri, ActionEvent e) {
		application.getHostServices().showDocument(uri.toString());
	}

	private void handleClose(ActionEvent e) {
		close();
	}

	private void handleLogout(ActionEvent e) {
		logout();
	}

	private void handlePreferences(ActionEvent e) {
		showPreferences(e);
	}

	private void handleSyncAll(ActionEvent e) {
		syncAll();
	}

	private void closePreferences(ActionEvent ce) {
		preferencesWindow.hide();
	}

	private void handleSavePreferences(ActionEvent se) {
		savePreferences();
	}

	private void clearHints(ActionEvent re) {
		appModel.getHints().clear();
	}

	private void stopRoastingAction(ActionEvent e) {
		stopRoasting();
	}

	private void stopRoastingShortcut(ActionEvent e) {
		stopRoasting();
	}

	private void updateStatus(ActionEvent e) {
		String lastSynced =
				appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
		state.setLastSynced(Messages.m_("Last synced: {0}", lastSynced));
		// Update status labels
		final Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			mainPanelController.setSourceStatusValue(ambientTemperature
					.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}
		// While a roast is live (no end date), the status panels read from the roasting model.
		// Otherwise they read from the measurement hub.
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			mainPanelController.updateStatusPanels(measurementHub);
		}
		if (appModel.getBetweenBatchModel() != null) {
			long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
			// Clamped to 0 so a start date ahead of the hub time never shows a negative timer.
			mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
		}
		if (roastingModel != null) {
			long duration;
			// Once stopped, the duration is the span between the finish panel's start and end
			// markers, not the model's running duration.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);
			Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
			// The comments sidebar needs both a reference roast for this profile and a bean
			// temperature curve.
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				mainPanelController.getCommentsPanel().setVisible(true);
				// Slot 0 holds the most recent past comment. Slots 1..N hold upcoming comments, so
				// N = 3 needs 4 labels.
				int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
				initUpcomingCommentsPanel(expectedMaxComments);

				VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
				Measure currentTemp = roastingModel.getTempAtTime(duration);
				Collection<RoastingComment> comments = reference.getCommentsWithControl();
				CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
				// Only the latest enabled comment strictly before the current duration is shown.
				// If there is none, the label is reset.
				comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() < duration)
						.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator())).limit(1).findFirst()
						.ifPresentOrElse(c -> {
							Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
									.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
							pastCL.init(c, commentTemperature, roastingModel, duration, state);
						}, () -> pastCL.reset());

				// A comment at exactly the current duration counts as upcoming. The list keeps the
				// collection's order and is cut to N.
				List<RoastingComment> upcomingComments =
						comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime()
								>= duration).limit(appModel.getPreferences().getNumCommentsSidebar()).collect(Collectors.toList());

				// Iterate from the bottom so that removing a label does not shift the remaining indices
				for (int i = expectedMaxComments - 1; i >= 1; i--) {
					CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
					// With N = 3 and one upcoming comment, labels 3 and 2 are removed and label 1
					// is filled. With none, labels 3 and 2 are removed and label 1 is only reset,
					// so at least one empty slot stays.
					if (i <= upcomingComments.size()) {
						RoastingComment comment = upcomingComments.get(i - 1);
						Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime()))
								.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
						cLabel.init(comment, commentTemperature, roastingModel, duration, state);
					} else if (i == 1 && upcomingComments.isEmpty()) {
						cLabel.reset();
					} else {
						commentsPanel.getChildren().remove(i);
					}
				}

				if (appModel.getPreferences().isEventAutoMarking()) {
					// Only the first reference event that is still pending is considered
					for (RoastingComment comment : reference.getComments()) {
						// A reference event is skipped when it is already auto-marked, not
						// auto-markable, hidden in the chart, or already marked on this roast. The
						// binary search requires Defaults.EVENTS_AUTO_MARK to be sorted.
						if (comment.getEvent() == null || state.getAutoMarkedEvents().contains(comment.getEvent())
								|| Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0
								|| !appModel.isCommentEnabledInChart(comment)
								|| roastingModel.getEventTime(comment.getEvent()) != null) {
							continue;
						}
						// After the turning point an event is matched by temperature. It is marked
						// at the current duration once the bean temperature reaches the reference
						// temperature at that event.
						if (roastingModel.getTurningPoint() != null) {
							Measure commentTemp = reference.getTempAtTime(comment.getTime());
							if (commentTemp != null && currentTemp != null && currentTemp.getAmount() >= commentTemp
									.getAmount()) {
								addAutoComment(new RoastingComment(duration, comment.getEvent(),
										comment.getText()));
							}
						} else if (duration >= comment.getTime()) {
							addAutoComment(comment.clone());
						}
						// The loop stops at the first candidate even when it was not marked, so
						// later events wait until this one is marked.
						break;
					}
				}
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						// Only free-text comments are hidden, meaning those with no event or an
						// event not in Defaults.EVENTS, which must be sorted for the binary
						// search.
						if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
							// When commenting by temperature, comments after the reference turning
							// point are hidden once the current temperature passes theirs. All
							// others are hidden once their time has passed.
							if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
								Measure commentTemp = reference.getTempAtTime(comment.getTime());
								if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
									roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
								}
							} else if (duration > comment.getTime()) {
								roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
							}
						}
					}
				}
			} else {
				mainPanelController.getCommentsPanel().setVisible(false);
			}

			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;
				Long firstCrackTime = roastingModel.getEventTime("firstCrack");
				// The development percentage is visible only after first crack.
				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
				if (firstCrackTime != null) {
					text = Messages.m_("Development");
					// When stopped, adding the start marker gives end marker minus first crack.
					// With start 10 s, end 610 s and first crack 480 s: 600 - 480 + 10 = 130 s.
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
						// The ratio arrives as a percentage, so 21.5 becomes 0.215 for the label.
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
					}
				} else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");
					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
							time += finishPanel.getStartTime();
						}
					}
				}
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				// A negative time keeps the label visible but leaves its previous text and time.
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}
				if (AppModel.TimerType.MODULATION.equals(timerType)) {
					updateModulationStages();
				}
			}
		} else {
			mainPanelController.getCommentsPanel().setVisible(false);
		}
	}

}
