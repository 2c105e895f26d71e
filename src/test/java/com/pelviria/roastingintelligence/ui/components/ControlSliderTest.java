/*
 * Drives a ControlSlider against the demo factory's writable control. A reflection proxy in
 * between records each value passed to write, then delegates the call. The test checks three
 * things: the slider shows the control's value, including values written by another writer;
 * showing a value writes nothing back; inc and dec step from the control's current value. The
 * shown label and the control value may change only later, so both are polled.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;

/** A control slider shows the demo control's value and writes the values it is moved to. */
class ControlSliderTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    /**
     * Polls the gasControl value every 20 ms, up to 100 times (about 2 seconds). It returns
     * whatever is held last, so on timeout the caller's assertEquals reports the real value.
     */
    private static Double awaitValue(MeasurementReaderWriter control, double expected) throws InterruptedException {
        for (int i = 0; i < 100 && !Double.valueOf(expected).equals(control.getValue("gasControl")); i++) {
            Thread.sleep(20);
        }
        return control.getValue("gasControl");
    }

    /**
     * Polls the slider's third child, its value label, the same way. Each read goes through onFx
     * because the label belongs to the FX thread.
     */
    private static String awaitShown(ControlSlider slider, String expected) throws Exception {
        Label label = (Label) slider.getChildren().get(2);
        for (int i = 0; i < 100 && !expected.equals(onFx(label::getText)); i++) {
            Thread.sleep(20);
        }
        return onFx(label::getText);
    }

    @Test
    void writesToTheDemoControl(@TempDir Path home) throws Exception {
        // setup runs while user.home points at the temporary directory, which holds a
        // demo-roast.json of "{}". The property is restored in finally so that other tests see the
        // real home.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Files.writeString(new File(home.toFile(), "demo-roast.json").toPath(), "{}");
        DemoSourceFactory factory = new DemoSourceFactory();
        try {
            factory.setup(Collections.emptySet());
        } finally {
            System.setProperty("user.home", userHome);
        }
        MeasurementReaderWriter control = null;
        // Keeps the last source that can also be written.
        for (MeasurementSource source : factory.getMeasurementSources()) {
            if (source instanceof MeasurementReaderWriter) {
                control = (MeasurementReaderWriter) source;
            }
        }
        control.open();
        // Seeds the control with 40 before the slider is attached, so its first shown value can
        // only come from the control.
        control.write("gasControl", 40.0);
        MeasurementReaderWriter demoControl = control;
        List<Object> writes = new CopyOnWriteArrayList<>();
        // The second argument of each write is the written value. A CopyOnWriteArrayList allows
        // adding from one thread while the test thread reads.
        MeasurementReaderWriter recording = (MeasurementReaderWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MeasurementReaderWriter.class }, (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        writes.add(args[1]);
                    }
                    return method.invoke(demoControl, args);
                });

        ControlSlider slider = onFx(ControlSlider::new);
        // A new slider is not configured until it has a source.
        assertFalse(slider.configuredProperty().get());
        onFx(() -> {
            // This inc comes before setSource, while the slider has no control to write to.
            slider.inc();
            slider.setSource(recording, "gasControl", factory.getUnit("gasControl"));
            slider.refresh();
            return null;
        });
        assertTrue(slider.configuredProperty().get());
        assertEquals(Unit.PERCENT, factory.getUnit("gasControl"));
        assertEquals("40 %", awaitShown(slider, "40 %"), "shows the control's value");
        // Writes 60 straight to the control, bypassing the proxy, so it stands for another writer.
        control.write("gasControl", 60.0);
        onFx(() -> {
            slider.refresh();
            return null;
        });
        assertEquals("60 %", awaitShown(slider, "60 %"), "follows a value written by another writer");
        // Gives any write-back 100 ms to happen before checking that none did.
        Thread.sleep(100);
        assertTrue(writes.isEmpty(), "a shown value is not written back");
        onFx(() -> {
            // From 60, two steps of 1 write 61 and then 62, both through the proxy.
            slider.inc();
            slider.inc();
            return null;
        });
        assertEquals(62.0, awaitValue(control, 62.0), "steps by 1 from the control's value");
        assertEquals(List.of(61.0, 62.0), writes);
        onFx(() -> {
            // Seventy steps down from 62 would reach -8, but the control is expected to end at 0.
            for (int i = 0; i < 70; i++) {
                slider.dec();
            }
            return null;
        });
        assertEquals(0.0, awaitValue(control, 0.0), "never below 0");
    }
}
