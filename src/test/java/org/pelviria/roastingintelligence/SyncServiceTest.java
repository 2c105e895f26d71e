/*
 * Runs SyncService and CsarConnectionImpl against a CsarServer on a free loopback port, serving a
 * fresh copy of stubs/server-data for each test. Each test logs in on the shared connection and
 * lets SyncService fill the AppModel. A CsarDataListener appends every Data it receives and every
 * upload count to one list, in arrival order. Roasts pass through a FilePersister outbox and sent
 * folder under the temporary directory. After each test, the service, the connection and the
 * server are shut down in that order.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.NotAuthorizedException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.stub.server.CsarServer;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * SyncService and CsarConnectionImpl against the server stand-in on 127.0.0.1, started on a copy of
 * its example folder.
 */
class SyncServiceTest {
	/**
	 * The client's own version, used for the connection and the model; versionCheck compares other
	 * versions against it.
	 */
	private static final Version VERSION = new Version("3.0.0");

	@TempDir
	File dir;

	private File serverData;
	private CsarServer server;
	private CsarConnectionImpl connection;
	private AppModel appModel;
	private SyncService syncService;
	/**
	 * A plain list filled from listener callbacks; tests read it only after the blocking calls
	 * have returned.
	 */
	private final List<Object> received = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		serverData = new File(dir, "server");
		// Working on a copy keeps the example folder unchanged, because the tests write files,
		// tickets and checks into the server data.
		FileUtils.copyDirectory(new File("stubs/server-data"), serverData);
		// Port 0 lets the server take a free port, read back through getPort for the connection
		// URI.
		server = new CsarServer(new InetSocketAddress("127.0.0.1", 0), serverData);
		server.start();
		connection = new CsarConnectionImpl(VERSION, URI.create("http://127.0.0.1:" + server.getPort()));
		appModel = new AppModel(VERSION);
		appModel.setDataDirectory(new File(dir, "data").getPath());
		appModel.setRoastPersister(new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
		appModel.addCsarDataListener(new CsarDataListener() {
			@Override
			public void dataReceived(Data data) {
				received.add(data);
			}

			@Override
			public void tasksReceived(Collection<WorkerTask> tasks) {
			}

			@Override
			public void roastsUploaded(int count) {
				received.add(count);
			}
		});
		syncService = new SyncService(connection, appModel);
	}

	@AfterEach
	void stop() {
		syncService.shutdown();
		connection.close();
		server.stop();
	}

	/**
	 * Logs in, loads the machines and selects machine 1, which the sync and upload tests need
	 * first.
	 */
	private void loginAndSelectMachine() {
		connection.login("roaster@example.com", "roast");
		syncService.loadMachines();
		appModel.setSelectedMachine(appModel.getData().getMachines().get(1L));
	}

	@Test
	void loginChecksPassword() {
		// The refused login leaves the wrong credentials on the connection, so loadMachines fails
		// as well until a correct login follows.
		assertThrows(NotAuthorizedException.class, () -> connection.login("roaster@example.com", "wrong"));
		// every later call is refused with the wrong credentials as well
		assertThrows(NotAuthorizedException.class, () -> syncService.loadMachines());
		connection.login("roaster@example.com", "roast");
		syncService.loadMachines();
		assertEquals(2, appModel.getData().getMachines().size());
	}

	@Test
	void dataSyncLandsInAppModel() throws Exception {
		loginAndSelectMachine();
		Machine machine = appModel.getSelectedMachine();
		// The server's data sets the first channel of machine 1 to the demo source factory.
		assertEquals(DemoSourceFactory.class, machine.getChannels()[0].getSourceFactory());

		// The blocking sync returns only after the data reached the model and the listener, so the
		// list holds this one Data object.
		syncService.syncDataBlocking();

		Data data = appModel.getData();
		assertEquals(List.of(data), received);
		assertEquals("Espresso", data.getProfiles().get(1L).getName());
		assertEquals(Unit.KILOGRAM, data.getLots().get(101L).getWeight().getUnit());
		assertEquals(1L, appModel.getScheduledRoasts().get(501L).getProfileId());
		assertEquals(List.of("Anna", "Ben"), data.getWorkers());
		assertTrue(appModel.getSyncTime() > 0);

		// a changed local task is sent, the server's tasks come back
		WorkerTask task = new WorkerTask();
		task.setId(1L);
		task.setText("Empty the chaff collector");
		task.setDone(true);
		// Waits up to 10 s on the returned future; the server answers with its single task, now
		// marked done.
		Collection<WorkerTask> tasks = syncService.syncTasksAsync(machine.getId(), task).get(10, TimeUnit.SECONDS);
		assertEquals(1, tasks.size());
		assertTrue(tasks.iterator().next().isDone());
	}

