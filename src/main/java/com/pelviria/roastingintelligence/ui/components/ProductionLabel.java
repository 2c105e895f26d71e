/*
 * Renders one production list entry as multi-line label text, with a "..." graphic button that
 * opens the label's own context menu below it. Each init first calls resetLabels, so a reused
 * label carries nothing over. The roast form stores the model and goal counts and shows the
 * button. The scheduled form lists the profile and lots and leaves the button hidden. The selected
 * property drives the :selected pseudo class.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.util.DataUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * A roast or a scheduled roast in the production list; a roast has a "..." button opening its
 * context menu.
 */
public class ProductionLabel extends Label {
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    private final BooleanProperty selected = new SimpleBooleanProperty();
    private final Button menuButton = new Button("...");
    /**
     * Set only by the roast form of init. updateRoastData reads it, so updateRoastData must not
     * run before such an init.
     */
    private AppModel model;
    /**
     * Both counts stay -1 unless the roast init sets them; a negative goal count suppresses the
     * goals line.
     */
    private int goalCount;
    private int errorCount;

    public ProductionLabel() {
        setContextMenu(new ContextMenu());
        menuButton.setOnAction(e -> getContextMenu().show(menuButton, Side.BOTTOM, 0, 0));
        // Managed follows visible, so the hidden button leaves no gap at the label's right edge.
        menuButton.managedProperty().bind(menuButton.visibleProperty());
        setGraphic(menuButton);
        setContentDisplay(ContentDisplay.RIGHT);
        setMaxWidth(Double.MAX_VALUE);
        selected.addListener((o, oldValue, newValue) -> pseudoClassStateChanged(SELECTED, newValue));
        getStyleClass().add("production-label");
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    /**
     * Shows a roast; goal and error count -1 mean no consistency check. Clears the menu.
     */
    public void init(Roast roast, int goalCount, int errorCount, AppModel model) {
        resetLabels();
        this.model = model;
        this.goalCount = goalCount;
        this.errorCount = errorCount;
        menuButton.setVisible(true);
        updateRoastData(roast);
    }

    public void init(Scheduled scheduled, Profile profile, AppModel model) {
        resetLabels();
        List<String> lots = new ArrayList<>();
        for (LotTransaction transaction : scheduled.getLots()) {
            // A lot missing from the data is shown by its id with a leading "#", such as "#42",
            // and its formatted weight is appended when present.
            Lot lot = model.getData().getLots().get(transaction.getLot());
            lots.add((lot != null ? lot.toString() : "#" + transaction.getLot())
                    + (transaction.getWeight() != null ? " " + MeasureFormat.getInstance().format(transaction.getWeight()) : ""));
        }
        // The profile name goes on the first line and the comma-separated lots on the second; with
        // no lots the second line is empty.
        setText((profile != null ? profile.getName() : m_("No profile")) + "\n" + String.join(", ", lots));
    }

    public void updateRoastData(Roast roast) {
        MeasureFormat format = MeasureFormat.getInstance();
        Profile profile = roast.getProfile() != null ? model.getData().getProfiles().get(roast.getProfile()) : null;
        // a roasted lot the server has not tagged yet is named by its green lots
        StringBuilder text = new StringBuilder(roast.getLot().getIdTag() != null ? roast.getLot().toString()
                : DataUtil.formatSourceLotsInfo(model.getData(), roast)).append('\n')
                .append(profile != null ? profile.getName() : m_("No profile"));
        // The second line collects the profile, the short date and time, and the weights, joined
        // by " · ". The end weight is shown only after a start weight.
        if (roast.getStartDate() != null) {
            text.append(" · ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(roast.getStartDate()));
        }
        if (roast.getStartWeight() != null) {
            text.append(" · ").append(format.format(roast.getStartWeight()));
            if (roast.getEndWeight() != null) {
                text.append(" / ").append(format.format(roast.getEndWeight()));
            }
        }
        if (goalCount >= 0) {
            // Shows met goals over all goals; for example, 5 goals with 2 errors gives "Goals:
            // 3/5".
            text.append('\n').append(m_("Goals:")).append(' ').append(goalCount - errorCount).append('/').append(goalCount);
        }
        if (!roast.isSynced()) {
            text.append('\n').append(m_("Synchronization pending"));
        }
        setText(text.toString());
    }

    public void resetLabels() {
        // Unbinding first lets set(false) succeed even when outside code has bound the selection
        // to another value.
        selected.unbind();
        selected.set(false);
        getContextMenu().getItems().clear();
        menuButton.setVisible(false);
        goalCount = -1;
        errorCount = -1;
        setText(null);
    }
}
