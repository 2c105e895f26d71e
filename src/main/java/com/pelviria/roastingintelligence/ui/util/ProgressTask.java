/*
 * The three public constructors choose the display: the window with a default or given message, or
 * an animation with no message. Both display paths meet in showProgress and hideProgress, which
 * the state listener calls.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import javafx.animation.Animation;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A task that shows its progress while it runs: either a small modal window over the owner with
 * an indicator and a message, or a given animation (e.g. of the sync button). The display is
 * driven by the task state, so subclasses may override succeeded/failed/cancelled freely.
 */
public abstract class ProgressTask<V> extends Task<V> {
    private final Stage owner;

    private final String message;

    private final Animation animation;

    /**
     * Set only while the window is showing; null otherwise.
     */
    private Stage progressWindow;

    public ProgressTask(Stage owner) {
        this(owner, m_("Please wait ..."), null);
    }

    public ProgressTask(Stage owner, String message) {
        this(owner, message, null);
    }

    public ProgressTask(Stage owner, Animation animation) {
        this(owner, null, animation);
    }

    private ProgressTask(Stage owner, String message, Animation animation) {
        this.owner = owner;
        this.message = message;
        this.animation = animation;
        // Task updates its state on the FX application thread, so the window can be built here
        // directly.
        stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.RUNNING) {
                showProgress();
            } else if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                hideProgress();
            }
        });
    }

    private void showProgress() {
        if (animation != null) {
            animation.play();
        } else if (owner != null && owner.isShowing()) {
            HBox box = new HBox(10, new ProgressIndicator(), new Label(message));
            box.setPadding(new Insets(16));
            box.getStyleClass().add("progress-window");
            progressWindow = new Stage(StageStyle.UNDECORATED);
            progressWindow.initOwner(owner);
            progressWindow.initModality(Modality.WINDOW_MODAL);
            progressWindow.setScene(new Scene(box));
            // The window is shown before positioning because its size is known only then. For
            // example, an owner at x 100 with width 800 and a window 200 wide puts the window at x
            // 400.
            progressWindow.show();
            progressWindow.setX(owner.getX() + (owner.getWidth() - progressWindow.getWidth()) / 2);
            progressWindow.setY(owner.getY() + (owner.getHeight() - progressWindow.getHeight()) / 2);
        }
    }

    private void hideProgress() {
        if (animation != null) {
            animation.stop();
        }
        if (progressWindow != null) {
            progressWindow.hide();
            // Cleared so that a later hide finds no window.
            progressWindow = null;
        }
    }
}
