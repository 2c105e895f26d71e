/*
 * Shows the machine's worker tasks as a list of check boxes. Clicking a cell's check box builds a
 * fresh WorkerTask with the item's id and text and the new done state, and commits it as a list
 * edit. Whatever happens to that edit is up to the list's onEditCommit handler.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * The worker tasks of the machine. Ticking a task commits an edit with a done copy of it, which
 * the controller's onEditCommit handler stores and syncs.
 */
public class TasksSidebar extends DetachableSidebar {

	@FXML
	private ListView<WorkerTask> listView;

	public TasksSidebar() {
		super();

		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		// Editing must be on: otherwise startEdit in a cell does nothing and commitEdit fires no
		// commit event.
		listView.setEditable(true);
		listView.setCellFactory(v -> new ListCell<WorkerTask>() {
			private final CheckBox checkBox = new CheckBox();

			{
				checkBox.setWrapText(true);
				checkBox.setOnAction(e -> {
					// A new object rather than the cell's item, so the item in the list is not
					// changed here.
					WorkerTask task = new WorkerTask();
					task.setId(getItem().getId());
					task.setText(getItem().getText());
					task.setDone(checkBox.isSelected());
					// startEdit comes first because commitEdit only acts while the cell is
					// editing.
					startEdit();
					commitEdit(task);
				});
			}

			@Override
			protected void updateItem(WorkerTask item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused across rows, so empty ones must drop the graphic left by an
				// earlier item.
				if (empty || item == null) {
					setGraphic(null);
				} else {
					checkBox.setText(item.getText());
					checkBox.setSelected(item.isDone());
					setGraphic(checkBox);
				}
			}
		});
	}

	public ListView<WorkerTask> getListView() {
		return listView;
	}

}
