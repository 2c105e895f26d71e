/*
 * Builds guided tours shown in a pop-over: onboardingTour supplies three title-and-text steps, and
 * Tour assembles the pop-over content once in its constructor. show resets to the first step and
 * opens the pop-over at the screen centre of the owner node. The Back and Next handlers then move
 * through the steps via showStep, the only place that writes the shared step index and updates the
 * labels and button states.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.controlsfx.control.PopOver;

/**
 * Guided tours of the interface: a pop-over in the middle of the window that steps through a few
 * pages of text.
 */
public final class Tours {
    private Tours() {
    }

    /** The tour of Help &gt; Interface Tour. */
    public static Tour onboardingTour(Preferences preferences) {
        // Each array holds the translated title at index 0 and the translated body text at index
        // 1, the layout that showStep reads.
        return new Tour(List.of(
                new String[] { m_("Menu sidebars and shortcuts"), m_("On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\nOn the lower section, you’ll find quick access to preferences or to perform a sync at any time.") },
                new String[] { m_("Setting up the next roast (and its reference)"), m_("Adjust the split layout to your needs:\n\n• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.") },
                new String[] { m_("Comments"), m_("To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!") }));
    }

    /** A sequence of steps, each a title and a text. */
    public static class Tour {
        private final List<String[]> steps;

        private final PopOver popOver = new PopOver();

        private final Label title = new Label();

        private final Text text = new Text();

        private final Button backButton = new Button(m_("Back"));

        private final Button nextButton = new Button();

        /**
         * Index of the step on screen; written only by showStep and read by the button handlers.
         */
        private int step;

        Tour(List<String[]> steps) {
            this.steps = steps;
            title.getStyleClass().add("tour__title");
            TextFlow textFlow = new TextFlow(text);
            textFlow.setPrefWidth(400);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            // Back is disabled on step 0, so this never asks for index -1.
            backButton.setOnAction(e -> showStep(step - 1));
            nextButton.setOnAction(e -> {
                // With three steps, Next on index 1 shows index 2; on index 2 it closes the
                // pop-over instead.
                if (step + 1 < steps.size()) {
                    showStep(step + 1);
                } else {
                    popOver.hide();
                }
            });
            VBox box = new VBox(10, title, textFlow, new HBox(10, spacer, backButton, nextButton));
            box.setPadding(new Insets(16));
            popOver.setContentNode(box);
            // No arrow and no detaching, so the pop-over stays a fixed panel over the owner.
            popOver.setArrowSize(0);
            popOver.setDetachable(false);
        }

        private void showStep(int index) {
            step = index;
            title.setText(steps.get(index)[0]);
            text.setText(steps.get(index)[1]);
            backButton.setDisable(index == 0);
            // The last step relabels Next to Done, matching the handler that hides the pop-over
            // there.
            nextButton.setText(index + 1 < steps.size() ? m_("Next") : m_("Done"));
        }

        public void show(Node owner) {
            showStep(0);
            // PopOver.show takes screen coordinates, so the owner's local bounds are converted
            // first; the owner has to be in a shown window for this conversion.
            Bounds bounds = owner.localToScreen(owner.getBoundsInLocal());
            popOver.show(owner, bounds.getCenterX(), bounds.getCenterY());
        }
    }
}
