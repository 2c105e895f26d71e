/*
 * A JavaFX controller that wires the main panel's FXML nodes in initialize and then is driven from
 * outside through public methods. settingsChanged stores the AppModel and rebuilds the channel
 * status labels; updateStatusPanels, showBetweenBatchTimer and the machine error check use that
 * model and do nothing, or nothing model-based, until it has run. The production list mixes
 * Scheduled and Roast items, and each populate method replaces one kind while keeping the other.
 * Control slider visibility combines each slider's own wish, its configured state and the toggle
 * bar. The many getters let other code attach behaviour to the nodes.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.Switch;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * FXML controller of layout/MainPanel.fxml: the sidebars, the start panel (messages, preparation,
 * between-batch log), the centre for the chart, the reference and comments panels and the status
 * bar with channel values, timers, control sliders and the action buttons.
 */
public class MainPanelController implements Initializable, SettingsListener {

	/** Hint id kept in AppModel.getHints() once the comments hint was closed. */
	private static final String HINT_COMMENTS_PANEL = "commentsPanel";

	@FXML
	private ProductionSidebar productionPanel;

	@FXML
	private CommentsSidebar commentsSlidingPanel;

	@FXML
	private TasksSidebar tasksPanel;

	@FXML
	private SupportSidebar supportSlidingPanel;

	@FXML
	private SlidingPanel slidingPanel;

	@FXML
	private ToggleButton productionSidebarButton;

	@FXML
	private ToggleButton commentsSidebarButton;

	@FXML
	private ToggleButton tasksSidebarButton;

	@FXML
	private ToggleButton supportSidebarButton;

	@FXML
	private Button syncButton;

	@FXML
	private Button preferencesButton;

	@FXML
	private BorderPane centerPanel;

	@FXML
	private VBox startPanel;

	@FXML
	private VBox messagePanel;

	@FXML
	private PreparationPanel preparationPanel;

	@FXML
	private BetweenBatchPanel betweenBatchPanel;

	@FXML
	private TitledPane referencePanel;

	@FXML
	private VBox referenceContentPanel;

	@FXML
	private TitledPane commentsPanel;

	@FXML
	private Button commentConfigurationButton;

	@FXML
	private VBox commentsHintBox;

	@FXML
	private VBox upcomingCommentsPanel;

	@FXML
	private ControlToggleBar controlToggleBar;

	@FXML
	private ControlSlider gasControl;

	@FXML
	private ControlSlider airflowControl;

	@FXML
	private ControlSlider speedControl;

	@FXML
	private Switch replaySwitch;

	@FXML
	private HBox sourceStatusPanel;

	@FXML
	private Label sourceStatusLabel;

	@FXML
	private Label sourceStatusValueLabel;

	@FXML
	private HBox timerPanel;

	@FXML
	private TimerLabel timerLabel;

	@FXML
	private TimerLabel secondaryTimerLabel;

	@FXML
	private PercentageLabel percentageLabel;

	@FXML
	private HBox channelStatusPanel;

	@FXML
	private HBox switchProfilePanel;

	@FXML
	private Label profileLabel;

	@FXML
	private Button switchProfileButton;

	@FXML
	private TextFlow statusLabel;

	@FXML
	private Button primaryButton;

	@FXML
	private Button secondaryButton;

	/**
	 * Insertion order keeps the status bar in the order of the visible channels; the first label
	 * is the primary value.
	 */
	private final Map<Channel, ChannelStatusLabel> channelLabels = new LinkedHashMap<>();

	/**
	 * The visibility each slider last asked for itself, kept apart from the toggle bar's overrides
	 * so a slider reappears when the bar allows it again.
	 */
	private final Map<ControlSlider, Boolean> controlsShown = new HashMap<>();

	/**
	 * True while updateControls sets visibility, so the sliders' visibility listeners do not
	 * record those writes as the sliders' own wishes.
	 */
	private boolean updatingControls;

	private Animation syncAnimation;

	/**
	 * Kept so the warning is not added twice and so it can be removed once channels exist.
	 */
	private MessageBox machineErrorPanel;

	/**
	 * The handler currently attached to the between-batch chart viewer, kept so it can be removed
	 * when replaced.
	 */
	private PopOverHandler<CommentPopupContent> betweenBatchChartHandler;

