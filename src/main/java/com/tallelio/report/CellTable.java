/*
 * Builds a fixed-width grid of Cells row by row. Callers write into the current row with insert,
 * advance with nextRow, and set row heights, column widths, page breaks and print-title rows as
 * they go. Spans are expanded when inserted by filling the covered slots with Cell.SPAN. Row
 * storage grows on demand, while height counts only the rows reached. loadXML fills a table from
 * row elements, and toExcell and toInnerTable render it as an HTML table with Excel XML for page
 * breaks and print titles.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Numbers;
import com.drariria.util.Search;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 原始数据 表格转换工具类
 */
public class CellTable {
	/**
	 * Indexed [row][column]; null marks an empty slot, Cell.SPAN a slot covered by another cell.
	 */
	private Cell[][] cells;
	/**
	 * height is the number of rows in use and can be below cells.length; point is the current row
	 * index.
	 */
	private int height,width,point;
	private int defaultHeight = -1;
	/**
	 * A width or height of -1 means unset; loadXML marks a row that carries offset_height with -2.
	 */
	private int[] ws,hs,offsetHeight;
	private boolean[] breaks;
	/**
	 * Rows bounding the print-title block, -1 while unset.
	 */
	private int printStart = -1,printEnd = -1;
	/**
	 * 
	 * @param height 高度大小
	 * @param width 宽度大小
	 */
	public CellTable(int height,int width) {
		// The height argument only sizes storage; no row counts as used until checkHeight reaches
		// it.
		this.height = 0;
		this.width = width;
		point = 0;
		cells = new Cell[height][width];
		ws = new int[width];
		hs = new int[height];
		breaks = new boolean[height];
		offsetHeight = new int[0];
		Arrays.fill(hs,-1);
		Arrays.fill(ws,-1);
	}
	private void checkHeight(int y){
		if(y >= height){
			if(y >= cells.length){//溢出,
				// Grows capacity by about half, e.g. reaching row 10 with capacity 10 gives 16
				// rows; only the first height rows are copied and new heights start at -1.
				int len = y*3/2 + 1;
				Cell[][] oldData = cells;
				cells = new Cell[len][width];
				int[] oldHs = hs;
				hs = new int[len];
				Arrays.fill(hs,-1);
				boolean[] oldBk = breaks;
				breaks = new boolean[len];
				System.arraycopy(oldData,0,cells,0,height);
				System.arraycopy(oldHs,0,hs,0,height);
				System.arraycopy(oldBk,0,breaks,0,height);
			}
			height = y + 1;
		}
	}
	/**
	 * 取得有效行数
	 * @return int
	 */
	public int getHeight(){
		return height;
	}
	/**
	 * 下一行
	 */
	public void nextRow() {
		point++;
		checkHeight(point);
	}
	/**
	 * 取得当前行
	 * @return int
	 */
	public int getPoint() {
		return point;
	}

	/**
	 * 从第一列插入
	 * @param cell Cell              
	 */
	public void insert(Cell cell) {
		insert(cell,0);
	}
	/**
	 * 从指定列后的第一个空列插入
	 * @param cell Cell
	 * @param x int
	 */
	public void insert(Cell cell, int x) {
		// Makes sure the current row exists before getPoint reads it.
		checkHeight(point);
		int y = point;
		x = getPoint(x);
		// getPoint returns width or more only when x started there, so such a cell is dropped
		// silently.
		if(x >= this.width)return;//舍弃
		cells[y][x] = cell;
		// Null and SPAN are stored without expanding any span.
		if(cell == null || cell == Cell.SPAN)return;
		if(cell.rowSpan <= 1 && cell.colSpan <= 1)return;
		int m = cell.rowSpan + y;
		int n = cell.colSpan + x;
		// Column spans are clipped to the table edge, e.g. width 4, x 2, colSpan 3 gives n 5, so n
		// becomes 4 and colSpan 2. Row spans are not clipped; rows they reach are added by
		// checkHeight.
		if(n >= width){
			n = width;
			cell.colSpan = width - x;
		}
		for(int i=y;i < m;i++){
			checkHeight(i);
			for(int j=x;j < n;j++){
				// The origin slot keeps the cell itself; every other covered slot gets SPAN.
				if(i == y && j == x)continue;
				cells[i][j] = Cell.SPAN;
			}
		}
	}
	
