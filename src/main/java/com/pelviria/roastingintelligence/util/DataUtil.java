package com.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Data;

import java.util.ArrayList;
import java.util.List;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * Texts built from the server data.
 */
public final class DataUtil {

    private DataUtil() {
    }

    /**
     * The source lots of the roast on one line, e.g. "[L-12] Brazil 5 kg, [L-14] Kenya 2 kg"; a
     * lot missing from the data shows its id.
     */
    public static String formatSourceLotsInfo(Data data, Roast roast) {
        List<String> parts = new ArrayList<>();
        for (LotTransaction transaction : roast.getLot().getSources()) {
            Lot lot = data.getLots().get(transaction.getLot());
            String text = lot != null ? lot.toString() : "#" + transaction.getLot();
            if (transaction.getWeight() != null) {
                text += " " + MeasureFormat.getInstance().format(transaction.getWeight());
            }
            parts.add(text);
        }
        return String.join(", ", parts);
    }
}
