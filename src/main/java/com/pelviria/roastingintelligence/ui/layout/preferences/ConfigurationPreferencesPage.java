/*
 * Edits the machine choice, the channel list with each channel's source factory and index, and the
 * parameters of the chosen factories. applyPreferences stores the preferences, builds working
 * copies of every factory's parameters from stored values or defaults, and then shows the
 * channels; picking another machine rebuilds the channel rows too. Each change of a row's factory,
 * and each reorder, rebuilds the parameter section from the factories now chosen, and its text
 * fields write straight into the working copies. getChannels and getChannelOrder read the rows
 * back, and setChannelOrder only affects rows built after it is called.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;

/**
 * Preferences page for the machine and its channels: each channel of the machine reads the channel
 * index of a source factory, and each factory in use has its parameters. Channels and parameters
 * are edited as copies, so the active ones stay untouched until they are saved.
 */
public class ConfigurationPreferencesPage extends VBox {

    @FXML
    private ChoiceBox<Machine> machineChoice;

    @FXML
    private VBox channelBox;

    @FXML
    private VBox parameterBox;

    @FXML
    private FormComponent timeLapseComponent;

    @FXML
    private CheckBox timeLapseCheckBox;

    /**
     * Set by applyPreferences; while null, showChannels starts every row from the machine's own
     * channels.
     */
    private Preferences preferences;

    /**
     * Decides whether the demo factory is offered; it only affects rows built after it is set.
     */
    private boolean showDemoOptions;

    /**
     * Channel names in the wanted order, used when rows are sorted; names not in it sort last.
     */
    private final List<String> channelOrder = new ArrayList<>();

    /**
     * Rows in display order; the up buttons reorder this list and getChannelOrder reads it.
     */
    private final List<ChannelRow> rows = new ArrayList<>();

    /** Edited parameters by factory class. */
    private final Map<Class<?>, Set<SourceParameter>> deviceParameters = new LinkedHashMap<>();

    public ConfigurationPreferencesPage() {
        JavaFxUtil.loadComponent(this);
        // Binding managed to visible makes the hidden time-lapse row take no space in the layout.
        timeLapseComponent.managedProperty().bind(timeLapseComponent.visibleProperty());
        timeLapseComponent.setVisible(false);
        // Picking another machine rebuilds the rows; before applyPreferences no stored channels
        // are used.
        machineChoice.valueProperty().addListener((observable, oldMachine, machine) -> showChannels(machine));
    }

    /** One channel of the machine with its source choice. */
    private class ChannelRow {
        final Channel channel;
        final ChoiceBox<MeasurementSourceFactory> factoryChoice = new ChoiceBox<>();
        /**
         * Index range 0 to 99, starting at 0.
         */
        final Spinner<Integer> indexSpinner = new Spinner<>(0, 99, 0);
        final HBox node;

        ChannelRow(Channel channel) {
            this.channel = channel;
            // The null first item stands for no source and shows as the select prompt.
            factoryChoice.getItems().add(null);
            factoryChoice.getItems().addAll(getSourceFactories());
            factoryChoice.setConverter(PageSupport.converter(f -> f == null ? m_("Select source ...") : m_(f.getClass().getSimpleName())));
            // Picks the offered factory whose class equals the channel's stored factory class;
            // when there is none, or that factory is not offered (the demo one with demo options
            // off), the choice stays null.
            factoryChoice.setValue(factoryChoice.getItems().stream()
                    .filter(f -> f != null && f.getClass().equals(channel.getSourceFactory())).findFirst().orElse(null));
            // Each factory change redraws the parameter section, so a newly chosen factory's
            // parameters show at once.
            factoryChoice.valueProperty().addListener((observable, oldFactory, factory) -> showParameters());
            indexSpinner.getValueFactory().setValue(channel.getIndex());
            indexSpinner.setPrefWidth(80);
            Label name = new Label(m_(channel.getName()));
            name.setPrefWidth(160);
            // moves the channel one place up in the channel order
            Button up = new Button("\u25b2");
            up.setOnAction(event -> {
                // indexOf uses the row object itself, so lookup does not depend on channel names.
                int index = rows.indexOf(this);
                // The first row has no place above it, so its up button does nothing.
                if (index > 0) {
                    Collections.swap(rows, index, index - 1);
                    // channelBox holds the row nodes in its own list, so it must be laid out again
                    // after the swap.
                    layoutRows();
                }
            });
            node = new HBox(8, up, name, factoryChoice, new Label(m_("Channel")), indexSpinner);
        }
    }