	/**
	 * 从x之后的第一个空列
	 * @param x int
	 * @return int
	 */
	public int getPoint(int x) {
		// Skips right past occupied slots, including SPAN left by spans from rows above; e.g. row
		// [A, SPAN, null, null] with x 0 gives 2. Throws when the scan reaches an occupied last
		// column.
		int y = point;
		while(x < width && cells[y][x] != null){
			if(x == (width - 1))throw new KingleException("C(COLSPAN) 或 R(ROWSPAN) 与内容信息不符,本行已经没有空余单元格可供填充.");
			x++;
		}
		return x;
	}
	/**
	 * 克隆
	 * @return CellTable
	 */
	public CellTable cloneTable(){
		// SPAN stays the shared marker and other cells are cloned; only cells and height carry
		// over, so widths, heights, breaks and print titles start at their defaults in the copy.
		CellTable clone = new CellTable(height,width);
		for(int i=0;i<height;i++){
			for(int j=0;j<cells[i].length;j++){
				if(cells[i][j] == Cell.SPAN){
					clone.cells[i][j] = Cell.SPAN;
				}else if(cells[i][j] != null){
					clone.cells[i][j] = cells[i][j].cloneCell();
				}
			}
		}
		clone.height = height;
		return clone;
	}
	/**
	 * 设置本行默认高度
	 * @param dh int 
	 */
	public void setDefaultHeight(int dh) {
		defaultHeight = dh;
	}
	
	public int[] getHeights() {
		return hs;
	}
	
