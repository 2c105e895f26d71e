/*
 * Displays a title, one randomly chosen non-custom keyboard shortcut with its translated
 * description, and a button whose action the caller supplies. The constructor calls update once so
 * a shortcut shows from the start. Each later update draws again and may pick the same shortcut.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Shows a random keyboard shortcut and a button to see them all.
 */
public class RandomShortcutPane extends VBox {
    /**
     * Built once when the class loads. If every shortcut were custom, this list would be empty and
     * nextInt(0) in update would throw.
     */
    private static final List<KeyboardShortcut> SHORTCUTS = Arrays.stream(KeyboardShortcut.values())
            .filter(s -> !s.isCustom()).collect(Collectors.toList());

    private final Random random = new Random();
    private final KeyCodeCombinationLabel shortcutLabel = new KeyCodeCombinationLabel();
    private final Button button = new Button(m_("See more keyboard shortcuts"));

    public RandomShortcutPane() {
        Label title = new Label(m_("Increase your efficiency by learning new shortcuts:"));
        title.setWrapText(true);
        getChildren().addAll(title, shortcutLabel, button);
        getStyleClass().add("random-shortcut-pane");
        update();
    }

    public void update() {
        KeyboardShortcut shortcut = SHORTCUTS.get(random.nextInt(SHORTCUTS.size()));
        // The description goes through the translation lookup before it is displayed.
        shortcutLabel.setText(m_(shortcut.getDescription()));
        shortcutLabel.setKeyCodeCombination(shortcut.getKeyCodeCombination());
    }

    public void setButtonEventHandler(EventHandler<ActionEvent> handler) {
        button.setOnAction(handler);
    }
}
