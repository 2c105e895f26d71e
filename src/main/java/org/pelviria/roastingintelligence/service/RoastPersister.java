package org.pelviria.roastingintelligence.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.pelviria.roastingintelligence.model.Roast;

/**
 * Keeps finished roasts as files: new ones wait in an outbox for the upload, uploaded ones are
 * moved to the sent folder.
 */
public interface RoastPersister {

	/**
	 * Writes the roast into the outbox, or over its copy in sent once it is synced.
	 */
	void persist(Roast roast) throws IOException;

	/**
	 * The outbox files waiting for upload.
	 */
	File[] getFilesToUpload(FileFilter filter);

	/**
	 * Moves an uploaded outbox file to sent.
	 */
	void moveToSent(File file) throws IOException;
}
