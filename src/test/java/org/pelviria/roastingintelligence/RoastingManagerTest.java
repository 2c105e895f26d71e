/*
 * Records roasts end to end. A MeasurementHub feeds RoastingModels from its sources: either a demo
 * factory replaying a generated roast file, or a PLC factory reading a Modbus slave on a free
 * local port. RoastingManager starts, forces, stops, aborts and finalizes these models. The tests
 * drive the hub by calling poll themselves every 50 ms. A listener set up before each test logs
 * every lifecycle event as a string and opens a latch on stop. Finalized roasts go through a
 * FilePersister into an outbox under a temporary data directory, and user.home points at the same
 * temporary folder while a test runs.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Measures;

import standin.PlcStandIn;

/**
 * Roasts recorded through MeasurementHub and RoastingManager as the controller joins them.
 */
class RoastingManagerTest {

	/**
	 * Serves both as the polling step and as the sleep step of the waiting loops; the demo curve
	 * also has one point every 50 ms.
	 */
	private static final long POLL = 50L;

	@TempDir
	Path dir;

	private String userHome;

	private AppModel appModel;

	private RoastingManager manager;

	private MeasurementHub hub;

	/**
	 * Events come from other threads, hence the copy-on-write list; the latch opens on the first
	 * roastingStopped.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	private final CountDownLatch stopped = new CountDownLatch(1);

	@BeforeEach
	void setUp() {
		// Saved so tearDown can restore user.home for the other tests in the same JVM.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		Version version = new Version("1.0");
		appModel = new AppModel(version);
		appModel.setDataDirectory(dir.resolve("data").toString());
		FilePersister persister = new FilePersister(version, appModel.getOutboxDirectory(), appModel.getSentDirectory());
		appModel.setRoastPersister(persister);
		manager = new RoastingManager();
		manager.setRoastPersister(persister);
		RoastingListener listener = new RoastingListener() {
			public void roastingStarted(RoastingModel model) { events.add("started"); }
			public void roastingForced(RoastingModel model) { events.add("forced"); }
			public void roastingAborted(RoastingModel model) { events.add("aborted"); }
			public void roastingStopped(RoastingModel model) { events.add("stopped"); stopped.countDown(); }
			public void roastingFinalized(RoastingModel model) { events.add("finalized"); }
		};
		// The same listener is added through listeners() and through addRoastingListener, so an
		// event may be logged twice; eventsAfter removes duplicates before tests compare.
		manager.listeners().add(listener);
		manager.addRoastingListener(listener);
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.home", userHome);
		if (hub != null) {
			hub.stop();
		}
	}

	/**
	 * A roast replayed by the demo sensor: preheated drum, charge, turning point, rise, discharge.
	 */
	static void writeDemoRoast(File home) throws Exception {
		Curve bean = new Curve();
		bean.setUnit(Unit.CELSIUS);
		// Bean temperature every 50 ms up to 8 s: 200 until 1 s, then a fall of 10 degrees per 100
		// ms to 100 at 2 s, flat until 2.5 s, a rise of one degree per 30 ms to 200 at 5.5 s, a
		// fall to 150 at 6 s, then flat. For example t = 4000 gives 100 + 1500 / 30 = 150.
		for (long t = 0; t <= 8000; t += 50) {
			double value = t < 1000 ? 200 : t < 2000 ? 200 - (t - 1000) / 10.0 : t < 2500 ? 100
					: t < 5500 ? 100 + (t - 2500) / 30.0 : t < 6000 ? 200 - (t - 5500) / 10.0 : 150;
			bean.put(t, value);
		}
		Roast roast = new Roast();
		roast.setStartDate(new Date());
		roast.getCurves().put(Measures.BEAN_TEMPERATURE, bean);
		new JsonWriter(new Version("1.0")).write(new FileWriter(new File(home, "demo-roast.json")), roast);
	}

	/**
	 * Builds a hub from one demo factory with bean temperature on index 0 and gas control on index
	 * 1, after writing the demo roast into the folder user.home points to. The autoDetection flag
	 * goes into the preferences the hub reads, and the status callback adds "status" so tests see
	 * that the source reported.
	 */
	private DemoSourceFactory demoHub(boolean autoDetection) throws Exception {
		writeDemoRoast(dir.toFile());
		DemoSourceFactory factory = new DemoSourceFactory();
		factory.setup(Collections.emptySet());
		appModel.getPreferences().setChannels(List.of(new Channel(Measures.BEAN_TEMPERATURE, 0, DemoSourceFactory.class),
				new Channel(Measures.GAS_CONTROL, 1, DemoSourceFactory.class)));
		appModel.getPreferences().setAutoDetectionEnabled(autoDetection);
		hub = new MeasurementHub(manager, appModel, Set.of(factory), source -> events.add("status"));
		hub.start();
		return factory;
	}

