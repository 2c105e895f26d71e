package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;

/**
 * A small "?" whose tooltip holds a hint.
 */
public class HintLabel extends Label {

    public HintLabel() {
        super("?");
        getStyleClass().add("hint-label");
    }
}
