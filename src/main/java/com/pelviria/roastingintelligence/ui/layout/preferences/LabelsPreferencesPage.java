/*
 * Edits the print label settings: font size, QR code position, label style, and the
 * section-to-item mapping, whose rows are built at run time in mappingGrid. Setters fill the
 * controls and getters read them. printTestLabel copies the current getter values into a fresh
 * Preferences object and prints a sample roast through the function given to setPrintFunction, so
 * the user sees the settings before they are saved.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.c_;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Preferences page: print labels. The label style is CARD or DETAILED, the QR code position TOP,
 * BOTTOM or NONE; the mapping assigns an item of the roast (RoastLabel.ITEMS) to each section.
 */
public class LabelsPreferencesPage extends VBox {

    @FXML
    private Spinner<Integer> printFontSize;

    @FXML
    private ChoiceBox<String> qrCodePositionChoice;

    @FXML
    private ChoiceBox<String> labelStyleChoice;

    @FXML
    private GridPane mappingGrid;

    /**
     * Keyed by section in the TreeMap's sorted order, so getPrintLabelMapping returns sections
     * sorted and each row's choice can be found again.
     */
    private final Map<String, ChoiceBox<String>> mappingChoices = new LinkedHashMap<>();

    private BiConsumer<AppModel, Roast[]> printFunction;

    public LabelsPreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // Stored values are the upper-case names. The converter turns "BOTTOM" into "Bottom" and
        // translates it with a context note.
        qrCodePositionChoice.getItems().addAll("TOP", "BOTTOM", "NONE");
        qrCodePositionChoice.setConverter(PageSupport.converter(
                p -> p == null ? "" : c_("Option for placement of QR code", StringUtils.capitalize(p.toLowerCase()))));
        labelStyleChoice.getItems().addAll("CARD", "DETAILED");
        // Any style other than "CARD" gets the detailed text.
        labelStyleChoice.setConverter(PageSupport.converter(
                s -> s == null ? "" : "CARD".equals(s) ? m_("Card (up to 5 slots)") : m_("Detailed (up to 12 slots)")));
    }

    public void setPrintLabelFontSize(int size) {
        printFontSize.getValueFactory().setValue(size);
    }

    public int getPrintFontSize() {
        // The spinner's Integer value is unboxed, so the spinner must hold a value.
        return printFontSize.getValue();
    }

    public void setPrintLabelQrCodePosition(String position) {
        qrCodePositionChoice.setValue(position);
    }

    public String getPrintLabelQrCodePosition() {
        return qrCodePositionChoice.getValue();
    }

    public void setPrintLabelStyle(String style) {
        labelStyleChoice.setValue(style);
    }

    public String getPrintLabelStyle() {
        return labelStyleChoice.getValue();
    }

    /**
     * One row per section of the mapping (RoastLabel's default one when empty); a section without
     * an item is left out.
     */
    public void setPrintLabelMapping(Map<String, String> mapping) {
        // Both are cleared so that a second call replaces the rows instead of adding to them.
        mappingChoices.clear();
        mappingGrid.getChildren().clear();
        // The TreeMap copy sorts sections by name, and null or empty input falls back to the
        // default mapping.
        new TreeMap<>(mapping == null || mapping.isEmpty() ? RoastLabel.DEFAULT_MAPPING : mapping).forEach((section, item) -> {
            ChoiceBox<String> choice = new ChoiceBox<>();
            // The leading null entry is shown as "None"; choosing it drops the section from
            // getPrintLabelMapping.
            choice.getItems().add(null);
            choice.getItems().addAll(RoastLabel.ITEMS);
            // the item "roastNotes" shows as "Roast notes"
            choice.setConverter(PageSupport.converter(i -> i == null ? m_("None")
                    : m_(StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(i), ' ').toLowerCase()))));
            choice.setValue(item);
            mappingChoices.put(section, choice);
            // The size is read after the put, so the first section lands in grid row 1.
            mappingGrid.addRow(mappingChoices.size(), new Label(section), choice);
        });
    }

    public Map<String, String> getPrintLabelMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        mappingChoices.forEach((section, choice) -> {
            // Sections set to None are left out. If every section is None the result is empty, and
            // passing that back to setPrintLabelMapping shows the default mapping again.
            if (choice.getValue() != null) {
                mapping.put(section, choice.getValue());
            }
        });
        return mapping;
    }

    public void setPrintFunction(BiConsumer<AppModel, Roast[]> printFunction) {
        this.printFunction = printFunction;
    }

    /**
     * Prints a label of an empty roast with the settings as they are on this page.
     */
    @FXML
    private void printTestLabel(ActionEvent event) {
        // Builds settings only from this page, so unsaved edits are printed and the stored
        // preferences are not touched.
        Preferences preferences = new Preferences();
        preferences.setPrintFontSize(getPrintFontSize());
        preferences.setPrintQrCodePosition(getPrintLabelQrCodePosition());
        preferences.setPrintLabelStyle(getPrintLabelStyle());
        preferences.setPrintLabelMapping(getPrintLabelMapping());
        AppModel model = new AppModel(null);
        model.setPreferences(preferences);
        model.setData(new Data());
        Roast roast = new Roast();
        roast.setStartDate(new Date());
        roast.getLot().setIdTag(m_("ID-Tag"));
        // printFunction is called without a check, so setPrintFunction must run before the test
        // button is used.
        printFunction.accept(model, new Roast[] { roast });
    }
}
