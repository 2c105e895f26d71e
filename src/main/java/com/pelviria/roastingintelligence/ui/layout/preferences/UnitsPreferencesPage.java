/*
 * Chooses five units: weight, temperature, pressure and two roast value units. Each setter selects
 * a unit and each getter returns the selection, which is null after reset.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

/**
 * Preferences page: units.
 */
public class UnitsPreferencesPage extends VBox {

    @FXML
    private ChoiceBox<Unit> weightUnit;

    @FXML
    private ChoiceBox<Unit> temperatureUnit;

    @FXML
    private ChoiceBox<Unit> pressureUnit;

    @FXML
    private ChoiceBox<Unit> roastValueUnit;

    @FXML
    private ChoiceBox<Unit> roastValue2Unit;

    public UnitsPreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // The first three choices are limited to fitting units, while both roast value choices
        // offer every Unit constant.
        weightUnit.getItems().addAll(Unit.KILOGRAM, Unit.GRAM, Unit.POUND);
        temperatureUnit.getItems().addAll(Unit.CELSIUS, Unit.FAHRENHEIT);
        pressureUnit.getItems().addAll(Unit.PASCAL, Unit.MILLIBAR, Unit.INCH_OF_WATER);
        roastValueUnit.getItems().addAll(Unit.values());
        roastValue2Unit.getItems().addAll(Unit.values());
        for (ChoiceBox<Unit> choice : choices()) {
            // One converter shape serves all five choices: null shows as empty text, and any unit
            // shows as its translated toString text.
            choice.setConverter(PageSupport.converter(u -> u == null ? "" : m_(u.toString())));
        }
    }

    private List<ChoiceBox<Unit>> choices() {
        // List.of rejects null elements, so this works only after the @FXML fields are injected. A
        // new list is built on each call.
        return List.of(weightUnit, temperatureUnit, pressureUnit, roastValueUnit, roastValue2Unit);
    }

    public void reset() {
        // Clears every selection so all five choices show empty text and their getters return
        // null.
        choices().forEach(choice -> choice.setValue(null));
    }

    public void setWeightUnit(Unit unit) {
        weightUnit.setValue(unit);
    }

    public Unit getWeightUnit() {
        return weightUnit.getValue();
    }

    public void setTemperatureUnit(Unit unit) {
        temperatureUnit.setValue(unit);
    }

    public Unit getTemperatureUnit() {
        return temperatureUnit.getValue();
    }

    public void setPressureUnit(Unit unit) {
        pressureUnit.setValue(unit);
    }

    public Unit getPressureUnit() {
        return pressureUnit.getValue();
    }

    public void setRoastValueUnit(Unit unit) {
        roastValueUnit.setValue(unit);
    }

    public Unit getRoastValueUnit() {
        return roastValueUnit.getValue();
    }

    public void setRoastValue2Unit(Unit unit) {
        roastValue2Unit.setValue(unit);
    }

    public Unit getRoastValue2Unit() {
        return roastValue2Unit.getValue();
    }
}
