/*
 * Growable table of string cells with a fixed width. Rows are written by add or set, storage grows
 * on demand, and toArray, getColumn and toString read back only the first size rows. count is the
 * allocated row capacity, and size is one past the highest row written.
 */
package com.evdedex.util;

public final class Matrix {
	
	private String[][] data = null;

	private int size = 0;

	private int count = 0;

	private int width = 0;

	private String name = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Matrix(int count, int width) {
		data = new String[count][width];
		this.count = count;
		this.width = width;
	}

	public Matrix(int width) {
		this(10, width);
	}

	public int size() {
		return size;
	}

	public final void add(String[] v) {
		// Appends at row size, so v must hold at least width entries.
		int row = size;
		for (int i = 0; i < width; i++)
			set(row, i, v[i]);
	}

	public final void set(int row, int col, String v) {
		if (row >= size) {
			if (row >= count) {
				// Capacity grows by half plus one, so 10 becomes 16, or to row + 1 if that is larger;
				// rows beyond the old size are new empty rows.
				count = Math.max(count * 3 / 2 + 1, row + 1);
				String[][] oldData = data;
				data = new String[count][width];
				// Only the used rows are copied; the new capacity always covers the requested row.
				System.arraycopy(oldData, 0, data, 0, size);
			}
			size = row + 1;
		}
		data[row][col] = v;
	}

	public final String[][] toArray() {
		// Copies row references, so the returned rows are the matrix's own arrays.
		String[][] reData = new String[size][];
		System.arraycopy(data, 0, reData, 0, size);
		return reData;
	}

	public final String[] getColumn(int index) {
		String[] re = new String[size];
		for (int i = 0; i < size; i++) {
			re[i] = data[i][index];
		}
		return re;
	}

	/**
	 * Transposes rows into columns, so the result is indexed [column][row]. Numeric columns become
	 * Double, with null read as 0 and an unparsable cell kept as its string; other columns turn
	 * null into an empty string.
	 */
	public static final Comparable[][] toPrototypeArray(String[][] data, boolean[] isNumber) {
		int size = data.length;
		int width = isNumber.length;
		Comparable[][] re = new Comparable[width][size];
		for (int i = 0; i < width; i++)
			for (int j = 0; j < size; j++) {
				if (isNumber[i])
					try {
						re[i][j] = new Double((data[j][i] == null ? "0" : data[j][i]));
					} catch (Exception e) {
						re[i][j] = data[j][i];
					}
				else
					re[i][j] = (data[j][i] == null ? "" : data[j][i]);
			}
		return re;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int i;
		for (i = 0; i < size; i++) {
			for (int j = 0; j < width; j++) {
				if (j > 0) {
					sb.append("\t");
				}
				sb.append(data[i][j]);
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
