/*
 * Boots the application either as a JavaFX program or, with "--console", as a console program, and
 * both paths end in run. run resolves an instance name and data directory from system properties
 * and Java preferences, takes an exclusive file lock, configures logging, and loads application
 * properties and stored preferences. It then creates and sets up the measurement source factories
 * and wires the connection, persister, roasting manager and controller together. A static service
 * registry keyed by class shares these objects with the rest of the program. On shutdown the
 * controller runs a hook that writes source parameters and preferences back, saves the data cache,
 * optionally restarts, and exits.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.sun.prism.GraphicsPipeline;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.LogFormatter;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * The "restriction" suppression covers the access to the internal com.sun.prism.GraphicsPipeline
 * class in getCurrentGraphicsPipeline.
 */
@SuppressWarnings("restriction")
public class RoastingIntelligenceApp extends Application {
  /**
   * Logged first each time logging is initialised, in the fallback path as well, so separate runs
   * can be told apart in a shared log file.
   */
  private static final String LOG_LINE_START = "******************** START ********************";
  /**
   * Exit status passed to System.exit at the end of the controller's shutdown hook.
   */
  private static final int EXIT_CODE_OK = 0;
  /**
   * Exit status when tryLock in acquireLock found the data-directory lock held by another process.
   */
  private static final int EXIT_CODE_ERROR_LOCK = 1;
  /**
   * Exit status used by exit() when anything in the main startup block of run throws.
   */
  private static final int EXIT_CODE_ERROR_GUI = 2;
  /**
   * Classpath resource whose entries run copies into the system properties; the version property
   * is read from there.
   */
  private static final String PROPERTIES_FILE = "/application.properties";

  // preference keys
  public static final String PREF_LOCALE = "locale";
  public static final String PREF_TEMPERATURE_SOURCE = "temperatureSource";

  /**
   * Adds the service to the set for the given key, creating an insertion-ordered set on first use.
   * Registering the same instance twice leaves one entry, because the value is a set, and that
   * keeps retrieveSingleton from counting it twice.
   */
  public static <S, R extends S, T extends S> void registerService(
          Class<R> serviceInterface,
          T service) {
    if (!_serviceRegistry.containsKey(serviceInterface)) {
      _serviceRegistry.put(serviceInterface, new LinkedHashSet<>());
    }
    _serviceRegistry.get(serviceInterface).add(service);
  }

  /**
   * Removes the instance if its key is known. The emptied set stays in the registry, so
   * retrieveSingleton later returns null through its isEmpty branch rather than its missing-key
   * branch.
   */
  public static <S, R extends S, T extends S> void unregisterService(
          Class<R> serviceInterface,
          T service) {
    if (_serviceRegistry.containsKey(serviceInterface)) {
      _serviceRegistry.get(serviceInterface).remove(service);
    }
  }

