package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;

import jakarta.ws.rs.NotAuthorizedException;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Synchronisation with the C-SAR server: uploads the outbox, downloads the data of the selected
 * machine into the AppModel, syncs tasks and checks. Background work runs one job after the other
 * on a single thread, so an upload queued before a data sync is on the server when the data is
 * read.
 */
public class SyncService {
	private static final Log _log = LogFactory.getLog(SyncService.class);

	private final CsarConnection _connection;
	private final AppModel _appModel;
	private final Set<MessageListener> _messageListeners = new CopyOnWriteArraySet<>();
	private final ExecutorService _executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Sync");
		thread.setDaemon(true);
		return thread;
	});

	public SyncService(CsarConnection connection, AppModel appModel) {
		_connection = connection;
		_appModel = appModel;
	}

	public CsarConnection getConnection() {
		return _connection;
	}

	public void addMessageListener(MessageListener listener) {
		_messageListeners.add(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		_messageListeners.remove(listener);
	}

	private void publishMessage(MessageListener.MessageType type, String message) {
		for (MessageListener listener : _messageListeners) {
			listener.publishMessage(type, message);
		}
	}

	/**
	 * Runs a background job such as a VersionChecker, which gets this service's connection.
	 */
	public void execute(Runnable task) {
		if (task instanceof VersionChecker) {
			((VersionChecker) task).setConnection(_connection);
		}
		_executor.execute(task);
	}

	/**
	 * Replaces the machines of the data with those of the server.
	 */
	public void loadMachines() {
		Data data = _appModel.getData();
		data.getMachines().clear();
		for (Machine machine : _connection.getMachines()) {
			data.getMachines().put(machine.getId(), machine);
		}
	}

	/**
	 * Uploads the files waiting in the outbox for the selected machine and moves each uploaded file
	 * to sent. Tells the data listeners the number of uploaded files, or -1 on failure.
	 */
	public void uploadRoastsBlocking() throws Exception {
		Machine machine = _appModel.getSelectedMachine();
		File[] files = _appModel.getRoastPersister().getFilesToUpload(File::isFile);
		int count = 0;
		try {
			if (machine != null && files != null) {
				for (File file : files) {
					_log.info("Uploading " + file.getName());
					_connection.upload(machine.getId(), file);
					_appModel.getRoastPersister().moveToSent(file);
					count++;
				}
			}
		} catch (Exception ex) {
			_appModel.fireRoastsUploaded(-1);
			throw ex;
		}
		_appModel.fireRoastsUploaded(count);
	}

	public void uploadRoasts() {
		_executor.execute(() -> {
			try {
				uploadRoastsBlocking();
			} catch (Exception ex) {
				_log.error("Error uploading roasts", ex);
			}
		});
	}

	/**
	 * Replaces the data with that of the selected machine on the server and tells the data
	 * listeners.
	 */
	public void syncDataBlocking() throws Exception {
		Machine machine = _appModel.getSelectedMachine();
		if (machine == null) {
			_log.info("No machine selected, not syncing data");
			return;
		}
		Data data = _connection.getData(machine.getId());
		_appModel.setData(data);
		_appModel.setSyncTime(System.currentTimeMillis());
		_appModel.fireCsarDataReceived();
	}

	public void syncDataNonBlocking() {
		_executor.execute(() -> {
			try {
				syncDataBlocking();
			} catch (Exception ex) {
				_log.error("Error syncing data", ex);
				if (ExceptionUtils.indexOfThrowable(ex, NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, m_("Error syncing data!"));
				}
			}
		});
	}

	public CompletableFuture<Collection<WorkerTask>> syncTasksAsync(Long machineId, WorkerTask... localTasks) {
		return CompletableFuture.supplyAsync(() -> _connection.syncTasks(machineId, localTasks), _executor);
	}

	/**
	 * Reloads the consistency check of the roast's lot.
	 */
	public void loadChecks(Roast roast) {
		Long lotId = roast.getLot().getId();
		Machine machine = _appModel.getSelectedMachine();
		var check = machine != null ? _connection.getCheck(machine.getId(), lotId) : null;
		if (check != null) {
			_appModel.getData().getChecks().put(lotId, check);
		} else {
			_appModel.getData().getChecks().remove(lotId);
		}
	}

	public void shutdown() {
		_executor.shutdown();
	}
}
