/*
 * Builds each custom component on the FX thread and checks, through the nodes in its view, that
 * setters reach the visible labels and texts. Nodes are found by CSS id with find. The production
 * editor test also pauses the update callback with two latches, so the form can be typed into
 * mid-update. It then polls until the progress window owned by the editor's stage has closed.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.fx.ChartViewer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/** The first commit's components load their views and show their values. */
class ComponentsTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    /**
     * Looks up a descendant by its CSS id, and the caller chooses the result type. A wrong type
     * surfaces as a ClassCastException at the caller's assignment, and an unknown id yields null.
     */
    private static <T extends Node> T find(Parent parent, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) parent.lookup("#" + id);
        return node;
    }

    @Test
    void channelStatusLabelShowsValueUnitAndAuto() throws Exception {
        onFx(() -> {
            ChannelStatusLabel label = new ChannelStatusLabel();
            Label value = find(label, "valueLabel");
            Label unit = find(label, "unitLabel");
            // Before any value is set, the value label shows "-".
            assertEquals("-", value.getText());
            assertTrue(label.isPrimaryValue(), "bundled monospace font loaded");

            label.setName("BT");
            label.setValue(new Measure(201.37, Unit.CELSIUS));
            assertEquals("BT", label.getName());
            // The amount is shown with one decimal, so 201.37 becomes "201.4", and the unit label
            // shows the unit.
            assertEquals("201.4", value.getText());
            assertEquals("°C", unit.getText());
            assertTrue(unit.isVisible());

            // A negative percent is shown as "Auto", and the unit label is then hidden.
            label.setValue(new Measure(-1, Unit.PERCENT));
            assertEquals("Auto", value.getText());
            assertFalse(unit.isVisible());

            // The ror part stays hidden until a value is set. Then 12.34 shows as "12.3", in a
            // Text node rather than a Label.
            assertFalse(label.isRorVisible());
            label.setRorValue(new Measure(12.34, Unit.CELSIUS));
            assertTrue(label.isRorVisible());
            assertEquals("12.3", ((Text) find(label, "rorValueLabel")).getText());
            return null;
        });
    }

    @Test
    void keyCodeCombinationLabelShowsTitleAndKeys() throws Exception {
        onFx(() -> {
            KeyCodeCombinationLabel label = new KeyCodeCombinationLabel();
            label.setText("Save roast");
            label.setKeyCodeCombination(KeyboardShortcut.SHIFT_CTRL_ENTER.getKeyCodeCombination());
            assertEquals("Save roast", ((Label) find(label, "titleLabel")).getText());
            HBox keys = find(label, "keyList");
            // Collects each key label's text in display order. The combination is expected as
            // three separate labels, modifiers first.
            List<String> texts = keys.getChildren().stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
            assertEquals(List.of("Ctrl", "\u21e7", "Enter"), texts);

            // After setCustomKeyCode, the entry at index 1 is expected to read "Mouse wheel".
            label.setCustomKeyCode(KeyboardShortcut.CTRL_WHEEL_CHART.getCustomKeyCode(), KeyboardShortcut.CTRL_R.getKeyCodeCombination());
            assertEquals("Mouse wheel", ((Label) keys.getChildren().get(1)).getText());
            return null;
        });
    }

    @Test
    void messageBoxShowsTitleAndText() throws Exception {
        onFx(() -> {
            MessageBox box = new MessageBox();
            Text header = find(box, "header");
            // The header stays hidden until a title is set.
            assertFalse(header.isVisible());
            box.setTitle("Warning");
            box.setText("Sensor not found");
            assertTrue(header.isVisible());
            assertEquals("Warning", header.getText());
            TextFlow contents = box.getContents();
            assertEquals("Sensor not found", ((Text) contents.getChildren().get(0)).getText());
            // Null text is expected to empty the flow rather than leave a Text node, while the box
            // keeps its graphic.
            box.setText(null);
            assertTrue(contents.getChildren().isEmpty());
            assertTrue(box.getGraphic() != null);
            return null;
        });
    }

    @Test
    void formComponentAndMouseCoordinatesPaneLoad() throws Exception {
        onFx(() -> {
            TextField input = new TextField();
            FormComponent form = new FormComponent("Host", "hint", input);
            assertEquals("Host", form.getTitle());
            assertEquals("hint", form.getNote());
            // A note passed to the constructor makes the note flow visible, while the description
            // flow, never set, stays hidden.
            assertTrue(form.getNoteTextFlow().isVisible());
            assertFalse(form.getDescriptionTextFlow().isVisible());
            // getNodes is expected to return exactly the one input control passed in.
            assertEquals(List.of(input), form.getNodes());

            // The chart is built with a null dataset, since the pane only needs a viewer. The pane
            // is expected to hold three children.
            MouseCoordinatesPane pane = new MouseCoordinatesPane(new ChartViewer(ChartFactory.createXYLineChart("", "", "", null)));
            assertEquals(3, pane.getChildren().size());
            return null;
        });
    }

    @Test
    void productionEditorChecksEndWeightAndKeepsTextTypedDuringUpdate() throws Exception {
        // updating counts down when the update callback starts. release holds the callback until
        // the test has typed into the form.
        CountDownLatch updating = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The stage is created through onFx on the FX thread and kept for the ownership check at
        // the end.
        Stage stage = onFx(Stage::new);
        ProductionEditor form = onFx(() -> {
            Roast roast = new Roast();
            Lot lot = new Lot();
            lot.setIdTag("L-7");
            lot.setName("Brazil");
            roast.setLot(lot);
            roast.setStartWeight(new Measure(10, Unit.KILOGRAM));
            roast.setEndWeight(new Measure(8.5, Unit.KILOGRAM));
            roast.getMeasures().put("roastValue", new Measure(60, Unit.PERCENT));
            roast.getMeasures().put("roastValue2", new Measure(55, Unit.PERCENT));
            roast.setSynced(true);

            ProductionEditor editor = new ProductionEditor();
            // The callback blocks on release. If it ran on the FX thread, the later onFx that
            // types the notes could not run and would time out after 30 seconds.
            editor.startEditing(roast, null, r -> {
                updating.countDown();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // The title joins the lot's id tag, in brackets, with its name.
            assertEquals("[L-7] Brazil", ((Label) find(editor, "titleLeftLabel")).getText());
            // A freshly loaded roast is not dirty, so the update button starts disabled.
            assertFalse(editor.isDirty());
            assertTrue(editor.getUpdateButton().isDisable());

            TextInputControl endWeight = ((MeasureEditor) find(editor, "endWeightEditor")).getInput();
            // 12 kg is above the 10 kg start weight. The form becomes dirty but cannot be updated,
            // and the label says why.
            endWeight.setText("12");
            assertTrue(editor.isDirty());
            assertTrue(editor.getUpdateButton().isDisable());
            assertEquals("End weight is greater than start weight!", editor.getUpdateLabel().getText());

            // 9 kg is below the start weight, so the button is enabled and the warning label is
            // hidden.
            endWeight.setText("9");
            assertFalse(editor.getUpdateButton().isDisable());
            assertFalse(editor.getUpdateLabel().isVisible());
            // Showing the editor in a stage gives the progress window an owner to search for
            // below.
            stage.setScene(new Scene(editor));
            stage.show();
            return editor;
        });

        // notes typed while a slow update runs are not in the update and keep the form dirty
        onFx(() -> {
            form.getUpdateButton().fire();
            return null;
        });
        // Waits until the update callback is running, so that the notes below are typed
        // mid-update.
        assertTrue(updating.await(5, TimeUnit.SECONDS));
        onFx(() -> {
            ((TextArea) find(form, "notesEditor")).setText("Even");
            return null;
        });
        // Lets the blocked callback return.
        release.countDown();
        // the progress window over the editor's window closes when the update is done
        long end = System.currentTimeMillis() + 5000;
        // Every 50 ms, checks on the FX thread whether any showing Stage is owned by the editor's
        // stage. The test fails if one is still showing after 5 seconds.
        while (onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w instanceof Stage && ((Stage) w).getOwner() == stage))) {
            assertTrue(System.currentTimeMillis() < end, "update done");
            Thread.sleep(50);
        }
        onFx(() -> {
            // The form must stay dirty and updatable, because the notes typed during the update
            // were not part of it.
            assertTrue(form.isDirty());
            assertFalse(form.getUpdateButton().isDisable());
            stage.hide();
            return null;
        });
    }
}
