/*
 * Active only under the "print" profile. It serves a page listing the stored PDF files and streams
 * a single file from config/pdfs as a download. getFilesPage fills the view model from FileService
 * and the credentials. getFile sets download headers and then copies the file's bytes straight
 * into the response body.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.FileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@Profile("print")
public class FilesController {

	private static final Logger log = LoggerFactory.getLogger(FilesController.class);

	private final IOCredentials credentials;
	private final FileService fileService;

	public FilesController(IOCredentials credentials, FileService fileService) {
		this.credentials = credentials;
		this.fileService = fileService;
	}

	/**
	 * Headers and status must be set before any body bytes are written, because writing commits
	 * the response.
	 */
	@GetMapping("/files/{fileName}")
	public void getFile(HttpServletResponse response, @PathVariable String fileName) throws IOException {
		// The header echoes the requested name exactly as it arrived, while the disk lookup below
		// uses only its last path element.
		response.setHeader("Content-Disposition", String.format("attachment;filename=%s", fileName));
		response.setContentType("application/octet-stream");
		response.setStatus(HttpServletResponse.SC_OK);

		// only the plain file name is used, so the lookup stays inside the pdf folder
		File file = new File("config/pdfs/" + new File(fileName).getName());
		// A missing file raises FileNotFoundException, which propagates out of the method after
		// the headers were already set.
		try (FileInputStream in = new FileInputStream(file)) {
			OutputStream out = response.getOutputStream();
			IOUtils.copy(in, out);
			// Closing the output ends the response body. The input stream is closed by
			// try-with-resources even if the copy fails.
			out.close();
		}
	}

	@GetMapping("/files")
	public String getFilesPage(Model model, RedirectAttributes redirAttrs) {
		model.addAttribute("appName", EAppName.IOPrint);
		model.addAttribute("folderInfo", fileService.getFolderInfo());
		model.addAttribute("files", fileService.getAllPdfFiles());
		// The flag is true while the stored credentials still carry their initial password, so the
		// page can flag it.
		model.addAttribute("defaultPassword", !credentials.isWasChanged());
		return "files";
	}
}
