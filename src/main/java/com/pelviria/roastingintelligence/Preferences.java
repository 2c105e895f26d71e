/*
 * Holds the user's settings as plain fields whose defaults are set at construction, read and
 * written through getters and setters. The collection and array getters return the stored objects
 * themselves, so callers that change them change the preferences. Units go through a map keyed by
 * base unit, so one preferred unit is kept per quantity. merge lays the stored source parameter
 * values over a measurement source factory's parameters, matching them by name.
 */
package com.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The JSON preferences (preferences.json). Its machine part, the source configurations and the
 * channels, is also kept in machine.json.
 */
public class Preferences {

    /**
     * Defaults to on; every other boolean switch in this class has no initializer and starts off.
     */
    private boolean stopRoastingConfirmationEnabled = true;
    /**
     * Empty until set; setChannelOrder replaces the list reference rather than copying into it.
     */
    private List<String> channelOrder = new ArrayList<>();
    private boolean timeLapseEnabled;
    /**
     * Returned as is by getWeightUnit; it is not looked up in preferredUnits.
     */
    private Unit weightUnit = Unit.KILOGRAM;
    /** Preferred unit by the base unit of its quantity. */
    private Map<Unit, Unit> preferredUnits = new EnumMap<>(Unit.class);
    private Unit roastValueUnit = Unit.PERCENT;
    private Unit roastValue2Unit = Unit.PERCENT;
    private Locale locale;
    private boolean commentingByTemp;
    /**
     * Null until set; there is no default timer type here.
     */
    private AppModel.TimerType timerType;
    private boolean soundAlarmOnEventsEnabled;
    private boolean curvePredictionEnabled;
    /**
     * Starts at 10 and has no setter in this class.
     */
    private int curvePredictionRequestInterval = 10;
    private boolean firstCrackPredictionEnabled;
    private boolean flickPredictionEnabled;
    private boolean betweenBatchProtocolEnabled;
    private int rorSmoothing = 2;
    /**
     * Example: a rise of 0.25 per second, with this default of 60, reads as 15.
     */
    private int ror = 60;
    private boolean replayEnabled;
    private int resetGasThreshold;
    private boolean eventAutoMarking;
    private boolean autoDetectionEnabled;
    /**
     * Both thresholds default to 10, and the setters store any value given.
     */
    private double startThreshold = 10;
    private double endThreshold = 10;
    /** Chart time axis length in seconds. */
    private long time = 900;
    /**
     * With maxTemp this gives a default range of 0 to 250; minRiseRate and maxRiseRate likewise
     * give 0 to 30.
     */
    private double minTemp;
    private double maxTemp = 250;
    private double minRiseRate;
    private double maxRiseRate = 30;
    /** Longest roast in ms before the overrun warning. */
    private int maxRoastingTime = 30 * 60 * 1000;
    private boolean referenceCommentHistoryHidden;
    private int gasCurveAsCommentsThreshold;
    /**
     * Each array is its own clone of Defaults.EVENTS, so changing an element in one leaves the
     * defaults and the other two arrays alone; the setters, by contrast, keep the given array
     * without copying.
     */
    private String[] enabledEventsPopup = Defaults.EVENTS.clone();
    private String[] enabledEventsSidebar = Defaults.EVENTS.clone();
    private String[] enabledEventsChart = Defaults.EVENTS.clone();
    /**
     * LinkedHashSet keeps names unique and in the order they were first enabled.
     */
    private Set<String> preFills = new LinkedHashSet<>();
    private int numCommentsSidebar = 3;
    private int printFontSize = 10;
    private String printQrCodePosition;
    private String printLabelStyle;
    private Map<String, String> printLabelMapping = new LinkedHashMap<>();
    /**
     * Null until a machine id is set.
     */
    private Long selectedMachineId;
    /** Source parameters by factory simple name. */
    private Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
    private List<Channel> channels = new ArrayList<>();

    /**
     * The factory's parameters with the values stored for it (by factory simple name).
     */
    public Set<SourceParameter> merge(MeasurementSourceFactory factory) {
        // The set is used as the factory returns it, and its parameters are changed in place
        // below.
        Set<SourceParameter> parameters = factory.getParameters();
        // With nothing stored for this factory, every factory parameter keeps its own value.
        Set<SourceParameter> stored = sourceConfigurations.get(factory.getClass().getSimpleName());
        if (stored != null) {
            // Each factory parameter is matched by name against every stored one. Factory
            // parameters with no stored match keep their value, and stored parameters the factory
            // does not list are ignored. If two stored parameters share a name, the last one
            // iterated wins. Example: factory parameters port and rate, with only rate stored,
            // give the stored rate value and the factory's port value.
            for (SourceParameter parameter : parameters) {
                for (SourceParameter storedParameter : stored) {
                    if (storedParameter.getName().equals(parameter.getName())) {
                        parameter.setValue(storedParameter.getValue());
                    }
                }
            }
        }
        // Returns the factory's set itself, now holding the stored values.
        return parameters;
    }

