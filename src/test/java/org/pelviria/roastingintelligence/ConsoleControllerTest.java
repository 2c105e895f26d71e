/*
 * Runs ConsoleController against a CsarServer on a loopback port that serves a copy of the stub
 * data inside a temporary directory. Each test stores credentials in a dedicated preferences node,
 * builds an AppModel with its data directory in that temporary directory, puts one roast in the
 * outbox and starts the controller. With the right password, the controller logs in, uploads the
 * outbox roast, reads the data and waits for Enter on stdin before calling the shutdown hook. With
 * a wrong password, the hook has already run when start returns, and nothing is synced or
 * uploaded. tearDown restores stdin and the URI property, removes the node and stops the server.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.stub.server.CsarServer;

/**
 * The console start against the server stand-in on 127.0.0.1, with the credentials stored in a
 * separate preferences node and a temporary data directory.
 */
class ConsoleControllerTest {
	private static final Version VERSION = new Version("3.0.0");

	@TempDir
	File dir;

	/**
	 * Kept so tearDown can put System.in back after a test replaces it with a pipe.
	 */
	private final InputStream stdin = System.in;
	private final RoastingManager roastingManager = new RoastingManager();
	private final CountDownLatch closed = new CountDownLatch(1);
	private CsarServer server;
	private Preferences prefs;
	private AppModel appModel;

	@BeforeEach
	void setUp() throws Exception {
		File serverData = new File(dir, "server");
		// The server writes uploads into this copy, so each test starts from the same unchanged
		// data.
		FileUtils.copyDirectory(new File("stubs/server-data"), serverData);
		server = new CsarServer(new InetSocketAddress("127.0.0.1", 0), serverData);
		server.start();
		// The server address reaches the model through the AppModel.PROPERTY_URI system property.
		// It is set before the model is built and cleared in tearDown.
		System.setProperty(AppModel.PROPERTY_URI, "http://127.0.0.1:" + server.getPort());
		// A node of its own via createSettingsPath("consoletest"), removed in tearDown so the
		// stored credentials don't outlive the test.
		prefs = Preferences.userRoot().node(RoastingIntelligenceApp.createSettingsPath("consoletest"));
		RoastingIntelligenceApp.registerService(RoastingManager.class, roastingManager);
	}

	@AfterEach
	void tearDown() throws Exception {
		RoastingIntelligenceApp.unregisterService(RoastingManager.class, roastingManager);
		System.clearProperty(AppModel.PROPERTY_URI);
		System.setIn(stdin);
		prefs.removeNode();
		server.stop();
	}

	private void start(String password) throws Throwable {
		prefs.put("userName", "roaster@example.com");
		prefs.put("password", password);
		prefs.putBoolean("rememberPassword", true);
		appModel = new AppModel(VERSION);
		appModel.setDataDirectory(new File(dir, "data").getPath());
		// The keys put above are read into the model by PreferencesStore.load.
		new PreferencesStore(prefs, appModel).load();
		// Machine 1 matches the machine of the roast persisted below.
		appModel.getPreferences().setSelectedMachineId(1L);
		appModel.setRoastPersister(new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
		Roast roast = new Roast();
		roast.setStartDate(new Date());
		roast.setMachine(1L);
		// The roast goes into the outbox. The first test expects the outbox empty after start, and
		// the second expects its one file still there.
		appModel.persistRoast(roast);

		ConsoleController controller = new ConsoleController(appModel, new CsarConnectionImpl(VERSION, appModel.getUri()));
		roastingManager.listeners().add(controller);
		controller.setShutdownHook(closed::countDown);
		// The assertions that follow start directly show that it returns only after login, upload
		// and sync, or after the hook has run on a refusal.
		controller.start(List.of("a setup warning"));
	}

	@Test
	void logsInUploadsSyncsAndClosesOnEnter() throws Throwable {
		PipedOutputStream input = new PipedOutputStream();
		// The pipe must replace System.in before start; writing '\n' to it later stands for the
		// Enter key.
		System.setIn(new PipedInputStream(input));
		start("roast");

		// The stub data holds two machines.
		assertEquals(2, appModel.getData().getMachines().size());
		assertFalse(appModel.getData().getProfiles().isEmpty());
		assertEquals(1, appModel.getData().getRoasts().size(), "the outbox roast is uploaded before the data is read");
		assertEquals(0, appModel.getOutboxDirectory().list().length);
		assertTrue(appModel.getSyncTime() > 0);
		assertEquals(1, closed.getCount());

		input.write('\n');
		input.flush();
		assertTrue(closed.await(5, TimeUnit.SECONDS), "Enter runs the shutdown hook");
	}

	@Test
	void wrongPasswordClosesWithoutSync() throws Throwable {
		start("wrong");

		assertEquals(0, closed.getCount());
		assertTrue(appModel.getData().getMachines().isEmpty());
		// The refused login leaves the roast file in the outbox.
		assertEquals(1, appModel.getOutboxDirectory().list().length);
	}
}
