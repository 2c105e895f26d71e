package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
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
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.jfree.chart.fx.ChartCanvas;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Main JavaFX controller. It listens to measurement, remote data, roasting, analyzer and settings
 * events and drives the windows, menus and timers built from them.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

	/**
	 * Picked once when the class loads, so the Mac stylesheet is used only on macOS.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private static final String PREF_X = "x";
	private static final String PREF_Y = "y";
	private static final String PREF_WIDTH = "width";
	private static final String PREF_HEIGHT = "height";
	private static final String PREF_STATE = "extendedState";

	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";

	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";

	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";

	/**
	 * Built once at class initialisation from the message bundle active then, so a later locale
	 * change does not rename this curve.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private static final int CHART_STORKE_WIDTH = 2;
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();
	/**
	 * Single thread, so blocking sync tasks run one at a time in submission order.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
	/**
	 * Copy-on-write sets let replayers and futures be added or removed while another thread
	 * iterates; each iteration sees a snapshot and never throws ConcurrentModificationException.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private MeasurementHub measurementHub;
	/**
	 * Volatile because the roasting model is swapped while other threads read it.
	 */
	private volatile RoastingModel roastingModel;
	private volatile RoastingModel previousRoastingModel;
	private Timeline timeline;
	private MainPanelController mainPanelController;
	private final ProductionEditor productionEditor = new ProductionEditor();
	private Node chartPanel;
	private CurveChart roastingChart;
	private ChartCanvas roastingChartCanvas;
	private MouseCoordinatesPane mouseCoordinates;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
	private Runnable shutdownHook;
	private FinishPanel finishPanel;
	private Timeline stopRoastingTimer;
	private Long[] selectedLotIds;
	private Stage preferencesWindow;
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;
	private BorderPane mainPanel;
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
	private PopOverHandler<CommentPopupContent> commentPopOver;
	private Popup profilePopup;
	private FlickPredictionPanel flickPredictionPanel;
	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;
	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;
	private WhatsNewDialog startUpWhatsNewDialog = null;
	private PredictionPanel predictionPanel;

	public JavaFxController(RoastingIntelligenceApp application,
			PreferencesStore preferences,
			AppModel appModel,
			RoastingManager roastingManager,
			CsarConnection connection) {
		this.application = application;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		this.syncService = new SyncService(connection, appModel);
	}

	/**
	 * Loads the FXML template eagerly and returns the loader so the caller can fetch its root and
	 * controller. An IOException is rethrown unchecked, so a broken template stops the caller.
	 */
	private FXMLLoader loadPage(String templateFile) {
		try {
			URL fxmlResource = getClass().getResource(templateFile);
			final FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
			fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
			fxmlLoader.load();
			return fxmlLoader;
		} catch (IOException ex) {
			throw new RuntimeException("Error loading page", ex);
		}
	}

	/**
	 * Example: prefix "main" and property "width" give the key "main.bounds.width".
	 */
	private String getBoundsPropertyName(String prefix, String property) {
		return prefix + ".bounds." + property;
	}
	
	/**
	 * Coordinates and size are truncated to int. The window state is stored as an AWT Frame
	 * constant, so restoreScenePreferences must compare against the same constants.
	 */
	private void storeScenePreferences(javafx.stage.Stage stage, String prefix) {
		Preferences prefs = preferences.getPreferences();
		prefs.putInt(getBoundsPropertyName(prefix, PREF_X), (int)stage.getX());
		prefs.putInt(getBoundsPropertyName(prefix, PREF_Y), (int) stage.getY());
		prefs.putInt(getBoundsPropertyName(prefix, PREF_WIDTH), (int)stage.getWidth());
		prefs.putInt(getBoundsPropertyName(prefix, PREF_HEIGHT), (int) stage.getHeight());
		prefs.putInt(getBoundsPropertyName(prefix, PREF_STATE), stage.isMaximized() ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
	}

	/**
	 * A value of -1 means the key was never stored. Saved bounds are applied only when both the
	 * top-left and bottom-right corners fall inside one screen. This keeps a window from reopening
	 * off-screen after a monitor is removed.
	 */
	private void restoreScenePreferences(Stage stage, String prefix) {
		Preferences prefs = preferences.getPreferences();
		final int x = prefs.getInt(getBoundsPropertyName(prefix, PREF_X), -1);
		final int y = prefs.getInt(getBoundsPropertyName(prefix, PREF_Y), -1);
		final int width = prefs.getInt(getBoundsPropertyName(prefix, PREF_WIDTH), -1);
		final int height = prefs.getInt(getBoundsPropertyName(prefix, PREF_HEIGHT), -1);
		final boolean maximized = prefs.getInt(getBoundsPropertyName(prefix, PREF_STATE), 0) == Frame.MAXIMIZED_BOTH;
		if (x >= 0 && y >= 0 && width > 0 && height > 0) {
			for (Screen screen : Screen.getScreens()) {
				if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
					// Maximized is set before the bounds, so the stored normal bounds are still
					// the ones applied.
					if (maximized) {
						stage.setMaximized(true);
					}
					stage.setX(x);
					stage.setY(y);
					stage.setWidth(width);
					stage.setHeight(height);
					return;
				}
			}
		} else if (x == -1 && y == -1 && width == -1 && height == -1) {
			stage.sizeToScene();
		}
		// fall back to a default screen position
		Point2D position = JavaFxUtil.getScreenPosition(stage, null);
		stage.setX(position.getX());
		stage.setY(position.getY());
	}

	/**
	 * On other systems the bounds are applied synchronously, before this method returns.
	 */
	private void restoreScenePreferencesWithWorkaround(Stage stage, String prefix) {
		// on Windows the restore is deferred to a later pulse
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> {
				restoreScenePreferences(stage, prefix);
			});
		} else {
			restoreScenePreferences(stage, prefix);
		}
	}

	// if an auto comment conflicts with another comment in timeline, try nearby times before and after it
	private void addAutoComment(RoastingComment comment) {
		// Candidate times are always offset from the original comment time, never from the
		// previous candidate. The iterator limits how many alternatives are tried.
		final MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();
		while (minusPlusIterator.hasNext()) {
			if (roastingModel.getComment(targetTime) != null) {
				// Each step moves by 1000 time units. The long literal keeps the multiplication in
				// long arithmetic.
				targetTime = comment.getTime() + minusPlusIterator.next().intValue() * 1000L;
				continue;
			}
			// The event is recorded as auto-marked only when a free slot was found. If every
			// candidate is taken, nothing is added.
			roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
			state.getAutoMarkedEvents().add(comment.getEvent());
			break;
		}
	}

	/**
	 * Stops any running timeline first, so only one one-second ticker fires at a time.
	 */
	private void startTimeline() {
		stopTimeline();
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), this::_lambda$startTimeline$9));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

	/**
	 * The field is left set after stopping, so calling this twice or before any start does nothing
	 * harmful.
	 */
	public void stopTimeline() {
		if (timeline != null) {
			timeline.stop();
		}
	}

	/**
	 * The confirmation preference is read when the handler is created. Changing it later does not
	 * affect a handler already built.
	 */
	private EventHandler<ActionEvent> createStopHandler() {
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(this::_lambda$createStopHandler$10);
		} else {
			return this::_lambda$createStopHandler$11;
		}
	}

	/**
	 * Reuses existing labels and removes extras from the end, so the panel ends with exactly
	 * commentsCount labels. Zero or a negative count empties it. Every existing child must be a
	 * CommentLabel or the cast fails.
	 */
	private void initUpcomingCommentsPanel(int commentsCount) {
		final ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();
		while (commentLabels.size() > commentsCount) {
			commentLabels.remove(commentLabels.size() - 1);
		}
		for (int i = 0; i < commentsCount; i ++) {
			final CommentLabel commentLabel;
			if (i < commentLabels.size()) {
				commentLabel = (CommentLabel) commentLabels.get(i);
			} else {
				commentLabel = new CommentLabel();
				commentLabels.add(commentLabel);
			}
			// Both state classes are cleared first, so a reused label does not keep a stale style.
			// Index 0 is marked past, index 1 current, and the rest get neither.
			commentLabel.removeContentStyleClass("comment-label--past");
			commentLabel.removeContentStyleClass("comment-label--current");
			if (i == 0) {
				commentLabel.addContentStyleClass("comment-label--past");
			} else if (i == 1) {
				commentLabel.addContentStyleClass("comment-label--current");
			}
		}
	}

	private MenuItem addMenuItem(Menu menu, String text, KeyCodeCombination keyCodeCombination, EventHandler<ActionEvent> event) {
		final MenuItem menuItem = new MenuItem(text);
		// A null combination means the item has no accelerator.
		if (keyCodeCombination != null) {
			menuItem.setAccelerator(keyCodeCombination);
		}
		menuItem.setOnAction(event);
		menu.getItems().add(menuItem);
		return menuItem;
	}

	private MenuItem addMenuItem(Menu menu, String text, KeyboardShortcut shortcut, EventHandler<ActionEvent> event) {
		return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
	}

	private MenuItem addMenuItem(Menu menu, String text, EventHandler<ActionEvent> event) {
		// The cast picks the KeyCodeCombination overload; a bare null would be ambiguous between
		// the two overloads.
		return addMenuItem(menu, text, (KeyCodeCombination) null, event);
	}

	private MenuItem addMenuSeparator(Menu menu) {
		final SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add(separator);
		return separator;
	}

	/**
	 * Must run on the FX application thread. The Shift state at open time decides whether the demo
	 * options appear.
	 */
	private void showPreferences() {
		assert Platform.isFxApplicationThread();

		final boolean showDemo = shiftDown.get();
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		// Demo options need demo-roast.json in the user's home directory. Shift is cleared here so
		// the next open is not treated as a demo request.
		if (showDemo && !demoFile.exists()) {
			shiftDown.set(false);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", demoFile.getName(), FileUtils.getUserDirectoryPath()));
			return;
		}

		final com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();
		final UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
		final ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);

		// The units page is reset before the current units are pushed into it.
		unitsPage.reset();
		configurationPage.setShowDemoOptions(showDemo || appModel.isDemoMode());
		configurationPage.setChannelOrder(appModel.getPreferences().getChannelOrder());
		configurationPage.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());
		unitsPage.setWeightUnit(jsonPreferences.getWeightUnit());
		unitsPage.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
		unitsPage.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
		unitsPage.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
		unitsPage.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());
		final GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
		generalPage.setLocale(jsonPreferences.getLocale());
		final ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

		final InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);

		final SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
		final RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
		chartPage.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());
		interfacePage.setTimerType(jsonPreferences.getTimerType());
		interfacePage.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
		interfacePage.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
		smartPage.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
		smartPage.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
		smartPage.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
		interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
		rorPage.setRorSmoothing(jsonPreferences.getRorSmoothing());
		rorPage.setRor(jsonPreferences.getRor());
		smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
		smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
		chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
		smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
		// Thresholds, axis limits and rise-rate limits are truncated to int for these pages.
		smartPage.setStartThreshold((int) jsonPreferences.getStartThreshold());
		smartPage.setEndThreshold((int) jsonPreferences.getEndThreshold());
		chartPage.setChartXAxis(jsonPreferences.getTime());
		chartPage.setChartYAxisMin((int) jsonPreferences.getMinTemp());
		chartPage.setChartYAxisMax((int) jsonPreferences.getMaxTemp());
		chartPage.setChartRorMin((int) jsonPreferences.getMinRiseRate());
		chartPage.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
		chartPage.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
		chartPage.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
		chartPage.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
		chartPage.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
		chartPage.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
		chartPage.setPreFills(jsonPreferences.getPreFills());
		chartPage.setNumCommentsSidebar(jsonPreferences.getNumCommentsSidebar());
		// The machine list is set before the selected machine and before its preferences are
		// applied.
		configurationPage.setMachines(appModel.getData().getMachines().values());
		configurationPage.setMachine(appModel.getSelectedMachine());
		configurationPage.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);

		final LabelsPreferencesPage labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
		labelsPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
		labelsPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
		labelsPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
		labelsPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());
		generalPage.setResetHintsHandler(this::_lambda$showPreferences$12);
		preferencesController.setSaveHandler(this::_lambda$showPreferences$13);
		preferencesController.setCancelHandler(this::_lambda$showPreferences$14);
		// Outside the SETUP phase the window opens with some settings disabled.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
		// Change labels are cleared after all values are loaded, so loading does not count as a
		// user change.
		preferencesController.resetChangeLabels();

		// The window is shown only when registration with the window manager succeeds.
		if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
			JavaFxUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
		}
		// Shift is cleared after every open, so demo mode applies to one opening only.
		shiftDown.set(false);
	}

	private void showPreferences(ActionEvent e) {
		showPreferences();
	}

	private void showChartPreferences() {
		// The page is selected before showing, so the window opens on that page.
		preferencesController.selectPage(ChartPreferencesPage.class);
		showPreferences();
	}

	private void showMachinePreferences() {
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences();
	}

	private void showMachinePreferences(ActionEvent e) {
		// Same as the no-argument form, for use as a menu action handler.
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences(e);
	}
}
