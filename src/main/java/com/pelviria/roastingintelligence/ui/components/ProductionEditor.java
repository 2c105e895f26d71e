/*
 * Edits a roast's end weight, two optional roast values and notes, then hands the edited roast to
 * a caller-supplied updater on a background thread. Each field's text feeds a DirtyListener that
 * compares it with a baseline text; together with an end-weight check against the start weight,
 * these flags drive dirty and the update button. startEditing fills the fields, sets the baselines
 * and installs the update action. Pressing update writes the fields into the roast, moves the
 * baselines to the written text and submits the updater, restoring the old baselines if it fails.
 * reset clears the form between roasts.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class ProductionEditor extends GridPane {

    @FXML private Label titleLeftLabel;
    @FXML private Label titleRightLabel;
    @FXML private MeasureEditor endWeightEditor;
    @FXML private MeasureEditor roastValue1Editor;
    @FXML private MeasureEditor roastValue2Editor;
    @FXML private TextArea notesEditor;
    @FXML private Button cancelButton;
    @FXML private Button updateButton;
    @FXML private Label updateLabel;

    private final Log log = LogFactory.getLog(ProductionEditor.class);
    /**
     * A single worker runs updates one at a time in submission order, so the updater never runs
     * concurrently with itself.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("ProductionEditorUpdater"));
    /**
     * Until startEditing or reset replaces the null baseline, any text change compares against
     * null and marks the field dirty.
     */
    private final DirtyListener<String> roastValue1Dirty = new DirtyListener<>(null);
    private final DirtyListener<String> roastValue2Dirty = new DirtyListener<>(null);
    private final DirtyListener<String> notesDirty = new DirtyListener<>(null);
    private final DirtyListener<String> endWeightDirty = new DirtyListener<>(null);
    private final BooleanProperty dirty = new SimpleBooleanProperty();
    /**
     * Starts false, so the end-weight field is highlighted and update is disabled until the
     * validation listener first runs on a text change.
     */
    private final BooleanProperty endWeightValid = new SimpleBooleanProperty();
    private final MeasureFormat format = MeasureFormat.getInstance();
    private Roast roast;
    /**
     * Start weight of the roast being edited; null turns the end-weight check off, so any
     * end-weight text counts as valid.
     */
    private Double maxEndWeight;
    
    public ProductionEditor() {
        JavaFxUtil.loadComponent(this);
        JavaFxUtil.reverseButtonBars(this);
        
        endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
        roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
        roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
        notesEditor.textProperty().addListener(notesDirty);
        
        // True while any single field's text differs from its baseline.
        dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));
        endWeightEditor.highlightProperty().bind(endWeightValid.not());
        // Empty or unparseable text is invalid but leaves the label unchanged. For example, with
        // maxEndWeight 12.0, "12.5" parses to 12.5 and fails with the message, while "11.8" passes
        // and clears the label, including an earlier update error.
        endWeightEditor.getInput().textProperty().addListener((observable, oldValue, newValue) -> {
            boolean valid = true;
            if (maxEndWeight != null && newValue != null) {
                try {
                    Number number = format.getNumberFormat().parse(newValue);
                    if (number.doubleValue() > maxEndWeight) {
                        valid = false;
                        log.error("End weight is greater than start weight!");
                        updateLabel.setText(Messages.m_("End weight is greater than start weight!"));
                    }
                } catch (ParseException ex) {
                    valid = false;
                }
            }
            if (valid) {
                updateLabel.setText(null);
            }
            endWeightValid.set(valid);
        });
        // A null or empty message hides the label, so setText(null) is how the label is cleared.
        updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());
        updateButton.setGraphic(Icon.CHECK_MARK.load());
        // Disabled when no field is dirty or the end weight is invalid, so an update needs at
        // least one change and a valid end weight.
        updateButton.disableProperty().bind(Bindings.or(endWeightDirty.not().and(roastValue1Dirty.not()).and(roastValue2Dirty.not()).and(notesDirty.not()),endWeightValid.not()));
    }

    /**
     * @return the updateLabel
     */
    public Label getUpdateLabel() {
        return updateLabel;
    }
    
    /**
     * @return the updateButton
     */
    public Button getUpdateButton() {
        return updateButton;
    }
    
    /**
     * @return the cancelButton
     */
    public Button getCancelButton() {
        return cancelButton;
    }
    
    /**
     * @return the dirty
     */
    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty;
    }

    /**
     * @return the dirty
     */
    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * @return the roast
     */
    public Roast getRoast() {
        return roast;
    }

    /**
     * @return the maxEndWeight
     */
    public Double getMaxEndWeight() {
        return maxEndWeight;
    }

    /**
     * @param maxEndWeight the maxEndWeight to set
     */
    public void setMaxEndWeight(Double maxEndWeight) {
        this.maxEndWeight = maxEndWeight;
    }

    /**
     * Expects a roast with start and end weights set. Calling again replaces the update action, so
     * only the latest roast and updater are used.
     */
    public void startEditing(Roast roast, AppModel appModel, Consumer<Roast> roastUpdater) {
        this.roast = roast;
        // The end weight may not exceed this; the check compares amounts only, not units.
        maxEndWeight = roast.getStartWeight().getAmount();
        titleLeftLabel.setText(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
        titleRightLabel.setText(format.format(roast.getStartWeight()));
        
        Measure roastValue = roast.getMeasures().get("roastValue");
        Measure roastValue2 = roast.getMeasures().get("roastValue2");
        // Unsynced roasts are shown read-only: all four editors are disabled.
        endWeightEditor.setDisable(!roast.isSynced());
        endWeightEditor.setValue(roast.getEndWeight().getAmount());
        endWeightEditor.setUnit(roast.getEndWeight().getUnit());
        // The baseline is read from the editor's text after setValue, so it matches the editor's
        // own formatting. Setting it also clears the dirty flag that setValue raised.
        endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
        roastValue1Editor.setDisable(!roast.isSynced());
        roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
        // With no stored measure, the unit falls back to the preference, so a value typed later is
        // saved in that unit.
        roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit() : appModel.getPreferences().getRoastValueUnit());
        roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
        roastValue2Editor.setDisable(!roast.isSynced());
        roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
        roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit() : appModel.getPreferences().getRoastValue2Unit());
        roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
        notesEditor.setDisable(!roast.isSynced());
        notesEditor.setText(roast.getNotes());
        notesDirty.setOriginalValue(notesEditor.getText());

        updateButton.setOnAction((e) -> {
            // An empty end-weight field leaves the roast's end weight as it is; a new value keeps
            // the roast's existing end-weight unit.
            if (endWeightEditor.getValue() != null) {
                double endWeight = endWeightEditor.getValue().doubleValue();
                roast.setEndWeight(new Measure(endWeight, roast.getEndWeight().getUnit()));
            }
            
            Number roastValueAmount = roastValue1Editor.getValue();
            // A cleared roast value removes its measure from the roast instead of storing null.
            if (roastValueAmount != null) {
                roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(), roastValue1Editor.getUnit()));
            } else if (roast.getMeasures().containsKey("roastValue")) {
                roast.getMeasures().remove("roastValue");
            }
            
            Number roastValue2Amount = roastValue2Editor.getValue();
            if (roastValue2Amount != null) {
                roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(), roastValue2Editor.getUnit()));
            } else if (roast.getMeasures().containsKey("roastValue2")) {
                roast.getMeasures().remove("roastValue2");
            }
            
            // Blank notes become null and other notes are trimmed; for example, "  dark finish  "
            // becomes "dark finish".
            roast.setNotes(StringUtils.isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));
            // The texts written into the roast become the baselines here, on the FX thread. This
            // clears dirty and disables the update button; text typed while the update runs makes
            // the form dirty again.
            final String[] previousBaselines = { endWeightDirty.getOriginalValue(), roastValue1Dirty.getOriginalValue(),
                    roastValue2Dirty.getOriginalValue(), notesDirty.getOriginalValue() };
            endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
            roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
            roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
            notesDirty.setOriginalValue(notesEditor.getText());
            // The task's owner is this editor's window, so the editor must be in a shown scene
            // when update is pressed.
            ProgressTask<Void> task = new ProgressTask<Void>((Stage)getScene().getWindow()) {
                @Override
                protected Void call() throws Exception {
                    // Runs on the update worker thread, with the roast already changed on the FX
                    // thread above.
                    roastUpdater.accept(roast);
                    return null;
                }
                @Override
                protected void failed() {
                    super.succeeded();
                    // The previous baselines come back, so the form is dirty again and the update
                    // can be retried. The roast still holds the edited values.
                    endWeightDirty.setOriginalValue(previousBaselines[0]);
                    // changed is called with the current text because setOriginalValue forced the
                    // flag clean. For example, if baseline "10.0" is restored while the field
                    // shows "9.5", the field becomes dirty again.
                    endWeightDirty.changed(null, null, endWeightEditor.getInput().getText());
                    roastValue1Dirty.setOriginalValue(previousBaselines[1]);
                    roastValue1Dirty.changed(null, null, roastValue1Editor.getInput().getText());
                    roastValue2Dirty.setOriginalValue(previousBaselines[2]);
                    roastValue2Dirty.changed(null, null, roastValue2Editor.getInput().getText());
                    notesDirty.setOriginalValue(previousBaselines[3]);
                    notesDirty.changed(null, null, notesEditor.getText());
                    log.error("Error updating roast", getException());
                    Platform.runLater(() -> updateLabel.setText(Messages.m_("Error updating roast!")));
                    // The alert shows the exception message after the error text.
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, (Stage)getScene().getWindow(), 
                            Messages.m_("Error"),Messages.m_("Error updating roast:") + " " + getException().getMessage());
                }
            };
            updateExecutor.submit(task);

        });
    }

    /**
     * Baselines are set to "" before the fields are cleared. The notes field then ends clean, and
     * each measure editor is clean if its cleared text is empty. The update action from
     * startEditing stays installed.
     */
    public void reset() {
        roast = null;
        maxEndWeight = null;
        endWeightDirty.setOriginalValue("");
        roastValue1Dirty.setOriginalValue("");
        roastValue2Dirty.setOriginalValue("");
        notesDirty.setOriginalValue("");
        updateLabel.setText(null);
        endWeightEditor.setValue(null);
        roastValue1Editor.setValue(null);
        roastValue2Editor.setValue(null);
        notesEditor.setText("");
    }

    /**
     * Because each listener is itself a BooleanProperty, it can listen to a text property and also
     * be combined with or/not in bindings.
     */
    public class DirtyListener<T> extends SimpleBooleanProperty implements ChangeListener<T> {

        private final ObjectProperty<T> originalValue = new SimpleObjectProperty<>();
        
        /**
         * The flag starts false whatever baseline is given; nothing is compared until the first
         * change.
         */
        public DirtyListener(T originalValue) { this.originalValue.set(originalValue); }
        
        /**
         * @return the originalValue
         */
        public ObjectProperty<T> originalValueProperty() {
            return originalValue;
        }

        /**
         * @return the originalValue
         */
        public T getOriginalValue() {
            return originalValue.get();
        }
        
        /**
         * @param originalValue the originalValue to set
         */
        public void setOriginalValue(T originalValue) {
            // Forces clean without comparing against the current value, so a caller passing a
            // value other than the one the field shows calls changed with that field value after.
            this.originalValue.set(originalValue);
            set(false);
        }
        
        /**
         * Only the new value is compared; through Objects.equals, a null baseline equals only a
         * null value.
         */
        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
            set(!Objects.equals(originalValue.get(), newValue));
        }
    }
}
