/*
 * A JavaFX sidebar that loads its layout from FXML in the constructor and wires it up in
 * initialize once the @FXML fields are injected. It shows a list of production entries. When the
 * list allows multiple selection, a bulk action bar appears with a selection counter, a
 * select-all/clear toggle and a print button that is enabled only for synced roasts. An info box
 * with random shortcuts replaces the list whenever the list is hidden. It also holds a worker
 * combo box, user info and last-synced text, and a sync status icon. Toggle buttons given as
 * default FXML children go into a horizontal bar and are stretched to share its width.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static javafx.beans.binding.Bindings.createBooleanBinding;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.model.Roast;
import org.girod.javafx.svgimage.SVGImage;

/**
 * Child nodes written inside this element in FXML are added to getToggleButtons(), which is the
 * children list of toggleButtonBar.
 */
@DefaultProperty("toggleButtons")
public class ProductionSidebar extends DetachableSidebar implements Initializable {

	/**
	 * macOS users see Cmd and all other systems see Ctrl; this label is used in the list hints
	 * tooltip.
	 */
	private static final String SHORTCUT_CLICK = SystemUtils.IS_OS_MAC
		? m_("Cmd+Click")
		: m_("Ctrl+Click");

	/**
	 * These icons are shared by all instances; isSyncSuccessful compares the current graphic
	 * against ICON_ONLINE, so set the icon through setSyncSuccessful.
	 */
	private static final SVGImage ICON_ONLINE = Icon.ONLINE.load("icon--success");
	private static final SVGImage ICON_OFFLINE = Icon.OFFLINE.load("icon--error");

	/**
	 * This entry is always placed first in the worker list, ahead of the workers passed in.
	 */
	public static final String CURRENT_USER_SELECTION = m_("Default (Current user)");

	@FXML
	protected HBox toggleButtonBar;

	@FXML
	private ListView<Object> listView;

	@FXML
	private Pane bulkActionBar;

	@FXML
	private Button bulkSelectButton;

	@FXML
	private Button bulkPrintButton;

	@FXML
	private HintLabel productionListHintsLabel;

	@FXML
	private Label syncIcon;

	@FXML
	private StackPane userPane;

	@FXML
	private ComboBox<String> workerSelect;

	@FXML
	private VBox infoBox;

	@FXML
	private RandomShortcutPane randomShortcutPane;

	private final StringProperty userInfo = new SimpleStringProperty();

	private final StringProperty lastSyncedProperty = new SimpleStringProperty();

	/**
	 * Shows a count of zero until the selection listener fires for the first time.
	 */
	private final StringProperty numSelected = new SimpleStringProperty(m_("{0} selected", 0));