	private void pollFor(long ms) throws InterruptedException {
		// One poll, then a 50 ms sleep per step, so pollFor(300) polls six times.
		for (long t = 0; t < ms; t += POLL) {
			hub.poll();
			Thread.sleep(POLL);
		}
	}

	/**
	 * Events reach the JavaFX thread when the toolkit runs (as in the whole test suite).
	 */
	private List<String> eventsAfter(String last) throws InterruptedException {
		// Waits up to 40 × 50 ms = 2 s for the last expected event. The list comes back in
		// first-seen order without duplicates, even after a timeout, so the assertion that follows
		// shows what did arrive.
		for (int i = 0; i < 40 && !events.contains(last); i++) {
			Thread.sleep(POLL);
		}
		return events.stream().distinct().toList();
	}

	private Roast readOnlyOutboxRoast() throws Exception {
		return readOnlyRoast(appModel.getOutboxDirectory());
	}

	private Roast readOnlyRoast(File directory) throws Exception {
		File[] files = directory.listFiles();
		// Exactly one file must be present, so a second stored copy or a leftover file fails here,
		// before any parsing.
		assertEquals(1, files.length);
		return new JsonReader().readRoast(new FileReader(files[0]));
	}

	@Test
	void recordsADemoRoastWithDetectionAndStoresItInTheOutbox() throws Exception {
		demoHub(true);
		assertTrue(events.contains("status"));
		List<Date> detected = new CopyOnWriteArrayList<>();
		// The callbacks act like the user would. A detected charge forces the start at that date,
		// and the turning point is set on the model. A detected end sets the end date and stops
		// the roast, which opens the latch.
		RoastingAnalyzerListener analyzer = new RoastingAnalyzerListener() {
			public void startDetected(RoastingModel model, Date date) {
				detected.add(date);
				manager.forceStart(model, date);
			}

			public void turningPointDetected(RoastingModel model, Date date) {
				detected.add(date);
				model.setTurningPoint(date);
			}

			public void endDetected(RoastingModel model, Date date) {
				detected.add(date);
				model.setEndDate(date);
				manager.stopRoasting(model);
			}
		};
		RoastingModel model = manager.startRoasting(appModel, hub, 12.0, analyzer);
		hub.addModel(model);
		// At most 200 steps of 50 ms, about 10 s, leaving early once the latch opens.
		for (int i = 0; i < 200 && stopped.getCount() > 0; i++) {
			pollFor(POLL);
		}
		assertTrue(stopped.await(2, TimeUnit.SECONDS));
		hub.removeModel(model);

		// charge at 1 s, turning point at 2-2.5 s, discharge at 5.5 s of the demo roast
		assertEquals(3, detected.size());
		long initial = model.getInitialDate().getTime();
		// Charge must be found within 400 ms of 1000 ms after the initial date. The end must fall
		// near 5500 − 1000 = 4500 ms after the start, and the turning point 700 to 1900 ms after
		// it, around the flat stretch at 1000 to 1500 ms.
		assertTrue(Math.abs(detected.get(0).getTime() - initial - 1000) < 400, "start " + (detected.get(0).getTime() - initial));
		assertSame(detected.get(0), model.getStartDate());
		long turningPoint = detected.get(1).getTime() - detected.get(0).getTime();
		assertTrue(turningPoint >= 700 && turningPoint <= 1900, "turning point " + turningPoint);
		long end = detected.get(2).getTime() - detected.get(0).getTime();
		assertTrue(Math.abs(end - 4500) < 400, "end " + end);
		// Duration runs from the forced start date to the end date, so it equals the end offset
		// computed above.
		assertEquals(end, model.getDuration().longValue());

		// Stores the roast with end weight 10.2 and the notes, keeps the start weight 12.0 given
		// to startRoasting, and makes this roast the between-batch log.
		Roast roast = manager.finalizeRoasting(appModel, model, 10.2, "fine");
		assertSame(roast, appModel.getBetweenBatchLog());
		Roast stored = readOnlyOutboxRoast();
		assertEquals("fine", stored.getNotes());
		assertEquals(10.2, stored.getEndWeight().getAmount());
		assertEquals(12.0, stored.getStartWeight().getAmount());
		assertEquals(turningPoint, stored.getEventTimes().get("turningPoint").longValue());
		TreeMap<Long, Double> bean = stored.getCurves().get(Measures.BEAN_TEMPERATURE);
		// The stored curve is cut to the roast, with no key before the start or after the end; the
		// first value is still above 180 near charge, and the minimum gets down to about 100.
		assertTrue(bean.firstKey() >= 0 && bean.lastKey() <= end, bean.firstKey() + ".." + bean.lastKey());
		assertTrue(bean.firstEntry().getValue() > 180 && Collections.min(bean.values()) <= 105);
		assertEquals(List.of("status", "started", "forced", "stopped", "finalized"), eventsAfter("finalized"));

		// the protocol after the roast is written into it
		BetweenBatchModel betweenBatch = new BetweenBatchModel(appModel, new Date(hub.getTime()));
		hub.addModel(betweenBatch);
		pollFor(500);
		hub.removeModel(betweenBatch);
		manager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatch);
		manager.getExecutor().submit(() -> { }).get();
		Curve betweenBatchCurve = null;
		// Rereads the outbox for up to 2 s until the curve appears under the name
		// curveNameForBetweenBatch gives for bean temperature.
		for (int i = 0; i < 40 && betweenBatchCurve == null; i++) {
			Thread.sleep(POLL);
			betweenBatchCurve = readOnlyOutboxRoast().getCurves().get(Measures.curveNameForBetweenBatch(Measures.BEAN_TEMPERATURE));
		}
		assertNotNull(betweenBatchCurve);
		assertTrue(betweenBatchCurve.size() >= 5 && betweenBatchCurve.firstKey() >= 0);

