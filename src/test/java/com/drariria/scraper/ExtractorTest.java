/*
 * Serves one fixed HTML page from an in-process HTTP server on a free port and passes its base URL
 * to a scraper built from CONFIG. It starts the scraper, waits for its status to reach 3, then
 * reads the variables the scraper defined. The configuration fetches the page once into page and
 * derives title, prices and result from that variable.
 */
package com.drariria.scraper;

import static org.junit.Assert.assertEquals;

import com.drariria.scraper.runtime.ScraperContext;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A scraper configuration runs in its own thread against a page served on 127.0.0.1 and leaves
 * the extracted values as variables of its context.
 */
public class ExtractorTest {
    /**
     * prices emits the template once per regex match, so price:12 and price:30 give 12;30;. The
     * script stores a JSON count of that list, here 2, under result.
     */
    private static final String CONFIG = "<config charset='UTF-8'>"
            + "<var-def name='page'><http url='${base}/offers.html'/></var-def>"
            + "<var-def name='title'><xpath expression='//h1/text()'><var name='page'/></xpath></var-def>"
            + "<var-def name='prices'><regexp><regexp-pattern>price:(\\d+)</regexp-pattern>"
            + "<regexp-source><var name='page'/></regexp-source>"
            + "<regexp-result><template>${_1};</template></regexp-result></regexp></var-def>"
            + "<script><![CDATA[ SetContextVar(\"result\", \"{\\\"count\\\":\" + prices.toList().size() + \"}\"); ]]></script>"
            + "</config>";

    @Test
    public void scraperExtractsVariablesFromLocalPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offers.html", ex -> {
            byte[] page = "<html><body><h1>Offers</h1><p>price:12</p><p>price:30</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The content length equals the byte count, so the response body is exactly the page.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            Extractor extractor = new Extractor(CONFIG);
            extractor.init(System.getProperty("java.io.tmpdir"));
            Map<String, String> params = new HashMap<String, String>();
            params.put("base", "http://127.0.0.1:" + server.getAddress().getPort());
            // Supplies base for ${base} in the http URL, before run starts the scraper.
            extractor.setInitParams(params);
            extractor.run();
            // Polls at most 100 times at 50 ms, about five seconds, because the scraper runs on
            // its own thread; the assertion below fails if status has not reached 3 by then.
            for (int i = 0; i < 100 && extractor.getScraperStatus() < 3; i++)
                Thread.sleep(50);
            assertEquals(3, extractor.getScraperStatus());

            ScraperContext context = extractor.getScraper().getContext();
            assertEquals("Offers", context.get("title").toString());
            assertEquals("12;30;", context.get("prices").toString());
            assertEquals("{\"count\":2}", context.get("result").toString());
        } finally {
            // Stops the server with no delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
