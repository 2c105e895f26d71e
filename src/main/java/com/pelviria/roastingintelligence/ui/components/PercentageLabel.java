/*
 * Shows a caption above a value formatted as a percentage with exactly one fraction digit. It
 * reuses the timer label style classes so it looks like TimerLabel.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.text.NumberFormat;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A caption over a percentage.
 */
public class PercentageLabel extends VBox {
    private final Label caption = new Label();
    private final Label percentage = new Label();
    private final NumberFormat format = NumberFormat.getPercentInstance();

    public PercentageLabel() {
        // Setting both the minimum and the maximum to one digit means 0.2 prints as 20.0 rather
        // than 20, and 0.2156 rounds to 21.6.
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        caption.getStyleClass().add("timer-label__caption");
        percentage.getStyleClass().add("timer-label__time");
        getChildren().addAll(caption, percentage);
        getStyleClass().add("percentage-label");
    }

    public void setText(String text) {
        caption.setText(text);
    }

    /**
     * Shows a fraction as a percentage, e.g. 0.215 as 21.5 %.
     */
    public void setPercentage(double fraction) {
        percentage.setText(format.format(fraction));
    }
}
