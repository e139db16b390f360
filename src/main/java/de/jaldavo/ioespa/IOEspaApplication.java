package de.jaldavo.ioespa;

import de.jaldavo.ioespa.services.StarterService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class IOEspaApplication {

	/** So lange beantwortet der alte Kontext noch die Seite, auf die nach einem Neustart weitergeleitet wird (mit ihrer Meldung) */
	public static final long RESTART_DELAY_IN_MS = 2000;

	private static ConfigurableApplicationContext context;
	private static String[] arguments;

	public static void main(String[] args) {
		arguments = args;
		start();
	}

	private static void start() {
		context = SpringApplication.run(IOEspaApplication.class, arguments);
		context.getBean(StarterService.class).init();
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * Schließt den Spring-Kontext nach RESTART_DELAY_IN_MS und startet ihn mit denselben Argumenten neu
	 */
	public static void restart() {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(RESTART_DELAY_IN_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			context.close();
			start();
		}, "restart");
		thread.setDaemon(false);
		thread.start();
	}
}
