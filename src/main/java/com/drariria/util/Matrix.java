/*
 * Holds a growable table of String rows with a fixed column width, filled through add or set.
 * Capacity grows in blocks, while size is one past the highest row written; toArray, getColumn and
 * toString read only rows below size.
 */
package com.drariria.util;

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
    this.width = width;
    this.count = count;
  }

  public Matrix(int width) {
    this(10, width);
  }

  public int size() {
    return this.size;
  }

  /**
   * Appends v as the new row at index size. v must have at least width entries, and any extra
   * entries are ignored.
   */
  public final void add(String[] v) {
    int row = this.size;
    for (int i = 0; i < this.width; i++) {
      this.set(row, i, v[i]);
    }
  }

  /**
   * Writing at or past size moves size to y + 1, so any rows skipped over stay all null. x must be
   * below width.
   */
  public final void set(int y, int x, String v) {
    if (y >= this.size) {
      if (y >= this.count) {
        // Grows by about 1.5x plus one, for example 10 to 16, or to y + 1 if that is larger.
        count = Math.max((count * 3) / 2 + 1, y + 1);
        String[][] oldData = data;
        data = new String[count][width];
        // Only the first size rows are copied over. Every row above them in the new array starts
        // as a fresh row of nulls.
        System.arraycopy(oldData, 0, data, 0, this.size);
      }
      this.size = y + 1;
    }
    this.data[y][x] = v;
  }

  public final String[][] toArray() {
    String[][] reData = new String[size][];
    // The row arrays are shared with this matrix, not copied.
    System.arraycopy(data, 0, reData, 0, size);
    return reData;
  }

  public final String[] getColumn(int index) {
    String[] re = new String[this.size];
    for (int i = 0; i < size; i++)
      re[i] = data[i][index];
    return re;
  }

  public final static Comparable[][] toPrototypeArray(String[][] data, boolean[] isNumber) {
    int size = data.length;
    int width = isNumber.length;
    // The result is indexed by column, then by row. In a numeric column a null becomes 0.0, and
    // text that Double cannot parse is kept as the String.
    Comparable[][] re = new Comparable[width][size];
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < size; j++) {
        if (isNumber[i])
          try {
            re[i][j] = new Double(data[j][i] == null ? "0" : data[j][i]);
          } catch (Exception e) {
            re[i][j] = data[j][i];
          }
        else
          re[i][j] = data[j][i] == null ? "" : data[j][i];
      }
    }
    return re;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < this.size; i++) {
      for (int j = 0; j < width; j++) {
        if (j > 0)
          sb.append("\t");
        sb.append(data[i][j]);
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
