/*
 * Lists each shortcut with a description and a key combination. Callers test key events with match
 * and show the description and key text in a shortcut list. Wheel entries have no key: isCustom
 * marks them, getCustomKeyCode gives the text shown in place of a key, and match never accepts
 * them, so wheel handling lives elsewhere, as in ChartUtils.
 */
package com.pelviria.roastingintelligence.ui.util;

import static javafx.scene.input.KeyCombination.SHIFT_DOWN;
import static javafx.scene.input.KeyCombination.SHORTCUT_DOWN;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * The application's keyboard shortcuts. "CTRL" is the shortcut modifier (Command on macOS). The
 * description is an English message id; custom shortcuts (mouse wheel) have no real key and show
 * their custom key code instead.
 */
public enum KeyboardShortcut {
    ESC("Close dialogs and popup windows", KeyCode.ESCAPE),
    F1("Open the Pelviria Helpdesk in the browser", KeyCode.F1),
    CTRL_E("Export the log files to share with the Pelviria support team", KeyCode.E, SHORTCUT_DOWN),
    CTRL_P("Print selected roast label", KeyCode.P, SHORTCUT_DOWN),
    CTRL_S("Synchronize local data with the Pelviria web platform", KeyCode.S, SHORTCUT_DOWN),
    CTRL_COMMA("Open the application preferences", KeyCode.COMMA, SHORTCUT_DOWN),
    SHIFT_CTRL_COMMA("Open keyboard shortcuts", KeyCode.COMMA, SHIFT_DOWN, SHORTCUT_DOWN),
    /**
     * Unlisted modifiers must be released for a KeyCodeCombination to match, so Shift+Ctrl+Enter
     * triggers only SHIFT_CTRL_ENTER, not CTRL_ENTER or SHIFT_ENTER.
     */
    CTRL_ENTER("Start roasting (twice to force start)", KeyCode.ENTER, SHORTCUT_DOWN),
    SHIFT_ENTER("Stop roasting (twice with stop confirmation enabled)", KeyCode.ENTER, SHIFT_DOWN),
    SHIFT_CTRL_ENTER("Save roast", KeyCode.ENTER, SHIFT_DOWN, SHORTCUT_DOWN),
    CTRL_ESC("Abort roasting and discard the current roast", KeyCode.ESCAPE, SHORTCUT_DOWN),
    SHIFT_CTRL_A("Toggle assistant on/off", KeyCode.A, SHIFT_DOWN, SHORTCUT_DOWN),
    /**
     * ADD and SUBTRACT use the numeric keypad plus and minus key codes, not the main keyboard
     * keys.
     */
    ADD("Increase gas control by 1%", KeyCode.ADD),
    SUBTRACT("Decrease gas control by 1%", KeyCode.SUBTRACT),
    ARROW_UP("Increase/decrease gas control (during roasting)", KeyCode.UP),
    ARROW_DOWN("Increase/decrease gas control (during roasting)", KeyCode.DOWN),
    CTRL_ARROW_LEFT("Show fewer slider controls", KeyCode.LEFT, SHORTCUT_DOWN),
    CTRL_ARROW_RIGHT("Show more slider controls", KeyCode.RIGHT, SHORTCUT_DOWN),
    CTRL_WHEEL_SLIDER("Increase/decrease slider values", "Mouse wheel"),
    CTRL_R("Reset chart axes to the preferences defaults", KeyCode.R, SHORTCUT_DOWN),
    CTRL_WHEEL_CHART("Zoom in/out roast chart", "Mouse wheel"),
    CTRL_1("Add first crack comment", KeyCode.DIGIT1, SHORTCUT_DOWN),
    CTRL_2("Add second crack comment", KeyCode.DIGIT2, SHORTCUT_DOWN),
    CTRL_3("Add color change comment", KeyCode.DIGIT3, SHORTCUT_DOWN),
    CTRL_4("Add gas comment", KeyCode.DIGIT4, SHORTCUT_DOWN),
    CTRL_5("Add airflow comment", KeyCode.DIGIT5, SHORTCUT_DOWN);

    private final String description;

    private final KeyCodeCombination keyCodeCombination;

    private final String customKeyCode;

    KeyboardShortcut(String description, KeyCode keyCode, KeyCombination.Modifier... modifiers) {
        this.description = description;
        // With no modifiers the combination matches the bare key; for example, ESC matches Escape
        // alone.
        this.keyCodeCombination = new KeyCodeCombination(keyCode, modifiers);
        this.customKeyCode = null;
    }

    /**
     * A wheel shortcut: the combination carries the modifier only (its key is never shown).
     */
    KeyboardShortcut(String description, String customKeyCode) {
        this.description = description;
        // The combination keeps the shortcut modifier for callers that read it; match ignores it
        // because the entry is custom.
        this.keyCodeCombination = new KeyCodeCombination(KeyCode.SCROLL_LOCK, SHORTCUT_DOWN);
        this.customKeyCode = customKeyCode;
    }

    public String getDescription() {
        return description;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return keyCodeCombination;
    }

    public boolean isCustom() {
        // Only the wheel constructor sets customKeyCode, so it alone tells the two kinds of entry
        // apart.
        return customKeyCode != null;
    }

    public String getCustomKeyCode() {
        return customKeyCode;
    }

    public boolean match(KeyEvent event) {
        // Custom entries are rejected first, so pressing Ctrl+Scroll Lock never matches a wheel
        // shortcut.
        return !isCustom() && keyCodeCombination.match(event);
    }
}
