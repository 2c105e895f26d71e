/*
 * Acts on every curve change without throttling. It copies the last 30 s of the curve and, on the
 * manager's executor, fits the parabola from CurvePredictionListener and reads the time
 * FirstCrackPredictionListener predicts. A positive squared term means a growing rate of rise,
 * which sets the detected flag; only that flag lets a later non-positive term show the avoided
 * message. Panel updates go through Platform.runLater.
 */
package com.pelviria.roastingintelligence.listener;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;

/**
 * Warns of a flick (the rate of rise turning up again) in the 2 minutes before the predicted first
 * crack: while the fitted rate of rise of the last 30 s rises, the flick is possible; once it falls
 * again, it was avoided. The message goes away at first crack.
 */
public class FlickPredictionListener implements CurveListener {
    /**
     * Example: first crack predicted at 400000 ms with the last value at 290000 ms gives 110000,
     * within this limit, so the check runs; at 270000 ms the gap is 130000, which clears the
     * message.
     */
    static final long SHOW_BEFORE = 120000L;
    private static final long FIT_WINDOW = 30000L;

    private final RoastingManager manager;
    private final RoastingModel model;
    private final FirstCrackPredictionListener firstCrack;
    private final FlickPredictionPanel panel;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    /**
     * Volatile because executor threads write it; it stays true until a clearing case, so a later
     * non-rising fit shows the avoided message.
     */
    private volatile boolean detected;

    public FlickPredictionListener(RoastingManager manager, RoastingModel model, FirstCrackPredictionListener firstCrack,
            FlickPredictionPanel panel) {
        // Both are used on every curve change, so null is refused here instead of failing later on
        // the executor.
        if (firstCrack == null || panel == null) {
            throw new IllegalArgumentException("Flick prediction needs the first crack prediction and a panel");
        }
        this.manager = manager;
        this.model = model;
        this.firstCrack = firstCrack;
        this.panel = panel;
        enabled.addListener((o, oldValue, newValue) -> {
            if (!newValue) {
                show(null);
            }
        });
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return enabled;
    }

    @Override
    public void curveChanged(CurveModel curve) {
        SortedMap<Long, Double> values = curve.getValues();
        if (!enabled.get() || values.isEmpty()) {
            return;
        }
        long now = values.lastKey();
        SortedMap<Long, Double> window = new TreeMap<>(curve.tailCurve(now - FIT_WINDOW));
        manager.getExecutor().execute(() -> {
            Long predicted = firstCrack.getPredictedTime();
            double[] p = CurvePredictionListener.fit(window);
            // Each of these cases also resets the flag, so the avoided message needs a new
            // detection before it can show again.
            if (predicted == null || predicted - now > SHOW_BEFORE || model.getEventTime("firstCrack") != null || p == null) {
                detected = false;
                show(null);
            } else if (p[2] > 0) {
                detected = true;
                show(m_("Flick possibility detected"));
            } else if (detected) {
                show(m_("Flick possibility avoided"));
            }
        });
    }

    private void show(String message) {
        Platform.runLater(() -> panel.setMessage(message));
    }
}
