/*
 * Holds two integer spinners, the rate of rise smoothing and the rate of rise time in seconds,
 * with setters that fill them and getters that read them back.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;

/**
 * Preferences page: rate of rise smoothing and its time expression (seconds).
 */
public class RorPreferencesPage extends VBox {

    @FXML
    private Spinner<Integer> rorSmoothing;

    @FXML
    private Spinner<Integer> ror;

    public RorPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    public void setRorSmoothing(int smoothing) {
        rorSmoothing.getValueFactory().setValue(smoothing);
    }

    public int getRorSmoothing() {
        // The Integer value is unboxed, so the spinner must hold a value.
        return rorSmoothing.getValue();
    }

    public void setRor(int ror) {
        this.ror.getValueFactory().setValue(ror);
    }

    public int getRor() {
        return ror.getValue();
    }
}
