/*
 * Draws a mouse-following crosshair over a JFreeChart combined-domain chart and mirrors the
 * readings into three labels. Mouse moves set the shared vertical crosshair's domain value. Each
 * overlay paint draws that line and posts an FX-thread task that formats the bottom label and
 * interpolates a y value for each tracked bean-temperature or rate-of-rise series. The same paint
 * draws a dot for each tracked series and posts label updates for it. updateCrosshairs must run
 * once the chart's subplots and datasets are in place, and again when they change, because the
 * tracked series are looked up only then.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.tuple.Pair;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.fx.overlay.OverlayFX;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;

/**
 * A class to deal with the current mouse overlay for the main UI chart
 *
 */
public class MouseCoordinatesPane extends GridPane implements ChartMouseListenerFX, Initializable {
    /**
     * Series key, checked on series 0 of a dataset, whose reading fills the right label;
     * "beanTemperature" fills the left one.
     */
    private static final String BEAN_TEMPERATURE_ROR = "beanTemperatureRoR";
    /**
     * MessageFormat pattern for a y reading: one decimal, then the axis label. For example, 201.37
     * with label "°C" gives "201.4 °C".
     */
    private static final String NUMBER_FORMAT = "{0,number,#0.0} {1}";

    @FXML
    private Label bottomX;
    @FXML
    private Label leftY;
    @FXML
    private Label rightY;
    
    /**
     * Radius in pixels of the dot drawn for each tracked series; the default 1.5 gives a 3-pixel
     * circle.
     */
    private final DoubleProperty highlightDotRadius = new SimpleDoubleProperty(1.5);

    private final ChartViewer chartViewer;
    /**
     * One overlay paints both the vertical line and the per-series dots; the constructor registers
     * it on the canvas once.
     */
    private final CrosshairOverlayFX crosshairOverlay = new CrosshairOverlayFX();

    private final Crosshair xCrosshair;
    /**
     * One crosshair per tracked dataset, keyed by subplot and by dataset index within that
     * subplot; updateCrosshairs rebuilds the whole map.
     */
    private final Map<Pair<XYPlot,Integer>, Crosshair> yCrosshairs = new HashMap<>();

