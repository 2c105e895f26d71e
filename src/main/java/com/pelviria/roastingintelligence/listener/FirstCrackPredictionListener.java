package com.pelviria.roastingintelligence.listener;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/**
 * Predicts when the bean temperature reaches the reference roast's first crack temperature and
 * marks that time on the chart once it is at most 3 minutes ahead, from when the fit window holds only
 * the rise after the turning point until first crack is marked.
 */
public class FirstCrackPredictionListener implements CurveListener {
    static final long SHOW_BEFORE = 180000L;
    private static final long FIT_WINDOW = 60000L;
    private static final long INTERVAL = 5000L;

    private final RoastingManager manager;
    private final RoastingModel model;
    private final CurveChart chart;
    private final LinearInterpolationCurveModel filledCurve;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private volatile Long predictedTime;
    private volatile long lastUpdate = Long.MIN_VALUE;
    private RoastingComment shown;

    public FirstCrackPredictionListener(RoastingManager manager, RoastingModel model, CurveChart chart,
            LinearInterpolationCurveModel filledCurve) {
        this.manager = manager;
        this.model = model;
        this.chart = chart;
        this.filledCurve = filledCurve;
        enabled.addListener((o, oldValue, newValue) -> {
            if (!newValue) {
                setPredictedTime(null);
            }
        });
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return enabled;
    }

    /**
     * The predicted first crack in ms since the roast start, null when there is none.
     */
    public Long getPredictedTime() {
        return predictedTime;
    }

    @Override
    public void curveChanged(CurveModel curve) {
        SortedMap<Long, Double> values = curve.getValues();
        if (!enabled.get() || values.isEmpty()) {
            return;
        }
        long now = values.lastKey();
        if (lastUpdate != Long.MIN_VALUE && now - lastUpdate < INTERVAL) {
            return;
        }
        lastUpdate = now;
        NavigableMap<Long, Double> window = new TreeMap<>(curve.tailCurve(now - FIT_WINDOW));
        // risen from the lowest value as far as RoastingManager needs to detect the turning point, and the
        // fit window no longer holds that lowest value, so the fit is over the rise after the turning point
        double lowest = Collections.min(values.values());
        boolean turned = values.get(now) - lowest >= RoastingManager.TURNING_POINT_RISE
                && window.values().stream().allMatch(v -> v > lowest);
        manager.getExecutor().execute(() -> setPredictedTime(predict(window, now, turned)));
    }

    private Long predict(NavigableMap<Long, Double> window, long now, boolean turned) {
        Double target = getFirstCrackTemperature();
        if (target == null || !turned || model.getEventTime("firstCrack") != null || model.getEndDate() != null) {
            return null;
        }
        for (Map.Entry<Long, Double> e : CurvePredictionListener.predict(window, SHOW_BEFORE).entrySet()) {
            if (e.getValue() >= target) {
                return e.getKey() > now ? e.getKey() : null;
            }
        }
        return null;
    }

    /**
     * The bean temperature at the reference's first crack in the unit of the curve, null without it.
     */
    private Double getFirstCrackTemperature() {
        Roast reference = model.getCurrentReference();
        Long time = reference != null ? reference.getEventTimes().get("firstCrack") : null;
        if (reference != null && time == null) {
            time = reference.getComments().stream().filter(c -> "firstCrack".equals(c.getEvent()))
                    .map(RoastingComment::getTime).findFirst().orElse(null);
        }
        Measure temperature = time != null ? reference.getTempAtTime(time) : null;
        return temperature != null ? temperature.toUnit(filledCurve.getUnit()).getAmount() : null;
    }

    private void setPredictedTime(Long time) {
        predictedTime = time;
        Platform.runLater(() -> {
            if (shown != null) {
                chart.removeComment(shown, filledCurve.getName());
                shown = null;
            }
            Long current = predictedTime;
            if (current != null) {
                shown = new RoastingComment(current, null, m_("First crack prediction"));
                chart.addComment(shown, filledCurve.getName());
            }
        });
    }
}
