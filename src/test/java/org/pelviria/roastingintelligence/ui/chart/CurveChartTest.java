/*
 * Checks that CurveChart draws curves converted to the unit of their axis, moves its markers and
 * reference curve, and keeps, updates and removes comments. Each test builds StandardCurveModels
 * and hands them to a chart created inside onFx, which returns the lambda's value. The tests then
 * read the first subplot of the chart's CombinedDomainXYPlot through two helpers. One finds a
 * dataset by its series name, and the other lists the positions of the domain markers.
 */
package org.pelviria.roastingintelligence.ui.chart;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

/** The roast chart plots curves in the unit of their axis and moves its markers. */
class CurveChartTest {

    @BeforeAll
    static void start() {
        // Runs once before any test, because every chart is built and changed through onFx.
        FxTestSupport.startToolkit();
    }

    /**
     * Matches only the key of series 0 in each dataset and skips empty dataset slots. It returns
     * the first match, or null when no dataset carries the name.
     */
    private static XYDataset dataset(XYPlot plot, String name) {
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            if (plot.getDataset(i) != null && name.equals(plot.getDataset(i).getSeriesKey(0))) {
                return plot.getDataset(i);
            }
        }
        return null;
    }

    /**
     * Either layer may have no markers and come back null, so a null layer counts as empty.
     * Foreground markers come first, then background ones.
     */
    private static List<Double> markers(XYPlot plot, Class<? extends Marker> type) {
        Collection<?> foreground = plot.getDomainMarkers(Layer.FOREGROUND);
        Collection<?> background = plot.getDomainMarkers(Layer.BACKGROUND);
        // A ValueMarker contributes its value and an IntervalMarker its end value, so an area from
        // 0 s to 300 s shows as 300.0.
        return java.util.stream.Stream.concat(foreground == null ? java.util.stream.Stream.empty() : foreground.stream(),
                background == null ? java.util.stream.Stream.empty() : background.stream())
                .filter(type::isInstance)
                .map(m -> m instanceof ValueMarker ? ((ValueMarker) m).getValue() : ((IntervalMarker) m).getEndValue())
                .collect(Collectors.toList());
    }

    @Test
    void plotsLiveAndReferenceCurvesAndMovesMarkers() throws Exception {
        StandardCurveModel live = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        StandardCurveModel reference = new StandardCurveModel("Perfect beanTemperature", Unit.CELSIUS);
        // The gas curve is in percent while the other two are in Celsius, which the unit
        // assertions below depend on.
        StandardCurveModel gas = new StandardCurveModel("gasControl", Unit.PERCENT);
        // The reference points go straight into the value map before the chart exists, so they
        // must be drawn when the model is added.
        reference.getValues().put(0L, 100.0);
        reference.getValues().put(60000L, 150.0);
        CurveChart chart = onFx(() -> {
            CurveChart c = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            c.putPrimaryCurveModel(live, Color.RED);
            c.putPrimaryCurveModel(reference, Color.GRAY);
            c.putPrimaryCurveModel(gas, Color.BLUE);
            // Sets the axis to Fahrenheit while the curves stay in Celsius, which forces the
            // conversion checked below.
            c.setValueRange(Unit.FAHRENHEIT, 50, 500);
            return c;
        });
        // The live points are added only after the chart holds the model, so the chart must pick
        // up later changes to the model.
        live.put(0L, 100.0);
        live.put(30000L, 120.0);
        XYPlot plot = ((CombinedDomainXYPlot) chart.getJFreeChart().getXYPlot()).getSubplots().get(0);
        XYDataset liveData = onFx(() -> dataset(plot, "beanTemperature"));
        assertEquals(2, liveData.getItemCount(0));
        // Times are milliseconds in the model but seconds on the domain axis: 30000 ms is drawn at
        // 30.0.
        assertEquals(30.0, liveData.getXValue(0, 1));
        // 120 °C converts to 120 × 9 / 5 + 32 = 248 °F.
        assertEquals(248.0, liveData.getYValue(0, 1), 1e-9, "Celsius drawn on a Fahrenheit axis");
        // a curve in percent goes to the control subplot
        assertEquals(2, ((CombinedDomainXYPlot) chart.getJFreeChart().getXYPlot()).getSubplots().size());
        assertNull(dataset(plot, "gasControl"));

        // Fetched once and read again after the markers move, so the chart must shift this same
        // dataset rather than replace it.
        XYDataset referenceData = dataset(plot, "Perfect beanTemperature");
        onFx(() -> {
            chart.setDetectingMarker();
            chart.setStartMarker(10000L);
            chart.setEndMarker(500000L);
            // A second end marker replaces the first, so 500.0 must not appear in the marker list.
            chart.setEndMarker(600000L);
            return null;
        });
        assertEquals(List.of(10.0, 600.0), markers(plot, ValueMarker.class));
        assertTrue(markers(plot, IntervalMarker.class).isEmpty(), "detecting marker gone after the start");
        // With the start marker at 10 s, the reference curve's first point moves from 0 s to 10 s.
        assertEquals(10.0, referenceData.getXValue(0, 0), "the reference starts at the start marker");
        onFx(() -> {
            chart.resetMarkerOffset();
            return null;
        });
        assertEquals(0.0, referenceData.getXValue(0, 0));

        // The area from 0 ms to 300000 ms shows as an interval marker ending at 300 s.
        AreaAnnotation area = onFx(() -> chart.annotateArea(0L, 300000L, null, "Drying", Color.YELLOW));
        assertEquals(List.of(300.0), markers(plot, IntervalMarker.class));
        onFx(() -> {
            chart.removeAreaAnnotation(area);
            chart.removeCurveModel("Perfect beanTemperature");
            return null;
        });
        assertTrue(markers(plot, IntervalMarker.class).isEmpty());
        assertNull(dataset(plot, "Perfect beanTemperature"));
    }

    @Test
    void commentsAreFoundUpdatedAndRemoved() throws Exception {
        StandardCurveModel live = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        live.getValues().put(0L, 100.0);
        RoastingComment first = new RoastingComment(20000L, "firstCrack", null);
        RoastingComment later = new RoastingComment(40000L, null, "check");
        // All chart calls run in one onFx block, and the block returns the largest annotated time
        // seen at each stage.
        double[] times = onFx(() -> {
            CurveChart c = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            // With no comments added yet, the largest annotated time is NaN.
            double none = c.getLargestAnnotatedTime();
            c.putPrimaryCurveModel(live, Color.RED);
            c.addComment(first, "beanTemperature");
            c.addComment(later, "beanTemperature");
            // The comment's time is changed on the object itself, and updateComment must then move
            // its annotation from 40 s to 50 s.
            later.setTime(50000L);
            c.updateComment(later);
            double latest = c.getLargestAnnotatedTime();
            // Removing the comment under a curve name it was never added to leaves the 50 s
            // comment in place.
            c.removeComment(later, "other");
            double kept = c.getLargestAnnotatedTime();
            c.removeComment(later, "beanTemperature");
            return new double[] { none, latest, kept, c.getLargestAnnotatedTime() };
        });
        assertTrue(Double.isNaN(times[0]));
        assertEquals(50.0, times[1]);
        assertEquals(50.0, times[2], "removal needs the curve name too");
        // Once the 50 s comment is gone, the 20 s comment is the latest.
        assertEquals(20.0, times[3]);
    }
}
