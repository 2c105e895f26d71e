/*
 * Drives the whole GUI through RoastingIntelligenceApp.start in a temporary user.home with its own
 * instance name, against a CsarServer serving a copy of the stub data. The tests run in @Order
 * sequence, and each relies on the state left by the one before: login, machine choice, live
 * channels, preferences, a roast from start to upload, shortcuts, log export, a support ticket,
 * help windows and a replay. Private fields of the app and controller are read by reflection. fx
 * runs actions on the FX thread through onFx, and waitFor polls conditions there with a 30 s
 * limit. stop runs the controller's shutdown, unregisters services, removes the preferences node,
 * restores system properties and logging, and deletes the home.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFx;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.components.ProfileSearch;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.LogManager;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.stub.server.CsarServer;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * The GUI started through RoastingIntelligenceApp.start (Monocle) with its own instance in a
 * temporary home, against the server stand-in on 127.0.0.1; the jobs of a user in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndToEndTest {
	private static final String INSTANCE = "endtoend";
	/**
	 * A snapshot taken at class load, before start changes user.home, the instance and the URI;
	 * stop restores it.
	 */
	private static final Properties saved = (Properties) System.getProperties().clone();
	/**
	 * Counted down by the shutdown hook set in start; stop waits on it for up to five seconds.
	 */
	private static final CountDownLatch closed = new CountDownLatch(1);
	private static File home;
	private static File serverData;
	private static CsarServer server;
	private static Stage stage;
	private static JavaFxController controller;
	private static AppModel appModel;
	private static MainPanelController main;
	private static RoastingIntelligenceApp app;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("ri-e2e").toFile();
		// Set before the app starts; the demo file and the server copy are placed in this home as
		// well.
		System.setProperty("user.home", home.getPath());
		System.setProperty("org.pelviria.roastingintelligence.instance", INSTANCE);

		// the demo source replays ~/demo-roast.json
		Map<Long, Double> bean = new TreeMap<>();
		// One point per second over 600 000 ms. The value is 100 + t/3000, so 100 °C at 0, 200 °C
		// at 300 000 ms and 300 °C at 600 000 ms.
		for (long t = 0; t <= 600000; t += 1000) {
			bean.put(t, 100.0 + t / 3000.0);
		}
		Roast demo = new Roast();
		demo.getCurves().put("beanTemperature", new Curve(Unit.CELSIUS, bean));
		new JsonWriter(null).write(new FileWriter(new File(home, "demo-roast.json"), Defaults.CHARSET), demo);

		serverData = new File(home, "server");
		FileUtils.copyDirectory(new File("stubs/server-data"), serverData);
		server = new CsarServer(new InetSocketAddress("127.0.0.1", 0), serverData);
		server.start();
		System.setProperty(AppModel.PROPERTY_URI, "http://127.0.0.1:" + server.getPort());

		// The channels of machine 1 as an earlier start stored them: selecting a machine whose
		// sources are new needs a restart, and closing ends the JavaFX toolkit.
		ObjectMapper mapper = JsonReader.createObjectMapper();
		// The channels come from the first entry of the server copy's machines.json, wrapped in an
		// object under "channels" and written as machine.json in the instance's data directory.
		File dataDirectory = new File(RoastingIntelligenceApp.createDataDirectory(INSTANCE));
		dataDirectory.mkdirs();
		mapper.writeValue(new File(dataDirectory, "machine.json"), mapper.createObjectNode()
				.set("channels", mapper.readTree(new File(serverData, "machines.json")).get(0).get("channels")));

		try {
			// startup throws IllegalStateException when the toolkit is already running.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test class
		}
		// Keeps the toolkit alive when windows close, so hiding windows during or after the tests
		// doesn't end it.
		Platform.setImplicitExit(false);
		app = new RoastingIntelligenceApp();
		fx(() -> {
			stage = new Stage();
			app.start(stage);
		});
		// Reflection by field name, so renaming these fields in the app breaks the test.
		controller = field(app, "_controller");
		appModel = field(app, "_appModel");
		// the program's hook ends with System.exit
		controller.setShutdownHook(closed::countDown);
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			if (controller != null) {
				// what closing runs before Platform.exit
				var shutdown = JavaFxController.class.getDeclaredMethod("shutdown");
				shutdown.setAccessible(true);
				shutdown.invoke(controller);
				assertTrue(closed.await(5, TimeUnit.SECONDS));
				// Copied first because hiding a window changes the live window list.
				fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
			}
		} finally {
			if (server != null) {
				server.stop();
			}
			// the services the start registered
			RoastingIntelligenceApp.unregisterService(RoastingManager.class, field(app, "_roastingManager"));
			// The list is copied because unregistering changes the registry. Each factory is
			// removed under both the interface and its own class.
			for (MeasurementSourceFactory factory : new ArrayList<>(RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class))) {
				RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, factory);
				RoastingIntelligenceApp.unregisterService(factory.getClass(), factory);
			}
			Preferences.userRoot().node(RoastingIntelligenceApp.createSettingsPath(INSTANCE)).removeNode();
			System.setProperties(saved);
			// Rereads the logging configuration once the saved properties are back in place.
			LogManager.getLogManager().readConfiguration();
			FileUtils.deleteQuietly(home);
		}
	}

	@Test
	@Order(1)
	void refusesWrongPasswordThenLogsIn() throws Exception {
		// Before login, the login page is the scene root; a successful login replaces the root.
		Node login = stage.getScene().getRoot();
		fx(() -> {
			text(login, "#userNameField", "roaster@example.com");
			text(login, "#passwordField", "wrong");
			fire(login, "#loginButton");
		});
		// Waits for refusal text in the error label, then checks the root is still the login page.
		waitFor(() -> StringUtils.isNotEmpty(((Labeled) login.lookup("#errorLabel")).getText()));
		assertEquals(login, stage.getScene().getRoot());

		fx(() -> {
			text(login, "#passwordField", "roast");
			fire(login, "#loginButton");
		});
		waitFor(() -> stage.getScene().getRoot() != login && stage.isShowing());
		// The stub data holds two machines; reading them shows the sync after login finished.
		waitFor(() -> appModel.getData().getMachines().size() == 2);
		// The main panel controller is set only after login, and the later tests use it.
		main = field(controller, "mainPanelController");
	}

	@Test
	@Order(2)
	void selectsTheMachineAndSyncs() throws Exception {
		PreferencesWindowController preferences = field(controller, "preferencesController");
		Stage window = field(controller, "preferencesWindow");
		fx(() -> {
			main.getPreferencesButton().fire();
			@SuppressWarnings("unchecked")
			ChoiceBox<Machine> machines = (ChoiceBox<Machine>) preferences.getPage(ConfigurationPreferencesPage.class).lookup("#machineChoice");
			// Picks the machine with id 1 from the choice box and saves.
			machines.setValue(machines.getItems().stream().filter(m -> m.getId() == 1L).findFirst().get());
			fire(window.getScene().getRoot(), "#saveButton");
		});
		waitFor(() -> !window.isShowing());
		assertEquals(1L, appModel.getSelectedMachine().getId());
		// A Scheduled item and a non-empty profile search show that machine 1's data has loaded.
		waitFor(() -> main.getProductionList().getItems().stream().anyMatch(i -> i instanceof Scheduled)
				&& !main.getPreparationPanel().getProfileSearch().getItems().isEmpty());
	}

	@Test
	@Order(3)
	void showsTheChannelsLiveFromTheDemoSource() throws Exception {
		// Waits for a first value, then for a different one, which shows the values update live
		// rather than being read once.
		waitForBeanTemperature(waitForBeanTemperature(null));
	}

	@Test
	@Order(4)
	void opensChangesAndSavesThePreferences() throws Exception {
		PreferencesWindowController preferences = field(controller, "preferencesController");
		Stage window = field(controller, "preferencesWindow");
		// Deleted first, so exists() proves the save wrote it again.
		File file = new File(appModel.getDataDirectory(), "preferences.json");
		file.delete();
		fx(() -> main.getPreferencesButton().fire());
		waitFor(window::isShowing);
		fx(() -> {
			((CheckBox) preferences.getPage(SmartPreferencesPage.class).lookup("#autoDetectionCheckBox")).setSelected(true);
			fire(window.getScene().getRoot(), "#saveButton");
		});
		waitFor(() -> !window.isShowing() && file.exists());
		assertTrue(new JsonReader().readPreferences(new FileReader(file, Defaults.CHARSET)).isAutoDetectionEnabled());
	}

	@Test
	@Order(5)
	void startsForceStartsCommentsAndStops() throws Exception {
		fx(() -> {
			// Selects the first Scheduled item; "Start" may be on either the primary or the
			// secondary button.
			main.getProductionList().getItems().stream().filter(i -> i instanceof Scheduled).findFirst()
					.ifPresent(i -> main.getProductionList().getSelectionModel().select(i));
			("Start".equals(main.getPrimaryButton().getText()) ? main.getPrimaryButton() : main.getSecondaryButton()).fire();
		});
		// auto detection is on: the roast waits for its start
		waitFor(() -> "Force start".equals(main.getPrimaryButton().getText()));
		fx(() -> main.getPrimaryButton().fire());
		// After the force start, the primary button reads "Stop".
		waitFor(() -> "Stop".equals(main.getPrimaryButton().getText()));

		// the profile list opened a second time replaces the first one
		Popup profiles = field(controller, "profilePopup");
		fx(() -> {
			// Opens, hides and opens the profile list again; a content size of 1 afterwards shows
			// the second opening replaced the first.
			main.getSwitchProfileButton().fire();
			profiles.hide();
			main.getSwitchProfileButton().fire();
		});
		assertEquals(1, (int) onFx(() -> profiles.getContent().size()));
		fx(profiles::hide);

		// Ctrl+1 is fired at the scene root; the test then waits for a firstCrack comment in the
		// roasting model.
		fx(() -> Event.fireEvent(stage.getScene().getRoot(),
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DIGIT1, false, true, false, false)));
		RoastingModel model = field(controller, "roastingModel");
		waitFor(() -> model.getComments().stream().anyMatch(c -> "firstCrack".equals(c.getEvent())));

		// the stop button asks for a confirming second press
		fx(() -> {
			main.getPrimaryButton().fire();
			main.getPrimaryButton().fire();
		});
		waitFor(() -> "Save".equals(main.getPrimaryButton().getText()));
	}

	@Test
	@Order(6)
	void savesOnTheFinishPanelAndUploads() throws Exception {
		Node finish = field(controller, "finishPanel");
		// An end weight of 10 lets the primary button become enabled for the save.
		fx(() -> text(finish, "#endWeightField", "10"));
		waitFor(() -> !main.getPrimaryButton().isDisabled());
		fx(() -> main.getPrimaryButton().fire());
		File roasts = new File(serverData, "machines/1/roasts");
		// The server copy stores the uploaded roast as one file under machines/1/roasts.
		waitFor(() -> roasts.list() != null && roasts.list().length == 1);
		// The local file moves from outbox to sent, and the primary button goes back to "Start".
		waitFor(() -> appModel.getOutboxDirectory().listFiles(RoastFilters.FILE_FILTER).length == 0
				&& appModel.getSentDirectory().listFiles(RoastFilters.FILE_FILTER).length == 1
				&& "Start".equals(main.getPrimaryButton().getText()));
		// the next sync lists the uploaded roast as synced
		fx(() -> main.getSyncButton().fire());
		waitFor(() -> main.getProductionList().getItems().stream()
				.anyMatch(i -> i instanceof Roast && ((Roast) i).isSynced()));
	}

	@Test
	@Order(7)
	void showsTheKeyboardShortcuts() throws Exception {
		// The first button in the random shortcut pane opens the window titled "Keyboard
		// shortcuts".
		fx(() -> main.getProductionPanel().getRandomShortcutPane().getChildren().stream()
				.filter(n -> n instanceof Button).map(Button.class::cast).findFirst().get().fire());
		waitFor(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && "Keyboard shortcuts".equals(((Stage) w).getTitle())));
	}

	@Test
	@Order(8)
	void exportsTheLogFiles() throws Exception {
		// what the export does with the file chosen in its save dialog
		File zip = new File(home, "ri.log.zip");
		// packFiles is called directly with a file in the home. The zip must hold
		// preferences.json, written in test 4, machine.json, written in start, and entries under
		// log/.
		controller.packFiles(zip);
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.getEntry("preferences.json") != null && entries.getEntry("machine.json") != null
					&& Collections.list(entries.entries()).stream().anyMatch(e -> e.getName().startsWith("log/")));
		}
	}

	@Test
	@Order(9)
	void sendsASupportTicket() throws Exception {
		Node support = main.getSupportSlidingPanel();
		fx(() -> {
			text(support, "#subjectField", "Chart question");
			text(support, "#descriptionField", "The chart stops.");
			fire(support, "#submitButton");
		});
		// The server writes the first ticket as tickets/1.json, and the panel's subject is cleared
		// after sending.
		File ticket = new File(serverData, "tickets/1.json");
		waitFor(() -> ticket.exists() && main.getSupportSlidingPanel().getSubject().isEmpty());
		assertEquals("Chart question", new ObjectMapper().readTree(ticket).get("subject").asText());
	}

	@Test
	@Order(10)
	void showsWhatsNew() throws Exception {
		// menuItem also asserts that the item is enabled.
		fx(() -> menuItem("What's New?").fire());
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof WhatsNewDialog && w.isShowing()));
		// The window list is copied before the dialogs are hidden.
		fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof WhatsNewDialog).forEach(Window::hide));
	}

	@Test
	@Order(11)
	void startsTheInterfaceTour() throws Exception {
		fx(() -> menuItem("Interface Tour").fire());
		// The tour shows its steps as PopOver windows.
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopOver && w.isShowing()));
		fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof PopOver).forEach(Window::hide));
	}

	@Test
	@Order(12)
	void replaysTheReferenceGasThenAborts() throws Exception {
		PreferencesWindowController preferences = field(controller, "preferencesController");
		Stage window = field(controller, "preferencesWindow");
		fx(() -> main.getPreferencesButton().fire());
		waitFor(window::isShowing);
		fx(() -> {
			((CheckBox) preferences.getPage(SmartPreferencesPage.class).lookup("#replayCheckBox")).setSelected(true);
			fire(window.getScene().getRoot(), "#saveButton");
		});
		waitFor(() -> !window.isShowing());
		fx(() -> {
			ProfileSearch profiles = main.getPreparationPanel().getProfileSearch();
			profiles.getSelectionModel().select(profiles.getItems().stream().filter(p -> p.getId() == 1L).findFirst().get());
		});
		waitFor(() -> "Replay".equals(main.getPrimaryButton().getText()));
		MeasurementHub hub = field(controller, "measurementHub");
		// The first source that is a MeasurementReaderWriter holds gasControl, which reads 0.0
		// before the replay and 60.0 after it starts.
		MeasurementReaderWriter control = (MeasurementReaderWriter) hub.getMeasurementSources().stream()
				.filter(s -> s instanceof MeasurementReaderWriter).findFirst().get();
		assertEquals(0.0, control.getValues().get("gasControl"));
		fx(() -> main.getPrimaryButton().fire());
		waitFor(() -> Double.valueOf(60.0).equals(control.getValues().get("gasControl")));

		// the abort asks in a dialog (showAndWait) whether to discard the roast
		Platform.runLater(() -> main.getSecondaryButton().fire());
		Button[] discard = new Button[1];
		// Among the showing dialog panes, finds the OK button labelled "Discard"; peek keeps it,
		// and the count must be exactly 1.
		waitFor(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK))
				.filter(b -> "Discard".equals(b.getText())).peek(b -> discard[0] = b).count() == 1);
		fx(() -> discard[0].fire());
		// After the discard, the button reads "Replay" again, ready for a new replay.
		waitFor(() -> "Replay".equals(main.getPrimaryButton().getText()));
	}

	/**
	 * Searches the items of every menu in every menu bar by text; get throws if none matches, and
	 * the item must be enabled.
	 */
	private static MenuItem menuItem(String text) {
		MenuItem item = stage.getScene().getRoot().lookupAll(".menu-bar").stream().map(MenuBar.class::cast)
				.flatMap(b -> b.getMenus().stream()).flatMap(m -> m.getItems().stream())
				.filter(i -> text.equals(i.getText())).findFirst().get();
		assertTrue(!item.isDisable());
		return item;
	}

	/** Waits for a bean temperature in the status bar other than the given one. */
	private static Double waitForBeanTemperature(Double previous) throws Exception {
		// An array so the lambda can pass the value out. It takes the first ChannelStatusLabel
		// named "Bean temp." that has a non-null value.
		Double[] value = new Double[1];
		waitFor(() -> {
			value[0] = stage.getScene().getRoot().lookupAll("*").stream()
					.filter(n -> n instanceof ChannelStatusLabel && "Bean temp.".equals(((ChannelStatusLabel) n).getName()))
					.map(n -> ((ChannelStatusLabel) n).getValue()).filter(v -> v != null)
					.map(v -> v.getAmount()).findFirst().orElse(null);
			// A null previous value accepts any reading.
			return value[0] != null && !value[0].equals(previous);
		});
		return value[0];
	}

	private static void text(Node root, String id, String text) {
		((TextInputControl) root.lookup(id)).setText(text);
	}

	private static void fire(Node root, String id) {
		((Button) root.lookup(id)).fire();
	}

	/**
	 * Each check runs on the FX thread via onFx, every 100 ms; the assertion fails once 30 s have
	 * passed.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onFx(condition::getAsBoolean)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Unlike Runnable, this may throw checked exceptions, which onFx passes on.
	 */
	private interface FxAction {
		void run() throws Exception;
	}

	private static void fx(FxAction action) throws Exception {
		onFx(() -> {
			action.run();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
