/*
 * Drives the preferences window: each tab holds a ScrollPane whose content is a page, and the form
 * rows (FormComponent) are found by walking each page's node tree. At initialize each row gets a
 * hint Text, chosen by whether the row carries the restart style class. A listener on every
 * recognised input under the row adds that hint to the row's notes when its value changes. Callers
 * fetch or select pages by class, wire the Save and Cancel buttons, and call resetChangeLabels to
 * take the hints away again. setDisablePartially locks every row except those with the roasting
 * style class.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller of the preferences window: one tab per page, Save and Cancel. A form row whose value
 * the user changes shows a change label until resetChangeLabels.
 */
public class PreferencesWindowController implements Initializable {

    /** Style class of the form rows that stay enabled during a roast (chart axes). */
    private static final String ROASTING_STYLE_CLASS = "form-component--roasting";

    /** Style class of the form rows whose changes need a restart. */
    private static final String RESTART_STYLE_CLASS = "form-component--restart";

    @FXML
    private TabPane tabPane;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    /**
     * Hint text per form row, kept so resetChangeLabels removes exactly these nodes from each
     * row's notes; insertion order follows the tab order and the tree walk.
     */
    private final Map<FormComponent, Text> changeLabels = new LinkedHashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Only rows present in the pages when initialize runs get a hint and listeners.
        formComponents().forEach(component -> {
            // on a line of its own after a note
            Text changeLabel = new Text((StringUtils.isEmpty(component.getNote()) ? "" : "\n")
                    + (component.getStyleClass().contains(RESTART_STYLE_CLASS)
                            ? m_("Changes to this setting only take effect after restarting the application.")
                            : m_("Changes to this setting only take effect after saving.")));
            // The hint style class sets the label apart from the row's own notes.
            changeLabel.getStyleClass().add("hint");
            changeLabels.put(component, changeLabel);
            // Every node below the row's nodes container is tried; nodes that valueOf does not
            // recognise give null and are dropped, so labels and layout panes get no listener.
            JavaFxUtil.newRecursiveChildrenStream(component.getNodesContainer(), Node.class).map(this::valueOf)
                    .filter(value -> value != null)
                    .forEach(value -> value.addListener((observable, oldValue, newValue) -> {
                        // The contains check stops repeated changes from adding the same hint
                        // twice; after resetChangeLabels the next change adds it again.
                        if (!component.getNotes().contains(changeLabel)) {
                            component.getNotes().add(changeLabel);
                        }
                    }));
        });
    }

    /**
     * Maps an input control to the property the user edits; any other node type returns null, so
     * such inputs never show the hint.
     */
    private ObservableValue<?> valueOf(Node node) {
        if (node instanceof CheckBox) {
            return ((CheckBox) node).selectedProperty();
        } else if (node instanceof ChoiceBox) {
            return ((ChoiceBox<?>) node).valueProperty();
        } else if (node instanceof ComboBox) {
            return ((ComboBox<?>) node).valueProperty();
        } else if (node instanceof Spinner) {
            return ((Spinner<?>) node).valueProperty();
        } else if (node instanceof TextInputControl) {
            return ((TextInputControl) node).textProperty();
        }
        return null;
    }

    private Stream<Node> pages() {
        // Assumes every tab's content is a ScrollPane; any other content type throws
        // ClassCastException.
        return tabPane.getTabs().stream().map(tab -> ((ScrollPane) tab.getContent()).getContent());
    }

    private Stream<FormComponent> formComponents() {
        // Collects FormComponents at any depth below each page, in tab order.
        return pages().flatMap(page -> JavaFxUtil.newRecursiveChildrenStream((Parent) page, FormComponent.class));
    }

    public <T> T getPage(Class<T> pageClass) {
        // Returns the first page that is an instance of the class, so a superclass matches the
        // first subclass page; no match throws IllegalArgumentException.
        return pages().filter(pageClass::isInstance).map(pageClass::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No preferences page " + pageClass.getName()));
    }

    public void selectPage(Class<?> pageClass) {
        // Selects each matching tab in turn, so with several matches the last one stays selected;
        // with no match the selection is unchanged.
        for (Tab tab : tabPane.getTabs()) {
            if (pageClass.isInstance(((ScrollPane) tab.getContent()).getContent())) {
                tabPane.getSelectionModel().select(tab);
            }
        }
    }

    public void setSaveHandler(EventHandler<ActionEvent> handler) {
        saveButton.setOnAction(handler);
    }

    public void setCancelHandler(EventHandler<ActionEvent> handler) {
        cancelButton.setOnAction(handler);
    }

    /**
     * Disables every setting but the chart axes, which may change during a roast.
     */
    public void setDisablePartially(boolean disable) {
        // With false every row is enabled; with true only rows without the roasting style class
        // are disabled.
        formComponents().forEach(component -> component.setDisable(disable && !component.getStyleClass().contains(ROASTING_STYLE_CLASS)));
    }

    public void resetChangeLabels() {
        // Removing a hint that is not shown has no effect, so repeated calls change nothing; the
        // hints and their listeners stay in place for later changes.
        changeLabels.forEach((component, changeLabel) -> component.getNotes().remove(changeLabel));
    }
}
