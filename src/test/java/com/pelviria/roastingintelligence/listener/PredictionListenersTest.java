/*
 * Checks the prediction listeners against synthetic bean curves sampled once a second: the curve
 * prediction listener, and the first crack and flick listeners, which read an interpolated copy of
 * a live curve and report to a chart and a flick panel. Each test gets a new roasting model of
 * profile 1, whose reference rises linearly from 100 °C at 0 s to 400 °C at 300 s, so its first
 * crack at 100 s lies at 200 °C. Results arrive later, so they are polled with await, and chart
 * and panel calls run on the FX thread through onFx.
 */
package com.pelviria.roastingintelligence.listener;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.util.model.Unit;

import java.awt.Font;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.function.DoubleUnaryOperator;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/** The predictions work from a rising bean curve. */
class PredictionListenersTest {
    private final RoastingManager manager = new RoastingManager();
    private RoastingModel model;

    @BeforeAll
    static void start() {
        // The chart and panel need the JavaFX toolkit running before they are built.
        FxTestSupport.startToolkit();
    }

    /** A roast of profile 1, whose reference reaches first crack at 200 °C. */
    @BeforeEach
    void setUp() {
        AppModel appModel = new AppModel(new Version("1.0"));
        Roast reference = new Roast();
        reference.getCurves().put("beanTemperature", new Curve(Unit.CELSIUS));
        reference.getCurves().get("beanTemperature").put(0L, 100.0);
        reference.getCurves().get("beanTemperature").put(300000L, 400.0);
        // Linear from 100 to 400 over 300 s: at 100 s the reference is at 100 + 300 · 100 / 300 =
        // 200 °C.
        reference.getEventTimes().put("firstCrack", 100000L);
        Data data = new Data();
        data.getReferences().put(1L, reference);
        appModel.setData(data);
        Roast roast = new Roast();
        roast.setProfile(1L);
        roast.setStartDate(new Date());
        model = new RoastingModel(appModel, roast);
    }

    /** The bean curve T(t s) every second from 0 to the given second. */
    private static StandardCurveModel bean(DoubleUnaryOperator temperature, int seconds) {
        StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        for (int t = 0; t <= seconds; t++) {
            // Keys in ms, e.g. second 5 at 5000.
            curve.getValues().put(t * 1000L, temperature.applyAsDouble(t));
        }
        return curve;
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // Polls every 20 ms for about 2 s at most and returns the last answer, null if nothing
        // came.
        for (int i = 0; i < 100 && value.call() == null; i++) {
            Thread.sleep(20);
        }
        return value.call();
    }

    @Test
    void predictsTheNextTwoMinutesOfTheBeanCurve() throws Exception {
        StandardCurveModel prediction = new StandardCurveModel("beanTemperaturePrediction", Unit.CELSIUS);
        CurvePredictionListener listener = new CurvePredictionListener(manager, model, prediction);
        // Requests are spaced at least 5000 ms apart, which the step to 152 s below relies on.
        listener.setRequestInterval(5000);
        DoubleUnaryOperator rising = t -> 100 + 0.8 * t - 0.001 * t * t;

        listener.curveChanged(bean(rising, 100));
        Thread.sleep(200);
        // 100 s of data is short of the 2 minutes the listener waits for.
        assertTrue(prediction.getValues().isEmpty(), "no prediction in the first 2 minutes");

        listener.curveChanged(bean(rising, 150));
        assertEquals(150000L, await(() -> prediction.getValues().isEmpty() ? null : prediction.getValues().firstKey()));
        // 150 s through 270 s at one point a second gives 121 points covering the next 2 minutes.
        assertEquals(121, prediction.getValues().size());
        // The fit recovers the quadratic: 100 + 144 − 32.4 = 211.6 at 180 s.
        assertEquals(rising.applyAsDouble(180), prediction.getValues().get(180000L), 1e-6);

        listener.curveChanged(bean(rising, 152));
        Thread.sleep(200);
        // 152 s is only 2 s after the last request, inside the 5 s interval, so the prediction
        // still starts at 150 s.
        assertEquals(150000L, prediction.getValues().firstKey(), "within the request interval nothing is asked");

        listener.getEnabledProperty().set(false);
        assertTrue(prediction.getValues().isEmpty(), "switched off, the prediction goes away");

        listener.getEnabledProperty().set(true);
        // This curve peaks at t = 0.8 / 0.008 = 100 s, so by 130 s it is falling.
        listener.curveChanged(bean(t -> 100 + 0.8 * t - 0.004 * t * t, 130));
        assertEquals(130000L, await(() -> prediction.getValues().isEmpty() ? null : prediction.getValues().firstKey()));
        assertEquals(prediction.getValues().firstEntry().getValue(), prediction.getValues().lastEntry().getValue(), 1e-6,
                "a curve past its top is held flat, not predicted to fall");
    }

    @Test
    void predictsFirstCrackAndTheFlick() throws Exception {
        // falls after the charge to its lowest value at 40 s and rises again: fitted, it would reach 200 °C at 140 s
        StandardCurveModel live = bean(t -> 100 + 0.01 * (t - 40) * (t - 40), 94);
        // The chart is built and fed on the FX thread.
        CurveChart chart = onFx(() -> new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12)));
        onFx(() -> {
            chart.putPrimaryCurveModel(live, java.awt.Color.RED);
            return null;
        });
        FlickPredictionPanel panel = onFx(FlickPredictionPanel::new);
        // Both listeners see the live curve through linear interpolation.
        LinearInterpolationCurveModel filled = new LinearInterpolationCurveModel(live);
        FirstCrackPredictionListener firstCrack = new FirstCrackPredictionListener(manager, model, chart, filled);
        FlickPredictionListener flick = new FlickPredictionListener(manager, model, firstCrack, panel);

        filled.addListener(firstCrack);
        filled.addListener(flick);
        filled.fireCurveChanged();
        Thread.sleep(200);
        // With data up to 94 s, the lowest value at 40 s still lies in the fit window.
        assertNull(firstCrack.getPredictedTime(), "no prediction while the fit window holds the lowest value");

        for (int t = 95; t < 155; t++) {
            // From 95 s on the curve follows a new rising quadratic.
            live.getValues().put(t * 1000L, 100 + 0.2 * t + 0.002 * t * t);
        }
        live.put(155000L, 100 + 0.2 * 155 + 0.002 * 155 * 155);
        // 100 + 0.2 t + 0.002 t^2 reaches 200 between 179 and 180 s
        assertEquals(180000L, await(firstCrack::getPredictedTime));
        // The predicted crack is annotated on the chart at 180, the time in seconds.
        assertEquals(180.0, await(() -> onFx(() -> Double.isNaN(chart.getLargestAnnotatedTime()) ? null : chart.getLargestAnnotatedTime())),
                "marked on the chart");
        filled.fireCurveChanged();
        // The first child of the message pane holds its title.
        Label title = (Label) ((Pane) panel.getFlickPredictionMessage()).getChildren().get(0);
        assertEquals("Flick possibility detected", await(() -> onFx(() -> panel.getFlickPredictionMessage().isVisible() ? title.getText() : null)),
                "the rate of rise turns up within 2 minutes of first crack");

        // Marking first crack at 160 s, with a value at that time, ends both predictions.
        model.addComment(new RoastingComment(160000L, "firstCrack", null));
        live.put(160000L, 190.0);
        Thread.sleep(200);
        assertNull(firstCrack.getPredictedTime(), "no prediction once first crack is marked");
        assertTrue(onFx(() -> !panel.getFlickPredictionMessage().isVisible()));
    }
}
