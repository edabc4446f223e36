/*
 * Renders a ProgramListQuery as a PDF table with an optional centered title, a header row, then
 * one row per data record. Column order, headers and relative widths come from the user's saved
 * layout when one exists, and otherwise from the query's sorted columns. Each header is then
 * matched by title to a query column, and that column's index picks the value out of every data
 * row. The STSong-Light base font is created once and reused for the title, header and body fonts.
 */
package com.drariria.printer;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramListQuery;
import com.drariria.ui.program.ProgramListQueryColumn;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class ListQueryPrinter extends Printer {

	protected void createDocument(Document document, Param param) {

		try {
			BaseFont bfChinese = BaseFont.createFont("STSong-Light",
					"UniGB-UCS2-H", false);

			Font FontChinese = new Font(bfChinese, 24, Font.BOLD);

			if (!param.getString("title").equals("")) {
				Paragraph titleParagraph = new Paragraph(param
						.getString("title"), FontChinese);
				titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
				titleParagraph.setSpacingAfter(20);
				document.add(titleParagraph);
			}

			String objectId = param.getString("objectId");
			ProgramListQuery list = (ProgramListQuery) CustomizeFactory
					.getCustomizeObject(
							param, "ProgramListQuery", objectId);

			param.put("DataPartMode", "puredata");

			ArrayList<String> widthList = new ArrayList<String>();
			ArrayList<String> headList = new ArrayList<String>();

			// 查找用户是否保存过配置信息了
			String userId = param.getString("userId");
			if (!UserData.has(userId, "ProgramListQuery", objectId)) {
				for (Column column : list.getSortedColumns()) {
					ProgramListQueryColumn col = (ProgramListQueryColumn) column;

					// optString gives an empty string when the config has no width, and an empty
					// width makes the integer sum below throw.
					widthList.add(col.getConfig().optString("width"));
					headList.add(col.getTitle());
				}
			} else {
				try {
					// A saved layout is a JSON array of objects, each with a required header and
					// an optional width; an entry without a header throws into the catch.
					String data = UserData.get(userId,
							"ProgramListQuery", objectId);
					JSONArray jarr = new JSONArray(data);
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject jo = jarr.getJSONObject(i);
						widthList.add(jo.optString("width"));
						headList.add(jo.getString("header"));
					}
				} catch (Exception e) {
					// Entries read before the failure stay in both lists and are still used for
					// this print, so a layout that breaks partway prints its first columns only.
					UserData.delete(userId,
							"ProgramListQuery", objectId);
				}
			}

			String[] widths = new String[widthList.size()];
			String[] heads = new String[headList.size()];
			headList.toArray(heads);
			widthList.toArray(widths);

			PdfPTable datatable = new PdfPTable(heads.length);
			float[] headerwidths = new float[widths.length];
			int totalWidth = 0;
			// Widths are relative, and each becomes its share of the sum as a percentage; for
			// example, widths 2, 3 and 5 sum to 10 and give 20, 30 and 50. Every width must be an
			// integer string, or parseInt throws and the outer catch skips adding the table.
			for (int i = 0; i < headerwidths.length; i++)
				totalWidth += Integer.parseInt(widths[i]);
			for (int i = 0; i < headerwidths.length; i++)
				headerwidths[i] = 100 * (Float.parseFloat(widths[i]) / totalWidth);
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);

			datatable.getDefaultCell().setPadding(3);
			datatable.getDefaultCell().setBorderWidth(1);
			datatable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);

			// One slot per output column, holding an index into the array returned by getColumns.
			int[] pos = new int[widths.length];

			if (list != null) {
				// The connection is stored under local before getData, which is given this same
				// param.
				param
						.put("local",param
								.getConnection(list.getLocalLink()));

				Column[] cs = list.getColumns();
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
				// Only the header cells keep this 0.70 fill, because the row loop sets its own
				// fill before each data row.
				datatable.getDefaultCell().setGrayFill((float) 0.70);

				// Maps each header to the index of the column whose title matches. Headers with no
				// match keep position 0 and print the first column's data.
				for (int s = 0; s < cs.length; s++) {
					// Columns are scanned in the outer loop, so when two columns share a title the
					// later one wins that header. A header that appears twice is only matched at
					// its first occurrence.
					for (int z = 0; z < heads.length; z++) {
						if (heads[z].equals(((ProgramListQueryColumn) cs[s]).getTitle())) {
							pos[z] = s;
							break;
						}
					}
				}

				for (int h = 0; h < widths.length; h++) {
					datatable.addCell(new Phrase(heads[h], FontTitle));
				}
				// Marks the first row as the header, which iText repeats at the top of each page
				// the table spans.
				datatable.setHeaderRows(1);

				String listData = list.getData(param).toString();
				// Keeps the text between the first character and the last closing brace, so
				// {[[...]]} becomes [[...]], which must parse as an array of row arrays.
				listData = listData.substring(1, listData.lastIndexOf("}"));

				// 这儿先对数据进行处理应该是合并的列
				JSONArray rows = new JSONArray(listData);

				int end = rows.length();
				Column curCol = null;

				Font FontTd = new Font(bfChinese, 10, Font.BOLD);
				datatable.getDefaultCell().setBorderWidth(1);
				for (int i = 0; i < end; i++) {
					// Odd rows (1, 3, ...) get a light 0.95 fill and even rows white. The fill is
					// set before the row's cells so all of them take it.
					datatable.getDefaultCell().setGrayFill(
							(float) ((i % 2 == 1) ? 0.95 : 1));
					// 获得每一行数据中的每一列
					JSONArray cols = rows.getJSONArray(i);
					for (int j = 0; j < pos.length; j++) {
						curCol = cs[pos[j]];
						// Combined columns hold a JSON object whose text field is printed, while
						// other columns hold a plain string; both are read at the column's own
						// index pos[j].
						if (((ProgramListQueryColumn) curCol).isCombine())
							datatable.addCell(new Phrase(cols.getJSONObject(
									pos[j]).getString("text"), FontTd));
						else
							datatable.addCell(new Phrase(
									cols.getString(pos[j]), FontTd));
						// The alignment set here is taken by the next addCell call, so it affects
						// the following cell rather than the one just added.
						if (curCol.getDataType() == DataType.FLOAT
								|| curCol.getDataType() == DataType.INT) {
							datatable.getDefaultCell().setHorizontalAlignment(
									Element.ALIGN_CENTER);
						} else
							datatable.getDefaultCell().setHorizontalAlignment(
									Element.ALIGN_CENTER);
					}
				}
			}

			document.add(datatable);
		} catch (Exception e) {
			// Content added before the failure stays in the document, and print still closes it
			// afterwards.
			e.printStackTrace();
		}
	}
}
