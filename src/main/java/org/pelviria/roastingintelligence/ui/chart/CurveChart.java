/*
 * Draws a roast as a JFreeChart in which one time axis in seconds is shared by the curve subplot
 * and, once a percent curve arrives, a smaller control subplot below it. Each curve model is
 * wrapped in a CurveDataset that copies its millisecond-keyed values into second-based arrays
 * converted to the unit of its axis, and copies them again on the FX thread when the model reports
 * a change. Start, end, phase and event markers all go on the curve subplot, while comment marks
 * hang pointer annotations on the renderer of their curve. The start marker's time shifts
 * reference curves and their comments, and a change of axis unit re-converts every curve.
 */
package org.pelviria.roastingintelligence.ui.chart;

import static org.pelviria.roastingintelligence.util.Measures.REFERENCE_PREFIX;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.AbstractXYDataset;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;

import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.util.model.Unit;

/**
 * The roast chart. The time axis is in seconds; curve keys, markers and annotations are in ms.
 * Subplot 0 shows temperatures (primary axis) and rates of rise (secondary axis); curves in percent
 * go to a control subplot below it. Curves are drawn in the unit of their axis. Reference curves
 * (named "Perfect ...") move with the start marker.
 */
public class CurveChart {

	private static final Log _log = LogFactory.getLog(CurveChart.class);

	/**
	 * Shared by both subplots through the combined plot; values are seconds, printed as m:ss by
	 * MinuteFormat.
	 */
	private final NumberAxis timeAxis = new NumberAxis();

	private final NumberAxis valueAxis = new NumberAxis();

	private final NumberAxis secondaryAxis = new NumberAxis();

	private final CombinedDomainXYPlot plot = new CombinedDomainXYPlot(timeAxis);

	private final XYPlot curvePlot = new XYPlot();

	/**
	 * Created by getControlPlot on the first percent curve and null until then.
	 */
	private XYPlot controlPlot;

	private final JFreeChart chart;

	private final int strokeWidth;

	private final Font font;

	/**
	 * Keyed by curve name, so the chart holds at most one curve per name; putCurveModel replaces
	 * by it and removeCurveModel looks up by it.
	 */
	private final Map<String, CurveDataset> datasets = new HashMap<>();

	/**
	 * Holds every comment added, shown or not, so a later update or offset change can show a mark
	 * that had no value at first.
	 */
	private final List<CommentMark> comments = new ArrayList<>();

	/**
	 * Applied only to prediction curves on axis 0 of their subplot; null keeps the curve's own
	 * colour.
	 */
	private Color predictionColor;

	/**
	 * Target unit of conversion for axis 0; null leaves values as stored.
	 */
	private Unit valueUnit;

	private Unit secondaryUnit;

	/**
	 * Milliseconds added to reference curve keys and to their comments' times: the start time, or
	 * 0 after resetMarkerOffset.
	 */
	private long markerOffset;

	private ValueMarker startMarker;

	private ValueMarker endMarker;

	private IntervalMarker detectingMarker;

	private IntervalMarker betweenBatchMarker;

	public CurveChart(int strokeWidth, Font font) {
		this.strokeWidth = strokeWidth;
		this.font = font;
		TickUnits units = new TickUnits();
		// Candidate tick sizes in seconds, from 10 s up to one hour; the axis chooses among these
		// and MinuteFormat labels them.
		for (int size : new int[] { 10, 15, 30, 60, 120, 300, 600, 1200, 3600 }) {
			units.add(new NumberTickUnit(size, new MinuteFormat()));
		}
		timeAxis.setStandardTickUnits(units);
		// The visible span changes only through setTimeRange and the upper-bound setter.
		timeAxis.setAutoRange(false);
		curvePlot.setRangeAxis(0, valueAxis);
		curvePlot.setRangeAxis(1, secondaryAxis);
		for (NumberAxis axis : new NumberAxis[] { timeAxis, valueAxis, secondaryAxis }) {
			axis.setLabelFont(font);
			axis.setTickLabelFont(font);
		}
		// Otherwise a range such as 150..250 °C would be stretched down to 0 and the curves
		// squeezed.
		valueAxis.setAutoRangeIncludesZero(false);
		secondaryAxis.setAutoRangeIncludesZero(false);
		initPlot(curvePlot);
		// Weight 3 against the control subplot's 1 gives the curves three quarters of the height
		// once both exist.
		plot.add(curvePlot, 3);
		chart = new JFreeChart(null, font, plot, false);
		chart.setBackgroundPaint(Color.WHITE);
	}

