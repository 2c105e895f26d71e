package com.pelviria.roastingintelligence.ui;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/**
 * Receives measurement, data, roasting, analyzer and settings callbacks and drives the JavaFX
 * roasting view from them.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
	RoastingAnalyzerListener, SettingsListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    /**
     * Volatile so that a model swapped on one thread is seen by the others without extra locking.
     */
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private Node chartPanel;
    private CurveChart roastingChart;
    private MouseCoordinatesPane mouseCoordinates;
    private PopOverHandler<CommentPopupContent> commentPopOver;
    private Popup profilePopup;
    private FlickPredictionPanel flickPredictionPanel;
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;

    private PredictionPanel predictionPanel;

    /**
     * Shows the what's-new dialog only if pages newer than the last seen identifier exist. A
     * missing preference reads as -1, which counts as never seen.
     */
    private void installWhatsNewHandler() {
	int lastSeenPageIdentifier = this.preferences.getPreferences().getInt("whatsNewIdentifier", -1);

	final WhatsNewDialog whatsNewDialog = WhatsNewDialog
		.builder(() -> this.preferences.getPreferences().getInt("whatsNewIdentifier", -1),
			identifier -> this.preferences.getPreferences().putInt("whatsNewIdentifier", identifier))
		.withTitle("Roasting Intelligence 5.0: What\u2019s new?").centered(true).build()
		.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

	// still pages to show?
	if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {

	    // The scene is read now, so the delayed task shows the dialog on the stage's scene as of
	    // this call.
	    Scene scene = this.application.getStage().getScene();
	    // Runs 777 ms later, so everything checked inside is checked again at that time.
	    PlatfromScheduler.schedule(() -> {
		WindowManager wm = WindowManager.get();
		// Skipped if any window is already open or the phase has left SETUP. A false result from
		// register keeps a second copy from opening.
		if (wm.showingWindows().isEmpty() && this.state.getPhase() == JavaFxApplicationState.Phase.SETUP)
		    if (wm.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID"))
			whatsNewDialog.showAt(scene);
	    }, 777, TimeUnit.MILLISECONDS);
	}
    }

    /**
     * Flick prediction depends on first crack prediction, so both flags must be on. It also needs
     * both the "beanTemperature" and "gas" curves. Requires roastingModel to be set.
     */
    private boolean isFlickPredictionPossible() {
	return appModel.getPreferences().isFirstCrackPredictionEnabled()
		&& appModel.getPreferences().isFlickPredictionEnabled()
		&& roastingModel.getCurves().containsKey("beanTemperature")
		&& roastingModel.getCurves().containsKey("gas");
    }

    /**
     * Builds the in-roast view: chart, comment popup, the prediction listeners for each chart
     * channel, and the rebound action buttons. Must run on the FX thread.
     */
    private void switchToProgressPanel() {
	assert Platform.isFxApplicationThread();
	chartPanel = createChartPanel();
	CommentPopupHeader header = new CommentPopupHeader();
	CommentPopupContent commentPopupContent = new CommentPopupContent(roastingModel.getPreferences(), roastingModel, header);

	if (roastingModel.getPreferences().isCommentingByTemp()) {
	    commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
	}

	commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(roastingModel));
	commentPopOver = new PopOverHandler<>(header, commentPopupContent, this::showCommentPopup);

	// open the comment popup on mouse press/release
	chartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, commentPopOver);
	chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

	// update prediction panel status
	predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
	predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
	// Flick turns on only together with first crack, matching isFlickPredictionPossible.
	predictionPanel.flickPredictionOnProperty()
		.set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

	for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {

	    CurveModel curveModel = roastingModel.getCurveModel(channel);
	    roastingChart.putPrimaryCurveModel(curveModel, channel.getColor());

	    CurveModel riseRateModel = null;
	    if (channel.isRorEnabled()) {
		riseRateModel = roastingModel.getRorModel(channel);
		roastingChart.putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
	    }

	    // prediction
	    if (appModel.getPreferences().isCurvePredictionEnabled() && appModel.getPreferences().getCurvePredictionRequestInterval() > 0
		    && curveModel.getName().equals("beanTemperature")) {

		roastingChart.setPredictionColor(channel.getColor());

		// attach prediction listener
		StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());

		CurvePredictionListener predictionListener = new CurvePredictionListener(roastingManager, roastingModel, predictionModel);
		// The preference is in seconds and the listener takes milliseconds. For example, 5 becomes
		// 5000 ms. The whole branch is skipped when the interval is 0 or less.
		predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
		// Bound, so the listener follows the panel toggle. Setting this property directly would
		// now throw.
		predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());
		curveModel.addListener(predictionListener);
		roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
		predictionListener.getEnabledProperty().addListener(
			(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) ->
				_lambda$switchToProgressPanel$72(curveModel, predictionListener, observable, oldValue, newValue));

		// With several "beanTemperature" channels, only the last one's property is kept here.
		curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

		if (channel.isRorEnabled()) {
		    CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
		    // The combined model must hear prediction updates, or the predicted rate of rise would
		    // stop changing.
		    predictionModel.addListener(combinedModel);

		    CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
		    riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
		    riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
		    // firstKey would throw on an empty map, so the supplier returns null until the first
		    // prediction value arrives.
		    TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel, () -> predictionModel.getValues().isEmpty() ? null :
			    predictionModel.getValues().firstKey());
		    roastingChart.putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
		}
	    }

	    // Reset for each channel, so only a "beanTemperature" channel can enable flick.
	    boolean enableFlick = false;

	    // first crack prediction
	    if (appModel.getPreferences().isFirstCrackPredictionEnabled() && curveModel.getName().equals("beanTemperature")) {
		LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);

		FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(roastingManager, roastingModel, roastingChart, filledCurve);

		filledCurve.addListener(firstCrackPredictionListener);

		firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());

		firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

		// The flick listener reuses the first crack listener created just above, so it is only
		// built inside this branch.
		enableFlick = isFlickPredictionPossible();
		if (enableFlick) {
		    // A rejected constructor argument is logged and flick stays off. First crack
		    // prediction keeps running.
		    try {
			FlickPredictionListener flickPredictionListener =
				new FlickPredictionListener(roastingManager, roastingModel, firstCrackPredictionListener, flickPredictionPanel);
			filledCurve.addListener(flickPredictionListener);

			flickPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.flickPredictionOnProperty());

			flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();

		    } catch (IllegalArgumentException e) {
			log.error("Error enabling flick prediction", e);
		    }
		}
	    }
	}

	// Runs after every curve model has been put on the chart.
	updateChart();
	mouseCoordinates.updateCrosshairs();

	if (roastingModel.getPreferences().isAutoDetectionEnabled()) {
	    roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());
	    roastingChart.setDetectingMarker();
	}

	// Brings back the reference already held by the model.
	if (roastingModel.getCurrentReference() != null) {
	    setRoastingReference(roastingModel, roastingModel.getCurrentReference());
	}

	mainPanelController.getCenterPanel().setCenter(chartPanel);
	mainPanelController.getMessagePanel().setVisible(false);
	mainPanelController.getCommentsPanel().setVisible(true);

	// show/hide smart prediction Panels
	predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
	predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
	predictionPanel.flickPredictionVisibleProperty()
		.set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

	// disable prediction controls after roast was stopped
	predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
	// These disable bindings follow the phase, so the controls lock by themselves once the roast
	// reaches STOPPED.
	predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
	predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

	// JavaFX throws when a bound property is set. Each property is unbound before the set calls
	// below.
	mainPanelController.getPrimaryButton().disableProperty().unbind();
	mainPanelController.getPrimaryButton().graphicProperty().unbind();
	mainPanelController.getPrimaryButton().textProperty().unbind();
	mainPanelController.getPrimaryButton().tooltipProperty().unbind();
	mainPanelController.getPrimaryButton().onActionProperty().unbind();

	mainPanelController.getPrimaryButton().setDisable(false);
	// With auto detection, the primary button force-starts the roast. Without it, the primary
	// button stops the roast.
	if (appModel.getPreferences().isAutoDetectionEnabled()) {
	    mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
	    mainPanelController.getPrimaryButton().setText(m_("Force start"));
	    mainPanelController.getPrimaryButton().setOnAction(e -> _lambda$switchToProgressPanel$74(e));
	    mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Force start"), KeyboardShortcut.CTRL_ENTER));
	} else {
	    mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
	    mainPanelController.getPrimaryButton().setText(m_("Stop"));
	    mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
	    mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
	}

	// Clears any earlier click handler so that only onAction reacts.
	mainPanelController.getPrimaryButton().setOnMouseClicked(null);

	mainPanelController.getSecondaryButton().disableProperty().unbind();
	mainPanelController.getSecondaryButton().visibleProperty().unbind();
	mainPanelController.getSecondaryButton().graphicProperty().unbind();
	mainPanelController.getSecondaryButton().textProperty().unbind();
	mainPanelController.getSecondaryButton().tooltipProperty().unbind();
	mainPanelController.getSecondaryButton().onActionProperty().unbind();

	mainPanelController.getSecondaryButton().setGraphic(Icon.CLOSE.load());
	mainPanelController.getSecondaryButton().setText(m_("Abort"));
	mainPanelController.getSecondaryButton().setTooltip(new Tooltip(m_("Abort"), KeyboardShortcut.CTRL_ESC));
	mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
	mainPanelController.getSecondaryButton().setOnAction(e -> _lambda$switchToProgressPanel$75(e));
	mainPanelController.getSecondaryButton().setDisable(false);
	mainPanelController.getSecondaryButton().setVisible(true);

	mainPanelController.getSourceStatusPanel().setVisible(false);
	mainPanelController.getSourceStatusPanel().setManaged(false);

	mainPanelController.getTimerPanel().setVisible(true);
	mainPanelController.getTimerLabel().setVisible(true);
	mainPanelController.getSecondaryTimerLabel().setText(m_("n/a"));
	mainPanelController.getSecondaryTimerLabel().setTime(null);
	mainPanelController.getPercentageLabel().setText(m_("Dev. time ratio"));
	mainPanelController.getPercentageLabel().setPercentage(0.0);
	mainPanelController.initCommentsPanel(appModel.getHints());
	mainPanelController.hideBetweenBatchTimer();

	// Closes the sliding panel if it is open.
	if (mainPanelController.getSlidingPanel().isVisible()) {
	    mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
	}

	// The between-batch model may be null. When it exists, its comments stop going to the sliding
	// panel.
	if (appModel.getBetweenBatchModel() != null) {
	    appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
	}

	mainPanelController.getCommentsSidebarButton().setVisible(true);
	mainPanelController.getCommentsSidebarButton().setDisable(false);
	mainPanelController.getCommentsSlidingPanel().init(roastingModel);
    }

    /**
     * Fills the popup with the current duration and temperature. A negative duration shows as 0.
     * Without a temperature, the temperature input stays hidden.
     */
    private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
	long time = roastingModel.getDuration();
	Measure temp = roastingModel.getTempAtTime(time);

	CommentPopupContent commentPopupContent = popup.getContentNode();

	commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
	commentPopupContent.getTempInput().setValue(temp != null ? Double.valueOf(temp.getAmount()) : null);
	commentPopupContent.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);

	commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());

	commentPopupContent.toFront();

	popup.show(chartPanel, location);

    }

    /**
     * Offers only the "gas" and "airflow" events, in that order, and only those also enabled in
     * the preferences. For example, enabled {"airflow", "x"} gives ["airflow"]. Requires a
     * between-batch model.
     */
    private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {

	long time = appModel.getBetweenBatchModel().getDuration();
	List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
	events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));

	CommentPopupContent commentPopupContent = popup.getContentNode();

	commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
	commentPopupContent.updateEventButtons(events.toArray(new String[0]));

	commentPopupContent.toFront();

	popup.show(mainPanelController.getBetweenBatchPanel(), position);

    }

    /**
     * Acts as a toggle: a call while the popup is showing only hides it.
     */
    private void showProfilePopup(final Node node) {

	if (profilePopup.isShowing()) {
	    profilePopup.hide();
	    return;
	}

	// The accessible skin is needed for the scrollbar check further down.
	ListView<Profile> profileView = new ListView<Profile>() {

	    @Override
	    protected Skin<?> createDefaultSkin() {
		return new AccessibleListViewSkin<Profile>(this);
	    }
	};

	profileView.setFixedCellSize(24);
	profileView.setPrefWidth(300);
	// Rows are 24 px plus 2, capped at 362. For example, 5 profiles give 122, and 20 profiles
	// would give 482, capped to 362.
	profileView.setPrefHeight(Math.min(362, 24 * roastingModel.getData().getProfiles().size() + 2));

	for (Profile profile : roastingModel.getData().getProfiles().values()) {
	    profileView.getItems().add(profile);
	    if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
		profileView.getSelectionModel().select(profile);
	    }
	}

	// Added after the current profile is preselected, so the preselection does not trigger a
	// profile switch.
	profileView.getSelectionModel().selectedItemProperty().addListener(
		(observable, oldValue, newValue) -> _lambda$showProfilePopup$76(observable, oldValue, newValue));
	profilePopup.getContent().add(profileView);
	profilePopup.sizeToScene();

	// Screen position 2 px above the node's top-left corner.
	Point2D offset = node.localToScreen(0, -2);
	profilePopup.show(node, offset.getX(), offset.getY());
	profileView.requestFocus();

	int selectedIndex = profileView.getSelectionModel().getSelectedIndex();
	// The skin exists only once the popup is shown. Scrolls only when the list overflows and a
	// profile is selected.
	if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
	    profileView.scrollTo(selectedIndex);
	}

    }

    /**
     * Removes the old reference before the profile id changes. If the new profile has no stored
     * reference, the roast is left with none.
     */
    private synchronized void switchProfile(Profile profile) {
	log.info("Switching profile to " + profile);

	Roast currentReference = roastingModel.getCurrentReference();
	if (currentReference != null) {
	    removeReference(currentReference);
	}

	roastingModel.getRoast().setProfile(profile.getId());

	Roast newReference = roastingModel.getData().getReferences().get(profile.getId());
	if (newReference != null) {
	    setRoastingReference(roastingModel, newReference);
	}

	updateStatus(profile);
    }

    /**
     * Rebuilds the status label from scratch on each call. Profile and lot details appear only
     * while a roast is in progress, and a null profile shows "No profile". Must run on the FX
     * thread.
     */
    private synchronized void updateStatus(Profile profile) {
	assert Platform.isFxApplicationThread();

	mainPanelController.getStatusLabel().getChildren().clear();
	mainPanelController.getSwitchProfilePanel().setVisible(state.getRoastInProgress());

	if (state.getRoastInProgress()) {
	    mainPanelController.getProfileLabel().setText(profile != null ? profile.getName() : m_("No profile"));
	    Text lotText = new Text(DataUtil.formatSourceLotsInfo(roastingModel.getData(), roastingModel.getRoast()));
	    mainPanelController.getStatusLabel().getChildren().add(lotText);
	}
    }
}
