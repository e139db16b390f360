/*
 * Builds a test-page PDF describing system status. It reads a StatusResponse from
 * IOPrintStatusInfoService and copies its fields into report parameters, together with the current
 * Berlin date and time. It then compiles the classpath template /testReportTemplate.jrxml, fills
 * it and exports the result to a new temp file, which it returns. Every step, including the
 * template compilation, repeats on each call.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.data.printing.PrinterStatusPreparedForPdf;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
@SuppressFBWarnings("UI_INHERITANCE_UNSAFE_GETRESOURCE")
public class TestService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final IOPrintStatusInfoService statusInfoService;

    /**
     * Day.month.year for the date; hour:minute:second followed by the zone's short name for the
     * time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss z");

    public TestService(
            IOPrintStatusInfoService statusInfoService
    ) {
        this.statusInfoService = statusInfoService;
    }

    public File getTestPdf() throws  JRException, IOException {
        StatusResponse statusResponse = statusInfoService.getSystemStatus();

        // Parameter for report
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("STATUS", statusResponse.getStatus().name());
        parameters.put("currentTimestamp", statusResponse.getCurrentTimestamp());
        parameters.put("ip", statusResponse.getIp());
        parameters.put("lastNtpSync", statusResponse.getLastNtpSync());
        parameters.put("javaVersion", statusResponse.getJavaVersion());
        parameters.put("springVersion", statusResponse.getSpringVersion());
        parameters.put("version", statusResponse.getIoespaVersion());
        parameters.put("uptime", statusResponse.getUptime());
        parameters.put("isMqttActive", statusResponse.isMqttActive());
        parameters.put("isMqttConnected", statusResponse.isMqttConnected());
        parameters.put("isSubscriber", statusResponse.isSubscriber());
        parameters.put("isFrpRunning", statusResponse.isFrpRunning());
        // Berlin is used whatever the system default zone is, so the z pattern prints that zone's
        // abbreviation.
        ZonedDateTime dateTime = new Date().toInstant().atZone(ZoneId.of("Europe/Berlin"));
        parameters.put("date", dateTime.format(DATE_FORMAT));
        parameters.put("time", dateTime.format(TIME_FORMAT));
        List<PrinterStatusPreparedForPdf> printerStatusPreparedForPdfs = statusResponse.getPrinters().stream().map(PrinterStatusPreparedForPdf::new)
                .collect(Collectors.toList());
        // Printer rows go in as a bean collection data source under "printers" for the template to
        // iterate; the main report is filled with an empty data source, so all its other values
        // come from these parameters.
        parameters.put("printers", new JRBeanCollectionDataSource(printerStatusPreparedForPdfs));
        logger.debug("Testausdruck info ready {}", statusResponse);

        // Load page template
        JasperReport jasperReport;
        // The template comes from the classpath root, and the stream is closed once compilation
        // finishes; getResourceAsStream returns null when the resource is missing.
        try (InputStream templateStream = this.getClass().getResourceAsStream("/testReportTemplate.jrxml")) {
            logger.debug("Template file '/testReportTemplate.jrxml' successfully found");

            // Compile, fill and export report
            jasperReport = JasperCompileManager.compileReport(templateStream);
        }
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, new JREmptyDataSource());
        JRPdfExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        // The exporter's hash only varies the prefix, and createTempFile still makes the name
        // unique; nothing here deletes the file, so the caller owns it.
        File tmp = File.createTempFile("testReport" + exporter.hashCode(), ".pdf");
        logger.debug("TempFile created at path {}", tmp.getAbsolutePath());
        exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, tmp.getAbsolutePath());
        exporter.exportReport();

        return tmp;
    }

}
