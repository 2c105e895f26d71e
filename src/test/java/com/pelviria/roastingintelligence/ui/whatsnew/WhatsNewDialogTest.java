/*
 * Opens a WhatsNewDialog over a shown main stage. The builder gets a getter and setter over an
 * AtomicInteger that holds the last seen page identifier, starting at 3. lookupPages finds pages
 * in a package, which gives 8 as the last identifier, and the dialog opens on page 4, the first
 * unseen one. Firing the button at index 3 of the bar closes the dialog and stores 8 through the
 * setter.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WhatsNewDialogTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    @Test
    void opensAtTheFirstUnseenPageAndGotItStoresTheNewest() throws Exception {
        // Starting at 3 means pages 1 to 3 count as seen, so the counter label reads "Notification
        // 4 of 8".
        AtomicInteger stored = new AtomicInteger(3);
        onFx(() -> {
            Stage main = new Stage();
            main.setScene(new Scene(new VBox(), 800, 600));
            main.show();
            WhatsNewDialog dialog = WhatsNewDialog.builder(stored::get, stored::set)
                    .withTitle("What's new?").centered(true).build()
                    .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
            assertEquals(8, dialog.lastPageIdentifier());
            dialog.showAt(main.getScene());
            assertTrue(dialog.isShowing());
            ButtonBar bar = (ButtonBar) ((BorderPane) dialog.getScene().getRoot()).getBottom();
            assertEquals("Notification 4 of 8", ((Label) bar.getButtons().get(0)).getText());
            ((Button) bar.getButtons().get(3)).fire();
            assertFalse(dialog.isShowing());
            main.close();
            return null;
        });
        // Checked after onFx returns, because the setter runs when the button fires on the FX
        // thread.
        assertEquals(8, stored.get());
    }
}
