// Stand-in for the JODConverter 3 DocumentFormat (renamed package com.calveza.xdoc; that version is not on
// Maven Central): a format of org.jodconverter's registry.
package com.calveza.xdoc.document;

public class DocumentFormat {

	private final org.jodconverter.core.document.DocumentFormat format;

	DocumentFormat(org.jodconverter.core.document.DocumentFormat format) {
		this.format = format;
	}

	public String getMediaType() {
		return format.getMediaType();
	}
}