	private AppModel appModel;

	private Collection<String> hints;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Several production entries can be selected at once.
		getProductionList().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		bindSidebarButton(productionSidebarButton, productionPanel);
		bindSidebarButton(commentsSidebarButton, commentsSlidingPanel);
		bindSidebarButton(tasksSidebarButton, tasksPanel);
		bindSidebarButton(supportSidebarButton, supportSlidingPanel);

		// Each pass takes 600 ms from full to 30% opacity and back, repeating until stopped;
		// callers start and stop it through getSyncAnimation.
		FadeTransition fade = new FadeTransition(Duration.millis(600), syncButton);
		fade.setFromValue(1.0);
		fade.setToValue(0.3);
		fade.setAutoReverse(true);
		fade.setCycleCount(Animation.INDEFINITE);
		fade.statusProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == Animation.Status.STOPPED) {
				// Stopping leaves the opacity wherever the fade was, so it is reset to full.
				syncButton.setOpacity(1.0);
			}
		});
		syncAnimation = fade;

		for (Node node : new Node[] { switchProfilePanel, timerPanel, commentsHintBox,
				secondaryTimerLabel, percentageLabel, referencePanel, commentsPanel, gasControl, airflowControl,
				speedControl, replaySwitch }) {
			// These nodes take no layout room while hidden.
			node.managedProperty().bind(node.visibleProperty());
		}
		switchProfilePanel.setVisible(false);
		commentsHintBox.setVisible(false);
		betweenBatchPanel.setVisible(false);
		// Each toggle of the bar changes which sliders may be shown.
		controlToggleBar.getToggleButtonShowAll().selectedProperty().addListener(o -> updateControls());
		controlToggleBar.getToggleButtonGas().selectedProperty().addListener(o -> updateControls());
		controlToggleBar.getToggleButtonHideAll().selectedProperty().addListener(o -> updateControls());
		for (ControlSlider control : new ControlSlider[] { gasControl, airflowControl, speedControl }) {
			// Each slider starts as wanting to be shown; isShown relies on an entry for each of
			// the three.
			controlsShown.put(control, true);
			// a slider shows or hides itself with its channel; the toggle bar may hide it further
			control.visibleProperty().addListener((observable, oldValue, newValue) -> {
				if (!updatingControls) {
					controlsShown.put(control, newValue);
					updateControls();
				}
			});
			control.configuredProperty().addListener(o -> updateControls());
		}
		updateControls();
		// The status bar starts with no source connected.
		setDisconnected();
	}

	/**
	 * The button opens or closes its sidebar and shows whether it is open.
	 */
	private void bindSidebarButton(ToggleButton button, Node sidebar) {
		button.setOnAction(e -> slidingPanel.toggleSlidingPanel(sidebar));
		// The button is selected only while the sliding panel is open with this sidebar showing;
		// listening to both keeps it right when another button switches sidebars or the panel
		// closes.
		Runnable update = () -> button.setSelected(slidingPanel.isVisible() && sidebar.isVisible());
		slidingPanel.visibleProperty().addListener(o -> update.run());
		sidebar.visibleProperty().addListener(o -> update.run());
	}

	/**
	 * A configured slider that shows itself stays visible unless the toggle bar hides all controls, or all but gas.
	 */
	private void updateControls() {
		// For example, with the gas toggle selected, a configured airflow slider that wants to be
		// shown stays hidden, while gas stays visible.
		boolean hideAll = controlToggleBar.getToggleButtonHideAll().isSelected();
		boolean gasOnly = controlToggleBar.getToggleButtonGas().isSelected();
		// Without the flag the slider listeners would store these forced values, and a slider
		// hidden by the bar would never come back.
		updatingControls = true;
		gasControl.setVisible(isShown(gasControl) && !hideAll);
		airflowControl.setVisible(isShown(airflowControl) && !hideAll && !gasOnly);
		speedControl.setVisible(isShown(speedControl) && !hideAll && !gasOnly);
		updatingControls = false;
	}

	private boolean isShown(ControlSlider control) {
		// A slider counts as shown only if it asked to be and is configured.
		return controlsShown.get(control) && control.configuredProperty().get();
	}

	/**
	 * Rebuilds a status label per channel shown in the status bar.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		this.appModel = appModel;
		// The old labels are dropped and replaced in the panel, so no label of a channel no longer
		// shown stays behind.
		channelLabels.clear();
		boolean primary = true;
		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
			ChannelStatusLabel label = new ChannelStatusLabel();
			label.setName(m_(channel.getName()));
			java.awt.Color color = channel.getColor();
			// Channel colours are AWT colours; their 0 to 255 components become a JavaFX colour.
			label.setValueColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
			label.setPrimaryValue(primary);
			primary = false;
			channelLabels.put(channel, label);
		}
		channelStatusPanel.getChildren().setAll(channelLabels.values());
		// The model is now known, so the machine error can be dropped if the selected machine has
		// channels.
		updateMachineErrorPanel();
	}

	/**
	 * Drops the machine error once the selected machine (known after settings or data changes) has
	 * channels.
	 */
	private void updateMachineErrorPanel() {
		if (appModel != null && appModel.getSelectedMachine() != null && appModel.getSelectedMachine().getChannels() != null
				&& appModel.getSelectedMachine().getChannels().length > 0) {
			// This method only removes the warning; showMachineErrorPanel adds it.
			messagePanel.getChildren().remove(machineErrorPanel);
		}
	}

	/**
	 * Live values of the roast, with the rate of rise of the channels that have it enabled.
	 */
	public void updateStatusPanels(RoastingModel model) {
		// A rate of rise curve is used only for channels with it enabled that have a curve in the
		// model; the others get null and hide their rate label.
		updateStatusPanels(model.getPreferences(), model::getCurveModel,
				c -> c.isRorEnabled() && model.getCurveModel(c) != null ? model.getRorModel(c) : null);
	}

	/**
	 * The last readings of the measurement hub.
	 */
	public void updateStatusPanels(MeasurementHub hub) {
		// Preferences come from the application model, so nothing is updated before
		// settingsChanged.
		if (appModel != null) {
			updateStatusPanels(appModel.getPreferences(), hub::getCurveModel, c -> null);
		}
	}

	private void updateStatusPanels(Preferences preferences, Function<Channel, CurveModel> curves,
			Function<Channel, CurveModel> rorCurves) {
		// Every status label is refreshed; a missing curve or value gives a null measure.
		channelLabels.forEach((channel, label) -> {
			label.setValue(lastValue(preferences, curves.apply(channel), false));
			CurveModel ror = rorCurves.apply(channel);
			if (ror != null) {
				label.setRorValue(lastValue(preferences, ror, true));
			} else {
				label.setRorVisible(false);
			}
		});
	}

	/**
	 * The latest value of the curve in the preferred unit; a rate of rise converts as a difference.
	 */
	private static Measure lastValue(Preferences preferences, CurveModel curve, boolean difference) {
		// Asking for the value at Long.MAX_VALUE gives the curve's latest value, as the method's
		// comment states; no curve or no value gives null.
		Double value = curve != null ? curve.getValue(Long.MAX_VALUE) : null;
		if (value == null) {
			return null;
		}
		Unit unit = curve.getUnit();
		Unit preferred = preferences.getPreferredUnit(unit);
		// Without a unit, without a preferred unit or when they match, the value is kept as it is.
		if (unit == null || preferred == null || preferred == unit) {
			return new Measure(value, unit);
		}
		// A rise is a difference, so the converted zero is subtracted: with a conversion of 1.8x +
		// 32, a rise of 10 gives 50 - 32 = 18, not 50.
		double converted = unit.convert(value, preferred) - (difference ? unit.convert(0.0, preferred) : 0.0);
		return new Measure(converted, preferred);
	}

	public void setSourceStatusValue(Measure ambient) {
		sourceStatusValueLabel.setText(m_("Ambient: {0}", MeasureFormat.getInstance().format(ambient)));
	}

	public void setConnected(String statusText) {
		sourceStatusLabel.setText(statusText);
		sourceStatusLabel.setGraphic(Icon.ONLINE.load("icon--success"));
	}

	public void setDisconnected() {
		sourceStatusLabel.setText(m_("No source connected"));
		sourceStatusLabel.setGraphic(Icon.OFFLINE.load("icon--error"));
	}

	public void setMessageListener(MessageListener listener) {
	}

	/**
	 * Adds a message box with the text, the style class and the extra nodes (e.g. a close button)
	 * to the message panel.
	 */
	public MessageBox showMessagePanel(String text, String styleClass, Node... extras) {
		MessageBox messageBox = new MessageBox();
		messageBox.setText(text);
		messageBox.getStyleClass().add(styleClass);
		messageBox.getChildren().addAll(extras);
		// New messages are added below those already shown; the returned box lets the caller
		// remove it later.
		messagePanel.getChildren().add(messageBox);
		return messageBox;
	}

	/**
	 * Tells that no machine or no channel is configured; its button opens the machine preferences.
	 */
	public void showMachineErrorPanel(javafx.event.EventHandler<javafx.event.ActionEvent> openMachinePreferences) {
		// Does nothing while the warning is still shown; after it was removed, a new box is built.
		if (machineErrorPanel != null && messagePanel.getChildren().contains(machineErrorPanel)) {
			return;
		}
		Button button = new Button(m_("Open machine preferences"));
		// The button does not shrink below the width of its text.
		button.setMinWidth(Region.USE_PREF_SIZE);
		button.setOnAction(openMachinePreferences);
		machineErrorPanel = showMessagePanel(
				m_("No machine or no channels are configured. Select a machine and its channels in the preferences."),
				"info-message--warning", button);
		machineErrorPanel.setGraphic(Icon.WARNING.load("icon--warning"));
	}

	/**
	 * Empties the upcoming comments and shows the comments hint until it was closed once.
	 */
	public void initCommentsPanel(Collection<String> hints) {
		// The collection is kept and changed by closeCommentsHint, so a closed hint is recorded in
		// the caller's collection.
		this.hints = hints;
		upcomingCommentsPanel.getChildren().clear();
		commentsHintBox.setVisible(!hints.contains(HINT_COMMENTS_PANEL));
	}

	@FXML
	protected void closeCommentsHint() {
		commentsHintBox.setVisible(false);
		// Before initCommentsPanel no collection exists, and the hint is only hidden.
		if (hints != null) {
			hints.add(HINT_COMMENTS_PANEL);
		}
	}

	/**
	 * Shows the between-batch panel with its chart of the between-batch model's curves.
	 */
	public void showBetweenBatchTimer(long elapsedMillis) {
		betweenBatchPanel.getTimerLabel().setTime(elapsedMillis);
		BetweenBatchModel model = appModel != null ? appModel.getBetweenBatchModel() : null;
		if (model != null) {
			// Each chart-visible channel that has a curve in the between-batch model is put on the
			// chart in the channel's AWT colour.
			for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
				CurveModel curve = model.getCurveModel(channel);
				if (curve != null) {
					getBetweenBatchChart().putPrimaryCurveModel(curve, channel.getColor());
				}
			}
		}
		betweenBatchPanel.setVisible(true);
	}

	public void hideBetweenBatchTimer() {
		betweenBatchPanel.setVisible(false);
	}

	public void setBetweenBatchChartHandler(PopOverHandler<CommentPopupContent> handler) {
		Node viewer = betweenBatchPanel.getChartViewer();
		// The old handler is removed from both events first, so only the newest handler reacts to
		// clicks.
		if (betweenBatchChartHandler != null) {
			viewer.removeEventHandler(MouseEvent.MOUSE_PRESSED, betweenBatchChartHandler);
			viewer.removeEventHandler(MouseEvent.MOUSE_RELEASED, betweenBatchChartHandler);
		}
		betweenBatchChartHandler = handler;
		viewer.addEventHandler(MouseEvent.MOUSE_PRESSED, handler);
		viewer.addEventHandler(MouseEvent.MOUSE_RELEASED, handler);
	}

	/**
	 * Shows the recent roasts, newest first, below the scheduled roasts.
	 */
	public void populateProductionPanel(Collection<Roast> recentRoasts) {
		List<Object> items = new ArrayList<>();
		// The scheduled entries now in the list stay on top; the old roasts are replaced.
		getProductionList().getItems().stream().filter(i -> i instanceof Scheduled).forEach(items::add);
		recentRoasts.stream()
				.sorted(Comparator.comparing(Roast::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())))
				.forEach(items::add);
		setProductionItems(items);
	}

	/**
	 * Shows the scheduled roasts above the recent roasts; the entries mark the schedule selected
	 * in the state.
	 */
	public void populateProductionPanel(Collection<Scheduled> scheduled, JavaFxApplicationState state) {
		// The new scheduled entries go first, followed by the roasts already in the list.
		List<Object> items = new ArrayList<>(scheduled);
		getProductionList().getItems().stream().filter(i -> i instanceof Roast).forEach(items::add);
		setProductionItems(items);
		updateMachineErrorPanel();
		// Selects the first scheduled entry whose id equals the one kept in the application state,
		// if any.
		getProductionList().getItems().stream()
				.filter(i -> i instanceof Scheduled && ((Scheduled) i).getId().equals(state.getScheduled()))
				.findFirst().ifPresent(i -> getProductionList().getSelectionModel().select(i));
	}

	private void setProductionItems(List<Object> items) {
		getProductionList().getItems().setAll(items);
		// An empty production list is hidden.
		getProductionList().setVisible(!items.isEmpty());
	}

	public void populateTasksPanel(Collection<WorkerTask> tasks) {
		tasksPanel.getListView().getItems().setAll(tasks);
	}

	public List<WorkerTask> getTasksList() {
		// The list view's own item list, so changes to it show in the tasks sidebar.
		return tasksPanel.getListView().getItems();
	}

	public ProductionSidebar getProductionPanel() {
		return productionPanel;
	}

	public ListView<Object> getProductionList() {
		return productionPanel.getListView();
	}

	public CommentsSidebar getCommentsSlidingPanel() {
		return commentsSlidingPanel;
	}

	public TasksSidebar getTasksPanel() {
		return tasksPanel;
	}

	public SupportSidebar getSupportSlidingPanel() {
		return supportSlidingPanel;
	}

	public SlidingPanel getSlidingPanel() {
		return slidingPanel;
	}

	public ToggleButton getCommentsSidebarButton() {
		return commentsSidebarButton;
	}

	public Button getSyncButton() {
		return syncButton;
	}

	public Animation getSyncAnimation() {
		return syncAnimation;
	}

	public Button getPreferencesButton() {
		return preferencesButton;
	}

	public BorderPane getCenterPanel() {
		return centerPanel;
	}

	public Node getStartPanel() {
		return startPanel;
	}

	public VBox getMessagePanel() {
		return messagePanel;
	}

	public PreparationPanel getPreparationPanel() {
		return preparationPanel;
	}

	public BetweenBatchPanel getBetweenBatchPanel() {
		return betweenBatchPanel;
	}

	public CurveChart getBetweenBatchChart() {
		return betweenBatchPanel.getChart();
	}

	public TimerLabel getBetweenBatchTimerLabel() {
		return betweenBatchPanel.getTimerLabel();
	}

	public TitledPane getReferencePanel() {
		return referencePanel;
	}

	public Pane getReferenceContentPanel() {
		return referenceContentPanel;
	}

	public TitledPane getCommentsPanel() {
		return commentsPanel;
	}

	public Button getCommentConfigurationButton() {
		return commentConfigurationButton;
	}

	public VBox getUpcomingCommentsPanel() {
		return upcomingCommentsPanel;
	}

	public ControlToggleBar getControlToggleBar() {
		return controlToggleBar;
	}

	public ControlSlider getGasControl() {
		return gasControl;
	}

	public ControlSlider getAirflowControl() {
		return airflowControl;
	}

	public ControlSlider getSpeedControl() {
		return speedControl;
	}

	public Switch getReplaySwitch() {
		return replaySwitch;
	}

	public HBox getSourceStatusPanel() {
		return sourceStatusPanel;
	}

	public HBox getTimerPanel() {
		return timerPanel;
	}

	public TimerLabel getTimerLabel() {
		return timerLabel;
	}

	public TimerLabel getSecondaryTimerLabel() {
		return secondaryTimerLabel;
	}

	public PercentageLabel getPercentageLabel() {
		return percentageLabel;
	}

	public HBox getSwitchProfilePanel() {
		return switchProfilePanel;
	}

	public Label getProfileLabel() {
		return profileLabel;
	}

	public Button getSwitchProfileButton() {
		return switchProfileButton;
	}

	public TextFlow getStatusLabel() {
		return statusLabel;
	}

	public Button getPrimaryButton() {
		return primaryButton;
	}

	public Button getSecondaryButton() {
		return secondaryButton;
	}

}
