package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.NotAuthorizedException;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;

/**
 * Bridges model, sync and measurement callbacks to the roasting chart and the main panel. Comment
 * callbacks assert the JavaFX thread, because they change chart state and the event annotation
 * cache without locking.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);

    /**
     * A single thread runs blocking syncs one after another in submission order, so a second sync
     * request waits instead of overlapping the first.
     */
    private final ExecutorService syncExecutor = Executors
            .newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
    private final RoastingIntelligenceApp application;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    /**
     * Volatile, so a model assigned on one thread is seen by callbacks running on another.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;

    private CurveChart roastingChart;
    private ChartCanvas roastingChartCanvas;
    private MouseCoordinatesPane mouseCoordinates;
    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
    private Runnable shutdownHook;
    private FlickPredictionPanel flickPredictionPanel;
    private PredictionPanel predictionPanel;

    /**
     * Reports a failed task sync to the user with an error alert and logs the cause.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Error updating task:") + " " + getException().getMessage());
        }
    }

    @Override
    public void addRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastingChart.addComment(comment, "beanTemperature");
    }

    @Override
    public void updateRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastingChart.updateComment(comment);
        // Emptying the cache makes the next updateModulationStages call redraw every phase area
        // instead of skipping ones whose bounds are unchanged.
        for (AreaAnnotation annotation : eventAnnotations.values())
            roastingChart.removeAreaAnnotatation(annotation);
        eventAnnotations.clear();
    }

    @Override
    public void removeRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastingChart.removeComment(comment, "beanTemperature");
        for (AreaAnnotation annotation : eventAnnotations.values())
            roastingChart.removeAreaAnnotatation(annotation);
        eventAnnotations.clear();
    }

    @Override
    public void setShutdownHook(Runnable r) {
        this.shutdownHook = r;
    }

    /**
     * Requires a selected machine. Without one it shows an error, opens the machine preferences
     * and queues nothing.
     */
    private void syncData() {
        if (appModel.getSelectedMachine() == null) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Please select a machine first!"));
            showMachinePreferences();
            return;
        }

        ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(),
                mainPanelController.getSyncAnimation()) {
            @Override
            protected Void call() throws Exception {
                syncService.uploadRoastsBlocking();
                if (Thread.interrupted())
                    return null;
                syncService.syncDataBlocking();
                if (Thread.interrupted()) {
                    return null;
                }
                syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
                return null;
            }

            @Override
            protected void succeeded() {
                log.info("Sync done");
            }

            @Override
            protected void cancelled() {
                log.info("Syncing data cancelled");
            }

            @Override
            protected void failed() {
                if (log.isInfoEnabled()) {
                    log.info("Error syncing data: " + getException().getMessage());
                } else if (log.isDebugEnabled()) {
                    log.debug("Error syncing data", getException());
                }
                // Searches the whole cause chain, so a wrapped NotAuthorizedException still yields
                // the password message.
                if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
                    publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
                } else {
                    publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
                }
            }
        };

        syncExecutor.execute(syncTask);
    }

    @SuppressWarnings("unused")
    public void syncData(ActionEvent actionEvent) {
        syncData();
    }

    /**
     * Without a selected machine, this returns an already completed empty set and leaves the app
     * model untouched. A failure is only logged, and the tasks are not updated.
     */
    private CompletableFuture<Collection<WorkerTask>> syncTasks() {
        Machine machine = appModel.getSelectedMachine();
        CompletableFuture<Collection<WorkerTask>> future = null;
        if (machine != null) {
            future = syncService.syncTasksAsync(machine.getId(),
                    mainPanelController.getTasksList().toArray(new WorkerTask[0]));
            future.whenComplete((r, t) -> {
                if (t != null) {
                    log.error("Error loading tasks", t);
                } else {
                    appModel.setTasks(r);
                    appModel.fireCsarTasksReceived();
                }
            });
        } else {
            future = CompletableFuture.completedFuture(Set.of());
        }
        return future;
    }

    /**
     * Does not block the caller. The monitor is handed to the roasting manager's executor, which
     * waits on the future there.
     */
    private void syncTasksBlocking() {
        roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
    }

    /**
     * syncData only queues its work, so syncTasks starts without waiting for the data sync to
     * finish.
     */
    private void syncAll() {
        syncData();
        syncTasks();
    }

    @SuppressWarnings("unused")
    private void syncAll(ActionEvent actionEvent) {
        syncAll();
    }

    /**
     * Only synced roasts are accepted. The order is: remote update, checks reload, list refresh on
     * the FX thread, then local persist. An IOException from persisting is rethrown unchecked.
     */
    @Override
    public void updateFinalValues(Roast roast) {
        if (!roast.isSynced())
            throw new IllegalArgumentException("Roast not synced");
        connection.update(roast);
        syncService.loadChecks(roast);
        Platform.runLater(() -> mainPanelController.getProductionList().refresh());
        try {
            appModel.persistRoast(roast);
        } catch (IOException e) {
            throw new RuntimeException("Error persisting roast", e);
        }
    }

    @Override
    public void updateFinalValues(Double endWeight, Double endTemp1, Double endTemp2) {
        // ignore
    }

    @Override
    public void setRoastingReference(RoastingModel model, Roast roast) {
        // The reference panel is hidden and emptied first. It becomes visible again only if at
        // least one summary line parses.
        mainPanelController.getCommentsPanel().setVisible(roast != null);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferenceContentPanel().getChildren().clear();
        if (roast != null) {
            List<TitledValueLabel> titledValueLabels = new ArrayList<>();
            for (String line : roast.toSummary()) {
                // Splits on the first colon, so "Time: 10:30" gives title "Time" and value
                // "10:30". A missing colon or an empty title (":5") is rejected, as is a colon at
                // the very end ("Weight:").
                int separatorIndex = line.indexOf(':');
                if (separatorIndex <= 0) {
                    log.warn(String.format("Invalid reference string: missing ':' separator [%s].", line));
                } else if (separatorIndex == line.length() - 1) {
                    log.warn(String.format("Invalid reference string: missing value [%s].", line));
                } else {
                    String title = line.substring(0, separatorIndex).trim();
                    String value = line.substring(separatorIndex + 1).trim();
                    titledValueLabels.add(new TitledValueLabel(title, value));
                }
            }
            if (!titledValueLabels.isEmpty()) {
                mainPanelController.getReferencePanel().setVisible(true);
                // The label list is complete before deferral, so the later FX task only reads it.
                Platform.runLater(() -> titledValueLabels.forEach(label -> mainPanelController.getReferenceContentPanel().getChildren().add(label)));
            }
        }
        if (roast == null) {
            return;
        }

        CurveChart chart = roastingChart;
        // Reference curves are named "Perfect " plus the translated channel key. removeReference
        // rebuilds the same names to remove them.
        Map<String, Curve> curves = roast.getCurves(model.getChannels());
        for (Map.Entry<String, Curve> entry : curves.entrySet()) {
            String curveName = "Perfect " + Messages.m_(entry.getKey());
            CurveModel curveModel = new StandardCurveModel(curveName, roast.getStartDate(), entry.getValue().getUnit());
            curveModel.getValues().putAll(entry.getValue());
            // A null preferred unit keeps the curve in its stored unit.
            Unit preferedUnit = model.getPreferences().getPreferredUnit(curveModel.getUnit());
            if (preferedUnit != null) {
                curveModel = new ConverterCurveModel(curveModel, preferedUnit);
            }
            Channel channel = model.getChannel(entry.getKey());
            // Only active channels shown on the chart are drawn, and only when a chart exists.
            if (chart != null && channel != null && channel.isActive()
                    && channel.isVisible(Channel.Visibility.CHART)) {
                chart.putPrimaryCurveModel(curveModel, Color.GRAY);
                if (channel.isRorEnabled()) {
                    // Rate of rise is derived from the converted curve, scaled by the RoR
                    // preference, then smoothed with a 4-point moving average.
                    CurveModel rorModel = new RorCurveModel(curveModel, model.getPreferences().getRorSmoothing());
                    rorModel = new ScalingCurveModel(rorModel, model.getPreferences().getRor());
                    rorModel = new MovingAverageCurveModel(rorModel, 4);
                    chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);

                }
            }
        }
        if (chart != null) {
            // Comments are anchored to the reference bean temperature curve, and only those
            // enabled for the chart are shown.
            for (RoastingComment comment : roast.getComments()) {
                if (appModel.isCommentEnabledInChart(comment))
                    chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS,
                            "Perfect " + Messages.m_("beanTemperature"));
            }
        }
    }

    public Node createChartPanel() {
        Font labelFont = Font.getDefault();
        // AWT fonts take an integer size, so the JavaFX size is floored, for example 13.5 to 13.
        java.awt.Font awtFont = new java.awt.Font(labelFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(labelFont.getSize()));
        roastingChart = new CurveChart(2, awtFont);
        roastingChart.setTimeAxisLabel(null);
        // A new chart is created, so annotations cached for the previous chart no longer apply.
        eventAnnotations.clear();
        ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
        roastingChartPanel.setMinSize(300.0, 300.0);
        if (JavaFxUtil.isTouchScreenDetected()) {
            roastingChartPanel.addEventFilter(TouchEvent.ANY,
                    e -> JavaFxController._lambda$createChartPanel$96(e));
            roastingChartPanel.addEventFilter(GestureEvent.ANY, e -> JavaFxController._lambda$createChartPanel$97(e));
        }
        roastingChartCanvas = roastingChartPanel.getCanvas();
        ChartUtils.replaceZoomHandler(roastingChartCanvas);
        MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
        resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
        resetMenuItem.setOnAction(e -> _lambda$createChartPanel$98(e));
        roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);

        AnchorPane chartAnchorPane = new AnchorPane(roastingChartPanel);
        chartAnchorPane.getStyleClass().add("pane--elevated");
        AnchorPane.setTopAnchor(roastingChartPanel, 0.0);
        AnchorPane.setBottomAnchor(roastingChartPanel, 0.0);
        AnchorPane.setLeftAnchor(roastingChartPanel, 0.0);
        AnchorPane.setRightAnchor(roastingChartPanel, 0.0);

        if (isFlickPredictionPossible()) {
            flickPredictionPanel = new FlickPredictionPanel();
            chartAnchorPane.getChildren().add(flickPredictionPanel);

            // The same listener handles chart width, chart height and message height, so any of
            // them repositions the panel.
            ChangeListener<Number> chartSizeListner = (value, oldValue, newValue) -> _lambda$createChartPanel$99(roastingChartPanel, value, oldValue, newValue);
            roastingChartPanel.heightProperty().addListener(chartSizeListner);
            roastingChartPanel.widthProperty().addListener(chartSizeListner);
            flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListner);
            // Only GENERAL plot changes reposition the panel. Other change types return early.
            roastingChart.getJFreeChart().getXYPlot().addChangeListener(pce -> {
                if (!pce.getType().equals(ChartChangeEventType.GENERAL)) {
                    return;
                }
                setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
            });

            AnchorPane.setRightAnchor(flickPredictionPanel, 0.0);
            AnchorPane.setTopAnchor(flickPredictionPanel, 0.0);
            AnchorPane.setBottomAnchor(flickPredictionPanel, 0.0);
        }

        predictionPanel = new PredictionPanel();
        ButtonBar.setButtonData(predictionPanel, ButtonBar.ButtonData.LEFT);
        ButtonBar.setButtonUniformSize(predictionPanel, false);

        mouseCoordinates = new MouseCoordinatesPane(roastingChartPanel);
        ButtonBar.setButtonData(mouseCoordinates, ButtonBar.ButtonData.RIGHT);
        ButtonBar.setButtonUniformSize(mouseCoordinates, false);

        // Button order code: prediction panel on the left, a big gap, mouse coordinates on the
        // right.
        ButtonBar chartToolbar = new ButtonBar(ButtonBar.ButtonData.LEFT.getTypeCode()
                + ButtonBar.ButtonData.BIG_GAP.getTypeCode() + ButtonBar.ButtonData.RIGHT.getTypeCode());
        chartToolbar.setStyle("-fx-background-insets: 0 8 0 8;");
        chartToolbar.setMinHeight(32);
        BorderPane.setMargin(chartToolbar, new Insets(8, 8, 0, 8));
        chartToolbar.getButtons().add(predictionPanel);
        chartToolbar.getButtons().add(mouseCoordinates);

        BorderPane chartContainer = new BorderPane();
        chartContainer.setTop(chartToolbar);
        chartContainer.setCenter(chartAnchorPane);

        return chartContainer;
    }

    /**
     * Pins the flick panel so its right edge meets the plot's data area and its message is centred
     * on the data area's bottom y. For example, width 800, data maxX 740, data maxY 500, message
     * height 40 and top padding 0 give a right padding of 60 and a top padding of 250 - 20 = 230.
     * Before the first render there is no rendering info, and nothing changes.
     */
    public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel, FlickPredictionPanel flickPredictionPanel) {
        ChartRenderingInfo chartRenderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
        if (chartRenderingInfo == null) {
            return;
        }

        // Only the first subplot's data area is used.
        Rectangle2D chartDataArea = chartRenderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
        if (chartDataArea == null) {
            return;
        }

        double lastXPixel = chartDataArea.getMaxX();
        double lastYPixel = chartDataArea.getMaxY();

        double rightPadding = roastingChartPanel.widthProperty().get() - lastXPixel;
        // Setting min, max and pref together fixes the spacer at exactly this size.
        flickPredictionPanel.getRightPadding().minWidthProperty().set(rightPadding);
        flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightPadding);
        flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightPadding);

        double topPadding = roastingChartPanel.getPadding().getTop() + lastYPixel / 2
                - flickPredictionPanel.getFlickPredictionMessage().getHeight() / 2;
        flickPredictionPanel.getTopPadding().minHeightProperty().set(topPadding);
        flickPredictionPanel.getTopPadding().maxHeightProperty().set(topPadding);
        flickPredictionPanel.getTopPadding().prefHeightProperty().set(topPadding);
    }

    public void updateChart() {
        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
            // With auto detection, the time axis starts at -60 instead of 0.
            long minTime = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
            roastingChart.setTimeRange(minTime, appModel.getPreferences().getTime());
            roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
            roastingChart.setValueAutoRange(true);
            roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(),
                    appModel.getPreferences().getMaxTemp());
            roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(),
                    appModel.getPreferences().getMaxRiseRate());
        }
    }

    @Override
    public void resetChartAxes() {
        // Resetting reapplies the ranges stored in the preferences.
        updateChart();
    }

    @Override
    public void removeReference(Roast roast) {
        CurveChart chart = roastingChart;
        for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
            String curveName = "Perfect " + Messages.m_(entry.getKey());
            chart.removeCurveModel(curveName);
            chart.removeCurveModel(curveName + "RoR");
        }
        for (RoastingComment comment : roast.getComments()) {
            chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
        }
        chart.resetMarkerOffset();
    }

    /**
     * Keeps one annotation per event key. Unchanged bounds leave the chart untouched. Otherwise
     * the old annotation is removed before the new one is added. Errors while adding are rethrown
     * unchecked.
     */
    private void updateAnnotation(String event, Long start, Long end, Long time, String label, Color color) {
        AreaAnnotation annotation = eventAnnotations.get(event);
        if (annotation != null) {
            if (annotation.getX1() == start && annotation.getX2() == end)
                return;
            eventAnnotations.remove(event);
            roastingChart.removeAreaAnnotatation(annotation);
        }
        try {
            annotation = roastingChart.annotateArea(start, end, time, label, color);
            eventAnnotations.put(event, annotation);
        } catch (Exception e) {
            throw new RuntimeException("Error adding annotation", e);
        }
    }

    /**
     * Phase areas are keyed as drying under "colorChange", Maillard under "firstCrack" and
     * development under "end". Drying runs from 0 to colour change, else to first crack, else to
     * the current duration. Maillard runs from colour change to first crack or the duration.
     * Development runs from first crack to the duration. For example, colour change 300, first
     * crack 480 and duration 600 give 0–300, 300–480 and 480–600. Reference phase times are null
     * without a reference or a matching key.
     */
    @Override
    public void updateModulationStages() {
        Long colorTime = roastingModel.getEventTime("colorChange");
        Long startCrackTime = roastingModel.getEventTime("firstCrack");
        Map<String, Long> modulationPhases = Collections.emptyMap();
        if (roastingModel.getCurrentReference() != null)
            modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
        // With neither event known, only drying is updated. Existing Maillard and development
        // areas are left as they are.
        if (colorTime == null && startCrackTime == null) {
            Long time = modulationPhases.get("drying");
            updateAnnotation("colorChange", 0L, roastingModel.getDuration(), time, Messages.m_("Drying"),
                    Defaults.COLOR_DRYING);
        } else {
            if (colorTime != null) {
                Long time = modulationPhases.get("drying");
                updateAnnotation("colorChange", 0L, colorTime, time, Messages.m_("Drying"), Defaults.COLOR_DRYING);
            } else if (startCrackTime != null) {
                Long time = modulationPhases.get("drying");
                updateAnnotation("colorChange", 0L, startCrackTime, time, Messages.m_("Drying"), Defaults.COLOR_DRYING);
            }

            if (colorTime != null) {
                if (startCrackTime != null) {
                    Long time = modulationPhases.get("maillard");
                    updateAnnotation("firstCrack", colorTime, startCrackTime, time, Messages.m_("Maillard"),
                            Defaults.COLOR_MAILLARD);
                } else {
                    Long time = modulationPhases.get("maillard");
                    updateAnnotation("firstCrack", colorTime, roastingModel.getDuration(), time, Messages.m_("Maillard"),
                            Defaults.COLOR_MAILLARD);
                }
            }

            if (startCrackTime != null) {
                Long time = modulationPhases.get("development");
                updateAnnotation("end", startCrackTime, roastingModel.getDuration(), time, Messages.m_("Development"),
                        Defaults.COLOR_DEVELOPMENT);
            }
        }
    }
}
