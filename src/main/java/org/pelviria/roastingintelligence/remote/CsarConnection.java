package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.Data;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Connection to the C-SAR server. A wrong user name or password surfaces as
 * jakarta.ws.rs.NotAuthorizedException, other error answers as WebApplicationException.
 */
public interface CsarConnection {
	/**
	 * Checks the credentials with the server; later calls use them.
	 */
	void login(String userName, String password);

	Collection<Machine> getMachines();

	/**
	 * Profiles, lots, references, schedules, roasts, workers and checks of the machine.
	 */
	Data getData(Long machineId) throws IOException;

	/**
	 * Uploads a roast file or a preference file (preferences.json, machine.json) of the machine.
	 */
	void upload(Long machineId, File file) throws IOException;

	/**
	 * Uploads the changed final values of a synced roast.
	 */
	void update(Roast roast);

	void markReference(Long profileId, Long lotId);

	/**
	 * Sends the local tasks and returns the machine's current tasks.
	 */
	Collection<WorkerTask> syncTasks(Long machineId, WorkerTask... localTasks);

	/**
	 * The consistency check of the lot, null if there is none.
	 */
	LotConsistencyCheck getCheck(Long machineId, Long lotId);

	/**
	 * @return URL of the new ticket, ending in its number
	 */
	URL createSupportTicket(String subject, String description, File attachment) throws IOException;

	/**
	 * The minimum and the recommended (newest) version the server offers.
	 */
	VersionInfo getVersionInfo();

	void close();
}
