package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.input.ScrollEvent;

import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.interaction.ScrollHandlerFX;

/**
 * Helpers for JFreeChart-FX charts.
 */
public final class ChartUtils {
    private static final String SCROLL_HANDLER_ID = "scroll";

    private ChartUtils() {
    }

    /**
     * Replaces the canvas's wheel zoom with one that zooms only while Ctrl (Command on macOS) is
     * held, see KeyboardShortcut.CTRL_WHEEL_CHART.
     */
    public static void replaceZoomHandler(ChartCanvas canvas) {
        canvas.removeAuxiliaryMouseHandler(canvas.getMouseHandler(SCROLL_HANDLER_ID));
        canvas.addAuxiliaryMouseHandler(new ScrollHandlerFX(SCROLL_HANDLER_ID) {
            @Override
            public void handleScroll(ChartCanvas chartCanvas, ScrollEvent e) {
                if (e.isShortcutDown()) {
                    super.handleScroll(chartCanvas, e);
                }
            }
        });
    }
}
