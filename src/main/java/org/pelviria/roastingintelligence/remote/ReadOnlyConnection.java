/*
 * Keeps all reads of CsarConnectionImpl and turns its writes into log lines: uploads, roast
 * updates, reference marks and support tickets are not sent, and task sync only fetches.
 */
package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Reads from the server but never changes anything on it: every write is skipped.
 */
public class ReadOnlyConnection extends CsarConnectionImpl {
	private static final Log _log = LogFactory.getLog(ReadOnlyConnection.class);

	public ReadOnlyConnection(Version version, URI uri) {
		super(version, uri);
	}

	@Override
	public void upload(Long machineId, File file) {
		_log.info("Read-only connection: not uploading " + file.getName());
	}

	@Override
	public void update(Roast roast) {
		_log.info("Read-only connection: not updating roast");
	}

	@Override
	public void markReference(Long profileId, Long lotId) {
		_log.info("Read-only connection: not marking reference");
	}

	@Override
	public Collection<WorkerTask> syncTasks(Long machineId, WorkerTask... localTasks) {
		// Passing no local tasks sends an empty array, so the server's current tasks come back
		// without any local ones being handed over.
		return super.syncTasks(machineId);
	}

	@Override
	public URL createSupportTicket(String subject, String description, File attachment) {
		_log.info("Read-only connection: no support ticket");
		// Callers get null instead of a ticket URL.
		return null;
	}
}
