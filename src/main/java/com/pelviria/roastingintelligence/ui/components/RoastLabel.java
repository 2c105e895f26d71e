/*
 * Turns a roast and the print preferences into an ordered map of slot keys to titled texts, then
 * builds the label from that map. toData resolves each mapped item through item, keeps at most the
 * style's slot count of non-empty ones, and adds a QR entry with the roast's web link first or
 * last. The constructor walks the map in insertion order, rendering the QR entry as a scaled image
 * and each other entry as a title over wrapped text.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.util.DataUtil;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * The printed label of a roast: its sections in order, each a title and a value, and the QR code of
 * the roast's web page at the top or the bottom. The font size is the -fx-font-size of the scene
 * root; section "A" is printed larger.
 */
public class RoastLabel extends VBox {
    /** Key of the QR code entry; its text is the encoded link. */
    public static final String QR_CODE = "qrCode";
    /**
     * Print label style value that limits a label to 5 sections instead of 12.
     */
    public static final String STYLE_CARD = "CARD";
    /** The items a label slot can show. */
    public static final String[] ITEMS = { "lot", "profile", "date", "weight", "roastValues", "greenLots", "roastNotes" };

    /**
     * Used when the preferences hold no mapping or an empty one; its slot keys sort as A, B.1,
     * B.2, B.3, C.
     */
    public static final Map<String, String> DEFAULT_MAPPING = Map.of("A", "lot", "B.1", "profile", "B.2", "date", "B.3", "weight", "C", "greenLots");

    /**
     * A section of the label.
     */
    public static class RoastLabelData {
        private final String title;
        private final String text;

        public RoastLabelData(String title, String text) {
            this.title = title;
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }

    public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer) {
        getStyleClass().add("roast-label");
        for (Map.Entry<String, RoastLabelData> entry : data.entrySet()) {
            if (QR_CODE.equals(entry.getKey())) {
                ImageView qrCode = new ImageView(qrCodeRenderer.render(entry.getValue().getText()));
                qrCode.setPreserveRatio(true);
                // The QR image keeps its aspect ratio and always fills the given share of the
                // label's width; for example, 0.3 of a 200 px label gives 60 px.
                qrCode.fitWidthProperty().bind(widthProperty().multiply(qrCodeRenderer.getRelativeSize()));
                getChildren().add(qrCode);
            } else {
                Label title = new Label(entry.getValue().getTitle());
                title.getStyleClass().add("roast-label__title");
                Label text = new Label(entry.getValue().getText());
                text.getStyleClass().add("roast-label__text");
                text.setWrapText(true);
                VBox section = new VBox(title, text);
                if ("A".equals(entry.getKey())) {
                    // 1.5em scales from the inherited font size, so section A stays 50 % larger
                    // whatever root size is set.
                    section.setStyle("-fx-font-size: 1.5em;");
                }
                getChildren().add(section);
            }
        }
    }

    /**
     * The sections of a roast's label: the label mapping of the preferences (slot to item, a default
     * one when empty) in slot order, up to 5 slots for the card style and 12 otherwise, empty items
     * left out; the QR code where the preferences place it ("Top", "Bottom", else none).
     */
    public static Map<String, RoastLabelData> toData(AppModel model, Roast roast) {
        Preferences preferences = model.getPreferences();
        // Copying into a TreeMap orders the slots by key as strings, so "B.10" would sort before
        // "B.2". The preferences' own map is not changed.
        Map<String, String> mapping = new TreeMap<>(preferences.getPrintLabelMapping() == null || preferences.getPrintLabelMapping().isEmpty()
                ? DEFAULT_MAPPING : preferences.getPrintLabelMapping());
        int slots = STYLE_CARD.equals(preferences.getPrintLabelStyle()) ? 5 : 12;
        // Resolving an absolute path replaces the path of the model's URI, so lot id 17 gives that
        // host with /r/roast/17.
        String link = model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
        // Insertion order is the print order that the constructor follows.
        Map<String, RoastLabelData> data = new LinkedHashMap<>();
        if ("Top".equalsIgnoreCase(preferences.getPrintQrCodePosition())) {
            data.put(QR_CODE, new RoastLabelData(null, link));
        }
        for (Map.Entry<String, String> slot : mapping.entrySet()) {
            RoastLabelData item = item(model, roast, slot.getValue());
            // Empty items are skipped before the count is touched, so only kept sections use up
            // slots. With 5 slots, the post-decrement admits sections while the count is 5, 4, 3,
            // 2 and 1, then rejects the rest.
            if (item != null && slots-- > 0) {
                data.put(slot.getKey(), item);
            }
        }
        if ("Bottom".equalsIgnoreCase(preferences.getPrintQrCodePosition())) {
            data.put(QR_CODE, new RoastLabelData(null, link));
        }
        return data;
    }

    private static RoastLabelData item(AppModel model, Roast roast, String item) {
        MeasureFormat format = MeasureFormat.getInstance();
        String title;
        String text;
        switch (item) {
            case "lot":
                title = m_("Roast");
                text = roast.getLot().toString();
                break;
            case "profile":
                Profile profile = roast.getProfile() != null ? model.getData().getProfiles().get(roast.getProfile()) : null;
                title = m_("Profile");
                text = profile != null ? profile.getName() : null;
                break;
            case "date":
                title = m_("Date");
                text = roast.getStartDate() != null ? DateFormat.getDateInstance().format(roast.getStartDate()) : null;
                break;
            case "weight":
                title = m_("Weight (Start / End / Loss)");
                Measure start = roast.getStartWeight();
                Measure end = roast.getEndWeight();
                // The loss converts the end weight to the start's unit first; for example, 10 kg
                // in and 8.5 kg out gives 100 × (1 − 0.85) = 15.0 %. A start amount of zero makes
                // the quotient non-finite.
                text = start == null || end == null ? null : format.format(start) + " / " + format.format(end)
                        + String.format(" / %.1f %%", 100 * (1 - end.toUnit(start.getUnit()).getAmount() / start.getAmount()));
                break;
            case "roastValues":
                title = m_("Roast value 1 / 2");
                Measure value1 = roast.getMeasures().get("roastValue");
                Measure value2 = roast.getMeasures().get("roastValue2");
                // The item is left out only when both values are missing; a single missing value
                // prints as "-".
                text = value1 == null && value2 == null ? null
                        : (value1 != null ? format.format(value1) : "-") + " / " + (value2 != null ? format.format(value2) : "-");
                break;
            case "greenLots":
                title = m_("Green lots (ID-Tag / Name)");
                text = DataUtil.formatSourceLotsInfo(model.getData(), roast);
                break;
            case "roastNotes":
                title = m_("Roast notes");
                text = roast.getNotes();
                break;
            default:
                // Unknown item names yield null, so toData drops them in the same way as empty
                // items.
                return null;
        }
        // Blank texts count as empty, so notes made only of whitespace produce no section.
        return text == null || text.isBlank() ? null : new RoastLabelData(title, text);
    }
}
