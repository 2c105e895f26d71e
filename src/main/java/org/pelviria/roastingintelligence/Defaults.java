package org.pelviria.roastingintelligence;

import java.awt.Color;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;

/**
 * Application constants.
 */
public final class Defaults {

	/** Charset of the JSON files (preferences, machine, cache). */
	public static final Charset CHARSET = StandardCharsets.UTF_8;

	/** Arabic is shown in the default font instead of the bundled monospace font. */
	public static final Locale LOCALE_ARABIC = new Locale("ar");

	/** Links menu: URIs resolved against the server URI, with their labels at the same index. */
	public static final String[] LINK_URLS = { "/" };

	public static final String[] LINK_LABELS = { "C-SAR" };

	public static final Color COLOR_COMMENTS = new Color(96, 96, 96);

	// Roast phase areas of the chart, translucent so the curves stay visible.
	public static final Color COLOR_DRYING = new Color(255, 220, 0, 48);

	public static final Color COLOR_MAILLARD = new Color(255, 140, 0, 48);

	public static final Color COLOR_DEVELOPMENT = new Color(140, 70, 20, 48);

	/** Event keys of comments; sorted, as they are searched with Arrays.binarySearch. */
	public static final String[] EVENTS = { "airflow", "colorChange", "firstCrack", "gas", "secondCrack",
			"turningPoint" };

	/** Events taken over from the reference roast automatically; sorted. */
	public static final String[] EVENTS_AUTO_MARK = { "colorChange", "firstCrack", "secondCrack" };

	/** Measurement source factories, created and registered at start in this order. */
	public static final Class<?>[] SOURCE_FACTORIES = { DemoSourceFactory.class, IpXenakisPlcSourceFactory.class,
			GiesenPlcSourceFactory.class };

	private Defaults() {
	}
}
