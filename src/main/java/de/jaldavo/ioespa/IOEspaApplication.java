package de.jaldavo.ioespa;

import de.jaldavo.ioespa.services.StarterService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class IOEspaApplication {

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
	 * Schließt den Spring-Kontext und startet ihn mit denselben Argumenten neu
	 */
	public static void restart() {
		Thread thread = new Thread(() -> {
			context.close();
			start();
		}, "restart");
		thread.setDaemon(false);
		thread.start();
	}
}
