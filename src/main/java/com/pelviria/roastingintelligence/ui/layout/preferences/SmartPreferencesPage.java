/*
 * Edits the prediction, replay and automatic start/end detection settings through checkboxes and
 * integer spinners. Each control has a setter that loads a stored value and a getter that reads
 * the user's choice. The only link between controls is a binding that keeps the reset-gas form
 * title showing the current threshold in seconds.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;

/**
 * Preferences page: predictions, replay, auto detection.
 */
public class SmartPreferencesPage extends VBox {

    @FXML
    private CheckBox curvePredictionCheckBox;

    @FXML
    private CheckBox firstCrackPredictionCheckBox;

    @FXML
    private CheckBox flickPredictionCheckBox;

    @FXML
    private CheckBox replayCheckBox;

    @FXML
    private FormComponent resetGasComponent;

    @FXML
    private Spinner<Integer> resetGasThreshold;

    @FXML
    private CheckBox autoDetectionCheckBox;

    @FXML
    private Spinner<Integer> startThreshold;

    @FXML
    private Spinner<Integer> endThreshold;

    public SmartPreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // The title is recomputed each time the spinner value changes; for example, a value of 30
        // fills {0} and reads "... after 30 seconds". Because it is bound once here,
        // setResetGasThreshold needs no extra update.
        resetGasComponent.titleProperty().bind(Bindings.createStringBinding(
                () -> m_("Reset profile slider controls settings at end of roast cycle after {0} seconds", resetGasThreshold.getValue()),
                resetGasThreshold.valueProperty()));
    }

    public void setCurvePredictionEnabled(boolean enabled) {
        curvePredictionCheckBox.setSelected(enabled);
    }

    public boolean isCurvePredictionEnabled() {
        return curvePredictionCheckBox.isSelected();
    }

    public void setFirstCrackEnabled(boolean enabled) {
        firstCrackPredictionCheckBox.setSelected(enabled);
    }

    public boolean isFirstCrackPredictionEnabled() {
        return firstCrackPredictionCheckBox.isSelected();
    }

    public void setFlickPredictionEnabled(boolean enabled) {
        flickPredictionCheckBox.setSelected(enabled);
    }

    public boolean isFlickPredictionEnabled() {
        return flickPredictionCheckBox.isSelected();
    }

    public void setReplayEnabled(boolean enabled) {
        replayCheckBox.setSelected(enabled);
    }

    public boolean isReplayEnabled() {
        return replayCheckBox.isSelected();
    }

    public void setResetGasThreshold(int seconds) {
        // Setting the value through the factory also fires the title binding in the constructor.
        resetGasThreshold.getValueFactory().setValue(seconds);
    }

    public int getResetGasThreshold() {
        // The three spinner getters unbox their Integer value, so each spinner must hold one.
        return resetGasThreshold.getValue();
    }

    public void setAutoDetectionEnabled(boolean enabled) {
        // The threshold spinners below are set and read independently of this checkbox; nothing
        // here disables them.
        autoDetectionCheckBox.setSelected(enabled);
    }

    public boolean isAutoDetectionEnabled() {
        return autoDetectionCheckBox.isSelected();
    }

    public void setStartThreshold(int threshold) {
        startThreshold.getValueFactory().setValue(threshold);
    }

    public int getStartThreshold() {
        return startThreshold.getValue();
    }

    public void setEndThreshold(int threshold) {
        endThreshold.getValueFactory().setValue(threshold);
    }

    public int getEndThreshold() {
        return endThreshold.getValue();
    }
}
