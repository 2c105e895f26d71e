/*
 * Holds the shared state of the application: preferences, the server Data, the recent roasts, the
 * current selections, login fields, channel settings and the listeners told about changes. Recent
 * roasts come from two sources kept in one list sorted newest first: activate adds the roasts
 * waiting in the outbox, and setData swaps in the synced roasts of each new server data while
 * keeping local ones not yet uploaded. Several getters derive their result on every call from
 * preferences or data, such as the selected machine, the current reference and the active or
 * visible channels, so they follow later changes to either. The listener sets are copy-on-write,
 * so each fire method walks a snapshot and a listener may remove itself while being called.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * The state of the application: preferences, server data, selections, account and flags.
 */
public class AppModel {

	/**
	 * Kind of the secondary timer shown while roasting.
	 */
	public enum TimerType {
		NONE, DEVELOPMENT, MODULATION
	}

	/**
	 * System property holding the base URI of the server.
	 */
	public static final String PROPERTY_URI = "org.pelviria.roastingintelligence.uri";

	private static final String DEFAULT_URI = "https://ri.pelviria.com";

	/**
	 * Pattern of roast file names, used by activate to recover a start date; parse(String) ignores
	 * text after the pattern, such as an extension.
	 */
	private static final String ROAST_FILE_DATE_FORMAT = "yyyyMMdd_HHmmss_SSS";

	/**
	 * Newest start date first; roasts without a start date go to the end.
	 */
	private static final Comparator<Roast> RECENT_FIRST =
			Comparator.comparing(Roast::getStartDate, Comparator.nullsLast(Comparator.reverseOrder()));

	private static final Log _log = LogFactory.getLog(AppModel.class);

	private final Version version;

	/**
	 * Copy-on-write sets: adding the same listener twice keeps one entry, and firing iterates a
	 * snapshot.
	 */
	private final Set<SettingsListener> settingsListeners = new CopyOnWriteArraySet<>();

	private final Set<CsarDataListener> csarDataListeners = new CopyOnWriteArraySet<>();

	/**
	 * Insertion-ordered and synchronized per call; callers iterating it must synchronize on it
	 * themselves.
	 */
	private final Set<String> hints = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Kept sorted newest first by setData and activate; addRecentRoast inserts at the front.
	 */
	private final List<Roast> recentRoasts = new CopyOnWriteArrayList<>();

	private final Map<String, Unit> channelUnits = new ConcurrentHashMap<>();

	private String dataDirectory;

	private Preferences preferences = new Preferences();

	private Data data = new Data();

	/**
	 * Replaced as a whole by setTasks and handed to listeners by fireCsarTasksReceived.
	 */
	private Collection<WorkerTask> tasks = new ArrayList<>();

	private RoastPersister roastPersister;

	private boolean demoMode;

	private boolean readOnlyConnection;

	private boolean restartRequired;

	private long syncTime;

	private String userName;

	private String password;

	private boolean rememberPassword;

	private String selectedRoastingPerson;

	private Machine selectedMachine;

	private Long selectedProfileId;

	private Long currentScheduleId;

	private BetweenBatchModel betweenBatchModel;

	/**
	 * The last finalized roast; the protocol recorded after it is written into it.
	 */
	private Roast betweenBatchLog;

	public AppModel(Version version) {
		this.version = version;
	}

	public Version getVersion() {
		return version;
	}

	public String getDataDirectory() {
		return dataDirectory;
	}

	public void setDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	/**
	 * Both folder getters create their folder below the data directory on each call if it is
	 * absent.
	 */
	public File getOutboxDirectory() {
		File outbox = new File(dataDirectory, "outbox");
		outbox.mkdirs();
		return outbox;
	}

	public File getSentDirectory() {
		File sent = new File(dataDirectory, "sent");
		sent.mkdirs();
		return sent;
	}

