package com.drariria.bi;

import javax.swing.table.AbstractTableModel;

/**
 * Table of a report query's rows for filling a compiled report: the column names are the query's
 * cell titles, which the report's fields are matched against by name.
 */
public class ReportDataModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final String[] titles;
	private final Object[][] data;

	/**
	 * The arrays are kept as given. Every data row needs at least titles.length entries, or
	 * getValueAt throws ArrayIndexOutOfBoundsException.
	 */
	public ReportDataModel(String[] titles, Object[][] data) {
		this.titles = titles;
		this.data = data;
	}

	@Override
	public int getRowCount() {
		return data.length;
	}

	@Override
	public int getColumnCount() {
		return titles.length;
	}

	@Override
	public String getColumnName(int column) {
		return titles[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return data[row][column];
	}
}
