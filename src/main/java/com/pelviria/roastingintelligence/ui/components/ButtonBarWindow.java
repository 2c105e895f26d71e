package com.pelviria.roastingintelligence.ui.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * A window whose content goes into the centre of its root, above a bar of buttons.
 */
public class ButtonBarWindow extends Stage {
    private final BorderPane root = new BorderPane();
    private final ButtonBar buttonBar = new ButtonBar();

    public ButtonBarWindow() {
        BorderPane.setMargin(buttonBar, new Insets(8));
        root.setBottom(buttonBar);
        setScene(new Scene(root));
    }

    public ButtonBarWindow withButton(String text, EventHandler<ActionEvent> onAction) {
        return withButton(text, false, false, onAction);
    }

    /**
     * Adds a button; a default button fires on Enter, a cancel button on Esc.
     */
    public ButtonBarWindow withButton(String text, boolean defaultButton, boolean cancelButton, EventHandler<ActionEvent> onAction) {
        Button button = new Button(text);
        button.setDefaultButton(defaultButton);
        button.setCancelButton(cancelButton);
        button.setOnAction(onAction);
        buttonBar.getButtons().add(button);
        return this;
    }

    public BorderPane getRoot() {
        return root;
    }
}