	@Test
	void uploadedRoastMovesToSentAndComesBack() throws Exception {
		loginAndSelectMachine();
		Roast roast = new Roast();
		roast.setStartDate(new Date());
		roast.setLot(new Lot());
		roast.setProfile(1L);
		roast.setStartWeight(new Measure(12.0, Unit.KILOGRAM));
		// persist writes the roast into the outbox, and preferences.json is placed next to it, so
		// two files wait for upload.
		appModel.getRoastPersister().persist(roast);
		File outboxFile = appModel.getOutboxDirectory().listFiles()[0];
		Files.writeString(new File(appModel.getOutboxDirectory(), "preferences.json").toPath(), "{\"locale\":null}");

		syncService.uploadRoastsBlocking();

		// The upload empties the outbox: the roast moves to sent, preferences.json lands among
		// machine 1's files on the server, and the listener receives the count 2.
		assertEquals(0, appModel.getOutboxDirectory().listFiles().length);
		assertTrue(new File(appModel.getSentDirectory(), outboxFile.getName()).isFile());
		assertTrue(new File(serverData, "machines/1/files/preferences.json").isFile());
		assertEquals(List.of(2), received);

		syncService.syncDataBlocking();
		Roast synced = appModel.getData().getRoasts().get(103L);
		assertNotNull(synced, "the new roast gets the next lot id");
		assertTrue(synced.isSynced());
		assertTrue(appModel.getRecentRoasts().contains(synced));
		assertEquals("[R-103] Espresso", synced.getLot().toString(), "the server tags the roasted lot");

		// stored again with its between-batch protocol, the roast keeps its lot
		appModel.getRoastPersister().persist(roast);
		syncService.uploadRoastsBlocking();
		syncService.syncDataBlocking();
		// Uploading the same roast again updates roast 103 instead of adding a second one.
		assertEquals(Set.of(103L), appModel.getData().getRoasts().keySet());
		synced = appModel.getData().getRoasts().get(103L);

		// a synced roast can be changed, marked as reference and checked
		synced.setNotes("Sweet");
		connection.update(synced);
		connection.markReference(2L, 103L);
		assertNull(connection.getCheck(1L, 103L));
		// A checks file written straight into the server data gives roast 103 a check count of 3
		// once loadChecks runs.
		Files.writeString(new File(serverData, "machines/1/checks.json").toPath(),
				"{\"103\":{\"checkCount\":3,\"alerts\":[\"too dark\"]}}");
		syncService.loadChecks(synced);
		assertEquals(3, appModel.getData().getChecks().get(103L).getCheckCount());

		syncService.syncDataBlocking();
		// The next sync brings the changed notes back both on the roast and on reference 2, which
		// now carries a marked date.
		assertEquals("Sweet", appModel.getData().getRoasts().get(103L).getNotes());
		assertEquals("Sweet", appModel.getData().getReferences().get(2L).getNotes());
		assertNotNull(appModel.getData().getReferences().get(2L).getMarkedAsReferenceDate());
	}

	@Test
	void failedSyncs() throws Exception {
		loginAndSelectMachine();
		// The wrong login after a good one replaces the credentials, so the upload that follows is
		// refused.
		assertThrows(NotAuthorizedException.class, () -> connection.login("roaster@example.com", "wrong"));
		Roast roast = new Roast();
		roast.setStartDate(new Date());
		appModel.getRoastPersister().persist(roast);

		assertThrows(NotAuthorizedException.class, () -> syncService.uploadRoastsBlocking());

		// The refused upload leaves the roast in the outbox, and the listener receives −1.
		assertEquals(1, appModel.getOutboxDirectory().listFiles().length);
		assertEquals(List.of(-1), received);

		// the background sync tells the message listeners: the password message on 401
		List<String> messages = new ArrayList<>();
		syncService.addMessageListener((type, message) -> messages.add(message));
		// Each non-blocking sync runs as a job on the service, and awaitSyncJobs waits for it. The
		// first fails with 401 and yields the password message; once the server is stopped, the
		// second yields the general sync error.
		syncService.syncDataNonBlocking();
		awaitSyncJobs();
		server.stop();
		syncService.syncDataNonBlocking();
		awaitSyncJobs();
		assertEquals(List.of(Messages.PASSWORD_FORGOTTEN_MESSAGE, Messages.m_("Error syncing data!")), messages);
	}

