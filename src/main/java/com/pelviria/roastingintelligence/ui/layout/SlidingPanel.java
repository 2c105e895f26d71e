package com.pelviria.roastingintelligence.ui.layout;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * Holds the sidebars and shows at most one of them; the panel itself is visible only while a
 * sidebar is open.
 */
public class SlidingPanel extends StackPane {

	public SlidingPanel() {
		getStyleClass().add("sliding-panel");
		setVisible(false);
		managedProperty().bind(visibleProperty());
		getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> {
			while (c.next()) {
				c.getAddedSubList().forEach(n -> n.setVisible(false));
			}
		});
	}

	/**
	 * Opens the given sidebar, or closes the panel if that sidebar is the one shown.
	 */
	public void toggleSlidingPanel(Node sidebar) {
		boolean open = !(isVisible() && sidebar.isVisible());
		getChildren().forEach(c -> c.setVisible(open && c == sidebar));
		setVisible(open);
	}

}
