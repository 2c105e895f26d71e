/*
 * Edits the language setting and exposes the reset-hints button: setLocale shows a stored locale,
 * getLocale reads back the user's choice, and null stands for the system default.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

/**
 * Preferences page: language and hints. A null locale is the system default.
 */
public class GeneralPreferencesPage extends VBox {

    @FXML
    private ChoiceBox<Locale> localeChoice;

    @FXML
    private Button resetHintsButton;

    public GeneralPreferencesPage() {
        // Runs before the item setup below, which works on the @FXML fields.
        JavaFxUtil.loadComponent(this);
        // The null item is the system default entry. The converter names each locale in its own
        // language, so Spanish shows as español.
        localeChoice.getItems().addAll(null, Locale.ENGLISH, new Locale("es"));
        localeChoice.setConverter(PageSupport.converter(l -> l == null ? m_("System default") : l.getDisplayName(l)));
    }

    public void setLocale(Locale locale) {
        // A locale outside the three built-in items is appended so it can still be shown. For
        // example, setLocale(Locale.GERMAN) makes it the fourth item, and the contains check stops
        // repeated calls from adding it twice.
        if (!localeChoice.getItems().contains(locale)) {
            localeChoice.getItems().add(locale);
        }
        localeChoice.setValue(locale);
    }

    public Locale getLocale() {
        return localeChoice.getValue();
    }

    public void setResetHintsHandler(EventHandler<ActionEvent> handler) {
        resetHintsButton.setOnAction(handler);
    }
}
