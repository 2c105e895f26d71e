/*
 * Runs the application without a window. It prints startup warnings and logs in with the stored
 * credentials. It then loads machines and, when a machine is selected, uploads roasts and syncs
 * data before starting a version check and a MeasurementHub. From then on, the roasting manager's
 * executor prints the active channel values every five seconds, while sync, measurement and
 * roasting callbacks print one timestamped line each. A console thread waits for input and calls
 * close, which releases everything in reverse order and runs the shutdown hook last.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.Data;

import jakarta.ws.rs.NotAuthorizedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The front end of "--console": no window. It logs in with the stored credentials, syncs, reads
 * the sources and reports to stdout; Enter (or the end of the input) closes it.
 */
public class ConsoleController implements ApplicationController, MeasurementListener, CsarDataListener {

	private static final Log _log = LogFactory.getLog(ConsoleController.class);

	/**
	 * How often the current values are printed, in ms.
	 */
	private static final long REPORT_INTERVAL = 5000L;

	private final AppModel _appModel;

	private final CsarConnection _connection;

	private final SyncService _syncService;

	private MeasurementHub _measurementHub;

	private ScheduledFuture<?> _report;

	private Runnable _shutdownHook;

	public ConsoleController(AppModel appModel, CsarConnection connection) {
		_appModel = appModel;
		_connection = connection;
		// The sync service is built here, but the measurement hub only in start, after a
		// successful login.
		_syncService = new SyncService(connection, appModel);
	}

	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		if (!setupWarnings.isEmpty()) {
			print(m_("The following errors occurred on application startup:"));
			setupWarnings.forEach(this::print);
		}

		// Each early exit calls close before the hub and report exist, which is why close checks
		// both for null.
		if (!_appModel.areCredentialsSet()) {
			print(m_("No stored credentials: log in once in the GUI with \"Remember credentials\" checked."));
			close();
			return;
		}
		try {
			_connection.login(_appModel.getUserName(), _appModel.getPassword());
		} catch (NotAuthorizedException ex) {
			print(Messages.PASSWORD_FORGOTTEN_MESSAGE);
			close();
			return;
		} catch (RuntimeException ex) {
			_log.error("Login failed", ex);
			print(m_("Login failed: {0}", ex.getMessage()));
			close();
			return;
		}
		print(m_("Logged in as {0}", _appModel.getUserName()));

		// Listeners are registered before syncing so that the dataReceived and roastsUploaded
		// events from the sync below are printed.
		_syncService.addMessageListener(this);
		_appModel.addCsarDataListener(this);
		print(m_("Syncing data ..."));
		try {
			_syncService.loadMachines();
			// Without a selected machine, upload and sync are skipped, but measurement still
			// starts.
			if (_appModel.getSelectedMachine() == null) {
				print(m_("Please select a machine!"));
			} else {
				_syncService.uploadRoastsBlocking();
				_syncService.syncDataBlocking();
			}
		} catch (Exception ex) {
			_log.error("Error syncing data", ex);
			print(m_("Error syncing data!"));
		}
		_syncService.execute(new VersionChecker(this, _appModel.getVersion()));

		RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
		// The hub adds this controller as the measurement listener of every source it creates,
		// which drives statusChanged.
		_measurementHub = new MeasurementHub(roastingManager, _appModel,
				RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class), this);
		_measurementHub.start();
		// The first report comes after 5000 ms, then every 5000 ms until close cancels it.
		_report = roastingManager.getExecutor().scheduleAtFixedRate(this::printValues, REPORT_INTERVAL,
				REPORT_INTERVAL, TimeUnit.MILLISECONDS);

		print(m_("Press Enter to quit."));
		// not a daemon: it keeps the program running until the input ends
		new Thread(() -> {
			try {
				// readLine returns on Enter, or with null at the end of input; either way, and
				// after an IOException, close runs next.
				new BufferedReader(new InputStreamReader(System.in)).readLine();
			} catch (IOException ex) {
				_log.error("Error reading the console", ex);
			}
			close();
		}, "Console").start();
	}

	private void print(String text) {
		// %tT prefixes the time of day, for example "14:03:07 Logged in as …".
		System.out.println(String.format("%tT %s", new Date(), text));
	}

	private void printValues() {
		StringBuilder line = new StringBuilder();
		for (Channel channel : _appModel.getActiveChannels()) {
			Double value = _measurementHub.getCurveModel(channel).getValue(Long.MAX_VALUE);
			// Channels with no value are left out, and a line is printed only when at least one
			// channel has a value.
			if (value != null) {
				line.append(String.format("  %s %.1f %s", m_(channel.getName()), value,
						m_(_appModel.getChannelUnits().get(channel.getName()))));
			}
		}
		if (line.length() > 0) {
			// trim removes the two leading spaces of the first entry.
			print(line.toString().trim());
		}
	}

	@Override
	public void statusChanged(MeasurementSource source) {
		Collection<MeasurementSource> sources = _measurementHub.getMeasurementSources();
		long ready = sources.stream().filter(MeasurementSource::isReady).count();
		if (ready > 0) {
			String text = p_("Source connected", "Sources connected", sources.size());
			// With three sources of which two are ready, the plural text gets " (2/3)"; a single
			// source prints the text alone.
			print(sources.size() > 1 ? text + String.format(" (%d/%d)", ready, sources.size()) : text);
		} else {
			print(m_("No sources connected"));
		}
	}

	@Override
	public void dataReceived(Data data) {
		Machine machine = _appModel.getSelectedMachine();
		// Without a selected machine, the name part stays empty.
		print(m_("{0}: {1} profiles, {2} lots, {3} roasts", machine != null ? machine.getName() : "",
				data.getProfiles().size(), data.getLots().size(), data.getRoasts().size()));
	}

	@Override
	public void roastsUploaded(int count) {
		// The sign of count carries the result: zero prints nothing, positive counts the uploaded
		// roasts, negative reports an error.
		if (count != 0) {
			print(count > 0 ? p_("{0} roast uploaded", "{0} roasts uploaded", count) : m_("Error uploading roasts!"));
		}
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
	}

	@Override
	public void publishMessage(MessageType type, String message) {
		String title = switch (type) {
		case FATAL -> m_("Fatal error");
		case CRITICAL -> m_("Critical Error");
		case ERROR -> m_("Error");
		case WARN -> m_("Warning");
		case SUCCESS -> m_("Success");
		// Any type not listed is printed as Information.
		default -> m_("Information");
		};
		print(title + ": " + message);
		// A fatal message is printed first, then the console shuts down.
		if (type == MessageType.FATAL) {
			close();
		}
	}

	@Override
	public void roastingStarted(RoastingModel model) {
		print(m_("Roasting started"));
	}

	@Override
	public void roastingForced(RoastingModel model) {
		print(m_("Roasting forced"));
	}

	@Override
	public void roastingAborted(RoastingModel model) {
		print(m_("Roasting aborted"));
	}

	@Override
	public void roastingStopped(RoastingModel model) {
		print(m_("Roasting stopped"));
	}

	@Override
	public void roastingFinalized(RoastingModel model) {
		print(m_("Roasting finalized"));
	}

	/**
	 * Roasts are started in the GUI only.
	 */
	@Override
	public boolean startRoasting() {
		_log.info("No roasting in console mode");
		return false;
	}

	@Override
	public void stopRoasting() {
		_log.info("No roasting in console mode");
	}

	@Override
	public void finishRoasting() {
		_log.info("No roasting in console mode");
	}

	@Override
	public synchronized void close() {
		_log.info("Closing console");
		if (_report != null) {
			// false lets a report that is already printing finish.
			_report.cancel(false);
		}
		if (_measurementHub != null) {
			_measurementHub.stop();
		}
		_syncService.removeMessageListener(this);
		_appModel.removeCsarDataListener(this);
		_syncService.shutdown();
		try {
			// A failing close of the connection is only logged, so the shutdown hook still runs.
			_connection.close();
		} catch (Exception ex) {
			_log.error("Error closing connection", ex);
		}
		if (_shutdownHook != null) {
			// The hook runs last, after all listeners, the executor use and the connection are
			// released; it takes effect only if set before close.
			_shutdownHook.run();
		}
	}

	@Override
	public void setShutdownHook(Runnable hook) {
		_shutdownHook = hook;
	}

	/**
	 * Comment, final-value, reference, chart and modulation callbacks concern the GUI and do
	 * nothing here.
	 */
	@Override
	public void addRoastingComment(RoastingComment comment) {
	}

	@Override
	public void updateRoastingComment(RoastingComment comment) {
	}

	@Override
	public void removeRoastingComment(RoastingComment comment) {
	}

	@Override
	public void updateFinalValues(Roast roast) {
	}

	@Override
	public void updateFinalValues(Double endWeight, Double endTemp1, Double endTemp2) {
	}

	@Override
	public void setRoastingReference(RoastingModel model, Roast roast) {
	}

	@Override
	public void resetChartAxes() {
	}

	@Override
	public void removeReference(Roast roast) {
	}

	@Override
	public void updateModulationStages() {
	}
}
