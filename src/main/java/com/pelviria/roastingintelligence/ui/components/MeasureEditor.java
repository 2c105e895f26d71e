/*
 * Pairs a growing text field with a unit label and converts between its text and numbers with the
 * shared measure number format. The highlight property drives the input's :highlight pseudo class
 * through a listener. setUnit keeps the stored unit and its translated label in step.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;

import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A number input followed by its unit. A highlighted input is marked with the :highlight pseudo
 * class.
 */
public class MeasureEditor extends HBox {
    private static final PseudoClass HIGHLIGHT = PseudoClass.getPseudoClass("highlight");

    private final TextField input = new TextField();
    private final Label unitLabel = new Label();
    private final BooleanProperty highlight = new SimpleBooleanProperty();
    private final NumberFormat format = MeasureFormat.getInstance().getNumberFormat();
    private Unit unit;

    public MeasureEditor() {
        HBox.setHgrow(input, Priority.ALWAYS);
        // The pseudo class follows only later changes; the property starts false, which matches
        // the field's initial state.
        highlight.addListener((o, oldValue, newValue) -> input.pseudoClassStateChanged(HIGHLIGHT, newValue));
        getChildren().addAll(input, unitLabel);
        getStyleClass().add("measure-editor");
    }

    public TextField getInput() {
        return input;
    }

    public BooleanProperty highlightProperty() {
        return highlight;
    }

    /**
     * Writes the number into the input; null clears it.
     */
    public void setValue(Number value) {
        input.setText(value != null ? format.format(value) : "");
    }

    /**
     * The number at the start of the input, null when there is none.
     */
    public Number getValue() {
        String text = input.getText();
        // Parsing with a ParsePosition stops at the first character it cannot read and returns
        // null if nothing parses. With a format that uses a decimal point, "12.5 kg" gives 12.5
        // and "kg" gives null. Blank or null text returns null before any parsing.
        return text == null || text.isBlank() ? null : format.parse(text.trim(), new ParsePosition(0));
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
        unitLabel.setText(unit != null ? Messages.m_(unit) : "");
    }

    public Unit getUnit() {
        return unit;
    }
}
