/*
 * Base for the PDF printers. Print builds an iText document with the requested page size,
 * orientation and margins. It then binds a PdfWriter to the caller's stream and opens the
 * document, and only then calls the subclass's createDocument to add content. Subclasses therefore
 * add to an already open document and leave closing to print.
 */
package com.drariria.printer;

import com.drariria.ui.core.utils.Param;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class Printer {

	public int print(OutputStream out, Param param, String Page,
			String pageOrient, String topWidth, String bottomWidth,
			String leftWidth, String rightWidth) throws IOException {
		// 创建Document对象。
		Document document = new Document();
		// 设置纵向或横向。默认为纵向。H为横向。
		Rectangle pdfPage = PageSize.A4;
		// Unrecognized sizes, including an empty string, keep the A4 default; Page must not be
		// null.
		if (Page.equals("A0"))
			pdfPage = PageSize.A0;
		else if (Page.equals("A1"))
			pdfPage = PageSize.A1;
		else if (Page.equals("A2"))
			pdfPage = PageSize.A2;
		else if (Page.equals("A3"))
			pdfPage = PageSize.A3;
		else if (Page.equals("A4"))
			pdfPage = PageSize.A4;
		else if (Page.equals("A5"))
			pdfPage = PageSize.A5;
		else if (Page.equals("A6"))
			pdfPage = PageSize.A6;
		else if (Page.equals("A7"))
			pdfPage = PageSize.A7;
		else if (Page.equals("B0"))
			pdfPage = PageSize.B0;
		else if (Page.equals("B1"))
			pdfPage = PageSize.B1;
		else if (Page.equals("B2"))
			pdfPage = PageSize.B2;
		else if (Page.equals("B3"))
			pdfPage = PageSize.B3;
		else if (Page.equals("B4"))
			pdfPage = PageSize.B4;
		else if (Page.equals("B5"))
			pdfPage = PageSize.B5;

		// Only H rotates the page to landscape, and any other value keeps portrait.
		if (pageOrient.equals("H")) {
			Rectangle newPage = pdfPage.rotate();
			document.setPageSize(newPage);
		} else {
			document.setPageSize(pdfPage);
		}
		// 设置纸张边距
		float TW = 20, RW = 20, BW = 20, LW = 20;
		// An empty margin string keeps the 20-point default. A non-numeric one throws
		// NumberFormatException out of print before any writer is attached.
		if (!topWidth.equals(""))
			TW = Float.parseFloat(topWidth);
		if (!bottomWidth.equals(""))
			BW = Float.parseFloat(bottomWidth);
		if (!leftWidth.equals(""))
			LW = Float.parseFloat(leftWidth);
		if (!rightWidth.equals(""))
			RW = Float.parseFloat(rightWidth);
		// setMargins takes left, right, top and bottom, in a different order from the parameters.
		document.setMargins(LW, RW, TW, BW);

		ByteArrayOutputStream ba = new ByteArrayOutputStream();

		try {
			// The writer streams the PDF straight into out as the document is filled and closed.
			PdfWriter.getInstance(document, out);
			document.open();
			createDocument(document, param);
		} catch (Exception de) {
			de.printStackTrace();
		}
		// Closed outside the try, so it runs even when opening the document or createDocument
		// fails.
		document.close();
		ba.writeTo(out);
		
		return ba.size();
	}

	protected abstract void createDocument(Document document, Param param);
}
