/*
 * Builds two stacked labels from the given title and value, each with its own style class, and
 * turns on wrapping for the value so long text breaks into lines.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A value under its title.
 */
public class TitledValueLabel extends VBox {

    public TitledValueLabel(String title, String value) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titled-value-label__title");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("titled-value-label__value");
        valueLabel.setWrapText(true);
        getChildren().addAll(titleLabel, valueLabel);
        getStyleClass().add("titled-value-label");
    }
}