	@Test
	void supportTicket() throws Exception {
		connection.login("roaster@example.com", "roast");
		File zip = new File(dir, "ri.log.zip");
		byte[] content = { 'P', 'K', 3, 4, 0, (byte) 0xff, '\r', '\n', '-', '-' };
		// These bytes are compared unchanged with the server's stored zip below.
		Files.write(zip.toPath(), content);

		URL first = connection.createSupportTicket("Chart", "Ümlaut\r\ntext", zip);
		URL second = connection.createSupportTicket("Again", "More", zip);

		// Tickets are numbered from 1 in order of creation, and each returned URL points at the
		// server's tickets path.
		assertTrue(first.toString().matches("http://127\\.0\\.0\\.1:\\d+/tickets/1"), first.toString());
		assertTrue(second.toString().endsWith("/tickets/2"));
		assertArrayEquals(content, Files.readAllBytes(new File(serverData, "tickets/1.zip").toPath()));
		String ticket = Files.readString(new File(serverData, "tickets/1.json").toPath(), StandardCharsets.UTF_8);
		// The stored ticket holds the description with CR LF escaped as in JSON and the umlaut
		// kept, together with the logged-in user.
		assertTrue(ticket.contains("Ümlaut\\r\\ntext") && ticket.contains("roaster@example.com"), ticket);
	}

	@Test
	void readOnlyConnectionChangesNothing() throws Exception {
		// The read-only connection logs in as usual, but upload stores nothing, syncTasks returns
		// the server's task still not done, and createSupportTicket returns null.
		ReadOnlyConnection readOnly = new ReadOnlyConnection(VERSION, URI.create("http://127.0.0.1:" + server.getPort()));
		readOnly.login("roaster@example.com", "roast");
		File file = new File(dir, "preferences.json");
		Files.writeString(file.toPath(), "{}");
		WorkerTask task = new WorkerTask();
		task.setId(1L);
		task.setDone(true);

		readOnly.upload(1L, file);
		assertFalse(readOnly.syncTasks(1L, task).iterator().next().isDone());
		assertNull(readOnly.createSupportTicket("Subject", "Description", file));
		readOnly.close();

		// Neither machine 1's files folder nor the tickets folder exists afterwards, so no write
		// reached the server.
		assertFalse(new File(serverData, "machines/1/files").exists());
		assertFalse(new File(serverData, "tickets").exists());
	}

	@Test
	void versionCheck() throws Exception {
		// Against 3.0.0, the same version gives no message, 2.9 a warning and 1.9 a fatal message.
		assertNull(check("3.0.0"));
		assertEquals(MessageType.WARN, check("2.9"));
		assertEquals(MessageType.FATAL, check("1.9"));
	}

	private void awaitSyncJobs() throws InterruptedException {
		// Queues a latch countdown on the service and waits up to 10 s for it to run, so that sync
		// jobs queued earlier can finish before the assertions.
		CountDownLatch done = new CountDownLatch(1);
		syncService.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Runs a VersionChecker for the running version on the service; the type of the message it
	 * publishes, or null.
	 */
	private MessageType check(String version) throws Exception {
		List<MessageType> messages = new ArrayList<>();
		// The proxy records the first argument of publishMessage and answers null to every call,
		// so VersionChecker can run without a real controller.
		ApplicationController controller = (ApplicationController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApplicationController.class }, (proxy, method, args) -> {
					if (method.getName().equals("publishMessage")) {
						messages.add((MessageType) args[0]);
					}
					return null;
				});
		syncService.execute(new VersionChecker(controller, new Version(version)));
		awaitSyncJobs();
		// One check may publish at most one message.
		assertFalse(messages.size() > 1);
		return messages.isEmpty() ? null : messages.get(0);
	}
}
