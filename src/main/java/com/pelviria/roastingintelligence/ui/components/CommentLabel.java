/*
 * Fills three labels from a RoastingComment: the time of the comment, or the formatted temperature
 * when one is passed and the preferences ask for commenting by temperature; the translated event
 * joined with the text; and the time by which the comment lies past the given duration. reset()
 * restores placeholder texts and the constructor calls it, so a label shows them before any
 * init().
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * A reference comment in the comments sidebar: its time (or temperature, when commenting by
 * temperature), the time left until it and its text.
 */
public class CommentLabel extends StackPane {
    private final Label time = new Label();
    private final Label remaining = new Label();
    private final Label text = new Label();
    private final HBox content = new HBox(time, text, remaining);

    public CommentLabel() {
        time.getStyleClass().add("comment-label__time");
        remaining.getStyleClass().add("comment-label__remaining");
        text.getStyleClass().add("comment-label__text");
        text.setWrapText(true);
        content.getStyleClass().add("comment-label__content");
        getChildren().add(content);
        getStyleClass().add("comment-label");
        // Without this call the three labels would stay blank until the first init().
        reset();
    }

    public void addContentStyleClass(String styleClass) {
        content.getStyleClass().add(styleClass);
    }

    public void removeContentStyleClass(String styleClass) {
        // removeIf drops every copy of the class, so repeated adds are all undone by one call.
        content.getStyleClass().removeIf(styleClass::equals);
    }

    public void init(RoastingComment comment, Measure temperature, RoastingModel model, long duration, JavaFxApplicationState state) {
        // A temperature alone is not enough; with the preference off the time is shown even when a
        // temperature is given.
        boolean byTemp = temperature != null && model.getPreferences().isCommentingByTemp();
        time.setText(byTemp ? MeasureFormat.getInstance().format(temperature) : TimerLabel.format(comment.getTime()));
        // Filled only when the comment time has reached duration, with a leading minus: time
        // 150000 and duration 120000 give "-" plus the format of 30000, while an earlier comment
        // leaves it empty.
        remaining.setText(comment.getTime() >= duration ? "-" + TimerLabel.format(comment.getTime() - duration) : "");
        String label = comment.getEvent() != null ? m_(comment.getEvent()) : "";
        if (comment.getText() != null) {
            // Event and text together read "Event: text"; with one of them only that one shows,
            // with neither the label is empty.
            label = label.isEmpty() ? comment.getText() : label + ": " + comment.getText();
        }
        text.setText(label);
    }

    public void reset() {
        time.setText("--:--");
        remaining.setText("");
        text.setText(m_("No comments to display"));
    }
}
