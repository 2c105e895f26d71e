/*
 * Wraps a vertical 0 to 100 slider with a title and a value label for one measurement of a
 * MeasurementReaderWriter. A user move that changes the rounded value queues a WriteCommand on a
 * single-thread executor, so writes reach the source in the order they were made. setSource()
 * enables the slider and starts a one-second Timeline whose refresh() reads the source on the same
 * executor and sets the slider back on the FX thread. The showing flag marks those refresh-driven
 * changes so the value listener does not write them back.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * A slider for a control channel (0-100): every whole value it moves to is written to the source,
 * in order, off the FX thread. Ctrl + mouse wheel moves it by 1. Every second it shows the value the
 * source reports, without writing it back.
 */
public class ControlSlider extends VBox implements SettingsListener {
    private final Label title = new Label();
    private final Slider slider = new Slider(0, 100, 0);
    private final Label valueLabel = new Label("--");
    private final ReadOnlyBooleanWrapper configured = new ReadOnlyBooleanWrapper();
    /**
     * Writes and refresh reads share this one thread, so a read always runs after every write
     * queued before it.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new RenamingThreadFactory("ControlSlider"));
    private MeasurementReaderWriter source;
    private String measurement;
    private Unit unit;
    /**
     * Set and read only on the FX thread, inside refresh()'s runLater.
     */
    private boolean showing;

    public ControlSlider() {
        slider.setOrientation(Orientation.VERTICAL);
        slider.setBlockIncrement(1);
        slider.setMajorTickUnit(10);
        slider.setShowTickMarks(true);
        // Stays disabled until setSource() sets configured.
        slider.disableProperty().bind(configured.not());
        slider.valueProperty().addListener((o, oldValue, newValue) -> {
            long value = Math.round(newValue.doubleValue());
            // Only a change of the rounded value writes: 41.6 to 42.3 both round to 42 and write
            // nothing, while 42.4 to 42.6 writes 43.
            if (!showing && value != Math.round(oldValue.doubleValue())) {
                write(value);
            }
        });
        slider.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.isShortcutDown() && e.getDeltaY() != 0) {
                if (e.getDeltaY() > 0) {
                    inc();
                } else {
                    dec();
                }
                // Consumed so the slider and its parents do not handle the same scroll as well.
                e.consume();
            }
        });
        getChildren().addAll(title, slider, valueLabel);
        getStyleClass().add("control-slider");
    }

    public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
        this.source = source;
        this.measurement = measurement;
        this.unit = unit;
        title.setText(m_(measurement));
        valueLabel.setText(format(Math.round(slider.getValue())));
        configured.set(true);
        // Each setSource() call starts its own Timeline, which runs indefinitely.
        Timeline refresher = new Timeline(new KeyFrame(Duration.seconds(1), e -> refresh()));
        refresher.setCycleCount(Animation.INDEFINITE);
        refresher.play();
    }

    /**
     * Reads the source after the writes already queued and shows its value; a value read while the
     * slider was moved is dropped.
     */
    void refresh() {
        // Captured before the read is queued: if the user moves from 40 to 45 meanwhile, a value
        // read afterwards is dropped because 45 no longer equals 40.
        long shown = Math.round(slider.getValue());
        writer.execute(() -> {
            Double current = source.getValue(measurement);
            Platform.runLater(() -> {
                if (current != null && !slider.isValueChanging() && Math.round(slider.getValue()) == shown) {
                    // The listener fires inside setValue, so raising showing around it keeps the
                    // value read from the source from being written back.
                    showing = true;
                    slider.setValue(current);
                    showing = false;
                    valueLabel.setText(format(Math.round(current)));
                }
            });
        });
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // Hidden when no measurement is set yet or the app model reports the channel inactive.
        setVisible(measurement != null && appModel.isChannelActive(measurement));
    }

    public ReadOnlyBooleanProperty configuredProperty() {
        return configured.getReadOnlyProperty();
    }

    public void inc() {
        // Rounds before stepping and clamps to the range: 99.6 rounds to 100, plus 1 is 101,
        // clamped to 100.
        slider.setValue(Math.min(slider.getMax(), Math.round(slider.getValue()) + 1));
    }

    public void dec() {
        // 0.4 rounds to 0, minus 1 is -1, clamped to 0.
        slider.setValue(Math.max(slider.getMin(), Math.round(slider.getValue()) - 1));
    }

    private void write(long value) {
        // The label shows the new value at once, before the source has applied it.
        valueLabel.setText(format(value));
        if (source != null) {
            writer.execute(new WriteCommand(source, measurement, (double) value));
        }
    }

    private String format(long value) {
        return value + (unit != null ? " " + unit.getSymbol() : "");
    }
}
