/*
 * Runs one scraper's execute on its own thread, reporting any exception to the scraper's error
 * listeners and printing it.
 */
package com.drariria.scraper;

import com.drariria.scraper.runtime.Scraper;

public class ScraperExecutionThread extends Thread {

	private Scraper scraper;

	public ScraperExecutionThread(Scraper scraper) {
		this.scraper = scraper;
	}

	@Override
	public void run() {
		try {
			scraper.execute();
		} catch (Exception ex) {
			scraper.informListenersAboutError(ex);
			ex.printStackTrace();
		}
	}

}