    private List<MeasurementSourceFactory> getSourceFactories() {
        // Asks the application's service lookup on each call; the demo factory is left out unless
        // showDemoOptions is set.
        return RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class).stream()
                .filter(f -> showDemoOptions || !(f instanceof DemoSourceFactory))
                .collect(Collectors.toList());
    }

    public void setConnection(CsarConnection connection) {
    }

    public void setShowDemoOptions(boolean show) {
        showDemoOptions = show;
        // Shows or hides the time-lapse row together with the demo options.
        timeLapseComponent.setVisible(show);
    }

    public void setChannelOrder(List<String> order) {
        // The names are copied in, so later changes to the caller's list do not affect sorting.
        channelOrder.clear();
        channelOrder.addAll(order);
    }

    public List<String> getChannelOrder() {
        // Reflects the row order after any up moves, not the list given to setChannelOrder.
        return rows.stream().map(row -> row.channel.getName()).collect(Collectors.toList());
    }

    public void setTimeLapseEnabled(boolean enabled) {
        timeLapseCheckBox.setSelected(enabled);
    }

    public boolean getTimeLapseEnabled() {
        return timeLapseCheckBox.isSelected();
    }

    public void setMachines(Collection<Machine> machines) {
        machineChoice.getItems().setAll(machines);
    }

    public void setMachine(Machine machine) {
        // Setting a different machine fires the value listener and rebuilds the rows; setting the
        // same machine again changes nothing.
        machineChoice.setValue(machine);
    }

    public Machine getMachine() {
        return machineChoice.getValue();
    }

    /**
     * Takes the channels of the machine as configured in the preferences and the stored parameters
     * of every source factory.
     */
    public void applyPreferences(Machine machine, Preferences preferences) {
        // Must be set before showChannels runs so that the stored channels are found.
        this.preferences = preferences;
        deviceParameters.clear();
        // Every factory is read here, including the demo one, so its parameters exist even while
        // it is hidden.
        for (MeasurementSourceFactory factory : RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class)) {
            // Stored sets are keyed by the factory's simple class name; a factory with nothing
            // stored falls back to an empty set.
            Set<SourceParameter> stored = preferences.getSourceConfigurations().getOrDefault(factory.getClass().getSimpleName(), Set.of());
            Set<SourceParameter> parameters = new LinkedHashSet<>();
            for (SourceParameter parameter : factory.getParameters()) {
                // The first stored parameter with the same name wins, otherwise the factory's
                // default value is used; stored names the factory no longer declares are dropped.
                String value = stored.stream().filter(s -> s.getName().equals(parameter.getName()))
                        .map(SourceParameter::getValue).findFirst().orElse(parameter.getValue());
                // New SourceParameter objects, so edits in the text fields do not touch the
                // factory's or the stored parameter objects.
                parameters.add(new SourceParameter(parameter.getName(), value));
            }
            // Keyed by the Class object; getDeviceParameters must be given that same class.
            deviceParameters.put(factory.getClass(), parameters);
        }
        showChannels(machine);
    }

    private void showChannels(Machine machine) {
        // Old rows are dropped with any unsaved edits in them; the new rows start from the stored
        // or machine channels.
        rows.clear();
        if (machine != null && machine.getChannels() != null) {
            for (Channel machineChannel : machine.getChannels()) {
                // the stored channels are those of the selected machine; another machine starts from its own
                Channel stored = preferences == null || !Objects.equals(machine.getId(), preferences.getSelectedMachineId()) ? null
                        : preferences.getChannels().stream()
                        .filter(c -> Objects.equals(c.getName(), machineChannel.getName())).findFirst().orElse(null);
                rows.add(new ChannelRow(stored != null ? stored : machineChannel));
            }
        }
        // The sort is stable: with order [BT, ET] and rows ET, BT, AT the result is BT, ET, AT,
        // since AT gets the key 2, the size of the order list.
        rows.sort(Comparator.comparingInt(row -> channelOrder.contains(row.channel.getName())
                ? channelOrder.indexOf(row.channel.getName()) : channelOrder.size()));
        layoutRows();
    }

    private void layoutRows() {
        // Replaces the displayed nodes with the rows in their current order.
        channelBox.getChildren().setAll(rows.stream().map(row -> row.node).collect(Collectors.toList()));
        // Parameters are redrawn after each layout, since the rows and their factories may have
        // changed.
        showParameters();
    }

    /**
     * Shows the parameters of the factories chosen for the channels.
     */
    private void showParameters() {
        parameterBox.getChildren().clear();
        // Rows with no source are skipped, and each factory's parameters are looked up by its
        // class.
        rows.stream().map(row -> row.factoryChoice.getValue()).filter(Objects::nonNull).distinct().forEach(factory -> {
            Set<SourceParameter> parameters = getDeviceParameters(factory.getClass());
            // Factories without parameters get no section.
            if (parameters.isEmpty()) {
                return;
            }
            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(4);
            for (SourceParameter parameter : parameters) {
                TextField field = new TextField(parameter.getValue());
                // Each keystroke goes into the working SourceParameter that getDeviceParameters
                // returns, so callers read the edited value without a separate apply step.
                field.textProperty().addListener((observable, oldValue, value) -> parameter.setValue(value));
                // getRowCount gives the next free row, so the parameters stack in the set's order.
                grid.addRow(grid.getRowCount(), new Label(m_(parameter.getName())), field);
            }
            parameterBox.getChildren().add(new FormComponent(m_(factory.getClass().getSimpleName()), grid));
        });
    }

    public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> factoryClass) {
        // An unknown class, or any class before applyPreferences, gives an immutable empty set.
        return deviceParameters.getOrDefault(factoryClass, Set.of());
    }

    /**
     * The channels as configured here, new objects each time.
     */
    public List<Channel> getChannels() {
        List<Channel> channels = new ArrayList<>();
        for (ChannelRow row : rows) {
            MeasurementSourceFactory factory = row.factoryChoice.getValue();
            // The name comes from the row's channel, the index and factory class from the
            // controls; with no factory the class is null.
            Channel channel = new Channel(row.channel.getName(), row.indexSpinner.getValue(), factory != null ? factory.getClass() : null);
            // Colour, the Ror flag and the visibilities are carried over from the row's channel
            // unchanged.
            channel.setColor(row.channel.getColor());
            channel.setRorEnabled(row.channel.isRorEnabled());
            channel.setVisibilities(row.channel.getVisibilities());
            channels.add(channel);
        }
        return channels;
    }
}
