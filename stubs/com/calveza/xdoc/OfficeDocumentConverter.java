// Stand-in for the JODConverter 3 OfficeDocumentConverter (renamed package com.calveza.xdoc; that version is
// not on Maven Central): converts through org.jodconverter's LocalConverter on the given office manager,
// the target format taken from the output file's extension.
package com.calveza.xdoc;

import java.io.File;

import org.jodconverter.local.LocalConverter;

import com.calveza.xdoc.document.DocumentFormatRegistry;
import com.calveza.xdoc.office.OfficeException;
import com.calveza.xdoc.office.OfficeManager;

public class OfficeDocumentConverter {

	private final OfficeManager officeManager;
	private final DocumentFormatRegistry formatRegistry = new DocumentFormatRegistry();

	public OfficeDocumentConverter(OfficeManager officeManager) {
		this.officeManager = officeManager;
	}

	public DocumentFormatRegistry getFormatRegistry() {
		return formatRegistry;
	}

	public void convert(File inputFile, File outputFile) {
		try {
			LocalConverter.make(officeManager.getDelegate()).convert(inputFile).to(outputFile).execute();
		} catch (org.jodconverter.core.office.OfficeException e) {
			throw new OfficeException("conversion failed: " + inputFile, e);
		}
	}
}
