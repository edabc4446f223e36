// Stand-in for the JODConverter 3 DefaultOfficeManagerConfiguration (renamed package com.calveza.xdoc; that
// version is not on Maven Central): collects the settings and builds org.jodconverter's LocalOfficeManager.
package com.calveza.xdoc.office;

import java.io.File;

import org.jodconverter.local.office.LocalOfficeManager;

public class DefaultOfficeManagerConfiguration {

	private final LocalOfficeManager.Builder builder = LocalOfficeManager.builder();

	public DefaultOfficeManagerConfiguration setPortNumber(int port) {
		builder.portNumbers(port);
		return this;
	}

	public DefaultOfficeManagerConfiguration setOfficeHome(String officeHome) {
		builder.officeHome(officeHome);
		return this;
	}

	public DefaultOfficeManagerConfiguration setTemplateProfileDir(File dir) {
		builder.templateProfileDir(dir);
		return this;
	}

	public DefaultOfficeManagerConfiguration setTaskExecutionTimeout(long ms) {
		builder.taskExecutionTimeout(ms);
		return this;
	}

	public DefaultOfficeManagerConfiguration setTaskQueueTimeout(long ms) {
		builder.taskQueueTimeout(ms);
		return this;
	}

	public OfficeManager buildOfficeManager() {
		return new OfficeManager(builder.build());
	}
}
