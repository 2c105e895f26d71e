/*
 * Preferences page that loads its layout from FXML and exposes each chart setting as a getter and
 * setter pair over a check box or an integer spinner. The title of the gas-curve row is bound to
 * the threshold spinner, so it follows that value. The constructor builds the events grid: a
 * header row, then one row per default event with three check boxes, kept in a map by event name.
 * The per-column getters and setters read and write one column of that map, and pre-fills travel
 * as a set of the names gas and airflow.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.Defaults;

/**
 * Preferences page: chart axes, comments and events. The axis values are applied even during a
 * roast.
 */
public class ChartPreferencesPage extends VBox {

    /** Columns of the events grid: where an event's comments are enabled. */
    private static final int CHART = 0, SIDEBAR = 1, POPUP = 2;

    @FXML
    private CheckBox commentingByTempCheckBox;

    @FXML
    private CheckBox eventAutoMarkingCheckBox;

    @FXML
    private Spinner<Integer> chartXAxis;

    @FXML
    private Spinner<Integer> chartYAxisMin;

    @FXML
    private Spinner<Integer> chartYAxisMax;

    @FXML
    private Spinner<Integer> chartRorMin;

    @FXML
    private Spinner<Integer> chartRorMax;

    @FXML
    private CheckBox referenceCommentHistoryHiddenCheckBox;

    @FXML
    private FormComponent gasCurveComponent;

    @FXML
    private Spinner<Integer> gasCurveAsCommentsThreshold;

    @FXML
    private GridPane eventsGrid;

    @FXML
    private CheckBox preFillGasCheckBox;

    @FXML
    private CheckBox preFillAirflowCheckBox;

    @FXML
    private Spinner<Integer> numCommentsSidebar;

    /**
     * Maps each event name to its check boxes, indexed by CHART, SIDEBAR and POPUP; insertion
     * order matches the grid rows and so the order of the arrays the getters return.
     */
    private final Map<String, CheckBox[]> eventCheckBoxes = new LinkedHashMap<>();

    public ChartPreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // The binding recomputes the title on each threshold change, putting the current value in
        // place of {0}.
        gasCurveComponent.titleProperty().bind(Bindings.createStringBinding(
                () -> m_("Show gas curve as comments when there are no more than {0}", gasCurveAsCommentsThreshold.getValue()),
                gasCurveAsCommentsThreshold.valueProperty()));

        // Header in row 0 with an empty first cell above the event names; the last column,
        // labelled Add comments, is the POPUP column.
        eventsGrid.addRow(0, new Label(), new Label(m_("Chart")), new Label(m_("Sidebar")), new Label(m_("Add comments")));
        for (String event : Defaults.EVENTS) {
            CheckBox[] checkBoxes = { new CheckBox(), new CheckBox(), new CheckBox() };
            eventCheckBoxes.put(event, checkBoxes);
            // The map size after put is the row index, so the first event lands in row 1 below the
            // header, the second in row 2, and so on.
            eventsGrid.addRow(eventCheckBoxes.size(), new Label(m_(event)), checkBoxes[CHART], checkBoxes[SIDEBAR], checkBoxes[POPUP]);
        }
    }

    /**
     * Ticks a check box exactly when its event is in the array, so null clears the whole column;
     * names not in Defaults.EVENTS have no check box and are ignored.
     */
    private void setEnabledEvents(int column, String[] events) {
        List<String> enabled = events != null ? Arrays.asList(events) : List.of();
        eventCheckBoxes.forEach((event, checkBoxes) -> checkBoxes[column].setSelected(enabled.contains(event)));
    }

    private String[] getEnabledEvents(int column) {
        // Returns the ticked events of one column in grid order, or an empty array when none is
        // ticked.
        return eventCheckBoxes.keySet().stream().filter(event -> eventCheckBoxes.get(event)[column].isSelected()).toArray(String[]::new);
    }

    public void setCommentingByTempEnabled(boolean enabled) {
        commentingByTempCheckBox.setSelected(enabled);
    }

    public boolean isCommentingByTempEnabled() {
        return commentingByTempCheckBox.isSelected();
    }

    public void setEventAutoMarkingEnabled(boolean enabled) {
        eventAutoMarkingCheckBox.setSelected(enabled);
    }

    public boolean isEventAutoMarkingEnabled() {
        return eventAutoMarkingCheckBox.isSelected();
    }

    public void setChartXAxis(long seconds) {
        // The long is narrowed to int; a value above Integer.MAX_VALUE would wrap.
        chartXAxis.getValueFactory().setValue((int) seconds);
    }

    public long getChartXAxis() {
        // Widened back to long from the spinner's Integer value.
        return chartXAxis.getValue();
    }

    public void setChartYAxisMin(int min) {
        chartYAxisMin.getValueFactory().setValue(min);
    }

    public int getChartYAxisMin() {
        return chartYAxisMin.getValue();
    }

    public void setChartYAxisMax(int max) {
        chartYAxisMax.getValueFactory().setValue(max);
    }

    public int getChartYAxisMax() {
        return chartYAxisMax.getValue();
    }

    public void setChartRorMin(int min) {
        chartRorMin.getValueFactory().setValue(min);
    }

    public int getChartRorMin() {
        return chartRorMin.getValue();
    }

    public void setChartRorMax(int max) {
        chartRorMax.getValueFactory().setValue(max);
    }

    public int getChartRorMax() {
        return chartRorMax.getValue();
    }

    public void setReferenceCommentHistoryHidden(boolean hidden) {
        referenceCommentHistoryHiddenCheckBox.setSelected(hidden);
    }

    public boolean isReferenceCommentHistoryHidden() {
        return referenceCommentHistoryHiddenCheckBox.isSelected();
    }

    public void setGasCurveAsCommentsThreshold(int threshold) {
        gasCurveAsCommentsThreshold.getValueFactory().setValue(threshold);
    }

    public int getGasCurveAsCommentsThreshold() {
        return gasCurveAsCommentsThreshold.getValue();
    }

    public void setEnabledEventsPopup(String[] events) {
        setEnabledEvents(POPUP, events);
    }

    public String[] getEnabledEventsPopup() {
        return getEnabledEvents(POPUP);
    }

    public void setEnabledEventsSidebar(String[] events) {
        setEnabledEvents(SIDEBAR, events);
    }

    public String[] getEnabledEventsSidebar() {
        return getEnabledEvents(SIDEBAR);
    }

    public void setEnabledEventsChart(String[] events) {
        setEnabledEvents(CHART, events);
    }

    public String[] getEnabledEventsChart() {
        return getEnabledEvents(CHART);
    }

    public void setPreFills(Set<String> names) {
        // Only the exact names gas and airflow are read; any other name in the set is ignored, and
        // a null set throws NullPointerException.
        preFillGasCheckBox.setSelected(names.contains("gas"));
        preFillAirflowCheckBox.setSelected(names.contains("airflow"));
    }

    public Set<String> getPreFills() {
        // A linked set keeps gas before airflow in the result.
        Set<String> names = new LinkedHashSet<>();
        if (preFillGasCheckBox.isSelected()) {
            names.add("gas");
        }
        if (preFillAirflowCheckBox.isSelected()) {
            names.add("airflow");
        }
        return names;
    }

    public void setNumCommentsSidebar(int count) {
        numCommentsSidebar.getValueFactory().setValue(count);
    }

    public int getNumCommentsSidebar() {
        return numCommentsSidebar.getValue();
    }
}
