/*
 * Offers three mutually exclusive toggle buttons in one group and keeps exactly one of them
 * selected. "Show all" starts selected, and a group listener selects the previous button again
 * whenever a click would leave the group empty. Callers read the state through the three getters
 * and react to each button's selection themselves.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

/**
 * Chooses which control sliders are shown: all, gas only or none. One choice is always selected.
 */
public class ControlToggleBar extends HBox {
    /**
     * Declared before the buttons because their initializers call create, which reads this field.
     * If it were placed after them, it would still be null at that point and the buttons would
     * join no group.
     */
    private final ToggleGroup group = new ToggleGroup();
    private final ToggleButton showAll = create(m_("Show all"));
    private final ToggleButton gas = create(m_("Gas"));
    private final ToggleButton hideAll = create(m_("Hide all"));

    public ControlToggleBar() {
        getChildren().addAll(showAll, gas, hideAll);
        showAll.setSelected(true);
        group.selectedToggleProperty().addListener((o, oldValue, newValue) -> {
            if (newValue == null) {
                oldValue.setSelected(true);
            }
        });
        getStyleClass().add("control-toggle-bar");
    }

    private ToggleButton create(String text) {
        ToggleButton button = new ToggleButton(text);
        button.setToggleGroup(group);
        return button;
    }

    public ToggleButton getToggleButtonShowAll() {
        return showAll;
    }

    public ToggleButton getToggleButtonGas() {
        return gas;
    }

    public ToggleButton getToggleButtonHideAll() {
        return hideAll;
    }
}
