// Stand-in for the JODConverter 3 OfficeManager (renamed package com.calveza.xdoc; that version is not on
// Maven Central): starts and stops LibreOffice through org.jodconverter's LocalOfficeManager.
package com.calveza.xdoc.office;

public class OfficeManager {

	final org.jodconverter.core.office.OfficeManager delegate;

	OfficeManager(org.jodconverter.core.office.OfficeManager delegate) {
		this.delegate = delegate;
	}

	public org.jodconverter.core.office.OfficeManager getDelegate() {
		return delegate;
	}

	public void start() {
		try {
			delegate.start();
		} catch (org.jodconverter.core.office.OfficeException e) {
			throw new OfficeException("failed to start the office process", e);
		}
	}

	public void stop() {
		try {
			delegate.stop();
		} catch (org.jodconverter.core.office.OfficeException e) {
			throw new OfficeException("failed to stop the office process", e);
		}
	}
}
