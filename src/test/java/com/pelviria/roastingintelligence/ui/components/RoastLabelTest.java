/*
 * Builds the data for a printed roast label from an AppModel's label mapping and a roast, then
 * renders the label and decodes its QR code. The mapping sends slot names to roast fields. toData
 * is expected to return the slots in slot-name order rather than mapping order. It drops a slot
 * whose field is empty and adds the QR slot where the position preference puts it. Decoding the
 * rendered image checks that the code points to the roast under the model's URI.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

/** A roast label shows what the label mapping names, and its QR code leads to the roast. */
class RoastLabelTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    /**
     * Copies the image's pixels as ARGB ints, with a row stride equal to the width, into a
     * luminance source. zxing's QR reader then decodes them and throws if it finds no code.
     */
    private static String decode(Image image) throws Exception {
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    void carriesTheMappedValuesAndTheRoastLink() throws Exception {
        AppModel model = new AppModel(new Version("1.0"));
        Data data = new Data();
        Profile profile = new Profile();
        profile.setId(7L);
        profile.setName("Espresso");
        // The roast stores only the profile id 7. The label is expected to resolve it through the
        // model's data to the profile's name.
        data.getProfiles().put(7L, profile);
        model.setData(data);
        Roast roast = new Roast();
        roast.getLot().setId(42L);
        roast.getLot().setIdTag("R-42");
        roast.getLot().setName("Brazil");
        roast.setProfile(7L);
        roast.setStartWeight(new Measure(10, Unit.KILOGRAM));
        roast.setEndWeight(new Measure(8.5, Unit.KILOGRAM));
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("C", "weight");
        mapping.put("A", "lot");
        mapping.put("B.1", "profile");
        mapping.put("B.2", "roastNotes");
        model.getPreferences().setPrintLabelMapping(mapping);
        model.getPreferences().setPrintQrCodePosition("Bottom");

        Map<String, RoastLabel.RoastLabelData> labelData = RoastLabel.toData(model, roast);
        assertEquals(List.of("A", "B.1", "C", RoastLabel.QR_CODE), new ArrayList<>(labelData.keySet()),
                "slots in order, the empty notes left out, the QR code at the bottom");
        assertEquals("[R-42] Brazil", labelData.get("A").getText());
        assertEquals("Espresso", labelData.get("B.1").getText());
        // Going from 10 kg to 8.5 kg is a loss of 1.5 / 10 = 15.0 %. Commas are replaced on both
        // sides so that a locale with a decimal comma still matches.
        assertEquals(String.format("10 kg / 8.5 kg / %.1f %%", 15.0), labelData.get("C").getText().replace(",", "."));

        Image qrCode = onFx(() -> {
            // The label is built from the four slots, and its child at index 3 is expected to be
            // the QR image view.
            RoastLabel label = new RoastLabel(labelData, new QrCodeRenderer(150, 150, 0.25));
            return ((ImageView) label.getChildren().get(3)).getImage();
        });
        // The link is made from the lot id 42, resolved against the model's base URI.
        assertEquals(model.getUri().resolve("/r/roast/42").toString(), decode(qrCode));

        // With no QR code and the card style, the seven mapped slots keep B.2 out as empty. Only
        // A, B.1, C, D and E remain, and F is left out.
        model.getPreferences().setPrintQrCodePosition("None");
        model.getPreferences().setPrintLabelStyle(RoastLabel.STYLE_CARD);
        mapping.put("D", "lot");
        mapping.put("E", "profile");
        mapping.put("F", "weight");
        assertEquals(List.of("A", "B.1", "C", "D", "E"), new ArrayList<>(RoastLabel.toData(model, roast).keySet()),
                "a card has 5 slots and no QR code");
    }
}
