package com.evdedex.server;

import com.evdedex.core.KingleSystem;

public class KingleServer {

	public static void main(String[] args) {
		// Stops the services when the host is stopped (SIGTERM, Ctrl-C), before the shutdown hooks run:
		// the logging's own hook would close the log handlers under the stop.
		for (String name : new String[] { "TERM", "INT" })
			sun.misc.Signal.handle(new sun.misc.Signal(name), signal -> {
				serverShutdown(args);
				System.exit(128 + signal.getNumber());
			});
		serverStartup(args);
	}

	public static void serverStartup(String[] args) {
		// The first argument is required; it is exposed as the "yacus_config" system property
		// before startup reads it.
		System.setProperty("yacus_config", args[0]);
		// Runs in the foreground rather than as a daemon when launched from main.
		KingleSystem.setDaemon(false);
		KingleSystem.SERVER_START();
	}

	/**
	 * Arguments are not used.
	 */
	public static void serverShutdown(String[] args) {
		KingleSystem.SERVER_STOP();
	}
}
