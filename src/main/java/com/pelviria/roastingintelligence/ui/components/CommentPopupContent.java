/*
 * Builds the comment pop-over as a VBox of a time row, a flow of event buttons and a text row.
 * Event and text comments both take their time from the time input, falling back to the model's
 * duration, are passed to the RecordingModel by add() and then hide the window holding the
 * pop-over. The temperature input stays hidden until initTempInput() sets its unit; Enter in it
 * searches the bean temperature curve and rewrites the time input, whose listener in turn updates
 * the header text.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.pelviria.roastingintelligence.RecordingModel;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * The comment pop-over: time (and temperature) of the comment, one button per event and a text
 * comment. Adding a comment puts it into the model and closes the pop-over. Entering a temperature
 * moves the time to when the bean temperature first reached it.
 */
public class CommentPopupContent extends VBox {
    /**
     * Shared by the temperature input and by event values, in the default locale, so 12.345
     * formats as 12.3 with that locale's decimal separator.
     */
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * The value shown with an event comment, e.g. the gas at that time; null for none.
     */
    public interface CommentValueProvider {
        /**
         * The time is in ms, as getTime() yields it; a non-null result is formatted with
         * NUMBER_FORMAT and stored as the comment's text.
         */
        Double getValue(String event, long time);
    }

    /**
     * The value of the roast's curve named after the event.
     */
    public static class RoastingModelValueProvider implements CommentValueProvider {
        private final RoastingModel model;

        public RoastingModelValueProvider(RoastingModel model) {
            this.model = model;
        }

        @Override
        public Double getValue(String event, long time) {
            // The event string is used as the channel name; with no such channel or no curve for
            // it the result is null and the comment carries only the event.
            Channel channel = model.getChannel(event);
            CurveModel curve = channel != null ? model.getCurveModel(channel) : null;
            return curve != null ? curve.getValue(time) : null;
        }
    }

    /**
     * A text input holding a value.
     */
    public static class ValueInput<T> extends TextField {
        private final Function<T, String> formatter;
        private final Function<String, T> parser;

        ValueInput(Function<T, String> formatter, Function<String, T> parser) {
            this.formatter = formatter;
            this.parser = parser;
        }

        public void setValue(T value) {
            setText(value != null ? formatter.apply(value) : "");
        }

        /**
         * The value entered, null when it cannot be read.
         */
        public T getValue() {
            try {
                // Blank text gives null, and so does any RuntimeException from the parser, e.g.
                // NumberFormatException for "1:xx", or NullPointerException when
                // NumberFormat.parse finds no number and returns null.
                return getText() == null || getText().isBlank() ? null : parser.apply(getText().trim());
            } catch (RuntimeException ex) {
                return null;
            }
        }
    }

    private final RecordingModel model;
    private final ValueInput<Long> timeInput = new ValueInput<>(TimerLabel::format, CommentPopupContent::parseTime);
    /**
     * Parsing from a ParsePosition stops at the first unreadable character, so "12.5abc" reads as
     * 12.5.
     */
    private final ValueInput<Double> tempInput = new ValueInput<>(NUMBER_FORMAT::format, t -> NUMBER_FORMAT.parse(t, new ParsePosition(0)).doubleValue());
    private final Label tempUnit = new Label();
    private final FlowPane eventButtons = new FlowPane(4, 4);
    private final TextField textInput = new TextField();
    private CommentValueProvider valueProvider;
    private Unit unit;

