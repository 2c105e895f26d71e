/*
 * A JavaFX panel that loads its view from FXML and then builds a JFreeChart curve chart inside the
 * FXML container once the loader calls initialize. The chart, its viewer, the timer and the
 * restart button are handed out through getters, so other code fills the chart and drives the
 * timer; the panel only sets up the chart and lays itself out.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.jfree.chart.fx.ChartViewer;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/**
 * The between-batch log on the start panel: its timer, its chart and a button that restarts it.
 */
public class BetweenBatchPanel extends VBox implements Initializable {

	@FXML
	private TimerLabel timerLabel;

	@FXML
	private Button restartButton;

	@FXML
	private StackPane chartContainer;

	private CurveChart chart;

	private ChartViewer chartViewer;

	public BetweenBatchPanel() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Font font = Font.getDefault();
		// JFreeChart draws with AWT fonts, so the JavaFX default font's name and size are copied
		// over; the size is floored to an int because the AWT font takes a whole-number size, for
		// example 13.33 becomes 13.
		chart = new CurveChart(2, new java.awt.Font(font.getName(), java.awt.Font.PLAIN, (int) Math.floor(font.getSize())));
		chart.setTimeAxisLabel(null);
		// The upper bound is BetweenBatchModel.MAX_DURATION divided by 1000, so the axis spans the
		// model's longest log.
		chart.setTimeRange(0, BetweenBatchModel.MAX_DURATION / 1000);
		chartViewer = new ChartViewer(chart.getJFreeChart());
		chartViewer.setMinSize(200.0, 150.0);
		chartContainer.getChildren().add(chartViewer);
		// While the panel is hidden it takes no room in its parent; MainPanelController shows and
		// hides it through its visible property.
		managedProperty().bind(visibleProperty());
	}

	public Button getRestartButton() {
		return restartButton;
	}

	public TimerLabel getTimerLabel() {
		return timerLabel;
	}

	public CurveChart getChart() {
		return chart;
	}

	public ChartViewer getChartViewer() {
		return chartViewer;
	}

}
