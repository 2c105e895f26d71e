package com.pelviria.roastingintelligence.ui;
import static java.util.Objects.nonNull;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;
import jakarta.ws.rs.WebApplicationException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

  private final Log log = LogFactory.getLog(JavaFxController.class);

  private final RoastingIntelligenceApp application;
  private final JavaFxApplicationState state = new JavaFxApplicationState();

  private final PreferencesStore preferences;
  private final AppModel appModel;
  private final RoastingManager roastingManager;
  private final SyncService syncService;

  private Stage preferencesWindow;
  private PreferencesWindowController preferencesController;

  /**
   * A restart is needed when the time-lapse setting, the channel's factory class or its device
   * parameters differ from what is active. Channels without a source factory never require one.
   */
  private boolean isRestartRequired(Channel channel, Channel previousChannel) {
    if (channel.getSourceFactory() != null) {
      var configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
      MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
      if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.getTimeLapseEnabled()) {
        return true;
      }
      // Class objects are compared by identity. A channel that is new, or that has a different
      // factory class, needs a restart.
      if (previousChannel == null || channel.getSourceFactory() != previousChannel.getSourceFactory()) {
        return true;
      }
      if (!configurationPage.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Validation runs before anything is changed. Each rejected value shows an alert and returns,
   * leaving the window open.
   */
  private void savePreferences() {
    var configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
    var smartPage = preferencesController.getPage(SmartPreferencesPage.class);
    var chartPage = preferencesController.getPage(ChartPreferencesPage.class);

    int minTemp = chartPage.getChartYAxisMin();
    int maxTemp = chartPage.getChartYAxisMax();
    // Equal bounds are rejected too, so min 200 with max 200 fails.
    if (minTemp >= maxTemp) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum temperature has to be less than maximum temperature!"));
      return;
    }
    int minRiseRate = chartPage.getChartRorMin();
    int maxRiseRate = chartPage.getChartRorMax();
    if (minRiseRate >= maxRiseRate) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum rise rate has to be less than maximum rise rate!"));
      return;
    }
    // The upper bound is 600 seconds, which is 10 minutes. No lower bound is checked here.
    if (smartPage.getResetGasThreshold() > 600) {
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
      return;
    }

    Machine selectedMachine = appModel.getSelectedMachine();

    try {
      Set<Integer> hashCodes = new HashSet<>();
      Set<String> channelOrder = new LinkedHashSet<>();

      for (Channel channel : configurationPage.getChannels()) {
        channelOrder.add(channel.getName());
        if (channel.getSourceFactory() != null) {
          MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
          // Factories without channels are skipped, so they may be assigned to several channels.
          if (sourceFactory.getChannelCount() == 0) continue;

          // A channel is identified by its index and factory class: 31 * (31 + index) + class
          // hash. For example, index 2 gives 1023 plus the class hash. The same pair used twice
          // aborts the save.
          final int prime = 31;
          int result = 1;
          result = prime * result + channel.getIndex();
          // noinspection ConstantConditions
          result = prime * result + channel.getSourceFactory().hashCode();
          if (hashCodes.contains(result)) {
            // noinspection ConstantConditions
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
              m_("Error saving preferences"),
              m_("{0}: Duplicate use of channel {1} of {2}!", m_(channel.getName()), channel.getIndex(), m_(channel.getSourceFactory().getSimpleName())));
            return;
          }
          hashCodes.add(result);
        }
      }

      // Keyed by factory simple name in channel order. Channels sharing a factory collapse into
      // one entry with that factory's parameters.
      var sourceConfigurations = new LinkedHashMap<String, Set<SourceParameter>>();
      for (Channel channel : configurationPage.getChannels()) {
        if (channel.getSourceFactory() == null) continue;
        MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

        Channel previousChannel = appModel.getChannel(channel.getName());
        // A changed source is set up immediately, and any setup failure aborts the save before
        // later channels or the machine are handled.
        if (isRestartRequired(channel, previousChannel)) {
          appModel.setRestartRequired(true);
          try {
            sourceFactory.setup(configurationPage.getDeviceParameters(sourceFactory.getClass()));
          } catch (LinkageError e) {
            JavaFxUtil.showSetupAlert(application.getStage(), e);
            return;
          } catch (UnknownHostException e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return;
          } catch (Exception e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return;
          }
        }
        sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), configurationPage.getDeviceParameters(sourceFactory.getClass()));
      }
      appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

      // This check comes after the source configurations have already been written to the
      // preferences.
      if (configurationPage.getMachine() == null) {
        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Please select a machine!"));
        return;
      }

      // Switching machines selects the new one first, then uploads and syncs on a background
      // executor. The preferences are applied and the window is closed only after the sync
      // succeeds.
      if (!configurationPage.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
        var oldMachine = appModel.getSelectedMachine();
        appModel.setSelectedMachine(configurationPage.getMachine());

        ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage()) {
          @Override
          protected Void call() throws Exception {
            syncService.uploadRoastsBlocking();
            syncService.syncDataBlocking();
            return null;
          }

          @Override
          protected void succeeded() {
            log.info("Sync done");
            updateAppModel();
            JavaFxController.this.closePreferences(appModel.isRestartRequired());
          }

          @Override
          protected void cancelled() {
            JavaFxController.this.log.info("Syncing data cancelled");
          }

          @Override
          protected void failed() {
            // get() rethrows the task's failure so it can be classified here. A cancellation
            // surfaces as CancellationException and leaves the newly selected machine in place.
            try {
              get();
              log.info("Sync done");
            } catch (CancellationException e) {
              JavaFxController.this.log.info("Syncing data cancelled");
            } catch (Exception e) {
              // Restore the machine that was selected before the switch, since the sync against
              // the new one did not complete.
              appModel.setSelectedMachine(oldMachine);
              if (log.isInfoEnabled()) {
                log.info("Error syncing data: " + e.getMessage());
              } else if (log.isDebugEnabled()) {
                log.debug("Error syncing data", e);
              }

              // Use the innermost cause, because the actual IO or HTTP error is usually wrapped.
              Throwable cause = e;
              while (nonNull(cause.getCause())) {
                cause = cause.getCause();
              }
              if (cause instanceof IOException) {
                // find the direct subclass of IOException to decide between network and file errors
                Class<?> clazz = cause.getClass();
                // Climb to IOException itself or its direct subclass. For example,
                // ConnectException climbs to SocketException, which is in java.net and so gets the
                // network message.
                while (!clazz.equals(IOException.class) && !clazz.getSuperclass().equals(IOException.class)) {
                  clazz = clazz.getSuperclass();
                }
                // A java.net package means a network error. Any other package, such as java.io, is
                // reported as a corrupted roast file.
                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                  Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("An active internet connection is required to change the machine preferences.")));
                } else {
                  Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("A corrupted roast file cannot be read!")));
                }
                return;
              }
              if (cause instanceof WebApplicationException) {
                // Only status 403 has its own message. Every other status falls through to the
                // generic alert below.
                switch (((WebApplicationException) cause).getResponse().getStatus()) {
                  case 403:
                    Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Access to group denied! Missing or invalid permissions.")));
                    return;
                }
              }
              Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Unexpected error occurred! Contact support for help.")));
            }
          }
        };

        // The sync runs off the FX thread, so the alerts in failed() are posted with
        // Platform.runLater.
        roastingManager.getExecutor().execute(syncTask);
      } else {
        updateAppModel();
        closePreferences(appModel.isRestartRequired());
      }
    } catch (Exception e) {
      appModel.setSelectedMachine(selectedMachine);
      log.error("Error saving preferences", e);
      JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error saving preferences") + ": " + e.getLocalizedMessage());
    }
  }

  private void updateAppModel() {
    com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();
    ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

    // While roasting, only the chart axis values below are applied. All other pages keep their
    // stored values.
    if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
      UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
      // This must compare against the stored unit before setPreferredUnit below overwrites it.
      if (!unitsPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
        appModel.setSyncTime(0L);
      }

      ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
      appModel.mergeChannelOrder(configurationPage.getChannelOrder());

      GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);

      Locale locale = generalPage.getLocale();
      jsonPreferences.setLocale(locale);
      // The locale is also kept in the preferences store. A null locale removes that key.
      if (locale != null) {
        preferences.getPreferences().put("locale", locale.toString());
      } else {
        preferences.getPreferences().remove("locale");
      }

      jsonPreferences.setPreferredUnit(unitsPage.getTemperatureUnit());
      jsonPreferences.setPreferredUnit(unitsPage.getPressureUnit());
      jsonPreferences.setWeightUnit(unitsPage.getWeightUnit());
      jsonPreferences.setRoastValueUnit(unitsPage.getRoastValueUnit());
      jsonPreferences.setRoastValue2Unit(unitsPage.getRoastValue2Unit());

      InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
      RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
      SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);

      jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
      jsonPreferences.setTimerType(interfacePage.getTimerType());
      jsonPreferences.setSoundAlarmOnEventsEnabled(interfacePage.isSoundAlarmOnEventsEnabled());
      jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
      // smart options
      jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
      jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
      jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
      jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());

      jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
      jsonPreferences.setRor(rorPage.getRor());

      jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());

      jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
      jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());

      jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
      jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
      jsonPreferences.setEndThreshold(smartPage.getEndThreshold());

      jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
      jsonPreferences.setGasCurveAsCommentsThreshold((chartPage.getGasCurveAsCommentsThreshold()));
      jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
      jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
      jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
      // Missing entries switch the pre-fill off.
      jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
      jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
      jsonPreferences.setNumCommentsSidebar(chartPage.getNumCommentsSidebar());
      jsonPreferences.setTimeLapseEnabled(configurationPage.getTimeLapseEnabled());
      jsonPreferences.setChannels(configurationPage.getChannels());

      var labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
      jsonPreferences.setPrintFontSize(labelsPage.getPrintFontSize());
      jsonPreferences.setPrintQrCodePosition(labelsPage.getPrintLabelQrCodePosition());
      jsonPreferences.setPrintLabelStyle(labelsPage.getPrintLabelStyle());
      jsonPreferences.setPrintLabelMapping(labelsPage.getPrintLabelMapping());
    }

    // ChartPreferencesPage entries are also used in Roasting Phase.
    jsonPreferences.setTime(chartPage.getChartXAxis());
    jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
    jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
    jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
    jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

    try {
      // persist preferences changes
      log.info("Saving preferences");

      // The outbox copies must follow the writes so they carry the new content. Existing copies
      // are replaced.
      JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());

      File preferencesFile = new File(appModel.getDataDirectory(), "preferences.json");
      jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), appModel.getPreferences());

      File machineFile = new File(appModel.getDataDirectory(), "machine.json");
      jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), appModel.getPreferences());

      File preferencesOutboxFile = new File(appModel.getOutboxDirectory(), "preferences.json");
      Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

      File machineOutboxFile = new File(appModel.getOutboxDirectory(), "machine.json");
      Files.copy(machineFile.toPath(), machineOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

      syncService.uploadRoasts();
    } catch (IOException e) {
      log.error("Error storing preferences", e);
    }
  }

  /**
   * Must run on the FX application thread. With a restart required, the timeline is stopped and
   * the user is told before the application closes. Otherwise, listeners are notified of the new
   * settings.
   */
  private void closePreferences(boolean restartRequired) {
    assert Platform.isFxApplicationThread();
    if (restartRequired) {
      stopTimeline();
      // show restart required
      JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), m_("Restart required"), m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
      this.preferencesWindow.hide();
      close();
    } else {
      this.preferencesWindow.hide();
      appModel.fireSettingsChanged();
    }
  }

  private MenuBar createMenuBar() {
    final MenuBar menuBar = new MenuBar();
    // The system menu bar is used only on macOS.
    menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

    final Menu menuAccount = new Menu(m_("_Account"));
    addMenuItem(menuAccount, m_("_Synchronize"), KeyboardShortcut.CTRL_S, event -> _lambda$createMenuBar$15(event))
      .disableProperty().bind(state.roastInProgressProperty());
    addMenuItem(menuAccount, m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, event -> _lambda$createMenuBar$16(event));
    addMenuItem(menuAccount, m_("_Logout"), event -> _lambda$createMenuBar$17(event));
    // The Exit item is added only on systems other than macOS.
    if (!SystemUtils.IS_OS_MAC) {
      addMenuItem(menuAccount, m_("_Exit"), event -> _lambda$createMenuBar$18(event));
    }

    menuBar.getMenus().addAll(menuAccount);

    // Links are only offered when host services are available to open them.
    if (application.getHostServices() != null) {
      Menu menuLinks = new Menu(m_("_Links"));

      // LINK_URLS and LINK_LABELS are read by the same index, so LINK_LABELS must be at least as
      // long. Each URL is resolved against the model's URI.
      for (int i = 0; i < Defaults.LINK_URLS.length; ++i) {
        final URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
        addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> _lambda$createMenuBar$19(uri, event));
      }
      menuBar.getMenus().add(menuLinks);
    }

    final Menu menuHelp = new Menu(m_("_Help"));
    addMenuItem(menuHelp, m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
    addMenuSeparator(menuHelp);
    addMenuItem(menuHelp, m_("Export log files"), KeyboardShortcut.CTRL_E, event -> _lambda$createMenuBar$20(event));

    addMenuSeparator(menuHelp);
    addMenuItem(menuHelp, m_("Online help"), KeyboardShortcut.F1, event -> _lambda$createMenuBar$21(event));
    // The tour and What's New are enabled only in the SETUP phase.
    addMenuItem(menuHelp, m_("Interface Tour"), this::showInterfaceTour).disableProperty().bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
    addMenuItem(menuHelp, m_("What's New?"), this::showWhatsNew).disableProperty().bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
    menuBar.getMenus().add(menuHelp);
    return menuBar;
  }

}
