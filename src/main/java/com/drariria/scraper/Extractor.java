/*
 * Wraps one scraper definition: its XML configuration is parsed at construction, either from a
 * given string or from a row read by report id. init builds the Scraper that run then starts on a
 * separate ScraperExecutionThread, so init must come before run, and setInitParams must come
 * before run if variables are needed. Status, stop and pause calls are passed on to the scraper,
 * and dispose drops the references and detaches the log appenders.
 */
package com.drariria.scraper;

import com.drariria.Connection;
import com.drariria.scraper.definition.ScraperConfiguration;
import com.drariria.scraper.runtime.Scraper;
import com.drariria.scraper.runtime.web.HttpClientManager;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class Extractor implements Serializable {

	private Logger logger;
	private Map initParams = null;
	private String name = null;
	private String tabId = null;
	private ScraperConfiguration scraperConfiguration;
	private Scraper scraper;

	public Extractor(String source) {
		loadConfig(source);
	}

	public Extractor(Connection con, String report_id) {


		// The first slot of the query result is read as the name and the second as the XML
		// configuration text.
		Object[] result = con.getLarge(
				"select scraper_name,content from $[plat].scraper_base where object_id=?", new String[] {report_id });
		this.name = result[0].toString();
		String source = result[1].toString();
		loadConfig(source);
	}

	public void loadConfig(String source) {
		InputSource in = new InputSource(new StringReader(source));
		ScraperConfiguration s = new ScraperConfiguration(in);
		this.scraperConfiguration = s;
	}

	public void init(String workingPath) {
		scraper = new Scraper(scraperConfiguration, workingPath);
	}

	public void run() {
		this.run(false, 80, "");
	}

	public String getTabId() {
		return tabId;
	}

	public String getName() {
		return name;
	}

	/**
	 * A paused scraper is woken by notifying the threads waiting on its monitor. A scraper that is
	 * not running is configured and started in a new thread, and a running one is left alone.
	 */
	public void run(boolean ProxyEnabled, int proxyPort, String proxyServer) {
		if (this.scraper != null && this.scraper.getStatus() == Scraper.STATUS_PAUSED) {
			// wake up a waiting scraper
			synchronized (scraper) {
				scraper.notifyAll();
			}
		} else if (this.scraper == null || this.scraper.getStatus() != Scraper.STATUS_RUNNING) {
			scraper.addVariablesToContext(this.initParams);
			if (ProxyEnabled) {
				HttpClientManager httpClientManager = scraper.getHttpClientManager();
				// A positive port sets both host and port; zero or less sets only the host.
				if (proxyPort > 0) {
					httpClientManager.setHttpProxy(proxyServer, proxyPort);
				} else {
					httpClientManager.setHttpProxy(proxyServer);
				}
			}
			scraper.setDebug(false);
			logger = scraper.getLogger();
			ScraperExecutionThread th = new ScraperExecutionThread(this.scraper);
			th.start();
		}
	}

	public Scraper getScraper() {
		return this.scraper;
	}

	public synchronized int getScraperStatus() {
		if (scraper != null) {
			return (scraper.getStatus());
		} else
			return (-1);
	}

	public synchronized void stopScraperExecution() {
		if (scraper != null) {
			scraper.stopExecution();
		}
	}

	public synchronized void pauseScraperExecution() {
		if (scraper != null) {
			scraper.pauseExecution();
		}
	}

	public Map getInitParams() {
		return initParams;
	}

	public void setInitParams(Map initParams) {
		this.initParams = initParams;
	}

	private void releaseScraper() {
		if (scraper != null) {
			scraper.dispose();
			scraper = null;
		}
	}

	public void dispose() {
		if (this.scraper != null) {
			this.scraper = null;
		}
		this.scraperConfiguration = null;
		if (logger != null) {
			logger.removeAllAppenders();
		}
	}
}
