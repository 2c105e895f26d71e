/*
 * Checks that settings survive a restart by two routes. The first is the flat java.util.prefs
 * node, which ConfigUpdater migrates from an older version and PreferencesStore then loads and
 * saves. The second is the preferences.json and machine.json pair, written by JsonWriter and read
 * back by JsonReader. Each test gets a temporary data directory and a fresh preferences node,
 * removed afterwards. One test also calls the private migration method of RoastingIntelligenceApp
 * through reflection, with a PLC source factory registered for that call only.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

/**
 * The preferences as RoastingIntelligenceApp loads them at start and the controller saves them.
 */
class PreferencesStoreTest {

	/**
	 * The running version: ConfigUpdater stamps it into the node, and a node already at this
	 * version is left as it is, as the end of the legacy test shows.
	 */
	private static final Version VERSION = new Version("2.0");

	@TempDir
	Path dir;

	private java.util.prefs.Preferences node;

	@BeforeEach
	void setUp() {
		// The nanoTime suffix gives each test its own node under the user root, so keys left by
		// another run cannot reach the assertions; tearDown removes the node again.
		node = java.util.prefs.Preferences.userRoot().node("roastingintelligence-test-" + System.nanoTime());
	}

	@AfterEach
	void tearDown() throws Exception {
		node.removeNode();
	}

	/**
	 * Builds a model whose data directory is the temporary folder, so the outbox, cache and JSON
	 * files land there; a second call simulates a restart with empty state.
	 */
	private AppModel appModel() {
		AppModel appModel = new AppModel(VERSION);
		appModel.setDataDirectory(dir.toString());
		return appModel;
	}

