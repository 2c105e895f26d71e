/*
 * A form that keeps each text field two-way bound to a typed property, so callers read and write
 * millisecond times and numbers while the user edits text. Parsing runs on each keystroke, and
 * text that cannot be read leaves the property null. Setting a property from code rewrites the
 * field in the canonical format m:ss or a plain number. Unit labels and notes are set directly and
 * are not parsed.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Post-roast form left of the chart: trim start and end (m:ss), start and end weight, two
 * optional roast values and notes. An empty or unreadable field gives null.
 */
public class FinishPanel extends VBox {

	@FXML
	private TextField startTimeField;

	@FXML
	private TextField endTimeField;

	@FXML
	private TextField startWeightField;

	@FXML
	private TextField endWeightField;

	@FXML
	private Label startWeightUnitLabel;

	@FXML
	private Label endWeightUnitLabel;

	@FXML
	private TextField roastValue1Field;

	@FXML
	private Label roastValue1UnitLabel;

	@FXML
	private TextField roastValue2Field;

	@FXML
	private Label roastValue2UnitLabel;

	@FXML
	private TextArea notesArea;

	/**
	 * Trim start in milliseconds; null while the field is empty or cannot be read.
	 */
	private final ObjectProperty<Long> startTime = new SimpleObjectProperty<>();

	private final ObjectProperty<Long> endTime = new SimpleObjectProperty<>();

	/**
	 * Weights and roast values hold the Double that parseNumber returns after typing, or whatever
	 * Number a caller sets.
	 */
	private final ObjectProperty<Number> startWeight = new SimpleObjectProperty<>();

	private final ObjectProperty<Number> endWeight = new SimpleObjectProperty<>();

	private final ObjectProperty<Number> roastValue1 = new SimpleObjectProperty<>();

	private final ObjectProperty<Number> roastValue2 = new SimpleObjectProperty<>();

	/**
	 * Kept so the getter can return the unit; the label only shows its localized text.
	 */
	private Unit roastValue1Unit;

	private Unit roastValue2Unit;

	public FinishPanel() {
		JavaFxUtil.loadComponent(this);

		// The bindings are made after the FXML load, because the fields are only filled in by
		// loading the component.
		bind(startTimeField, startTime, FinishPanel::parseTime, FinishPanel::formatTime);
		bind(endTimeField, endTime, FinishPanel::parseTime, FinishPanel::formatTime);
		bind(startWeightField, startWeight, FinishPanel::parseNumber, FinishPanel::formatNumber);
		bind(endWeightField, endWeight, FinishPanel::parseNumber, FinishPanel::formatNumber);
		bind(roastValue1Field, roastValue1, FinishPanel::parseNumber, FinishPanel::formatNumber);
		bind(roastValue2Field, roastValue2, FinishPanel::parseNumber, FinishPanel::formatNumber);
	}

	/**
	 * Keeps the field's text and the property in step, each change going one way only.
	 */
	private static <T> void bind(TextField field, ObjectProperty<T> property, Function<String, T> parse,
			Function<T, String> format) {
		// One flag per field, shared by both listeners: the write that one listener makes is
		// ignored by the other. Without it, typing "1:3" would parse to 63000, which would rewrite
		// the text to "1:03" while the user is still typing.
		boolean[] updating = new boolean[1];
		property.addListener((observable, oldValue, newValue) -> {
			if (!updating[0]) {
				updating[0] = true;
				field.setText(newValue != null ? format.apply(newValue) : "");
				updating[0] = false;
			}
		});
		field.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!updating[0]) {
				updating[0] = true;
				property.set(parse.apply(newValue));
				updating[0] = false;
			}
		});
	}

	/**
	 * Reads "m:ss" or plain seconds: "2:05" gives 2*60000 + 5*1000 = 125000 and "90" gives 90000.
	 * Empty text splits into one empty part, fails to parse and gives null, as does text with two
	 * or more colons such as "1:2:3". Seconds above 59 are accepted, so "1:75" gives 135000.
	 */
	private static Long parseTime(String text) {
		String[] parts = text.trim().split(":");
		try {
			if (parts.length == 2) {
				return Long.parseLong(parts[0].trim()) * 60000 + Long.parseLong(parts[1].trim()) * 1000;
			} else if (parts.length == 1) {
				return Long.parseLong(parts[0].trim()) * 1000;
			}
		} catch (NumberFormatException ex) {
			// unreadable
		}
		return null;
	}

	private static String formatTime(Long ms) {
		// Inverse of parseTime for values set from code, for example 135000 gives "2:15".
		return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
	}

	/**
	 * Parses with the default locale's number format and accepts the text only if the whole
	 * trimmed text was read, so "12abc" stops at index 2 and gives null, and so does empty text.
	 * The result is always returned as a Double.
	 */
	static Number parseNumber(String text) {
		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getInstance().parse(text.trim(), position);
		return number != null && position.getIndex() == text.trim().length() ? number.doubleValue() : null;
	}

	static String formatNumber(Number number) {
		NumberFormat format = NumberFormat.getInstance();
		// No grouping and at most three fraction digits, so 1234.56789 is shown as 1234.568 (with
		// the locale's decimal sign), which parseNumber reads back.
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(3);
		return format.format(number);
	}

	public ObjectProperty<Long> startTimeProperty() {
		return startTime;
	}

	public Long getStartTime() {
		return startTime.get();
	}

	public void setStartTime(Long ms) {
		startTime.set(ms);
	}

	public ObjectProperty<Long> endTimeProperty() {
		return endTime;
	}

	public Long getEndTime() {
		return endTime.get();
	}

	public void setEndTime(Long ms) {
		endTime.set(ms);
	}

	public ObjectProperty<Number> startWeightProperty() {
		return startWeight;
	}

	public Number getStartWeight() {
		return startWeight.get();
	}

	public void setStartWeight(Number weight) {
		startWeight.set(weight);
	}

	public ObjectProperty<Number> endWeightProperty() {
		return endWeight;
	}

	public Number getEndWeight() {
		return endWeight.get();
	}

	public void setEndWeight(Number weight) {
		endWeight.set(weight);
	}

	/**
	 * Sets both weight unit labels; unlike the roast value units, the weight unit is not stored.
	 */
	public void setUnit(Unit weightUnit) {
		startWeightUnitLabel.setText(Messages.m_(weightUnit));
		endWeightUnitLabel.setText(Messages.m_(weightUnit));
	}

	public Number getRoastValue1() {
		return roastValue1.get();
	}

	public void setRoastValue1(Number value) {
		roastValue1.set(value);
	}

	public Unit getRoastValue1Unit() {
		return roastValue1Unit;
	}

	public void setRoastValue1Unit(Unit unit) {
		roastValue1Unit = unit;
		// A null unit clears the label.
		roastValue1UnitLabel.setText(unit != null ? Messages.m_(unit) : null);
	}

	public Number getRoastValue2() {
		return roastValue2.get();
	}

	public void setRoastValue2(Number value) {
		roastValue2.set(value);
	}

	public Unit getRoastValue2Unit() {
		return roastValue2Unit;
	}

	public void setRoastValue2Unit(Unit unit) {
		roastValue2Unit = unit;
		roastValue2UnitLabel.setText(unit != null ? Messages.m_(unit) : null);
	}

	public String getNotes() {
		return notesArea.getText();
	}

	public void setNotes(String notes) {
		notesArea.setText(notes);
	}

}