    public MouseCoordinatesPane(ChartViewer chartViewer) {
        // initialize reads chartViewer to register this pane as a mouse listener, so it is
        // assigned before the component is loaded.
        this.chartViewer = chartViewer;
        JavaFxUtil.loadComponent(this);
        ChartCanvas canvas = chartViewer.getCanvas();
        // Starts at NaN so no domain value is set until the mouse first moves; the dash pattern
        // set below replaces this plain stroke.
        xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0.5f));
        xCrosshair.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 11.11f, 5.5f, 3.3f, 5.5f }, 0.0f));
        xCrosshair.setLabelVisible(false);
        crosshairOverlay.addDomainCrosshair(xCrosshair);
        canvas.addOverlay(crosshairOverlay);
    }

    @Override
    public void chartMouseClicked(ChartMouseEventFX e) {
    }

    @Override
    public void chartMouseMoved(ChartMouseEventFX e) {
        // Uses the top-level plot's data area, so the pixel-to-value conversion spans the whole
        // shared domain axis.
        Rectangle2D dataArea = chartViewer.getCanvas().getRenderingInfo().getPlotInfo().getDataArea();
        JFreeChart chart = e.getChart();
        XYPlot plot = (XYPlot)chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();
        double x = xAxis.java2DToValue(e.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);
        // A pointer left or right of the axis range maps to NaN, which also makes the bottom label
        // read "--" on the next paint.
        if (!xAxis.getRange().contains(x)) x = Double.NaN;
        xCrosshair.setValue(x);
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        resetLabels();
        chartViewer.addChartMouseListener(this);
    }

    /**
     * The chart's top plot must be a CombinedDomainXYPlot, or the cast below fails.
     */
    public void updateCrosshairs() {
        // Old range crosshairs are removed from the overlay before the map is cleared; otherwise
        // they would stay in the overlay with no way to reach them.
        yCrosshairs.values().forEach(c -> crosshairOverlay.removeRangeCrosshair(c));
        yCrosshairs.clear();

        JFreeChart chart = chartViewer.getChart();
        ((CombinedDomainXYPlot)chart.getXYPlot()).getSubplots().stream()
            .flatMap(xyp -> {
                List<Pair<XYPlot,Integer>> datasets = new ArrayList<>();
                for (int i = 0; i < xyp.getDatasetCount(); i++) {
                    XYDataset ds = xyp.getDataset(i);
                    if (ds == null) continue;
                    // Only the first series of each dataset is examined; a dataset whose first
                    // series has another key gets no crosshair.
                    Comparable key = ds.getSeriesKey(0);
                    if ("beanTemperature".equals(key) ||
                        MouseCoordinatesPane.BEAN_TEMPERATURE_ROR.equals(key)) {
                        datasets.add(Pair.of(xyp, i));
                    }
                }
                return datasets.stream();
            })
            .forEach(pair -> {
                XYPlot xyp = pair.getLeft();
                // The crosshair takes the renderer's paint for series 0, so the dot outline
                // matches the plotted line colour.
                final Crosshair hCrosshair = new Crosshair(Double.NaN, xyp.getRendererForDataset(xyp.getDataset(pair.getRight())).getSeriesPaint(0), new BasicStroke(1.77f));
                hCrosshair.setLabelVisible(true);
                yCrosshairs.put(pair, hCrosshair);
                crosshairOverlay.addRangeCrosshair(hCrosshair);
            });
        resetLabels();
    }

    private void resetLabels() {
        leftY.setText("--");
        bottomX.setText("--");
        rightY.setText("--");
    }

    /**
     * Runs on the FX thread through Platform.runLater from paintOverlay. The values it sets are
     * drawn by the following paint, so the dots trail the vertical line by one pass.
     */
    private void updateHorizontalCrosshairValue(double verticalCrosshairValue) {
        yCrosshairs.entrySet().forEach(entry -> {
            Pair<XYPlot,Integer> entryKey = entry.getKey();
            XYPlot xyp = entryKey.getLeft();
            Comparable seriesKey = xyp.getDataset(entryKey.getRight()).getSeriesKey(0);
            // find the dataset/series that matches the series key.
            XYDataset xyds = null;
            // Takes the first non-null dataset in the subplot whose series 0 key compares equal;
            // if two datasets share a key, the earlier one supplies the value, and if none matches
            // the crosshair gets NaN.
            for (int i = 0; i < xyp.getDatasetCount(); i++) {
                XYDataset ds = xyp.getDataset(i);
                if (ds == null) continue;
                if (seriesKey.compareTo(ds.getSeriesKey(0)) == 0) {
                    xyds = ds;
                    break;
                }
            }
            double y = Double.NaN;
            if (xyds != null) {
                y = DatasetUtils.findYValue(xyds, 0, verticalCrosshairValue);
            }
            entry.getValue().setValue(y);
        });
    }

    /**
     * @return the highlightDotRadius
     */
    public DoubleProperty highlightDotRadiusProperty() {
        return highlightDotRadius;
    }

    /**
     * @return the highlightDotRadius
     */
    public double getHighlightDotRadius() {
        return highlightDotRadius.get();
    }

    /**
     * @param radius the highlightDotRadius to set
     */
    public void setHighlightDotRadius(double radius) {
        this.highlightDotRadius.set(radius);
    }

    /**
     * Inner class so it can read the pane's crosshairs and labels; it draws its own line and dots
     * from the pane's fields.
     */
    private class CrosshairOverlayFX extends CrosshairOverlay implements OverlayFX {
        @Override
        public void paintOverlay(Graphics2D g2, ChartCanvas chartCanvas) {
            // Nothing has been rendered yet, so there is no data area to map values into.
            if (chartCanvas.getRenderingInfo() == null) {
                return;
            }
            JFreeChart chart = chartCanvas.getChart();
            XYPlot plot = (XYPlot)chart.getPlot();
            Rectangle2D dataArea = chartCanvas.getRenderingInfo().getPlotInfo().getDataArea();

            Shape savedClip = g2.getClip();
            // Clipping to the data area keeps the line and dots off the axes; the saved clip is
            // restored at the end of the method.
            g2.clip(dataArea);

            ValueAxis xAxis = plot.getDomainAxis();
            RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
            this.getDomainCrosshairs().iterator();
            double x = xCrosshair.getValue();
            double xx = xAxis.valueToJava2D(x, dataArea, xAxisEdge);
            if (xCrosshair.isVisible()) {
                drawVerticalCrosshair(g2, dataArea, xx, xCrosshair);
            }

            // Label text is set later on the FX application thread, after this paint finishes.
            Platform.runLater(() -> {
                // Only a NumberAxis has a tick unit to format the value with; other axes and
                // out-of-range values show "--".
                bottomX.setText(xAxis instanceof NumberAxis && xAxis.getRange().contains(x) ? ((NumberAxis)xAxis).getTickUnit().valueToString(x) : "--");
                updateHorizontalCrosshairValue(x);
            });

            PlotRenderingInfo plotInfo = chartCanvas.getRenderingInfo().getPlotInfo();            
            yCrosshairs.entrySet().forEach(entry -> {
                Pair<XYPlot,Integer> entryKey = entry.getKey();
                XYPlot xyp = entryKey.getLeft();
                int datasetIndex = entryKey.getRight();
                ValueAxis yAxis = xyp.getRangeAxisForDataset(datasetIndex);
                if (yAxis == null) return;
                RectangleEdge yAxisEdge = xyp.getRangeAxisEdge(xyp.getRangeAxisIndex(yAxis));

                Crosshair ch = entry.getValue();
                double y = ch.getValue();
                if (ch.isVisible()) {
                    // Each subplot has its own data area, found by the subplot's position in the
                    // combined plot. The y value is mapped within that area, while xx comes from
                    // the outer data area.
                    int plotIndex = ((CombinedDomainXYPlot)chart.getXYPlot()).getSubplots().indexOf(xyp);
                    PlotRenderingInfo subplotInfo = plotInfo.getSubplotInfo(plotIndex);
                    Rectangle2D dArea = subplotInfo.getDataArea();
                    double yy = yAxis.valueToJava2D(y, dArea, yAxisEdge);
                    drawHorizontalCrosshairDot(g2, dArea, xx, yy, ch);
                }
                Platform.runLater(() -> {
                    Comparable seriesKey = xyp.getDataset(datasetIndex).getSeriesKey(0);
                    // The default colour is a CSS lookup. A Color series paint replaces it with
                    // its RGB values; for example, red 200, green 30 and blue 30 give
                    // "rgb(200,30,30)".
                    String textColorStyle = "-fx-text-fill: -fx-color-text;";
                    Paint paint = xyp.getRendererForDataset(xyp.getDataset(datasetIndex)).getSeriesPaint(0);
                    if (paint instanceof Color) {
                        Color color = (Color)paint;
                        textColorStyle = MessageFormat.format("-fx-text-fill: rgb({0},{1},{2});", color.getRed(), color.getGreen(), color.getBlue());
                    }
                    if ("beanTemperature".equals(seriesKey)) {
                        // An out-of-range or NaN y shows "--"; the unit text comes from the
                        // subplot's primary range axis label.
                        leftY.setText(yAxis.getRange().contains(y) ? MessageFormat.format(NUMBER_FORMAT, y, xyp.getRangeAxis().getLabel()) : "--");
                        leftY.setStyle(textColorStyle);
                    }
                    if (BEAN_TEMPERATURE_ROR.equals(seriesKey)) {
                        rightY.setText(yAxis.getRange().contains(y) ? MessageFormat.format(NUMBER_FORMAT, y, xyp.getRangeAxis().getLabel()) : "--");
                        rightY.setStyle(textColorStyle);
                    }
                });
            });
            g2.setClip(savedClip);
        }
    }

    /**
     * Skips points outside the subplot's data area. For example, radius 1.5 at (100, 50) gives a
     * 3×3 ellipse whose bounds start at (98.5, 48.5).
     */
    private void drawHorizontalCrosshairDot(Graphics2D g2, Rectangle2D dataArea, double x, double y, Crosshair crosshair) {
        if (!(x >= dataArea.getMinX() && x <= dataArea.getMaxX() && y >= dataArea.getMinY() && y <= dataArea.getMaxY())) {
            return;
        }
        final double r = getHighlightDotRadius();
        Ellipse2D dot = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
        Paint savedPaint = g2.getPaint();
        Stroke savedStroke = g2.getStroke();
        // The dot is filled black, then outlined with the crosshair's paint and stroke; the
        // caller's paint and stroke are restored afterwards.
        g2.setPaint(Color.BLACK);
        g2.setStroke(crosshair.getStroke());
        g2.fill(dot);
        g2.setPaint(crosshair.getPaint());
        g2.draw(dot);
        g2.setPaint(savedPaint);
        g2.setStroke(savedStroke);
    }
}
