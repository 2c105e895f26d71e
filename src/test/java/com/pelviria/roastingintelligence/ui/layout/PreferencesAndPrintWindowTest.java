/*
 * Loads the preferences and print windows from FXML on the FX thread and checks their controllers.
 * The first test checks page selection, the change notes on a form row and partial disabling. The
 * second sets and reads back a value on each preferences page, and checks how the configuration
 * page merges stored channels and source parameters into a machine's own. The third checks that
 * the print window converts width and height when its unit choice changes. The second test
 * registers a MeasurementSourceFactory service before loading and unregisters it after the FX
 * block.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.FxTestSupport;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.preferences.*;
import com.pelviria.util.model.Unit;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.print.PageOrientation;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;

/** The preferences and print windows load as JavaFxController.loadPage loads them (LayoutViewsTest.loadPage). */
class PreferencesAndPrintWindowTest {

    @BeforeAll
    static void start() {
        FxTestSupport.startToolkit();
    }

    @Test
    void preferencesWindowSelectsPagesMarksChangesAndDisablesPartially() throws Exception {
        onFx(() -> {
            FXMLLoader loader = LayoutViewsTest.loadPage("layout/PreferencesWindow.fxml");
            PreferencesWindowController controller = loader.getController();
            // Nodes are found by fx:id in the loaded root, so renaming an id in the FXML breaks
            // these lookups.
            TabPane tabs = (TabPane) loader.<Parent>getRoot().lookup("#tabPane");
            // Selecting by page class picks the tab whose title is "Machine" for the configuration
            // page.
            controller.selectPage(ConfigurationPreferencesPage.class);
            assertEquals("Machine", tabs.getSelectionModel().getSelectedItem().getText());

            SmartPreferencesPage smart = controller.getPage(SmartPreferencesPage.class);
            // Child 1 of the smart page is used as a form row. Its notes list holds 1 entry after
            // resetChangeLabels and 2 once setFirstCrackEnabled differs from that baseline.
            // Another reset takes it back to 1, so the reset also sets the new baseline.
            FormComponent row = (FormComponent) smart.getChildren().get(1);
            controller.resetChangeLabels();
            assertEquals(1, row.getNotes().size());
            smart.setFirstCrackEnabled(true);
            assertEquals(2, row.getNotes().size(), "change label shown");
            controller.resetChangeLabels();
            assertEquals(1, row.getNotes().size());

            // With partial disabling on, chart child 0 (the axes) stays enabled while chart child
            // 3 and the smart row are disabled; turning it off re-enables the row.
            controller.setDisablePartially(true);
            ChartPreferencesPage chart = controller.getPage(ChartPreferencesPage.class);
            assertFalse(chart.getChildren().get(0).isDisabled(), "axes stay enabled");
            assertTrue(chart.getChildren().get(3).isDisabled());
            assertTrue(row.isDisabled());
            controller.setDisablePartially(false);
            assertFalse(row.isDisabled());
            return null;
        });
    }

