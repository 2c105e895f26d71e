package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Main UI controller. It builds the JavaFX windows after login and receives settings, CSAR data,
 * roasting, analyzer and measurement callbacks, switching the main window between the start panel
 * and a roast.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

    /**
     * Chosen once at class load; every scene and popup created here adds this same sheet, since
     * stylesheets are per scene.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX? "/main-mac.css"  : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;

    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final PreferencesStore preferences;

    private final AppModel appModel;

    private final RoastingManager roastingManager;

    private final SyncService syncService;

    private MeasurementHub measurementHub;

    /**
     * Volatile so that threads other than the FX thread see the latest model; it is written only
     * in switchToStartPanel, which asserts the FX thread.
     */
    private volatile RoastingModel roastingModel;

    private volatile RoastingModel previousRoastingModel;

    private MainPanelController mainPanelController;

    private FinishPanel finishPanel;

    private Long[] selectedLotIds;

    private Stage preferencesWindow;

    private Stage printWindow;

    private ButtonBarWindow roastInfoWindow;

    private BorderPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PopOverHandler<CommentPopupContent> commentPopOver;

    private Popup profilePopup;

    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;
    private List<String> setupWarnings;

    // Marks the touch screen as detected on the first touch event of any type, then removes itself
    private class TouchScreenDetector implements EventHandler<TouchEvent> {
        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            // Removes itself after the first event, so later touches pay no cost.
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    private void initComponents() {

        finishPanel = new FinishPanel();
        // Set before the listeners below are attached, so these initial zeros notify nothing.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        finishPanel.startTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> _lambda$initComponents$38(observable, (Long) oldValue, (Long) newValue));
        finishPanel.endTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> _lambda$initComponents$39(observable, (Long) oldValue, (Long) newValue));

        // Preferences window
        FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();
        preferencesController
                .getPage(ConfigurationPreferencesPage.class)
                .setConnection(syncService.getConnection());

        LabelsPreferencesPage labelsPreferencesPage = preferencesController.getPage(LabelsPreferencesPage.class);
        labelsPreferencesPage.setPrintFunction((m, r) -> printRoastsCustom(m, r));

        preferencesWindow = new Stage();
        // Owned by the main stage and application-modal, so the other application windows take no
        // input while it is open.
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(fxmlLoader.<Parent>getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

        roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), event -> _lambda$initComponents$41(event));
        // Non-modal and not on top, so roast info can stay open beside the main window.
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);
        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        // Print scene
        fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = fxmlLoader.getController();
        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(Messages.m_("Print"));
        printWindow.setResizable(false);
        printWindow.setScene(new Scene(fxmlLoader.<Parent>getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        // Main Scene

        FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = mainPanelLoader.getController();
        mainPanelController.setMessageListener(this);
        mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));
        mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));
        mainPanel = mainPanelLoader.<BorderPane>getRoot();
        mainPanel.setTop(createMenuBar());
    }

    /**
     * The order matters: the measurement hub must exist before it is registered for settings and
     * before the control sliders look up its sources, and initComponents must run before any
     * mainPanelController access.
     */
    public void proceedLogin() {

        // Hidden while the stage limits change and the scene is swapped, so the old scene is not
        // shown resized.
        application.getStage().hide();
        application.getStage().setResizable(true);
        application.getStage().setMinWidth(700);
        application.getStage().setMinHeight(500);

        try {
            Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this);
        } catch (IOException ex) {
            // Without measurement sources login cannot continue, so the failure propagates.
            throw new RuntimeException("Error setting up measurement sources", ex);
        }

        appModel.addSettingsListener(this);
        appModel.addSettingsListener(measurementHub);
        appModel.addCsarDataListener(this);
        roastingManager.addRoastingListener(this);

        initComponents();

        // setup start panel
        mainPanelController.getProductionPanel().setVisible(false);
        mainPanelController.getProductionList().setCellFactory(p -> _lambda$proceedLogin$42(p));
        mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());
        mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(e -> _lambda$proceedLogin$45(e));

        mainPanelController.getProductionPanel().workerProperty().addListener((ChangeListener) (s, o, n) -> _lambda$proceedLogin$46(s, (String) o, (String) n));
        // Selection changes are ignored during a roast or while the list is disabled. Clearing the
        // selection away from the current schedule resets it, and non-Scheduled items are ignored.
        mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            if (state.getRoastInProgress()) {
                return;
            }

            if (mainPanelController.getProductionList().isDisabled()) {
                return;
            }

            if (n == null && o == appModel.getCurrentScheduled()) {
                resetSchedule();
                return;
            }

            if (!(n instanceof Scheduled)) {
                return;
            }

            Scheduled selectedSchedule = (Scheduled) n;

            log.info("Selected scheduled id " + selectedSchedule.getId());

            selectSchedule(selectedSchedule);
        });

        mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> _lambda$proceedLogin$48(event));

        appModel.addSettingsListener(mainPanelController);

        // Drum pressure takes the air slot when active; both air channels drive the airflow
        // slider, and inactive channels are skipped.
        String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
        for (String controlMeasurement : new String[]{"gasControl", airMeasurement, "drumSpeedControl"}) {
            if (appModel.isChannelActive(controlMeasurement)) {

                ControlSlider control;
                switch (controlMeasurement) {
                    case "airflowControl":
                    case "drumPressureControl":
                        control = mainPanelController.getAirflowControl();
                        break;
                    case "drumSpeedControl":
                        control = mainPanelController.getSpeedControl();
                        break;
                    default:
                        control = mainPanelController.getGasControl();
                        break;
                }

                // Binds the slider to the first source that can write, knows a unit for this
                // channel and comes from the factory class configured for the channel. If none
                // matches, the slider gets no source and is not registered for settings.
                measurementHub.getMeasurementSources().stream()
                        .filter(s -> s instanceof MeasurementReaderWriter
                                && s.getFactory().getUnit(controlMeasurement) != null
                                && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                        .findFirst()
                        .ifPresent(s -> {
                            appModel.addSettingsListener(control);
                            control.setSource((MeasurementReaderWriter) s, controlMeasurement, s.getFactory().getUnit(controlMeasurement));
                        });
            }
        }

        mainPanelController.getSwitchProfileButton().setOnAction(event -> _lambda$proceedLogin$51(event));

        // bind replay button
        mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
        // Bidirectional, so toggling the switch changes the replaying state and a state change
        // moves the switch.
        mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
        state.replayAvailableProperty().bind(state.replayEnabledProperty()
                // needs a configured gas control and a reference roast of the selected profile with a gas control curve
                .and(mainPanelController.getGasControl().configuredProperty())
                .and(Bindings.createBooleanBinding(() ->
                                {
                                    // The binding lists only the selected profile as a dependency,
                                    // so later changes to references or channel activation are not
                                    // picked up until the profile selection changes.
                                    Profile profile = (Profile) mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get();
                                    return profile != null && appModel.getData().getReferences().get(profile.getId()) != null
                                            && ((Roast) appModel.getData().getReferences().get(profile.getId())).getCurves().containsKey("gasControl")
                                            && (appModel.isChannelActive("gasControl") || appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl"));
                                },
                                mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty()
                        )
                )
        );

        // With version " 2.1 ", demo mode and instance "B", this gives "2.1 - Demo - B"; without a
        // version property it starts with "0.0".
        String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
        titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();
        titleSuffix += appModel.isDemoMode() ? " - Demo" : "";
        String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        if (instance != null) {
            titleSuffix += " - " + instance;
        }

        application.getStage().hide();
        Scene scene = application.switchScene(titleSuffix, mainPanel);
        application.getStage().show();
        restoreScenePreferencesWithWorkaround(application.getStage(), "RoastingIntelligenceFrame");

        // Installed as a filter on the scene so the first touch is seen before any node can
        // consume it.
        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        scene.setOnKeyPressed(event -> _lambda$proceedLogin$53(event));

        scene.setOnKeyReleased(event -> _lambda$proceedLogin$54(event));

        setupKeyboardShortcuts(scene);

        // restore the lots selected last time
        selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener((ChangeListener) (c, o, n) -> _lambda$proceedLogin$55(c, (Profile) o, (Profile) n));

        SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
        supportSlidingPanel.getSubmitButton().setOnAction(event -> _lambda$proceedLogin$56(supportSlidingPanel, event));

        mainPanelController.getSyncButton().setOnAction(this::syncAll);
        mainPanelController.getPreferencesButton().setOnAction(event -> showPreferences(event));
        mainPanelController.getBetweenBatchPanel().getRestartButton().setOnAction(this::resetBetweenBatchLog);

        // init profile selection
        profilePopup = new Popup();
        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        // Anchored at its bottom-left corner, so the popup extends up and right from the given
        // point.
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        // The click that auto-hides the popup is consumed and does not reach the control beneath
        // it.
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> _lambda$proceedLogin$57(keyEvent));

        // Runs before the hub starts; roastingModel is still null here, so removeModel receives
        // null.
        switchToStartPanel();

        measurementHub.start();
        // Fired after all settings listeners are registered, including the sliders, the hub and
        // mainPanelController, so each receives the current settings once.
        appModel.fireSettingsChanged();

        syncService.addMessageListener(this);

        appModel.activate();
        dataReceived(appModel.getData());

        // Sync runs only with credentials; any failure aborts login as an unchecked exception.
        if (appModel.areCredentialsSet()) {
            try {
                syncService.loadMachines();
                syncService.uploadRoasts();
                syncService.syncDataNonBlocking();
                syncTasks();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        syncService.execute(new VersionChecker(this, appModel.getVersion()));
        startTimeline();

        state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$58(observable, oldValue, newValue));

        // setupWarnings must already be set at this point. An empty list shows no panel; otherwise
        // the heading and each warning are joined with blank lines between them.
        if (!setupWarnings.isEmpty()) {
            Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");
            final MessageBox warningPanel = mainPanelController.showMessagePanel(
                    Stream.concat(
                            Stream.of(Messages.m_("The following errors occurred on application startup:")),
                            setupWarnings.stream()
                    ).collect(Collectors.joining("\n\n")).toString(),
                    "info-message--warning",
                    closeButton
            );
            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

            closeButton.setOnAction(event -> _lambda$proceedLogin$59(warningPanel, event));
        }

        state.replayingProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$61(observable, oldValue, newValue));

        application.getStage().show();
        application.getStage().setOnShown(event -> _lambda$proceedLogin$62(event));

        // Deferred so it runs after proceedLogin has returned and the shown stage has been laid
        // out.
        Platform.runLater(this::installWhatsNewHandler);
    }

    /**
     * Must run on the FX thread. It detaches the current roast model, keeps it as the previous
     * model and returns the UI to the SETUP phase.
     */
    private void switchToStartPanel() {
        assert Platform.isFxApplicationThread();

        // Called before the model is cleared so the hub stops feeding it.
        measurementHub.removeModel(this.roastingModel);

        // The popover belongs to the roast being left, so it is dropped and a new one is built for
        // the next roast.
        if (commentPopOver != null) {
            commentPopOver.hide();
            commentPopOver = null;
        }

        if (this.roastingModel != null) {
            this.roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
        previousRoastingModel = this.roastingModel;
        this.roastingModel = null;
        state.setPhase(JavaFxApplicationState.Phase.SETUP);

        mainPanelController.getCenterPanel().setLeft(null);
        mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());

        mainPanelController.getMessagePanel().setVisible(true);
        mainPanelController.getMessagePanel().setManaged(true);

        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getCommentsPanel().setVisible(false);

        // Unbound so they can be bound again for the next roast; they are still null before the
        // first roast.
        if (curvePredictionEnabledProperty != null) {
            curvePredictionEnabledProperty.unbind();
        }

        if (firstCrackPredictionEnabledProperty != null) {
            firstCrackPredictionEnabledProperty.unbind();
        }

        if (flickPredictionEnabledProperty != null) {
            flickPredictionEnabledProperty.unbind();
        }

        final BooleanProperty replayAvailableProperty = state.replayAvailableProperty();
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                replayAvailableProperty,
                Icon.REPLAY.load(), Messages.m_("Replay"), event -> _lambda$switchToStartPanel$63(event), null,
                Icon.START.load(), Messages.m_("Start"), event -> _lambda$switchToStartPanel$64(event), new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );
        mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                replayAvailableProperty,
                Icon.START.load(), Messages.m_("Start"), event -> _lambda$switchToStartPanel$65(event), new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );
        mainPanelController.getPrimaryButton().setOnMouseClicked(event -> _lambda$switchToStartPanel$66(event));

        mainPanelController.getSourceStatusPanel().setVisible(true);
        mainPanelController.getSourceStatusPanel().setManaged(true);
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);
        mainPanelController.getCommentConfigurationButton().setOnAction(event -> _lambda$switchToStartPanel$67(event));

        // Deferred to a later pulse. At login the production panel has just been hidden, so the
        // first call slides it open.
        if (!mainPanelController.getProductionPanel().isVisible()) {
            Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
        }

        // Between-batch comments are wired only when a between-batch model exists.
        if (appModel.getBetweenBatchModel() != null) {
            CommentPopupHeader header = new CommentPopupHeader();
            final CommentPopupContent commentContent = new CommentPopupContent(appModel.getPreferences(), appModel.getBetweenBatchModel(), header);
            final PopOverHandler<CommentPopupContent> betweenBatchEventHandler = new PopOverHandler<CommentPopupContent>(header, commentContent, this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
            // observe between batch log
            mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
        }

        // The sidebar button follows the preference but stays disabled without a between-batch
        // model.
        mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
        mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);

        resetProfiles();
        mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);

        // A missing machine, missing channels or zero channels all lead to the machine error
        // panel.
        if (appModel.getSelectedMachine() == null || appModel.getSelectedMachine().getChannels() == null || appModel.getSelectedMachine().getChannels().length == 0) {
            mainPanelController.showMachineErrorPanel(event -> showMachinePreferences(event));
        }
    }
}