	public Cell[][] getCells() {
		return cells;
	}
	/**
	 * 设置当前行高度,只在大于原高度时生效
	 * @param height int
	 */
	public void setHeight(int height) {
		// Only raises the row height, so the tallest request wins.
		if(hs[point] < height){
			hs[point] = height;
		}
	}
	/**
	 * 设置第x列宽度
	 * @param x int
	 * @param width int
	 */
	public void setWidth(int x, int width) {
		ws[x] = width;
	}
	/**
	 * 设置本行为分页行
	 */
	public void setBreak() {
		breaks[point] = true;
	}
	public boolean[] getBreaks() {
		return breaks;
	}
	public int[] getOffsetHeight() {
		return offsetHeight;
	}
	/**
	 * TABLE转EXCELL
	 * @return String
	 */
	public String toExcell(){
		// Output starts with Excel XML; row breaks use 0-based row indexes, while the Print_Titles
		// formula uses 1-based rows, e.g. rows 0 to 2 give $1:$3.
		StringBuffer sb = new StringBuffer();
		sb.append("<!--[if gte mso 9]><xml><x:ExcelWorkbook><x:ExcelWorksheets><x:ExcelWorksheet><x:Name>YacusReport Sheet</x:Name><x:WorksheetOptions><x:DefaultRowHeight>285</x:DefaultRowHeight><x:Print><x:ValidPrinterInfo/><x:PaperSizeIndex>9</x:PaperSizeIndex><x:HorizontalResolution>600</x:HorizontalResolution><x:VerticalResolution>600</x:VerticalResolution></x:Print><x:Selected/><x:ProtectContents>False</x:ProtectContents><x:ProtectObjects>False</x:ProtectObjects><x:ProtectScenarios>False</x:ProtectScenarios></x:WorksheetOptions>");
		boolean rowBreaksOpen = false;
		for(int i=0;i <height;i++){
			// A break on the last row is left out of RowBreaks but still gets page-break-before in
			// its tr below.
			if(breaks[i] && i != height - 1){
				if(!rowBreaksOpen){
					rowBreaksOpen = true;
					sb.append("<x:PageBreaks><x:RowBreaks>");
				}
				sb.append("<x:RowBreak><x:Row>").append(i).append("</x:Row></x:RowBreak>");
			}
		}
		if(rowBreaksOpen)sb.append("</x:RowBreaks></x:PageBreaks>");
		sb.append("</x:ExcelWorksheet></x:ExcelWorksheets><x:ProtectStructure>False</x:ProtectStructure><x:ProtectWindows>False</x:ProtectWindows></x:ExcelWorkbook>");
		if(printStart != -1){
			sb.append(" <x:ExcelName><x:Name>Print_Titles</x:Name><x:SheetIndex>1</x:SheetIndex><x:Formula>='YacusReport Sheet'!$").append(printStart+1).append(":$").append(printEnd+1).append("</x:Formula></x:ExcelName>");
		}
		// Closes head and opens body, so the caller must already have written the opening html and
		// head.
		sb.append("</xml><![endif]--></head><body link=blue vlink=purple><table x:str border=0 cellpadding=0 cellspacing=0 style='border-collapse:collapse;table-layout:fixed;'>\r\n");
		for(int j=0;j<width;j++){
			// Unset columns get width 72.
			if(ws[j] == -1){
				sb.append("<col width=72 style='width:72'>\r\n");
			}else{
				sb.append("<col width=").append(ws[j]).append(" style='mso-width-source:userset;width:").append(ws[j]).append("'>\r\n");
			}
		}
		for(int i=0;i <height;i++){
			String breakStyle = "";
			String heightStyle = "";
			String heightAttr = "";
			if(hs[i] != -1){
				heightAttr = " height=" + hs[i];
				heightStyle = "mso-height-source:userset;height:"+hs[i]+";";
			}
			if(breaks[i]){
				breakStyle = "page-break-before:always;";
			}
			// Rows printStart through printEnd are wrapped in a thead shown as a header group.
			if(printStart == i){
				sb.append("<thead style=\"display:table-header-group;\">");
			}
			sb.append("<tr style='").append(heightStyle).append(breakStyle).append("'").append(heightAttr).append(">");
			for(int j=0;j<width;j++){
				Cell c = cells[i][j];
				// SPAN slots write nothing because the spanning td covers them; empty slots get a
				// placeholder td so columns stay aligned.
				if(c == Cell.SPAN)continue;
				if(c == null){
					sb.append("<td>　</td>");
					continue;
				}
				sb.append("<td");
				if(c.rowSpan > 1){
					sb.append(" rowspan=").append(c.rowSpan);
				}
				if(c.colSpan > 1){
					sb.append(" colspan=").append(c.colSpan);
				}
				if(c.css!=null){
					sb.append(" class=x").append(c.css.point);
				}
				sb.append(">").append(c.value).append("</td>");
			}
			sb.append("</tr>\r\n");
			if(printEnd == i){
				sb.append("</thead>");
			}
		}
		sb.append("</table>");
		return sb.toString();
	}
	/**
	 * 内部表格
	 * @return String
	 */
	public String toInnerTable(){
		// Same output as toExcell but without closing head or opening body, so the table can sit
		// inside another page.
		StringBuffer sb = new StringBuffer();
		sb.append("<!--[if gte mso 9]><xml><x:ExcelWorkbook><x:ExcelWorksheets><x:ExcelWorksheet><x:Name>YacusReport Sheet</x:Name><x:WorksheetOptions><x:DefaultRowHeight>285</x:DefaultRowHeight><x:Print><x:ValidPrinterInfo/><x:PaperSizeIndex>9</x:PaperSizeIndex><x:HorizontalResolution>600</x:HorizontalResolution><x:VerticalResolution>600</x:VerticalResolution></x:Print><x:Selected/><x:ProtectContents>False</x:ProtectContents><x:ProtectObjects>False</x:ProtectObjects><x:ProtectScenarios>False</x:ProtectScenarios></x:WorksheetOptions>");
		boolean rowBreaksOpen = false;
		for(int i=0;i <height;i++){
			if(breaks[i] && i != height - 1){
				if(!rowBreaksOpen){
					rowBreaksOpen = true;
					sb.append("<x:PageBreaks><x:RowBreaks>");
				}
				sb.append("<x:RowBreak><x:Row>").append(i).append("</x:Row></x:RowBreak>");
			}
		}
		if(rowBreaksOpen)sb.append("</x:RowBreaks></x:PageBreaks>");
		sb.append("</x:ExcelWorksheet></x:ExcelWorksheets><x:ProtectStructure>False</x:ProtectStructure><x:ProtectWindows>False</x:ProtectWindows></x:ExcelWorkbook>");
		if(printStart != -1){
			sb.append(" <x:ExcelName><x:Name>Print_Titles</x:Name><x:SheetIndex>1</x:SheetIndex><x:Formula>='YacusReport Sheet'!$").append(printStart+1).append(":$").append(printEnd+1).append("</x:Formula></x:ExcelName>");
		}
		sb.append("</xml><![endif]--><table x:str border=0 cellpadding=0 cellspacing=0 style='border-collapse:collapse;table-layout:fixed;'>\r\n");
		for(int j=0;j<width;j++){
			if(ws[j] == -1){
				sb.append("<col width=72 style='width:72'>\r\n");
			}else{
				sb.append("<col width=").append(ws[j]).append(" style='mso-width-source:userset;width:").append(ws[j]).append("'>\r\n");
			}
		}
		for(int i=0;i <height;i++){
			String breakStyle = "";
			String heightStyle = "";
			String heightAttr = "";
			if(hs[i] != -1){
				heightAttr = " height=" + hs[i];
				heightStyle = "mso-height-source:userset;height:"+hs[i]+";";
			}
			if(breaks[i]){
				breakStyle = "page-break-before:always;";
			}
			if(printStart == i){
				sb.append("<thead style=\"display:table-header-group;\">");
			}
			sb.append("<tr style='").append(heightStyle).append(breakStyle).append("'").append(heightAttr).append(">");
			for(int j=0;j<width;j++){
				Cell c = cells[i][j];
				if(c == Cell.SPAN)continue;
				if(c == null){
					sb.append("<td>　</td>");
					continue;
				}
				sb.append("<td");
				if(c.rowSpan > 1){
					sb.append(" rowspan=").append(c.rowSpan);
				}
				if(c.colSpan > 1){
					sb.append(" colspan=").append(c.colSpan);
				}
				if(c.css!=null){
					sb.append(" class=x").append(c.css.point);
				}
				sb.append(">").append(c.value).append("</td>");
			}
			sb.append("</tr>\r\n");
			if(printEnd == i){
				sb.append("</thead>");
			}
		}
		sb.append("</table>");
		return sb.toString();
	}
		
