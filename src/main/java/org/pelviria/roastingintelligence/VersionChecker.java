/*
 * Asks the server for its minimum and recommended versions and compares the running version with
 * them, publishing a fatal message through the controller when it is below the minimum, or else a
 * warning when it is below the recommended one. run needs the connection set first, which
 * SyncService.execute does before queuing the checker on its sync thread. Any exception is only
 * logged, so a failed check publishes nothing.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.remote.VersionInfo;

/**
 * Asks the server which versions it requires and recommends and tells the controller when the
 * running version is lower. The SyncService that runs it hands it the connection.
 */
public class VersionChecker implements Runnable {
	private static final Log _log = LogFactory.getLog(VersionChecker.class);

	private final ApplicationController _controller;
	private final Version _version;
	/**
	 * Not final because it is handed over after construction, by setConnection.
	 */
	private CsarConnection _connection;

	public VersionChecker(ApplicationController controller, Version version) {
		_controller = controller;
		_version = version;
	}

	void setConnection(CsarConnection connection) {
		_connection = connection;
	}

	@Override
	public void run() {
		try {
			VersionInfo versionInfo = _connection.getVersionInfo();
			_log.info(String.format("Version %s, minimum %s, recommended %s", _version, versionInfo.getMinimum(),
					versionInfo.getRecommended()));
			// The minimum is checked first, so a version below both limits gets only the fatal
			// message; for example, 1.2 against minimum 1.3 and recommended 1.5 gives FATAL and no
			// warning.
			if (_version.compareTo(versionInfo.getMinimum()) < 0) {
				_controller.publishMessage(MessageListener.MessageType.FATAL, m_(
						"Your current application version ({0}) is lower than the minimum required version ({1})!\nPlease install an update from {2}!",
						_version, versionInfo.getMinimum(), versionInfo.getUrl()));
			} else if (_version.compareTo(versionInfo.getRecommended()) < 0) {
				_controller.publishMessage(MessageListener.MessageType.WARN, m_(
						"Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!",
						_version, versionInfo.getRecommended(), versionInfo.getUrl()));
			}
		} catch (Exception ex) {
			// Only logged; the user sees no message when the check itself fails.
			_log.error("Error checking version", ex);
		}
	}
}
