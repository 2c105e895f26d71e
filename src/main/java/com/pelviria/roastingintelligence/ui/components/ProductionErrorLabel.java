package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.scene.control.Label;

/**
 * Takes the place of a production entry that could not be loaded.
 */
public class ProductionErrorLabel extends Label {

    public ProductionErrorLabel(String message) {
        super(message, Icon.WARNING.load());
        getStyleClass().add("production-error-label");
    }
}
