/*
 * Runs the desktop client's JavaFX side. It shows the login scene, builds the main window after a
 * successful login, and then reacts to measurement status, synced data, roasting lifecycle, curve
 * analyzer and settings callbacks. A roast moves through the SETUP, DETECTING or ROASTING, and
 * STOPPED phases kept in a shared JavaFxApplicationState; startRoasting, stopRoasting,
 * finishRoasting and abortRoasting swap the centre panel, the primary and secondary buttons and
 * the chart between the start, progress and finish views. A one-second Timeline calls updateStatus
 * to refresh timers, status values, reference comments and auto-marked events from the current
 * RoastingModel. Background work runs on the roasting manager's executor, a single sync thread and
 * a single control thread, and callbacks from other threads hand their UI changes to the FX thread
 * with Platform.runLater.
 */
package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase.ROASTING;
import static com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase.STOPPED;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.showAlert;
import static com.pelviria.roastingintelligence.ui.layout.ProductionSidebar.CURRENT_USER_SELECTION;
import static com.pelviria.roastingintelligence.ui.util.Icon.STOP;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.CTRL_P;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.SHIFT_ENTER;
import static java.lang.String.format;
import static java.util.Objects.nonNull;
import static javafx.application.Platform.runLater;
import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.scene.control.Alert.AlertType.WARNING;
import static javafx.util.Duration.ONE;
import static javafx.util.Duration.seconds;
import static org.pelviria.roastingintelligence.listener.MessageListener.MessageType.CRITICAL;
import static org.pelviria.roastingintelligence.listener.MessageListener.MessageType.INFO;
import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.WebApplicationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.ocpsoft.prettytime.PrettyTime;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Main JavaFX controller. It listens to measurement, remote data, roasting, analyzer and settings
 * events and drives the windows, menus and timers built from them.
 * <p>
 * Main UI controller. It builds the JavaFX windows after login and receives settings, CSAR data,
 * roasting, analyzer and measurement callbacks, switching the main window between the start panel
 * and a roast.
 * <p>
 * Receives measurement, data, roasting, analyzer and settings callbacks and drives the JavaFX
 * roasting view from them.
 * <p>
 * Drives the JavaFX UI through roast start, replay, abort, finish, between-batch logging and
 * shutdown.
 * <p>
 * Bridges model, sync and measurement callbacks to the roasting chart and the main panel. Comment
 * callbacks assert the JavaFX thread, because they change chart state and the event annotation
 * cache without locking.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

    /**
     * Stylesheet added to the preferences, print, preview, label and popup scenes built here;
     * macOS gets its own variant, chosen once when the class is loaded.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	/**
	 * Suffixes of the java.util.prefs keys for a window's bounds. getBoundsPropertyName prefixes
	 * them, so the prefix "LoginWindow" with PREF_X gives the key "LoginWindow.bounds.x"; the
	 * login and main windows each keep their own set of keys.
	 */
	private static final String PREF_X = "x";
	private static final String PREF_Y = "y";
	private static final String PREF_WIDTH = "width";
	private static final String PREF_HEIGHT = "height";
	/**
	 * Holds the AWT Frame.MAXIMIZED_BOTH or Frame.NORMAL constant rather than a boolean;
	 * restoreScenePreferences treats any other stored value, including the default 0, as not
	 * maximised.
	 */
	private static final String PREF_STATE = "extendedState";

	/**
	 * Key of the lot id array that startRoasting remembers and proceedLogin reads back, so the
	 * start panel preselects the lots of the last started roast; logout sets it to null.
	 */
	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";

	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";

	/**
	 * Stores the identifier of the last "What's new" page seen. Both dialog builders read it with
	 * -1 as the default, which installWhatsNewHandler treats as nothing seen yet.
	 */
	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";

	/**
	 * Chart series name of the reference bean temperature curve. setRoastingReference and
	 * removeReference build the same name from "Perfect " plus the translated channel name, so
	 * comments attached to that curve can be removed under this key; it is translated with the
	 * message bundle active when the class loads.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private static final int CHART_STROKE_WIDTH = 2;
	/**
	 * Ids under which the shortcut, preferences and what's new windows are registered with
	 * WindowManager; each of these windows is shown only when register returns true for it.
	 */
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	/**
	 * Formats the last sync time relative to now for the status line that updateStatus refreshes
	 * each second.
	 */
	private final PrettyTime prettyTime = new PrettyTime();
    /**
     * One worker thread for the manual syncs started by syncData, so a second request queues
     * behind a running one instead of overlapping it; shutdown() lets queued work finish but
     * accepts no more.
     */
    private final ExecutorService syncExecutor = Executors
            .newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	/**
	 * One worker thread handed to each RoastReplayer as its execution callback, so the control
	 * writes of all replayed channels run one after another in submission order.
	 */
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
	/**
	 * Replayers of the running replay. It is filled on the FX thread and read by suspendRoasting
	 * and onReplayingChanged; a non-empty set is what tells suspendRoasting that control values
	 * must be reset.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	/**
	 * Pending scheduled work that drives machine controls: replayer ticks and delayed
	 * WriteCommands. suspendRoasting and roastingStarted cancel them with cancel(false), so a
	 * write already running completes while later runs are dropped.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final RoastingIntelligenceApp application;
	/**
	 * Observable phase, roast-in-progress, replay and schedule flags; menus, buttons and the
	 * production list bind to them, so changing them here updates those controls.
	 */
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	/**
	 * Current state of the Shift key, written by the main scene's key press and release handlers.
	 * showPreferences reads it to offer the demo options and resets it afterwards.
	 */
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	/**
	 * Created in proceedLogin from the service-loaded source factories; it stays null during the
	 * login phase, which is why shutdown touches it only once mainPanelController exists.
	 */
	private MeasurementHub measurementHub;
	/**
	 * Model of the roast on screen. startRoasting refuses to run while it is set and
	 * switchToStartPanel clears it; it is volatile and tested for null by the status timer and by
	 * callbacks arriving on other threads.
	 */
	private volatile RoastingModel roastingModel;
	/**
	 * Receives the outgoing model each time switchToStartPanel clears roastingModel.
	 */
	private volatile RoastingModel previousRoastingModel;
	/**
	 * One-second status refresh created by startTimeline and stopped by stopTimeline.
	 */
	private Timeline timeline;
	private MainPanelController mainPanelController;
	private final ProductionEditor productionEditor = new ProductionEditor();
	/**
	 * Chart container, chart and canvas of the current roast; createChartPanel replaces all three
	 * for each roast, so listeners and annotations of an earlier chart are not carried over.
	 */
	private Node chartPanel;
	private CurveChart roastingChart;
	private ChartCanvas roastingChartCanvas;
	private MouseCoordinatesPane mouseCoordinates;
	/**
	 * Phase area annotations of the current chart keyed by the event that closes them
	 * ("colorChange", "firstCrack", "end"). updateAnnotation uses it to redraw an area only when
	 * its bounds change; comment updates and removals empty it so the next status tick redraws
	 * every area.
	 */
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
	/**
	 * Set by setShutdownHook and run as the last step of shutdown.
	 */
	private Runnable shutdownHook;
	private FinishPanel finishPanel;
	/**
	 * One-shot Timeline that shows a toast once the roast runs past the maximum roasting time;
	 * replaced by startStopRoastingTimer and cleared by stopStopRoastingTimer.
	 */
	private Timeline stopRoastingTimer;
	/**
	 * Lot ids handed to resetLots whenever the start panel is shown; restored from preferences at
	 * login and rewritten by startRoasting.
	 */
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
	/**
	 * Enabled properties of the prediction listeners of the shown roast, bound to the prediction
	 * panel toggles; switchToStartPanel unbinds them so listeners of a finished roast stop
	 * following the panel.
	 */
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;
	/**
	 * Warnings passed to start; proceedLogin shows them after login, so start has to run before
	 * proceedLogin.
	 */
	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;
	private WhatsNewDialog startUpWhatsNewDialog = null;
	/**
	 * Toolbar toggles for the three predictions, recreated with each chart by createChartPanel.
	 */
	private PredictionPanel predictionPanel;

	/**
	 * Only stores its collaborators and builds the SyncService; windows, the measurement hub and
	 * the listeners are created after login in proceedLogin.
	 */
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
	 * Loads an FXML template located relative to this class, resolving resource keys through a
	 * bundle that merges the general messages with the Unit names, wrapped in
	 * JavaFxUtil.FailSafeResourceBundle. The loader is returned after load(), so callers take
	 * getRoot and getController from it; an IOException becomes an unchecked RuntimeException.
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
	 * Builds the key as prefix + ".bounds." + property, e.g. "LoginWindow.bounds.width".
	 */
	private String getBoundsPropertyName(String prefix, String property) {
		return prefix + ".bounds." + property;
	}
	
	/**
	 * Writes position and size as ints, dropping any fraction, plus the maximised state; it is
	 * called from shutdown for the main frame.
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
	 * Reads bounds written by storeScenePreferences, with -1 meaning never stored. Stored bounds
	 * are applied only when the top-left and bottom-right corners lie on one screen: x=100, y=50,
	 * width=800, height=600 on a 1920x1080 screen puts (100,50) and (900,650) inside, so they are
	 * restored. When nothing was stored the stage first shrinks to its scene; in each non-restored
	 * case it is then moved to JavaFxUtil's default position.
	 */
	private void restoreScenePreferences(Stage stage, String prefix) {
		Preferences prefs = preferences.getPreferences();
		final int x = prefs.getInt(getBoundsPropertyName(prefix, PREF_X), -1);
		final int y = prefs.getInt(getBoundsPropertyName(prefix, PREF_Y), -1);
		final int width = prefs.getInt(getBoundsPropertyName(prefix, PREF_WIDTH), -1);
		final int height = prefs.getInt(getBoundsPropertyName(prefix, PREF_HEIGHT), -1);
		final boolean maximized = prefs.getInt(getBoundsPropertyName(prefix, PREF_STATE), 0) == Frame.MAXIMIZED_BOTH;
		if (width > 0 && height > 0) {
			for (Screen screen : Screen.getScreens()) {
				if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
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
			// Only a window with no stored bounds at all is sized to its scene; bounds that fit no
			// screen keep the stage's current size and just move it.
			stage.sizeToScene();
		}
		// fall back to a default screen position
		Point2D position = JavaFxUtil.getScreenPosition(stage, null);
		stage.setX(position.getX());
		stage.setY(position.getY());
	}

	/**
	 * Both callers show the stage and then restore its bounds; on Windows the runLater makes the
	 * restore happen on a later pulse than the show.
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
		// MinusPlusIterator(10) supplies second offsets to try when the target time is taken; each
		// candidate is the comment's original time plus offset*1000 ms, so with the original at
		// 125000 ms an offset of 1 probes 126000 ms. When the offsets run out with each probed
		// time occupied, nothing is added and the event is not recorded as marked, so updateStatus
		// tries again on its next tick.
		final MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();
		while (true) {
			if (roastingModel.getComment(targetTime) != null) {
				if (!minusPlusIterator.hasNext()) {
					break;
				}
				targetTime = comment.getTime() + minusPlusIterator.next() * 1000L;
				continue;
			}
			// The new comment keeps the event and text but takes the free time; the comment passed
			// in is left untouched.
			roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
			// Recording the event stops updateStatus from auto-marking it a second time.
			state.getAutoMarkedEvents().add(comment.getEvent());
			break;
		}
	}

	/**
	 * Stops a running timeline first, so calling this twice does not leave two timers ticking;
	 * each cycle calls updateStatus(ActionEvent), one second apart, until stopTimeline.
	 */
	private void startTimeline() {
		stopTimeline();
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), this::updateStatus));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

	/**
	 * Does nothing before the first start; the stopped timeline stays in the field and is replaced
	 * on the next start.
	 */
	public void stopTimeline() {
		if (timeline != null) {
			timeline.stop();
		}
	}

	/**
	 * Called each time the primary button becomes Stop, so each roast gets a fresh
	 * ConfirmStopHandler with no countdown left over. With confirmation enabled a stop needs a
	 * second click within the countdown; otherwise the first click stops. Both paths end in
	 * stopRoasting.
	 */
	private EventHandler<ActionEvent> createStopHandler() {
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(this::stopRoastingShortcut);
		} else {
			return this::stopRoastingAction;
		}
	}

	/**
	 * Makes the upcoming comments box hold exactly commentsCount labels: with 6 children and a
	 * count of 4 the last two are removed, with 2 children two new labels are appended. Slot 0 is
	 * styled as the past comment, slot 1 as the current one, the rest unstyled. The cast assumes
	 * the box holds CommentLabels only.
	 */
	private void initUpcomingCommentsPanel(int commentsCount) {
		final ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();
		while (commentLabels.size() > commentsCount) {
			// Removing from the end keeps the labels in the first slots in place, so their content
			// survives the trim.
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
			// Both state classes are cleared before one is added, so a label reused in a slot
			// carries no style from an earlier pass.
			commentLabel.removeContentStyleClass("comment-label--past");
			commentLabel.removeContentStyleClass("comment-label--current");
			if (i == 0) {
				commentLabel.addContentStyleClass("comment-label--past");
			} else if (i == 1) {
				commentLabel.addContentStyleClass("comment-label--current");
			}
		}
	}

	/**
	 * Returns the item so callers can bind its disable state; a null combination leaves the item
	 * without an accelerator.
	 */
	private MenuItem addMenuItem(Menu menu, String text, KeyCodeCombination keyCodeCombination, EventHandler<ActionEvent> event) {
		final MenuItem menuItem = new MenuItem(text);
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

	/**
	 * The cast selects the KeyCodeCombination overload for the null accelerator; a bare null would
	 * match both the KeyCodeCombination and the KeyboardShortcut overloads and not compile.
	 */
	private MenuItem addMenuItem(Menu menu, String text, EventHandler<ActionEvent> event) {
		return addMenuItem(menu, text, (KeyCodeCombination) null, event);
	}

	private MenuItem addMenuSeparator(Menu menu) {
		final SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add(separator);
		return separator;
	}

	/**
	 * Refills every page from the stored preferences each time the window opens, so edits left
	 * from a cancelled session are discarded. The save, cancel and reset-hints handlers are
	 * reattached on each opening before the window is shown.
	 */
	private void showPreferences() {
		assert Platform.isFxApplicationThread();

		// Holding Shift while opening asks for the demo options, which need a demo-roast.json in
		// the user's home directory; without that file an error is shown, the flag cleared and the
		// window not opened.
		final boolean showDemo = shiftDown.get();
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		if (showDemo && !demoFile.exists()) {
			shiftDown.set(false);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", demoFile.getName(), FileUtils.getUserDirectoryPath()));
			return;
		}

		final com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();
		final UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
		final ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);

		unitsPage.reset();
		// Demo options also appear when the application already runs in demo mode, whether or not
		// Shift was held.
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
		configurationPage.setMachines(appModel.getData().getMachines().values());
		configurationPage.setMachine(appModel.getSelectedMachine());
		configurationPage.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);

		final LabelsPreferencesPage labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
		labelsPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
		labelsPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
		labelsPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
		labelsPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());
		generalPage.setResetHintsHandler(this::clearHints);
		preferencesController.setSaveHandler(this::handleSavePreferences);
		preferencesController.setCancelHandler(this::closePreferences);
		// Outside SETUP, while a roast is detected, recorded or finished, part of the window is
		// disabled; separately, updateAppModel stores only the chart axis settings while the phase
		// is ROASTING.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
		preferencesController.resetChangeLabels();

		// The window is shown only when WindowManager accepts its registration, with 870 by 700
		// passed to JavaFxUtil.showSafeStage.
		if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
			JavaFxUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
		}
		// Clearing the flag after showing makes the next opening without Shift hide the demo
		// options again.
		shiftDown.set(false);
	}

	private void showPreferences(ActionEvent e) {
		showPreferences();
	}

	private void showChartPreferences() {
		preferencesController.selectPage(ChartPreferencesPage.class);
		showPreferences();
	}

	private void showMachinePreferences() {
		// Opens the window on the machine configuration page; syncData and the machine error panel
		// use this to send the user there.
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences();
	}

	private void showMachinePreferences(ActionEvent e) {
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences(e);
	}

  /**
   * Decides per channel whether the saved configuration needs a restart. A channel without a
   * source factory never does. For the rest it is enough that the time-lapse setting changed, that
   * the channel is new or now uses another factory class, or that the page's device parameters
   * differ from the factory's current ones; so with time-lapse toggled each channel with a factory
   * reports true.
   */
  private boolean isRestartRequired(Channel channel, Channel previousChannel) {
    if (channel.getSourceFactory() != null) {
      var configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
      MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
      if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.getTimeLapseEnabled()) {
        return true;
      }
      if (previousChannel == null || channel.getSourceFactory() != previousChannel.getSourceFactory()) {
        return true;
      }
      if (!configurationPage.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Validates, configures changed sources and then applies the settings. Checks run in order and
   * each failure shows an alert and leaves the window open: axis minimums below maximums, a gas
   * reset delay of at most 600 s, no channel index used twice on one factory, a successful setup
   * of each changed source, and a selected machine. Changing the machine triggers a sync before
   * the window closes.
   */
  private void savePreferences() {
    var configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
    var smartPage = preferencesController.getPage(SmartPreferencesPage.class);
    var chartPage = preferencesController.getPage(ChartPreferencesPage.class);

    int minTemp = chartPage.getChartYAxisMin();
    int maxTemp = chartPage.getChartYAxisMax();
    // Equal bounds are refused as well, e.g. a minimum and maximum of 200.
    if (minTemp >= maxTemp) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum temperature has to be less than maximum temperature!"));
      return;
    }
    int minRiseRate = chartPage.getChartRorMin();
    int maxRiseRate = chartPage.getChartRorMax();
    if (minRiseRate >= maxRiseRate) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum rise rate has to be less than maximum rise rate!"));
      return;
    }
    if (smartPage.getResetGasThreshold() > 600) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
      return;
    }

    Machine selectedMachine = appModel.getSelectedMachine();

    try {
      Set<Integer> hashCodes = new HashSet<>();
      Set<String> channelOrder = new LinkedHashSet<>();

      // Builds a hash of channel index and factory class per channel, 31*(31+index)+factoryHash,
      // so index 2 gives 1023 plus the factory's hash; a second channel with the same pair is
      // reported as a duplicate. Factories that report zero channels are not checked.
      for (Channel channel : configurationPage.getChannels()) {
        channelOrder.add(channel.getName());
        if (channel.getSourceFactory() != null) {
          MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
          if (sourceFactory.getChannelCount() == 0) continue;

          final int prime = 31;
          int result = 1;
          result = prime * result + channel.getIndex();
          // noinspection ConstantConditions
          result = prime * result + channel.getSourceFactory().hashCode();
          if (hashCodes.contains(result)) {
            // noinspection ConstantConditions
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
              m_("Error saving preferences"),
              m_("{0}: Duplicate use of channel {1} of {2}!", m_(channel.getName()), channel.getIndex(), m_(channel.getSourceFactory().getSimpleName())));
            return;
          }
          hashCodes.add(result);
        }
      }

      // Device parameters to store, keyed by the factory class's simple name in channel order; a
      // factory used by several channels ends up with one entry.
      var sourceConfigurations = new LinkedHashMap<String, Set<SourceParameter>>();
      for (Channel channel : configurationPage.getChannels()) {
        if (channel.getSourceFactory() == null) continue;
        MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

        Channel previousChannel = appModel.getChannel(channel.getName());
        // A restart-worthy change sets the model's restart flag and sets the factory up with the
        // new parameters at once, so connection or library errors are reported now; a
        // LinkageError, an unknown host or any other exception shows a setup alert and stops the
        // save.
        if (isRestartRequired(channel, previousChannel)) {
          appModel.setRestartRequired(true);
          try {
            sourceFactory.setup(configurationPage.getDeviceParameters(sourceFactory.getClass()));
          } catch (LinkageError e) {
            JavaFxUtil.showSetupAlert(application.getStage(), e);
            return;
          } catch (UnknownHostException e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return;
          } catch (Exception e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return;
          }
        }
        sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), configurationPage.getDeviceParameters(sourceFactory.getClass()));
      }
      appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

      // Checked after the source setup, so setups done above have already run when a missing
      // machine stops the save.
      if (configurationPage.getMachine() == null) {
        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Please select a machine!"));
        return;
      }

      // The new machine is selected in the model before the sync task runs, so the blocking upload
      // and data sync work against it. On success the form is applied and the window closes; a
      // cancelled or failed sync puts the previous machine back and leaves the form unapplied.
      if (!configurationPage.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
        var oldMachine = appModel.getSelectedMachine();
        appModel.setSelectedMachine(configurationPage.getMachine());

        ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage()) {
          @Override
          protected Void call() throws Exception {
            syncService.uploadRoastsBlocking();
            syncService.syncDataBlocking();
            return null;
          }

          @Override
          protected void succeeded() {
            log.info("Sync done");
            updateAppModel();
            JavaFxController.this.closePreferences(appModel.isRestartRequired());
          }

          @Override
          protected void cancelled() {
            JavaFxController.this.log.info("Syncing data cancelled");
            appModel.setSelectedMachine(oldMachine);
          }

          @Override
          protected void failed() {
            // get() rethrows the task's failure so it can be classified here. A cancellation
            // surfaces as CancellationException and restores the machine selected before.
            try {
              get();
              log.info("Sync done");
            } catch (CancellationException e) {
              JavaFxController.this.log.info("Syncing data cancelled");
              appModel.setSelectedMachine(oldMachine);
            } catch (Exception e) {
              appModel.setSelectedMachine(oldMachine);
              if (log.isInfoEnabled()) {
                log.info("Error syncing data: " + e.getMessage());
              } else if (log.isDebugEnabled()) {
                log.debug("Error syncing data", e);
              }

              Throwable cause = e;
              while (nonNull(cause.getCause())) {
                cause = cause.getCause();
              }
              if (cause instanceof IOException) {
                // find the direct subclass of IOException to decide between network and file errors
                Class<?> clazz = cause.getClass();
                // Walks up from the root cause to the class directly below IOException, then tells
                // network from file errors by its package: ConnectException stops at
                // SocketException in java.net and gets the connection message, while
                // FileNotFoundException, itself a direct subclass in java.io, gets the corrupted
                // file message.
                while (!clazz.equals(IOException.class) && !clazz.getSuperclass().equals(IOException.class)) {
                  clazz = clazz.getSuperclass();
                }
                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                  Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("An active internet connection is required to change the machine preferences.")));
                } else {
                  Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("A corrupted roast file cannot be read!")));
                }
                return;
              }
              // A 403 response gets the missing permissions message; other statuses fall through
              // to the generic error below.
              if (cause instanceof WebApplicationException) {
                switch (((WebApplicationException) cause).getResponse().getStatus()) {
                  case 403:
                    Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Access to group denied! Missing or invalid permissions.")));
                    return;
                }
              }
              Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Unexpected error occurred! Contact support for help.")));
            }
          }
        };

        // Runs on the roasting manager's executor; the ProgressTask is owned by the main stage.
        roastingManager.getExecutor().execute(syncTask);
      } else {
        // With the machine unchanged no sync is needed, so the form is applied and the window
        // closed right away.
        updateAppModel();
        closePreferences(appModel.isRestartRequired());
      }
    } catch (Exception e) {
      appModel.setSelectedMachine(selectedMachine);
      log.error("Error saving preferences", e);
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error saving preferences") + ": " + e.getLocalizedMessage());
    }
  }

  /**
   * Copies the form into the JSON preferences and persists them. Outside the ROASTING phase,
   * DETECTING and STOPPED included, every page is applied; during ROASTING only the chart axis
   * settings are. The result goes to preferences.json and machine.json in the data directory, is
   * copied to the outbox and an upload is started; an IOException only shows an alert and leaves
   * the in-memory preferences changed.
   */
  private void updateAppModel() {
    com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();
    ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

    if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
      UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
      // This comparison has to precede setPreferredUnit below, which overwrites the stored unit; a
      // changed temperature unit resets the stored sync time to 0.
      if (!unitsPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
        appModel.setSyncTime(0L);
      }

      ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
      appModel.mergeChannelOrder(configurationPage.getChannelOrder());

      GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);

      Locale locale = generalPage.getLocale();
      jsonPreferences.setLocale(locale);
      // The locale is also mirrored under the "locale" key of java.util.prefs, and removed there
      // when none is chosen.
      if (locale != null) {
        preferences.getPreferences().put("locale", locale.toString());
      } else {
        preferences.getPreferences().remove("locale");
      }

      jsonPreferences.setPreferredUnit(unitsPage.getTemperatureUnit());
      jsonPreferences.setPreferredUnit(unitsPage.getPressureUnit());
      jsonPreferences.setWeightUnit(unitsPage.getWeightUnit());
      jsonPreferences.setRoastValueUnit(unitsPage.getRoastValueUnit());
      jsonPreferences.setRoastValue2Unit(unitsPage.getRoastValue2Unit());

      InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
      RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
      SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);

      jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
      jsonPreferences.setTimerType(interfacePage.getTimerType());
      jsonPreferences.setSoundAlarmOnEventsEnabled(interfacePage.isSoundAlarmOnEventsEnabled());
      jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
      // smart options
      jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
      jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
      jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
      jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());

      jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
      jsonPreferences.setRor(rorPage.getRor());

      jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());

      jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
      jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());

      jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
      jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
      jsonPreferences.setEndThreshold(smartPage.getEndThreshold());

      jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
      jsonPreferences.setGasCurveAsCommentsThreshold((chartPage.getGasCurveAsCommentsThreshold()));
      jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
      jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
      jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
      // Each of the two prefill options is stored as a flag from its presence in the page's set,
      // so an option missing from the set is stored as false.
      jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
      jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
      jsonPreferences.setNumCommentsSidebar(chartPage.getNumCommentsSidebar());
      jsonPreferences.setTimeLapseEnabled(configurationPage.getTimeLapseEnabled());
      jsonPreferences.setChannels(configurationPage.getChannels());

      var labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
      jsonPreferences.setPrintFontSize(labelsPage.getPrintFontSize());
      jsonPreferences.setPrintQrCodePosition(labelsPage.getPrintLabelQrCodePosition());
      jsonPreferences.setPrintLabelStyle(labelsPage.getPrintLabelStyle());
      jsonPreferences.setPrintLabelMapping(labelsPage.getPrintLabelMapping());
    }

    // ChartPreferencesPage entries are also used in Roasting Phase.
    jsonPreferences.setTime(chartPage.getChartXAxis());
    jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
    jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
    jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
    jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

    try {
      // persist preferences changes
      log.info("Saving preferences");

      JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());

      File preferencesFile = new File(appModel.getDataDirectory(), "preferences.json");
      jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), appModel.getPreferences());

      File machineFile = new File(appModel.getDataDirectory(), "machine.json");
      jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), appModel.getPreferences());

      File preferencesOutboxFile = new File(appModel.getOutboxDirectory(), "preferences.json");
      // REPLACE_EXISTING lets each outbox copy overwrite one queued by an earlier save before the
      // upload is started.
      Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

      File machineOutboxFile = new File(appModel.getOutboxDirectory(), "machine.json");
      Files.copy(machineFile.toPath(), machineOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

      syncService.uploadRoasts();
    } catch (IOException e) {
      log.error("Error storing preferences", e);
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error saving preferences") + ": " + e.getLocalizedMessage());
    }
  }

  /**
   * With a restart required the status timer stops, the user is told and close() is called, which
   * still goes through the close confirmation; otherwise the window hides and fireSettingsChanged
   * lets listeners, this controller among them, pick up the new values.
   */
  private void closePreferences(boolean restartRequired) {
    assert Platform.isFxApplicationThread();
    if (restartRequired) {
      stopTimeline();
      // show restart required
      JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), m_("Restart required"), m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
      this.preferencesWindow.hide();
      close();
    } else {
      this.preferencesWindow.hide();
      appModel.fireSettingsChanged();
    }
  }

  /**
   * Builds the menu bar; on macOS it uses the system menu bar and omits Exit. Synchronize is
   * disabled while a roast is in progress, the links menu exists only when host services are
   * available, and the tour and what's new items are enabled only in SETUP.
   */
  private MenuBar createMenuBar() {
    final MenuBar menuBar = new MenuBar();
    menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

    final Menu menuAccount = new Menu(m_("_Account"));
    addMenuItem(menuAccount, m_("_Synchronize"), KeyboardShortcut.CTRL_S, event -> handleSyncAll(event))
      .disableProperty().bind(state.roastInProgressProperty());
    addMenuItem(menuAccount, m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, event -> handlePreferences(event));
    addMenuItem(menuAccount, m_("_Logout"), event -> handleLogout(event));
    if (!SystemUtils.IS_OS_MAC) {
      addMenuItem(menuAccount, m_("_Exit"), event -> handleClose(event));
    }

    menuBar.getMenus().addAll(menuAccount);

    if (application.getHostServices() != null) {
      Menu menuLinks = new Menu(m_("_Links"));

      for (int i = 0; i < Defaults.LINK_URLS.length; ++i) {
        // Link i pairs LINK_LABELS[i] with LINK_URLS[i] resolved against the application's base
        // URI, so both arrays need the same length; each handler captures its own uri.
        final URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
        addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> openUri(uri, event));
      }
      menuBar.getMenus().add(menuLinks);
    }

    final Menu menuHelp = new Menu(m_("_Help"));
    addMenuItem(menuHelp, m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
    addMenuSeparator(menuHelp);
    addMenuItem(menuHelp, m_("Export log files"), KeyboardShortcut.CTRL_E, event -> handleExport(event));

    addMenuSeparator(menuHelp);
    addMenuItem(menuHelp, m_("Online help"), KeyboardShortcut.F1, event -> showHelp(event));
    addMenuItem(menuHelp, m_("Interface Tour"), this::showInterfaceTour).disableProperty().bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
    addMenuItem(menuHelp, m_("What's New?"), this::showWhatsNew).disableProperty().bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
    menuBar.getMenus().add(menuHelp);
    return menuBar;
  }

    /**
     * Builds a comment at the current roast time whose event is the measure name and whose text is
     * the measure's current value, formatted with the popup's number format. It is empty when the
     * roast has no such channel or curve, and the Ctrl+4 and Ctrl+5 handlers then beep.
     */
    private Optional<RoastingComment> commentForMeasure(String m) {
        final Channel c = roastingModel.getChannel(m);
        if (c != null) {
            final CurveModel model = roastingModel.getCurveModel(c);
            if (model != null) {
                final long t = roastingModel.getDuration();
                return Optional.of(new RoastingComment(t, m, CommentPopupContent.NUMBER_FORMAT.format(model.getValue(t))));
            }
        }
        return Optional.empty();
    }

    /**
     * An event filter runs in the capture phase before the focused control handles the key, so
     * shortcuts work whichever control has focus.
     */
    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyboardShortcut(e));
    }

    /**
     * Places the comment popover at the chart canvas's vertical middle, horizontally at the pixel
     * of the latest annotated time, computed from the plot's last rendered data area with the
     * domain axis's valueToJava2D; with no annotation yet (NaN) the canvas centre is used.
     */
    private void showCommentPopOver() {
        final double largestAnnotatedTime = roastingChart.getLargestAnnotatedTime();
        if (Double.isNaN(largestAnnotatedTime)) {
            commentPopOver.show(chartPanel, PopOver.ArrowLocation.LEFT_CENTER,
                    roastingChartCanvas.localToScreen(new Point2D(roastingChartCanvas.getWidth() / 2, roastingChartCanvas.getHeight() / 2)));
        } else {
            final Rectangle2D dataArea = roastingChartCanvas.getRenderingInfo().getPlotInfo().getDataArea();
            final XYPlot plot = roastingChart.getJFreeChart().getXYPlot();
            final RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
            final double value2D = plot.getDomainAxis().valueToJava2D(largestAnnotatedTime, dataArea, xAxisEdge);
            commentPopOver.show(chartPanel, PopOver.ArrowLocation.LEFT_CENTER,
                    roastingChartCanvas.localToScreen(new Point2D(value2D, roastingChartCanvas.getHeight() / 2)));
        }
    }

    /**
     * Refills the info panel and title on each call, so it also refreshes an already open window.
     * Size limits are set before show except on Windows, where they are applied on a later pulse
     * after the window appears.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init( appModel.getData(), roast);
        roastInfoWindow.setTitle( roast.getLot().getIdTag() );
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            final Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * Builds the shortcut window on first use and reuses it afterwards. Groups appear in insertion
     * order thanks to the LinkedHashMap, each heading followed by its shortcuts; custom shortcuts
     * show their own key code text next to the combination.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();
        if (keyboardShortcutsWindow == null) {
            final Map<String, Collection<KeyboardShortcut>> groups = new LinkedHashMap<>();
            final Collection<KeyboardShortcut> general = Arrays.asList(
                    KeyboardShortcut.ESC, KeyboardShortcut.F1, KeyboardShortcut.CTRL_E, KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S, KeyboardShortcut.CTRL_COMMA, KeyboardShortcut.SHIFT_CTRL_COMMA
            );
            groups.put(m_("General"), general);
            final Collection<KeyboardShortcut> roasting = Arrays.asList(
                    KeyboardShortcut.CTRL_ENTER, KeyboardShortcut.SHIFT_ENTER,
                    KeyboardShortcut.SHIFT_CTRL_ENTER, KeyboardShortcut.CTRL_ESC, KeyboardShortcut.SHIFT_CTRL_A
            );
            groups.put(m_("Roasting"), roasting);
            final Collection<KeyboardShortcut> sliders = Arrays.asList(
                    KeyboardShortcut.ADD, KeyboardShortcut.SUBTRACT,
                    KeyboardShortcut.ARROW_UP, KeyboardShortcut.ARROW_DOWN,
                    KeyboardShortcut.CTRL_ARROW_LEFT, KeyboardShortcut.CTRL_ARROW_RIGHT,
                    KeyboardShortcut.CTRL_WHEEL_SLIDER
            );
            groups.put(m_("Slider controls"), sliders);
            final Collection<KeyboardShortcut> charts = Arrays.asList(
                    KeyboardShortcut.CTRL_R, KeyboardShortcut.CTRL_WHEEL_CHART
            );
            groups.put(m_("Charts"), charts);
            final Collection<KeyboardShortcut> comments = Arrays.asList(
                    KeyboardShortcut.CTRL_1, KeyboardShortcut.CTRL_2, KeyboardShortcut.CTRL_3, KeyboardShortcut.CTRL_4, KeyboardShortcut.CTRL_5
            );
            groups.put(m_("Comments"), comments);
            final VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : groups.entrySet()) {
                final Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    final KeyCodeCombinationLabel label = new KeyCodeCombinationLabel();
                    label.setText(m_(shortcut.getDescription()));
                    if (shortcut.isCustom()) {
                        label.setCustomKeyCode(shortcut.getCustomKeyCode(), shortcut.getKeyCodeCombination());
                    } else {
                        label.setKeyCodeCombination(shortcut.getKeyCodeCombination());
                    }
                    shortcutList.getChildren().add(label);
                }
            }
            final ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");
            keyboardShortcutsWindow = new ButtonBarWindow()
                    .withButton(m_("Close"), true, true, e -> closeKeyboardShortcuts(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        if (WindowManager.get().register(keyboardShortcutsWindow, KEYBOARD_SHORTCUTS_WINDOW_ID)) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1.0, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent actionEvent) {
        showKeyboardShortcuts();
    }
    public void showInterfaceTour(ActionEvent actionEvent) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }
    /**
     * Builds a new dialog on each call; the two lambdas read and store the last seen page
     * identifier in java.util.prefs. The dialog is shown only when WindowManager accepts its
     * registration.
     */
    public void showWhatsNew(ActionEvent actionEvent) {
        final WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
                dialogIdentifier -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, dialogIdentifier)
        )
                .withTitle("Roasting Intelligence 5.0: What’s new?")
                .centered(true)
                .build()
                .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    /**
     * Renders one label at page size in a modal window. Width and height are swapped for landscape
     * orientations. The QR scale is 0.2 + 0.01*(fontSize-6), e.g. 0.24 for size 10. Small pages
     * are magnified, below 100 wide by 4, below 200 by 3, below 300 by 2, so a 150 wide label
     * shows in a 450 wide window. Reverse landscape rotates the label 180 degrees about its
     * centre.
     */
    private void previewRoast(final Map<String, RoastLabel.RoastLabelData> data, final Integer baseFontSize) {
        final boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        final double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        final double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();
        final RoastLabel roastLabel = new RoastLabel(data,
                new QrCodeRenderer(100, 100, 0.2 + 0.01 * (baseFontSize - 6))
        );
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);
        final Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);
            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };
        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }
        double scaleFactor = 1;
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }
        final Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(m_("Print preview"));
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        // The preview root font is baseFontSize*0.29 pt, e.g. 2.9 pt for size 10, whereas printed
        // labels use the size itself in pt.
        window.getScene().getRoot().setStyle(format("-fx-font-size: %spt", baseFontSize * 0.29));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    /**
     * Prints each region as one page on the roasting manager's executor, logging layout and
     * resolution for each page the printer accepted; a refused page does not stop the later ones,
     * and endJob runs after the loop.
     */
    private void printRegions(final PrinterJob printerJob, final Region ... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    final PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    final PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(),
                            region.getHeight(),
                            pageLayout.getPaper(),
                            pageLayout.getPrintableWidth(),
                            pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(),
                            resolution.getCrossFeedResolution()
                    ));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Prints through the system print dialog. The job is named after the first roast plus a count,
     * e.g. "Roast A12 + 2" for three roasts, its range preset to pages 1 to n and its paper built
     * from the print window size with zero margins. Page p maps to roasts[p-1], so a chosen range
     * 2-3 prints the second and third roast; the layout is read back from the job because the
     * dialog may change it.
     */
    private void printRoasts(AppModel model, final Roast ... roasts) {
        Platform.runLater(() -> {
            final PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            final Paper paper = PrintHelper.createPaper("CustomLabel",
                    printWindowController.getWidth(),
                    printWindowController.getHeight(),
                    JavaFxUtil.toPrintUnit(printWindowController.getUnit())
            );
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper,
                    printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                final List<RoastLabel> labels = new ArrayList<>();
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); ++i) {
                        final Roast roast = roasts[i];
                        // The QR code is printFontSize*30 on each side, e.g. 240 for size 8.
                        final RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
                                new QrCodeRenderer(
                                        model.getPreferences().getPrintFontSize() * 30,
                                        model.getPreferences().getPrintFontSize() * 30,
                                        0.25
                                )
                        );
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        final Scene scene = new Scene(new AnchorPane(roastLabel),
                                pageLayout.getPrintableWidth(),
                                pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        // the label is shown once in its own stage before it is printed
                        final Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(final Roast... roasts) {
        printRoastsCustom(this.appModel, roasts);
    }

    /**
     * Prepares and opens the custom print window. The printer is looked up by the stored name,
     * then the system default, then createPrinterJob(), then the first printer; if no job can be
     * created an error is shown. Stored label sizes win; otherwise the default paper, given in
     * points at 72 per inch, is converted to the window's unit and rounded, so 595 points become 8
     * in inches. The modal window blocks until closed.
     */
    private void printRoastsCustom(final AppModel model, final Roast... roasts) {
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob defaultPrinterJob = null;
        final String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));
        final String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        Printer defaultPrinter = Printer.getAllPrinters().stream()
                .filter(p -> p.getName().equals(printerName))
                .findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream()
                        .findFirst()
                        .map(PrinterJob::createPrinterJob)
                        .orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            m_("Error"), m_("No printer found!"));
                    return;
                }
            }
        }
        final double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1D);
        final double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1D);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else {
            if (defaultPrinter != null) {
                final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
                final Measure w = new Measure(paper.getWidth() / 72d, Unit.IN);
                final Measure h = new Measure(paper.getHeight() / 72d, Unit.IN);
                printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
                printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
            }
        }
        // The three window actions all close over the same model and roasts.
        printWindowController.setOnSwitchToSystemDialogue(e -> printCustomRoasts(model, roasts, e));
        printWindowController.setOnPreview(e -> previewCustomLabel(model, roasts, e));
        printWindowController.setOnPrint(e -> printCustomLabels(roasts, model, e));
        printWindow.showAndWait();
    }

    // Marks the touch screen as detected on the first touch event of any type, then removes itself
    private class TouchScreenDetector implements EventHandler<TouchEvent> {
        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            // The filter removes itself, so only the first touch on this scene reaches it.
            JavaFxUtil.setTouchScreenDetected(true);
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    /**
     * Builds the long-lived windows and the main panel, with the main stage as owner; proceedLogin
     * runs it once before any main panel access. The finish panel's start and end are set to 0
     * before the listeners are added, so no chart marker is touched while no chart exists.
     */
    private void initComponents() {

        finishPanel = new FinishPanel();
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) -> onStartTimeChanged(observable, oldValue, newValue));
        finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) -> onEndTimeChanged(observable, oldValue, newValue));

        // Preferences window
        FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();
        preferencesController
                .getPage(ConfigurationPreferencesPage.class)
                .setConnection(syncService.getConnection());

        LabelsPreferencesPage labelsPreferencesPage = preferencesController.getPage(LabelsPreferencesPage.class);
        // The labels page hands its model and roasts to the same custom print flow as the
        // production list.
        labelsPreferencesPage.setPrintFunction((m, r) -> printRoastsCustom(m, r));

        preferencesWindow = new Stage();
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(fxmlLoader.<Parent>getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

        // The roast info window is non-modal and not kept on top, so it can stay open beside the
        // main window.
        roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), event -> hideRoastInfo(event));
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
        // The menu bar sits at the top of the main panel; on macOS createMenuBar hands it to the
        // system bar.
        mainPanel.setTop(createMenuBar());
    }

    /**
     * Runs as the login window's success action and builds the main window. The measurement hub
     * exists before listeners and sliders use it, initComponents runs before the main panel is
     * wired, the start panel is set up before the hub starts, the model is activated and its data
     * displayed before any sync, and the status timeline starts after sync has been requested.
     * Failures setting up sources or starting the first sync abort with a RuntimeException.
     */
    public void proceedLogin() {

        application.getStage().hide();
        application.getStage().setResizable(true);
        application.getStage().setMinWidth(700);
        application.getStage().setMinHeight(500);

        try {
            Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            // The hub gets this controller as its measurement listener, so source status changes
            // arrive in statusChanged.
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this);
        } catch (IOException ex) {
            throw new RuntimeException("Error setting up measurement sources", ex);
        }

        appModel.addSettingsListener(this);
        appModel.addSettingsListener(measurementHub);
        appModel.addCsarDataListener(this);
        roastingManager.addRoastingListener(this);

        initComponents();

        // setup start panel
        mainPanelController.getProductionPanel().setVisible(false);
        mainPanelController.getProductionList().setCellFactory(p -> createProductionCell(p));
        mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());
        mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(e -> printSelectedRoasts(e));

        mainPanelController.getProductionPanel().workerProperty().addListener((s, o, n) -> onSelectedPersonChanged(s, o, n));
        // Selections in the production list are ignored while roasting or when the list is
        // disabled. Clearing a selection that held the current schedule resets it; roasts and
        // other items do nothing, and only a Scheduled selects a schedule.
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

        mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> onTaskEditCommit(event));

        appModel.addSettingsListener(mainPanelController);

        // The air slider controls drum pressure when that channel is active, otherwise airflow.
        // Each of the gas, air and drum speed sliders with an active channel is bound to the first
        // readable and writable source whose factory knows a unit for it and matches the channel's
        // configured factory; with no such source the slider stays unbound and is not registered
        // for settings.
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

        mainPanelController.getSwitchProfileButton().setOnAction(event -> showProfilePopup(mainPanelController.getSwitchProfileButton()));

        // bind replay button
        mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
        // Bound both ways, so flipping the switch changes state.replaying, which pauses or resumes
        // the replayers through onReplayingChanged.
        mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
        // Replay is offered when enabled, with a configured gas slider, a reference for the
        // selected profile that has a gasControl curve, and an active gas, airflow or drum
        // pressure control channel. The inner binding lists only the selected profile as
        // dependency, so reference or channel changes take effect at the next profile change.
        state.replayAvailableProperty().bind(state.replayEnabledProperty()
                // needs a configured gas control and a reference roast of the selected profile with a gas control curve
                .and(mainPanelController.getGasControl().configuredProperty())
                .and(Bindings.createBooleanBinding(() ->
                                {
                                    Profile profile = mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get();
                                    return profile != null && appModel.getData().getReferences().get(profile.getId()) != null
                                            && appModel.getData().getReferences().get(profile.getId()).getCurves().containsKey("gasControl")
                                            && (appModel.isChannelActive("gasControl") || appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl"));
                                },
                                mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty()
                        )
                )
        );

        // Window title suffix: the trimmed version property or "0.0", then " - Demo" in demo mode
        // and " - " plus the instance property when set, e.g. "4.2 - Demo - B".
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

        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        // Press and release both store the current Shift state, so releasing Shift clears it
        // again.
        scene.setOnKeyPressed(event -> shiftDown.set(event.isShiftDown()));

        scene.setOnKeyReleased(event -> shiftDown.set(event.isShiftDown()));

        setupKeyboardShortcuts(scene);

        // restore the lots selected last time
        selectedLotIds = preferences.getArray(PREF_SELECTED_LOTS, Long[].class);
        // Nothing stored gives an empty selection instead of null.
        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener((c, o, n) -> onSelectedProfileChanged(c, o, n));

        SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
        supportSlidingPanel.getSubmitButton().setOnAction(event -> createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription()));

        mainPanelController.getSyncButton().setOnAction(this::syncAll);
        mainPanelController.getPreferencesButton().setOnAction(event -> showPreferences(event));
        mainPanelController.getBetweenBatchPanel().getRestartButton().setOnAction(this::resetBetweenBatchLog);

        // init profile selection
        profilePopup = new Popup();
        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> onProfilePopupKeyPressed(keyEvent));

        // The start panel is set up before the measurement hub starts and before the first
        // settings event fires.
        switchToStartPanel();

        measurementHub.start();
        appModel.fireSettingsChanged();

        syncService.addMessageListener(this);

        appModel.activate();
        // Shows data already held by the model at once instead of waiting for the first sync.
        dataReceived(appModel.getData());

        // With stored credentials, machines are loaded, pending roasts uploaded and data and tasks
        // synced without blocking; any exception here aborts login.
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

        // The version check and status timeline start after the sync requests are queued.
        syncService.execute(new VersionChecker(this, appModel.getVersion()));
        startTimeline();

        state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> onRoastInProgressChanged(observable, oldValue, newValue));

        // Startup warnings are listed under a heading and separated by blank lines; the close
        // button removes just this panel.
        if (!setupWarnings.isEmpty()) {
            Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");
            final MessageBox warningPanel = mainPanelController.showMessagePanel(
                    Stream.concat(
                            Stream.of(Messages.m_("The following errors occurred on application startup:")),
                            setupWarnings.stream()
                    ).collect(Collectors.joining("\n\n")),
                    "info-message--warning",
                    closeButton
            );
            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

            closeButton.setOnAction(event -> mainPanelController.getMessagePanel().getChildren().remove(warningPanel));
        }

        state.replayingProperty().addListener((observable, oldValue, newValue) -> onReplayingChanged(observable, oldValue, newValue));

        application.getStage().show();
        // Replaces any shown handler on the stage with one that does nothing.
        application.getStage().setOnShown(event -> { });

        // Deferred to a later pulse, after the main window is shown.
        Platform.runLater(this::installWhatsNewHandler);
    }

    /**
     * Returns the main window to the start panel. The roast model is detached from the hub and the
     * comment sidebar, kept as previousRoastingModel and cleared, and the phase goes to SETUP,
     * which re-enables the menu items bound to it. The prediction toggles are unbound, both
     * buttons are bound to replay availability, the source status replaces the timers, and an
     * existing between-batch model takes over the comment popup and sidebar.
     */
    private void switchToStartPanel() {
        assert Platform.isFxApplicationThread();

        measurementHub.removeModel(this.roastingModel);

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
        // JavaFxUtil.bindButtonToBoolean switches the primary button between its Replay and Start
        // variants as replay availability changes; switchToProgressPanel later unbinds these
        // properties before setting them directly.
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                replayAvailableProperty,
                Icon.REPLAY.load(), Messages.m_("Replay"), event -> replayRoasting(), null,
                Icon.START.load(), Messages.m_("Start"), event -> startRoasting(), new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );
        // Removes the plain style that switchToProgressPanel adds for the Abort variant.
        mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                replayAvailableProperty,
                Icon.START.load(), Messages.m_("Start"), event -> startRoasting(), new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );
        // Mouse clicks on the primary button get a handler that does nothing, replacing one left
        // from before.
        mainPanelController.getPrimaryButton().setOnMouseClicked(event -> { });

        mainPanelController.getSourceStatusPanel().setVisible(true);
        mainPanelController.getSourceStatusPanel().setManaged(true);
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);
        mainPanelController.getCommentConfigurationButton().setOnAction(event -> showChartPreferences());

        if (!mainPanelController.getProductionPanel().isVisible()) {
            // The production sidebar is opened on a later pulse when it is hidden.
            Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
        }

        // A between-batch model exists after a roast was stopped or aborted; its chart gets a
        // comment popup for gas and airflow events, and the comment sidebar follows it.
        if (appModel.getBetweenBatchModel() != null) {
            CommentPopupHeader header = new CommentPopupHeader();
            final CommentPopupContent commentContent = new CommentPopupContent(appModel.getPreferences(), appModel.getBetweenBatchModel(), header);
            final PopOverHandler<CommentPopupContent> betweenBatchEventHandler = new PopOverHandler<CommentPopupContent>(header, commentContent, this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
            // observe between batch log
            mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
        }

        // The comments sidebar button shows only with the between-batch protocol enabled and stays
        // disabled without a between-batch model.
        mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
        mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);

        resetProfiles();
        mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);

        // With no machine selected, or a machine without channels, an error panel links to the
        // machine preferences.
        if (appModel.getSelectedMachine() == null || appModel.getSelectedMachine().getChannels() == null || appModel.getSelectedMachine().getChannels().length == 0) {
            mainPanelController.showMachineErrorPanel(event -> showMachinePreferences(event));
        }
    }

    /**
     * Shows the what's new dialog after startup when pages newer than the last seen one exist: a
     * stored -1 or an identifier below the dialog's last page qualifies, so last seen 3 with pages
     * up to 5 shows it while last seen 5 does not. The show is delayed by 777 ms and skipped when
     * any managed window is open or the phase has left SETUP by then.
     */
    private void installWhatsNewHandler() {
	int lastSeenPageIdentifier = this.preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1);

	final WhatsNewDialog whatsNewDialog = WhatsNewDialog
		.builder(() -> this.preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
			identifier -> this.preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, identifier))
		.withTitle("Roasting Intelligence 5.0: What\u2019s new?").centered(true).build()
		.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

	// still pages to show?
	if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {

	    Scene scene = this.application.getStage().getScene();
	    PlatformScheduler.schedule(() -> {
		WindowManager wm = WindowManager.get();
		if (wm.showingWindows().isEmpty() && this.state.getPhase() == JavaFxApplicationState.Phase.SETUP)
		    if (wm.register(whatsNewDialog, WHATS_NEW_WINDOW_ID))
			whatsNewDialog.showAt(scene);
	    }, 777, TimeUnit.MILLISECONDS);
	}
    }

    /**
     * Flick prediction needs first crack and flick predictions both enabled and both a
     * beanTemperature and a gas curve in the roast; roastingModel must already be set, as it is
     * when createChartPanel runs from switchToProgressPanel.
     */
    private boolean isFlickPredictionPossible() {
	return appModel.getPreferences().isFirstCrackPredictionEnabled()
		&& appModel.getPreferences().isFlickPredictionEnabled()
		&& roastingModel.getCurves().containsKey("beanTemperature")
		&& roastingModel.getCurves().containsKey("gas");
    }

    /**
     * Turns the main window into the live roast view. It builds a new chart and comment popover,
     * registers each chart-visible channel with its optional rise-rate curve, attaches bean
     * prediction and first crack and flick listeners as the preferences allow, sets the axes and
     * the reference, replaces the buttons with Force start or Stop and Abort, shows the timers,
     * and hands the comment sidebar from the between-batch model to the roast.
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
	// Press and release both go to the popover handler; which of them opens the popup is decided
	// inside PopOverHandler.
	chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

	// update prediction panel status
	predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
	// The panel toggles start from the preferences before the listeners below bind to them.
	predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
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

		// Prediction runs for beanTemperature when enabled with a positive request interval, given
		// in seconds and converted to ms for the listener, e.g. 5 becomes 5000.
		roastingChart.setPredictionColor(channel.getColor());

		// attach prediction listener
		StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());

		CurvePredictionListener predictionListener = new CurvePredictionListener(roastingManager, roastingModel, predictionModel);
		predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
		predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());
		curveModel.addListener(predictionListener);
		// The predicted curve is drawn on the primary axis in the channel colour, wrapped in a
		// SkipCurveModel.
		roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
		// Switching the bean prediction toggle off detaches the listener from the bean curve and
		// switching it on reattaches it, through onBeanPredictionToggled.
		predictionListener.getEnabledProperty().addListener(
			(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) ->
				onBeanPredictionToggled(curveModel, predictionListener, observable, oldValue, newValue));

		curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

		// The predicted rise rate is built from measured and predicted values combined, smoothed,
		// scaled, averaged over 4 points and cut to start at the first predicted time, or to
		// nothing while no prediction exists; setRoastingReference uses the same chain for
		// reference curves.
		if (channel.isRorEnabled()) {
		    CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
		    predictionModel.addListener(combinedModel);

		    CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
		    riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
		    riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
		    TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel, () -> predictionModel.getValues().isEmpty() ? null :
			    predictionModel.getValues().firstKey());
		    roastingChart.putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
		}
	    }

	    boolean enableFlick = false;

	    // first crack prediction
	    if (appModel.getPreferences().isFirstCrackPredictionEnabled() && curveModel.getName().equals("beanTemperature")) {
		// First crack and flick listeners read the bean curve through a linear interpolation
		// wrapper; the flick listener also needs the first crack listener, and if its constructor
		// rejects the setup the error is logged and the roast continues without flick prediction.
		LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);

		FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(roastingManager, roastingModel, roastingChart, filledCurve);

		filledCurve.addListener(firstCrackPredictionListener);

		firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());

		firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

		enableFlick = isFlickPredictionPossible();
		if (enableFlick) {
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

	updateChart();
	mouseCoordinates.updateCrosshairs();

	// With auto detection the time axis starts at -60 rather than 0 and the detecting marker is
	// set.
	if (roastingModel.getPreferences().isAutoDetectionEnabled()) {
	    roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());
	    roastingChart.setDetectingMarker();
	}

	// A profile selected before starting shows its reference curves and summary right away.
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
	predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
	predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

	// These properties were bound in switchToStartPanel; a bound JavaFX property throws when set
	// directly, so each is unbound first.
	mainPanelController.getPrimaryButton().disableProperty().unbind();
	mainPanelController.getPrimaryButton().graphicProperty().unbind();
	mainPanelController.getPrimaryButton().textProperty().unbind();
	mainPanelController.getPrimaryButton().tooltipProperty().unbind();
	mainPanelController.getPrimaryButton().onActionProperty().unbind();

	mainPanelController.getPrimaryButton().setDisable(false);
	// While start detection runs the primary button forces the start; roastingForced later turns
	// it into Stop.
	if (appModel.getPreferences().isAutoDetectionEnabled()) {
	    mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
	    mainPanelController.getPrimaryButton().setText(m_("Force start"));
	    mainPanelController.getPrimaryButton().setOnAction(e -> forceStart());
	    mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Force start"), KeyboardShortcut.CTRL_ENTER));
	} else {
	    mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
	    mainPanelController.getPrimaryButton().setText(m_("Stop"));
	    mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
	    mainPanelController.getPrimaryButton().setTooltip(new Tooltip(m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
	}

	// Removes the do-nothing click handler set on the start panel.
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
	mainPanelController.getSecondaryButton().setOnAction(e -> abortRoasting());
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

	// Closes the production sidebar if it is open.
	if (mainPanelController.getSlidingPanel().isVisible()) {
	    mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
	}

	// The comment sidebar stops observing the between-batch model and observes the roast instead.
	if (appModel.getBetweenBatchModel() != null) {
	    appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
	}

	mainPanelController.getCommentsSidebarButton().setVisible(true);
	mainPanelController.getCommentsSidebarButton().setDisable(false);
	mainPanelController.getCommentsSlidingPanel().init(roastingModel);
    }

    /**
     * Prefills the popup with the current roast time, clamped to 0 while the duration is still
     * negative during detection, and the temperature at that time; the temperature field shows
     * only when commenting by temperature is on and a value exists.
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
     * Offers only the gas and airflow buttons that are also enabled for the popup: with firstCrack
     * and gas enabled, only gas remains.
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
     * Toggles a profile list above the button, so a second click hides it. Rows are 24 px, so the
     * height is 24 per profile plus 2, capped at 362, e.g. 242 for 10 profiles and 362 for 20. The
     * roast's profile is selected before the selection listener is added, so the preselection does
     * not switch the profile.
     */
    private void showProfilePopup(final Node node) {

	if (profilePopup.isShowing()) {
	    profilePopup.hide();
	    return;
	}

	ListView<Profile> profileView = new ListView<Profile>() {

	    @Override
	    protected Skin<?> createDefaultSkin() {
		return new AccessibleListViewSkin<Profile>(this);
	    }
	};

	profileView.setFixedCellSize(24);
	profileView.setPrefWidth(300);
	profileView.setPrefHeight(Math.min(362, 24 * roastingModel.getData().getProfiles().size() + 2));

	for (Profile profile : roastingModel.getData().getProfiles().values()) {
	    profileView.getItems().add(profile);
	    if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
		profileView.getSelectionModel().select(profile);
	    }
	}

	profileView.getSelectionModel().selectedItemProperty().addListener(
		(observable, oldValue, newValue) -> onProfilePicked(observable, oldValue, newValue));
	profilePopup.getContent().setAll(profileView);
	profilePopup.sizeToScene();

	// The popup is anchored by its bottom-left corner 2 px above the node, so the list opens
	// upward.
	Point2D offset = node.localToScreen(0, -2);
	profilePopup.show(node, offset.getX(), offset.getY());
	profileView.requestFocus();

	int selectedIndex = profileView.getSelectionModel().getSelectedIndex();
	// Scrolls to the selection only when the vertical scroll bar is visible, i.e. when not all
	// rows fit.
	if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
	    profileView.scrollTo(selectedIndex);
	}

    }

    /**
     * Removes the current reference from the chart, stores the new profile id on the roast, draws
     * that profile's reference if there is one and refreshes the status line; synchronized on this
     * controller like updateStatus.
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
     * Rebuilds the status line: the switch-profile panel and the profile name with the lot summary
     * appear only while a roast is in progress, and a null profile shows "No profile".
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

	/**
	 * After the roasting process is finished this switches the GUI to the controls for the post processing.
	 */
	private void switchToFinishPanel() {
		// Marks the roast as not consistent; abortRoasting sets it back. With the between-batch
		// protocol on, its timer starts from the time elapsed since the between-batch model's
		// start, which stopRoasting places one second after the roast end.
		assert Platform.isFxApplicationThread();

		state.setRoastConsistent(false);
		roastingChart.setEndMarker(roastingModel.getDuration());

		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(
					NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		}

		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> finishRoasting());
		// Save stays disabled while any of the start time, end time, start weight or end weight is
		// empty.
		mainPanelController.getPrimaryButton().disableProperty()
				.bind(finishPanel.startTimeProperty().isNull()
						.or(finishPanel.endTimeProperty().isNull())
						.or(finishPanel.startWeightProperty().isNull())
						.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton()
				.setTooltip(new Tooltip(m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));

		// The panel starts with the whole recorded range and the weights stored on the roast;
		// roast values and notes start empty.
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

		// Moving the end time in the panel moves the chart's end marker.
		finishPanel.endTimeProperty().addListener((s, o, n) -> onEndTimeChanged(s, o, n));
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
		// The state keeps the schedule id for the production list, whose schedule labels are
		// selected while their id equals state.getScheduled().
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
		// The reset runs only when the dialog closes with OK; the listener fires when the alert's
		// result is set.
		Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
				m_("Reset between batch timer"),
				m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
				"button--warning", ButtonType.CANCEL, ButtonType.OK);
		alert.getDialogPane().setMaxWidth(400);
		((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Reset timer"));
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
		// Returns the first writable source of the measurement's channel factory whenever the named
		// curve has values, and null when there is no such source or the curve is missing or empty.
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)
					|| !source.getFactory().getClass().equals(appModel.getChannel(measurementName).getSourceFactory())) {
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

		// Schedules the control back to its value at time 0 in the selected profile's reference
		// curve. Nothing happens with a negative delay, without a reference, or without a value at
		// 0. With a gas curve starting at 45 and a delay of 30, 45 is written after 30 s; the
		// future is kept in controlFutures so it can be cancelled.
		if (delayInSeconds < 0) {
			return;
		}

		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) {
			return;
		}

		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		if ((curve == null) || !curve.containsKey(0L)) {
			return;
		}

		log.info(String.format("Scheduling %s reset to %s after %s seconds",
				controlMeasurement, curve.get(0L), delayInSeconds));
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
		// The PLC reports its version as one integer: 312 reads as 3.12. If reading fails the
		// version stays null and only the raw number is logged; a version below NON_LEGACY_VERSION
		// is published as an error message.
		int plcVersionNr = 0;
		Version version = null;

		try {
			plcVersionNr = giesenSource.getVersion();
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			log.error("Error checking Giesen PLC version", ex);
		}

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
		// Recomputed on the FX thread over all sources on each status change, not just the one
		// passed in, and each ready PLC source has its version checked again. Connected means at
		// least one source is ready; with several sources the counts are added, e.g. "Sources
		// connected (2/3)".
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();

			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				if (measurementSource.isReady()) {
					if (measurementSource instanceof GiesenPlcSource) {
						checkGiesenVersion((GiesenPlcSource) measurementSource);
					}
				}

				ready.put(measurementSource, measurementSource.isReady());
			}

			boolean connected = ready.getOr();

			if (connected) {
				String connectedText = p_("Source connected", "Sources connected", ready.size());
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
		// Shows the login window. The warnings are kept for proceedLogin, which the login
		// controller calls on success; the main stage's close request is routed to doClose, and
		// stored credentials trigger an automatic login.
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());
		int i = 0;
		for (Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", i++, screen));
		}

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
		loginController.setPasswordForgottenAction(e -> openUri(passwordForgottenUri, e));

		// the close request is always consumed; closing is left to doClose()
		application.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			private final AtomicBoolean quitting = new AtomicBoolean();

			@Override
			public void handle(WindowEvent e) {
				// The flag drops close requests that arrive while doClose is still showing its
				// dialogs.
				if (quitting.compareAndSet(false, true)) {
					try {
						doClose();
					} finally {
						quitting.set(false);
					}
				}
				// The request is consumed in each case, so the stage stays open unless the
				// shutdown started by doClose exits the platform.
				e.consume();
			}
		});

		application.switchScene(m_("Login"), root);
		application.getStage().show();
		// Resizing is turned off on a later pulse, after the stage has been shown at its size.
		Platform.runLater(() -> application.getStage().setResizable(false));
		restoreScenePreferencesWithWorkaround(application.getStage(), "LoginWindow");

		if (appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}

	/**
	 * Starts recording a roast from the preparation panel. The hub curves are cleared before
	 * validation, so a refused start still leaves them empty. A start needs a machine, lots and at
	 * least one active channel visible on both chart and status; then the lot ids and profile are
	 * stored in preferences, the model is created, seeded with initial values and attached to the
	 * hub, and the progress view is shown. Returns false when a check fails.
	 */
	@Override
	public boolean startRoasting() {
		assert Platform.isFxApplicationThread();

		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		// NanoTime.sync() runs before the model and any of its timestamps are created.
		NanoTime.sync();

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
			// A channel counts when it is visible on the chart and in the status panel; visible on
			// the chart alone is not enough.
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL, m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// remember lot selection
		int i = 0;
		// Lot ids are stored in the map's iteration order.
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}
		preferences.setArray(PREF_SELECTED_LOTS, selectedLotIds);

		// remember profile selection
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		//Retrieve the start weight before roasting starts
		Number startWeight = mainPanelController.getPreparationPanel().getStartWeight().doubleValue();

		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		// Comment changes of the roast are forwarded to the chart through the three roasting
		// comment methods.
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

		// With auto detection the roast waits in DETECTING until a start is detected or forced;
		// otherwise it records at once.
		state.setPhase(appModel.getPreferences().isAutoDetectionEnabled() ? JavaFxApplicationState.Phase.DETECTING : JavaFxApplicationState.Phase.ROASTING);

		// populate initial channel values from the sources
		// without overwriting values that are already set
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		// Seeds each channel without a value at time 0 from its source's current reading. Each
		// source's values are read once and cached; a value counts only when the source's factory
		// matches the channel's, is rounded to one decimal (212.46 becomes 212.5) and lies
		// strictly between -500 and 3000.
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
				if (values.containsKey(channel.getName()) && source.getFactory().getClass().equals(channel.getSourceFactory())) {
					double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
					if ((initialValue > -500) && (initialValue < 3000)) {
						roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
					}
				}
			}
		}

		// The model joins the hub after seeding, so live values follow the seeded ones.
		measurementHub.addModel(roastingModel);

		//Save the ambient temperature
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		// The ambient temperature is stored on the roast in the preferred temperature unit when
		// the hub has one.
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put("ambientTemperature", ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		// Beeps are attached to the bean curve only with sound alarms on, a current reference and
		// a bean temperature curve.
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
		// The collapse runs 500 ms later on the platform scheduler and only when the panel is
		// visible and expanded.
		PlatformScheduler.schedule(() -> {
			TitledPane referencePanel = mainPanelController.getReferencePanel();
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
			// A control channel is an active channel whose name ends in "control" or "Control"
			// after at least one character, so "gasControl" qualifies and "control" alone does
			// not.
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}

		Map<String, String> replayControlMeasurement = new HashMap<>();

		for (Channel controlChannel : controlChannels) {
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}

			// otherwise,  lookup measurement by alias
			MeasurementSourceFactory sourceFactory =
					RoastingIntelligenceApp.retrieveSingleton(controlChannel.getSourceFactory());
			if (sourceFactory == null) {
				continue;
			}

			// Without a curve of the same name, the factory's alias for the control is used when
			// it differs and names a curve of the reference; otherwise the channel is not
			// replayed.
			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
			if (!controlChannel.getName().equals(replayMeasurement) &&
					replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
			}
		}

		return replayControlMeasurement;
	}

    /**
     * Starts a roast and replays the selected profile's reference on the control channels. It
     * needs a selected profile with a reference; the mapping is computed first and nothing replays
     * if startRoasting refuses. Each mapped active control with a writable source gets its start
     * value written at once and a RoastReplayer scheduled each second; a control without one gets
     * a warning and is skipped.
     */
    private void replayRoasting() {
	assert Platform.isFxApplicationThread();

	final Data data = appModel.getData();
	if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
	    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("No profile"),
		    Messages.m_("No profile loaded!"));
	    return;
	}

	// get roast to replay
	Roast replayRoast = data.getReferences().get(appModel.getSelectedProfileId());
	Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);

	if (!startRoasting()) {
	    return;
	}

	for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
	    String controlMeasurement = entry.getKey();
	    String replayMeasurement = entry.getValue();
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

	    state.setReplayStarted(true);
	    state.setReplaying(true);

	    long time = NanoTime.currentTimeMillis();
	    // Aims the first tick 250 ms before the next whole second: at 12345678 ms the delay is
	    // 12346000-12345678-250 = 72 ms. When the remainder exceeds 750 ms the delay is negative,
	    // and the scheduled executor then runs the first tick at once.
	    int initialDelay = (int) ((time / 1000 * 1000 + 1000) - time - 250);

	    RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource,
		    roastingModel, replayRoast, c -> controlExecutor.execute(c));
	    replayers.add(replayer);
	    controlFutures.add(roastingManager.getExecutor()
		    .scheduleAtFixedRate(replayer, initialDelay, 1000, TimeUnit.MILLISECONDS));
	}
    }

    private void forceStart() {
	// The start date comes from DateUtil.newDateTruncated(3L) and is handed to the manager with
	// the shown roast's model.
	roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
    }

    /**
     * Ends a running replay: its ticks and pending writes are cancelled without interrupting one
     * in progress, and each control is scheduled back to its reference start value after the gas
     * reset delay in seconds. The replay flags are cleared whether or not a replay ran.
     */
    private void suspendRoasting() {
	if (!replayers.isEmpty()) {
	    controlFutures.forEach(f -> f.cancel(false));
	    controlFutures.clear();
	    replayers.clear();

	    Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
	    Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(),
		    replayRoast);
	    for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
		String controlMeasurement = entry.getKey();
		String replayMeasurement = entry.getValue();

		initWritableSource(replayMeasurement, controlMeasurement, findWritableSource(controlMeasurement),
			appModel.getPreferences().getResetGasThreshold());
	    }
	}

	state.setReplaying(false);
	state.setReplayStarted(false);
    }

    /**
     * Discards the roast after the user confirms. A running stop countdown is reset, replay is
     * stopped and the manager aborts. Without a between-batch log an existing between-batch model
     * is closed; with a log but no model a new model starts at the next whole second, e.g. at
     * 12345678 ms the start is 12346000. Then the start panel returns.
     */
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
	Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
	if (result.get() != ButtonType.OK) {
	    return;
	}

	// Resetting the countdown stops its last frame from rewriting the button text once the button
	// has moved on.
	if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
	    ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
	    stopHandler.reset(mainPanelController.getPrimaryButton());
	}

	// stop control
	suspendRoasting();

	roastingManager.abortRoasting(roastingModel);

	if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
	    finishBetweenBatchModel();
	} else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
	    Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
	    initBetweenBatchModel(startDate);

	    if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
		mainPanelController.showBetweenBatchTimer(0L);
	    }
	}

	switchToStartPanel();
	state.setRoastConsistent(true);
    }

    /**
     * Creates a between-batch model starting at startDate, attaches it to the hub so it records
     * readings, and mirrors its comment changes onto the between-batch chart's bean temperature
     * curve.
     */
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

    /**
     * Detaches the between-batch model from the hub, writes it into the between-batch log if there
     * is one, and clears it.
     */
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
     * Reconciles each channel's between-batch curve with the roast curve after saving. Empty
     * between-batch curves are skipped. If the roast curve reaches into the between-batch range,
     * roast points from one second after the effective end onward are copied in; otherwise
     * between-batch points up to and including the effective end are dropped.
     */
    private void syncBetweenBatchModel() {
	for (Channel channel : roastingModel.getChannels()) {
	    CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
	    CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();

	    if (betweenBatchCurve.getValues().isEmpty()) {
		continue;
	    }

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

    /**
     * Stops recording. The between-batch model starts one second after the end date the manager
     * has set, and then the finish panel is shown.
     */
    @Override
    public void stopRoasting() {
	assert Platform.isFxApplicationThread();

	suspendRoasting();
	roastingManager.stopRoasting(roastingModel);

	initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000));

	// prepare finish panel
	switchToFinishPanel();
    }

    /**
     * Saves the roast from the finish panel. Weights are checked in order: neither negative, start
     * within the machine capacity, end not above start, so a start of 10 with an end of 12 is
     * refused. Moved times crop curves and comments, each after a confirmation; then measures are
     * stored, the roast finalized and uploaded, source lot weights reduced, the schedule
     * refreshed, the between-batch curves reconciled and the start panel shown.
     */
    @Override
    public void finishRoasting() {
	assert Platform.isFxApplicationThread();

	Double maxStartWeight = roastingModel.getMaxStartWeight();
	double start = finishPanel.getStartWeight().doubleValue();
	double end = finishPanel.getEndWeight().doubleValue();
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
	// Offsets are relative: a panel end of 590000 against a duration of 600000 gives an end offset
	// of -10000, and the start offset is the panel start itself.
	roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
	roastingModel.setStartOffset(finishPanel.getStartTime());

	// One confirmation covers all curves; the loop stops at the first curve reaching past the
	// duration.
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
		    Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		    if (result.get() != ButtonType.YES) {
			return;
		    }
		    break;
		}
	    }
	}

	// Cropping left fewer comments than were recorded, so some lie outside the kept range.
	if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
	    Alert alert = JavaFxUtil.createAlert(
		    AlertType.WARNING,
		    Messages.m_("Warning"),
		    Messages.m_(
			    "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
		    "button--warning", ButtonType.YES, ButtonType.NO);
	    alert.getDialogPane().setMinWidth(600);
	    Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
	    if (result.get() != ButtonType.YES) {
		return;
	    }
	}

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

	roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(),
		finishPanel.getNotes());
	appModel.addRecentRoast(roast);

	mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

	syncService.uploadRoasts();

	// update source lots weights
	for (LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
	    Lot sourceLot = roastingModel.getData().getLots().get(transaction.getLot());
	    if (sourceLot == null) {
		continue;
	    }

	    // Each source lot loses the transaction weight converted into the lot's own unit; lots no
	    // longer in the data are skipped.
	    sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
	}

	// The runLater runs after the rest of this method, so it picks the first Scheduled of the
	// repopulated list after resetSchedule has run.
	if (appModel.getCurrentScheduleId() != null) {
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

    /**
     * Asks whether closing may go on. The window manager is locked and its open windows hidden,
     * iterating over a copy so hiding does not change the set being walked, and the application
     * menu is disabled. A roast in progress and unsynced files each need a Yes; the finally
     * restores menu and manager on each return path.
     */
    private boolean confirmClose() {
	WindowManager wm = WindowManager.get();
	wm.lock();
	new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());

	if (mainPanel != null) {
	    VeilSupport.disableApplicationMenu(mainPanel.getScene());
	}
	try {
	    if (state.getRoastInProgress()) {
		Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Window closing"),
			Messages.m_("A roast is in progress! Do you really want to close the application?"),
			"button--warning", ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		if (result.get() != ButtonType.YES) {
		    return false;
		}
	    }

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
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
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
     * Logs out after the close checks and a second confirmation: credentials, selections and data
     * are cleared, the remembered profile and lots removed, preferences.json rewritten, and the
     * application shut down.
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
	Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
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
	preferences.setArray(PREF_SELECTED_LOTS, null);
	// the machine is kept in preferences.json, which the shutdown does not write
	try {
	    new JsonWriter(appModel.getVersion()).write(
		    new FileWriter(new File(appModel.getDataDirectory(), "preferences.json"), Defaults.CHARSET), appModel.getPreferences());
	} catch (IOException e) {
	    log.error("Error storing preferences", e);
	}

	startShutdown();
    }

    private void doClose() {
	if (!confirmClose()) {
	    return;
	}

	startShutdown();
    }

    /**
     * Callable from any thread; the close checks run on the FX thread.
     */
    @Override
    public void close() {
	Platform.runLater(() -> doClose());
    }

    /**
     * Runs shutdown on a new thread named Shutdown with a progress window; errors are logged and
     * Platform.exit runs in finally, so the application exits even when shutdown throws.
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
     * Stops the scheduler and both executors first; once a main window exists it then stores its
     * bounds, stops both timers, removes listeners and stops the hub and sync service. The
     * connection is closed in each case with errors only logged, and the hook runs last.
     */
    protected synchronized void shutdown() throws Exception {
	PlatformScheduler.shutdown();
	syncExecutor.shutdown();
	controlExecutor.shutdown();

	if (mainPanelController != null) {
	    storeScenePreferences(application.getStage(), "RoastingIntelligenceFrame");

	    stopTimeline();
	    stopStopRoastingTimer();

	    syncService.removeMessageListener(this);
	    appModel.removeCsarDataListener(this);

	    measurementHub.stop();

	    syncService.shutdown();
	}

	try {
	    connection.close();
	} catch (Exception ex) {
	    log.error("Error closing connection", ex);
	}

	if (shutdownHook != null) {
	    shutdownHook.run();
	}
    }

    /**
     * Shows a message as an alert on the FX thread according to its type; FATAL also closes the
     * application, and types without a case of their own, such as INFO, get an information alert.
     */
    @Override
    public void publishMessage(MessageListener.MessageType type, String message) {
	Platform.runLater(() -> {
	    switch (type) {
	    case FATAL:
		JavaFxUtil
			.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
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

    /**
     * Opens the roast's page, a path built from the lot id and resolved against the application's
     * base URI.
     */
    public void openOnline(Roast roast) {
	String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
	RoastingIntelligenceApp.showDocument(uri);
    }

    /**
     * Logs a failed task update and shows its message as an alert on the main stage.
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

    /**
     * Changing or removing a comment can move an event time, so all phase areas are removed and
     * the cache emptied; updateModulationStages redraws them on the next status tick.
     */
    @Override
    public void updateRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastingChart.updateComment(comment);
        for (AreaAnnotation annotation : eventAnnotations.values())
            roastingChart.removeAreaAnnotation(annotation);
        eventAnnotations.clear();
    }

    @Override
    public void removeRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastingChart.removeComment(comment, "beanTemperature");
        for (AreaAnnotation annotation : eventAnnotations.values())
            roastingChart.removeAreaAnnotation(annotation);
        eventAnnotations.clear();
    }

    @Override
    public void setShutdownHook(Runnable r) {
        this.shutdownHook = r;
    }

    /**
     * Manual sync. Without a machine an error is shown and the machine preferences open. The task
     * uploads roasts, syncs data and queues a version check, returning early when the thread was
     * interrupted; a failure with a NotAuthorizedException anywhere in its cause chain shows the
     * password message.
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
                if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
                    publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
                } else {
                    publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
                }
            }
        };

        // The single sync thread queues repeated requests behind a running one.
        syncExecutor.execute(syncTask);
    }

    @SuppressWarnings("unused")
    public void syncData(ActionEvent actionEvent) {
        syncData();
    }

    /**
     * Sends the list's tasks for the selected machine and, on success, stores the returned tasks
     * and fires the tasks-received event; errors are only logged. Without a machine an already
     * completed empty result is returned.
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
     * Wraps the task sync in a TaskUpdateMonitor on the roasting manager's executor, so a failure
     * is shown to the user.
     */
    private void syncTasksBlocking() {
        roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
    }

    private void syncAll() {
        syncData();
        syncTasks();
    }

    @SuppressWarnings("unused")
    private void syncAll(ActionEvent actionEvent) {
        syncAll();
    }

    /**
     * Pushes the edited values of a synced roast to the server, reloads its checks, refreshes the
     * list on the FX thread and persists it locally; it runs on the calling thread, and an
     * unsynced roast is refused with IllegalArgumentException.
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

    /**
     * Shows a reference's summary and curves. Summary lines split at the first colon, so "Charge:
     * 200" gives title Charge and value 200; a line without title or value is logged and skipped.
     * Labels are added on a later pulse. Curves named "Perfect " plus the translated channel name
     * are converted to the preferred unit and drawn gray for active chart-visible channels, with a
     * light gray rise rate where enabled; without a chart they are skipped.
     */
    @Override
    public void setRoastingReference(RoastingModel model, Roast roast) {
        mainPanelController.getCommentsPanel().setVisible(roast != null);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferenceContentPanel().getChildren().clear();
        if (roast != null) {
            List<TitledValueLabel> titledValueLabels = new ArrayList<>();
            for (String line : roast.toSummary()) {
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
                Platform.runLater(() -> titledValueLabels.forEach(label -> mainPanelController.getReferenceContentPanel().getChildren().add(label)));
            }
        }
        if (roast == null) {
            return;
        }

        CurveChart chart = roastingChart;
        Map<String, Curve> curves = roast.getCurves(model.getChannels());
        for (Map.Entry<String, Curve> entry : curves.entrySet()) {
            String curveName = "Perfect " + Messages.m_(entry.getKey());
            CurveModel curveModel = new StandardCurveModel(curveName, roast.getStartDate(), entry.getValue().getUnit());
            curveModel.getValues().putAll(entry.getValue());
            Unit preferredUnit = model.getPreferences().getPreferredUnit(curveModel.getUnit());
            if (preferredUnit != null) {
                curveModel = new ConverterCurveModel(curveModel, preferredUnit);
            }
            Channel channel = model.getChannel(entry.getKey());
            if (chart != null && channel != null && channel.isActive()
                    && channel.isVisible(Channel.Visibility.CHART)) {
                chart.putPrimaryCurveModel(curveModel, Color.GRAY);
                if (channel.isRorEnabled()) {
                    CurveModel rorModel = new RorCurveModel(curveModel, model.getPreferences().getRorSmoothing());
                    rorModel = new ScalingCurveModel(rorModel, model.getPreferences().getRor());
                    rorModel = new MovingAverageCurveModel(rorModel, 4);
                    chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);

                }
            }
        }
        if (chart != null) {
            for (RoastingComment comment : roast.getComments()) {
                if (appModel.isCommentEnabledInChart(comment))
                    chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS,
                            "Perfect " + Messages.m_("beanTemperature"));
            }
        }
    }

    /**
     * Builds the chart view for a new roast. The annotation cache is emptied because its entries
     * belonged to the old chart. On touch screens touch and gesture events are consumed before the
     * chart sees them; the zoom handler is replaced and a Reset axes item added. With flick
     * prediction possible its panel is overlaid and repositioned when the viewer or message
     * resizes or the plot changes. The toolbar holds the prediction toggles left and the mouse
     * coordinates right.
     */
    public Node createChartPanel() {
        Font labelFont = Font.getDefault();
        java.awt.Font awtFont = new java.awt.Font(labelFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(labelFont.getSize()));
        roastingChart = new CurveChart(CHART_STROKE_WIDTH, awtFont);
        roastingChart.setTimeAxisLabel(null);
        eventAnnotations.clear();
        ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
        roastingChartPanel.setMinSize(300.0, 300.0);
        if (JavaFxUtil.isTouchScreenDetected()) {
            roastingChartPanel.addEventFilter(TouchEvent.ANY,
                    e -> JavaFxController.consumeTouchEvent(e));
            roastingChartPanel.addEventFilter(GestureEvent.ANY, e -> JavaFxController.consumeGestureEvent(e));
        }
        roastingChartCanvas = roastingChartPanel.getCanvas();
        ChartUtils.replaceZoomHandler(roastingChartCanvas);
        MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
        resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
        resetMenuItem.setOnAction(e -> resetChartAxes());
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

            ChangeListener<Number> chartSizeListener = (value, oldValue, newValue) -> setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
            roastingChartPanel.heightProperty().addListener(chartSizeListener);
            roastingChartPanel.widthProperty().addListener(chartSizeListener);
            flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListener);
            // Only GENERAL plot changes move the panel; other change types are ignored.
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

        // The button order string is the type codes of LEFT, BIG_GAP and RIGHT, so the two panes
        // sit at opposite ends.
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
     * Pins the flick panel to the plot: right padding is the viewer width minus the data area's
     * right edge, and top padding centres the message on the data area. With a width of 900, a
     * right edge of 840, a bottom of 500 and a 40 px message, the paddings are 60 and the viewer's
     * top padding plus 230. Before the first render nothing is set.
     */
    public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel, FlickPredictionPanel flickPredictionPanel) {
        ChartRenderingInfo chartRenderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
        if (chartRenderingInfo == null) {
            return;
        }

        Rectangle2D chartDataArea = chartRenderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
        if (chartDataArea == null) {
            return;
        }

        double lastXPixel = chartDataArea.getMaxX();
        double lastYPixel = chartDataArea.getMaxY();

        double rightPadding = roastingChartPanel.widthProperty().get() - lastXPixel;
        flickPredictionPanel.getRightPadding().minWidthProperty().set(rightPadding);
        flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightPadding);
        flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightPadding);

        double topPadding = roastingChartPanel.getPadding().getTop() + lastYPixel / 2
                - flickPredictionPanel.getFlickPredictionMessage().getHeight() / 2;
        flickPredictionPanel.getTopPadding().minHeightProperty().set(topPadding);
        flickPredictionPanel.getTopPadding().maxHeightProperty().set(topPadding);
        flickPredictionPanel.getTopPadding().prefHeightProperty().set(topPadding);
    }

    /**
     * Applies the axis preferences to the current chart, if any: time from -60 with auto detection
     * or 0, up to the preferred time; temperature labels in the preferred unit; and the stored
     * temperature and rise-rate ranges.
     */
    public void updateChart() {
        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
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
        updateChart();
    }

    /**
     * Undoes setRoastingReference for one roast: per curve name both the curve and its RoR series
     * are removed, its comments come off the reference bean curve and the marker offset is reset.
     */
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
     * Keeps an existing area whose bounds match and otherwise replaces it, so each status tick
     * redraws only changed phases; a failure to annotate becomes a RuntimeException.
     */
    private void updateAnnotation(String event, Long start, Long end, Long time, String label, Color color) {
        AreaAnnotation annotation = eventAnnotations.get(event);
        if (annotation != null) {
            if (annotation.getX1() == start && annotation.getX2() == end)
                return;
            eventAnnotations.remove(event);
            roastingChart.removeAreaAnnotation(annotation);
        }
        try {
            annotation = roastingChart.annotateArea(start, end, time, label, color);
            eventAnnotations.put(event, annotation);
        } catch (Exception e) {
            throw new RuntimeException("Error adding annotation", e);
        }
    }

    /**
     * Draws the drying, Maillard and development areas. Drying runs from 0 to color change, else
     * to first crack, else to now; Maillard from color change to first crack or now; development
     * from first crack to now. With color change at 300000 and a duration of 420000, drying covers
     * 0-300000 and Maillard 300000-420000. Labels get the reference's phase times when there is
     * one.
     */
    @Override
    public void updateModulationStages() {
        Long colorTime = roastingModel.getEventTime("colorChange");
        Long startCrackTime = roastingModel.getEventTime("firstCrack");
        Map<String, Long> modulationPhases = Collections.emptyMap();
        if (roastingModel.getCurrentReference() != null)
            modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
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

	/**
	 * Collects diagnostics into a zip: the config files, plain files directly inside cache, log
	 * and outbox, files starting with hs_err_pid or replay_pid in the working and temp
	 * directories, and the first five sent roast files in reverse FileComparator order. Files are
	 * keys of a LinkedHashMap, so one found twice is packed once.
	 */
	public void packFiles(File zipFile) throws IOException {
		String[] fileNames = { "logging.properties", "machine.json", "preferences.json", "cache", "log", "outbox" };
		Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (String fileName : fileNames) {
			File file = new File(appModel.getDataDirectory(), fileName);
			if (!file.exists()) {
				log.warn(file.getAbsolutePath() + " not found");
			} else if (file.isDirectory()) {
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
		if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (File logDirectory : logDirectories) {
			File[] crashFiles = logDirectory.listFiles(f -> f.getName().startsWith("hs_err_pid")
					|| f.getName().startsWith("replay_pid"));
			if (crashFiles == null) {
				log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
				continue;
			}
			for (File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}

		File sentDirectory = new File(appModel.getDataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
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
				// A rejected entry, such as a second file with the same entry name, is logged and
				// skipped instead of failing the archive.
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

	/**
	 * Asks for a zip location, defaulting to ri.log.zip in the home directory; cancelling does
	 * nothing and any failure is logged and published as critical.
	 */
	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			ExtensionFilter zipFilter = new ExtensionFilter(m_("ZIP files (.zip)"), "*.zip");
			fileChooser.getExtensionFilters().add(zipFilter);
			fileChooser.setSelectedExtensionFilter(zipFilter);
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		} catch (Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(CRITICAL, m_("Error packing files"));
		}
	}

	/**
	 * Packs diagnostics into a temp zip and uploads it with the ticket. The ticket number is the
	 * trailing digits of the returned URL, so one ending in "/123" gives 123, else "?". The temp
	 * file is deleted in each case; a null URL or an exception shows the failure message.
	 */
	public void createSupportTicket(String subject, String description) {
		File tempZipFile = null;
		try {
			tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(INFO, m_(
						"A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.",
						ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		} catch (Exception ex) {
			log.error("Error creating support ticket", ex);
		} finally {
			FileUtils.deleteQuietly(tempZipFile);
		}
		publishMessage(CRITICAL, m_(
				"The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
	}

	/**
	 * Reacts on the FX thread: outside a roast the lot rows are rebuilt with the same lot ids,
	 * replay availability follows the preference, during a roast the overdue timer restarts with
	 * the time left, e.g. a 900000 maximum with 600000 elapsed leaves 300000 ms, and the chart
	 * axes are reapplied.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		runLater(() -> {
			if (!state.getRoastInProgress()) {
				// the lot rows show the weight unit the next roast is recorded in
				mainPanelController.getPreparationPanel().resetLots(appModel, Arrays.stream(mainPanelController.getPreparationPanel()
						.getSelectedLots()).map(lot -> lot != null ? lot.getId() : null).toArray(Long[]::new));
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (nonNull(this.roastingModel)) {
				startStopRoastingTimer(
						appModel.getPreferences().getMaxRoastingTime() - this.roastingModel.getDuration().intValue());
			}
			updateChart();
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		// Tasks arrive off the FX thread, so the panel is filled on a later pulse.
		runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	/**
	 * Refreshes the start panel with new data on the FX thread. The worker selection keeps the
	 * stored person or the current user entry. A selected schedule is cleared before the list is
	 * repopulated and reselected afterwards if it still exists. Outside a roast the profile list
	 * and lot rows are rebuilt keeping the chosen lot ids. A remembered schedule that disappeared
	 * is reset and, outside a roast, the profile selection cleared.
	 */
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
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				// reset selection
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}

			// reset lots; the recent roasts first, as the data holds the synced copies of uploaded ones
			mainPanelController.populateProductionPanel(this.appModel.getRecentRoasts());
			mainPanelController.populateProductionPanel(this.appModel.getScheduledRoasts().values(), this.state);
			if (!state.getRoastInProgress()) {
				int i = 0;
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

	/**
	 * A negative count marks the sync as failed; a task sync follows either way.
	 */
	@Override
	public void roastsUploaded(int count) {
		runLater(() -> {
			mainPanelController.getProductionPanel().setSyncSuccessful(count >= 0);
			mainPanelController.populateProductionPanel(this.appModel.getRecentRoasts());
		});
		syncTasks();
	}

	/**
	 * Restarts the overdue timer with a delay in ms; when it fires during a roast a toast suggests
	 * stopping, otherwise it does nothing.
	 */
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();
		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay), e -> {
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

	/**
	 * Arms the overdue timer with the maximum roasting time, plus 60000 ms for start detection
	 * when enabled. Control work still pending at this moment, such as resets scheduled by
	 * suspendRoasting after the previous roast, is cancelled.
	 */
	@Override
	public void roastingStarted(final RoastingModel roastingModel) {
		startStopRoastingTimer(this.appModel.getPreferences().getMaxRoastingTime()
				+ (this.appModel.getPreferences().isAutoDetectionEnabled() ? 60 * 1000 : 0));
		this.controlFutures.stream().forEach(f -> f.cancel(false));
		this.controlFutures.clear();
	}

	/**
	 * After a forced start the overdue timer gets the time left, the button becomes Stop, the
	 * start marker is drawn at the start offset, the phase goes to ROASTING and the between-batch
	 * model is written to its log.
	 */
	@Override
	public void roastingForced(final RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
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

	/**
	 * Ends the live view: stops the overdue timer, marks the end and enters STOPPED. With the
	 * between-batch protocol the time axis is widened to at least the duration in seconds plus
	 * 240, e.g. 840 for a 600000 ms roast, and a between-batch area spans the 900000 ms after the
	 * end. All three predictions are switched off.
	 */
	@Override
	public void roastingStopped(final RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();

		this.roastingChart.setEndMarker(roastingModel.getDuration());
		this.state.setPhase(STOPPED);
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			long minBetweenBatchUpperBound = roastingModel.getDuration() / 1000 + 240;
			if (this.roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				this.roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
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

	/**
	 * A detected start is applied like a manual force start, at the detected date.
	 */
	@Override
	public void startDetected(final RoastingModel model, final Date startDate) {
		this.roastingManager.forceStart(model, startDate);
	}

	/**
	 * Stores the turning point and marks it on the chart at its offset from the roast start.
	 */
	@Override
	public void turningPointDetected(final RoastingModel model, final Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		runLater(() -> this.roastingChart.addTimeMarker(time, m_("Turning point")));
	}

	/**
	 * Asks without blocking; only Yes sets the detected end date and stops the roast.
	 */
	@Override
	public void endDetected(final RoastingModel model, final Date endDate) {
		runLater(() -> {
			Alert alert = JavaFxUtil.createAlert(WARNING, m_("Curve analyzer"),
					m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES,
					ButtonType.NO);
			alert.resultProperty().addListener(e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			JavaFxUtil.center(this.application.getStage(), alert).show();
		});
	}

	/**
	 * The sentinel entry for the current user is compared by identity and stored as null; any
	 * other name is stored as it is.
	 */
	private void onSelectedPersonChanged(ObservableValue observable, String oldValue, String newValue) {
		appModel.setSelectedRoastingPerson(
				ProductionSidebar.CURRENT_USER_SELECTION == newValue ? null : newValue);
		this.mainPanelController.getProductionPanel().setUserInfo(appModel.getUserInfo());
	}

	private void printSelectedRoasts(ActionEvent e) {
		// Nothing is printed when no roast is selected; like the print button, only synced roasts count.
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts =
					this.mainPanelController.getProductionList().getSelectionModel().getSelectedItems().stream()
							.filter(i -> i instanceof Roast && ((Roast) i).isSynced()).map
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
		roastingChart.setEndMarker(newValue);
	}

	private void onStartTimeChanged(ObservableValue observable, Long oldValue, Long newValue) {
		roastingChart.setStartMarker(newValue);
	}

	/**
	 * Prints custom labels to the selected printer in high quality, one label per roast on custom
	 * zero-margin paper, and remembers printer, orientation and label size for the next
	 * printRoastsCustom.
	 */
	private void printCustomLabels(Roast[] roasts, AppModel model, ActionEvent e) {
		printWindow.hide();
		Printer printer = printWindowController.getSelectedPrinter();

		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}
		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
		Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(),
				printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
		printerJob.getJobSettings().setPageLayout(pageLayout);
		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob
				.getPrinter()));
		List<RoastLabel> labels = new ArrayList<RoastLabel>();
		for (Roast roast : roasts) {
			RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer(model
					.getPreferences()
					.getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, .25));
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
			Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			scene.getStylesheets().add(STYLE_SHEET);
			scene.getRoot().setStyle(
					String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
			// As in printRoasts, each label is shown and hidden once in its own stage before
			// printing.
			final Stage stage = new Stage();
			stage.setScene(scene);
			stage.show();
			stage.hide();
			labels.add(roastLabel);
		}
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	/**
	 * The preview shows the first roast only.
	 */
	private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent e) {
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
	 * Dispatches shortcuts by phase. During a roast Ctrl+Esc aborts and Ctrl+R resets axes;
	 * Ctrl+Enter forces the start in DETECTING; Shift+Enter fires the primary button and Ctrl+1 to
	 * Ctrl+5 add comments in ROASTING; Shift+Ctrl+Enter saves in STOPPED; Shift+Ctrl+A toggles a
	 * started replay. In SETUP Ctrl+Enter fires Start or Replay. Print, toggle bar and gas keys
	 * are checked in every phase.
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
					// The comment keys add at the current time without consuming the event.
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
				} else if (KeyboardShortcut.CTRL_2.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
				} else if (KeyboardShortcut.CTRL_3.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
				} else if (KeyboardShortcut.CTRL_4.match(e)) {
					// Gas and airflow comments carry the current value; without such a curve the
					// system beeps.
					commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				} else if (KeyboardShortcut.CTRL_5.match(e)) {
					commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
					mainPanelController.getPrimaryButton().fire();
					e.consume();
				}
			}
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
		// Plus and minus change the gas in any phase while its slider is visible, the arrow keys
		// only during ROASTING.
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

	/**
	 * Opens the online help page through the host services.
	 */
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

	/**
	 * Runs each second. It refreshes the last sync text, the ambient temperature, the status
	 * values, taken from the roast until it ends and from the hub otherwise, and the between-batch
	 * timer, clamped at 0. With a roast it also sets the main timer, fills the reference comment
	 * sidebar, auto-marks reference events, hides passed reference comments and updates the
	 * secondary timer and phase areas.
	 */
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
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			mainPanelController.updateStatusPanels(measurementHub);
		}
		if (appModel.getBetweenBatchModel() != null) {
			long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
			mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
		}
		if (roastingModel != null) {
			long duration;
			// After stopping, the timer shows the range kept in the finish panel, e.g. an end of
			// 590000 minus a start of 5000 gives 585000.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);
			Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				mainPanelController.getCommentsPanel().setVisible(true);
				// Slot 0 shows the last passed comment, so the sidebar needs one label more than
				// the configured count.
				int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
				initUpcomingCommentsPanel(expectedMaxComments);

				VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
				Measure currentTemp = roastingModel.getTempAtTime(duration);
				Collection<RoastingComment> comments = reference.getCommentsWithControl();
				CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
				// The passed comment is the latest enabled one before the current time; with none
				// the label is cleared.
				comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() < duration)
						.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator())).limit(1).findFirst()
						.ifPresentOrElse(c -> {
							Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
									.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
							pastCL.init(c, commentTemperature, roastingModel, duration, state);
						}, () -> pastCL.reset());

				// Upcoming comments are the first enabled ones at or after the current time, in
				// the order getCommentsWithControl returns them.
				List<RoastingComment> upcomingComments =
						comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime()
								>= duration).limit(appModel.getPreferences().getNumCommentsSidebar()).collect(Collectors.toList());

				// Iterate from the bottom so that removing a label does not shift the remaining indices
				for (int i = expectedMaxComments - 1; i >= 1; i--) {
					// Slot i shows upcoming comment i-1; slot 1 is cleared when nothing is
					// upcoming and other surplus slots are removed, so with 3 slots and one
					// comment slots 3 and 2 go. initUpcomingCommentsPanel restores them on the
					// next tick.
					CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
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
						// Skips comments without an event, events already marked or present in the
						// roast, events not in Defaults.EVENTS_AUTO_MARK and comments hidden in
						// the chart; binarySearch needs that array sorted.
						if (comment.getEvent() == null || state.getAutoMarkedEvents().contains(comment.getEvent())
								|| Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0
								|| !appModel.isCommentEnabledInChart(comment)
								|| roastingModel.getEventTime(comment.getEvent()) != null) {
							continue;
						}
						// After the turning point an event is marked once the current temperature
						// reaches the reference temperature at that comment, timestamped now;
						// before it, once the reference time has passed, at the reference time.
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
						break;
					}
				}
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					// Passed free-text reference comments come off the chart: after the turning
					// point by temperature when commenting by temperature, otherwise by time.
					// Defaults.EVENTS is searched with binarySearch and has to stay sorted.
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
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

			// The secondary timer shows development since first crack with the development time
			// ratio, so a ratio of 20 is set as 0.2, or with the MODULATION type the Maillard time
			// since color change; after stopping, the finish panel's start offset is added back.
			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;
				Long firstCrackTime = roastingModel.getEventTime("firstCrack");
				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
				if (firstCrackTime != null) {
					text = Messages.m_("Development");
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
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
				// The timer is hidden without a time and keeps its previous text while the time is
				// negative.
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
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

	private void onTaskEditCommit(ListView.EditEvent<WorkerTask> event) {
		// This handler replaces the list's default commit, so it stores the edited task itself and
		// then sends the tasks to the server.
		event.getSource().getItems().set(event.getIndex(), event.getNewValue());
		syncTasksBlocking();
	}

	private void onSelectedProfileChanged(ObservableValue observable, Profile oldValue, Profile newValue) {
		// Start and replay read the profile back from the app model; null clears it.
		appModel.setSelectedProfile(newValue);
	}

	private void onProfilePopupKeyPressed(KeyEvent keyEvent) {
		// Enter closes the profile list like Escape; picking a row already switches the profile.
		if (keyEvent.getCode() == KeyCode.ENTER) {
			profilePopup.hide();
			keyEvent.consume();
		}
	}

	private void onRoastInProgressChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// The status line names the roast's profile only while a roast is in progress.
		Profile profile = newValue && roastingModel != null
				? roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()) : null;
		updateStatus(profile);
	}

	private void onReplayingChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// The replay switch pauses and resumes every running replayer.
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void onBeanPredictionToggled(CurveModel curveModel, CurvePredictionListener predictionListener,
			ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Switched off, the prediction stops following the bean curve; switched on, it follows it again.
		if (newValue) {
			curveModel.addListener(predictionListener);
		} else {
			curveModel.removeListener(predictionListener);
		}
	}

	/**
	 * Picking a profile closes the list and switches to it; a cleared selection only closes the
	 * list.
	 */
	private void onProfilePicked(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
		profilePopup.hide();
		if (newValue != null) {
			switchProfile(newValue);
		}
	}

	/**
	 * On touch screens a touch neither pans nor zooms the roast chart.
	 */
	private static void consumeTouchEvent(TouchEvent e) {
		e.consume();
	}

	private static void consumeGestureEvent(GestureEvent e) {
		e.consume();
	}


    /**
     * List cell for the production list showing a Roast, a Scheduled or nothing. All cells share
     * one ProductionEditor, so at most one roast is edited at a time and a dirty editor blocks
     * opening another.
     */
    public class ProductionListCell extends AbstractListCell<Object> {
        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);
            // Labels wrap their text only while the cell is selected.
            productionLabel.wrapTextProperty().bind(selectedProperty());
        }

        /**
         * Runs the server update on the calling thread, then on the FX thread refreshes label,
         * list and info window and leaves edit mode, which cancelEdit does only once the editor is
         * no longer dirty.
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
         * Refreshes an open info window that shows the same roast, matched by id tag; an open
         * window showing another roast is sent behind.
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
         * Drops unsaved changes and leaves edit mode whatever the editor state; the editor's
         * cancel button uses it.
         */
        public void forceCancelEdit() {
            productionEditor.reset();
            super.cancelEdit();
        }

        /**
         * Starts editing only when the editor holds another roast, so a cell rebuilt during
         * editing keeps the unsaved changes.
         */
        @Override
        protected void initEditor(final Object item) {
            if (productionEditor.getRoast() != item) {
                productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
            }
            productionEditor.getCancelButton().setOnAction(e -> forceCancelEdit());
            setGraphic(productionEditor);
        }

        /**
         * Only synced roasts are editable, and the cell holding the roast being edited keeps the
         * editor. A roast without start weight shows an error label naming its file in the
         * yyyyMMdd_HHmmss_SSS.json pattern of its start date. Otherwise goal and error counts come
         * from the lot's check, -1 when there is none.
         */
        @Override
        protected void initViewer(final Object item) {
            setEditable(false);
            if (item instanceof Roast) {
                final Roast roast = (Roast) item;
                setEditable(roast.isSynced());

                if (productionEditor.getRoast() == roast) {
                    return;
                }

                if (roast.getStartWeight() == null) {
                    // roast error -> show error label
                    final String file = format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate());
                    setGraphic(new ProductionErrorLabel(m_("Error loading file {0}", file)));
                } else {
                    final LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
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
                    // Marks the roast as its profile's reference on the server, stores the mark
                    // date locally, then refreshes the info window and syncs; a failure is logged
                    // and shown as an alert.
                    markAsReferenceMenuItem.setOnAction(e -> roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {

                        @Override
                        protected Void call() throws Exception {
                            final Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (final IOException ex) {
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

                    final MenuItem printButton = new MenuItem(m_("Print roast label"));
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
                // A schedule label is selected while its id is the state's current schedule.
                productionLabel.selectedProperty().bind(createBooleanBinding(() -> Objects.equals(state.getScheduled(), scheduled.getId()), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                productionLabel.resetLabels();
                setGraphic(null);
            }
        }
    }

    /**
     * Two-click stop. The first click records the roast's current end date, colours the button and
     * counts down; a second click before the countdown ends stops the roast with the end date from
     * the first click, so clicks at 580 s and 582 s roast time end the roast at 580 s.
     */
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {
        private final EventHandler<ActionEvent> delegate;

        private Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(final EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * Does nothing without a running countdown; otherwise restores the text saved by the first
         * click and clears the style.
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
                // The frames fire after 1 ms and then 1 s apart, showing 3, 2 and 1 and resetting
                // about 3 s after the first click.
                animation.play();
            } else {
                reset(button);

                // The end date from the first click replaces the current one before the stop runs.
                roastingModel.setEndDate(stopDate);

                // execute
                delegate.handle(event);
            }
        }
    }
}
