/*
 * A JavaFX row that shows a channel's name and its value with a unit, plus an optional secondary
 * rate value. All instances share large monospace fonts built once for the class. The constructor
 * fills the @FXML fields through JavaFxUtil.loadComponent, and initialize sets placeholder
 * contents. The setters then update the text, visibility and colour of those nodes.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

/** Show value and optionally secondary value (e.g. ROR) of a channel. */
public class ChannelStatusLabel extends HBox implements Initializable {
	/**
	 * Declared before the font fields because static initializers run top to bottom and loadFont
	 * uses log when loading fails.
	 */
	private static final Log log = LogFactory.getLog(ChannelStatusLabel.class);

	/**
	 * Built once at three and two times the default font size; isPrimaryValue tells the large one
	 * by reference, not by size.
	 */
	private static final Font FONT3EM = loadFont(Font.getDefault().getSize() * 3f);

	private static final Font FONT2EM = loadFont(Font.getDefault().getSize() * 2f);

	/**
	 * Configured by the static block at the end to exactly one fraction digit without grouping;
	 * e.g. 1234.56 becomes 1234.6, with the default locale's decimal separator.
	 */
	private static final NumberFormat FORMAT = NumberFormat.getInstance();

	private static final String NULL_STRING = "-";

	@FXML
	private Label nameLabel;

	@FXML
	private Label valueLabel;

	@FXML
	private Label unitLabel;

	@FXML
	private Text rorValueLabel;

	@FXML
	private StackPane rorContainer;

	private Measure value;

	private Measure secondaryValue;

	private Color valueColor;

	private Color rorColor;

	private static Font loadFont(double size) {
		try {
			// With an Arabic default locale the default font family is used; otherwise the
			// monospace font is read from its URL, and try-with-resources closes the stream.
			if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
				return Font.font(size);
			} else {
				try (InputStream stream = JavaFxUtil.FONT_MONOSPACE_URL.openStream()) {
					return Font.loadFont(stream, size);
				}
			}
		} catch (Exception ex) {
			log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, ex);
			// On failure the font field is left null.
			return null;
		}
	}

	public ChannelStatusLabel() {
		JavaFxUtil.loadComponent(this);
		// Runs after loadComponent so valueLabel is already injected; new labels start as primary
		// values.
		this.valueLabel.setFont(FONT3EM);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setName("?");
		setValue(null);
		setRorVisible(false);
	}

	public boolean isRorVisible() {
		return rorContainer.isVisible();
	}

	public void setRorVisible(boolean visible) {
		rorContainer.setVisible(visible);
	}

	public boolean isPrimaryValue() {
		return valueLabel.getFont() == FONT3EM;
	}

	public void setPrimaryValue(boolean primaryValue) {
		valueLabel.setFont(primaryValue ? FONT3EM : FONT2EM);
	}

	public String getName() {
		return nameLabel.getText();
	}

	public void setName(String name) {
		nameLabel.setText(name);
	}

	public Measure getValue() {
		return value;
	}

	public void setValue(Measure value) {
		this.value = value;
		if (value != null) {
			// A negative percentage is shown as the localized word Auto with no unit; e.g. -1 %
			// displays Auto.
			if (Unit.PERCENT.equals(value.getUnit()) && value.getAmount() < 0.0) {
				valueLabel.setText(Messages.m_("Auto"));
				unitLabel.setVisible(false);
			} else {
				valueLabel.setText(FORMAT.format(value.getAmount()));
				unitLabel.setText(Messages.m_(value.getUnit()));
				unitLabel.setVisible(true);
			}
		} else {
			// A null value shows a dash and hides the unit.
			valueLabel.setText(NULL_STRING);
			unitLabel.setVisible(false);
		}
	}

	public Measure getRorValue() {
		return secondaryValue;
	}

	public void setRorValue(Measure value) {
		// Setting a secondary value shows the container again, even after setRorVisible(false).
		if (!rorContainer.isVisible()) {
			rorContainer.setVisible(true);
		}
		this.secondaryValue = value;
		rorValueLabel.setText(value != null ? FORMAT.format(value.getAmount()) : NULL_STRING);
	}

	public Color getValueColor() {
		return valueColor;
	}

	public void setValueColor(Color valueColor) {
		this.valueColor = valueColor;
		// The value colour covers name, value and unit alike; the secondary text takes rorColor
		// separately.
		JavaFxUtil.setTextColor(nameLabel, valueColor);
		JavaFxUtil.setTextColor(valueLabel, valueColor);
		JavaFxUtil.setTextColor(unitLabel, valueColor);
	}

	public Color getRorColor() {
		return rorColor;
	}

	public void setRorColor(Color rorColor) {
		this.rorColor = rorColor;
		JavaFxUtil.setTextColor(rorValueLabel, rorColor);
	}

	static {
		FORMAT.setMinimumFractionDigits(1);
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setGroupingUsed(false);
	}
}