    /**
     * The preferred unit for the quantity of the given unit; the unit itself when none is set.
     */
    public Unit getPreferredUnit(Unit unit) {
        // A null unit gives null rather than failing at getBaseUnit.
        if (unit == null) {
            return null;
        }
        // Looks up by base unit, so any unit of the same quantity finds the same preference.
        // Example: after setPreferredUnit(KILOGRAM), a call with any unit whose base unit equals
        // KILOGRAM's returns KILOGRAM. With no entry, the argument comes back unchanged.
        return preferredUnits.getOrDefault(unit.getBaseUnit(), unit);
    }

    /**
     * Same result as getPreferredUnit, including null for null.
     */
    public Unit getUnit(Unit unit) {
        return getPreferredUnit(unit);
    }

    public void setPreferredUnit(Unit unit) {
        // A later call for a unit with the same base unit replaces this entry; a null unit throws
        // NullPointerException at getBaseUnit.
        preferredUnits.put(unit.getBaseUnit(), unit);
    }

    /**
     * The live map; an entry put here directly must use the base unit as its key for
     * getPreferredUnit to find it.
     */
    public Map<Unit, Unit> getPreferredUnits() {
        return preferredUnits;
    }

    public Set<String> getPreFills() {
        return preFills;
    }

    /**
     * Adding a name already present, or removing one that is absent, leaves the set unchanged.
     */
    public void setPreFill(String name, boolean enabled) {
        if (enabled) {
            preFills.add(name);
        } else {
            preFills.remove(name);
        }
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopRoastingConfirmationEnabled;
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        this.stopRoastingConfirmationEnabled = stopRoastingConfirmationEnabled;
    }

    public List<String> getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(List<String> channelOrder) {
        this.channelOrder = channelOrder;
    }

    public boolean isTimeLapseEnabled() {
        return timeLapseEnabled;
    }

    public void setTimeLapseEnabled(boolean timeLapseEnabled) {
        this.timeLapseEnabled = timeLapseEnabled;
    }

    public Unit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(Unit weightUnit) {
        this.weightUnit = weightUnit;
    }

    public Unit getRoastValueUnit() {
        return roastValueUnit;
    }

    public void setRoastValueUnit(Unit roastValueUnit) {
        this.roastValueUnit = roastValueUnit;
    }

    public Unit getRoastValue2Unit() {
        return roastValue2Unit;
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        this.roastValue2Unit = roastValue2Unit;
    }

    /**
     * Null for the system default.
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isCommentingByTemp() {
        return commentingByTemp;
    }

    public void setCommentingByTemp(boolean commentingByTemp) {
        this.commentingByTemp = commentingByTemp;
    }

    public AppModel.TimerType getTimerType() {
        return timerType;
    }

    public void setTimerType(AppModel.TimerType timerType) {
        this.timerType = timerType;
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return soundAlarmOnEventsEnabled;
    }

    public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
        this.soundAlarmOnEventsEnabled = soundAlarmOnEventsEnabled;
    }

    public boolean isCurvePredictionEnabled() {
        return curvePredictionEnabled;
    }

    public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
        this.curvePredictionEnabled = curvePredictionEnabled;
    }

    /**
     * Seconds between prediction requests; 0 or less switches the prediction off.
     */
    public int getCurvePredictionRequestInterval() {
        return curvePredictionRequestInterval;
    }

    public boolean isFirstCrackPredictionEnabled() {
        return firstCrackPredictionEnabled;
    }

    public void setFirstCrackPredictionEnabled(boolean firstCrackPredictionEnabled) {
        this.firstCrackPredictionEnabled = firstCrackPredictionEnabled;
    }

    public boolean isFlickPredictionEnabled() {
        return flickPredictionEnabled;
    }

