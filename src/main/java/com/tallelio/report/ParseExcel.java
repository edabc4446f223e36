/*
 * Turns an XML report definition and the rows of a Resource query into a CellTable and a style
 * sheet, which are read through toExcell, toInnerTable and toStyle. Each constructor loads styles,
 * groups, columns and the resource, fetches and checks the data, and orders the rows by group. It
 * then makes one pass over the rows. When a group opens, nowItems is set and the group's header
 * and span cells are written; each row becomes a detail row unless columns are hidden; when a
 * group closes, its tail is written and the counters are updated. Head and tail blocks wrap this
 * body. Templates mix text, group keys and Method calls, and {…} pieces are computed numerically
 * by BeanShell.
 */
package com.tallelio.report;

import bsh.Interpreter;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.util.Documents;
import com.drariria.util.Numbers;
import com.drariria.util.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ParseExcel {
	private final Styles styles;
	private final Group[] groups;
	private final Column[] columns;
	private final Resource resource;
	private final CellTable cellTable;
	private final MathArray maths;
	/**
	 * Data row indices in the order they are written; without groups this is 0..n-1, otherwise it
	 * is taken from the group layout.
	 */
	private final int[] rowPoints;

	/** 模板文本中代表一个取值的位置标记 */
	private static final char VALUE = '\0';

	/**
	 * rowNumber feeds the running counter of a no-argument IDENT in detail cells; skip is the
	 * configured skip plus one, and skipBreak counts marked breaks so only every skip-th one
	 * becomes a real page break.
	 */
	private int rowNumber, skip, skipBreak;
	/**
	 * The data row currently being written, read by getValue and by CELL methods.
	 */
	private Comparable[] rowData;
	/**
	 * For each group level, the group item that contains the current row; filled by setItems.
	 */
	private final GroupItem[] nowItems;
	/**
	 * Per level, the 1-based position of the current row inside its group: groupCount() adds 1
	 * after every row, and setGroupCount sets it to 0 when the group closes, so the next row reads
	 * 1.
	 */
	private final int[] rowCount;
	/**
	 * Counters read by group-level IDENT as groupCount[arg][level], with arg defaulting to 0;
	 * setGroupCount describes how they change.
	 */
	private final int[][] groupCount;
	/**
	 * One interpreter is reused for every expression, so the variable result is overwritten by
	 * each evaluation.
	 */
	private Interpreter inter;

	public String toExcell() {
		return cellTable.toExcell();
	}

	public String toInnerTable() {
		return cellTable.toInnerTable();
	}

	public String toStyle() {
		return styles.toString();
	}

	/**
	 * Read from display/page_row and only exposed through the getter.
	 */
	private int pageRowNumber = 0;

	public int getPageRowNumber() {
		return pageRowNumber;
	}

	/**
	 * 解析表视图
	 */
	public ParseExcel(Element conf, Connection con, Map paramMap) {
		inter = new Interpreter();
		Element display = Documents.getElement(conf, "display");
		// Defaults to 30 in this constructor, while the paged constructor defaults to 0.
		pageRowNumber = Numbers.toInt(display.getAttribute("page_row"), 30);
		styles = new Styles(Documents.getElement(conf, "styles"));

		Element node = Documents.getElement(conf, "groups");
		// The stored skip is the attribute plus one, so skip="1" gives 2 and every second marked
		// break becomes a page break; without the attribute it is 1 and every marked break is
		// applied.
		skip = Numbers.toInt(node.getAttribute("skip"), 0) + 1;
		groups = Group.loadXML(node, styles);

		node = Documents.getElement(display, "columns");
		boolean isHidden = Numbers.toInt(node.getAttribute("is_hidden"), -1) == 1;
		columns = Column.getColumns(node, styles, isHidden);
		resource = new Resource(Documents.getElement(conf, "resource"), styles,
				paramMap);
		cellTable = new CellTable(10, columns.length);
		skipBreak = 1;
		// Offsets 0 and 0 are passed here, where the paged constructor passes its start and limit;
		// an empty result stops construction with an exception.
		Comparable[][] data = resource.getData(con, paramMap, 0, 0);
		if (data.length < 1)
			throw new KingleException("无查询结果", "数据库中没有数据,请检查查询ID或参数值是否正确");
		maths = new MathArray(data);

		// Group columns index into groups and plain columns into the resource's columns; an
		// out-of-range id is reported with the column position before any cell is built.
		for (int i = 0; i < columns.length; i++)
			if (columns[i].isGroup && columns[i].id >= groups.length)
				throw new KingleException("无查询结果", "display/columns 标签中的第 " + i + " 项错误的指定了 id="
						+ columns[i].id + ",因为该表只存在" + groups.length + "个分组项目.");
			else if (!columns[i].isGroup && columns[i].id >= resource.getWidth())
				throw new KingleException("无查询结果", "display/columns 标签中的第 "
						+ i + " 项错误的指定了 id=" + columns[i].id + ",因为该表只存在"
						+ resource.getWidth() + "个资源项目.");
		rowPoints = new int[data.length];
		// The loop below reads startGroup[r] and endGroup[r] as the group item opening or closing
		// at data row r, or null; all three arrays are handed to Group.setArea.
		GroupItem[] group = Group.groupSort(data, groups);
		GroupItem[] endGroup = new GroupItem[data.length];
		GroupItem[] startGroup = new GroupItem[data.length];
		Group.setArea(group, rowPoints, startGroup, endGroup);
		// Without groups the rows keep the query order.
		if (groups.length == 0) {
			for (int i = 0; i < data.length; i++)
				rowPoints[i] = i;
		}

		nowItems = new GroupItem[groups.length];
		rowCount = new int[groups.length];
		// Counters start at 1 so the first row of the report counts as row 1 of each group.
		Arrays.fill(rowCount, 1);
		groupCount = new int[groups.length][groups.length];
		for (int i = 0; i < groups.length; i++)
			Arrays.fill(groupCount[i], 1);

		for (int i = 0; i < columns.length; i++) {
			cellTable.setWidth(i, columns[i].width);
		}
		Element displayHead = Documents.getElement(display, "head");
		int endRow = -1, startRow = -1;
		// startRow and endRow become the child positions of the first and last head rows marked
		// is_title="1", and insertTitle flags both as print-title rows; with no such row both stay
		// -1 and nothing is flagged.
		if (displayHead != null) {
			NodeList nodes = displayHead.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element row = (Element) nodes.item(i);
				if (Numbers.toInt(row.getAttribute("is_title"), -1) == 1) {
					if (startRow == -1)
						startRow = i;
					if (startRow != -1)
						endRow = i;
				}
			}
		}
		CellTable topCells = Group.getCellTable(displayHead, styles);
		CellTable tailCells = Group.getCellTable(Documents.getElement(display,
				"tail"), styles);
		// When detail rows are visible, a new row is opened after the head so the first data row
		// does not share the head's last row.
		if (topCells != null) {
			insertTitle(topCells, startRow, endRow);
			if (!isHidden)
				cellTable.nextRow();
		}
		// Order inside each step matters: headers go before the row, the row before tails, and
		// tails before setGroupCount so tail formulas still see the counters of the group being
		// closed; groupCount() runs last so the next row's rowCount is one higher.
		for (int i = 0; i < rowPoints.length; i++) {
			int index = rowPoints[i];
			rowData = data[index];
	
			boolean isLast = (i == rowPoints.length - 1);

			if (startGroup[index] != null) {

				// setItems must run before setTop, because header cells and span columns read
				// nowItems for the new group and its deeper levels.
				setItems(startGroup[index]);
				setTop(startGroup[index].getIndex());
			}

			if (!isHidden) {
				setRow();
				// The last row gets no trailing nextRow; setTail and the tail block open their own
				// row when needed, so no empty row is left at the end.
				if (!isLast) {
					cellTable.nextRow();
				}
			}
			if (endGroup[index] != null) {
				setTail(endGroup[index].getIndex(), isLast);

				setGroupCount(endGroup[index].getIndex());
			}

			groupCount();
		}
		if (tailCells != null) {
			// The tail block starts on a fresh row after the last data row or group tail.
			cellTable.nextRow();
			insertTitle(tailCells, -1, -1);
		}
	}

	/**
	 * 解析表视图
	 */
	public ParseExcel(Element conf, Connection con, Map paramMap, int start,
			int limit) {
		inter = new Interpreter();
		Element display = Documents.getElement(conf, "display");
		// The paged constructor differs only in this default of 0 and in passing start and limit
		// to getData below.
		pageRowNumber = Numbers.toInt(display.getAttribute("page_row"), 0);
		styles = new Styles(Documents.getElement(conf, "styles"));

		Element node = Documents.getElement(conf, "groups");
		skip = Numbers.toInt(node.getAttribute("skip"), 0) + 1;
		groups = Group.loadXML(node, styles);

		node = Documents.getElement(display, "columns");
		boolean isHidden = Numbers.toInt(node.getAttribute("is_hidden"), -1) == 1;
		columns = Column.getColumns(node, styles, isHidden);
		resource = new Resource(Documents.getElement(conf, "resource"), styles,
				paramMap);
		cellTable = new CellTable(10, columns.length);
		skipBreak = 1;
		// start and limit are passed on to the resource query.
		Comparable[][] data = resource.getData(con, paramMap, start, limit);
		if (data.length < 1)
			throw new KingleException("无查询结果", "数据库中没有数据,请检查查询ID或参数值是否正确");
		maths = new MathArray(data);

		for (int i = 0; i < columns.length; i++)
			if (columns[i].isGroup && columns[i].id >= groups.length)
				throw new KingleException("无查询结果", "display/columns 标签中的第 " + i + " 项错误的指定了 id="
						+ columns[i].id + ",因为该表只存在" + groups.length + "个分组项目.");
			else if (!columns[i].isGroup && columns[i].id >= resource.getWidth())
				throw new KingleException("无查询结果", "display/columns 标签中的第 "
						+ i + " 项错误的指定了 id=" + columns[i].id + ",因为该表只存在"
						+ resource.getWidth() + "个资源项目.");
		rowPoints = new int[data.length];
		GroupItem[] group = Group.groupSort(data, groups);
		GroupItem[] endGroup = new GroupItem[data.length];
		GroupItem[] startGroup = new GroupItem[data.length];
		Group.setArea(group, rowPoints, startGroup, endGroup);
		if (groups.length == 0) {
			for (int i = 0; i < data.length; i++)
				rowPoints[i] = i;
		}

		nowItems = new GroupItem[groups.length];
		rowCount = new int[groups.length];
		Arrays.fill(rowCount, 1);
		groupCount = new int[groups.length][groups.length];
		for (int i = 0; i < groups.length; i++)
			Arrays.fill(groupCount[i], 1);

		for (int i = 0; i < columns.length; i++) {
			cellTable.setWidth(i, columns[i].width);
		}
		Element displayHead = Documents.getElement(display, "head");
		int endRow = -1, startRow = -1;
		if (displayHead != null) {
			NodeList nodes = displayHead.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element row = (Element) nodes.item(i);
				if (Numbers.toInt(row.getAttribute("is_title"), -1) == 1) {
					if (startRow == -1)
						startRow = i;
					if (startRow != -1)
						endRow = i;
				}
			}
		}
		CellTable topCells = Group.getCellTable(displayHead, styles);
		CellTable tailCells = Group.getCellTable(Documents.getElement(display,
				"tail"), styles);
		if (topCells != null) {
			insertTitle(topCells, startRow, endRow);
			if (!isHidden)
				cellTable.nextRow();
		}
		for (int i = 0; i < rowPoints.length; i++) {
			int index = rowPoints[i];
			rowData = data[index];
			boolean isLast = (i == rowPoints.length - 1);
			if (startGroup[index] != null) {
				setItems(startGroup[index]);
				setTop(startGroup[index].getIndex());
			}
			if (!isHidden) {
				setRow();
				if (!isLast)
					cellTable.nextRow();
			}
			if (endGroup[index] != null) {
				setTail(endGroup[index].getIndex(), isLast);
				setGroupCount(endGroup[index].getIndex());
			}
			groupCount();
		}
		if (tailCells != null) {
			cellTable.nextRow();
			insertTitle(tailCells, -1, -1);
		}
	}

	/**
	 * 执行全部的函数
	 */
	private String executeAll(Method m, DataType defType) {
		// Aggregates over the whole data set for head and tail cells; IDENT is counted as COUNT
		// over every row in rowPoints, so an IDENT in the head gives the total row count.
		int method = m.method;
		if (method == Method.IDENT)
			method = Method.COUNT;

		// Every method here needs at least one argument, the resource column id, whose type
		// replaces DEF for formatting; ENV and PARAM return their raw value instead of a computed
		// number.
		if (m.arg.length > 0) {
			int id = m.arg[0];
			if (defType == DataType.DEF)
				defType = resource.getType(id);
			if (m.method == Method.ENV)
				return resource.getENV(m.arg[0]);
			if (m.method == Method.PARAM)
				return resource.getParam(m.arg[0]);
			// maths.math runs over all of rowPoints, so an aggregate on column 2 uses column 2 of
			// every fetched row.
			double value = maths.math(method, id, rowPoints);
			return defType.getString(new Double(value));
		}
		throw new KingleException("无查询结果", "函数 " + m + " 缺少参数");
	}

	/**
	 * 执行内部函数
	 */

	private String execute(Method m, GroupItem gi, DataType defType) {
		// Group-level IDENT reads groupCount[arg[0] or 0][item level]; for example, IDENT() at
		// level 1 reads groupCount[0][1], which starts at 1 and rises each time a level-1 group
		// closes, so it numbers the level-1 groups in order.
		if (m.method == Method.IDENT) {
			if (m.arg.length == 0) {
				return groupCount[0][gi.getIndex()] + "";
			} else {
				return groupCount[m.arg[0]][gi.getIndex()] + "";
			}
		}
		// CELL reads the current data row: in a header that is the group's first row, and in a
		// tail it is the group's last row.
		if (m.method == Method.CELL) {
			int index = m.arg[0];
			if (defType == DataType.DEF)
				defType = resource.getType(index);
			return defType.getString(rowData[index]);

		}
		if (m.method == Method.ENV) {
			return resource.getENV(m.arg[0]);
		}
		if (m.method == Method.PARAM) {
			return resource.getParam(m.arg[0]);
		}
		int size = 0;
		int[] row = null;
		int id = 0;
		// With one argument it is the column id, and the aggregate covers the rows of gi; with
		// two, arg[0] picks a group level whose current item supplies the rows and arg[1] is the
		// column, so a deeper cell can aggregate over an enclosing group.
		if (m.arg.length == 1) {
			size = m.arg[0];
			row = gi.getRow();
			id = size;
		} else {
			size = m.arg[0];
			row = nowItems[size].getRow();
			id = m.arg[1];
		}

		if (defType == DataType.DEF)
			defType = resource.getType(id);
		double value = maths.math(m.method, id, row);
		return defType.getString(new Double(value));
	}

	/**
	 * 执行内部函数
	 */

	private String execute(Method m) {
		// In row scope only IDENT is handled; any other method yields the text [NaN].
		if (m.method == Method.IDENT) {
			if (m.arg.length == 0) {
				// A running number across all detail cells that use it: rowNumber++ + 1 returns 1
				// on the first call, 2 on the next, and so on.
				return (rowNumber++ + 1) + "";
			} else {
				// With an argument it returns the position inside group level arg[0]; with no
				// groups rowCount is empty, so that case is rejected.
				if (rowCount.length == 0)
					throw new KingleException("无查询结果", "函数" + m + " 在未分组时不能指定参数");

				return rowCount[m.arg[0]] + "";
			}
		}
		return "[NaN]";
	}

	private void setTop(int nowGroup) {
		// Writes headers for the opened level and every deeper one, outermost first, since
		// setItems also replaced the deeper items; each level's header cells get their own rows.
		for (int i = nowGroup; i < nowItems.length; i++) {
			GroupItem now = nowItems[i];
			if (groups[now.getIndex()].topCells != null) {
				insertGroupCells(groups[now.getIndex()].topCells, now);
				cellTable.nextRow();
			}

			for (int j = 0; j < columns.length; j++) {
				Column column = columns[j];
				// Span columns bound to level i are inserted once per group with rowSpan set to
				// the group's row count, which is why setRow skips them; insert errors are only
				// printed and the report continues.
				if (column.isSpan && column.id == i) {
					Cell cell = new Cell(getValue(column));
					if (column.css > 0) {
						cell.css = new Point(column.css);
					}
					cell.rowSpan = nowItems[column.id].getRowNumber(false);
					try {
						cellTable.insert(cell, j);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void setTail(int nowGroup, boolean next) {
		// Closes groups deepest first up to nowGroup so inner tails appear above outer ones. When
		// next is true (the last data row), no row was opened after that row, so one is opened
		// before each tail; otherwise the tail fills the open row and a new row follows.
		for (int i = nowItems.length - 1; i >= nowGroup; i--) {
			GroupItem now = nowItems[i];
			if (groups[now.getIndex()].tailCells != null) {
				if (next)
					cellTable.nextRow();
				insertGroupCells(groups[now.getIndex()].tailCells, now);
				if (!next)
					cellTable.nextRow();
			}
		}
	}

	private void insertTitle(CellTable table, int start, int end) {
		Cell[][] cells = table.getCells();
		int[] heights = table.getHeights();
		boolean[] breaks = table.getBreaks();
		// Copies each template row in turn; a height of -1 keeps the table's default height.
		for (int i = 0; i < table.getHeight(); i++) {
			if (heights[i] != -1)
				cellTable.setHeight(heights[i]);
			// Breaks share the skipBreak counter across head, tail and group blocks: with skip 2
			// the first marked break is skipped (1 % 2), the second is applied (2 % 2 == 0), and
			// so on.
			if (breaks[i]) {
				if (skipBreak % skip == 0) {
					cellTable.setBreak();
				}
				skipBreak++;
			}
			// start and end may be the same row, in which case both calls mark it.
			if (i == start)
				cellTable.setPrintTitle();
			if (i == end)
				cellTable.setPrintTitle();
			for (int j = 0; j < cells[i].length; j++) {
				if (cells[i][j] == Cell.SPAN) {
					// do nothing
				} else {
					String v = null;
					try {
						DataType type = cells[i][j].type;
						// A part containing "{" turns on expression mode for the rest of the cell,
						// so later method results use DEF formatting instead of the cell type; an
						// Integer part is written literally as [n], and each Method becomes a
						// VALUE marker whose whole-data result is queued for evaluate.
						if (cells[i][j].value != null) {
							Object[] arr = (Object[]) cells[i][j].value;
							StringBuffer buf = new StringBuffer();
							List<String> values = new ArrayList<String>();
							boolean inExpression = false;
							for (int k = 0; k < arr.length; k++) {
								if (arr[k].toString().indexOf("{") != -1) {
									inExpression = true;
									buf.append(arr[k]);
								} else if (arr[k] instanceof Integer) {
									buf.append("[" + arr[k] + "]");
								} else if (arr[k] instanceof Method) {
									Method method = (Method) arr[k];
									values.add(String.valueOf(executeAll(method,
											inExpression ? DataType.DEF : type)));
									buf.append(VALUE);
								} else
									buf.append(arr[k]);
							}
							v = evaluate(buf.toString(), values, type);
						}
					} catch (NullPointerException ex) {
						throw new KingleException("无查询结果",
								"[DISPLAY] HEAD 或 TAIL 标签内行列不匹配\n行:" + i
										+ "\t列:" + j);
					}
					cellTable.insert(cells[i][j].cloneCell(v));
				}
			}
			// No nextRow follows the block's last row, so the caller decides whether the next
			// content starts a new row.
			if (i != table.getHeight() - 1)
				cellTable.nextRow();
		}
	}

	/**
	 * 把组块的TABLE插如到EXCELL中
	 * 
	 */
	private void insertGroupCells(CellTable table, GroupItem item) {
		Cell[][] cells = table.getCells();
		int[] heights = table.getHeights();
		int[] offsetHeight = table.getOffsetHeight();
		boolean[] breaks = table.getBreaks();
		// When skip is above 1, the block must give one offset height per step of the skip cycle.
		if (skip != 1) {
			if (offsetHeight.length != skip)
				throw new KingleException("无查询结果",
						"[GROUPS] skip 与 offset_height 的个数不符");
		}
		int height = table.getHeight();
		for (int i = 0; i < height; i++) {
			// Height -2 picks offsetHeight[(skipBreak - 1) % skip], cycling with the break
			// counter: with skip 2, skipBreak 1 picks index 0 and skipBreak 2 picks index 1.
			if (heights[i] == -2) {
				cellTable.setHeight(offsetHeight[(skipBreak - 1) % skip]);
			} else if (heights[i] != -1)
				cellTable.setHeight(heights[i]);
			if (breaks[i]) {
				if (skipBreak % skip == 0) {
					cellTable.setBreak();
				}
				skipBreak++;
			}
			for (int j = 0; j < cells[i].length; j++) {
				// Span, null and empty cells are skipped.
				if (cells[i][j] == Cell.SPAN || (cells[i][j] == null)
						|| (cells[i][j].value == null)) {
					// do nothing
				} else {
					DataType type = cells[i][j].type;
					Object[] arr = (Object[]) cells[i][j].value;
					StringBuffer buf = new StringBuffer();
					List<String> values = new ArrayList<String>();
					boolean inExpression = false;
					for (int k = 0; k < arr.length; k++) {
						if (arr[k].toString().indexOf("{") != -1) {
							inExpression = true;
							buf.append(arr[k]);
						} else if (arr[k] instanceof Integer) {
							// An Integer part is the key of group level index; only this item's
							// level or an outer one is accepted.
							int index = (Integer) arr[k];
							if (index > item.getIndex())
								throw new KingleException("无查询结果",
										"汇总列,不能包含他的键值["
												+ item.getIndex() + "]之后的值.");

							values.add(String.valueOf(nowItems[index].getKey()));
							buf.append(VALUE);
						} else if (arr[k] instanceof Method) {
							// Methods here run in group scope for this item.
							Method method = (Method) arr[k];
							values.add(String.valueOf(execute(method, item,
									inExpression ? DataType.DEF : type)));
							buf.append(VALUE);
						} else
							buf.append(arr[k]);
					}
					String v = evaluate(buf.toString(), values, type);
					// Insert failures are printed and the cell is dropped.
					try {
						cellTable.insert(cells[i][j].cloneCell(v));
					} catch (Exception e) {
						System.out.println(e);
					}
				}

			}
			if (i != table.getHeight() - 1)
				cellTable.nextRow();
		}
	}

	/**
	 * 计算模板中 {} 内的表达式, 取值只作为数字代入表达式
	 */
	private String evaluate(String template, List<String> values, DataType type) {
		// v is the fully substituted template, used only in the error message.
		String v = substitute(template, values, new int[] { 0 });
		// Odd-indexed pieces are treated as brace contents and evaluated, and even pieces are
		// copied; the shared cursor keeps VALUE markers matched to values in order across all
		// pieces.
		String[] parts = Search.splitKey(template, '{', '}');
		StringBuffer buf = new StringBuffer();
		int[] cursor = new int[] { 0 };
		for (int k = 0; k < parts.length; k++) {
			if (k % 2 == 1) {
				int start = cursor[0];
				String expr = substitute(parts[k], values, cursor);
				try {
					// Every value substituted into an expression must parse as a number; for
					// example, with values "6" and "3", the piece VALUE/VALUE becomes 6/3,
					// BeanShell gives 2.0, and the type formats that result; any failure becomes
					// one exception.
					for (int n = start; n < cursor[0]; n++)
						Double.parseDouble(values.get(n).trim());
					inter.eval("double result=" + expr);
					buf.append(type.getString(type.getMathValue(inter
							.get("result").toString())));
				} catch (Exception e) {
					throw new KingleException("无查询结果",
							"计算表达式错误: " + v + "\n表达式: " + expr);
				}
			} else {
				buf.append(substitute(parts[k], values, cursor));
			}
		}
		return buf.toString();
	}

	/**
	 * Replaces each VALUE marker with the value at cursor[0] and advances it, and the one-element
	 * array lets the caller see how many values were used; markers past the end of the list are
	 * kept as they are.
	 */
	private static String substitute(String text, List<String> values, int[] cursor) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == VALUE && cursor[0] < values.size())
				buf.append(values.get(cursor[0]++));
			else
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * 取得列在当前行的显示值
	 * 
	 */
	private String getValue(Column column) {

		// Group columns show the key of the current item at level column.id; with DEF type, the
		// key is formatted by the resource type of the item's source column.
		if (column.isGroup) {
			Object[] arr = column.getArr();
			GroupItem item = nowItems[column.id];
			if (arr == null) {
				if (column.type == DataType.DEF) {
					return resource.getType(item.getSrc()).getString(
							item.getKey());
				}
				return column.type.getString(item.getKey());
			} else {
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < arr.length; j++) {
					if (arr[j] instanceof Integer) {
						int index = (Integer) arr[j];
						// Template keys may only come from this level or outer ones.
						if (index > column.id)
							throw new KingleException("无查询结果",
									"汇总列,不能包含他的键值[" + column.id
											+ "]之后的值.");

						buf.append(nowItems[index].getKey());
					} else if (arr[j] instanceof Method) {
						Method method = (Method) arr[j];
						// Methods run in group scope for this item, formatted by the column type.
						buf.append(execute(method, item, column.type));
					} else
						buf.append(arr[j]);
				}
				return buf.toString();
			}
		} else {
			// Plain columns show the current row's value; template parts use each referenced
			// column's resource type, methods use row scope, and the joined text is formatted once
			// more by the column type.
			Object[] arr = column.getArr();
			if (arr == null) {
				if (column.type == DataType.DEF) {
					return resource.getType(column.id).getString(
							rowData[column.id]);
				}
				return column.type.getString(rowData[column.id]);
			} else {
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < arr.length; j++) {
					if (arr[j] instanceof Integer) {
						int index = (Integer) arr[j];
						buf.append(resource.getType(index).getString(
								rowData[index]));
					} else if (arr[j] instanceof Method) {
						Method method = (Method) arr[j];
						buf.append(execute(method));
					} else {
						buf.append(arr[j]);
					}
				}
				return column.type.getString(buf.toString());

			}
		}
	}

	private void setRow() {
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];
			// Span columns are skipped because setTop inserts them once per group with a row span.
			if (!column.isSpan) {
				Cell cell = new Cell(getValue(column));
				// Every non-span cell gets a Point from column.css even when it is 0, whereas
				// setTop sets css only when it is above 0.
				cell.css = new Point(column.css);
				cellTable.insert(cell);
			}
		}
	}

	private void setItems(GroupItem item) {
		// The opened item and its chain of first descendants via getFirst become current for their
		// levels.
		nowItems[item.getIndex()] = item;
		while ((item = item.getFirst()) != null) {
			nowItems[item.getIndex()] = item;
		}
	}

	private void groupCount() {
		// Runs after every data row, including hidden ones.
		for (int i = 0; i < groups.length; i++) {
			rowCount[i]++;
		}
	}

	private void setGroupCount(int index) {
		// Called when a group at level index closes, which also closes all deeper levels. With 2
		// levels and index 1: rowCount[1]=0, groupCount[0][1]++ and groupCount[1][0]++. With index
		// 0: both rowCounts become 0, groupCount[0][0] and groupCount[0][1] rise, and
		// groupCount[1][0] resets to 1.
		for (int i = index; i < groups.length; i++) {
			rowCount[i] = 0;
			groupCount[0][i]++;
			for (int j = 0; j < i; j++) {
				if (j < index)
					groupCount[i][j]++;
				else
					groupCount[i][j] = 1;
			}
		}
	}

}
