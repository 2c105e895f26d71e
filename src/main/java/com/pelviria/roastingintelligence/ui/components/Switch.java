/*
 * Styles a toggle button as a switch, with onProperty as another name for its selected property
 * and toggle flipping it.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.ToggleButton;

/**
 * An on/off switch.
 */
public class Switch extends ToggleButton {

    public Switch() {
        getStyleClass().add("switch");
    }

    public BooleanProperty onProperty() {
        return selectedProperty();
    }

    public void toggle() {
        setSelected(!isSelected());
    }
}