	/**
	 * The system property is read on each call, so a value set later takes effect at once.
	 */
	public URI getUri() {
		return URI.create(System.getProperty(PROPERTY_URI, DEFAULT_URI));
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Replaces the server data; the synced roasts it holds become the recent roasts, together with
	 * the local roasts not uploaded yet. An uploaded between-batch log becomes its synced copy, so
	 * the protocol is added to the roast as edited since.
	 */
	public void setData(Data data) {
		this.data = data;
		Collection<Roast> synced = data.getRoasts().values();
		// The match is by start date, so the start date of betweenBatchLog must not be null; with
		// no synced match the local log stays.
		if (betweenBatchLog != null) {
			betweenBatchLog = synced.stream().filter(r -> betweenBatchLog.getStartDate().equals(r.getStartDate())).findFirst()
					.orElse(betweenBatchLog);
		}
		Set<Date> syncedDates = synced.stream().map(Roast::getStartDate).collect(Collectors.toSet());
		// A local roast stays only if it was never synced and the server does not have its start
		// date; a local roast whose start date the server now has gives way to the server copy,
		// and every synced local copy is replaced.
		List<Roast> roasts = recentRoasts.stream().filter(r -> !r.isSynced() && !syncedDates.contains(r.getStartDate()))
				.collect(Collectors.toList());
		roasts.addAll(synced);
		roasts.sort(RECENT_FIRST);
		// The list is cleared and refilled rather than replaced, so holders of getRecentRoasts see
		// the new content.
		recentRoasts.clear();
		recentRoasts.addAll(roasts);
	}

	public Collection<Roast> getRecentRoasts() {
		return recentRoasts;
	}

	public void addRecentRoast(Roast roast) {
		// Inserted at the front without sorting, which keeps the order only when the roast is the
		// newest.
		recentRoasts.add(0, roast);
	}

	public Map<Long, Scheduled> getScheduledRoasts() {
		return data.getSchedules();
	}

	public RoastPersister getRoastPersister() {
		return roastPersister;
	}

	public void setRoastPersister(RoastPersister roastPersister) {
		this.roastPersister = roastPersister;
	}

	/**
	 * Writes the roast file again, where it is kept now (outbox or sent).
	 */
	public void persistRoast(Roast roast) throws IOException {
		// Needs setRoastPersister first.
		roastPersister.persist(roast);
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	public boolean isReadOnlyConnection() {
		return readOnlyConnection;
	}

	public void setReadOnlyConnection(boolean readOnlyConnection) {
		this.readOnlyConnection = readOnlyConnection;
	}

	public boolean isRestartRequired() {
		return restartRequired;
	}

	public void setRestartRequired(boolean restartRequired) {
		this.restartRequired = restartRequired;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	/**
	 * Empty strings count as unset, as do nulls.
	 */
	public boolean areCredentialsSet() {
		return userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
	}

	/**
	 * The worker roasting now, null for the logged-in user.
	 */
	public String getSelectedRoastingPerson() {
		return selectedRoastingPerson;
	}

	public void setSelectedRoastingPerson(String selectedRoastingPerson) {
		this.selectedRoastingPerson = selectedRoastingPerson;
	}

	public String getUserInfo() {
		return selectedRoastingPerson != null ? selectedRoastingPerson : userName;
	}

	public Collection<String> getHints() {
		return hints;
	}

	public void setTasks(Collection<WorkerTask> tasks) {
		this.tasks = tasks;
	}

	/**
	 * The selected machine, else the one the preferences name in the server data.
	 */
	public Machine getSelectedMachine() {
		// The preference fallback is looked up on each call and not stored in selectedMachine; an
		// id absent from the data gives null.
		if (selectedMachine == null && preferences.getSelectedMachineId() != null) {
			return data.getMachines().get(preferences.getSelectedMachineId());
		}
		return selectedMachine;
	}

	public void setSelectedMachine(Machine machine) {
		this.selectedMachine = machine;
		// Keeps the preference in step, so getSelectedMachine can resolve the machine from the
		// preferences while selectedMachine is null.
		preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
	}

	public Long getSelectedProfileId() {
		return selectedProfileId;
	}

	public void setSelectedProfile(Profile profile) {
		this.selectedProfileId = profile != null ? profile.getId() : null;
	}

	void setSelectedProfileId(Long selectedProfileId) {
		this.selectedProfileId = selectedProfileId;
	}

	/**
	 * The reference roast of the selected profile, null without one.
	 */
	public Roast getCurrentReference() {
		return selectedProfileId != null ? data.getReferences().get(selectedProfileId) : null;
	}

	public void setCurrentScheduledId(Long currentScheduleId) {
		this.currentScheduleId = currentScheduleId;
	}

	public Long getCurrentScheduleId() {
		return currentScheduleId;
	}

	public Scheduled getCurrentScheduled() {
		// Resolved against the current data on each call; null if the id is unset or no longer
		// scheduled.
		return currentScheduleId != null ? getScheduledRoasts().get(currentScheduleId) : null;
	}

	public BetweenBatchModel getBetweenBatchModel() {
		return betweenBatchModel;
	}

	public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
		this.betweenBatchModel = betweenBatchModel;
	}

	public Roast getBetweenBatchLog() {
		return betweenBatchLog;
	}

	void setBetweenBatchLog(Roast betweenBatchLog) {
		this.betweenBatchLog = betweenBatchLog;
	}

	/**
	 * The units of the measures read by the sources, by measure name (filled by the MeasurementHub).
	 */
	public Map<String, Unit> getChannelUnits() {
		return channelUnits;
	}

	/**
	 * The configured channels whose source factory is of the given class.
	 */
	public List<Channel> getChannelsBySource(Class<? extends MeasurementSourceFactory> factoryClass) {
		// The factory class must match exactly; a subclass or a channel without a factory does not
		// match.
		return preferences.getChannels().stream()
				.filter(c -> factoryClass.equals(c.getSourceFactory()))
				.collect(Collectors.toList());
	}

	public Collection<Channel> getActiveChannels() {
		// A new list from the preferences on each call.
		return preferences.getChannels().stream().filter(Channel::isActive).collect(Collectors.toList());
	}

	/**
	 * The active channel of that name, null if none.
	 */
	public Channel getChannel(String name) {
		// name must not be null; with duplicates the first active match wins.
		return getActiveChannels().stream().filter(c -> name.equals(c.getName())).findFirst().orElse(null);
	}

	public boolean isChannelActive(String name) {
		return getChannel(name) != null;
	}

	/**
	 * The active channels visible in the given place, in the channel order of the preferences.
	 */
	public Collection<Channel> getVisibleChannels(Channel.Visibility where) {
		List<String> order = preferences.getChannelOrder();
		// Names in the order come first by position, and the others follow in their preference
		// order, as the sort is stable; e.g. order [BT, ET] with ET, Gas, BT visible gives BT, ET,
		// Gas.
		return getActiveChannels().stream().filter(c -> c.isVisible(where))
				.sorted(Comparator.comparingInt(c -> order.contains(c.getName()) ? order.indexOf(c.getName()) : order.size()))
				.collect(Collectors.toList());
	}

	/**
	 * Puts the given names first, in their order, followed by the other known names.
	 */
	public void mergeChannelOrder(List<String> order) {
		List<String> merged = new ArrayList<>(order);
		// E.g. stored [A, B, C] and given [C, X] give [C, X, A, B]; duplicates within the given
		// list stay.
		for (String name : preferences.getChannelOrder()) {
			if (!merged.contains(name)) {
				merged.add(name);
			}
		}
		preferences.setChannelOrder(merged);
	}

	public boolean isCommentEnabledInChart(RoastingComment comment) {
		return isCommentEnabled(comment, preferences.getEnabledEventsChart());
	}

	public boolean isCommentEnabledInSidebar(RoastingComment comment) {
		return isCommentEnabled(comment, preferences.getEnabledEventsSidebar());
	}

	/**
	 * Free-text comments are always shown; comments of a known event only when it is enabled.
	 */
	private static boolean isCommentEnabled(RoastingComment comment, String[] enabledEvents) {
		// binarySearch needs Defaults.EVENTS sorted in natural order; an event not in it counts as
		// free text.
		if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
			return true;
		}
		// A null list hides every comment of a known event.
		return enabledEvents != null && Arrays.asList(enabledEvents).contains(comment.getEvent());
	}

	/**
	 * Lists the roasts still waiting in the outbox among the recent roasts; a file that cannot be
	 * read is listed as a roast with only its start date.
	 */
	public void activate() {
		File[] files = roastPersister.getFilesToUpload(RoastFilters.FILE_FILTER);
		// No outbox listing leaves the recent roasts unchanged.
		if (files == null) {
			return;
		}
		JsonReader jsonReader = new JsonReader();
		for (File file : files) {
			Roast roast;
			try {
				roast = jsonReader.readRoast(new FileReader(file, Defaults.CHARSET));
			} catch (IOException ex) {
				_log.error("Error loading roast file " + file, ex);
				// An unreadable file still shows up, as a roast holding only the start date from
				// its name; a name that does not parse is skipped.
				roast = new Roast();
				try {
					roast.setStartDate(new SimpleDateFormat(ROAST_FILE_DATE_FORMAT).parse(file.getName()));
				} catch (ParseException pex) {
					continue;
				}
			}
			recentRoasts.add(roast);
		}
		// One sort after all files, so the appended roasts take their place by start date.
		recentRoasts.sort(RECENT_FIRST);
	}

	public void addSettingsListener(SettingsListener listener) {
		settingsListeners.add(listener);
	}

	public void fireSettingsChanged() {
		for (SettingsListener listener : settingsListeners) {
			// Listeners get the whole model, not the changed settings.
			listener.settingsChanged(this);
		}
	}

	public void addCsarDataListener(CsarDataListener listener) {
		csarDataListeners.add(listener);
	}

	public void removeCsarDataListener(CsarDataListener listener) {
		csarDataListeners.remove(listener);
	}

	public void fireCsarDataReceived() {
		for (CsarDataListener listener : csarDataListeners) {
			// Each listener receives the data current at the time of the call.
			listener.dataReceived(data);
		}
	}

	public void fireCsarTasksReceived() {
		for (CsarDataListener listener : csarDataListeners) {
			listener.tasksReceived(tasks);
		}
	}

	public void fireRoastsUploaded(int count) {
		for (CsarDataListener listener : csarDataListeners) {
			listener.roastsUploaded(count);
		}
	}
}
