package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;

/** A control slider writes the values it is moved to into the demo control. */
class ControlSliderTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    private static Double awaitValue(MeasurementReaderWriter control, double expected) throws InterruptedException {
        for (int i = 0; i < 100 && !Double.valueOf(expected).equals(control.getValue("gasControl")); i++) {
            Thread.sleep(20);
        }
        return control.getValue("gasControl");
    }

    @Test
    void writesToTheDemoControl(@TempDir Path home) throws Exception {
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
        for (MeasurementSource source : factory.getMeasurementSources()) {
            if (source instanceof MeasurementReaderWriter) {
                control = (MeasurementReaderWriter) source;
            }
        }
        control.open();
        control.write("gasControl", 40.0);
        MeasurementReaderWriter demoControl = control;

        ControlSlider slider = onFx(ControlSlider::new);
        assertFalse(slider.configuredProperty().get());
        onFx(() -> {
            slider.inc();
            slider.setSource(demoControl, "gasControl", factory.getUnit("gasControl"));
            return null;
        });
        assertTrue(slider.configuredProperty().get());
        assertEquals(Unit.PERCENT, factory.getUnit("gasControl"));
        onFx(() -> {
            slider.inc();
            slider.inc();
            return null;
        });
        assertEquals(42.0, awaitValue(control, 42.0), "starts from the control's value and steps by 1");
        onFx(() -> {
            for (int i = 0; i < 50; i++) {
                slider.dec();
            }
            return null;
        });
        assertEquals(0.0, awaitValue(control, 0.0), "never below 0");
    }
}
