/*
 * Adds no content; PrinterFactory returns it for any type it does not recognize.
 */
package com.drariria.printer;

import com.drariria.ui.core.utils.Param;
import com.lowagie.text.Document;

public class NullPrinter extends Printer {

	protected void createDocument(Document document, Param param) {

	}
}
