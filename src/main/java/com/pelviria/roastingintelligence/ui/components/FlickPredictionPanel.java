/*
 * Stacks a top spacer over a row that holds a hidden message box and a right spacer. Code outside
 * sizes the two spacers through their getters to move the box, and setMessage fills the title and
 * switches visibility.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Overlay of the roast chart: a flick message at the right edge of the plot, placed through its
 * top and right padding.
 */
public class FlickPredictionPanel extends VBox {
    private final Region topPadding = new Region();
    private final Region rightPadding = new Region();
    private final Label title = new Label();
    /**
     * Child 1 of this box is the fixed explanation label, which the constructor reaches by index
     * to turn on wrapping.
     */
    private final VBox message = new VBox(title, new Label(m_("A flick can be influenced by gas management around the first crack event.")));

    public FlickPredictionPanel() {
        message.getStyleClass().add("flick-prediction-message");
        message.setMaxWidth(260);
        ((Label) message.getChildren().get(1)).setWrapText(true);
        title.getStyleClass().add("flick-prediction-message__title");
        message.setVisible(false);
        getChildren().addAll(topPadding, new HBox(message, rightPadding));
        // With picking on bounds turned off for this panel and its row, clicks on their empty
        // areas fall through to whatever lies below.
        setPickOnBounds(false);
        getChildren().get(1).setPickOnBounds(false);
    }

    /**
     * Shows the message; null hides it.
     */
    public void setMessage(String text) {
        title.setText(text);
        message.setVisible(text != null);
    }

    public Region getFlickPredictionMessage() {
        return message;
    }

    public Region getRightPadding() {
        return rightPadding;
    }

    public Region getTopPadding() {
        return topPadding;
    }
}
