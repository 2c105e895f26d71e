/*
 * Checks KeyboardShortcut matching against synthetic KEY_PRESSED events. A shortcut matches only
 * when the key code and the shift and control state equal its combination exactly. Shortcuts
 * flagged custom, such as the wheel ones, match no key event, even one with their own code and
 * control held.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class KeyboardShortcutTest {

    /**
     * Only shift and control can be set here; alt and meta are always false.
     */
    private static KeyEvent press(KeyCode code, boolean shift, boolean control) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false);
    }

    @Test
    void matchesOnlyItsExactCombination() {
        assertTrue(KeyboardShortcut.CTRL_ENTER.match(press(KeyCode.ENTER, false, true)));
        // The same key with an extra shift is rejected, so matching is exact rather than "at least
        // these modifiers".
        assertFalse(KeyboardShortcut.CTRL_ENTER.match(press(KeyCode.ENTER, true, true)));
        assertTrue(KeyboardShortcut.SHIFT_CTRL_ENTER.match(press(KeyCode.ENTER, true, true)));
        assertFalse(KeyboardShortcut.SHIFT_ENTER.match(press(KeyCode.ENTER, false, false)));
        assertTrue(KeyboardShortcut.ADD.match(press(KeyCode.ADD, false, false)));
        assertTrue(KeyboardShortcut.CTRL_1.match(press(KeyCode.DIGIT1, false, true)));
    }

    @Test
    void wheelShortcutsAreCustomAndMatchNoKey() {
        assertTrue(KeyboardShortcut.CTRL_WHEEL_CHART.isCustom());
        assertFalse(KeyboardShortcut.CTRL_R.isCustom());
        KeyEvent event = press(KeyboardShortcut.CTRL_WHEEL_CHART.getKeyCodeCombination().getCode(), false, true);
        assertFalse(KeyboardShortcut.CTRL_WHEEL_CHART.match(event));
    }
}
