// Stand-in for the JODConverter 3 DocumentFormatRegistry (renamed package com.calveza.xdoc; that version is
// not on Maven Central): looks formats up in org.jodconverter's default registry.
package com.calveza.xdoc.document;

import org.jodconverter.core.document.DefaultDocumentFormatRegistry;

public class DocumentFormatRegistry {

	/** The format for a file extension such as "pdf", or null if none is known. */
	public DocumentFormat getFormatByExtension(String extension) {
		org.jodconverter.core.document.DocumentFormat f = DefaultDocumentFormatRegistry.getFormatByExtension(extension);
		return f == null ? null : new DocumentFormat(f);
	}
}