	private static void initPlot(XYPlot subplot) {
		subplot.setBackgroundPaint(Color.WHITE);
		subplot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		subplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
	}

	public JFreeChart getJFreeChart() {
		return chart;
	}

	public void setTimeAxisLabel(String label) {
		timeAxis.setLabel(label);
	}

	public void setTimeRange(long minSeconds, long maxSeconds) {
		timeAxis.setRange(minSeconds, maxSeconds);
	}

	/**
	 * The cast truncates, e.g. an upper bound of 599.7 gives 599.
	 */
	public long getTimeRangeUpperBound() {
		return (long) timeAxis.getUpperBound();
	}

	public void setTimeRangeUpperBound(long seconds) {
		timeAxis.setUpperBound(seconds);
	}

	public void setValueAxisLabel(Unit unit, String label) {
		valueUnit = unit;
		valueAxis.setLabel(label);
		// The datasets hold values already converted, so a unit change re-converts every curve.
		refreshAll();
	}

	public void setValueAutoRange(boolean auto) {
		valueAxis.setAutoRange(auto);
	}

	public void setValueRange(Unit unit, double min, double max) {
		valueUnit = unit;
		valueAxis.setRange(min, max);
		refreshAll();
	}

	public void setSecondaryValueRange(Unit unit, double min, double max) {
		secondaryUnit = unit;
		secondaryAxis.setRange(min, max);
		refreshAll();
	}

	public void setPredictionColor(Color color) {
		predictionColor = color;
	}

	public void putPrimaryCurveModel(CurveModel model, Color color) {
		putCurveModel(model, color, 0);
	}

	public void putSecondaryCurveModel(CurveModel model, Color color) {
		putCurveModel(model, color, 1);
	}

