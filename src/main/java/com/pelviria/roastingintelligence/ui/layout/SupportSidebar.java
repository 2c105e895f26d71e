package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Form for a support ticket: subject, description and a submit button whose action the
 * controller sets.
 */
public class SupportSidebar extends DetachableSidebar {

	@FXML
	private TextField subjectField;

	@FXML
	private TextArea descriptionField;

	@FXML
	private Button submitButton;

	public SupportSidebar() {
		super();

		JavaFxUtil.loadComponent(this);
	}

	public Button getSubmitButton() {
		return submitButton;
	}

	public String getSubject() {
		return subjectField.getText();
	}

	public String getDescription() {
		return descriptionField.getText();
	}

	/**
	 * Empties the form after a ticket was created.
	 */
	public void reset() {
		subjectField.clear();
		descriptionField.clear();
	}

}
