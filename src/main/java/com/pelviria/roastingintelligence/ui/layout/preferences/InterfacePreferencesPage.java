/*
 * Shows the timer type and three on/off options. The setters load stored values into the controls
 * and the getters read back the user's choices, so a caller fills the page before showing it and
 * reads it afterwards.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;

/**
 * Preferences page: timers, sounds, confirmations.
 */
public class InterfacePreferencesPage extends VBox {

    @FXML
    private ChoiceBox<AppModel.TimerType> timerTypeChoice;

    @FXML
    private CheckBox soundAlarmCheckBox;

    @FXML
    private CheckBox stopConfirmationCheckBox;

    @FXML
    private CheckBox betweenBatchCheckBox;

    public InterfacePreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // Every TimerType constant is offered, in declaration order.
        timerTypeChoice.getItems().addAll(AppModel.TimerType.values());
        // NONE, DEVELOPMENT, MODULATION show as "None", "Development", "Modulation"
        timerTypeChoice.setConverter(PageSupport.converter(t -> t == null ? "" : m_(StringUtils.capitalize(t.name().toLowerCase()))));
    }

    public void setTimerType(AppModel.TimerType type) {
        // A null type leaves the choice empty, which the converter shows as an empty string.
        timerTypeChoice.setValue(type);
    }

    public AppModel.TimerType getTimerType() {
        return timerTypeChoice.getValue();
    }

    /**
     * Each checkbox pair below maps one boolean preference straight onto the box's selected state,
     * with no other side effect.
     */
    public void setSoundAlarmOnEventsEnabled(boolean enabled) {
        soundAlarmCheckBox.setSelected(enabled);
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return soundAlarmCheckBox.isSelected();
    }

    public void setStopRoastingConfirmationEnabled(boolean enabled) {
        stopConfirmationCheckBox.setSelected(enabled);
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopConfirmationCheckBox.isSelected();
    }

    public void setBetweenBatchProtocolEnabled(boolean enabled) {
        betweenBatchCheckBox.setSelected(enabled);
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchCheckBox.isSelected();
    }
}