    public CommentPopupContent(Preferences preferences, RecordingModel model, CommentPopupHeader header) {
        this.model = model;
        timeInput.setPrefColumnCount(5);
        tempInput.setPrefColumnCount(5);
        // Binding managed to visible keeps the hidden temperature input and its unit label from
        // taking space in the row until initTempInput() shows them.
        tempInput.managedProperty().bind(tempInput.visibleProperty());
        tempUnit.visibleProperty().bind(tempInput.visibleProperty());
        tempUnit.managedProperty().bind(tempInput.visibleProperty());
        tempInput.setVisible(false);
        // Any change of the time text, typed or set by moveTimeToTemperature(), is mirrored into
        // the header.
        timeInput.textProperty().addListener((o, oldValue, newValue) -> header.setText(m_("Comment at:") + " " + newValue));
        tempInput.setOnAction(e -> moveTimeToTemperature());
        textInput.setPromptText(m_("Text comment"));
        textInput.setOnAction(e -> addTextComment());
        Button addButton = new Button(m_("Add comments"));
        addButton.setOnAction(e -> addTextComment());
        getChildren().addAll(new HBox(4, timeInput, tempInput, tempUnit), eventButtons, new HBox(4, textInput, addButton));
        getStyleClass().add("comment-popup-content");
        // The initial buttons come from the preferences; updateEventButtons() can replace them
        // later.
        updateEventButtons(preferences.getEnabledEventsPopup());
    }

    public void initTempInput(Unit unit) {
        this.unit = unit;
        tempUnit.setText(m_(unit));
        tempInput.setVisible(true);
    }

    public void setCommentValueProvider(CommentValueProvider provider) {
        this.valueProvider = provider;
    }

    public ValueInput<Long> getTimeInput() {
        return timeInput;
    }

    public ValueInput<Double> getTempInput() {
        return tempInput;
    }

    public void updateEventButtons(String[] events) {
        eventButtons.getChildren().clear();
        // The old buttons are cleared first so each call replaces the set; null events leave no
        // buttons.
        for (String event : events != null ? events : new String[0]) {
            Button button = new Button(m_(event));
            // Each handler captures its own event string.
            button.setOnAction(e -> addEventComment(event));
            eventButtons.getChildren().add(button);
        }
    }

    private void addEventComment(String event) {
        long time = getTime();
        Double value = valueProvider != null ? valueProvider.getValue(event, time) : null;
        add(new RoastingComment(time, event, value != null ? NUMBER_FORMAT.format(value) : null));
    }

    private void addTextComment() {
        String text = textInput.getText();
        // Blank text adds nothing and leaves the pop-over open.
        if (text != null && !text.isBlank()) {
            add(new RoastingComment(getTime(), null, text.trim()));
            textInput.clear();
        }
    }

    private long getTime() {
        Long time = timeInput.getValue();
        // An empty or unreadable time falls back to the model's duration, and negative values are
        // clamped, so "-5" gives 0.
        return time != null ? Math.max(0, time) : Math.max(0, model.getDuration());
    }

    private void add(RoastingComment comment) {
        model.addComment(comment);
        // When the pop-over is not in a scene the comment is still added, only nothing is hidden.
        Window window = getScene() != null ? getScene().getWindow() : null;
        if (window != null) {
            window.hide();
        }
    }

    private void moveTimeToTemperature() {
        Double temperature = tempInput.getValue();
        CurveModel bean = model.getCurves().get("beanTemperature");
        if (temperature == null || bean == null) {
            return;
        }
        // Converts from the pop-over's unit to the curve's unit when both are known; otherwise the
        // entered number is used as is.
        double target = unit != null && bean.getUnit() != null ? unit.convert(temperature, bean.getUnit()) : temperature;
        // Takes the first entry, in the order the map returns them, whose temperature reaches the
        // target; when none does, the time input is left unchanged.
        bean.tailCurve(0).entrySet().stream().filter(e -> e.getValue() >= target).findFirst()
                .ifPresent(e -> timeInput.setValue(e.getKey()));
    }

    /**
     * Reads "m:ss" (or seconds) as ms.
     */
    private static Long parseTime(String text) {
        String[] parts = text.split(":");
        // "2:05" gives 2 * 60 + 5 = 125 s, "90" gives 90 s, "2:" splits to just "2" and gives 2 s,
        // and "1:02:03" uses only the first two parts, giving 62 s.
        long seconds = parts.length > 1 ? Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]) : Long.parseLong(parts[0]);
        // Returned in ms, e.g. 125 s becomes 125000.
        return seconds * 1000;
    }
}
