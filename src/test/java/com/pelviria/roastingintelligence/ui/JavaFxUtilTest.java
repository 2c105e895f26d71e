/*
 * Checks three ui helpers: a button bound to a boolean property, a resource bundle wrapper that
 * falls back to the key, and the window manager's one-window-per-id registration. Each
 * FX-dependent test wraps its body in onFx. onFx runs the body through Platform.runLater and hands
 * any thrown assertion back to the test thread, so failures inside the lambda still fail the test.
 * The toolkit is started once, before all tests.
 */
package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaFxUtilTest {

    /**
     * Platform.startup may run only once per JVM, and startToolkit ignores the repeat, so each
     * test class can call it.
     */
    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    @Test
    void buttonFollowsCondition() throws Exception {
        onFx(() -> {
            SimpleBooleanProperty replay = new SimpleBooleanProperty(true);
            EventHandler<ActionEvent> onReplay = e -> { };
            EventHandler<ActionEvent> onStart = e -> { };
            Button primary = new Button();
            Button secondary = new Button();
            // The ten-argument form gives the button a label, a text and a handler for each state
            // of the property. The six-argument form has these only for the true state.
            JavaFxUtil.bindButtonToBoolean(primary, replay, new Label("R"), "Replay", onReplay, null, new Label("S"), "Start", onStart, null);
            JavaFxUtil.bindButtonToBoolean(secondary, replay, new Label("S"), "Start", onStart, null);
            assertEquals("Replay", primary.getText());
            assertSame(onReplay, primary.getOnAction());
            // While the property is true, the one-state button is visible and enabled.
            assertTrue(secondary.isVisible());
            assertFalse(secondary.isDisable());

            // Flipping to false must swap the two-state button to its second text and handler, and
            // hide and disable the one-state button. So both bindings follow the property live,
            // not only at bind time.
            replay.set(false);
            assertEquals("Start", primary.getText());
            assertSame(onStart, primary.getOnAction());
            assertFalse(primary.isDisable());
            assertFalse(secondary.isVisible());
            assertTrue(secondary.isDisable());
            return null;
        });
    }

    @Test
    void missingResourceKeyGivesKey() {
        // The wrapped bundle holds only "Save". Any other key is expected to come back unchanged
        // instead of throwing MissingResourceException.
        ResourceBundle bundle = new JavaFxUtil.FailSafeResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "Save", "Guardar" } };
            }
        });
        assertEquals("Guardar", bundle.getString("Save"));
        assertEquals("End weight", bundle.getString("End weight"));
    }

    @Test
    void windowManagerOpensEachIdOnce() throws Exception {
        onFx(() -> {
            // Both stages are registered with the instance from WindowManager.get, under the same
            // id.
            WindowManager wm = WindowManager.get();
            Stage first = new Stage();
            first.setScene(new Scene(new Label("1")));
            Stage second = new Stage();
            second.setScene(new Scene(new Label("2")));
            assertTrue(wm.register(first, "TEST"));
            first.show();
            // A second stage is refused while a window under the same id is still showing.
            assertFalse(wm.register(second, "TEST"));
            assertEquals(1, wm.showingWindows().size());
            // Hiding the first stage frees the id, which the empty showingWindows list confirms.
            first.hide();
            assertTrue(wm.showingWindows().isEmpty());
            // While locked, registration is refused even for a free id; after unlock the same call
            // succeeds.
            wm.lock();
            assertFalse(wm.register(second, "TEST"));
            wm.unlock();
            assertTrue(wm.register(second, "TEST"));
            return null;
        });
    }
}