	public ProductionSidebar() {
		super();

		// The listener below reads toggleButtonBar, so this load must have injected it first.
		JavaFxUtil.loadComponent(this);

		toggleButtonBar.getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> {
			while (c.next()) {
				c
					.getAddedSubList()
					.forEach(n -> {
						// Each added button grows horizontally, so the buttons share the bar's
						// width evenly.
						HBox.setHgrow(n, Priority.ALWAYS);
					});
			}
		});
	}

	@Override
	public void initialize (URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		// Update selection-related UI components
		listView
			.getSelectionModel()
			.getSelectedItems()
			.addListener((ListChangeListener.Change<? extends Object> c) -> {
				// The count comes from the selected indices; it does not check what type each item
				// is.
				var selectionSize = listView.getSelectionModel().getSelectedIndices().size();

				numSelected.set(m_("{0} selected", selectionSize));

				// Only Roast items with isSynced() true count as printable. For example, two
				// unsynced roasts plus one non-Roast item give 0, which disables printing.
				var printableSize = listView
					.getSelectionModel()
					.getSelectedItems()
					.stream()
					.filter(i -> i instanceof Roast)
					.map(i -> (Roast) i)
					.filter(r -> r.isSynced())
					.count();
				bulkPrintButton.setDisable(printableSize == 0);
			});

		// The binding is re-evaluated when selectionModeProperty changes, so switching to MULTIPLE
		// shows the bar and any other mode hides it.
		bulkActionBar
			.visibleProperty()
			.bind(
				createBooleanBinding(
					() -> listView.getSelectionModel().getSelectionMode() == SelectionMode.MULTIPLE,
					listView.getSelectionModel().selectionModeProperty()
				)
			);

		bulkSelectButton.setOnAction(e -> {
			// Acts as a toggle: with nothing selected it selects everything, and with any
			// selection, even one item, it clears it.
			if (listView.getSelectionModel().getSelectedIndices().size() == 0) {
				listView.getSelectionModel().selectAll();
			} else {
				listView.getSelectionModel().clearSelection();
			}
		});

		// Add tooltip
		Tooltip tooltip = new Tooltip(
			String.format("•" + " %s: %s\n", SHORTCUT_CLICK, m_("Select/deselect a single entry")) +
			String.format("•" + " %s: %s\n", m_("Shift+Up/Down"), m_("Select multiple adjacent entries")) +
			String.format("•" + " %s: %s\n", m_("Double-click"), m_("Edit an entry")) +
			String.format("•" + " %s", m_("Click the dots (...) for more options"))
		);
		// The tooltip stays up long enough to read all four hint lines.
		tooltip.setShowDuration(Duration.seconds(30));
		productionListHintsLabel.setTooltip(tooltip);

		// Because we set the visibility on the listview and info box, we
		// need to make sure they take up 0 space on the screen when they are not visible
		listView.managedProperty().bind(listView.visibleProperty());
		// Managed is bound to visible, so a hidden node takes no layout space. Together with the
		// binding below, exactly one of the list and the info box is laid out.
		infoBox.managedProperty().bind(infoBox.visibleProperty());

		// Show the info box whenever the listview is hidden
		infoBox.visibleProperty().bind(listView.visibleProperty().not());

		// Show other shortcuts when the info box visibility changes or the sidebar becomes visible
		infoBox
			.visibleProperty()
			.addListener((observable, oldValue, newValue) -> randomShortcutPane.update());
		// Shortcuts are refreshed only when the sidebar becomes visible, not when it hides.
		this.visibleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				randomShortcutPane.update();
			}
		});

		// Set the switch icon on all buttons in the user selection pane
		JavaFxUtil
			.newRecursiveChildrenStream(userPane, Button.class)
			.forEach(b -> b.setGraphic(Icon.SWITCH.load()));
	}

	public RandomShortcutPane getRandomShortcutPane () {
		return randomShortcutPane;
	}

	public ObservableList<Node> getToggleButtons () {
		return toggleButtonBar.getChildren();
	}

	public ReadOnlyObjectProperty<String> workerProperty() {
		return workerSelect.getSelectionModel().selectedItemProperty();
	}

	public String getWorker() {
		return workerSelect.getValue();
	}

	public void setWorker(String worker) {
		workerSelect.setValue(worker);
	}

	public StringProperty userInfoProperty() {
		return userInfo;
	}

	public String getUserInfo() {
		return userInfo.get();
	}

	public void setUserInfo(String userInfo) {
		this.userInfo.set(userInfo);
	}

	public StringProperty lastSyncedProperty() {
		return lastSyncedProperty;
	}

	public String getLastSynced() {
		return lastSyncedProperty.get();
	}

	public ReadOnlyStringProperty numSelectedProperty() {
		return numSelected;
	}

	public String getNumSelected() {
		return numSelected.get();
	}

	public Button getBulkPrintButton() {
		return bulkPrintButton;
	}

	public boolean isSyncSuccessful() {
		// Returns true only while the graphic is the shared ICON_ONLINE; a null graphic or
		// ICON_OFFLINE gives false.
		return ICON_ONLINE.equals(this.syncIcon.getGraphic());
	}

	public void setSyncSuccessful(boolean syncSuccessful) {
		this.syncIcon.setGraphic(syncSuccessful ? ICON_ONLINE : ICON_OFFLINE);
	}

	public ListView<Object> getListView() {
		return listView;
	}

	@FXML
	protected void toggleUserPane() {
		// Flips the visibility of every child of userPane, so children that start in opposite
		// states swap which one is shown.
		userPane.getChildren().stream().forEach(c -> c.setVisible(!c.isVisible()));
	}

	public void populateWorkerSelection(Collection<String> workers, String currentWorker) {
		// If the worker selection is visible, toggle back
		if (workerSelect.getParent().isVisible()) {
			toggleUserPane();
		}

		// Add workers
		ObservableList<String> items = FXCollections.observableArrayList();
		// For example, workers [A, B] produce [Default (Current user), A, B]. Duplicates in the
		// input are kept.
		items.add(CURRENT_USER_SELECTION);
		items.addAll(workers);
		workerSelect.setItems(items);
		workerSelect.getSelectionModel().select(currentWorker);

		// Line spacing is reapplied after the combo box items have been replaced.
		JavaFxUtil.setDefaultLineSpacing(this);
	}

}
