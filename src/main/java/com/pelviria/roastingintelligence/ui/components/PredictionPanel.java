/*
 * Lays out a caption and three independent toggle buttons, one for each prediction. It hands out
 * each button's selected, visible and disable properties so outside code can bind them. The
 * buttons are not grouped, so any combination can be on at once.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

/**
 * On/off toggles of the smart predictions: bean curve, first crack and flick.
 */
public class PredictionPanel extends HBox {
    private final ToggleButton bean = create(m_("Curve"));
    private final ToggleButton firstCrack = create(m_("First crack"));
    private final ToggleButton flick = create(m_("Flick"));

    public PredictionPanel() {
        getChildren().addAll(new Label(m_("Prediction:")), bean, firstCrack, flick);
        getStyleClass().add("prediction-panel");
    }

    private static ToggleButton create(String text) {
        ToggleButton button = new ToggleButton(text);
        // Binding managed to visible makes a hidden toggle take no room in the row, so the
        // remaining ones close up. Visibility must be changed through the property, since managed
        // can no longer be set directly.
        button.managedProperty().bind(button.visibleProperty());
        return button;
    }

    /**
     * These return the buttons' own properties, so binding to them or setting them changes the
     * button directly.
     */
    public BooleanProperty beanPredictionOnProperty() {
        return bean.selectedProperty();
    }

    public BooleanProperty firstCrackPredictionOnProperty() {
        return firstCrack.selectedProperty();
    }

    public BooleanProperty flickPredictionOnProperty() {
        return flick.selectedProperty();
    }

    public BooleanProperty beanPredictionVisibleProperty() {
        return bean.visibleProperty();
    }

    public BooleanProperty firstCrackPredictionVisibleProperty() {
        return firstCrack.visibleProperty();
    }

    public BooleanProperty flickPredictionVisibleProperty() {
        return flick.visibleProperty();
    }

    public BooleanProperty beanPredictionDisableProperty() {
        return bean.disableProperty();
    }

    public BooleanProperty firstCrackPredictionDisableProperty() {
        return firstCrack.disableProperty();
    }

    public BooleanProperty flickPredictionDisableProperty() {
        return flick.disableProperty();
    }
}
