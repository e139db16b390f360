/*
 * Builds the print-mode system status. It takes the base response from StatusInfoService and adds
 * whether the FRP service runs, the printer list, the MQTT subscriber state and running jobs. It
 * reports ERROR overall when the base status is already ERROR or no enabled printer exists.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.StatusInfoService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Profile("print")
public class IOPrintStatusInfoService {

	private final MqttService mqttService;
	private final StatusInfoService statusInfoService;
	private final PrinterService printerService;
	private final ExecuteCommandHelper commandHelper;

	public IOPrintStatusInfoService(MqttService mqttService, StatusInfoService statusInfoService,
	                                PrinterService printerService, ExecuteCommandHelper commandHelper) {

		this.mqttService = mqttService;
		this.statusInfoService = statusInfoService;
		this.printerService = printerService;
		this.commandHelper = commandHelper;
	}

	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "dont need this")
	public StatusResponse getSystemStatus() {
		StatusResponse statusResponse = statusInfoService.getSystemStatus();

		statusResponse.setFrpRunning(commandHelper.isServiceRunning(ExecuteCommandHelper.FRP_SERVICE_NAME));
		// Printers must be set before the next line, which reads them back from the response to
		// derive the status.
		statusResponse.setPrinters(printerService.getPrinterStatusList());
		statusResponse.setStatus(updateStatus(statusResponse.getStatus(), statusResponse.getPrinters()));
		statusResponse.setSubscriber(mqttService.isSubscriber());
		statusResponse.setJobs(printerService.getRunningJobs());

		return statusResponse;
	}

	/**
	 * Status auf ERROR setzen, wenn er bereits ERROR ist oder kein aktivierter Drucker vorhanden ist.
	 */
	private ESystemStatus updateStatus(ESystemStatus status, List<PrinterStatusResponse> printers) {
		if (ESystemStatus.ERROR.equals(status)) {
			return ESystemStatus.ERROR;
		}

		// A null or empty printer list counts as an error.
		if(CollectionUtils.isEmpty(printers)) {
			return ESystemStatus.ERROR;
		}

		// For example, two printers that are both disabled give ERROR, while one enabled printer
		// out of three gives OK.
		if(printers.stream().filter(PrinterStatusResponse::getEnable).findAny().isEmpty()) {
			return ESystemStatus.ERROR;
		}

		// Any other incoming status, not only OK, ends as OK here.
		return ESystemStatus.OK;
	}
}
