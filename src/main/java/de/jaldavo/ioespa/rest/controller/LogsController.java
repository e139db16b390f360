/*
 * Delivers every file in the relative logs folder as one zip download, encrypted with the
 * configured zip password when one is set. getLogs sets the download headers and has zipLogs build
 * the archive in a temp file. It then copies that file into the response and deletes it
 * afterwards.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LogsController {

    private final IOCredentials credentials;
    
    private final Logger logger = LoggerHelper.getLogger(getClass());

    public LogsController(IOCredentials credentials) {
        this.credentials = credentials;
    }

    @GetMapping("/logs")
    public void getLogs(HttpServletResponse response) throws IOException {
        // Headers and status are set before anything is written, because they can no longer change
        // once the response body has been committed.
        response.setHeader("Content-Disposition", "attachment;filename=\"" + "logs.zip" + "\"");
        response.setContentType("application/octet-stream");
        response.setStatus(HttpServletResponse.SC_OK);

        File zip = zipLogs();
        try (FileInputStream in = new FileInputStream(zip)) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.close();
        } finally {
            // Runs even when copying fails, so temp archives do not pile up. A failed delete is
            // only logged.
            boolean deleted = zip.delete();
            logger.debug("ZIP delete: {}", deleted);
        }
    }

    private File zipLogs() throws IOException {
        // The path is relative to the working directory. listFiles returns null when the folder is
        // missing or is not a directory, and that case is reported as an exception.
        File[] logFiles = new File("logs").listFiles();
        if (logFiles == null) {
        	logger.warn("Der Ordner \"logs\" wurde nicht gefunden");
            throw new NullPointerException("Keine Logs gefunden");
        }
        
        logger.trace("Logdateien werden in ZIP verpackt");

        // createTempFile reserves a unique name by creating an empty file. That file is deleted so
        // the ZipFile starts from an absent path rather than an existing empty file.
        File output = File.createTempFile("logs", ".zip");
        if (output.exists()) {
            boolean deleted = output.delete();
            logger.debug("{} deleted: {}", output.getAbsolutePath(), deleted);
        }

        String zipPassword = credentials.getZipPassword();
        ZipFile zipFile;
        ZipParameters zipParameters = new ZipParameters();

        // A null or whitespace-only password produces an unencrypted archive. Otherwise every
        // entry is encrypted with standard zip encryption under that password.
        if (StringUtils.isNotBlank(zipPassword)) {
        	logger.trace("Zip-Archiv mit Passwort erstellt");
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipFile = new ZipFile(output, zipPassword.toCharArray());
        } else {
        	logger.trace("Zip-Archiv ohne Passwort erstellt");
            zipFile = new ZipFile(output);
        }

        try {
            for (File logFile : logFiles) {
                zipFile.addFile(logFile, zipParameters);
            }
        } finally {
            // Closed in finally so the archive is released even if adding a file fails.
            zipFile.close();
        }

        return output;
    }

}
