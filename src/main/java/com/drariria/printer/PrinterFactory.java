/*
 * Maps a printer type string to the Printer subclass that renders it; ProgramInput and
 * WorkflowInput share one printer, as do ProgramList and WorkflowList. Matching is exact and
 * case-sensitive. Any other string gets a NullPrinter, and a null type throws
 * NullPointerException.
 */
package com.drariria.printer;

public class PrinterFactory {
	public static Printer getPrinter(String printerType) {
		if (printerType.equals("ProgramInput") || printerType.equals("WorkflowInput"))
			return new InputPrinter();
		else if (printerType.equals("ProgramList") || printerType.equals("WorkflowList"))
			return new ListPrinter();
		else if (printerType.equals("ProgramListInput"))
			return new ListInputPrinter();
		else if (printerType.equals("ProgramCrossInput"))
			return new CrossInputPrinter();
		else if (printerType.equals("ProgramLinkInput"))
			return new LinkInputPrinter();
		else if (printerType.equals("ProgramChart"))
			return new ChartPrinter();
		else if (printerType.equals("ProgramSimpleQuery"))
			return new SimpleQueryPrinter();
		else if (printerType.equals("ProgramListQuery"))
			return new ListQueryPrinter();
		else if (printerType.equals("ProgramReport"))
			return new ReportPrinter();
		else if (printerType.equals("ProgramMap"))
			return new MapPrinter();
		else 
			return new NullPrinter();
	}
}
