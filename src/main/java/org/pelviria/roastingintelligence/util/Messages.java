package org.pelviria.roastingintelligence.util;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pelviria.util.model.Unit;

/**
 * gettext-style translations: the English text is the msgid, looked up for the current default
 * locale in the bundle "Messages" (Messages_es in the unnamed package holds the Spanish). English
 * has no bundle file, so an empty root bundle answers and every msgid stands for itself.
 */
public final class Messages {

	private static final Log _log = LogFactory.getLog(Messages.class);

	public static final String BUNDLE_NAME = "Messages";

	/** gettext joins a context and its msgid with EOT. */
	public static final String CONTEXT_SEPARATOR = "\u0004";

	private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {

		@Override
		public List<String> getFormats(String baseName) {
			return FORMAT_DEFAULT;
		}

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			// English must not fall back to the bundle of another default locale.
			return null;
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
				boolean reload) throws IllegalAccessException, InstantiationException, java.io.IOException {
			ResourceBundle bundle = super.newBundle(baseName, locale, format, loader, reload);
			if (bundle == null && Locale.ROOT.equals(locale) && "java.properties".equals(format)) {
				return new ListResourceBundle() {
					@Override
					protected Object[][] getContents() {
						return new Object[0][];
					}
				};
			}
			return bundle;
		}
	};

	private Messages() {
	}

	/**
	 * The bundle of the current default locale.
	 */
	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CONTROL);
	}

	/**
	 * A bundle whose keys are the constant names of the enum; each answers the translation of the
	 * constant's toString(), e.g. CELSIUS gives "Celsius".
	 */
	public static <E extends Enum<E>> ResourceBundle forEnum(Class<E> enumClass) {
		AliasResourceBundle bundle = new AliasResourceBundle(getBundle());
		for (E constant : enumClass.getEnumConstants()) {
			bundle.alias(constant).to(constant.toString());
		}
		return bundle;
	}

	/**
	 * Measure and event keys (see Measures and Defaults.EVENTS) and source factory class names are
	 * shown through m_: each is an alias of its display text.
	 */
	private static final String[][] ALIASES = { { "beanTemperature", "Bean temp." },
			{ "exhaustTemperature", "Exhaust" }, { "burnerTemperature", "Burner temp." },
			{ "inletTemperature", "Inlet temp." }, { "stackTemperature", "Stack temp." },
			{ "returnTemperature", "Return temp." }, { "afterburnerTemperature", "Afterburner" },
			{ "afterburnerTemperature2", "Afterburner 2" }, { "drumTemperature", "Drum temp." },
			{ "otherTemperature", "Other temp." }, { "ambientTemperature", "Ambient temp." },
			{ "drumPressure", "Drum pressure" }, { "drumSpeed", "Drum speed" }, { "fanSpeed", "Fan speed" },
			{ "gas", "Gas" }, { "gasPressure", "Gas pressure" }, { "airflow", "Airflow" },
			{ "gasControl", "Gas control" }, { "airflowControl", "Airflow control" },
			{ "drumPressureControl", "Drum pressure control" }, { "drumSpeedControl", "Drum speed control" },
			{ "endTemperature", "End temperature" }, { "roastValue", "Roast value 1" },
			{ "roastValue2", "Roast value 2" }, { "roastColor", "Roast color" }, { "duration", "Duration" },
			{ "developmentTime", "Development time" }, { "startWeight", "Start weight" },
			{ "endWeight", "End weight" }, { "weightLoss", "Weight loss" }, { "firstCrack", "First crack" },
			{ "secondCrack", "Second crack" }, { "turningPoint", "Turning point" },
			{ "colorChange", "Color change" }, { "GiesenPlcSourceFactory", "Giesen PLC" } };

	public static final String PASSWORD_FORGOTTEN_MESSAGE = m_("Wrong username and/or password!") + " "
			+ m_("Forgot your password?");

	public static String m_(String msgid) {
		for (String[] alias : ALIASES) {
			if (alias[0].equals(msgid)) {
				msgid = alias[1];
				break;
			}
		}
		String text = lookup(getBundle(), msgid);
		return text != null ? text : msgid;
	}

	/**
	 * Translates, then fills {0}, {1}, ... with MessageFormat. Without arguments the text is left
	 * as is, so apostrophes in it stay.
	 */
	public static String m_(String msgid, Object... args) {
		String text = m_(msgid);
		if (args == null || args.length == 0) {
			return text;
		}
		return new MessageFormat(text, Locale.getDefault()).format(args);
	}

	/**
	 * The translated symbol of a unit, e.g. "°C"; empty for a measure without unit.
	 */
	public static String m_(Unit unit) {
		return unit != null ? m_(unit.getSymbol()) : "";
	}

	/**
	 * An enum constant or other object translated by its text (toString()).
	 */
	public static String m_(Object value) {
		return m_(String.valueOf(value));
	}

	public static String c_(String context, String msgid) {
		String text = lookup(getBundle(), context + CONTEXT_SEPARATOR + msgid);
		return text != null ? text : msgid;
	}

	/**
	 * The plural form for n, with n filled in for {0}. Plural entries of a gettext bundle are
	 * String arrays keyed by the singular; they are reached through its public lookup(String) and
	 * static pluralEval(long). Untranslated, n == 1 picks the singular.
	 */
	public static String p_(String msgid, String msgidPlural, long n) {
		String text = n == 1 ? msgid : msgidPlural;
		ResourceBundle bundle = getBundle();
		try {
			Method lookup = bundle.getClass().getMethod("lookup", String.class);
			Object found = lookup.invoke(bundle, msgid);
			if (found instanceof String[]) {
				String[] forms = (String[]) found;
				int index = ((Number) bundle.getClass().getMethod("pluralEval", long.class).invoke(null, n)).intValue();
				if (index >= 0 && index < forms.length) {
					text = forms[index];
				}
			} else if (found instanceof String) {
				text = (String) found;
			}
		} catch (NoSuchMethodException ex) {
			// not a gettext bundle (English): keep the untranslated form
		} catch (ReflectiveOperationException ex) {
			_log.warn("Error looking up plural " + msgid, ex);
		}
		return new MessageFormat(text, Locale.getDefault()).format(new Object[] { n });
	}

	private static String lookup(ResourceBundle bundle, String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : null;
	}
}