    public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
        this.flickPredictionEnabled = flickPredictionEnabled;
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchProtocolEnabled;
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        this.betweenBatchProtocolEnabled = betweenBatchProtocolEnabled;
    }

    public int getRorSmoothing() {
        return rorSmoothing;
    }

    public void setRorSmoothing(int rorSmoothing) {
        this.rorSmoothing = rorSmoothing;
    }

    /**
     * Seconds the rate of rise is expressed per (the rise per second is scaled by it).
     */
    public int getRor() {
        return ror;
    }

    public void setRor(int ror) {
        this.ror = ror;
    }

    public boolean isReplayEnabled() {
        return replayEnabled;
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabled = replayEnabled;
    }

    /**
     * Seconds after a replay until the controls are reset; negative skips the reset.
     */
    public int getResetGasThreshold() {
        return resetGasThreshold;
    }

    public void setResetGasThreshold(int resetGasThreshold) {
        this.resetGasThreshold = resetGasThreshold;
    }

    public boolean isEventAutoMarking() {
        return eventAutoMarking;
    }

    public void setEventAutoMarking(boolean eventAutoMarking) {
        this.eventAutoMarking = eventAutoMarking;
    }

    public boolean isAutoDetectionEnabled() {
        return autoDetectionEnabled;
    }

    public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
        this.autoDetectionEnabled = autoDetectionEnabled;
    }

    public double getStartThreshold() {
        return startThreshold;
    }

    public void setStartThreshold(double startThreshold) {
        this.startThreshold = startThreshold;
    }

    public double getEndThreshold() {
        return endThreshold;
    }

    public void setEndThreshold(double endThreshold) {
        this.endThreshold = endThreshold;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(double minTemp) {
        this.minTemp = minTemp;
    }

    public double getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(double maxTemp) {
        this.maxTemp = maxTemp;
    }

    public double getMinRiseRate() {
        return minRiseRate;
    }

    public void setMinRiseRate(double minRiseRate) {
        this.minRiseRate = minRiseRate;
    }

    public double getMaxRiseRate() {
        return maxRiseRate;
    }

    public void setMaxRiseRate(double maxRiseRate) {
        this.maxRiseRate = maxRiseRate;
    }

    public int getMaxRoastingTime() {
        return maxRoastingTime;
    }

    public boolean isReferenceCommentHistoryHidden() {
        return referenceCommentHistoryHidden;
    }

    public void setReferenceCommentHistoryHidden(boolean referenceCommentHistoryHidden) {
        this.referenceCommentHistoryHidden = referenceCommentHistoryHidden;
    }

    public int getGasCurveAsCommentsThreshold() {
        return gasCurveAsCommentsThreshold;
    }

    public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
        this.gasCurveAsCommentsThreshold = gasCurveAsCommentsThreshold;
    }

    public String[] getEnabledEventsPopup() {
        return enabledEventsPopup;
    }

    public void setEnabledEventsPopup(String[] enabledEventsPopup) {
        this.enabledEventsPopup = enabledEventsPopup;
    }

    public String[] getEnabledEventsSidebar() {
        return enabledEventsSidebar;
    }

    public void setEnabledEventsSidebar(String[] enabledEventsSidebar) {
        this.enabledEventsSidebar = enabledEventsSidebar;
    }

    public String[] getEnabledEventsChart() {
        return enabledEventsChart;
    }

    public void setEnabledEventsChart(String[] enabledEventsChart) {
        this.enabledEventsChart = enabledEventsChart;
    }

    public int getNumCommentsSidebar() {
        return numCommentsSidebar;
    }

    public void setNumCommentsSidebar(int numCommentsSidebar) {
        this.numCommentsSidebar = numCommentsSidebar;
    }

    public int getPrintFontSize() {
        return printFontSize;
    }

    public void setPrintFontSize(int printFontSize) {
        this.printFontSize = printFontSize;
    }

    public String getPrintQrCodePosition() {
        return printQrCodePosition;
    }

    public void setPrintQrCodePosition(String printQrCodePosition) {
        this.printQrCodePosition = printQrCodePosition;
    }

    public String getPrintLabelStyle() {
        return printLabelStyle;
    }

    public void setPrintLabelStyle(String printLabelStyle) {
        this.printLabelStyle = printLabelStyle;
    }

    public Map<String, String> getPrintLabelMapping() {
        return printLabelMapping;
    }

    public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
        this.printLabelMapping = printLabelMapping;
    }

    public Long getSelectedMachineId() {
        return selectedMachineId;
    }

    public void setSelectedMachineId(Long selectedMachineId) {
        this.selectedMachineId = selectedMachineId;
    }

    /**
     * Returns the live map that merge reads from, so an entry put here takes effect on the next
     * merge.
     */
    public Map<String, Set<SourceParameter>> getSourceConfigurations() {
        return sourceConfigurations;
    }

    /**
     * Replaces the whole map; the given map is kept without copying.
     */
    public void setSourceConfigurations(Map<String, Set<SourceParameter>> sourceConfigurations) {
        this.sourceConfigurations = sourceConfigurations;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }
}