  /**
   * Returns the registry's own set for the key, not a copy, so callers see later registrations. An
   * unknown key yields an immutable empty set. The unchecked cast relies on every entry having
   * been registered under a matching key.
   */
  @SuppressWarnings("unchecked")
  public static <S> Set<S> retrieveService(Class<S> serviceinterface) {
    if (_serviceRegistry.containsKey(serviceinterface)) {
      return (Set<S>) _serviceRegistry.get(serviceinterface);
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Returns the only registered service, or null when the key was never registered or its set is
   * empty. With two or more entries it throws IllegalStateException. For example, after run
   * registers its RoastingManager once, retrieveSingleton(RoastingManager.class) returns that
   * manager.
   */
  @SuppressWarnings({"cast", "unchecked"})
  public static <S> S retrieveSingleton(Class<S> serviceInterface) {
    Set<Object> services = _serviceRegistry.get(serviceInterface);
    if (services == null) {
      return null;
    }
    if (services.size() == 1) {
      return (S) services.iterator().next();
    } else if (services.isEmpty()) {
      return null;
    } else {
      throw new IllegalStateException("No singelton: " + serviceInterface.getName());
    }
  }

  /**
   * hostServices is assigned only in start, which runs only when the program is launched through
   * JavaFX.
   */
  public static void showDocument(String uri) {
    hostServices.showDocument(uri);
  }

  /**
   * Opens the lock file in the data directory, creating it if needed, and tries a non-blocking
   * exclusive lock. tryLock returns null when another process holds the lock, which leaves _lock
   * null for run to check. Only the owning process marks the file for deletion on exit. Exceptions
   * go to stderr because logging is not configured yet.
   */
  private static void acquireLock(String applicationDirectory) {
    try {
      File lockFile = new File(applicationDirectory, ".roastingintelligence.lock");
      _lockFile = new RandomAccessFile(lockFile, "rw");
      _lock = _lockFile.getChannel().tryLock();
      if (_lock != null) {
        lockFile.deleteOnExit();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Called only from the shutdown hook that run registers after the lock was acquired, so _lock is
   * non-null here.
   */
  private static void releaseLock() {
    try {
      _lock.release();
      _lockFile.close();
    } catch (IOException ex) {
      _log.error("Error releasing lock", ex);
    }
  }

  /**
   * A null instance gives the base node path. A name such as "test" appends File.separator
   * followed by "test", so each instance gets its own preferences node.
   */
  public static String createSettingsPath(String instance) {
    String suffix = instance != null ? File.separator + instance : "";

    return "org"
      + File.separator
      + "pelviria"
      + File.separator
      + "roastingintelligence"
      + suffix;
  }

  /**
   * A null instance maps to the "default" subdirectory under user.home. This is why run turns the
   * name "default" into null: both spellings share one directory.
   */
  public static String createDataDirectory(String instance) {
    String suffix = File.separator + (instance != null ? instance : "default");

    return System.getProperty("user.home")
      + File.separator
      + "PelviriaRoastingIntelligence"
      + suffix;
  }

  /**
   * Uses the same layout as createDataDirectory but starts with %h, which java.util.logging
   * FileHandler patterns expand to the user home. It ends with a separator.
   */
  public static String createLoggingPropertiesPath(String instance) {
    String suffix = File.separator + (instance != null ? instance : "default");

    return "%h"
      + File.separator
      + "PelviriaRoastingIntelligence"
      + suffix
      + File.separator
      + "log"
      + File.separator;
  }

  /**
   * Routes commons-logging to java.util.logging. Unless a config file was given on the command
   * line, it makes sure logging.properties exists in the data directory, points the JUL property
   * at it, loads it, and gives each root handler a LogFormatter. Any failure falls back to the
   * current LogManager configuration. _log is assigned here in both paths, and this is the first
   * place it becomes non-null.
   */
  private static void setupLogging(File dataDirectory, String loggingPath) {
    // Must be set before the first LogFactory.getLog call so that commons-logging picks the JDK
    // adapter.
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");

    try {
      // A config file supplied by the user skips the whole setup below and stays in effect.
      if (System.getProperty("java.util.logging.config.file") == null) {
        File logConfFile = new File(dataDirectory, "logging.properties");
        // An existing file is kept as it is, so edits to it survive restarts; only a missing file
        // is generated from the bundled template.
        if (!logConfFile.exists()) {
          String props;
          try (InputStream templateStream =
            RoastingIntelligenceApp.class.getResourceAsStream("/logging.properties")) {
            props = IOUtils.toString(templateStream, "UTF-8");
          }
          // Puts the instance-specific log path into the template.
          props = props.replace("${PATH}", loggingPath);

          try (Writer writer = new OutputStreamWriter(
            new FileOutputStream(logConfFile), StandardCharsets.ISO_8859_1)) {
            for (String line : props.split("\n")) {
              writer.write(StringEscapeUtils.escapeJava(line) + SystemUtils.LINE_SEPARATOR);
            }
          }
        }
        
        // The log directory must exist before the file handlers open their files, because
        // FileHandler does not create missing directories.
        new File(dataDirectory, "log").mkdirs();
        System.setProperty("java.util.logging.config.file", logConfFile.getAbsolutePath());

        try (InputStream configStream = new FileInputStream(logConfFile)) {
          LogManager.getLogManager().readConfiguration(configStream);
        }

        // Overrides any formatter named in the configuration file with LogFormatter on every root
        // handler.
        Logger rootLogger = Logger.getLogger("");
        if (rootLogger != null) {
          Handler[] handlers = rootLogger.getHandlers();
          if (handlers != null) {
            for (Handler handler : handlers) {
              handler.setFormatter(new LogFormatter());
            }
          }
        }
      }

      _log = LogFactory.getLog(RoastingIntelligenceApp.class);
      _log.info(LOG_LINE_START);
      _log.info(
        "Initialized logging from " + System.getProperty("java.util.logging.config.file"));
    } catch (Exception ex) {
      // Reached when any step above throws; logging then keeps whatever configuration LogManager
      // already had, and the error is logged through it.
      _log = LogFactory.getLog(RoastingIntelligenceApp.class);
      _log.info(LOG_LINE_START);
      _log.error("Failed to initialize custom logging", ex);
    }

    // Sends exceptions that escape any thread to the log instead of the default printing to
    // stderr.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        _log.error("Uncaught exception in thread " + t.getName(), e);
      }
    });
  }

  /**
   * Compares the current time with two dates. After killDate an error dialog is shown and the
   * process exits once the dialog is closed. After warnDate only a warning naming killDate is
   * shown, and before it nothing happens. The kill check comes first, so a killDate earlier than
   * warnDate still ends the process.
   */
  private void checkKillSwitch(Date warnDate, Date killDate) {
    Date now = new Date();
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    // The leading space lets the formatted date be appended straight to the dialog title.
    String killDateString = " " + dateFormat.format(killDate);

    String url = "https://download.pelviria.com";
    Hyperlink hyperlink = new Hyperlink(url);
    // The link opens its own text as a document through this application's host services.
    hyperlink.setOnAction(event -> this.getHostServices().showDocument(url));

    if (now.compareTo(killDate) > 0) {
      Alert alert = JavaFxUtil.createTextFlowAlert(
            Alert.AlertType.ERROR,
            m_("Version outdated") + killDateString,
            null,
            "button--error");
        
      alert.getDialogPane().setContent(new TextFlow(
        new Text(
          m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
        new Text("\n"),
        hyperlink,
        new Text("\n"),
        new Text("\n"),
        new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")))
        
      );

      alert.showAndWait();
      System.exit(4);
    } else if (now.compareTo(warnDate) > 0) {
      Alert alert = JavaFxUtil.createTextFlowAlert(
            Alert.AlertType.WARNING,
            m_("Version outdated") + killDateString,
            null,
            "button--warning");
        
      alert.getDialogPane().setContent(
        new TextFlow(
          new Text(
            m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
          hyperlink,
          new Text("\n"),
          new Text("\n"),
          new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")),
          new Text("\n"),
          new Text("\n"),
          new Text(m_("With {0} this version will be disabled!", killDateString)))
      );

      alert.showAndWait();
    }
  }

  private static String getCurrentGraphicsPipeline() {
    // Reads internal JavaFX state, so logSystem wraps the call and only logs a failure.
    return GraphicsPipeline.getPipeline().getClass().getName();
  }
  
  /**
   * Writes one-line summaries of the JVM, OS, graphics pipeline, disk space and locale settings.
   * Space values divide bytes by 1,000,000, so 2,500,000,000 bytes logs as 2500 MB. The display
   * and format locales are logged only when they differ from the default locale.
   */
  private static void logSystem(File dataDirectory) {
    _log.info(
      String.format(
        "System: Java %s %s @ %s %s %s",
        System.getProperty("java.version"),
        System.getProperty("sun.arch.data.model") + "-bit",
        System.getProperty("os.name"),
        System.getProperty("os.arch"),
        System.getProperty("os.version")));

    try {
      _log.info("JavaFX graphics pipeline: " + getCurrentGraphicsPipeline());
    } catch (Exception ex) {
      // At debug level the full stack trace is logged; otherwise only the exception's simple class
      // name is.
      if (_log.isDebugEnabled()) {
        _log.debug("Error printing graphics pipeline", ex);
      } else {
        _log.warn("Error printing graphics pipeline: " + ex.getClass().getSimpleName());
      }
    }
    
    _log.info(
      String.format(
        "Data directory usable/free/total space: %d MB / %d MB / %d MB",
        dataDirectory.getUsableSpace() / 1000000,
        dataDirectory.getFreeSpace() / 1000000,
        dataDirectory.getTotalSpace() / 1000000));

    // The pattern {2,date,Z} prints the current time's UTC offset, for example +0100, next to the
    // time zone ID.
    _log.info(
      MessageFormat.format(
        "Using locale {0} and timezone {1} ({2,date,Z})",
        Locale.getDefault(),
        TimeZone.getDefault().getID(),
        new Date(NanoTime.currentTimeMillis())));

    if (!Locale.getDefault().equals(Locale.getDefault(Locale.Category.DISPLAY))) {
      _log.info(
        MessageFormat.format(
          "Using differing display locale {0}", Locale.getDefault(Locale.Category.DISPLAY)));
    }

    if (!Locale.getDefault().equals(Locale.getDefault(Locale.Category.FORMAT))) {
      _log.info(
        MessageFormat.format(
          "Using differing format locale {0}", Locale.getDefault(Locale.Category.FORMAT)));
    }
  }

  /**
   * Does nothing for a null or empty name. A relative name resolves inside dir, while an absolute
   * one is used as given. An existing file is renamed to a .bak copy that replaces any earlier
   * backup, so the previous run's output is kept once. The consumer receives a new PrintStream on
   * the file. IOExceptions are printed and leave the stream unchanged.
   */
  private static void redirectStream(File dir, String redirectFileName, Consumer<PrintStream> streamConsumer) {
    if (StringUtils.isEmpty(redirectFileName)) {
      return;
    }

    try {
      File redirectFile = new File(redirectFileName);
      if (!redirectFile.isAbsolute()) {
        redirectFile = new File(dir, redirectFileName);
      }
      File redirectBakFile = new File(redirectFile.getPath() + ".bak");

      if (redirectFile.exists()) {
        if (redirectBakFile.exists()) {
          redirectBakFile.delete();
        }

        redirectFile.renameTo(redirectBakFile);
      }

      redirectFile.createNewFile();
      // This notice still goes to the old stdout, because the new stream is installed only on the
      // next line.
      System.out.println(String.format("Redirecting stream to %s", redirectFile.getAbsolutePath()));
      streamConsumer.accept(new PrintStream(new FileOutputStream(redirectFile)));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds each class in Defaults.SOURCE_FACTORIES through its public no-argument constructor.
   * Each instance is registered under MeasurementSourceFactory for iteration and under its
   * concrete class for retrieveSingleton lookups. A listed class that is not a factory fails with
   * ClassCastException at the assignment. That failure, like any constructor failure, is logged
   * and shown in a setup alert, and the loop moves on to the next class.
   */
  @SuppressWarnings("unchecked")
  private void createSourceFactories() {
    Class<? extends MeasurementSourceFactory> sourceFactoryClass = null;
    for (Class<?> element : Defaults.SOURCE_FACTORIES) {
      try {
        sourceFactoryClass = (Class<? extends MeasurementSourceFactory>) element;
        MeasurementSourceFactory sourceFactory =
            sourceFactoryClass.getConstructor().newInstance();
        registerService(MeasurementSourceFactory.class, sourceFactory);
        registerService(sourceFactory.getClass(), sourceFactory);
      } catch (Exception ex) {
        _log.error("Error creating measurement sources", ex);
        JavaFxUtil.showSetupAlert(null, sourceFactoryClass, ex);
      }
    }
  }

  /**
   * For each registered factory that a channel uses, reads legacy preference keys of the form
   * "<SimpleName>.<parameterName>" and sets the non-blank values on the factory's parameters. The
   * result maps each simple name to its parameter set, in registration order. For example,
   * DemoSourceFactory with a parameter named x reads the key "DemoSourceFactory.x".
   */
  private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(Preferences preferences) {
    Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
    Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
    for (MeasurementSourceFactory sourceFactory : sourceFactories) {
      // Factories with no channel are left out of the result entirely.
      if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
        continue;
      }

      _log.info("Migrating source factory configuration for " + sourceFactory.getClass().getName());
      String prefix = sourceFactory.getClass().getSimpleName();
      Set<SourceParameter> parameters = sourceFactory.getParameters();
      for (SourceParameter parameter : parameters) {
        String parameterKey = String.format("%s.%s", prefix, parameter.getName());
        String parameterValue = preferences.get(parameterKey, null);
        if (StringUtils.isNotBlank(parameterValue)) {
          parameter.setValue(parameterValue);
        }
      }

      sourceConfigurations.put(prefix, parameters);
    }
    return sourceConfigurations;
  }

  /**
   * Calls setup on each factory that has channels, passing its merged configuration, and collects
   * setup warnings for the controller. A LinkageError needs its own catch because it is an Error,
   * not an Exception. After any failure, every channel of that factory has its source factory
   * cleared, and startup continues without it.
   */
  private void setupSourceFactories(com.pelviria.roastingintelligence.Preferences preferences) {
    Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
    for (MeasurementSourceFactory sourceFactory : sourceFactories) {
      if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
        continue;
      }

      boolean disable = false;

      try {
        _log.info("Setting up source factory " + sourceFactory.getClass().getName());
        sourceFactory.setup(preferences.merge(sourceFactory));
        _setupWarnings.addAll(sourceFactory.getSetupWarnings());
      } catch (LinkageError e) {
        disable = true;
        _log.error("Error loading native library", e);
        JavaFxUtil.showSetupAlert(null, e);
      } catch (Exception ex) {
        disable = true;
        _log.error("Error setting up measurement sources", ex);
        JavaFxUtil.showSetupAlert(null, sourceFactory.getClass(), ex);
      }

      if (disable) {
        for (Channel channel : _appModel.getChannelsBySource(sourceFactory.getClass())) {
          channel.setSourceFactory(null);
        }
      }
    }
  }

  /**
   * Writes each factory's parameters back under the same "<SimpleName>.<parameterName>" keys that
   * migrateSourceFactoryConfiguration reads. A value is stored only when it is non-null and its
   * factory has channels; otherwise the key is removed, so unused factories leave no keys behind.
   */
  private static void tearDownSourceFactories(AppModel appModel, Preferences preferences) {
    for (MeasurementSourceFactory sourceFactory : retrieveService(MeasurementSourceFactory.class)) {
      boolean used = !appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty();
      String prefix = sourceFactory.getClass().getSimpleName();

      for (SourceParameter parameter : sourceFactory.getParameters()) {
        String parameterKey = String.format("%s.%s", prefix, parameter.getName());

        if (parameter.getValue() != null && used) {
          preferences.put(parameterKey, parameter.getValue());
        } else {
          preferences.remove(parameterKey);
        }
      }
    }
  }

  /**
   * Suffixes that run appends to the application's property prefix when copying the
   * "jnlp."-prefixed variants.
   */
  private static final String[] JNLP_PROPERTIES = { "instance", "phidgets.ip", "phidgets.port" };

  /**
   * Assigned only in setupLogging; it is null before that.
   */
  private static Log _log;

  /**
   * Held for the life of the process together with the open file below, and released by the
   * shutdown hook registered in run.
   */
  private static FileLock _lock;
  private static RandomAccessFile _lockFile;

  /**
   * Maps an interface or concrete class to the services registered under it. The map is
   * concurrent, but each value is a plain LinkedHashSet.
   */
  private static final ConcurrentHashMap<Class<?>, Set<Object>> _serviceRegistry = new ConcurrentHashMap<>();

  /**
   * Volatile, so that the value stored by start on the JavaFX thread is visible to other threads
   * calling showDocument.
   */
  private static volatile HostServices hostServices;

  /**
   * Filled by setupSourceFactories and handed to the controller at the end of run.
   */
  private final List<String> _setupWarnings = new ArrayList<>();

  /**
   * These fields are assigned in run or start rather than in a constructor, hence the nullness
   * suppressions.
   */
  @SuppressWarnings({"NullAway", "initialization"})
  private RoastingManager _roastingManager;
  @SuppressWarnings({"NullAway", "initialization"})
  private AppModel _appModel;
  @SuppressWarnings({"NullAway", "initialization"})
  private ApplicationController _controller;
  @SuppressWarnings({"NullAway", "initialization"})
  private Stage stage;

  public static void main(String[] args) {
    // Only "--console" as the first argument takes the console path, which skips the JavaFX
    // toolkit and start, so stage and hostServices stay null. All other arguments go to the JavaFX
    // launch.
    if (args != null && args.length > 0 && args[0].equals("--console")) {
      RoastingIntelligenceApp application = new RoastingIntelligenceApp();
      application.run("console");
    } else {
      launch(RoastingIntelligenceApp.class, args);
    }
  }

  public Stage getStage() {
    return stage;
  }

  /**
   * Builds a scene with the shared stylesheet and installs it on the stage. A null title shows
   * only the base title; otherwise " - " and the title are appended. This needs stage, which only
   * start assigns.
   */
  public Scene switchScene(String title, Parent root) {
    Scene scene = new Scene(root);
    scene.getStylesheets().add(JavaFxController.STYLE_SHEET);

    String compositeTitle = m_("Pelviria Roasting Intelligence");
    if (title != null) {
      compositeTitle += " - " + title;
    }

    stage.setTitle(compositeTitle);
    stage.setScene(scene);

    return scene;
  }

  @Override
  public void start(Stage stage) throws Exception {
      // The stage and host services are stored before run, so the controller created there and
      // showDocument can use them.
      this.stage = stage;

      JavaFxUtil.setIcons(stage);
      hostServices = this.getHostServices();

      run("javafx");
  }

  /**
   * Startup runs in a fixed order: instance and data directory, stream redirection, lock, logging,
   * properties and version, config update, preferences, source factories, connection, cache,
   * persister and controller. Any Throwable after the lock check is logged, shown with its cause
   * chain, and ends the process through exit.
   */
  @SuppressWarnings({"nullness:argument", "CollectionToArray"})
  public void run(String controllerType) {
    // Each "jnlp."-prefixed property is copied to its plain name and overrides it. For example,
    // jnlp.org.pelviria.roastingintelligence.instance sets
    // org.pelviria.roastingintelligence.instance.
    for (String element : JNLP_PROPERTIES) {
      String propertyName = "org.pelviria.roastingintelligence." + element;

      String propertyValue = System.getProperty("jnlp." + propertyName);
      if (propertyValue != null) {
        System.setProperty(propertyName, propertyValue);
      }
    }

    String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    // Instance names are placed in both a directory path and a preferences node path. "test2"
    // passes; "Test" or "a/b" throw IllegalArgumentException before anything is created.
    if (instance != null && !instance.matches("[a-z0-9]+")) {
      throw new IllegalArgumentException(
        "Instance name must only contain the following characters: a-z0-9");
    }
    // The name "default" is treated as no instance, so it uses the unnamed instance's settings
    // node and the same data directory.
    if ("default".equals(instance)) {
      instance = null;
    }

    Preferences prefs = Preferences.userRoot().node(createSettingsPath(instance));
    String defaultDataDirectoryPath = createDataDirectory(instance);
    // A custom data directory is stored in the legacy preferences node.
    String dataDirectoryPath = prefs.get("dataDirectory", null);
    String loggingPath;

    if (dataDirectoryPath == null) {
      dataDirectoryPath = defaultDataDirectoryPath;
      loggingPath = createLoggingPropertiesPath(instance);
    } else if (defaultDataDirectoryPath.equals(dataDirectoryPath)) {
      loggingPath = createLoggingPropertiesPath(instance);
      prefs.remove("dataDirectory");
    } else {
      // For a custom data directory the log path is absolute inside it, without %h.
      loggingPath = dataDirectoryPath + File.separator + "log" + File.separator;
    }

    File dataDirectory = new File(dataDirectoryPath);
    dataDirectory.mkdirs();
    File logDir = new File(dataDirectory, "log");
    logDir.mkdirs();

    // Both redirects are set up before the lock and logging, so the output of every later step
    // goes to the files named by these properties, including the message of a second instance that
    // exits.
    redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stderr"), System::setErr);
    redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stdout"), System::setOut);

    // A locale from legacy preferences applies from here on. A locale in preferences.json replaces
    // it later, in loadPreferencesFromFile.
    String localeString = prefs.get(PREF_LOCALE, null);
    if (localeString != null) {
      Locale.setDefault(LocaleUtils.toLocale(localeString));
    }

    // The lock must be taken before logging is set up and before anything else writes to the data
    // directory. Only the instance holding the lock configures logging and registers the release
    // hook. If the lock is not held, the process exits below before _log, which is still null
    // then, is used.
    acquireLock(dataDirectory.getAbsolutePath()); // prevent running the app twice
    if (_lock != null) {
      // lock acquired - assume we are the first instance
      setupLogging(dataDirectory, loggingPath);
      Runtime.getRuntime().addShutdownHook(new Thread("LockShutdownHook") {
        @Override
        public void run() {
          releaseLock();
        }
      });
    }

    // Reports the conflict on stderr and in a dialog, then exits with EXIT_CODE_ERROR_LOCK before
    // anything else touches the data directory.
    if (_lock == null) {
      System.err.println(
        m_("An instance of this program is already running. Please close that first."));
      JavaFxUtil.showAlert(
          Alert.AlertType.ERROR,
          null,
          m_("Error starting application"),
          m_("An instance of this program is already running. Please close that first."));
      System.exit(EXIT_CODE_ERROR_LOCK);
    }

    // logSystem uses _log, which is set only in the locked branch above.
    logSystem(dataDirectory);

    try {
      Properties applicationProperties = new Properties();
      try {
        // A missing resource makes load throw NullPointerException rather than IOException. It
        // reaches the outer catch of Throwable.
        try (InputStream propertiesStream = RoastingIntelligenceApp.class.getResourceAsStream(PROPERTIES_FILE)) {
          applicationProperties.load(propertiesStream);
        }
        // Copies every loaded entry into the system properties, where the version is read next.
        System.getProperties().putAll(applicationProperties);
      } catch (IOException ex) {
        throw new RuntimeException(
          "Error loading version from " + PROPERTIES_FILE, ex);
      }

      String versionProperty =
          System.getProperty("org.pelviria.roastingintelligence.version");
      // A missing value, or one starting with "@", is replaced by "99.0" and written back, so
      // Version and any later reader of the property get the same value.
      if (versionProperty == null || versionProperty.startsWith("@")) {
        _log.warn(
          String.format("Property not valid: %s=%s",
              "org.pelviria.roastingintelligence.version", versionProperty));
        versionProperty = "99.0";
        System.setProperty("org.pelviria.roastingintelligence.version", versionProperty);
      }

      Version version = new Version(versionProperty);
      _log.info(String.format("Running Roasting Intelligence %s", version));

      // ConfigUpdater runs before AppModel and preferences are loaded, so the loading steps below
      // see whatever it changes.
      ConfigUpdater configUpdater = new ConfigUpdater(version, prefs, dataDirectory);
      configUpdater.run();

      _appModel = new AppModel(version);
      _appModel.setDataDirectory(dataDirectory.getAbsolutePath());
      PreferencesStore preferencesStore = new PreferencesStore(prefs, _appModel);
      preferencesStore.load();

      // Factories must be registered before the preferences branches, because
      // migrateSourceFactoryConfiguration and setupSourceFactories find them through the registry.
      createSourceFactories();

      JsonReader jsonReader = new JsonReader();

      // When present, preferences.json replaces the preferences PreferencesStore just loaded.
      // Otherwise the legacy per-factory keys are migrated into the current preferences.
      // machine.json, read next, then overrides the source configurations and channels.
      File preferencesFile = new File(dataDirectory, "preferences.json");
      if (preferencesFile.exists()) {
        loadPreferencesFromFile(jsonReader, preferencesFile);
      } else {
        // migration of old preferences
        _appModel.getPreferences()
          .setSourceConfigurations(migrateSourceFactoryConfiguration(prefs));
      }

      File machinePreferencesFile = new File(dataDirectory, "machine.json");
      if (machinePreferencesFile.exists()) {
        loadMachinePreferencesFromFile(jsonReader, machinePreferencesFile);
      }
      
      // Runs after both files are read, so setup sees the final channel list and source
      // configurations.
      setupSourceFactories(_appModel.getPreferences());

      // Demo mode is on exactly when at least one channel uses DemoSourceFactory.
      _appModel.setDemoMode(!_appModel.getChannelsBySource(DemoSourceFactory.class).isEmpty());

      CsarConnection connection = null;
      // The same read-only flag also sends persisted roasts to a temporary directory below.
      if (_appModel.isReadOnlyConnection()) {
        connection = new ReadOnlyConnection(version, _appModel.getUri());
      } else {
        connection = new CsarConnectionImpl(version, _appModel.getUri());
      }

      final File cacheDir = new File(dataDirectory, "cache");
      final File cacheFile = new File(cacheDir, "cache.json");
      
      // A cache that fails to load is logged, and startup continues with the data AppModel already
      // holds.
      if (cacheFile.exists()) {
        _log.info("Loading cache");
        
        try {
          _appModel.setData(jsonReader.readData(new FileReader(cacheFile, Defaults.CHARSET)));
        } catch (Exception ex) {
          _log.error("Error loading cache", ex);
        }
      } else {
        _log.info("No cache found");
      }

      _roastingManager = new RoastingManager();
      // Registered as a single instance, so other code can fetch it with retrieveSingleton.
      registerService(RoastingManager.class, _roastingManager);

      RoastPersister roastPersister = null;
      // In read-only mode the outbox and sent directories sit under the system temp directory, so
      // nothing is written to the configured ones.
      if (_appModel.isReadOnlyConnection()) {
        File demoDir = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");

        File tempOutbox = new File(demoDir, "outbox");
        tempOutbox.mkdirs();
        File tempSent = new File(demoDir, "sent");
        tempSent.mkdirs();

        roastPersister = new FilePersister(version, tempOutbox, tempSent);
      } else {
        roastPersister =
          new FilePersister(version, _appModel.getOutboxDirectory(), _appModel.getSentDirectory());
      }

      _roastingManager.setRoastPersister(roastPersister);
      _roastingManager.setConnection(connection);
      _appModel.setRoastPersister(roastPersister);

      // "console" selects ConsoleController; any other value, as passed by start, selects the
      // JavaFX controller.
      if ("console".equals(controllerType)) {
        _controller = new ConsoleController(_appModel, connection);
      } else {
        _controller = new JavaFxController(this, preferencesStore, _appModel, _roastingManager, connection);
      }
      _roastingManager.listeners().add(_controller);
  
      // On macOS the system quit request is cancelled and replaced by _controller.close, so
      // quitting goes through the controller's own close path.
      if (SystemUtils.IS_OS_MAC) {
        if (Desktop.isDesktopSupported()) {
          Desktop desktop = Desktop.getDesktop();
  
          if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
              response.cancelQuit();
              _controller.close();
            });
          } else {
            _log.warn("Java desktop quit handler not supported.");
          }
        } else {
          _log.warn("Java desktop integration not supported.");
        }
      }
  
      // Preferences and the cache are saved in separate try blocks catching Throwable, so a
      // failure in one neither skips the other nor blocks the exit. A restart is attempted only
      // when AppModel requests it, using the first SystemSupport provider that ServiceLoader
      // finds. The hook always ends with System.exit(EXIT_CODE_OK).
      _controller.setShutdownHook(new Runnable() {
        @Override
        public void run() {
          _log.info("Executing shutdown hook");
          JsonWriter jsonWriter = new JsonWriter(_appModel.getVersion());

          try {
            // Factory parameters are written into prefs first, and preferencesStore.save runs
            // after that.
            tearDownSourceFactories(_appModel, prefs);

            _log.info("Saving legacy preferences");

            preferencesStore.save();
          } catch (Throwable ex) {
            _log.error("Failed saving preferences", ex);
          }

          try {
            _log.info("Saving cache");

            cacheDir.mkdirs();
            jsonWriter.write(new FileWriter(cacheFile, Defaults.CHARSET), _appModel.getData());
          } catch (Throwable ex) {
            _log.error("Failed saving cache", ex);
          }

          if (_appModel.isRestartRequired()) {
            try {
              ServiceLoader<SystemSupport> serviceLoader =
                ServiceLoader.load(SystemSupport.class);
              SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
              if (systemSupport != null) {
                systemSupport.restart();
              } else {
                _log.warn("Skipping restart - no provider for SystemSupport found");
              }
            } catch (Throwable t) {
              _log.error("Error restarting application", t);
            }
          }

          System.exit(EXIT_CODE_OK);
        }
      });
  
      // The controller receives the setup warnings collected by setupSourceFactories.
      _controller.start(_setupWarnings);
    } catch (Throwable ex) {
      _log.error("Error starting application", ex);

      String errorMessage = m_("Error starting application") + ":";
      // Adds one line per exception in the cause chain. For example, the RuntimeException thrown
      // when reading the properties file fails, wrapping an IOException with message "x", adds
      // "RuntimeException - Error loading version from /application.properties" and then
      // "IOException - x".
      for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
        errorMessage += "\n" + cause.getClass().getSimpleName();
        if (cause.getMessage() != null) {
          errorMessage += " - " + cause.getMessage();
        }
      }

      JavaFxUtil.showAlert(
        Alert.AlertType.ERROR, null, m_("Error starting application"), errorMessage);
      exit(EXIT_CODE_ERROR_GUI);
    }
  }

  /**
   * Takes only the source configurations and channels from machine.json and leaves every other
   * preference as loaded before. On IOException it logs, shows an alert asking the user to select
   * the machine, and keeps the earlier values.
   */
  private void loadMachinePreferencesFromFile(JsonReader jsonReader, File machinePreferencesFile) {
    try (FileReader machinePreferencesFileReader = 
        new FileReader(machinePreferencesFile, Defaults.CHARSET)) {
      com.pelviria.roastingintelligence.Preferences jsonPreferences = 
        jsonReader.readPreferences(machinePreferencesFileReader);

        _appModel.getPreferences().setSourceConfigurations(
          jsonPreferences.getSourceConfigurations());
        _appModel.getPreferences().setChannels(
          jsonPreferences.getChannels());
    } catch (IOException ioex) {
      _log.error("Empty or unreadable machine preferences file", ioex);
      JavaFxUtil.showAlert(
          Alert.AlertType.ERROR,
          null,
          m_("Error loading preferences"),
          m_("The machine configuration file could not be read.\nPlease select your machine to re-load the preferences."));
    }
  }

  /**
   * Replaces the whole preferences object and then applies its locale, which overrides the legacy
   * locale set earlier in run. On IOException the preferences loaded by PreferencesStore stay in
   * place and an alert is shown.
   */
  private void loadPreferencesFromFile(JsonReader jsonReader, File preferencesFile) {
    try (FileReader preferencesFileReader = 
      new FileReader(preferencesFile, Defaults.CHARSET)) {
        com.pelviria.roastingintelligence.Preferences jsonPreferences = 
          jsonReader.readPreferences(preferencesFileReader);
          _appModel.setPreferences(jsonPreferences);

        if (_appModel.getPreferences().getLocale() != null) {
          Locale.setDefault(_appModel.getPreferences().getLocale());
        }
    } catch (IOException ioex) {
      _log.error("Empty or unreadable preferences file", ioex);
      JavaFxUtil.showAlert(
          Alert.AlertType.ERROR,
          null,
          m_("Error loading preferences"),
          m_("The preferences file could not be read.\nThe default preferences have been restored."));
    }
  }

  /**
   * Called from run's startup catch. _controller is null when startup failed before it was
   * created; otherwise it is closed first, with any failure logged, before the process exits with
   * the given code.
   */
  private void exit(int exitCode) {
    if (_controller != null) {
      try {
        _controller.close();
      } catch (Throwable t) {
        _log.error("Error closing controller", t);
      }
    }
    System.exit(exitCode);
  }
}
