/*
 * Checks that FilePersister writes unsent roasts to an outbox, named after their start time, and
 * moves them to the sent directory after upload. A roast already marked as synced is written over
 * its copy in sent instead. Other JSON files in the outbox are kept out of the upload list by the
 * roast file filter.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.RoastFilters;

class FilePersisterTest {

	@TempDir
	File dir;

	@Test
	void roastGoesToTheOutboxAndAfterUploadToSent() throws IOException {
		File outbox = new File(dir, "outbox");
		File sent = new File(dir, "sent");
		// The version passed in is the one the JSON writer stamps into the saved files.
		FilePersister persister = new FilePersister(new Version("2.1.0"), outbox, sent);

		Roast roast = JsonTest.roast();
		// GregorianCalendar months count from 0, and the milliseconds are set separately. The file
		// name checked below encodes date, time and three-digit milliseconds.
		GregorianCalendar start = new GregorianCalendar(2026, 0, 2, 13, 4, 5);
		start.set(GregorianCalendar.MILLISECOND, 67);
		roast.setStartDate(start.getTime());
		persister.persist(roast);
		// Copies of the preferences also wait in the outbox, but they are no roasts.
		Files.writeString(new File(outbox, "preferences.json").toPath(), "{}");

		File file = new File(outbox, "20260102_130405_067.json");
		assertArrayEquals(new File[] { file }, persister.getFilesToUpload(RoastFilters.FILE_FILTER));
		// Reading the file back proves the whole roast was written, not just the file created.
		assertEquals(roast.getStartDate(), new JsonReader().readRoast(new FileReader(file)).getStartDate());

		// Moving the file removes it from the upload list and leaves a file of the same name in
		// sent.
		persister.moveToSent(file);
		assertEquals(0, persister.getFilesToUpload(RoastFilters.FILE_FILTER).length);
		File sentFile = new File(sent, file.getName());
		assertTrue(sentFile.isFile());

		// A synced roast is written over its copy in sent.
		roast.setSynced(true);
		roast.setNotes("edited");
		// Because the roast is marked synced, persisting writes to sent and leaves the outbox
		// empty.
		persister.persist(roast);
		assertEquals(0, persister.getFilesToUpload(RoastFilters.FILE_FILTER).length);
		assertEquals("edited", new JsonReader().readRoast(new FileReader(sentFile)).getNotes());
	}
}
