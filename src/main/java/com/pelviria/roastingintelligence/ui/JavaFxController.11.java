package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.showAlert;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_P;
import static java.lang.String.format;
import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.util.Duration.ONE;
import static javafx.util.Duration.seconds;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.TouchEvent;
import javafx.stage.Stage;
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
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private final ProductionEditor productionEditor = new ProductionEditor();

    private ButtonBarWindow roastInfoWindow;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private class TouchScreenDetector implements EventHandler<TouchEvent> {
        private final Scene scene;

        TouchScreenDetector(final Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(final TouchEvent e) {
            JavaFxUtil.setTouchScreenDetected(true);
            // only listen to the first touch
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    public class ProductionListCell extends AbstractListCell<Object> {
        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);
            // Only the selected cell wraps its text. Other rows stay single-line.
            productionLabel.wrapTextProperty().bind(selectedProperty());
        }

        /**
         * The outer update runs on the caller's thread, and the label, list and info window are
         * then updated on the FX thread.
         */
        private void updateFinalValues(final Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEdit();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        /**
         * This has an effect only while the info window is open. It refreshes the window for a
         * roast of the same lot tag and otherwise sends the window behind other windows.
         */
        private void updateRoastInfo(final Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }


        @Override
        public void startEdit() {
            if (productionEditor.isDirty()) {
                // keep the unsaved batch in view instead of opening another editor
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(m_("Discard or save changes to close the batch!"));
            } else {
                super.startEdit();
            }
        }

        @Override
        public void cancelEdit() {
            if (!productionEditor.isDirty()) {
                // only cancel editing if not dirty, else users might lose data accidentally
                productionEditor.reset();
                super.cancelEdit();
            }
        }

        /**
         * This discards the editor state even when it is dirty, unlike cancelEdit. The editor's
         * cancel button uses it.
         */
        public void forceCancelEdit() {
            productionEditor.reset();
            super.cancelEdit();
        }

        @Override
        protected void initEditor(final Object item) {
            // A new edit is started only for a different roast, so re-entering edit mode on the
            // same roast keeps its unsaved changes.
            if (productionEditor.getRoast() != item) {
                productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
            }
            // The handler is reassigned on every call so that cancel always closes the cell
            // currently showing the shared editor.
            productionEditor.getCancelButton().setOnAction(e -> forceCancelEdit());
            setGraphic(productionEditor);
        }

        @Override
        protected void initViewer(final Object item) {
            // This is the default for items that are neither roasts nor schedules. A roast becomes
            // editable only once it is synced.
            setEditable(false);
            if (item instanceof Roast) {
                final Roast roast = (Roast) item;
                setEditable(roast.isSynced());

                // While the shared editor holds this roast, the cell keeps the editor as its
                // graphic instead of replacing it with the label.
                if (productionEditor.getRoast() == roast) {
                    return;
                }

                // A missing start weight is treated as a failed load. The file name is rebuilt
                // from the start date as year, month, day, "_", hour, minute, second, "_",
                // milliseconds, ".json".
                if (roast.getStartWeight() == null) {
                    // roast error -> show error label
                    final String file = format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate());
                    setGraphic(new ProductionErrorLabel(m_("Error loading file {0}", file)));
                } else {
                    final LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
                    // The value -1 for both counts means that no consistency check exists for this
                    // lot.
                    int goalCount = -1;
                    int errorCount = -1;

                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }

                    productionLabel.init(roast, goalCount, errorCount, appModel);

                    final MenuItem editButton = new MenuItem(m_("Edit roast"));
                    editButton.setGraphic(Icon.EDIT.load());
                    editButton.setOnAction(e -> startEdit());
                    productionLabel.getContextMenu().getItems().add(editButton);

                    final MenuItem markAsReferenceMenuItem = new MenuItem(m_("Mark as reference"));
                    markAsReferenceMenuItem.setGraphic(Icon.FAVOURITE.load());
                    markAsReferenceMenuItem.setOnAction(e -> roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {

                        @Override
                        protected Void call() throws Exception {
                            // The mark date is taken before the remote call. The local roast is
                            // changed and persisted only after the server accepted the mark, so a
                            // remote failure leaves local data untouched.
                            final Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (final IOException ex) {
                                // This is wrapped so the task fails and failed() reports the cause
                                // to the user.
                                throw new RuntimeException("Error persisting roast", ex);
                            }
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            updateRoastInfo(roast);
                            syncData();
                        }

                        @Override
                        protected void failed() {
                            log.error("Error marking reference", this.getException());
                            showAlert(AlertType.ERROR, JavaFxController.this.application.getStage(), m_("Error"), m_("Error marking reference:") + " " + this.getException().getMessage());
                        }
                    }));
                    productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                    final MenuItem printButton = new MenuItem("Print roast label");
                    printButton.setAccelerator(CTRL_P.getKeyCodeCombination());
                    printButton.setGraphic(Icon.PRINT.load());
                    printButton.setOnAction(e -> printRoastsCustom(roast));
                    productionLabel.getContextMenu().getItems().add(printButton);

                    final MenuItem editOnlineButton = new MenuItem(m_("Open in browser"));
                    editOnlineButton.setGraphic(Icon.OPEN_OUT.load());
                    editOnlineButton.setOnAction(e -> openOnline(roast));
                    productionLabel.getContextMenu().getItems().add(editOnlineButton);

                    final MenuItem infoButton = new MenuItem(m_("Show roast info"));
                    infoButton.setGraphic(Icon.INFO.load());
                    infoButton.setOnAction(e -> showRoastInfo(roast));
                    productionLabel.getContextMenu().getItems().add(infoButton);

                    setGraphic(productionLabel);
                }
            } else if (item instanceof Scheduled) {
                final Scheduled scheduled = (Scheduled) item;
                final Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                // The selection is recomputed whenever the scheduled property changes, so exactly
                // the current schedule entry appears selected.
                productionLabel.selectedProperty().bind(createBooleanBinding(() -> state.getScheduled() == scheduled.getId(), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                productionLabel.resetLabels();
                setGraphic(null);
            }
        }
    }

    private class ConfirmStopHandler implements EventHandler<ActionEvent> {
        private final EventHandler<ActionEvent> delegate;

        private Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(final EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * This does nothing unless a countdown is running, so it can be called repeatedly. Saved
         * text and style are restored only when they were actually replaced.
         */
        public void reset(final Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(final ActionEvent event) {
            // The first press only arms the handler and the second press executes it. The end time
            // recorded is the one read at the first press, not at the confirmation. If there is no
            // second press, the button reverts after about three seconds: a frame at one
            // millisecond shows "3", then one-second frames show "2" and "1" and finally reset.
            final Button button = (Button) event.getSource();

            if (animation == null) {
                stopDate = roastingModel.getCurrentEndDate();

                text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                // count down for confirmation, then restore the button
                animation = new SequentialTransition(
                        new Timeline(new KeyFrame(ONE, e -> button.setText(m_("Confirm in {0}", 3)))),
                        new Timeline(new KeyFrame(seconds(1), e -> button.setText(m_("Confirm in {0}", 2)))),
                        new Timeline(new KeyFrame(seconds(1), e -> button.setText(m_("Confirm in {0}", 1)))),
                        new Timeline(new KeyFrame(seconds(1), e -> reset(button)))
                );
                animation.play();
            } else {
                reset(button);

                // This applies the end date captured at the first press, so the delay spent
                // confirming is not counted in the roast.
                roastingModel.setEndDate(stopDate);

                // execute
                delegate.handle(event);
            }
        }
    }

    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

        TaskUpdateMonitor(final Stage view, CompletableFuture<Collection<WorkerTask>> future) {
            super(view, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", this.getException());
            // The error is logged with its stack trace, and only the message is shown in the
            // alert.
            showAlert(AlertType.ERROR, JavaFxController.this.application.getStage(), m_("Error"), m_("Error updating task:") + " " + this.getException().getMessage());
        }
    }

}
