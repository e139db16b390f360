/*
 * Writes alarm PDFs into config/pdfs and prunes the folder after each save. File names start with
 * the formatted time, followed by the id. Listing sorts by modification time, newest first, and
 * pruning keeps the first keep entries of that list and deletes the rest.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.printing.FileSavedInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.controller.ioprint.FileSystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Gespeicherte Alarm-PDFs in config/pdfs
 */
@Service
public class FileService {

    public static final File PDF_FOLDER = new File("config/pdfs");
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final Logger logger = LoggerHelper.getLogger(getClass());

    public FileSavedInfo save(String id, byte[] pdf, ZonedDateTime time, long keep) {
        // Names follow yyyy-MM-dd_HH-mm-ss_<id>.pdf; getName keeps only the last path segment of
        // the id, so "a/b" becomes "b", and a null id becomes the text "null".
        File file = new File(PDF_FOLDER, time.format(FILE_TIME) + "_" + new File(String.valueOf(id)).getName() + ".pdf");
        try {
            Files.createDirectories(PDF_FOLDER.toPath());
            Files.write(file.toPath(), pdf);
            logger.info("PDF gespeichert: {}", file.getAbsolutePath());
        } catch (IOException e) {
            logger.error("PDF konnte nicht gespeichert werden: {}", file.getAbsolutePath(), e);
            // On failure nothing is pruned and the result carries no file.
            return new FileSavedInfo(false, null);
        }
        deleteOldFile(keep);
        return new FileSavedInfo(true, file);
    }

    /**
     * Behält die neuesten Dateien und löscht die übrigen
     */
    public void deleteOldFile(long keep) {
        // With keep 3 and five PDFs, the two oldest are deleted; keep 0 deletes all of them,
        // including a file just saved, and a negative keep makes skip throw
        // IllegalArgumentException.
        getAllPdfFiles().stream().skip(keep).forEach(file -> {
            boolean deleted = file.delete();
            logger.info("Alte Datei {} gelöscht: {}", file.getName(), deleted);
        });
    }

    /** @return die PDFs, die neueste zuerst */
    public List<File> getAllPdfFiles() {
        File[] files = PDF_FOLDER.listFiles((dir, name) -> name.endsWith(".pdf"));
        // listFiles returns null when the folder does not exist or cannot be read.
        if (files == null) {
            return List.of();
        }
        return Arrays.stream(files)
                .sorted(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed())
                .collect(Collectors.toList());
    }

    public FileSystemInfo getFolderInfo() {
        return new FileSystemInfo(PDF_FOLDER.getPath(), PDF_FOLDER.getTotalSpace(), PDF_FOLDER.getFreeSpace());
    }
}
