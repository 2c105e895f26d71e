/*
 * A detachable sidebar that keeps a list view of roasting comments in step with a RecordingModel
 * and shows an info box with shortcut hints when the list is empty. init loads the model's
 * comments and then registers the sidebar as its comment listener. The listener callbacks may
 * arrive on any thread, so each one moves its work onto the FX thread and then calls the shared
 * update step, which sorts, redraws and switches between list and info box.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RecordingModel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Lists the comments of the current roast or between-batch log in time order and follows their
 * changes.
 */
public class CommentsSidebar extends DetachableSidebar implements CommentListener {

	@FXML
	private ListView<RoastingComment> listView;

	@FXML
	private VBox infoBox;

	@FXML
	private RandomShortcutPane randomShortcutPane;

	public CommentsSidebar() {
		super();

		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		// The time is in milliseconds and is shown as m:ss, for example 125000 gives "2:05"; a
		// comment with no text shows the localized name of its event instead.
		listView.setCellFactory(v -> new ListCell<RoastingComment>() {
			@Override
			protected void updateItem(RoastingComment item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : String.format("%d:%02d  %s", item.getTime() / 60000,
						item.getTime() / 1000 % 60, item.getText() != null ? item.getText() : Messages.m_(item.getEvent())));
			}
		});
		// Hidden nodes take no room, and the info box is visible exactly when the list is not, so
		// only one of them fills the sidebar.
		listView.managedProperty().bind(listView.visibleProperty());
		infoBox.managedProperty().bind(infoBox.visibleProperty());
		infoBox.visibleProperty().bind(listView.visibleProperty().not());
		// The shortcut pane draws a new selection each time the info box appears or disappears.
		infoBox.visibleProperty().addListener((observable, oldValue, newValue) -> randomShortcutPane.update());
	}

	public RandomShortcutPane getRandomShortcutPane() {
		return randomShortcutPane;
	}

	/**
	 * Shows the comments of the model and registers as its comment listener.
	 */
	public void init(RecordingModel model) {
		// The comments are loaded before the listener is registered, so later add, update and
		// remove events apply to a list that already holds the model's comments.
		listView.getItems().setAll(model.getComments());
		update();
		model.addCommentListener(this);
	}

	@Override
	public void commentAdded(RoastingComment comment) {
		runOnFx(() -> {
			listView.getItems().add(comment);
			update();
		});
	}

	@Override
	public void commentUpdated(RoastingComment comment) {
		// An updated comment is already in the list, so only a re-sort and redraw are needed to
		// show its new time or text.
		runOnFx(this::update);
	}

	@Override
	public void commentRemoved(RoastingComment comment) {
		runOnFx(() -> {
			listView.getItems().remove(comment);
			update();
		});
	}

	/**
	 * Sorts by time, forces the cells to redraw (an updated item is the same object, so the list
	 * would not notice the change itself) and hides the list when it is empty, which in turn shows
	 * the info box.
	 */
	private void update() {
		listView.getItems().sort(new RoastingComment.TimeComparator());
		listView.refresh();
		listView.setVisible(!listView.getItems().isEmpty());
	}

	/**
	 * JavaFX nodes may only be changed on the FX application thread; on that thread the work runs
	 * at once, otherwise it is queued with Platform.runLater.
	 */
	private static void runOnFx(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

}
