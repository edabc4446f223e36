// Stand-in for the JODConverter 3 OfficeException (renamed package com.calveza.xdoc; that version is not on
// Maven Central): unchecked, as in JODConverter 3; wraps the failures of org.jodconverter (4.x).
package com.calveza.xdoc.office;

public class OfficeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OfficeException(String message, Throwable cause) {
		super(message, cause);
	}
}
