/*
 * Compares the version stored in the preferences with the running version. When the stored version
 * is missing or lower, it creates the outbox, sent and cache directories under the data directory
 * and then stores the running version. An equal or higher stored version leaves everything as it
 * is.
 */
package org.pelviria.roastingintelligence;

import java.io.File;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Brings the stored configuration and the data directory of an older version up to the running
 * one, before anything reads them.
 */
public class ConfigUpdater implements Runnable {

	private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

	private static final String PREF_VERSION = "version";

	private final Version _version;

	private final Preferences _preferences;

	private final File _dataDirectory;

	public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
		_version = version;
		_preferences = preferences;
		_dataDirectory = dataDirectory;
	}

	@Override
	public void run() {
		String storedVersion = _preferences.get(PREF_VERSION, null);
		// A missing key means a first run and always updates; a stored version that compares
		// lower, such as an older release, falls through to the update.
		if (storedVersion != null && new Version(storedVersion).compareTo(_version) >= 0) {
			return;
		}
		_log.info(String.format("Updating configuration from %s to %s", storedVersion, _version));
		for (String directory : new String[] { "outbox", "sent", "cache" }) {
			// The mkdirs result is not checked, so directories that already exist are left as they
			// are.
			new File(_dataDirectory, directory).mkdirs();
		}
		// The running version is recorded only after the directories exist, so the check above
		// skips every later run of this version.
		_preferences.put(PREF_VERSION, _version.toString());
	}
}
