/*
 * Shows a caption above a millisecond time formatted by the static format method, with "--:--" as
 * the placeholder when there is no time.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A caption over a time shown as m:ss.
 */
public class TimerLabel extends VBox {
    private final Label caption = new Label();
    private final Label time = new Label("--:--");

    public TimerLabel() {
        caption.getStyleClass().add("timer-label__caption");
        time.getStyleClass().add("timer-label__time");
        getChildren().addAll(caption, time);
        getStyleClass().add("timer-label");
    }

    public void setText(String text) {
        caption.setText(text);
    }

    /**
     * Shows the time in ms; null shows "--:--".
     */
    public void setTime(Long timeMs) {
        time.setText(timeMs == null ? "--:--" : format(timeMs));
    }

    public static String format(long ms) {
        // Seconds are truncated and minutes never roll over into hours: -65000 gives "-1:05", 1999
        // gives "0:01" and 3723000 gives "62:03".
        long seconds = Math.abs(ms) / 1000;
        return (ms < 0 ? "-" : "") + String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
