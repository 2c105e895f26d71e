/*
 * Maps the account, flags, hints and selected profile between a java.util.prefs node and the
 * application model. load fills the model and additionally imports a legacy locale and legacy
 * channel nodes. save writes back only the account, flags, hints and profile id, then flushes. A
 * null value always removes its key instead of being stored. getArray and setArray use
 * comma-joined text that other classes can keep under keys of their own.
 */
package org.pelviria.roastingintelligence;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The legacy java.util.prefs node: account, flags, hints and small selections of the user, and the
 * language and channel configuration of versions that had no preferences.json.
 */
public class PreferencesStore {

	private static final Log _log = LogFactory.getLog(PreferencesStore.class);

	private static final String PREF_USER_NAME = "userName";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_REMEMBER_PASSWORD = "rememberPassword";
	private static final String PREF_READ_ONLY_CONNECTION = "readOnlyConnection";
	private static final String PREF_HINTS = "hints";
	private static final String PREF_SELECTED_PROFILE_ID = "selectedProfileId";
	/**
	 * Child node holding one node per legacy channel with the keys name, index and sourceFactory.
	 */
	private static final String NODE_CHANNELS = "channels";

	private final Preferences _preferences;

	private final AppModel _appModel;

	/**
	 * The node is kept as given, and getPreferences hands out the same node so others can store
	 * keys in it.
	 */
	public PreferencesStore(Preferences preferences, AppModel appModel) {
		_preferences = preferences;
		_appModel = appModel;
	}

	public Preferences getPreferences() {
		return _preferences;
	}

	/**
	 * Copies the stored values into the application model.
	 */
	public void load() {
		// The remember flag is read before the password, and the password is taken only while the
		// flag is set.
		_appModel.setUserName(_preferences.get(PREF_USER_NAME, null));
		_appModel.setRememberPassword(_preferences.getBoolean(PREF_REMEMBER_PASSWORD, false));
		if (_appModel.getRememberPassword()) {
			_appModel.setPassword(_preferences.get(PREF_PASSWORD, null));
		}
		_appModel.setReadOnlyConnection(_preferences.getBoolean(PREF_READ_ONLY_CONNECTION, false));
		// Hints are comma-joined text. A missing or empty value adds nothing; "a,b" adds a and b
		// to the hints the model already holds.
		String hints = _preferences.get(PREF_HINTS, "");
		if (!hints.isEmpty()) {
			_appModel.getHints().addAll(Arrays.asList(hints.split(",")));
		}
		// Missing or non-numeric text yields null, leaving no profile selected.
		_appModel.setSelectedProfileId(getLong(PREF_SELECTED_PROFILE_ID));
		// kept unless preferences.json replaces the preferences
		String locale = _preferences.get(RoastingIntelligenceApp.PREF_LOCALE, null);
		if (locale != null) {
			// LocaleUtils accepts forms such as "de" or "de_DE" and throws
			// IllegalArgumentException on a malformed value, which leaves load at this point.
			_appModel.getPreferences().setLocale(LocaleUtils.toLocale(locale));
		}
		loadChannels();
	}

	@SuppressWarnings("unchecked")
	private void loadChannels() {
		try {
			// Without the legacy node, the model's channels are left untouched.
			if (!_preferences.nodeExists(NODE_CHANNELS)) {
				return;
			}
			Preferences channelsNode = _preferences.node(NODE_CHANNELS);
			List<Channel> channels = new ArrayList<>();
			// Channel order comes from the stored index, not from the order of the child names.
			for (String child : channelsNode.childrenNames()) {
				Preferences node = channelsNode.node(child);
				Class<? extends MeasurementSourceFactory> factory = null;
				String factoryName = node.get("sourceFactory", null);
				// The factory is matched by simple class name; an unknown or missing name leaves
				// it null.
				for (Class<?> factoryClass : Defaults.SOURCE_FACTORIES) {
					if (factoryClass.getSimpleName().equals(factoryName)) {
						factory = (Class<? extends MeasurementSourceFactory>) factoryClass;
					}
				}
				// A missing index reads as 0, and a missing name as null.
				channels.add(new Channel(node.get("name", null), node.getInt("index", 0), factory));
			}
			// The list replaces the channels only after every child was read, so a failure never
			// leaves a partial list.
			_appModel.getPreferences().setChannels(channels);
		} catch (BackingStoreException ex) {
			_log.error("Error reading legacy channels", ex);
		}
	}

	/**
	 * Writes the values of the application model back.
	 */
	public void save() {
		put(PREF_USER_NAME, _appModel.getUserName());
		_preferences.putBoolean(PREF_REMEMBER_PASSWORD, _appModel.getRememberPassword());
		// Turning remember off removes a previously stored password.
		put(PREF_PASSWORD, _appModel.getRememberPassword() ? _appModel.getPassword() : null);
		_preferences.putBoolean(PREF_READ_ONLY_CONNECTION, _appModel.isReadOnlyConnection());
		put(PREF_HINTS, _appModel.getHints().isEmpty() ? null : String.join(",", _appModel.getHints()));
		setId(PREF_SELECTED_PROFILE_ID, _appModel.getSelectedProfileId());
		try {
			// Flush writes the node to its backing store; on failure the values are logged but
			// stay in the node in memory.
			_preferences.flush();
		} catch (BackingStoreException ex) {
			_log.error("Error saving preferences", ex);
		}
	}

	private void put(String key, String value) {
		// Preferences.put rejects a null value, so null is turned into a removal.
		if (value != null) {
			_preferences.put(key, value);
		} else {
			_preferences.remove(key);
		}
	}

	private Long getLong(String key) {
		String value = _preferences.get(key, null);
		// isNumeric accepts digits only, so null, "" and "-5" give null; a digit string beyond the
		// Long range throws NumberFormatException.
		return StringUtils.isNumeric(value) ? Long.valueOf(value) : null;
	}

	/**
	 * The Long array stored under the key, null when unset.
	 */
	public <T> T getArray(String key, Class<T> arrayType) {
		String value = _preferences.get(key, null);
		if (value == null) {
			return null;
		}
		// An empty value yields an empty array rather than null. "3,,7" gives [3, null, 7], while
		// split drops trailing empties, so "3,7," gives [3, 7].
		String[] parts = value.isEmpty() ? new String[0] : value.split(",");
		// arrayType must be an array class, such as Long[].class, because its component type sizes
		// the new array.
		Object array = Array.newInstance(arrayType.getComponentType(), parts.length);
		for (int i = 0; i < parts.length; i++) {
			Array.set(array, i, parts[i].isEmpty() ? null : Long.valueOf(parts[i]));
		}
		return arrayType.cast(array);
	}

	/**
	 * Stores the values under the key; null removes it.
	 */
	public void setArray(String key, Long[] values) {
		// StringUtils.join writes null elements as empty parts, which getArray reads back as null.
		put(key, values == null ? null : StringUtils.join(values, ","));
	}

	/**
	 * Stores the id under the key; null removes it.
	 */
	public void setId(String key, Long id) {
		put(key, id == null ? null : id.toString());
	}
}
