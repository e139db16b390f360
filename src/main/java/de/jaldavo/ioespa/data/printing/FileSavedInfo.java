/*
 * Outcome of saving a file: whether it succeeded, and the saved file, which FileService leaves
 * null on failure.
 */
package de.jaldavo.ioespa.data.printing;

import java.io.File;

public class FileSavedInfo {

	private final boolean saved;
	private final File file;

	public FileSavedInfo(boolean saved, File file) {
		this.saved = saved;
		this.file = file;
	}

	public boolean isSaved() {
		return saved;
	}

	public File getFile() {
		return file;
	}
}