		// once uploaded and synced, it is written into the synced copy as edited in production
		appModel.getRoastPersister().moveToSent(appModel.getOutboxDirectory().listFiles()[0]);
		// After moveToSent the roast exists only in the sent folder. This copy, marked synced and
		// edited, is placed in the model's data under id 1, which leads the next
		// updateBetweenBatchLog to send it over the connection.
		Roast edited = readOnlyRoast(appModel.getSentDirectory());
		edited.setSynced(true);
		edited.setNotes("edited");
		Data data = new Data();
		data.getRoasts().put(1L, edited);
		appModel.setData(data);
		List<Roast> updated = new CopyOnWriteArrayList<>();
		// The overridden update only records the roast it receives.
		manager.setConnection(new ReadOnlyConnection(new Version("1.0"), URI.create("http://localhost:1")) {
			public void update(Roast roast) { updated.add(roast); }
		});
		manager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatch);
		Roast sent = null;
		// Rereads the sent copy until its notes are no longer the original "fine", for up to 40
		// tries.
		for (int i = 0; i < 40 && (sent == null || sent.getNotes().equals("fine")); i++) {
			Thread.sleep(POLL);
			sent = readOnlyRoast(appModel.getSentDirectory());
		}
		// The edited synced roast goes to the connection and is written back into the sent folder,
		// and the outbox stays empty.
		assertEquals(List.of(edited), updated);
		assertEquals(0, appModel.getOutboxDirectory().listFiles().length);
		assertEquals("edited", sent.getNotes());
	}

	@Test
	void abortedRoastIsNotStored() throws Exception {
		demoHub(false);
		// No detection and no analyzer here, yet the events still show "forced" right after
		// "started".
		RoastingModel model = manager.startRoasting(appModel, hub, 12.0, null);
		hub.addModel(model);
		pollFor(300);
		// More than two bean points after 300 ms show that polling reached the model before the
		// abort.
		assertTrue(model.getCurves().get(Measures.BEAN_TEMPERATURE).getValues().size() > 2);
		manager.abortRoasting(model);
		hub.removeModel(model);
		assertEquals(List.of("status", "started", "forced", "aborted"), eventsAfter("aborted"));
		// An abort sends neither "stopped" nor "finalized" and leaves the outbox empty.
		assertEquals(0, appModel.getOutboxDirectory().listFiles().length);
	}

	@Test
	void replayerWritesToTheDemoControlWhileRoasting() throws Exception {
		demoHub(false);
		// Takes the first demo source that can also be written, used as the gas control output.
		MeasurementReaderWriter control = (MeasurementReaderWriter) hub.getMeasurementSources().stream()
				.filter(s -> s instanceof MeasurementReaderWriter).findFirst().get();
		Roast reference = new Roast();
		// Gas control steps through 50, 60 and 70 % at 0, 1 and 2 s. Bean temperature is still
		// falling over those 2 s, so the roast has not passed its turning point.
		reference.getCurves().put(Measures.GAS_CONTROL, new Curve(Unit.PERCENT, Map.of(0L, 50.0, 1000L, 60.0, 2000L, 70.0)));
		reference.getCurves().put(Measures.BEAN_TEMPERATURE, new Curve(Unit.CELSIUS, Map.of(0L, 200.0, 1000L, 150.0, 2000L, 120.0)));
		RoastingModel model = manager.startRoasting(appModel, hub, 10.0, null);
		hub.addModel(model);
		// The last argument runs each control change straight on the calling thread, so the value
		// is already set when run returns.
		RoastReplayer replayer = new RoastReplayer(Measures.GAS_CONTROL, Measures.GAS_CONTROL, control, model, reference, c -> c.run());

		// before the turning point each change is sent one second ahead of its time
		replayer.run();
		// With the duration near zero, the 60 % step due at 1 s is sent already because of the
		// one-second lead. After the sleep brings the roast to 1 s, the 70 % step due at 2 s
		// follows.
		assertEquals(60.0, control.getValue(Measures.GAS_CONTROL));
		Thread.sleep(1000 - model.getDuration());
		replayer.run();
		assertEquals(70.0, control.getValue(Measures.GAS_CONTROL));
		pollFor(200);
		// After 200 ms of polling, the gas control curve recorded by the model shows the written
		// 70 at the current duration.
		assertEquals(70.0, model.getCurves().get(Measures.GAS_CONTROL).getValue(model.getDuration()));
		manager.abortRoasting(model);
	}

	@Test
	void recordsARoastFromThePlcStandIn() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so the
		// Modbus slave can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ModbusSlave slave = PlcStandIn.start(port);
		try {
			// The subclass makes the only source connect to the loopback address on the chosen
			// port.
			MeasurementSourceFactory factory = new GiesenPlcSourceFactory() {
				@Override
				public MeasurementSource[] getMeasurementSources() {
					return new MeasurementSource[] { new GiesenPlcSource(this, InetAddress.getLoopbackAddress(), port) };
				}
			};
			@SuppressWarnings("unchecked")
			Class<? extends MeasurementSourceFactory> factoryClass = (Class<? extends MeasurementSourceFactory>) factory.getClass();
			appModel.getPreferences().setChannels(List.of(new Channel(Measures.BEAN_TEMPERATURE, 0, factoryClass)));
			hub = new MeasurementHub(manager, appModel, Set.of(factory), source -> { });
			hub.start();
			RoastingModel model = manager.startRoasting(appModel, hub, 8.0, null);
			hub.addModel(model);
			pollFor(400);
			manager.stopRoasting(model);
			assertTrue(stopped.await(2, TimeUnit.SECONDS));
			// the finish panel trims 100 ms at each end; a comment outside is dropped, the others move
			model.addComment(new RoastingComment(150, "firstCrack", null));
			model.addComment(new RoastingComment(model.getDuration() + 1000, null, "late"));
			model.setStartOffset(100);
			model.setEndOffset(-100);
			assertEquals(1, model.getCroppedComments().size());
			manager.finalizeRoasting(appModel, model, 7.0, null);

			Roast stored = readOnlyOutboxRoast();
			assertEquals(1, stored.getComments().size());
			assertEquals(50L, stored.getEventTimes().get("firstCrack"));
			assertEquals(model.getDuration() - 200, stored.getEventTimes().get("end"));
			Map<Long, Double> bean = stored.getCurves().get(Measures.BEAN_TEMPERATURE);
			assertTrue(bean.size() >= 3);
			// Every stored bean value must lie between 19 and 300, so a curve of zero readings
			// fails here.
			assertTrue(bean.values().stream().allMatch(v -> v >= 19 && v < 300), bean.toString());
		} finally {
			// Closes the slave even when an assertion fails, which frees the port.
			ModbusSlaveFactory.close(slave);
		}
	}
}
