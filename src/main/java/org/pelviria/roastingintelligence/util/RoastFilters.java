package org.pelviria.roastingintelligence.util;

import java.io.FileFilter;

/**
 * File filters for the roast files written by the persister.
 */
public final class RoastFilters {

	/**
	 * Roast files, named after their start date: yyyyMMdd_HHmmss_SSS.json.
	 */
	public static final FileFilter FILE_FILTER = file -> file.isFile() && file.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.json");

	private RoastFilters() {
	}
}