	/**
	 * Runs migrateSourceFactoryConfiguration on an app that is only constructed, never started, so
	 * _appModel and the static _log are filled by hand first. A factory is registered as a
	 * MeasurementSourceFactory service just for the call and unregistered in finally, even if
	 * invoke throws, so no factory is left behind for later tests. The result maps factory names
	 * to their migrated parameters.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(AppModel appModel) throws Exception {
		RoastingIntelligenceApp app = new RoastingIntelligenceApp();
		Field model = RoastingIntelligenceApp.class.getDeclaredField("_appModel");
		model.setAccessible(true);
		model.set(app, appModel);
		Field log = RoastingIntelligenceApp.class.getDeclaredField("_log");
		log.setAccessible(true);
		if (log.get(null) == null) {
			log.set(null, LogFactory.getLog(RoastingIntelligenceApp.class));
		}
		Method migrate = RoastingIntelligenceApp.class.getDeclaredMethod("migrateSourceFactoryConfiguration", java.util.prefs.Preferences.class);
		migrate.setAccessible(true);
		IpXenakisPlcSourceFactory factory = new IpXenakisPlcSourceFactory();
		RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);
		try {
			return (Map<String, Set<SourceParameter>>) migrate.invoke(app, node);
		} finally {
			RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, factory);
		}
	}

	@Test
	void legacyPreferencesOfAnOlderVersionAreTakenOverAndSavedAgain() throws Exception {
		node.put("version", "1.5");
		node.put("userName", "roaster@example.com");
		node.putBoolean("rememberPassword", true);
		node.put("password", "secret");
		node.put("hints", "tour,replay");
		node.put("selectedProfileId", "7");
		node.put("locale", "de");
		java.util.prefs.Preferences channel = node.node("channels").node("0");
		channel.put("name", "beanTemperature");
		channel.put("sourceFactory", "IpXenakisPlcSourceFactory");
		node.put("IpXenakisPlcSourceFactory.ip", "127.0.0.1");

		// Seeing version 1.5, the updater stamps 2.0 and creates the outbox and cache folders in
		// the data directory.
		new ConfigUpdater(VERSION, node, dir.toFile()).run();
		assertEquals("2.0", node.get("version", null));
		assertTrue(new File(dir.toFile(), "outbox").isDirectory() && new File(dir.toFile(), "cache").isDirectory());

		AppModel appModel = appModel();
		PreferencesStore store = new PreferencesStore(node, appModel);
		// load maps the legacy keys onto the model: "tour,replay" becomes two hints, "7" becomes
		// profile id 7L, "de" becomes Locale.GERMAN, and the channel naming
		// IpXenakisPlcSourceFactory becomes an active channel of that source.
		store.load();
		assertTrue(appModel.areCredentialsSet());
		assertEquals(Set.of("tour", "replay"), Set.copyOf(appModel.getHints()));
		assertEquals(7L, appModel.getSelectedProfileId());
		assertEquals(Locale.GERMAN, appModel.getPreferences().getLocale(), "the language is taken over");
		assertEquals(1, appModel.getChannelsBySource(IpXenakisPlcSourceFactory.class).size());
		assertTrue(appModel.isChannelActive("beanTemperature"));
		// without preferences.json RoastingIntelligenceApp migrates the "<factory>.<parameter>" keys of used factories
		assertEquals("127.0.0.1", migrateSourceFactoryConfiguration(appModel).get("IpXenakisPlcSourceFactory").iterator().next().getValue());

		// setArray keeps a whole array under one key, and getArray reads it back as the requested
		// array type; after null is set, getArray answers null.
		store.setArray("RoastingStartPanel.selectedLots", new Long[] { 3L, 4L });
		assertArrayEquals(new Long[] { 3L, 4L }, store.getArray("RoastingStartPanel.selectedLots", Long[].class));
		store.setArray("RoastingStartPanel.selectedLots", null);
		assertNull(store.getArray("RoastingStartPanel.selectedLots", Long[].class));

		// logging out clears the account; the next start has none
		appModel.setPassword(null);
		// With the password cleared and remember switched off, save keeps the user name but leaves
		// no password key, so the restarted model reports no credentials.
		appModel.setRememberPassword(false);
		appModel.getHints().clear();
		store.save();
		AppModel restarted = appModel();
		new PreferencesStore(node, restarted).load();
		assertEquals("roaster@example.com", restarted.getUserName());
		assertFalse(restarted.areCredentialsSet());
		assertTrue(restarted.getHints().isEmpty());
		assertNull(node.get("password", null));

		// a current version changes nothing
		new File(dir.toFile(), "cache").delete();
		// The cache folder is deleted first, so its absence afterwards shows that an updater run
		// at the stored version creates nothing.
		new ConfigUpdater(VERSION, node, dir.toFile()).run();
		assertFalse(new File(dir.toFile(), "cache").exists());
	}

	@Test
	void preferencesAndMachinePreferencesAreSavedAndLoadedAgain() throws Exception {
		// Fills every field the two JSON files carry, including a channel with no source factory,
		// which must come back inactive.
		AppModel appModel = appModel();
		Preferences preferences = appModel.getPreferences();
		preferences.setChannels(List.of(new Channel("beanTemperature", 0, DemoSourceFactory.class),
				new Channel("exhaustTemperature", 0, null)));
		preferences.setSourceConfigurations(Map.of("IpXenakisPlcSourceFactory", Set.of(new SourceParameter("ip", "127.0.0.1"))));
		preferences.setAutoDetectionEnabled(true);
		preferences.setTimerType(AppModel.TimerType.MODULATION);
		preferences.setChannelOrder(List.of("beanTemperature", "exhaustTemperature"));
		// The merge puts the given list first and keeps the remaining earlier names after it:
		// ["gas","beanTemperature"] merged into ["beanTemperature","exhaustTemperature"] gives
		// ["gas","beanTemperature","exhaustTemperature"], as asserted below.
		appModel.mergeChannelOrder(List.of("gas", "beanTemperature"));
		Machine machine = new Machine();
		machine.setId(3L);
		// The machine is stored in the preferences as its id, read back below as
		// getSelectedMachineId.
		appModel.setSelectedMachine(machine);

		// written as JavaFxController.updateAppModel does it
		JsonWriter writer = new JsonWriter(VERSION);
		File preferencesFile = new File(appModel.getDataDirectory(), "preferences.json");
		writer.write(new FileWriter(preferencesFile), preferences);
		File machineFile = new File(appModel.getDataDirectory(), "machine.json");
		// Auto-detection is switched off only before machine.json is written. The restart still
		// sees it on, because the restart takes only source configurations and channels from that
		// file.
		preferences.setAutoDetectionEnabled(false);
		writer.writeMachinePreferences(new FileWriter(machineFile), preferences);

		// read as RoastingIntelligenceApp does it at start: preferences.json, then machine.json
		AppModel restarted = appModel();
		JsonReader reader = new JsonReader();
		restarted.setPreferences(reader.readPreferences(new FileReader(preferencesFile)));
		Preferences machinePreferences = reader.readPreferences(new FileReader(machineFile));
		// The order matters: preferences.json is read first, and machine.json then replaces just
		// its source configurations and channels.
		restarted.getPreferences().setSourceConfigurations(machinePreferences.getSourceConfigurations());
		restarted.getPreferences().setChannels(machinePreferences.getChannels());

		Preferences loaded = restarted.getPreferences();
		assertTrue(loaded.isAutoDetectionEnabled());
		assertEquals(AppModel.TimerType.MODULATION, loaded.getTimerType());
		assertEquals(List.of("gas", "beanTemperature", "exhaustTemperature"), loaded.getChannelOrder());
		assertEquals(3L, loaded.getSelectedMachineId());
		assertEquals("127.0.0.1", loaded.getSourceConfigurations().get("IpXenakisPlcSourceFactory").iterator().next().getValue());
		assertEquals(1, restarted.getChannelsBySource(DemoSourceFactory.class).size());
		assertTrue(restarted.isChannelActive("beanTemperature"));
		// exhaustTemperature was saved with a null source factory, so it is listed but not active.
		assertFalse(restarted.isChannelActive("exhaustTemperature"));
	}
}
