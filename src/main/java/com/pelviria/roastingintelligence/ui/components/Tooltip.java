package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

/**
 * A tooltip, optionally naming the keyboard shortcut of its action.
 */
public class Tooltip extends javafx.scene.control.Tooltip {

    public Tooltip(String text) {
        super(text);
    }

    public Tooltip(String text, KeyboardShortcut shortcut) {
        super(text + " (" + shortcut.getKeyCodeCombination().getDisplayText() + ")");
    }
}
