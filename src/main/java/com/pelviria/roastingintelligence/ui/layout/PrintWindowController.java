/*
 * Backs the custom-label print window: it fills and reads the printer, orientation, size and unit
 * controls, and hands the three button actions to handlers the caller sets. initialize installs
 * display converters and defaults (portrait, millimetres), and a unit listener converts the
 * entered width and height whenever the unit changes. The printer list arrives later through init,
 * and Print stays disabled until a printer is chosen.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.layout.preferences.PageSupport.converter;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller of the print window for custom labels: printer, orientation and the label size in
 * mm or in. Changing the unit converts the size.
 */
public class PrintWindowController implements Initializable {

    @FXML
    private ChoiceBox<Printer> printerChoice;

    @FXML
    private ChoiceBox<PageOrientation> orientationChoice;

    @FXML
    private Spinner<Double> widthSpinner;

    @FXML
    private Spinner<Double> heightSpinner;

    @FXML
    private ChoiceBox<Unit> unitChoice;

    @FXML
    private ButtonBase systemDialogueButton;

    @FXML
    private Button previewButton;

    @FXML
    private Button printButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // A null printer shows as an empty entry instead of throwing.
        printerChoice.setConverter(converter(printer -> printer == null ? "" : printer.getName()));
        orientationChoice.getItems().addAll(PageOrientation.values());
        // REVERSE_LANDSCAPE shows as "Reverse landscape"
        orientationChoice.setConverter(converter(o -> o == null ? "" : m_(StringUtils.capitalize(o.name().toLowerCase().replace('_', ' ')))));
        orientationChoice.setValue(PageOrientation.PORTRAIT);
        unitChoice.getItems().addAll(Unit.MM, Unit.IN);
        unitChoice.setConverter(converter(unit -> unit == null ? "" : m_(unit)));
        // Set before the listener below is added, so this first value triggers no conversion.
        unitChoice.setValue(Unit.MM);
        // Both sizes are passed from the previous unit to the new one through oldUnit.convert, so
        // the label keeps its physical size while the numbers change.
        unitChoice.valueProperty().addListener((observable, oldUnit, unit) -> {
            setWidth(oldUnit.convert(getWidth(), unit));
            setHeight(oldUnit.convert(getHeight(), unit));
        });
        // The binding keeps Print disabled while no printer is selected, including before init
        // supplies the list.
        printButton.disableProperty().bind(printerChoice.valueProperty().isNull());
    }

    public void init(ObservableSet<Printer> printers) {
        // initialize leaves the printer list empty, so this must be called before a printer can be
        // chosen.
        printerChoice.getItems().setAll(printers);
    }

    public void setSelectedPrinter(Printer printer) {
        printerChoice.setValue(printer);
    }

    public Printer getSelectedPrinter() {
        return printerChoice.getValue();
    }

    public void setOrientation(PageOrientation orientation) {
        orientationChoice.setValue(orientation);
    }

    public PageOrientation getOrientation() {
        return orientationChoice.getValue();
    }

    public void setWidth(double width) {
        // Goes through the spinner's value factory, so its own range and conversion apply to the
        // stored value.
        widthSpinner.getValueFactory().setValue(width);
    }

    public double getWidth() {
        // Unboxes the spinner's Double; a null value would throw NullPointerException.
        return widthSpinner.getValue();
    }

    public void setHeight(double height) {
        heightSpinner.getValueFactory().setValue(height);
    }

    public double getHeight() {
        return heightSpinner.getValue();
    }

    public Unit getUnit() {
        return unitChoice.getValue();
    }

    /**
     * Replaces any handler set before; each button holds one handler.
     */
    public void setOnSwitchToSystemDialogue(EventHandler<ActionEvent> handler) {
        systemDialogueButton.setOnAction(handler);
    }

    public void setOnPreview(EventHandler<ActionEvent> handler) {
        previewButton.setOnAction(handler);
    }

    public void setOnPrint(EventHandler<ActionEvent> handler) {
        printButton.setOnAction(handler);
    }
}
