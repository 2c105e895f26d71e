package com.pelviria.roastingintelligence.listener;

import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

/**
 * Predicts the bean temperature curve: from 2 minutes into the roast on, at most once per request
 * interval, it fits a parabola to the last 2 minutes of the curve and continues it for the next 2
 * minutes into the prediction model. The curve stops rising where the fitted rate of rise reaches
 * zero.
 */
public class CurvePredictionListener implements CurveListener {
    private static final Log _log = LogFactory.getLog(CurvePredictionListener.class);

    static final long MIN_TIME = 120000L;
    static final long FIT_WINDOW = 120000L;
    static final long HORIZON = 120000L;
    private static final long STEP = 1000L;

    private final RoastingManager manager;
    private final RoastingModel model;
    private final StandardCurveModel predictionModel;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private long requestInterval;
    private volatile long lastRequest = Long.MIN_VALUE;

    public CurvePredictionListener(RoastingManager manager, RoastingModel model, StandardCurveModel predictionModel) {
        this.manager = manager;
        this.model = model;
        this.predictionModel = predictionModel;
        enabled.addListener((o, oldValue, newValue) -> {
            if (!newValue) {
                lastRequest = Long.MIN_VALUE;
                predictionModel.getValues().clear();
                predictionModel.fireCurveChanged();
            }
        });
    }

    public void setRequestInterval(long ms) {
        this.requestInterval = ms;
    }

    public BooleanProperty getEnabledProperty() {
        return enabled;
    }

    @Override
    public void curveChanged(CurveModel curve) {
        SortedMap<Long, Double> values = curve.getValues();
        if (!enabled.get() || model.getEndDate() != null || values.isEmpty()) {
            return;
        }
        long now = values.lastKey();
        if (now < MIN_TIME || (lastRequest != Long.MIN_VALUE && now - lastRequest < requestInterval)) {
            return;
        }
        lastRequest = now;
        NavigableMap<Long, Double> window = new TreeMap<>(curve.tailCurve(now - FIT_WINDOW));
        manager.getExecutor().execute(() -> {
            NavigableMap<Long, Double> prediction = predict(window, HORIZON);
            if (prediction.isEmpty() || !enabled.get()) {
                return;
            }
            predictionModel.getValues().clear();
            predictionModel.getValues().putAll(prediction);
            predictionModel.fireCurveChanged();
            _log.debug("Predicted " + prediction.size() + " values from " + prediction.firstKey());
        });
    }

    /**
     * The coefficients a, b, c of the least-squares parabola a + b*t + c*t^2 through the values,
     * with t in seconds from the last value; null for fewer than three values.
     */
    static double[] fit(SortedMap<Long, Double> values) {
        if (values.size() < 3) {
            return null;
        }
        long last = values.lastKey();
        double[][] m = new double[3][4];
        for (Map.Entry<Long, Double> e : values.entrySet()) {
            double t = (e.getKey() - last) / 1000.0;
            double[] powers = { 1, t, t * t };
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    m[i][j] += powers[i] * powers[j];
                }
                m[i][3] += powers[i] * e.getValue();
            }
        }
        // Gauss-Jordan elimination with partial pivoting
        for (int col = 0; col < 3; col++) {
            int pivot = col;
            for (int row = col + 1; row < 3; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) {
                    pivot = row;
                }
            }
            double[] swap = m[col];
            m[col] = m[pivot];
            m[pivot] = swap;
            if (Math.abs(m[col][col]) < 1e-12) {
                return null;
            }
            for (int row = 0; row < 3; row++) {
                if (row != col) {
                    double f = m[row][col] / m[col][col];
                    for (int k = col; k < 4; k++) {
                        m[row][k] -= f * m[col][k];
                    }
                }
            }
        }
        return new double[] { m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2] };
    }

    /**
     * The fitted curve from the last value on, every second for the horizon (ms); empty when no
     * parabola fits.
     */
    static NavigableMap<Long, Double> predict(SortedMap<Long, Double> values, long horizon) {
        NavigableMap<Long, Double> prediction = new TreeMap<>();
        double[] p = fit(values);
        if (p == null) {
            return prediction;
        }
        long last = values.lastKey();
        // beyond the vertex of a falling-RoR parabola the curve is held flat
        double stop = p[2] < 0 ? Math.max(0, -p[1] / (2 * p[2])) : Double.MAX_VALUE;
        for (long dt = 0; dt <= horizon; dt += STEP) {
            double t = Math.min(dt / 1000.0, stop);
            prediction.put(last + dt, p[0] + p[1] * t + p[2] * t * t);
        }
        return prediction;
    }
}
