package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.util.Comparator;

/**
 * Oldest file first (last modified time), then by name.
 */
public class FileComparator implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		int result = Long.compare(file1.lastModified(), file2.lastModified());
		return result != 0 ? result : file1.getName().compareTo(file2.getName());
	}
}
