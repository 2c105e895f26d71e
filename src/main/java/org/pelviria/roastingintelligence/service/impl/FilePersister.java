/*
 * Stores roasts as JSON files in two folders. persist writes into the outbox until the roast is
 * synced and into sent afterwards. getFilesToUpload lists the outbox, and moveToSent shifts an
 * uploaded file across. Both folders are created at construction if missing.
 */
package org.pelviria.roastingintelligence.service.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;

/**
 * Writes each roast as a JSON file named after its start date (yyyyMMdd_HHmmss_SSS.json).
 */
public class FilePersister implements RoastPersister {

	private static final Log _log = LogFactory.getLog(FilePersister.class);

	private final JsonWriter jsonWriter;

	private final File outboxDirectory;

	private final File sentDirectory;

	public FilePersister(Version version, File outboxDirectory, File sentDirectory) {
		this.jsonWriter = new JsonWriter(version);
		this.outboxDirectory = outboxDirectory;
		this.sentDirectory = sentDirectory;
		outboxDirectory.mkdirs();
		sentDirectory.mkdirs();
	}

	@Override
	public void persist(Roast roast) throws IOException {
		// The same start date gives the same name, so a roast written again replaces its earlier
		// file; %tL adds the milliseconds.
		String name = String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate());
		File file = new File(roast.isSynced() ? sentDirectory : outboxDirectory, name);
		_log.info("Writing roast " + file);
		// JsonWriter closes the FileWriter once it has written.
		jsonWriter.write(new FileWriter(file, Defaults.CHARSET), roast);
	}

	@Override
	public File[] getFilesToUpload(FileFilter filter) {
		return outboxDirectory.listFiles(filter);
	}

	@Override
	public void moveToSent(File file) throws IOException {
		// REPLACE_EXISTING lets a file already present in sent be overwritten.
		Files.move(file.toPath(), new File(sentDirectory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
