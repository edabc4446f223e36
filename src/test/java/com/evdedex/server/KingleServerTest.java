package com.evdedex.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The service host, started as its own process with the shipped config, stops the platform when it is
 * stopped with SIGTERM.
 */
public class KingleServerTest {

    @Test(timeout = 120000)
    public void hostStopsThePlatformOnSigterm() throws Exception {
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), KingleServer.class.getName(),
                "src/main/webapp/WEB-INF/kingle.xml").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            // Reading until the init line waits for startup and keeps the pipe drained so the host
            // never blocks on output. A null here means the host exited first.
            while ((line = out.readLine()) != null && !line.contains("YacusServer init wasted"))
                log.append(line).append('\n');
            host.toHandle().destroy(); // SIGTERM, keeping the output open
            // The stop line is printed while the host shuts down, so the output is read to its
            // end.
            while ((line = out.readLine()) != null)
                log.append(line).append('\n');
            assertTrue(log.toString(), log.toString().contains("YacusServer stoping"));
        } finally {
            // Runs on failure or timeout too, so no host process outlives the test.
            host.destroyForcibly();
        }
    }
}