	/**
	 * Adds the curve, replacing one of the same name. Curves in percent go to the control subplot.
	 */
	private void putCurveModel(CurveModel model, Color color, int axis) {
		// Removing first replaces a curve of the same name and frees its slot for reuse.
		removeCurveModel(model.getName());
		XYPlot subplot = curvePlot;
		// Percent curves always use axis 0 of the control subplot, whose only axis runs 0..100.
		if (model.getUnit() == Unit.PERCENT) {
			subplot = getControlPlot();
			axis = 0;
		}
		// Takes the first free slot, e.g. with slots 0 and 2 in use the new curve gets 1.
		int index = 0;
		while (subplot.getDataset(index) != null) {
			index++;
		}
		// SkipCurveModel curves count as predictions: dashed and, on axis 0, drawn in the
		// prediction colour.
		boolean prediction = model instanceof SkipCurveModel;
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, prediction && axis == 0 && predictionColor != null ? predictionColor : color);
		// Dash and gap are each four stroke widths, e.g. 8 px and 8 px for width 2.
		renderer.setSeriesStroke(0, prediction
				? new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 4f * strokeWidth, 4f * strokeWidth }, 0f)
				: new BasicStroke(strokeWidth));
		CurveDataset dataset = new CurveDataset(model, subplot, index, axis, renderer);
		// Filled before the dataset is attached so the first draw already has points.
		dataset.refresh();
		datasets.put(model.getName(), dataset);
		subplot.setRenderer(index, renderer);
		subplot.setDataset(index, dataset);
		subplot.mapDatasetToRangeAxis(index, axis);
		model.addListener(dataset);
	}

	private XYPlot getControlPlot() {
		if (controlPlot == null) {
			NumberAxis axis = new NumberAxis(Unit.PERCENT.getSymbol());
			axis.setRange(0, 100);
			axis.setLabelFont(font);
			axis.setTickLabelFont(font);
			controlPlot = new XYPlot();
			controlPlot.setRangeAxis(axis);
			initPlot(controlPlot);
			plot.add(controlPlot, 1);
		}
		return controlPlot;
	}

	public void removeCurveModel(String name) {
		CurveDataset dataset = datasets.remove(name);
		if (dataset != null) {
			dataset.model.removeListener(dataset);
			dataset.subplot.setDataset(dataset.index, null);
			dataset.subplot.setRenderer(dataset.index, null);
		}
	}

	public void setDetectingMarker() {
		removeMarker(detectingMarker);
		// Shades from the left edge of the time axis up to 0 s while the start is still unknown.
		detectingMarker = new IntervalMarker(timeAxis.getLowerBound(), 0, new Color(128, 128, 128, 32));
		addMarker(detectingMarker, m_("Detecting start ..."), Layer.BACKGROUND);
	}

	/**
	 * Marks the start of the roast at a time in ms; reference curves move along with it.
	 */
	public void setStartMarker(long time) {
		// A known start ends detection, so its shaded area goes away.
		removeMarker(detectingMarker);
		detectingMarker = null;
		removeMarker(startMarker);
		startMarker = new ValueMarker(time / 1000.0, Color.DARK_GRAY, new BasicStroke(1f));
		addMarker(startMarker, m_("Start"), Layer.FOREGROUND);
		// Shifts reference curves by the start, e.g. a reference point at 60,000 ms is drawn at 90
		// s when the start is at 30,000 ms.
		setMarkerOffset(time);
	}

	public void setEndMarker(long time) {
		removeMarker(endMarker);
		endMarker = new ValueMarker(time / 1000.0, Color.DARK_GRAY, new BasicStroke(1f));
		addMarker(endMarker, m_("End"), Layer.FOREGROUND);
	}

	public void resetMarkerOffset() {
		setMarkerOffset(0);
	}

	/**
	 * Reference datasets are copied again with the new offset and redrawn; other curves do not
	 * depend on it.
	 */
	private void setMarkerOffset(long offset) {
		markerOffset = offset;
		for (CurveDataset dataset : datasets.values()) {
			if (dataset.model.getName().startsWith(REFERENCE_PREFIX)) {
				dataset.refresh();
				dataset.changed();
			}
		}
		// A mark keeps the x it was shown at, so hiding and showing it again recomputes its
		// position.
		for (CommentMark mark : comments) {
			if (mark.curveName.startsWith(REFERENCE_PREFIX)) {
				mark.hide();
				mark.show();
			}
		}
	}

	public void addTimeMarker(long time, String label) {
		addMarker(new ValueMarker(time / 1000.0, Color.GRAY, new BasicStroke(1f)), label, Layer.FOREGROUND);
	}

	public void setBetweenBatchAnnotation(long start, long end) {
		removeMarker(betweenBatchMarker);
		betweenBatchMarker = new IntervalMarker(start / 1000.0, end / 1000.0, new Color(128, 128, 128, 32));
		addMarker(betweenBatchMarker, m_("Between batch protocol"), Layer.BACKGROUND);
	}

	/**
	 * Shades start..end (ms) and labels it with its length and, when known, the reference's length.
	 */
	public AreaAnnotation annotateArea(Long start, Long end, Long referenceTime, String label, Color color) {
		// start and end are unboxed and must not be null; e.g. 60,000 to 150,000 ms labels the
		// area with its 90 s length.
		String text = label + " " + TimerLabel.format(end - start) + (referenceTime != null ? " (" + TimerLabel.format(referenceTime) + ")" : "");
		IntervalMarker marker = new IntervalMarker(start / 1000.0, end / 1000.0, color);
		addMarker(marker, text, Layer.BACKGROUND);
		return new AreaAnnotation(start, end, marker);
	}

	public void removeAreaAnnotation(AreaAnnotation annotation) {
		removeMarker(annotation.getMarker());
	}

	private void addMarker(Marker marker, String label, Layer layer) {
		marker.setLabel(label);
		marker.setLabelFont(font);
		// lines are labelled at the top right of the line, areas at the bottom
		boolean area = marker instanceof IntervalMarker;
		marker.setLabelAnchor(area ? RectangleAnchor.BOTTOM : RectangleAnchor.TOP_RIGHT);
		marker.setLabelTextAnchor(area ? TextAnchor.BOTTOM_CENTER : TextAnchor.TOP_LEFT);
		// Every marker goes on the curve subplot only, so the control subplot shows none.
		curvePlot.addDomainMarker(0, marker, layer);
	}

	private void removeMarker(Marker marker) {
		if (marker != null) {
			// The layer a marker went to is not kept, so both are tried; the first removal sends
			// no change event and the second does.
			curvePlot.removeDomainMarker(0, marker, Layer.BACKGROUND, false);
			curvePlot.removeDomainMarker(0, marker, Layer.FOREGROUND);
		}
	}

	public void addComment(RoastingComment comment, String curveName) {
		addComment(comment, Color.DARK_GRAY, Color.BLACK, curveName);
	}

	/**
	 * Points at the curve's value at the comment's time with the comment's event and text.
	 */
	public void addComment(RoastingComment comment, Color color, Color labelColor, String curveName) {
		CommentMark mark = new CommentMark(comment, color, labelColor, curveName);
		comments.add(mark);
		mark.show();
	}

	public void updateComment(RoastingComment comment) {
		for (CommentMark mark : comments) {
			// Matched by identity, so every mark of that comment object is redrawn, whatever its
			// curve.
			if (mark.comment == comment) {
				mark.hide();
				mark.show();
			}
		}
	}

	public void removeComment(RoastingComment comment, String curveName) {
		// Only the mark of that comment on that curve is dropped, and its annotation comes off
		// first.
		comments.removeIf(mark -> {
			boolean match = mark.comment == comment && mark.curveName.equals(curveName);
			if (match) {
				mark.hide();
			}
			return match;
		});
	}

	/**
	 * The time in seconds of the latest comment, NaN without one.
	 */
	public double getLargestAnnotatedTime() {
		// Only shown marks count; x is in seconds and includes any reference offset.
		return comments.stream().filter(mark -> mark.annotation != null).mapToDouble(mark -> mark.annotation.getX()).max().orElse(Double.NaN);
	}

	private void refreshAll() {
		for (CurveDataset dataset : datasets.values()) {
			dataset.refresh();
			dataset.changed();
		}
	}

	private class CommentMark {
		private final RoastingComment comment;
		private final Color color;
		private final Color labelColor;
		private final String curveName;
		private XYPointerAnnotation annotation;
		/**
		 * The renderer the annotation was added to, so hide removes it from there even if the
		 * curve was replaced since.
		 */
		private XYLineAndShapeRenderer renderer;

		CommentMark(RoastingComment comment, Color color, Color labelColor, String curveName) {
			this.comment = comment;
			this.color = color;
			this.labelColor = labelColor;
			this.curveName = curveName;
		}

		void show() {
			CurveDataset dataset = datasets.get(curveName);
			// With no curve of that name or no value, nothing is drawn and the mark stays listed,
			// hidden.
			Double y = dataset != null ? dataset.valueAt(comment.getTime()) : null;
			if (y == null) {
				_log.debug("No value of " + curveName + " for the comment at " + comment.getTime());
				return;
			}
			// Event keys go through m_, so firstCrack shows as its translated display text; the
			// result is the event, the event and ": " and text, or the text alone.
			String text = comment.getEvent() != null ? m_(comment.getEvent()) : "";
			if (comment.getText() != null) {
				text = text.isEmpty() ? comment.getText() : text + ": " + comment.getText();
			}
			// The angle −π/2 puts the label straight above the point.
			annotation = new XYPointerAnnotation(text, (comment.getTime() + dataset.offset()) / 1000.0, y, -Math.PI / 2);
			annotation.setArrowPaint(color);
			annotation.setPaint(labelColor);
			annotation.setFont(font);
			renderer = dataset.renderer;
			renderer.addAnnotation(annotation, Layer.FOREGROUND);
		}

		void hide() {
			if (annotation != null) {
				renderer.removeAnnotation(annotation);
				annotation = null;
			}
		}
	}

	/**
	 * One curve model as a one-series dataset; it follows the model on the FX thread.
	 */
	private class CurveDataset extends AbstractXYDataset implements CurveListener {
		private final CurveModel model;
		private final XYPlot subplot;
		private final int index;
		private final int axis;
		private final XYLineAndShapeRenderer renderer;
		/**
		 * Set while a refresh waits on the FX thread, so a burst of changes causes one refresh.
		 */
		private volatile boolean pending;
		/**
		 * Replaced whole by refresh, never changed in place; x in seconds, y in the axis unit with
		 * NaN for a null value.
		 */
		private double[] xs = new double[0];
		private double[] ys = new double[0];

		CurveDataset(CurveModel model, XYPlot subplot, int index, int axis, XYLineAndShapeRenderer renderer) {
			this.model = model;
			this.subplot = subplot;
			this.index = index;
			this.axis = axis;
			this.renderer = renderer;
		}

		long offset() {
			return model.getName().startsWith(REFERENCE_PREFIX) ? markerOffset : 0;
		}

		void refresh() {
			long offset = offset();
			// getValues() is sorted (firstKey is used below), so x comes out ascending.
			List<Map.Entry<Long, Double>> values = new ArrayList<>(model.getValues().entrySet());
			double[] x = new double[values.size()];
			double[] y = new double[values.size()];
			for (int i = 0; i < x.length; i++) {
				// Key plus offset, ms to s: 30,000 ms with offset 0 gives 30.0.
				x[i] = (values.get(i).getKey() + offset) / 1000.0;
				y[i] = convert(values.get(i).getValue());
			}
			xs = x;
			ys = y;
		}

		/**
		 * Values on the primary axis are converted as temperatures, rates of rise as differences.
		 */
		double convert(Double value) {
			Unit target = axis == 0 ? valueUnit : secondaryUnit;
			Unit unit = model.getUnit();
			if (value == null) {
				return Double.NaN;
			}
			// Without a known and compatible pair of units the value is drawn as stored.
			if (target == null || unit == null || !unit.isCompatible(target)) {
				return value;
			}
			// With a conversion v → a·v + b, convert(v) − convert(0) gives a·v, so a rate of rise
			// keeps its size in the new scale without the zero shift b.
			return axis == 0 ? unit.convert(value, target) : unit.convert(value, target) - unit.convert(0, target);
		}

		Double valueAt(long time) {
			Double value = model.getValue(time);
			// A null from getValue falls back to the curve's first stored value.
			if (value == null && !model.getValues().isEmpty()) {
				value = model.getValues().get(model.getValues().firstKey());
			}
			return value != null ? convert(value) : null;
		}

		void changed() {
			fireDatasetChanged();
		}

		@Override
		public void curveChanged(CurveModel curve) {
			if (!pending) {
				pending = true;
				Platform.runLater(() -> {
					// Cleared before refreshing, so a change arriving during the refresh queues
					// another run.
					pending = false;
					refresh();
					fireDatasetChanged();
				});
			}
		}

		@Override
		public int getSeriesCount() {
			return 1;
		}

		@Override
		public Comparable<?> getSeriesKey(int series) {
			return model.getName();
		}

		@Override
		public int getItemCount(int series) {
			return xs.length;
		}

		@Override
		public Number getX(int series, int item) {
			return xs[item];
		}

		@Override
		public Number getY(int series, int item) {
			return ys[item];
		}
	}

	/**
	 * Seconds as m:ss for the time axis.
	 */
	private static class MinuteFormat extends NumberFormat {
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// Axis values are seconds and TimerLabel.format takes ms, e.g. 90.4 s becomes 90,400
			// ms.
			return toAppendTo.append(TimerLabel.format(Math.round(number * 1000)));
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(TimerLabel.format(number * 1000));
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
	}
}
