/*
 * Shows a keyboard shortcut as a row of labels, one per pressed modifier followed by one for the
 * key. Setting the combination property triggers a listener that clears the row and rebuilds it,
 * reading the modifier getters and the symbol array in matching order. The key text comes from a
 * custom string when setCustomKeyCode has set one, otherwise from a fixed mapping for some keys or
 * from the key's own character. The one-argument constructor also adjusts the grid columns and
 * hides the title label for inline use.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.c_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.SystemUtils;

/**
 * Component for displaying a keyboard shortcut.
 *
 */
public class KeyCodeCombinationLabel extends GridPane {
    /**
     * Read in this order and matched by index with MODIFIER_SYMBOLS, so both must keep the same
     * length and order or a wrong symbol is shown.
     */
    private final List<Function<KeyCodeCombination, KeyCombination.ModifierValue>> properties =
            Arrays.asList(
                    KeyCodeCombination::getShortcut,
                    KeyCodeCombination::getControl,
                    KeyCodeCombination::getAlt,
                    KeyCodeCombination::getShift,
                    KeyCodeCombination::getMeta
            );

    /**
     * Evaluated once when the class loads; on systems other than Mac the shortcut entry uses the
     * same Ctrl text as the control entry.
     */
    private static final String[] MODIFIER_SYMBOLS = {
            SystemUtils.IS_OS_MAC
                    ? "\u2318" // 'Place of interest' symbol (looks like a clover)
                    : c_("Keyboard", "Ctrl"),
            c_("Keyboard", "Ctrl"),
            c_("Keyboard", "Alt"),
            "\u21e7", // 'Upwards white arrow' symbol (looks like a hat/arrow)
            c_("Keyboard", "Meta")
    };

    @FXML
    private HBox keyList;

    @FXML
    private Label titleLabel;

    private final StringProperty text = new SimpleStringProperty();

    private final ObjectProperty<KeyCodeCombination> keyCodeCombination = new SimpleObjectProperty<>();

    /**
     * When non-null, replaces the automatic key text; setKeyCodeCombination clears it and
     * setCustomKeyCode sets it.
     */
    private String customKeyCode = null;

    public KeyCodeCombinationLabel() {
        JavaFxUtil.loadComponent(this);

        // Being a change listener, it runs only when the new combination is not equal to the old
        // one, and each run rebuilds every label from scratch.
        keyCodeCombination.addListener((observable, oldValue, newValue) -> {
            keyList.getChildren().clear();

            // Index into MODIFIER_SYMBOLS, advanced for every modifier checked, not only for
            // pressed ones, so positions stay aligned.
            int i = 0;
            for (Function<KeyCodeCombination, KeyCombination.ModifierValue> property : properties) {
                // Example: with shortcut and shift DOWN on a non-Mac system the row starts with
                // the Ctrl text, then the shift symbol; UP or ANY values add no label.
                if (KeyCombination.ModifierValue.DOWN.equals(property.apply(newValue))) {
                    Label label = new Label(MODIFIER_SYMBOLS[i]);
                    label.getStyleClass().add("keyboard-shortcut-label__modfier");
                    keyList.getChildren().add(label);
                }
                i++;
            }

            String code;
            // A custom code takes precedence over the combination's own key and is passed through
            // c_ with the same first argument as the named keys below.
            if (customKeyCode != null) {
                code = c_("Keyboard", customKeyCode);
            }
            else {
                // Only the listed keys get special text; for example ADD shows "+" instead of the
                // key's reported character.
                switch (newValue.getCode()) {
                    case ADD:
                        code = "+";
                        break;

                    case SUBTRACT:
                        code = "-";
                        break;

                    case SPACE:
                        code = c_("Keyboard", "Space");
                        break;

                    case ENTER:
                        code = c_("Keyboard", "Enter");
                        break;

                    case ESCAPE:
                        code = c_("Keyboard", "Esc");
                        break;

                    // Unicode symbols
                    case LEFT:
                        code = "\u25C0"; // Black left-pointing triangle
                        break;

                    case RIGHT:
                        code = "\u25B6"; // Black right-pointing triangle
                        break;

                    case UP:
                        code = "\u25B2"; // Black up-pointing triangle
                        break;

                    case DOWN:
                        code = "\u25BC"; // Black down-pointing triangle
                        break;

                    case F1:
                        code = "F1";
                        break;

                    default:
                        // Any other key falls back to the character string its KeyCode reports.
                        code = newValue.getCode().getChar();

                }
            }

            // The key label is always added last, after all modifier labels.
            Label label = new Label(code);
            label.getStyleClass().add("keyboard-shortcut-label__key");
            keyList.getChildren().add(label);
        });
    }

    public KeyCodeCombinationLabel(KeyCodeCombination keyCodeCombination) {
        this();

        // Keep the first column from growing, let the second one shrink
        getColumnConstraints().get(0).setHgrow(Priority.NEVER);
        // Column 0 never grows and column 1 may shrink to zero width; this needs the loaded layout
        // to define at least two column constraints.
        getColumnConstraints().get(1).setMinWidth(0);

        setKeyCodeCombination(keyCodeCombination);

        // Hidden for this inline form; setVisible alone leaves the label managed, so it still
        // takes part in layout.
        titleLabel.setVisible(false);
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public ObjectProperty<KeyCodeCombination> keyCodeCombinationProperty() {
        return keyCodeCombination;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return keyCodeCombination.get();
    }

    public void setKeyCodeCombination(KeyCodeCombination keyCodeCombination) {
        // Cleared before the value is set so the listener shows the combination's own key rather
        // than an earlier custom one.
        this.customKeyCode = null;
        this.keyCodeCombination.set(keyCodeCombination);
    }

    /**
     * Set both a custom translatable key code and its corresponding key code combination.
     * Used when there is no valid key code corresponding to the shortcut.
     *
     * @param customKeyCode      a string representing a translatable key code
     * @param keyCodeCombination the corresponding key code combination
     */
    public void setCustomKeyCode(String customKeyCode, KeyCodeCombination keyCodeCombination) {
        // Assigned before the value changes because the listener reads this field while it runs;
        // if the combination equals the current one, the listener does not run and the labels stay
        // as they were.
        this.customKeyCode = customKeyCode;
        this.keyCodeCombination.set(keyCodeCombination);
    }
}
