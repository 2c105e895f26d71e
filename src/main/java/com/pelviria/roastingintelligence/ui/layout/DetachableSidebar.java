package com.pelviria.roastingintelligence.ui.layout;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

/**
 * Base of the sidebars shown in the SlidingPanel. Subclasses load their own view
 * (JavaFxUtil.loadComponent(this)) and call super.initialize first.
 */
public class DetachableSidebar extends VBox implements Initializable {

	public DetachableSidebar() {
		getStyleClass().add("sidebar");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Only nodes that take part in layout take up room in the sliding panel.
		managedProperty().bind(visibleProperty());
	}

}
