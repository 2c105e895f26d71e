package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.Node;
import javafx.scene.Scene;

/**
 * Disables the application menu of a scene while a modal question veils the main window.
 */
public final class VeilSupport {
    private VeilSupport() {
    }

    public static void disableApplicationMenu(Scene scene) {
        setMenuDisabled(scene, true);
    }

    public static void enableApplicationMenu(Scene scene) {
        setMenuDisabled(scene, false);
    }

    private static void setMenuDisabled(Scene scene, boolean disabled) {
        if (scene != null) {
            for (Node menuBar : scene.getRoot().lookupAll(".menu-bar")) {
                menuBar.setDisable(disabled);
            }
        }
    }
}
