/*
 * Checks that FileService.save prunes stored PDFs by age: three files are saved a minute apart,
 * the last with 2 as its final argument, and only the two newest may remain, listed newest first.
 */
package de.jaldavo.ioespa.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class FileServiceTest {

	@Test
	void keepsOnlyTheNewestFiles() {
		// The folder is cleared first so that PDFs from earlier runs cannot count toward the two
		// that must remain.
		FileSystemUtils.deleteRecursively(FileService.PDF_FOLDER);
		FileService fileService = new FileService();
		ZonedDateTime now = ZonedDateTime.now();
		fileService.save("a", new byte[] { 1 }, now.minusMinutes(2), 10);
		fileService.save("b", new byte[] { 2 }, now.minusMinutes(1), 10);
		fileService.save("c", new byte[] { 3 }, now, 2);

		List<String> kept = fileService.getAllPdfFiles().stream().map(File::getName).collect(Collectors.toList());
		assertEquals(2, kept.size());
		assertTrue(kept.get(0).endsWith("_c.pdf") && kept.get(1).endsWith("_b.pdf"), kept.toString());
	}
}
