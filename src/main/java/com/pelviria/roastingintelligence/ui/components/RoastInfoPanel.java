/*
 * Rebuilds a scrolling column of title and value rows for a roast on each init: name, profile,
 * date, green lots, the roast's summary lines, notes, goal alerts and reference date. The add
 * helper drops rows whose value is null or blank, so missing data leaves no empty row. The roast's
 * lot id tag is kept for getIdTag.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.util.DataUtil;

import java.text.DateFormat;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * The details of one roast, with its profile, green lots and goal alerts looked up in the data.
 */
public class RoastInfoPanel extends ScrollPane {
    private final VBox content = new VBox(8);
    private String idTag;

    public RoastInfoPanel() {
        content.setPadding(new Insets(8));
        setContent(content);
        setFitToWidth(true);
        getStyleClass().add("roast-info-panel");
    }

    public void init(Data data, Roast roast) {
        idTag = roast.getLot().getIdTag();
        content.getChildren().clear();
        add(m_("Roast"), roast.getLot().toString());
        Profile profile = roast.getProfile() != null ? data.getProfiles().get(roast.getProfile()) : null;
        add(m_("Profile"), profile != null ? profile.getName() : m_("No profile"));
        if (roast.getStartDate() != null) {
            add(m_("Date"), DateFormat.getDateTimeInstance().format(roast.getStartDate()));
        }
        add(m_("Green lots"), DataUtil.formatSourceLotsInfo(data, roast));
        for (String line : roast.toSummary()) {
            // Each summary line is split at its first colon into title and value; for example,
            // "Charge: 200 °C" gives "Charge" and "200 °C". A line without a colon would make
            // substring throw, so every line needs one.
            int separator = line.indexOf(':');
            add(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        add(m_("Roast notes"), roast.getNotes());
        // Goal alerts are looked up by the roast's lot id. With no check entry the goals row is
        // left out, and an empty alert list gives the no-missed-goals message.
        LotConsistencyCheck check = data.getChecks().get(roast.getLot().getId());
        if (check != null) {
            add(m_("Goals"), check.getAlerts().isEmpty() ? m_("This roast did not miss any goals.") : String.join("\n", check.getAlerts()));
        }
        if (roast.getMarkedAsReferenceDate() != null) {
            add(m_("Reference roast"), m_("Marked as reference on {0}", DateFormat.getDateInstance().format(roast.getMarkedAsReferenceDate())));
        }
    }

    private void add(String title, String value) {
        if (value != null && !value.isBlank()) {
            content.getChildren().add(new TitledValueLabel(title, value));
        }
    }

    public String getIdTag() {
        return idTag;
    }
}