	/**
	 * Each stored value becomes the Object array from Column.parseString, made of literal strings
	 * with Integer indexes and Method entries between them.
	 */
	public void parseValue(){
		for(int i=0;i < height;i++)
			for(int j=0;j<width;j++){
				if(cells[i][j] == null)continue;
				if(cells[i][j].value == null)continue;
				cells[i][j].value = Column.parseString(cells[i][j].value.toString());
			}
	}
	/**
	 * Debug view showing each slot as Null, SPAN, or its spans and value.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<table style='font-size:12px' border=1>");
		for(int i=0;i < height;i++){
			sb.append("<tr>");
			for(int j=0;j<width;j++){
				sb.append("<td>");
				if(cells[i][j] == null){
					sb.append("Null");
				}else if(cells[i][j] == Cell.SPAN){
					sb.append("SPAN");
				}else{
					sb.append("r:").append(cells[i][j].rowSpan).append(" c:").append(cells[i][j].colSpan);
					sb.append("<br>");
					sb.append(cells[i][j].value);
				}
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	/**
	 * The first call marks the current row as the start of the title block, and each later call
	 * moves the end to the current row.
	 */
	public void setPrintTitle() {
		if(printStart == -1)printStart  = point;
		else printEnd = point;
	}
	/**
	 * 静态装载
	 * @param nodeList NodeList
	 * @param width int 表格宽度
	 * @param styles Styles 风格集合
	 * @return CellTable
	 */
	public static CellTable loadXML(NodeList nodeList,int width,Styles styles){
		// Each row element gives one row, and its children give that row's cells in order. height
		// and break are read per row, and break counts only when it equals 1. offset_height is a
		// comma list, e.g. "10,20" gives offsetHeight [10,20]. Only the first row carrying it is
		// used, and that row cannot also set height.
		int height = nodeList.getLength();
		CellTable cells = new CellTable(height,width);
		for(int i=0;i < height;i++){
			org.w3c.dom.Element el = (org.w3c.dom.Element)nodeList.item(i);
			NodeList list = el.getChildNodes();
			int len = list.getLength();
			cells.hs[i] = Numbers.toInt(el.getAttribute("height"),-1);
			cells.breaks[i] = Numbers.toInt(el.getAttribute("break"),-1) == 1;
			String offsetSetting = el.getAttribute("offset_height");
			if(cells.hs[i] != -1 && offsetSetting != null && !offsetSetting.equals("")){
				throw new KingleException("[Group] TR 中属性 height 和 offset_height 不能同时出现");
			}
			if(offsetSetting != null && !offsetSetting.equals("") && cells.offsetHeight.length == 0){//采用第一行设置
				String[] offset = Search.split(offsetSetting,',');
				cells.offsetHeight = new int[offset.length];
				cells.hs[i] = -2; //设为-2
				for(int k=0;k < offset.length;k++){
					cells.offsetHeight[k] = Numbers.toInt(offset[k],-1);
				}
			}
			for(int j=0;j < len;j++){
				// The cast requires every child node to be an element.
				org.w3c.dom.Element element = (org.w3c.dom.Element)list.item(j);
				Cell cell = new Cell(element.getAttribute("v"));
				cell.rowSpan = Numbers.toInt(element.getAttribute("r"),-1);
				cell.colSpan = Numbers.toInt(element.getAttribute("c"),-1);
				// Missing or invalid spans, below 1, become 1.
				if(cell.rowSpan < 1)cell.rowSpan = 1;
				if(cell.colSpan < 1)cell.colSpan = 1;
				cell.css = styles.getCss(Numbers.toInt(element.getAttribute("s"),-1));
				cell.type = styles.getType(Numbers.toInt(element.getAttribute("t"),-1));
				// Searching from j lets a cell slide right past slots already filled by spans from
				// earlier rows or cells.
				cells.insert(cell,j);
			}
			// nextRow is skipped after the last element, so height ends equal to the number of row
			// elements.
			if(i != height - 1)cells.nextRow();
		}
		return cells;
	}
}