    @Test
    void pagesGiveBackWhatWasSet() throws Exception {
        GiesenPlcSourceFactory factory = new GiesenPlcSourceFactory();
        // The factory is registered before the window loads, so the configuration page runs with a
        // source factory of this class available; it is unregistered after the FX block.
        RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);
        onFx(() -> {
            PreferencesWindowController c = LayoutViewsTest.loadPage("layout/PreferencesWindow.fxml").getController();
            GeneralPreferencesPage general = c.getPage(GeneralPreferencesPage.class);
            general.setLocale(Locale.GERMAN);
            assertEquals(Locale.GERMAN, general.getLocale());

            UnitsPreferencesPage units = c.getPage(UnitsPreferencesPage.class);
            units.setTemperatureUnit(Unit.FAHRENHEIT);
            assertEquals(Unit.FAHRENHEIT, units.getTemperatureUnit());
            // reset clears the unit to null rather than to some default unit.
            units.reset();
            assertEquals(null, units.getTemperatureUnit());

            InterfacePreferencesPage ui = c.getPage(InterfacePreferencesPage.class);
            ui.setTimerType(AppModel.TimerType.MODULATION);
            assertEquals(AppModel.TimerType.MODULATION, ui.getTimerType());

            SmartPreferencesPage smart = c.getPage(SmartPreferencesPage.class);
            smart.setFirstCrackEnabled(true);
            // The setter accepts 700 and returns it unchanged, so any range check happens at save
            // time, not in the page.
            smart.setResetGasThreshold(700);
            assertTrue(smart.isFirstCrackPredictionEnabled());
            assertEquals(700, smart.getResetGasThreshold(), "kept for the save check to refuse");

            ChartPreferencesPage chart = c.getPage(ChartPreferencesPage.class);
            chart.setChartXAxis(900);
            chart.setEnabledEventsChart(new String[] { "firstCrack", "gas" });
            chart.setEnabledEventsPopup(new String[] { "airflow" });
            chart.setPreFills(Set.of("gas"));
            assertEquals(900, chart.getChartXAxis());
            assertArrayEquals(new String[] { "firstCrack", "gas" }, chart.getEnabledEventsChart());
            assertArrayEquals(new String[] { "airflow" }, chart.getEnabledEventsPopup());
            assertEquals(Set.of("gas"), chart.getPreFills());

            LabelsPreferencesPage labels = c.getPage(LabelsPreferencesPage.class);
            labels.setPrintLabelFontSize(12);
            labels.setPrintLabelQrCodePosition("BOTTOM");
            // An empty mapping reads back as RoastLabel.DEFAULT_MAPPING rather than as an empty
            // map.
            labels.setPrintLabelMapping(Map.of());
            assertEquals(12, labels.getPrintFontSize());
            assertEquals("BOTTOM", labels.getPrintLabelQrCodePosition());
            assertEquals(RoastLabel.DEFAULT_MAPPING, labels.getPrintLabelMapping(), "empty: the label's default sections");

            ConfigurationPreferencesPage configuration = c.getPage(ConfigurationPreferencesPage.class);
            Machine machine = new Machine();
            // The machine has gas and beanTemperature, both with index 0 and no factory. The
            // stored preferences hold beanTemperature with index 2 and the factory class, plus
            // parameters keyed by the factory's simple class name.
            machine.setChannels(new Channel[] { new Channel("gas", 0, null), new Channel("beanTemperature", 0, null) });
            Channel stored = new Channel("beanTemperature", 2, GiesenPlcSourceFactory.class);
            Preferences preferences = new Preferences();
            preferences.setChannels(List.of(stored));
            preferences.getSourceConfigurations().put("GiesenPlcSourceFactory", Set.of(new SourceParameter("ip", "127.0.0.1")));
            configuration.setMachines(List.of(machine));
            configuration.setMachine(machine);
            // The order names only beanTemperature. After applyPreferences, the machine's missing
            // gas channel is appended, giving [beanTemperature, gas].
            configuration.setChannelOrder(List.of("beanTemperature"));
            configuration.applyPreferences(machine, preferences);
            assertEquals(List.of("beanTemperature", "gas"), configuration.getChannelOrder());
            // Channel 0 is a new beanTemperature object that carries index 2 and the factory from
            // the stored channel.
            Channel bean = configuration.getChannels().get(0);
            assertNotSame(stored, bean, "a copy, so a save can compare with the active channel");
            assertEquals(2, bean.getIndex());
            assertEquals(GiesenPlcSourceFactory.class, bean.getSourceFactory());
            // Device parameters come from the preferences' source configurations and differ from
            // the factory's own parameters, which the merge leaves as they were.
            assertEquals(Set.of(new SourceParameter("ip", "127.0.0.1")), configuration.getDeviceParameters(GiesenPlcSourceFactory.class));
            assertNotEquals(factory.getParameters(), configuration.getDeviceParameters(GiesenPlcSourceFactory.class), "active parameters untouched");

            // the stored channels belong to the selected machine: another one shows its own
            Machine other = new Machine();
            // Id 2 makes this machine distinct from the first one, whose id is never set. After
            // setMachine, its channel keeps its own index 0 and null factory instead of the stored
            // values.
            other.setId(2L);
            other.setChannels(new Channel[] { new Channel("beanTemperature", 0, null) });
            configuration.setMachine(other);
            assertEquals(0, configuration.getChannels().get(0).getIndex());
            assertEquals(null, configuration.getChannels().get(0).getSourceFactory());
            return null;
        });
        RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, factory);
    }

    @Test
    void printWindowConvertsTheSizeWithItsUnit() throws Exception {
        onFx(() -> {
            FXMLLoader loader = LayoutViewsTest.loadPage("layout/PrintWindow.fxml");
            PrintWindowController print = loader.getController();
            // init is given an empty observable set before the size and orientation are set.
            print.init(FXCollections.observableSet());
            print.setOrientation(PageOrientation.REVERSE_LANDSCAPE);
            // 254 and 50.8 divided by 25.4 give 10 and 2 once the unit becomes IN, so these values
            // are held in millimetres before the switch.
            print.setWidth(254);
            print.setHeight(50.8);
            assertEquals(PageOrientation.REVERSE_LANDSCAPE, print.getOrientation());
            @SuppressWarnings("unchecked")
            ChoiceBox<Unit> unitChoice = (ChoiceBox<Unit>) loader.<Parent>getRoot().lookup("#unitChoice");
            // Changing only the choice box converts the held size, so the controller reacts to the
            // unit value itself.
            unitChoice.setValue(Unit.IN);
            assertEquals(10, print.getWidth(), 1e-9);
            assertEquals(2, print.getHeight(), 1e-9);
            return null;
        });
    }
}
